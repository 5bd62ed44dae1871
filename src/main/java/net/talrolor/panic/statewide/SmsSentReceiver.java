/*
 * Receives the broadcast sent when the sent PendingIntent of an alert SMS fires, which happens
 * once for each part. It maps the result code to a text, logs it and shows a toast. RESULT_OK
 * means the part left the phone. The named SmsManager errors get their own wording.
 */
package net.talrolor.panic.statewide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Reports whether each part of an alert SMS left the phone.
 */
public class SmsSentReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsSentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String result;
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                result = "SMS sent";
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                result = "SMS not sent: generic failure";
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                result = "SMS not sent: no service";
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                result = "SMS not sent: no PDU";
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                result = "SMS not sent: radio off";
                break;
            default:
                // Codes without a case of their own are shown as numbers, so the exact failure can
                // still be read from the log.
                result = "SMS not sent: error " + getResultCode();
                break;
        }
        Log.d(TAG, result);
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }
}
