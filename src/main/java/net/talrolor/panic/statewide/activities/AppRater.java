/*
 * Shows a three-button dialog. Only "Rate now" does anything beyond closing: it opens the store
 * listing for this app's package. Nothing is saved, so whether and how often the dialog appears
 * depends entirely on the callers.
 */
package net.talrolor.panic.statewide.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import net.talrolor.panic.statewide.R;

/**
 * Rate dialog: "Rate now" opens this app's store page, "Later" and "No, thanks" close it.
 */
public class AppRater {

    public void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title string is formatted with the app name as its argument.
        builder.setTitle(context.getString(R.string.rate_app_title, context.getString(R.string.app_name)));
        builder.setMessage(R.string.rate_app_message);
        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // The market scheme needs an installed store app to handle it. Without one,
                    // startActivity throws ActivityNotFoundException, which the catch turns into a
                    // toast.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Play Store not available on this device!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Later" and "No, thanks" both only dismiss. Neither stores the choice, so they
                // behave the same.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
