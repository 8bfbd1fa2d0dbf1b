/*
 * Shows an AlertDialog titled Error with the given message and one Close button that cancels it.
 * The two-argument constructor shows it at once, while the no-argument one waits for a later
 * showErrorDialog call, which can be repeated with other messages.
 */
package com.obleria.dia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorDialog {
    public ErrorDialog() {}

    public ErrorDialog(Context context, String ErrorMessage) {
        showErrorDialog(context, ErrorMessage);
    }

    public void showErrorDialog(Context context, String ErrorText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Error");
        builder.setNegativeButton("Close",CloseListener);
        builder.setMessage(ErrorText);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

    }

    /**
     * Field initializers run before any constructor body, so this listener is already set when the
     * two-argument constructor calls showErrorDialog.
     */
    public DialogInterface.OnClickListener CloseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };
}
