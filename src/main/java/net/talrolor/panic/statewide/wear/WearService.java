/*
 * Listens for Wearable data-layer changes and turns each changed item's alarm_on flag into a
 * launch of the PressButton activity. onDataChanged walks the event buffer, logs deletions, and
 * decodes each changed item's bytes into a DataMap before reading the flag. Both flag values start
 * the same activity with the same extra and action; only the log line differs.
 */
package net.talrolor.panic.statewide.wear;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableListenerService;

import net.talrolor.panic.statewide.activities.PressButton;
import net.talrolor.panic.statewide.utility.Constants;

public class WearService extends WearableListenerService {
    private static final String TAG = WearService.class.getSimpleName();
    private static final String FIELD_ALARM_ON = "alarm_on";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // The guard skips building the debug string unless DEBUG logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onDataChanged: " + dataEvents + " for " + getPackageName());
        }

        for (DataEvent event : dataEvents) {
            // Deleted items are only logged; the nested check limits handling to TYPE_CHANGED.
            if (event.getType() != DataEvent.TYPE_DELETED) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    DataItem item = event.getDataItem();
                    DataMap dataMap = DataMap.fromByteArray(item.getData());
                    // The cast throws if the value is not a Boolean, and unboxing throws if it is
                    // null, so senders must always put this key as a boolean.
                    boolean alarm = (Boolean) dataMap.get(FIELD_ALARM_ON);
                    if (alarm) {
                        Intent intent_wear = new Intent(getApplicationContext(),PressButton.class);
                        intent_wear.putExtra("FROM_WEAR", "FROM_WEAR");
                        // NEW_TASK is required because the activity is started from a service
                        // context rather than an activity.
                        intent_wear.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_wear.setAction(Constants.ACTION.WEAR_START_ACTION);
                        startActivity(intent_wear);
                        Log.e(TAG,"Wear Call= ACTIVATE ");
                    }
                    else {
                        Intent intent_wear = new Intent(getApplicationContext(),PressButton.class);
                        intent_wear.putExtra("FROM_WEAR", "FROM_WEAR");
                        intent_wear.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_wear.setAction(Constants.ACTION.WEAR_START_ACTION);
                        startActivity(intent_wear);
                        Log.e(TAG,"Wear Call= DE-ACTIVATE ");
                    }
                }

            } else {
                Log.i(TAG, event + " deleted");
            }
        }
    }
}
