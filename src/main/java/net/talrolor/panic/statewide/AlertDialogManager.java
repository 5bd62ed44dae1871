/*
 * Builds a new dialog on every call and keeps no state, so each call shows a separate dialog on
 * the given context. Its only button dismisses the dialog and does nothing else.
 */
package net.talrolor.panic.statewide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message and OK. status, when given, picks an info (true) or alert
 * (false) icon.
 */
public class AlertDialogManager {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null status skips setIcon, so the dialog has no icon at all. That third case is why
        // the parameter is a Boolean and not a boolean.
        if (status != null) {
            builder.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
