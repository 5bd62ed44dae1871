/*
 * Answers a broadcast by storing its Context in a field and writing one debug log line; it does no
 * other work.
 */
package net.talrolor.panic.statewide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnAlarmReceiver extends BroadcastReceiver
{
  String tag = "--Live Tracker--";
  Context context;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    this.context = context;
    Log.d(tag, "Alarm reciever called Deep");
  }
}
