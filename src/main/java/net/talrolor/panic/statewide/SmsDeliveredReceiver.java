/*
 * Receives the broadcast sent when the delivery PendingIntent of an alert SMS fires, which happens
 * once for each part that has a delivery intent. It turns getResultCode into a short text, logs it
 * and shows it as a toast. RESULT_OK means delivered, RESULT_CANCELED means not delivered, and any
 * other code is shown as a number.
 */
package net.talrolor.panic.statewide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Reports whether each part of an alert SMS reached the recipient.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsDeliveredReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String result;
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                result = "SMS delivered";
                break;
            case Activity.RESULT_CANCELED:
                result = "SMS not delivered";
                break;
            default:
                result = "SMS delivery unknown: code " + getResultCode();
                break;
        }
        Log.d(TAG, result);
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }
}
