/*
 * Keeps a shake detector running in the background and, on a shake, brings up the panic timer when
 * that feature is switched on. onStartCommand starts a seismic ShakeDetector whose listener reads
 * the shared SplashScreen.preferences, which onCreate sets first. When the app is not in the
 * foreground, a shake opens PressButton as a new task; otherwise it asks the live PressButton
 * instance for its timer dialog. A removed task schedules a restart one second later.
 */
package net.talrolor.panic.statewide;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.squareup.seismic.ShakeDetector;

import java.util.List;

import net.talrolor.panic.statewide.activities.PressButton;
import net.talrolor.panic.statewide.activities.SplashScreen;

public class ShakeService extends Service {

    private static final int SHAKE_SENSTIVITY = 30;
    /**
     * Static, set in onCreate and read by the listener's foreground check; it holds the last
     * created service.
     */
    public static Context context;
    private ShakeDetector shakeDetector;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SensorManager sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        ShakeDetector.Listener listener = new ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                /*
                MAKE SURE IF THE APP IS NOT IN FOREGROUND, OPEN APP AND SHOW DIALOG
                 */
                if (SplashScreen.preferences.getBoolean("isShakeActivated", false)) {
                    if (!(isAppOnForeground(context))) {
                        /** First check if the App is running or not then call Start App or Press
                         * button according to boolean Value **/
                        Intent i = new Intent(getApplicationContext(), PressButton.class);
                        // NEW_TASK is required to start an activity from a service context.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        // Set after the start, telling PressButton to show its timer dialog; while
                        // true it also blocks the foreground path below.
                        PressButton.showTimerDialogBool = true;
                    } else {
                        // The dialog appears only if none is pending or open and no responder is
                        // logged in, and it is opened through the static PressButton instance.
                        if (!PressButton.showTimerDialogBool && !PressButton.isShakeDialogRunning && !SplashScreen.preferences.getBoolean("isResponderLoggedIn",false)) {
                            PressButton.pressButtonCtx.shakeServiceTimerDialog(PressButton.pressButtonCtx);
                        }
                    }
                } else {
                    // A shake while the feature is off ends the service.
                    stopSelf();
                }
            }
        };
        // A repeated start replaces the running detector, so one listener watches the sensor.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        shakeDetector = new ShakeDetector(listener);
        shakeDetector.setSensitivity(SHAKE_SENSTIVITY);
        shakeDetector.start(sensorManager);
        // If the service is killed, the system recreates it and calls this again, possibly with a
        // null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the main process, named like the package, counts, and only at foreground
            // importance.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent intent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart fires at the first wake after
        // one second.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, intent);
    }

}
