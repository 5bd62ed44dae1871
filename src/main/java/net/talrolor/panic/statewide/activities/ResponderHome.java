/*
 * Serves as the home screen for a logged-in responder. It shows the name, last login time and
 * photo stored in shared preferences and reports the device location to the server through
 * ResponderUpdateAsync once a minute, driven by a Handler. It also runs an hourly on-duty check:
 * startTimer shows the duty dialog and schedules a one-shot task on mTimer, which later posts a
 * notification and calls startTimer again. The Yes and No buttons and a ten-second auto-logout
 * timer all set isAvailable and send it through updateAutoLoginLogout, where "0" also stops the
 * location loop. Static fields such as context, location and tempLoc carry state across instances,
 * and a logged-out user is sent to PressButton.
 */
package net.talrolor.panic.statewide.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.talrolor.panic.statewide.Connectivity;
import net.talrolor.panic.statewide.GPSLocationService;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.async.ResponderAutoLoginLogoutAsync;
import net.talrolor.panic.statewide.async.ResponderLogoutAsync;
import net.talrolor.panic.statewide.async.ResponderUpdateAsync;
import net.talrolor.panic.statewide.utility.BitmapTransform;
import net.talrolor.panic.statewide.utility.Constants;

public class ResponderHome extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    /**
     * Both flags are reset and then filled by isGPSEnable on every call.
     */
    protected boolean gps_enabled, network_enabled;
    /**
     * Static and set to this activity in onCreate, so the async tasks and the notification builder
     * use the most recently created instance.
     */
    static Context context;
    /**
     * latitude and longitude are overwritten by isLocationAvailable and by both update methods;
     * token comes from FirebaseInstanceId and imei from getIMEI, both in onCreate.
     */
    private static String latitude, longitude, token, imei;
    private static String lastLogin, name, companyName;
    /**
     * 1000 * 60 = 60 000 ms, the delay between runs of updateResponderDistanceRunnable.
     */
    private static final long UPDATE_INTERWAL = 1000 * 60;    // Time period of location update
    /**
     * 1000 * 10 = 10 000 ms, the delay given to autoLogoutTimer on mTimerOnDuty in showDutyDialog.
     */
    private static final long autoLogoutPeriod = 1000 * 10;    // Time before an unanswered duty dialog logs the responder out
    /**
     * 1000 * 60 * 60 = 3 600 000 ms; mOnDutyTimer is scheduled once with this delay and
     * reschedules itself through startTimer.
     */
    private static final long dutyNotificationPeriod = 1000 * 60 * 60;    // Time period of the on duty check
    private static final String TAG = "ResponderHome";
    /**
     * tempLoc holds the last location sent and decides which branch the update methods take; being
     * static, it outlives this instance within the process.
     */
    private static Location tempLoc,location;
    private ImageView imageView;
    private TextView userNameTV;
    private TextView userLastLoginTV;
    private TextView logout;
    private String userName;
    private String userContact;
    private String userImageUrl;
    private SupportMapFragment fragment;
    private GoogleMap googleMap;
    public static GPSLocationService gpsLocationService;
    private UiSettings mapUiSettings;
    /**
     * Holds "1" or "0" and must be set before updateAutoLoginLogout runs, since that method calls
     * equalsIgnoreCase on it.
     */
    String isAvailable;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isResponderHomeRunning;
    /**
     * mTimer is created in onCreate and carries the hourly check; mTimerOnDuty is created anew for
     * each duty dialog and carries its auto-logout.
     */
    private Timer mTimer, mTimerOnDuty;
    private TimerTask mOnDutyTimer ;
    private TimerTask autoLogoutTimer ;
    /**
     * Created on the thread that builds the activity, so posting to it from the Timer thread moves
     * the hourly notification and startTimer onto the main thread.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Set to true by updateResponderDistance and updateResponderLogin.
     */
    public static boolean updaterResponderOnLocationUpdate;
    public static Location START_LOCATION, END_LOCATION;
    /**
     * False while a duty dialog is showing, so startTimer does not open a second one on top of it.
     */
    boolean isDialogClose = true;
    /**
     * Guards mTimer.schedule so at most one hourly task is pending; the task resets it to true
     * before calling startTimer again.
     */
    boolean isTimerNotScheduled = true;
    boolean check = false;
    private ResponderLogoutAsync responderLogoutAsync;
    private ResponderUpdateAsync responderUpdateAsync;
    private ResponderAutoLoginLogoutAsync responderAutoLoginLogoutAsync;
    /**
     * Stays null until showOnDutyCheckNotification runs; after that it is used to cancel
     * notification id 1.
     */
    private NotificationManager notificationManager;
    private ProgressBar progress;
    private String previousLatitude;
    private String previousLongitude;
    private Marker userLocMarker;
    private static String image;
    private static final String NOTIFICATION_CHANNEL_ID ="Rnw";
    private GoogleApiClient mGoogleApiClient;
    /**
     * Runs the location loop; it is null until onCreate or updateResponderLogin creates it, and it
     * is replaced each time.
     */
    private Handler mHandler;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: " );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_home);
        // Created before anything reads a location; the static field is replaced on every
        // onCreate.
        gpsLocationService = new GPSLocationService(this);
        // Views must be bound before setUpValue and the logout listener use them.
        intiView();
        // SplashScreen.preferences is a static that may still be null at this point, so it is
        // filled with the default shared preferences before any read below.
        if (SplashScreen.preferences == null) {
            SplashScreen.preferences = PreferenceManager
                    .getDefaultSharedPreferences(ResponderHome.this);
        }
        // A tap on the on-duty notification while logged out sends the user to PressButton;
        // finish() does not return, so the rest of onCreate still runs.
        if (getIntent().hasExtra("isFromOnDutyNotif") && getIntent().getBooleanExtra("isFromOnDutyNotif", false) && !SplashScreen.preferences.getBoolean("isResponderLoggedIn",false)){
            Intent i = new Intent(ResponderHome.this, PressButton.class);
            i.putExtra("FROM_RESPONDER", true);
            startActivity(i);
            finish();
        }
        // Stops the service whose intent PressButton keeps in its static field, if one was
        // recorded.
        if (PressButton.shakeServiceIntent != null){
            stopService(PressButton.shakeServiceIntent );
        }

        name = SplashScreen.preferences.getString("name", "not available");
        image = SplashScreen.preferences.getString("image", "");
        lastLogin = SplashScreen.preferences.getString("lastLoginTime", "");
        companyName = SplashScreen.preferences.getString("company_name", "not available");
        isResponderHomeRunning = true;
        // The static context must be set before startTimer and the async tasks read it.
        context = ResponderHome.this;
        token = FirebaseInstanceId.getInstance().getToken();
        imei = getIMEI();

        // Logout reports "0" through updateAutoLoginLogout, which also stops the location loop;
        // without connectivity only a toast is shown and nothing changes.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isAvailable = "0";
                Connectivity connectivity = new Connectivity(ResponderHome.this);
                if (connectivity.isAvailable()) {
                    updateAutoLoginLogout();
                } else {
                    Toast.makeText(ResponderHome.this,"Internet connection not available", Toast.LENGTH_LONG).show();

                }

            }
        });

        // Clears every notification from this app, including on-duty notification id 1, which may
        // be what opened this screen.
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancelAll();
        // The timer must exist before startTimer schedules on it.
        mTimer = new Timer();

        setUpValue();
        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            // The flag is true only after a fresh login: that path sends the login update and
            // starts the duty cycle; otherwise only the location loop restarts, after one full
            // interval. With no connectivity, neither loop starts.
            if (SplashScreen.preferences.getBoolean("didResponderLoggedInNow", false)) {

                updateResponderLogin();
                startTimer();
            } else {
                mHandler = new Handler();
                mHandler.postDelayed(updateResponderDistanceRunnable, UPDATE_INTERWAL);

                SplashScreen.preferences.edit().putBoolean("didResponderLoggedInNow", false).apply();
            }
        }
    }


    /**
     * lastLoginTime is read again because the Yes button of the duty dialog stores a new time just
     * before calling this method.
     */
    private void setUpValue() {
        lastLogin = SplashScreen.preferences.getString("lastLoginTime", "");
        //Set Name and load last login
        userNameTV.setText("Welcome " + name);
        userLastLoginTV.setText("Your last login time is, " + lastLogin);
        loadImage();
    }
    /**
     * A non-empty image URL is loaded and scaled by BitmapTransform(300, 300); an empty or null
     * one falls back to the responder_button drawable. Both callbacks only log.
     */
    private void loadImage() {
        if (image != null && !image.equals("")) {
            Log.e(TAG, "loadImage: "+image );
            Picasso.with(ResponderHome.this).load(image).transform(new BitmapTransform(300, 300)).error(R.drawable.responder_button).placeholder(R.drawable.responder_button).into(imageView, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i(TAG, "Picasso Success Loading Thumbnail - " + userImageUrl);

                }

                @Override
                public void onError() {
                    Log.i(TAG, "Picasso error Loading Thumbnail - ");
                }
            });
        } else {
            Log.e(TAG, "loadImage: "+image );
            Picasso.with(ResponderHome.this).load(R.drawable.responder_button).fit().error(R.drawable.responder_button).placeholder(R.drawable.responder_button).centerInside().into(imageView, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i(TAG, "Picasso Success Loading Thumbnail - " + userImageUrl);

                }

                @Override
                public void onError() {
                    Log.i(TAG, "Picasso error Loading Thumbnail - ");
                }
            });
        }
    }

    private void intiView() {
        logout = findViewById(R.id.res_home_logout_btn);
        userNameTV = findViewById(R.id.user_name);
        userLastLoginTV = findViewById(R.id.userLastLogin);
        imageView = findViewById(R.id.user_image);
        progress = findViewById(R.id.progressBar);

    }

    /* call when responder is automatically logged out or logged in.  */
    public void updateAutoLoginLogout() {
        // Removes the on-duty notification, if one was ever posted, before the answer is reported.
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
        // Going off duty removes pending runs of the location runnable, so no more location
        // updates are sent; mHandler is null if the loop was never started.
        if (isAvailable.equalsIgnoreCase("0") && mHandler != null) {
            mHandler.removeCallbacksAndMessages(updateResponderDistanceRunnable);
            mHandler.removeCallbacks(updateResponderDistanceRunnable);
        }

        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            // The task gets the static context and the progress bar, along with isAvailable as the
            // on/off value.
            responderAutoLoginLogoutAsync = new ResponderAutoLoginLogoutAsync(context, companyName, imei, isAvailable, progress);
            responderAutoLoginLogoutAsync.execute();
        } else {
            Toast.makeText(ResponderHome.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
        }

    }

    /* Handler to update responder distance after  UPDATE_INTERWAL(60 sec)*/
    public Runnable updateResponderDistanceRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run reschedules itself after UPDATE_INTERWAL whichever branch it takes, so the
            // loop continues until updateAutoLoginLogout with "0" or onDestroy removes its
            // callbacks.
            if(isLocationAvailable()) {
                Connectivity connectivity = new Connectivity(ResponderHome.this);
                if (connectivity.isAvailable()) {
                    updateResponderDistance();
                    Log.e(TAG, "Responder - Distance update called");
                }
                Log.e(TAG, "Responder - Not Available");
                mHandler.postDelayed(updateResponderDistanceRunnable, UPDATE_INTERWAL);
            }else {
                Log.e(TAG, "Responder - Same Location Not Found");
                mHandler.postDelayed(updateResponderDistanceRunnable, UPDATE_INTERWAL);
                Log.e(TAG, "Responder - Handler Called");
            }
        }
    };

    /* Sends the responder's current location to the server. */
    public void updateResponderDistance() {

        // Both branches send the same request, with "1" as the last argument; they differ only in
        // that the else branch sets updaterResponderOnLocationUpdate and takes a fresh location
        // even when tempLoc is null.
        location = gpsLocationService.getLocation();
        if (location != null && tempLoc != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
                tempLoc = location;
                // An unfinished earlier update is cancelled, so only the newest location is in
                // flight.
                if (responderUpdateAsync != null && responderUpdateAsync.getStatus() != AsyncTask.Status.FINISHED) {
                    responderUpdateAsync.cancel(true);
                }
                Connectivity connectivity = new Connectivity(this);
                if (connectivity.isAvailable()) {
                    // Compared with the login request, the last three string arguments here are
                    // null, null, "1" instead of "1", "1", null.
                    responderUpdateAsync = new ResponderUpdateAsync(context, Constants.RESPONDER_UPDATE_URL, companyName, null, null, null, null, null, token, latitude, longitude, null, imei, null, null, "1");
                    responderUpdateAsync.execute();
                } else {
                    Toast.makeText(ResponderHome.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                }
        }

        else {
            updaterResponderOnLocationUpdate = true;
            /* Update responder whether location updated or not */
            location = gpsLocationService.getLocation();
            tempLoc = location;
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
            if (responderUpdateAsync != null && responderUpdateAsync.getStatus() != AsyncTask.Status.FINISHED) {
                responderUpdateAsync.cancel(true);
            }
            Connectivity connectivity = new Connectivity(this);
            if (connectivity.isAvailable()) {
                responderUpdateAsync = new ResponderUpdateAsync(context, Constants.RESPONDER_UPDATE_URL, companyName, null, null, null, null, null, token, latitude, longitude, null, imei, null, null, "1");
                responderUpdateAsync.execute();

            } else {
                Toast.makeText(ResponderHome.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            }
        }

    }

    /* Sends the responder's location after a fresh login and starts the periodic distance updates. */
    private void updateResponderLogin() {
        // Clearing the flag first makes a later onCreate take the plain location-loop path instead
        // of repeating the login update and the duty cycle.
        SplashScreen.preferences.edit().putBoolean("didResponderLoggedInNow", false).apply();
        location = gpsLocationService.getLocation();
        if (location != null && tempLoc != null) {
            updaterResponderOnLocationUpdate = true;
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());

            tempLoc = location;
            // Any earlier task is cancelled whatever its status; cancelling a finished AsyncTask
            // has no effect.
            if (responderUpdateAsync != null) {
                responderUpdateAsync.cancel(true);
            }
            Connectivity connectivity = new Connectivity(this);
            if (connectivity.isAvailable()) {
                responderUpdateAsync = new ResponderUpdateAsync(context, Constants.RESPONDER_UPDATE_URL, companyName, null, null, null, null, null, token, latitude, longitude, null, imei, "1", "1", null);
                responderUpdateAsync.execute();
            } else {
                Toast.makeText(ResponderHome.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            }
            // onCreate does not create mHandler on the fresh-login path, so it is created here; a
            // delay of 0 posts the first distance update right away.
            mHandler = new Handler();
            mHandler.postDelayed(updateResponderDistanceRunnable, 0);
            Log.e(TAG, "Responder - Handler Called");
        }
        else {
                updaterResponderOnLocationUpdate = true;
            /* update responder location when responder login again */
                location = gpsLocationService.getLocation();
                tempLoc = location;
                // Without a fix yet nothing is sent here; the distance runnable sends the first one.
                if (location != null) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    if (responderUpdateAsync != null) {
                        responderUpdateAsync.cancel(true);
                    }
                    Connectivity connectivity = new Connectivity(this);
                    if (connectivity.isAvailable()) {
                        responderUpdateAsync = new ResponderUpdateAsync(context, Constants.RESPONDER_UPDATE_URL, companyName, null, null, null, null, null, token, latitude, longitude, null, imei, "1", "1", null);
                        responderUpdateAsync.execute();
                    } else {
                        Toast.makeText(ResponderHome.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                    }
                }

                // Runs whether or not a fix was found, so the loop starts in both branches.
                mHandler = new Handler();
                mHandler.postDelayed(updateResponderDistanceRunnable, 0);
                Log.e(TAG, "Responder - Handler Called");
            }

    }



    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the device identifier from TelephonyManager; the result is sent as imei with each
        // server update.
        return telephonyManager.getDeviceId();
    }

    /**
     * cancel ends mTimer and purge drops its cancelled tasks; a cancelled Timer accepts no new
     * tasks, so after this call the hourly check cannot be scheduled again on this instance.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    private void startTimer() {

        // The dialog appears only while the app counts as foreground and no dialog is already
        // open; the hourly task is scheduled either way.
        if (isAppInForeground(context) && isDialogClose){
            showDutyDialog(this);
            Log.e(TAG, "showDutyDialog CALLED " );
        }
Log.e(TAG, "showDutyDialog NOT CALLED " );
        // A new TimerTask is built on each call because a TimerTask can be scheduled only once.
        mOnDutyTimer = new TimerTask() {
            @Override
            public void run() {
                mTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    // If the responder has logged out when the hour ends, no notification is
                    // posted and the chain stops.
                    if (SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)) {
                        showOnDutyCheckNotification(context);
                        // Resetting the guard lets the recursive call below schedule the next
                        // hour; that call also shows the dialog again if the app is in the
                        // foreground.
                        isTimerNotScheduled = true;
                        startTimer();
                    }
                    }
                });
            }
        };
        // When a task is already pending, for example onResume calling this after a notification
        // tap, nothing is scheduled and the task built above is dropped.
        if (isTimerNotScheduled) {
            Log.e(TAG, "startTimer: Scheduled");
            mTimer.schedule(mOnDutyTimer, dutyNotificationPeriod);
            isTimerNotScheduled = false;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Preferences are reloaded on every resume before the login flag is read.
        SplashScreen.preferences = PreferenceManager
                .getDefaultSharedPreferences(ResponderHome.this);
        // Opening the app from the on-duty notification re-arms the hourly check, once: the extra
        // is removed so a later resume does not ask again.
        if (getIntent().hasExtra("isFromOnDutyNotif") && getIntent().getBooleanExtra("isFromOnDutyNotif", true) && SplashScreen.preferences.getBoolean("isResponderLoggedIn",true)) {
            startTimer();
            getIntent().removeExtra("isFromOnDutyNotif");
        }
        // A logged-out responder is sent to PressButton and this screen closes.
        if (!SplashScreen.preferences.getBoolean("isResponderLoggedIn",false)){
            Intent i = new Intent(ResponderHome.this, PressButton.class);
            i.putExtra("FROM_RESPONDER", true);
            startActivity(i);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isResponderHomeRunning = false;
        // Pending location runs are removed so the loop does not outlive the activity.
        if (mHandler != null){
            mHandler.removeCallbacks(updateResponderDistanceRunnable);
            mHandler.removeCallbacksAndMessages(updateResponderDistanceRunnable);
        }
        // Cancels a pending auto-logout and the hourly duty check so neither can fire after the
        // screen is gone.
        if (mTimerOnDuty != null) {
            mTimerOnDuty.cancel();
            mTimerOnDuty.purge();
        }
        // Also cancels the hourly check on mTimer.
        stopTimer();

    }


    /**
     * Below API 21, checks whether the top activity of the most recent task belongs to this
     * package, comparing names case-insensitively. From API 21 it checks whether this process has
     * FOREGROUND or VISIBLE importance.
     */
    private boolean isAppInForeground(Context context){
        if (android.os.Build.VERSION.SDK_INT < 21) {

            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
            ComponentName componentInfo = tasks.get(0).topActivity;
            if (componentInfo.getPackageName().toLowerCase().equals(context.getPackageName().toLowerCase()) ) return true;

        } else {

            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcessInfo);
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                return true;
            }

            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // not visible: still counted as foreground while the keyguard is showing
            return km.inKeyguardRestrictedInputMode();
        }
        return false;

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showOnDutyCheckNotification(final Context context) {
        // A tap opens ResponderHome with isFromOnDutyNotif set; onResume uses this to restart
        // startTimer, and onCreate uses it to redirect a logged-out user.
        Intent intent = new Intent(context, ResponderHome.class);
        intent.putExtra("isFromOnDutyNotif", true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0x8000000);

        // Points at the raw resource named siren in this app's package.
        Uri alert = Uri.parse("android.resource://"+ ResponderHome.context.getPackageName()+"/raw/siren");
        NotificationChannel notificationChannel ;

        CharSequence channelName =  getString(R.string.app_name);
        String description = "Info";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        Notification notification;
        // From Android O the sound is set on the channel, which is what plays there; an existing
        // channel keeps its sound when it is created again with the same ID.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            AudioAttributes att ;
            att =  new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            notificationChannel.setSound(alert,att);
            // Register the channel with the system
            NotificationManager channelManager = context.getSystemService(NotificationManager.class);
            if (channelManager != null){
                channelManager.createNotificationChannel(notificationChannel);
            }
            notification  = new Notification.Builder(ResponderHome.context, NOTIFICATION_CHANNEL_ID)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("On Duty Check").setContentText("Are you still on duty?")
                    .setContentIntent(contentIntent)
                    .build();
        }else {
            // The second setDefaults call replaces the first, so only the default lights remain on
            // this path.
            notification = new Notification.Builder(ResponderHome.context)
                    .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("On Duty Check").setContentText("Are you still on duty?").setDefaults(Notification.DEFAULT_LIGHTS).setContentIntent(contentIntent)
                    .setContentInfo("Info").build();
        }

        // When muteAlerts is unset or false, the siren URI is also set as the notification's own
        // sound.
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(ResponderHome.context);
        boolean mute = mySharedPreferences.getBoolean("muteAlerts", false);
        if (!mute) {
            notification.sound =  alert;
        }
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new check replace the previous notification and lets cancel(1)
        // elsewhere remove it.
        notificationManager.notify(1, notification);
    }

    public void showDutyDialog(final Context context) {

        Log.e(TAG, "showDutyDialog: INSIDE");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you on duty?");
        // Not cancelable, so only Yes, No or the auto-logout task closes it.
        builder.setCancelable(false);
        builder.setTitle("On Duty Check");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Uses a 12-hour clock with AM/PM; SimpleDateFormat prints the full year for a
                // "yyy" pattern, as it does for any letter count except two.
                SimpleDateFormat df = new SimpleDateFormat("hh:mm a dd-MM-yyy");
                String lastLoginTime = df.format(Calendar.getInstance().getTime());
                // commit writes synchronously, so setUpValue on the next line already reads the
                // new time.
                SplashScreen.preferences.edit().putString("lastLoginTime", lastLoginTime).commit();
                setUpValue();
                dialog.dismiss();
                // "1" reports the responder as still on duty.
                isAvailable = "1";
                isDialogClose = true;
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                }
                Connectivity connectivity = new Connectivity(ResponderHome.this);
                if (connectivity.isAvailable()) {
                    updateAutoLoginLogout();
                }

                // Cancels the pending ten-second auto-logout.
                if (mTimerOnDuty != null) {
                    mTimerOnDuty.cancel();
                    mTimerOnDuty.purge();
                }


            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                isDialogClose = true;
                isAvailable = "0";
                // No ends the hourly cycle on mTimer and reports "0", which also stops the
                // location loop.
                stopTimer();
                Connectivity connectivity = new Connectivity(ResponderHome.this);

                if (connectivity.isAvailable()) {
                    updateAutoLoginLogout();
                }
                if (mTimerOnDuty != null) {
                    mTimerOnDuty.cancel();
                    mTimerOnDuty.purge();
                }


            }
        });


        final AlertDialog alertDialog = builder.create();
        // If show throws, the exception is only printed, and the flag and timer below are still
        // set.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays false until Yes, No or the timeout sets it back, which keeps startTimer from
        // stacking dialogs.
        isDialogClose = false;
        // Runs on the Timer thread ten seconds after the dialog opens, unless Yes or No cancelled
        // mTimerOnDuty first.
        autoLogoutTimer = new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "run: TIMER");
                // the task runs once, so its timer's thread ends with it
                mTimerOnDuty.cancel();
                alertDialog.dismiss();
                // the next hourly check may show the dialog again
                isDialogClose = true;
                isAvailable = "0";
                Connectivity connectivity = new Connectivity(ResponderHome.this);
                if (connectivity.isAvailable()) {
                    // updateAutoLoginLogout shows toasts and starts an AsyncTask, so it is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAutoLoginLogout();
                        }
                    });

                }
            }
        };
            // A new Timer is made for each dialog and replaces the reference to any previous one.
            mTimerOnDuty = new Timer();
            mTimerOnDuty.schedule(autoLogoutTimer, autoLogoutPeriod);

    }


    /**
     * The public method with a View parameter has the shape of a layout onClick handler; it opens
     * ResponderNotification.
     */
    public void movePanicUserInfo(View view) {
        Log.e(TAG, "movePanicUserInfo: ");
        Intent moveToPanicUserInfo = new Intent(context, ResponderNotification.class);
        startActivity(moveToPanicUserInfo);
    }

    /**
     * Asks Play Services whether the device settings satisfy a high-accuracy request every 30 s
     * (fastest 5 s); setAlwaysShow shows the system dialog without a "never" choice.
     */
    private void locationChecker(GoogleApiClient mGoogleApiClient, final Activity activity) {

        // Initialize
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        // **************************
        builder.setAlwaysShow(true); // this is the key ingredient
        // **************************

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                // SUCCESS only logs. RESOLUTION_REQUIRED opens the system settings dialog with
                // request code 1000, whose result comes back in onActivityResult.
                // SETTINGS_CHANGE_UNAVAILABLE does nothing.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can
                        // initialize location requests here.
                        Connectivity connectivity = new Connectivity(ResponderHome.this);
                        connectivity.isAvailable();

                        Log.d("onlocation", "yes");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    } //end of check location

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.e(TAG, "onConnected: ");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended: ");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // A failed Play Services connection closes the screen.
    Log.e(TAG, "onConnectionFailed: ");
    finish();
    }

    private  boolean isGPSEnable(){
        LocationManager lm = (LocationManager)this.getSystemService(
                Context.LOCATION_SERVICE);
        gps_enabled = false;
        network_enabled = false;

        // Each provider is checked in its own try, so an exception from one leaves that flag false
        // and the other is still checked.
        try {
            gps_enabled = lm
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Either provider is enough, so network location alone counts as enabled.
        if (gps_enabled || network_enabled)
            return true;
        return false;
    }

    /* Check for responder location. */
    public  boolean isLocationAvailable() {

        // Checks connectivity first, then a location provider, then a fix. Only missing
        // connectivity or providers show a toast; a missing fix is only logged.
        Connectivity connectivity = new Connectivity(this);

        if (connectivity.isAvailable()) {

            Location location = gpsLocationService.getLocation();

            if (isGPSEnable()) {

                if (location != null) {


                    // These writes overwrite the static latitude and longitude that the update
                    // methods also use.
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());



                    // A latitude of exactly 0 counts as no fix: a location at (0.0, 5.2) returns
                    // false and leaves previousLatitude unchanged.
                    if (Double.parseDouble(latitude) != 0) {
                        previousLatitude = latitude;
                        previousLongitude = longitude;
                        return true;
                    } else
                        return false;
                } else {
                    // GPS is on, but still getting location, please wait.
                    Log.e(TAG, "getlocation: " + "Location Not Available!");
                    return false;
                }
            } else {
                Toast.makeText(this,"Please check location setting.Location Not Available!",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
        return false;
    }





    /**
     * When the status is not SUCCESS, shows Play Services' own error dialog with request code 0
     * and returns false.
     */
    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            googleApiAvailability.getErrorDialog(this, status, 0).show();
            return false;
        }
        else {
            return true;
        }
    }


}
