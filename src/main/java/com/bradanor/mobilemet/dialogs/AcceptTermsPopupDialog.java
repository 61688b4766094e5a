/*
 * Shows a one-time terms-of-service prompt and ties the host activity to the answer. showIfNeeded
 * reads the "termsAccepted" flag from the private "settings" preferences and shows the dialog only
 * while that flag is false. The OK button sets the accepted field, stores the flag and dismisses.
 * onDismiss then finishes the host activity unless accepted was set first, so closing the dialog
 * any other way also closes the screen behind it.
 */
package com.bradanor.mobilemet.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tennesseevalleynow.R;

public class AcceptTermsPopupDialog extends DialogFragment {

    /**
     * Only the OK button sets this; onDismiss reads it to decide whether to finish the host
     * activity.
     */
    private boolean accepted = false;
                           
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
       Dialog dialog = new Dialog(getActivity(), R.style.BaronWxDialogTheme);
       dialog.setTitle(R.string.app_name);
       // Without this, a stray tap outside would dismiss the dialog, count as a refusal and finish
       // the activity.
       dialog.setCanceledOnTouchOutside(false);
       return dialog;
   }
  
   @Override
   public void onDismiss(DialogInterface dialog) {
       super.onDismiss(dialog);
       // A dismissal without pressing OK, such as the back key cancelling the dialog, ends the
       // host activity.
       if (!accepted) {
           Activity parentActivity = getActivity();
           if (parentActivity != null)
               parentActivity.finish();
       }
   }

   @Override  
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View dialogView = inflater.inflate(R.layout.accept_terms_dialog, container, false);

       TextView message = (TextView)dialogView.findViewById(R.id.message);
       String url = String.format("By using this app, you agree to our <a href=\"%s\">Terms of Service</a>", String.format("http://%s%s", getString(R.string.staticHostName), getString(R.string.terms_url_path)));
       message.setText(Html.fromHtml(url));
       // LinkMovementMethod makes the anchor from Html.fromHtml respond to taps; without it the
       // link text shows but cannot be opened.
       message.setMovementMethod(LinkMovementMethod.getInstance());
       dialogView.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // This must be set before dismiss() below, because dismiss runs onDismiss, which
               // checks this field.
               accepted = true;
               SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = settings.edit();
               editor.putBoolean("termsAccepted", true);
               // commit writes synchronously, so the flag is stored before the dialog closes.
               editor.commit();
               dismiss();
           }
       });
       
       return dialogView;
   }

    public static void showIfNeeded(Context context, FragmentManager fragmentManager) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean termsAccepted = settings.getBoolean("termsAccepted", false);
        if (!termsAccepted) {
            AcceptTermsPopupDialog dialog = new AcceptTermsPopupDialog();
            dialog.show(fragmentManager, "accept_terms");
        }
    }
}
