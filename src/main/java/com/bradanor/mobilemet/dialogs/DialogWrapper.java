/*
 * Shows a DialogFragment either as an ordinary floating dialog or full screen inside this
 * activity, chosen by the static fullScreenPreferred flag. The wrapped path passes the fragment's
 * class name and argument bundle as intent extras. onCreate rebuilds the fragment from them under
 * the tag "wrapped_dialog". The normal path instantiates the fragment directly and, in the
 * ForResult variants, makes the caller its target fragment. endDialog is the common exit, so the
 * caller receives its result through onActivityResult on either path.
 */
package com.bradanor.mobilemet.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tennesseevalleynow.R;

public class DialogWrapper extends FragmentActivity {

    /**
     * Optional hook for wrapped fragments; onBackPressed calls onWrapperExit before the activity
     * handles the back press.
     */
    public interface WrappedDialog {
        public void onWrapperExit();
    }

    /**
     * The result reaches the calling fragment's onActivityResult with this requestCode after the
     * wrapped fragment calls endDialog, which sets this activity's result.
     */
    public static void startWrappedDialogForResult(Fragment fragment, Bundle args, Class<? extends DialogFragment> fragmentClass, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        Intent intent = new Intent(activity, DialogWrapper.class);
        intent.putExtra("args", args);
        intent.putExtra("fragmentName", fragmentClass.getName());
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startNormalDialogForResult(Fragment fragment, Bundle args, Class<? extends DialogFragment> fragmentClass, int requestCode, String tag) {
        FragmentActivity activity = fragment.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment)DialogFragment.instantiate(activity, fragmentClass.getName(), args);
        // endDialog uses this target fragment and request code to hand the result back when no
        // wrapper activity is involved.
        dialog.setTargetFragment(fragment, requestCode);
        dialog.show(fm, tag);
    }

    public static void startDialogForResult(Fragment fragment, Bundle args, Class<? extends DialogFragment> fragmentClass, int requestCode, String tag) {
        // The flag is read when this is called, so a change after a dialog has started does not
        // affect that dialog.
        if (fullScreenPreferred) {
            startWrappedDialogForResult(fragment, args, fragmentClass, requestCode);
        } else {
            startNormalDialogForResult(fragment, args, fragmentClass, requestCode, tag);
        }
    }

    public static void startWrappedDialog(Fragment fragment, Bundle args, Class<? extends DialogFragment> fragmentClass) {
        FragmentActivity activity = fragment.getActivity();
        Intent intent = new Intent(activity, DialogWrapper.class);
        intent.putExtra("args", args);
        intent.putExtra("fragmentName", fragmentClass.getName());
        fragment.startActivity(intent);
    }

    public static void startNormalDialog(Fragment fragment, Bundle args, Class<? extends DialogFragment> fragmentClass, String tag) {
        FragmentActivity activity = fragment.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment)DialogFragment.instantiate(activity, fragmentClass.getName(), args);
        dialog.show(fm, tag);
    }

    public static void startDialog(Fragment fragment, Bundle args, Class<? extends DialogFragment> fragmentClass, String tag) {
        if (fullScreenPreferred) {
            startWrappedDialog(fragment, args, fragmentClass);
        } else {
            startNormalDialog(fragment, args, fragmentClass, tag);
        }
    }

    /**
     * Static and shared by every caller in the process; defaults to the wrapped, full-screen path.
     */
    public static boolean fullScreenPreferred = true;

    public static void setFullScreenPreferred(boolean fullScreenPreferred) {
        DialogWrapper.fullScreenPreferred = fullScreenPreferred;
    }

    public static void endDialog(DialogFragment dialog, int resultCode, Intent data) {
        Activity activity = dialog.getActivity();
        // Inside the wrapper, the result goes through setResult and finish, so the caller's own
        // onActivityResult fires once this activity closes.
        if (activity instanceof DialogWrapper) {
            activity.setResult(resultCode, data);
            activity.finish();
        } else {
            Fragment targetFragment = dialog.getTargetFragment();
            // A dialog started by startNormalDialog has no target, so its result is dropped and
            // the dialog is only dismissed.
            if (targetFragment != null)
                targetFragment.onActivityResult(dialog.getTargetRequestCode(), resultCode, data);
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_frame);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation, such as a rotation, the fragment manager has already restored the
        // fragment, and adding it again would create a duplicate.
        Fragment existing = fragmentManager.findFragmentByTag("wrapped_dialog");
        if (existing != null)
            return;

        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra("args");
        // Puts a "fullScreen" flag in the fragment's arguments; the normal paths never set it.
        args.putBoolean("fullScreen", true);
        String fragmentName = intent.getStringExtra("fragmentName");

        DialogFragment fragment = (DialogFragment)DialogFragment.instantiate(this, fragmentName, args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adding a DialogFragment into a container, instead of calling show(), embeds its view in
        // this activity's layout rather than in a floating window.
        transaction.add(R.id.menu_frame, fragment, "wrapped_dialog");
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("wrapped_dialog");
        // The instanceof test also covers a missing fragment, because null is never an instance.
        if (fragment instanceof WrappedDialog)
            ((WrappedDialog)fragment).onWrapperExit();
        super.onBackPressed();
    }
}
