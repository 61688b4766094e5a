/*
 * Offers a single-choice list for the note bar temperature mode held by the application object.
 * Tapping an item stores its index, tells the optional delegate and closes the dialog.
 */
package com.bradanor.mobilemet.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.tennesseevalleynow.R;

public class NoteBarPrefsDialog extends DialogFragment {

    /**
     * Set by the caller after creation; it may stay null, in which case no one is notified.
     */
    public DialogDelegate delegate;
    private SybeMexApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = SybeMexApplication.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.noteBarTemp);
        // The list position is stored unchanged as the mode, so the order of noteBarTempOptions
        // must match the mode numbers; for example, a stored mode of 1 pre-selects the second
        // entry.
        builder.setSingleChoiceItems(R.array.noteBarTempOptions, app.getNoteBarTempMode(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.setNoteBarTempMode(which);
                if (delegate != null)
                    delegate.dialogClosed();
                getDialog().dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
