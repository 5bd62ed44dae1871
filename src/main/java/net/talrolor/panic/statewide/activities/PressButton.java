/*
 * Runs the home screen from which the user raises, tracks and cancels a panic alert. The field
 * alert is the shared switch: true means idle and false means an alert is running. Most buttons
 * and timers read or flip it through changeBackground, stopAlert and sendSMS. Starting an alert
 * posts a call to the saved company number, turns the screen red and posts the location to the
 * server every 10 s on mHandler. Stopping it sends a deactivate request and texts the saved
 * contacts, and after the call they get a server-supplied location link. Two 20 s countdowns can
 * start the alert automatically, and the screen also hosts follow-me tracking, a
 * responder-distance poll on responderHandler, audio recording, emergency dialers and three
 * sliding panels.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talrolor.panic.statewide.Connectivity;
import net.talrolor.panic.statewide.GPSLocationService;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.ShakeService;
import net.talrolor.panic.statewide.SmsDeliveredReceiver;
import net.talrolor.panic.statewide.SmsSentReceiver;
import net.talrolor.panic.statewide.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.statewide.interfaces.UserExistListener;
import net.talrolor.panic.statewide.place.GooglePlaces;
import net.talrolor.panic.statewide.place.PlaceDetails;
import net.talrolor.panic.statewide.place.PlacesList;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

public class PressButton extends Activity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public final static int PERIOD = 30000;
    private static final String TAG = PressButton.class.getSimpleName();
    /**
     * Period of the panic and follow-me location posts, and the delay before the first follow-me
     * post. At 10 000 ms an active alert sends about six location posts a minute.
     */
    private static final long UPDATE_INTERWAL = 10 * 1000;  /* 10 secs */
    /**
     * Holds a notification channel id string for this screen.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "Rnw";
    /**
     * Length in milliseconds of every panel slide. The delayed Runnables that swap header text
     * sizes and arrows wait exactly this long, so the swap lands as the slide ends.
     */
    private static final long ANIM_DURATION = 500;
    /**
     * Length of the launch countdown in panicCounter. With 1 000 ms ticks the dialog counts down
     * from about 19 to 0 before onFinish raises the alert.
     */
    private static final long HOME_COUNTER_INTERVAL = 20000;
    /**
     * Request code checkPermissionStatus passes when it asks for the phone-state and call
     * permissions together. onRequestPermissionsResult does not act on this code.
     */
    private static final int MULTIPLE_PERMISSIONS_ID = 2;
    GPSLocationService gpsLocationService;
    /**
     * These static fields belong to the class rather than to one screen instance. Their values
     * live on for the whole process, across recreations of this activity.
     */
    public static boolean isShakeDialogRunning;
    /**
     * Static handles are set from outside this class, if at all, since nothing shown here assigns
     * them.
     */
    public static PendingIntent pi;
    public static boolean serviceStatus;
    /**
     * A true value makes onResume open the shake countdown dialog and keeps onCreate from starting
     * panicCounter. onResume and onPause both reset it to false, so one request gives at most one
     * dialog.
     */
    public static boolean showTimerDialogBool;
    public static Intent shakeServiceIntent;
    public static boolean isActivityRunning;
    public static String company_name;
    /**
     * Latest instance of this screen, set first thing in onCreate. Permission checks, the spinner
     * dialog and the places lookups use it as their Context.
     */
    public static PressButton pressButtonCtx;
    public static AlarmManager mgr;
    /**
     * Filled once by getIMEI in onCreate and placed in every request payload. It is null when
     * READ_PHONE_STATE was not granted at that point.
     */
    public static String imei;
    public static boolean isShakeActivated;

    /**
     * Request code for the storage permission that recording needs. onRequestPermissionsResult
     * logs a grant for this code.
     */
    private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 101;
    public CheckBox checkAddAlert;
    public Vibrator vibrate;
    /**
     * Mirrors checkAddAlert. It starts from the box's state in intializeUI and then follows the
     * change listener set in onCreate.
     */
    public static boolean isAddAlert;
    GoogleApiClient googleClient;
    /**
     * Search radius passed with mTypes to GooglePlaces.search when the police dialer looks up
     * nearby stations.
     */
    private double mRadius = 5000;
    private String mTypes = "police";
    /**
     * true while idle and false while an alert is active. Toggles, guards on secondary buttons and
     * the SMS text choice in sendSMS all depend on this value at the moment they run.
     */
    private boolean alert = true;
    /**
     * Runs the repeating panic and follow-me Runnables. It is created in onCreate after
     * intializeUI, so it is still null while intializeUI runs.
     */
    private Handler mHandler = null;
    private SharedPreferences preferences = null;
    private SharedPreferences counterPreferences = null;
    private CheckBox onOffSwitch = null;
    private boolean testMode = false;
    /**
     * Rebuilt on every sendSMSToContacts call and then handed to an SMSSender thread.
     */
    private List<String> contacts = null;
    private Tracker gaTracker = null;
    /**
     * Path of the current recording, built from a time stamp in startRecording.
     */
    private String outputFile = null;
    private MediaRecorder myRecorder;
    private MediaPlayer myPlayer;

    private LinearLayout rootLayout;
    private FrameLayout frame_panic_screen, frame_non_emergency, frame_spread_word;
    private RelativeLayout non_emergency_header, emergency_button_layout, spread_word_header, emergency_layout_header, toolbar;
    private ImageView hamBurgerIcon;
    private ImageView panicButtonImg, activePanicImg;
    private ImageView responderLocFrame, responderNumImage;
    private ImageView buyBtn, likeBtn, settingsBtn;
    private TextView companyNameTitle;

    private Animation slide_down, slide_down_exit, slide_up, slide_up_exit;
    private ImageView left_emergency_arrow, left_spread_word_arrow, left_non_emergency_arrow, right_emergency_arrow, right_spread_word_arrow, right_non_emergency_arrow;
    private ImageView trackLocationBtn, addAlertsBtn, viewAlertBtn, audioRecordingBtn;
    private ImageView dialPoliceNumber, dialMedicalNumber, dialFireNumber, whatsappMsgBtn, forSecurityMsgBtn, rateAppBtn, shareAppBtn;
    private TextView emergencyHeaderTxt, spreadWordHeaderTxt, nonEmergencyHeaderTxt, distanceTxt, homeCounterTxt;
    /**
     * Header text size read from the layout before any change. The expanded panel's header shows
     * it plus 10 px and the others show it as is.
     */
    private float textSize;
    /**
     * Display height minus the status bar. Panels parked at this y sit just below the visible
     * area.
     */
    private int screenHeight;
    private int actualHeight;
    /**
     * Set in onCreate but not read by the shown methods.
     */
    private float heightOfNonEmergencyFrame;
    /**
     * Target y for a panel that should show only a strip at the bottom. It equals screenHeight
     * minus the toolbar dimension, so only a toolbar-tall strip stays on screen.
     */
    private float footerHeight;
    private boolean heightCheckBool = false;
    /**
     * Set true once the spread-word panel is opened. It picks which branch
     * onClickNonEmergencyHeaderLayout takes.
     */
    private boolean greenClickedBool = false;
    private int toolbarHeight;
    /**
     * Point at the views of whichever countdown dialog was inflated last, because both dialog
     * builders assign the same fields.
     */
    private TextView timerTxt, cancelTxt;
    private ProgressBar timerProgressBar;
    AlertDialog.Builder normalBuilder;
    AlertDialog normalalertDialog;
    /**
     * true means no recording is running, so the record button starts one. startRecording clears
     * it and stopRecording sets it again.
     */
    boolean audio_check = true;
    private PendingIntent stopPI;
    private Intent wearIntent;
    /**
     * Set after the first panicCounter tick so the countdown dialog is opened once instead of
     * every second.
     */
    private boolean isHomeCounterRunning;
    private boolean isHomeCounterDialogRunning;
    private AlertDialog.Builder homeTimerBuilder;
    private AlertDialog homeTimeralertDialog;
    /**
     * Seconds left on the running countdown. onTick writes it and the UI Runnable reads it. For 14
     * 600 ms left it holds 14.
     */
    private int tickValue;

    Handler callingHandler;
    Runnable callingRunnable;
    private Handler responderHandler;
    /**
     * Location link from the server that getPPPUrl texts to contacts.
     */
    String urlPPP;
    boolean location_boolean = true;
    boolean sent_star_boolen = true;
    int active_stat = 0;
    /**
     * Last text taken from a responder reply. getResponderDistanceVolley hands it to
     * updateResponderDistance; if a reply has an unknown status, the previous text is shown again.
     */
    String message;

    String provider;
    private float accuracy;
    private double altitude;
    private String country_name;
    private boolean alertResponder;
    /**
     * Comes from the isResponderPartner preference in onResume. It decides whether the distance
     * poll runs or the placeholder badge is shown.
     */
    private boolean isResponderPartner;
    private String isPanic = "";

    int countValue;
    private ProgressDialog pleaseWaitDialog;
    private int appCounter = 0;
    /**
     * Coordinates as strings, written by isLocationAvailable. Every request reads them in
     * getParams, which Volley calls when it builds the body, so a request carries the values at
     * send time.
     */
    private String latitude = "";
    private String longitude = "";
    private String previousLatitude = "";
    private String previousLongitude = "";
    /**
     * Whether follow-me posting is scheduled. trackLocation flips it and onResume uses it to
     * restore the active icon.
     */
    private boolean isTrackingActive = false;

    //homeTimer
    private CountDownTimer shakeServiceTimer = new CountDownTimer(20000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, cut down: 19 999 ms gives 19, so the display never shows 20.
            tickValue = (int) (millisUntilFinished / 1000);
            vibrate.vibrate(1000);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerTxt.setText("" + tickValue);
                }
            });
        }

        @Override
        public void onFinish() {
            // Closes the prompt and raises the alert through the same toggle as a headset or wear
            // action. If an alert were already active, the toggle would stop it instead.
            normalalertDialog.dismiss();
            isShakeDialogRunning = false;
            alert_alarm_from_headset();
        }
    };
    /**
     * Counts down from launch. onCreate starts it on a plain launch, onStop cancels it, and the
     * dialog's cancel button also cancels it.
     */
    private CountDownTimer panicCounter = new CountDownTimer(HOME_COUNTER_INTERVAL, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tickValue = (int) (millisUntilFinished / 1000);
            // Each tick buzzes 500 ms, so the phone pulses once a second during the countdown.
            vibrate.vibrate(500);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first tick opens the dialog. After that isHomeCounterRunning is true, so
                    // later ticks only refresh the number.
                    if (!isHomeCounterRunning && !isHomeCounterDialogRunning) {
                        showPanicTimerDialog(PressButton.this);
                    }
                    timerTxt.setText("" + tickValue);

                }
            });
            isHomeCounterRunning = true;
        }

        @Override
        public void onFinish() {
            // Raises the alert when the countdown runs out without a cancel, then closes the
            // countdown dialog if one was built.
            alert_alarm_from_headset();
            isHomeCounterRunning = false;
            if (homeTimeralertDialog != null) {
                homeTimeralertDialog.dismiss();
            }
        }
    };
    private boolean isFromRegistration;
    private boolean isFromResponder;

    /**
     * Receives the result of getUserDetails. isPopupShow is 0 for the silent check from onCreate,
     * which only acts when the user is missing. The panic button passes 1, which goes on to the
     * start or stop confirmation, picked by alert, once location is available.
     */
    UserExistListener userExistListener = new UserExistListener() {
        @Override
        public void isUserExist(boolean isExist, int isPopupShow) {
            // Closes the spinner first so it does not stay on top of the dialog that may follow.
            dismissLoadingDialog(isPopupShow);
            if (isExist) {
                if (isPopupShow == 1) {
                    if (isLocationAvailable()) {
                        if (alert) {
                            showPanicConfirmation();


                        } else {
                            showCancelConfirmation();

                        }
                    }

                }
            } else {
                // An unknown user gets a dialog whose OK clears all preferences and sends them to
                // Registration.
                showNoUserFoundDialog(getResources().getString(R.string.user_not_found));
            }
        }
    };


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("onNewIntent", "onNewIntent");
        checkIntentAction(intent);
    }

    /**
     * Maps an intent action to an alert action. onCreate passes the launching intent and
     * onNewIntent passes later ones. Intents without an action are ignored.
     */
    private void checkIntentAction(Intent intent) {

        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(Constants.ACTION.ACTIVATE_RESPONDER)) {
                // Notifies responders without starting the local panic alert or changing alert.
                alertResponderFromNotification();
            } else if (action.equals(Constants.ACTION.ACTIVATE_PANIC)) {
                // Cleared before raising the alert so onResume does not also open the shake
                // countdown dialog for this launch.
                showTimerDialogBool = false;
                alert_alarm_from_headset();
            } else if (intent.getAction().
                    equals(Constants.ACTION.WEAR_START_ACTION)) {
                alert_alarm_from_headset();
            }
        }

    }

    /**
     * Toggles the panic alert. When idle it starts the call, turns the screen red, sends the first
     * location post and schedules the next ones, and may notify responders. When active it stops
     * the posts, resets the screen, sends a deactivate request and texts the contacts a cancel
     * message.
     */
    private void alert_alarm_from_headset() {

        Log.d("alert_alarm", "alert_alarm_from_headset:alert:" + alert);
        if (alert) {
            // A delay of 0 still queues the call on the main loop, so it runs after this method
            // has set alert to false.
            callingHandler.postDelayed(callingRunnable, 0);
            // Set before the location check, so the screen counts as active even when no fix is
            // available and no post is sent.
            alert = false;
            changeBackground();
            if (isLocationAvailable()) {
                isPanic = "1";
                // Calling run directly sends the first post now, and the Runnable then reposts
                // itself every UPDATE_INTERWAL.
                sendPanicLocationRunnable.run();
                if (preferences.getBoolean("notify_responder", false)) {
                    setResponderAlert();
                    panicResponder();
                }
            }
            // The analytics event is sent whether or not location was available.
            gaTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Send Alert").build());

        } else {
            // Removing the pending post first stops the repeating location posts before the
            // deactivate request goes out.
            mHandler.removeCallbacks(sendPanicLocationRunnable);
            stopAlert();
            setResponderStop();
            // stopAlert has already set alert to true, so sendSMS takes its cancel branch and
            // texts the cancel message.
            sendSMSWithLocation();
        }

    }

    /**
     * Posts the panic location and reschedules itself while isLocationAvailable succeeds. One
     * failed check, such as no connection or no fix, ends the chain after a toast, and no further
     * posts go out until the alert is started again.
     */
    private Runnable sendPanicLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLocationAvailable()) {
                sendPanicAlertVolley();
                mHandler.postDelayed(sendPanicLocationRunnable, UPDATE_INTERWAL);
            }

        }
    };
    private Runnable sendLocationTrackRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLocationAvailable()) {
                sendLocationTrackVolley();
                Log.d(TAG, "run: SendLocationTrack");
            }

            // Reschedules even when location was unavailable, so follow-me resumes once a fix
            // returns. It stops only when a caller removes it from mHandler.
            mHandler.postDelayed(sendLocationTrackRunnable, UPDATE_INTERWAL);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pressbutton_activity);
        // Assigned first because permission checks, dialogs and the places lookups use this static
        // Context.
        pressButtonCtx = this;
        // Launches from registration or the responder screen skip both countdowns in onCreate and
        // onResume.
        isFromRegistration = getIntent().getBooleanExtra("FROM_REGISTRATION", false);
        isFromResponder = getIntent().getBooleanExtra("FROM_RESPONDER", false);
        isActivityRunning = true;
        gpsLocationService = new GPSLocationService(this);
        gpsLocationService.getLocation();
        googleClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted under id 0, if there is one, once this screen opens.
        notificationManager.cancel(0);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        company_name = preferences.getString("company_name", "not available");
        company_name = company_name.trim();
        country_name = preferences.getString("security_company_name", "not available");
        country_name = country_name.trim();
        // Read before any request is built, because every getParams puts imei into its payload.
        imei = getIMEI();
        // Views must be bound before the code below reads header text sizes, positions panels or
        // sets listeners.
        intializeUI();
        LoadInt();
        // Launch counter: LoadInt reads the stored value, which is incremented and saved. With 4
        // stored this launch saves 5, shows the rate dialog and removes the key, so the next
        // launch counts from 0 to 1.
        appCounter = countValue;
        appCounter++;
        SaveInt("key", appCounter);

        if (appCounter >= 5) {
            // show the rate dialog
            AppRater appRater = new AppRater();
            appRater.showRateDialog(this);
            //INITIALIZE SHARED PREFERENCES KEY VALUE TO 0
            counterPreferences.edit().remove("key").apply();
            // reset the counter
            countValue = 0;
            appCounter = 0;
        }

        //start ShakeService
        if (!preferences.getBoolean("isResponderLoggedIn", false)) {
            shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
            startService(shakeServiceIntent);


        } else {
            stopService(new Intent(getApplicationContext(), ShakeService.class));

        }

        textSize = nonEmergencyHeaderTxt.getTextSize();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Example: a 1920 px display with a 72 px status bar gives screenHeight 1848, while
        // actualHeight keeps 1920.
        screenHeight = displaymetrics.heightPixels - getStatusBarHeight();
        actualHeight = displaymetrics.heightPixels;
        // Waits 500 ms because a view's height is 0 until the first layout pass has run.
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbarHeight = toolbar.getHeight();
            }
        }, 500);


        // At 480 dpi, 50 dp is 150 px, so on a 1848 px screenHeight this gives 1698.
        heightOfNonEmergencyFrame = screenHeight - convertDpToPixel(50, getApplicationContext());
        footerHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.toolbarSize);

        // Initial layout: the panic frame sits 50 dp from the top, the non-emergency panel starts
        // at the bottom edge and the spread-word panel is parked one header lower, off screen.
        frame_panic_screen.setY(convertDpToPixel(50, getApplicationContext()));
        frame_non_emergency.setY(screenHeight);
        frame_spread_word.setY(screenHeight + convertDpToPixel(50, getApplicationContext()));
        // Silent user check with spinner flag 0. Without a connection, a non-cancelable dialog
        // closes the screen when OK is pressed.
        if (new Connectivity(this).isAvailable()) {
            getUserDetails(0);
        } else {
            showInternetErrorPopup();
        }
        // One-time prompt; showUpdateSettingDialog writes the flag as soon as the dialog is shown.
        if (!preferences.contains("updateSettingDialog")) {

            showUpdateSettingDialog();
        }
        if (gaTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            gaTracker = analytics.newTracker(R.xml.global_tracker);
        }


        // Both handlers must exist before checkIntentAction runs below, because the alert toggle
        // posts to them.
        callingHandler = new Handler();
        mHandler = new Handler();
        // Places the call to the company number. Below API 26 it uses startActivityForResult, and
        // the location text is sent from onActivityResult when the call screen returns. From API
        // 26 it starts the call and sends the text at once. When checkPermissionStatus returns
        // false, it only requests permissions and this run places no call and sends no text.
        callingRunnable = new Runnable() {


            public void run() {

                String number = preferences.getString("company_number", "");

                if (number != null) {
                    // checkPermissionStatus may open a permission request as a side effect. Then
                    // this run does nothing more.
                    if (checkPermissionStatus() && Build.VERSION.SDK_INT < 26) {

                        number = "tel:" + number;
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                        phoneIntent.setData(Uri.parse(number));
                        if (Build.VERSION.SDK_INT > 23) {
                            if (ActivityCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            } else {
                                startActivityForResult(phoneIntent, Constants.CALLING_REQUEST_CODE);
                            }
                        } else {
                            startActivityForResult(phoneIntent, Constants.CALLING_REQUEST_CODE);
                        }
                    }
                    if (checkPermissionStatus() && Build.VERSION.SDK_INT >= 26) {
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                        phoneIntent.setData(Uri.parse("tel:" + number));
                        if (ActivityCompat.checkSelfPermission(PressButton.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(phoneIntent);
                        callingHandler.removeCallbacks(null);
                        // Marks the alert active again before sendSMSWithLocation, so sendSMS
                        // takes its location-link branch.
                        alert = false;
                        sendSMSWithLocation();
                    }
                }

            }
        };

        preferences.getBoolean("FirstLaunch", true);

        // A panic press needs a connection. It checks the user with the spinner (flag 1), and the
        // listener then offers to start or stop the alert.
        panicButtonImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (new Connectivity(PressButton.this).isAvailable()) {

                    getUserDetails(1);
                } else {
                    Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                }


            }
        });
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent buy = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.panic-shop.example/store"));
                startActivity(buy);
            }
        });
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReviewAppClicked();

            }
        });
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens only while idle. The add, view and record buttons below use the
                // same guard, so an active alert blocks these actions.
                if (alert) {
                    popupemenu();
                }
            }
        });

        emergency_layout_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEmergencyHeaderLayout();
            }
        });
        non_emergency_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNonEmergencyHeaderLayout();
            }
        });
        spread_word_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSpreadWordFooterLayout();
            }
        });
        trackLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocationAvailable()) {
                    trackLocation();
                }
            }
        });

        audioRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert) {
                    // audio_check chooses start or stop. Without storage permission the request is
                    // shown and the user has to tap again after granting it.
                    if (audio_check) {
                        if (isStoragePermissionGranted()) {
                            startRecording();
                        } else {

                            Toast.makeText(PressButton.this, "Permission not granted.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        stopRecording();
                    }
                }
            }
        });
        addAlertsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert) {

                    Intent addAlert = new Intent(PressButton.this, ReportActivity.class);
                    startActivity(addAlert);
                }
            }
        });

        viewAlertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert) {
                    Intent viewAlert = new Intent(PressButton.this, MapActivity.class);
                    startActivity(viewAlert);
                }
            }
        });

        dialPoliceNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialerForPolice();
            }
        });
        dialMedicalNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialerForMedical();

            }
        });
        dialFireNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialerForfire();
            }
        });

        whatsappMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnWhatsApp();
            }
        });
        forSecurityMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSecurityClicked();
            }
        });
        rateAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReviewAppClicked();
            }
        });
        shareAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareAppClicked();
            }
        });
        // Runs after the handlers and listeners exist because the panic actions use
        // callingHandler, mHandler and the views.
        checkIntentAction(getIntent());
        // The launch countdown starts only on a plain launch. It is skipped if an intent action
        // already raised the alert (alert is then false), if the shake dialog is pending, or if
        // the screen came from registration or the responder flow.
        if (alert && !showTimerDialogBool && !isFromRegistration && !isFromResponder) {
            panicCounter.start();
        }
        checkAddAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAddAlert = isChecked;
            }
        });

        responderLocFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-partners tapping the responder badge get an information dialog. Partners get
                // nothing here.
                if (!isResponderPartner)
                    showOtherCompanyDialog();
            }
        });


    }

    /**
     * Not cancelable, so the user has to press OK, which closes this screen.
     */
    private void showInternetErrorPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please Check your internet connection!");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * From API 23 the two phone permissions are granted at run time. Any missing ones are
     * requested together and false is returned, so the caller must wait for a later attempt. Older
     * versions grant them at install, so the check returns true.
     */
    private boolean checkPermissionStatus() {
        if (Build.VERSION.SDK_INT >= 23) {
            int READ_PHONE_STATE = ActivityCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.READ_PHONE_STATE);
            int CALL_PHONE = ActivityCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.CALL_PHONE);


            List<String> listPermissionsNeeded = new ArrayList<>();

            if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (CALL_PHONE != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }


            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS_ID);
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    private void showOtherCompanyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.beta_testing_msg);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The flag is saved right after show, so either button, or leaving the screen, counts as
     * having seen the prompt.
     */
    private void showUpdateSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.review_settings));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.review_settings_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(PressButton.this, Registration.class));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.review_settngs_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        preferences.edit().putBoolean("updateSettingDialog", true).apply();

    }

    /**
     * Routes menu choices to their screens. Returning false leaves further handling of the click
     * to the menu itself.
     */
    public void popupemenu() {
        PopupMenu popup = new PopupMenu(this, settingsBtn);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.how_to:
                        startActivity(new Intent(PressButton.this, HowToUse.class));
                        break;
                    case R.id.how_to_use_responder:
                        startActivity(new Intent(PressButton.this, HowToUseResponder.class));
                        break;
                    case R.id.terms_of_use:
                        startActivity(new Intent(PressButton.this, TermsCondition.class));
                        break;
                    case R.id.policy:
                        startActivity(new Intent(PressButton.this, PrivacyPolicy.class));
                        break;
                    case R.id.about:
                        startActivity(new Intent(PressButton.this, About.class));
                        break;
                    case R.id.rate:
                        AppRater appRater = new AppRater();
                        appRater.showRateDialog(PressButton.this);
                        break;
                    case R.id.update_profile:
                        startActivity(new Intent(PressButton.this, Registration.class));
                        break;
                    case R.id.play_audio:
                        // listFiles returns null when the folder does not exist, so the player
                        // opens only when the recording folder holds at least one entry.
                        File audioPath = new File(Environment.getExternalStorageDirectory()
                                + "/Crime Agitator/");
                        File[] files = audioPath.listFiles();

                        if (files != null && files.length > 0) {
                            Intent audio = new Intent(PressButton.this, AudioActivity.class);
                            startActivity(audio);
                        } else {
                            Toast.makeText(PressButton.this, "No audio file available !", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.register_login_responder:
                        startActivity(new Intent(PressButton.this, ResponderLoginActivity.class));
                        break;

                }
                return false;
            }
        });
        popup.show();
    }


    /**
     * Whether the contacts get a location link or a cancel text depends on alert at the moment
     * this is called.
     */
    public void sendSMSWithLocation() {
        Log.d(TAG, "sendSMS: sendSMSWithLocation");
        active_stat = 1;
        sendSMS();
    }

    /**
     * Asks the server for a location link and texts it to the contacts. A success value other than
     * "1", a reply that cannot be read or a failed request sends the zero-coordinate fallback link
     * instead.
     */
    public void getPPPUrl() {
        // Fallback text with a zero-coordinate link, sent whenever no server link can be used.
        final String zeroLinkText = getString(R.string.security_message_part1) + "\n https://www.google.co.in/maps/place/0.0000,0.0000";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PPP_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);

                // If decryption throws, response stays null. Parsing it below then throws and is
                // caught, and the contacts get the zero-coordinate fallback link.
                String response = null;
                try {
                    response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "getPPPUrl:onResponse: " + response);
                Log.d(TAG, "----PanicButton Stop task----" + encryptedResponse);

                try {
                    JSONObject resObj = new JSONObject(response);
                    // getJSONObject and getString throw when a key is missing. Such a reply lands
                    // in the outer catch and sends the fallback link.
                    String success = resObj.getJSONObject("data").getString("success");
                    if (success != null && success.equals("1")) {

                        try {
                            urlPPP = resObj.getJSONObject("data").getString("url");
                            Log.d(TAG, "onPostExecute: urlPPP=>" + urlPPP);
                            String smsText = getString(R.string.security_message_part1) + "\n " + urlPPP;
                            sendSMSToContacts(smsText);
                            Log.d(TAG, "sendSMS: " + smsText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendSMSToContacts(zeroLinkText);
                        }
                    } else {
                        String smsText = zeroLinkText;
                        Log.d(TAG, "sendSMS: " + smsText);
                        sendSMSToContacts(smsText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendSMSToContacts(zeroLinkText);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The contacts get the fallback link first. The server's error message is then
                // shown only if the error body parses as JSON with a Message key.
                sendSMSToContacts(zeroLinkText);

                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The request sends one encrypted token: a JSON object with an empty user_id, the
                // company name and imei.
                Map<String, String> params = new HashMap<String, String>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id", "");
                    jsonObject.put("security_company_name", company_name.trim());
                    jsonObject.put("imei", imei);
                    Log.d(TAG, "--------" + jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String token = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", token);
                Log.d(TAG, "getPPPUrl:JSON:     " + jsonObject.toString());
                Log.d(TAG, "getPPPUrl:Encypted JSON:     " + token);
                Log.d(TAG, "getPPPUrl:Request:   " + params.toString());

                return params;
            }
        };

        // The timeout and retry count come from NetWorkRequestConfig, with Volley's default
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);

    }

    public void buy_click(View view) {
        startActivity(new Intent(this, BuyActivity.class));
    }

    /**
     * Returns null when READ_PHONE_STATE is not granted. Otherwise it returns the device id or the
     * Android id, and an empty string if reading throws.
     */
    public String getIMEI() {
        String deviceId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            // fall back to the Android id when no device id is available
            deviceId = telephonyManager.getDeviceId() != null ? telephonyManager.getDeviceId()
                    : Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * While active, the contacts get a text: the zero-coordinate link when both providers are off,
     * or a server link through getPPPUrl when a fix is read. If a provider is on but
     * isLocationAvailable fails, for example with no connection, no text is sent. While idle, the
     * cancel text is sent.
     */
    private void sendSMS() {
        if (!alert) {
            if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                String smsText = getString(R.string.security_message_part1) + "\n https://www.google.co.in/maps/place/0.0000,0.0000";
                Log.d(TAG, "sendSMS: " + smsText);
                sendSMSToContacts(smsText);
            } else if (isLocationAvailable()) {
                getPPPUrl();
                Log.d(TAG, "GetPPPUrl Called ");
            }
            alert = false;
        } else {
            sendSMSToContacts(getString(R.string.alert_cancel));
            alert = true;
        }
    }

    /**
     * Reads five contact slots and skips the empty ones, then adds one fixed number when notify_us
     * is set. Example: only contact1 and contact3 filled and notify_us off gives two recipients.
     * The work runs on an SMSSender thread so the 30 s pauses between sends stay off the main
     * thread.
     */
    private void sendSMSToContacts(String text) {
        String contact1 = preferences.getString("contact1", "");
        String contact2 = preferences.getString("contact2", "");
        String contact3 = preferences.getString("contact3", "");
        String contact4 = preferences.getString("contact4", "");
        String contact5 = preferences.getString("contact5", "");
        contacts = new ArrayList<>();
        if (!contact1.equalsIgnoreCase("")) {
            contacts.add(contact1);
        }
        if (!contact2.equalsIgnoreCase("")) {
            contacts.add(contact2);
        }
        if (!contact3.equalsIgnoreCase("")) {
            contacts.add(contact3);
        }
        if (!contact4.equalsIgnoreCase("")) {
            contacts.add(contact4);
        }
        if (!contact5.equalsIgnoreCase("")) {
            contacts.add(contact5);
        }
        if (preferences.getBoolean("notify_us", false)) {
            contacts.add("0555010100");
        }
        new SMSSender(this, text, contacts).start();
    }

    /**
     * Binds every view field and loads the slide animations. It must run before onCreate reads
     * text sizes or sets listeners.
     */
    private void intializeUI() {
        rootLayout = (LinearLayout) findViewById(R.id.home_layout);
        frame_panic_screen = (FrameLayout) findViewById(R.id.frame_panic_screen);
        frame_non_emergency = (FrameLayout) findViewById(R.id.frame_non_emergency);
        frame_spread_word = (FrameLayout) findViewById(R.id.frame_spread_word);
        non_emergency_header = (RelativeLayout) findViewById(R.id.non_emergency_header);
        emergency_layout_header = (RelativeLayout) findViewById(R.id.emergency_layout_header);
        spread_word_header = (RelativeLayout) findViewById(R.id.spread_word_header);
        hamBurgerIcon = (ImageView) findViewById(R.id.humberger_icon);
        panicButtonImg = (ImageView) findViewById(R.id.deactive_panic_img);
        activePanicImg = (ImageView) findViewById(R.id.active_panic_img);
        responderLocFrame = (ImageView) findViewById(R.id.image_responder_frame);
        responderNumImage = (ImageView) findViewById(R.id.image_responder_placeholder);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        buyBtn = (ImageView) findViewById(R.id.btn_buy);
        likeBtn = (ImageView) findViewById(R.id.likeBtn);
        settingsBtn = (ImageView) findViewById(R.id.settingsBtn);
        left_emergency_arrow = (ImageView) findViewById(R.id.left_emergency_arrow);
        // The emergency panel starts expanded, so its arrows are hidden. The other panels' arrows
        // stay visible to show they can be opened.
        left_emergency_arrow.setVisibility(View.GONE);
        right_emergency_arrow = (ImageView) findViewById(R.id.right_emergency_arrow);
        right_emergency_arrow.setVisibility(View.GONE);
        left_spread_word_arrow = (ImageView) findViewById(R.id.left_spread_word_arrow);
        right_spread_word_arrow = (ImageView) findViewById(R.id.right_spread_word_arrow);
        left_non_emergency_arrow = (ImageView) findViewById(R.id.left_non_emergency_arrow);
        right_non_emergency_arrow = (ImageView) findViewById(R.id.right_non_emergency_arrow);
        activePanicImg = (ImageView) findViewById(R.id.active_panic_img);
        buyBtn = (ImageView) findViewById(R.id.btn_buy);
        likeBtn = (ImageView) findViewById(R.id.likeBtn);
        settingsBtn = (ImageView) findViewById(R.id.settingsBtn);
        companyNameTitle = (TextView) findViewById(R.id.company_name);
        onOffSwitch = (CheckBox) findViewById(R.id.home_test_mode);
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_down_exit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_exit);
        slide_up_exit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_exit);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        non_emergency_header = (RelativeLayout) findViewById(R.id.non_emergency_header);
        emergency_layout_header = (RelativeLayout) findViewById(R.id.emergency_layout_header);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        emergency_button_layout = (RelativeLayout) findViewById(R.id.emergency_button_layout);
        spread_word_header = (RelativeLayout) findViewById(R.id.spread_word_header);
        trackLocationBtn = (ImageView) findViewById(R.id.iv_follow_me);
        left_emergency_arrow = (ImageView) findViewById(R.id.left_emergency_arrow);
        left_emergency_arrow.setVisibility(View.GONE);
        right_emergency_arrow = (ImageView) findViewById(R.id.right_emergency_arrow);
        right_emergency_arrow.setVisibility(View.GONE);
        left_spread_word_arrow = (ImageView) findViewById(R.id.left_spread_word_arrow);
        right_spread_word_arrow = (ImageView) findViewById(R.id.right_spread_word_arrow);
        left_non_emergency_arrow = (ImageView) findViewById(R.id.left_non_emergency_arrow);
        right_non_emergency_arrow = (ImageView) findViewById(R.id.right_non_emergency_arrow);
        addAlertsBtn = (ImageView) findViewById(R.id.addAlertsBtn);
        checkAddAlert = (CheckBox) findViewById(R.id.checkbox_add_alert);
        isAddAlert = checkAddAlert.isChecked();
        viewAlertBtn = (ImageView) findViewById(R.id.viewAlertBtn);
        trackLocationBtn = (ImageView) findViewById(R.id.iv_follow_me);
        audioRecordingBtn = (ImageView) findViewById(R.id.audioRecordingBtn);
        dialPoliceNumber = (ImageView) findViewById(R.id.local_police_img_btn);
        dialMedicalNumber = (ImageView) findViewById(R.id.medical_img_btn);
        dialFireNumber = (ImageView) findViewById(R.id.fire_img_btn);
        whatsappMsgBtn = (ImageView) findViewById(R.id.whatsappMsgBtn);
        forSecurityMsgBtn = (ImageView) findViewById(R.id.forSecurityMsgBtn);
        rateAppBtn = (ImageView) findViewById(R.id.rateAppBtn);
        shareAppBtn = (ImageView) findViewById(R.id.shareAppBtn);
        emergencyHeaderTxt = (TextView) findViewById(R.id.emergencyHeaderTxt);
        spreadWordHeaderTxt = (TextView) findViewById(R.id.spreadWordHeaderTxt);
        nonEmergencyHeaderTxt = (TextView) findViewById(R.id.nonEmergencyHeaderTxt);
        distanceTxt = (TextView) findViewById(R.id.text_distance);
        homeCounterTxt = (TextView) findViewById(R.id.text_homeCounter);
        // alert starts as true and mHandler is still null during onCreate, so neither branch runs
        // on the first call from onCreate.
        if (!alert) {
            changeBackground();
        } else if (mHandler != null) {
            stopAlert();
        }
        Log.d(TAG, "headerTxtSize_big:" + getResources().getDimension(R.dimen.headerTxtSize_big));
        // The emergency header starts expanded and so gets the large size plus 10 px, matching the
        // size the panel code gives an expanded header.
        emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.headerTxtSize_big) + 10);
    }

    /**
     * Returns true when either the GPS or the network provider is on. A provider whose check
     * throws counts as off.
     */
    private boolean isGPSEnable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        boolean network_enabled = false;
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        return gps_enabled || network_enabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "sendSMS: onActivityResult");

        // Below API 26 the call returns here. The alert is marked active and the contacts get the
        // location link.
        if (requestCode == Constants.CALLING_REQUEST_CODE) {
            callingHandler.removeCallbacks(null);
            alert = false;
            sendSMSWithLocation();
        }

        // For request code 20001, the responder poll resumes 10 s later when a provider is on.
        // Otherwise the alert is reset to idle.
        if (requestCode == 20001) {
            if (isGPSEnable()) {
                responderHandler.postDelayed(responderDistaneRunnable, 10 * 1000);
            } else {
                stopAlert();
                mHandler.removeCallbacks(null);
            }
        }
    }

    /**
     * Toggles follow-me. Turning it off sends a stop request tagged follow me, removes the pending
     * post and resets the icon. Turning it on asks for confirmation, and OK schedules the first
     * post 10 s later, with the Runnable repeating every 10 s after that.
     */
    private void trackLocation() {
        if (new Connectivity(PressButton.this).isAvailable()) {

            if (isTrackingActive) {
                isTrackingActive = false;

                if (new Connectivity(PressButton.this).isAvailable()) {
                    stopLocationTrackVolley();

                } else {
                    Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
                mHandler.removeCallbacks(sendLocationTrackRunnable);
                Log.d(TAG, "trackLocation: stop sending location");
                trackLocationBtn.setImageResource(R.drawable.follow_inactive);
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Your location is now being recorded.");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.postDelayed(sendLocationTrackRunnable, UPDATE_INTERWAL);
                        isTrackingActive = true;
                        Log.d(TAG, "trackLocation: Start sending locaiton");
                        trackLocationBtn.setImageResource(R.drawable.follow_active);
                    }
                });

                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        } else {
            Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Besides returning the result, this refreshes latitude, longitude, accuracy, altitude and
     * provider from the location service. Request bodies and the places search read those fields.
     * It needs a connection, an enabled provider and a fix whose latitude is not exactly 0; each
     * failure shows its own toast and returns false.
     */
    private boolean isLocationAvailable() {
        if (new Connectivity(PressButton.this).isAvailable()) {


            Location gps_location = gpsLocationService.getLocation();
            if (isGPSEnable()) {
                // A latitude of exactly 0 is treated the same as no fix.
                if (gps_location != null && gps_location.getLatitude() != 0) {
                    active_stat = 1;
                    latitude = String.valueOf(gps_location.getLatitude());
                    longitude = String.valueOf(gps_location.getLongitude());
                    accuracy = gps_location.getAccuracy();
                    altitude = gps_location.getAltitude();
                    provider = gps_location.getProvider();

                    String text = "Latitude: " + latitude + "\n" + "Longitude: " + longitude + "\n" + "Altitude: " + altitude + "\n" + "Accuracy: "
                            + accuracy + "\n" + "Provider: " + provider + "\n";
                    return true;


                } else {
                    Toast.makeText(PressButton.this, "Please try again!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();

            return false;
        }

    }

    /**
     * Returns true when Play services report SUCCESS. Otherwise it shows the library's error
     * dialog for that status and returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends the responder notification with the current location and leaves the alert state
     * unchanged.
     */
    private void alertResponderFromNotification() {
        if (isLocationAvailable()) {
            active_stat = 1;
            panicResponder();
        }
    }

    /**
     * Yes runs the same stop sequence as the toggle's active branch: stop the posts, reset the
     * screen, clear the responder flag and text the cancel message.
     */
    private void showCancelConfirmation() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getResources().getString(R.string.panic_alert_stop));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHandler.removeCallbacks(sendPanicLocationRunnable);
                stopAlert();
                setResponderStop();
                sendSMSWithLocation();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Yes checks the location again and only then starts the call, the red screen and the posts.
     * Without a fix nothing starts, but the analytics event is still sent. Cancel calls stopAlert,
     * which sets idle and also sends a deactivate request.
     */
    private void showPanicConfirmation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Do you really want to send alert?");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isLocationAvailable()) {
                    // callingHandler is set in onCreate, and the else branch builds one if it is
                    // missing.
                    if (callingHandler != null) {
                        callingHandler.postDelayed(callingRunnable, 0);
                    } else {
                        callingHandler = new Handler();
                        callingHandler.postDelayed(callingRunnable, 0);
                    }
                    alert = false;
                    changeBackground();
                    // Runs the first post now, and the Runnable then repeats every UPDATE_INTERWAL
                    // until it is removed or a location check fails.
                    sendPanicLocationRunnable.run();
                    isPanic = "1";
                    // Responders are notified only when the notify_responder preference is set.
                    if (preferences.getBoolean("notify_responder", false)) {
                        setResponderAlert();
                        panicResponder();
                    }
                }
                gaTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Send Alert").build());

            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopAlert();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Returns the screen to idle: alert true, black background and the company image shown. It
     * sends the deactivate request when online, and shows a toast otherwise.
     */
    private void stopAlert() {
        alert = true;
        rootLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        activePanicImg.setVisibility(View.VISIBLE);
        if (new Connectivity(PressButton.this).isAvailable()) {

            stopPanicAlertVolley();
        } else {
            Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Active look: red background with the company image hidden. It also sets alert to false for
     * callers that rely on it.
     */
    private void changeBackground() {
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        activePanicImg.setVisibility(View.INVISIBLE);
        alert = false;
    }

    private void setResponderStop() {
        alertResponder = false;
    }

    private void setResponderAlert() {
        alertResponder = true;
    }

    /**
     * Splits the text into SMS parts and reuses one sent and one delivered PendingIntent for every
     * part. After sending, the message is written to the sent-SMS content provider. Any failure,
     * including a missing SMS permission, is only printed, and the next contact goes ahead.
     */
    private void sendSMS(String number, String text) {
        ArrayList<PendingIntent> sentPIs = new ArrayList<>();
        ArrayList<PendingIntent> deliveredPIs = new ArrayList<>();


        Intent sentIntent = new Intent(this, SmsSentReceiver.class);
        // Request code 0 with flags 0 gives back the same PendingIntent on every call, so all
        // parts and contacts share it.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);

        Intent deliveredIntent = new Intent(this, SmsDeliveredReceiver.class);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, deliveredIntent, 0);
        try {
            SmsManager smsMgr = SmsManager.getDefault();
            ArrayList<String> parts = smsMgr.divideMessage(text);
            for (int i = 0; i < parts.size(); ++i) {
                sentPIs.add(i, sentPI);
                deliveredPIs.add(i, deliveredPI);
            }
            smsMgr.sendMultipartTextMessage(number, null, parts, sentPIs, deliveredPIs);
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", text);
            Log.d(TAG, "sendSMS: send thread");
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The Google API client callbacks are empty. The client only has to be connected, in onStart,
     * for SendToWear to reach wear nodes.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {


    }


    /**
     * Sends a message on a given path to every connected wear node. The await calls block, so it
     * runs as a Thread and needs googleClient connected first.
     */
    private class SendToWear extends Thread {
        String path;
        String message;

        //Constructor for sending information to the Wear Device
        SendToWear(String path, String message) {
            this.path = path;
            this.message = message;
        }

        public void run() {
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {
                // The message is sent as the bytes of the string in the platform's default
                // charset.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    Log.v("myTag", "ERROR: failed to send Message");
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, so the wear client is usable only while this
        // screen is visible.
        googleClient.connect();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!new Connectivity(this).isAvailable()) {
            Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
        // Opens the shake countdown on resume and then clears its flags, so the dialog is not
        // shown again on a later resume.
        if (showTimerDialogBool && !isFromRegistration && !isFromResponder) {
            Log.d(TAG, "onResume() reg:    " + isFromRegistration);
            Log.d(TAG, "onResume() reg:    " + isFromResponder);
            Log.d(TAG, "onResume() reg:    " + showTimerDialogBool);
            showTimerDialogBool = false;
            isFromRegistration = false;
            isFromResponder = false;
            shakeServiceTimerDialog(pressButtonCtx);
        }
        if (isTrackingActive && alert)
            trackLocationBtn.setImageResource(R.drawable.follow_active);
        // Re-read on each resume so changes saved on the registration screen show up when the user
        // returns.
        company_name = preferences.getString("company_name", "not available");
        company_name = company_name.trim();
        companyNameTitle.setText(company_name);
        country_name = preferences.getString("countryName", "not available");
        country_name = country_name.trim();
        // The medical and fire buttons are shown when the stored country name contains United
        // States, and hidden otherwise.
        if (country_name.contains("United States")) {
            findViewById(R.id.medical_and_fire_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.medical_and_fire_layout).setVisibility(View.GONE);
        }
        // Only the exact string 1, case-insensitive, makes the user a partner.
        if (preferences.getString("isResponderPartner", "").equalsIgnoreCase("1")) {
            isResponderPartner = true;
        } else {
            isResponderPartner = false;
        }
        // One handler for the screen's life, so a resume replaces the pending poll. Partners get the
        // first distance poll 10 s later, others get the placeholder badge at once.
        if (responderHandler == null) {
            responderHandler = new Handler();
        }
        if (isResponderPartner) {
            responderHandler.removeCallbacks(responderDistaneRunnable);
            responderHandler.postDelayed(responderDistaneRunnable, 10 * 1000);
        } else {
            responderHandler.removeCallbacks(null);
            distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.responder_red));
            changetoComingSoonView();
        }
        // Resets the panic button image each time the screen returns to the front.
        panicButtonImg.setImageResource(R.drawable.button_active);

        // A stored image URL is loaded into the home image and the top-left icon, with the default
        // drawable shown while loading or after an error. An empty URL sets the default drawable
        // directly, and a missing key loads the default through Picasso.
        if (preferences.contains("company_image")) {
            if (preferences.getString("company_image", "").length() > 0) {
                Picasso.with(this).load(preferences.getString("company_image", "")).placeholder(R.drawable.home_button).into(activePanicImg, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                    }
                });
                Picasso.with(this).load(preferences.getString("company_image", "")).placeholder(R.drawable.home_button).into(hamBurgerIcon, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                    }
                });
            } else {
                activePanicImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_button));
                hamBurgerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_button));
            }
        } else {
            Picasso.with(this).load(R.drawable.home_button).into(hamBurgerIcon, new Callback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                }

                @Override
                public void onError() {
                    Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                }
            });
            Picasso.with(this).load(R.drawable.home_button).into(activePanicImg, new Callback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                }

                @Override
                public void onError() {
                    Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                }
            });
        }

        // Marks the screen as in front; onPause sets it back to false.
        preferences.edit().putBoolean("in_front", true).apply();

        // ShakeService runs when no responder is logged in and shake is turned on, and is stopped
        // in every other case.
        shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
        Log.d(TAG, "onResume: Shake Activated:" + preferences.getBoolean("isShakeActivated", false));
        if (!preferences.getBoolean("isResponderLoggedIn", false)) {
            if (preferences.getBoolean("isShakeActivated", false)) {
                Log.d(TAG, "onResume: Shake Activated:" + preferences.getBoolean("isShakeActivated", false));
                startService(shakeServiceIntent);


            } else {

                stopService(shakeServiceIntent);

            }

        } else {
            stopService(shakeServiceIntent);

        }

    }

    @Override
    protected void onStop() {
        // Disconnects the wear client and cancels the launch countdown, so it cannot raise an
        // alert while the screen is not visible.
        if (googleClient != null && googleClient.isConnected()) {
            googleClient.disconnect();
        }
        if (panicCounter != null) {
            panicCounter.cancel();
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        Constants.APP_SECURITY_ID = "2131755064";
        // Mirrors onResume: in_front goes false and a pending shake dialog request is dropped when
        // the screen leaves the front.
        preferences.edit().putBoolean("in_front", false).apply();
        showTimerDialogBool = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops the location updates and drops every pending Runnable and message on the three
        // handlers. That way no post, poll or call runs against a destroyed screen.
        if (gpsLocationService != null) {
            gpsLocationService.stopLocationUpdates();
        }
        mHandler.removeCallbacksAndMessages(null);
        responderHandler.removeCallbacksAndMessages(null);
        callingHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroy: CALLED");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(getCallingActivity().getClassName(), location.getLatitude() + ":" + location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Starts a microphone recording into a folder under external storage. The file name is the
     * time stamp followed by audio.3gpp. On IllegalStateException or IOException the recorder is
     * released and nothing else changes: audio_check stays true and the button stays inactive.
     */
    private void startRecording() {
        try {
            // In this pattern hh is the 12-hour clock, so recordings at 02:10 and 14:10 on the
            // same day give file names that differ only in the minutes and seconds.
            String pattern = "yyyyMMddhhmmss";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            String date = simpleDateFormat.format(new Date());
            String path = Environment.getExternalStorageDirectory().toString();
            File fileObj = new File(path + "/Crime Agitator/");
            // mkdir creates only the last folder level. The external storage root must already
            // exist.
            if (!fileObj.exists()) {
                fileObj.mkdir();
            }
            outputFile = fileObj.getAbsolutePath() + "/" + date + "audio.3gpp";
            myRecorder = new MediaRecorder();
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            myRecorder.setOutputFile(outputFile);
            myRecorder.prepare();
            myRecorder.start();
            audio_check = false;
            audioRecordingBtn.setImageResource(R.drawable.record_active);
            Toast.makeText(getApplicationContext(), "Start recording...", Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            myRecorder.release();
        } catch (IOException e) {
            e.printStackTrace();
            myRecorder.release();
        }
    }

    /**
     * Stops and releases the recorder and marks it idle. If stop throws, for example because too
     * little was recorded, release is skipped and audio_check stays false. The next tap then calls
     * stopRecording again.
     */
    private void stopRecording() {
        try {
            audioRecordingBtn.setImageResource(R.drawable.record_inactive);
            myRecorder.stop();
            myRecorder.release();
            myRecorder = null;
            audio_check = true;
            Toast.makeText(getApplicationContext(), "Stop recording...", Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands the emergency panel: the toolbar returns to the top, the panic frame sits just below
     * it and the other two panels slide down. greenClickedBool is cleared so the next
     * non-emergency tap takes its first branch.
     */
    private void onClickEmergencyHeaderLayout() {
        int toolBarHeight = toolbar.getHeight();

        // The toolbar height is read at tap time, when layout has run, instead of from the value
        // measured in onCreate.
        toolbar.animate().y(0).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
        heightCheckBool = true;
        frame_panic_screen.animate().y(toolBarHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
        frame_non_emergency.animate().y(footerHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
        frame_spread_word.animate().y(screenHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
        greenClickedBool = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                right_emergency_arrow.setVisibility(View.GONE);
                left_emergency_arrow.setVisibility(View.GONE);
                left_non_emergency_arrow.setVisibility(View.VISIBLE);
                right_non_emergency_arrow.setVisibility(View.VISIBLE);

            }
        }, ANIM_DURATION);

    }

    /**
     * Has two branches. From the emergency view, the non-emergency panel slides up under the
     * emergency header while the toolbar moves above the screen by that header's height. After the
     * spread-word panel was opened, the emergency header is brought back and the spread-word panel
     * slides down to the footer.
     */
    @SuppressLint("NewApi")
    public void onClickNonEmergencyHeaderLayout() {
        if (!greenClickedBool) {
            int emergencyHeaderHeight = emergency_layout_header.getHeight();
            frame_non_emergency.animate().y(emergencyHeaderHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
            toolbar.animate().y(-emergencyHeaderHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_panic_screen.animate().y(0).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_spread_word.animate().y(footerHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_spread_word.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                    emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    // Turning the emergency arrows 180 degrees makes them point the other way,
                    // since that panel is now collapsed above.
                    right_emergency_arrow.setRotation(180);
                    left_emergency_arrow.setRotation(180);
                    right_emergency_arrow.setVisibility(View.VISIBLE);
                    left_emergency_arrow.setVisibility(View.VISIBLE);
                    left_non_emergency_arrow.setVisibility(View.GONE);
                    right_non_emergency_arrow.setVisibility(View.GONE);

                }
            }, ANIM_DURATION);

        } else {
            int nonEmergencyHeaderHeight = non_emergency_header.getHeight();
            emergency_layout_header.setVisibility(View.VISIBLE);
            emergency_layout_header.animate().y(0).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
            heightCheckBool = true;


            frame_non_emergency.animate().y(nonEmergencyHeaderHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
            frame_spread_word.animate().y(footerHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once the slide ends, the spread-word panel jumps below the visible area,
                    // where onCreate first parked it.
                    frame_spread_word.setY(screenHeight);

                    right_non_emergency_arrow.setRotation(0);
                    left_non_emergency_arrow.setRotation(0);
                    nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                    spreadWordHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    right_non_emergency_arrow.setVisibility(View.GONE);
                    left_non_emergency_arrow.setVisibility(View.GONE);
                    left_spread_word_arrow.setVisibility(View.VISIBLE);
                    right_spread_word_arrow.setVisibility(View.VISIBLE);
                }
            }, ANIM_DURATION);


        }
    }

    /**
     * Expands the spread-word panel: the emergency header slides up out of view, the non-emergency
     * panel goes to the top and the spread-word panel sits just under its header. The emergency
     * header is hidden after the slide.
     */
    private void onClickSpreadWordFooterLayout() {
        greenClickedBool = true;
        int nonEmergencyHeaderHeight = non_emergency_header.getHeight();
        emergency_layout_header.animate().y(-nonEmergencyHeaderHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
        frame_non_emergency.animate().y(0).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
        // convertDpToPixel of 0 is 0, so this puts the panel at the top at once, while the
        // animation above targets the same y.
        frame_non_emergency.setY(convertDpToPixel(0, getApplicationContext()));
        frame_spread_word.animate().y(nonEmergencyHeaderHeight).setDuration(ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator());
        right_non_emergency_arrow.setRotation(180);
        left_non_emergency_arrow.setRotation(180);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spreadWordHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
                nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                right_non_emergency_arrow.setVisibility(View.VISIBLE);
                left_non_emergency_arrow.setVisibility(View.VISIBLE);
                left_spread_word_arrow.setVisibility(View.GONE);
                right_spread_word_arrow.setVisibility(View.GONE);
                emergency_layout_header.setVisibility(View.GONE);


            }
        }, ANIM_DURATION);


    }

    /**
     * ACTION_DIAL only fills in the dialer, so unlike the panic call no CALL_PHONE permission is
     * needed.
     */
    private void openDialerForMedical() {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + getString(R.string.medical)));
        startActivity(phoneIntent);
    }

    private void openDialerForfire() {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + getString(R.string.fire)));
        startActivity(phoneIntent);
    }

    /**
     * isLocationAvailable fills latitude and longitude, which GetPlaceList parses for the nearby
     * search.
     */
    private void openDialerForPolice() {
        if (isLocationAvailable()) {
            new GetPlaceList().execute();
        } else {
            Toast.makeText(PressButton.this, "Please check your location settings", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The names array is built in the same order as placesList.results, so the tapped position
     * picks the matching result's reference for the details lookup. The dialog is stored in
     * normalalertDialog, the same field the shake countdown uses.
     */
    private void showListDialog(ArrayList<String> nameList, PlacesList placeList) {
        final PlacesList placesList = placeList;
        String[] items = new String[nameList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = nameList.get(i);

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select police station to call");

        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new GetPlaceDetails((AlertDialog) dialog).execute(placesList.results.get(which).reference);

            }
        });
        normalalertDialog = builder.create();
        normalalertDialog.show();


    }

    /**
     * Fetches the details of one place in the background and dials its phone number. Any failure
     * leaves placeDetails null, which leads to the no-number toast.
     */
    class GetPlaceDetails extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog progressDialog;
        PlaceDetails placeDetails;
        DialogInterface dialog;

        public GetPlaceDetails(DialogInterface dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PressButton.this);
            progressDialog.setMessage("Downloading details");
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(String... reference) {
            try {
                placeDetails = new GooglePlaces(pressButtonCtx).getPlaceDetails(reference[0]);
                Log.d("Place", placeDetails.result.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (placeDetails == null || placeDetails.result == null) {
                Toast.makeText(PressButton.this, "Sorry! No Phone number is available", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
                return;
            }
            Log.d("Phone", placeDetails.result.formatted_address + "\n" + placeDetails.result.formatted_phone_number);
            if (placeDetails.result.formatted_phone_number != null) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + placeDetails.result.formatted_phone_number));
                startActivity(phoneIntent);
                // The station list closes only when a number was found. Otherwise it stays open
                // for another choice.
                dialog.cancel();
            } else {
                Toast.makeText(PressButton.this, "Sorry! No Phone number is available", Toast.LENGTH_LONG).show();
            }
            progressDialog.cancel();
        }


    }

    /**
     * Searches for places of type mTypes within mRadius of the current fix. A parse or network
     * failure leaves placesList null, and the progress dialog then closes with no message.
     */
    class GetPlaceList extends AsyncTask<Context, Integer, Boolean> {
        private ProgressDialog progressDialog;
        private PlacesList placesList;
        private ArrayList<String> nameList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PressButton.this);
            progressDialog.setMessage("Downloading details");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            try {
                GooglePlaces googlePlaces = new GooglePlaces(pressButtonCtx);


                // Double.parseDouble throws on an empty string. Without a prior successful
                // isLocationAvailable the search fails and nothing is listed.
                placesList = googlePlaces.search(Double.parseDouble(latitude), Double.parseDouble(longitude), mRadius, mTypes);
                Log.d("Place", placesList.results.toString());
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return null;
        }

        protected void onPostExecute(Boolean result) {


            super.onPostExecute(result);
            if (placesList == null || placesList.results == null) {
                progressDialog.cancel();
                return;
            }
            nameList = new ArrayList<String>();
            for (int i = 0; i < placesList.results.size(); i++) {
                Log.d("Place " + i, placesList.results.get(i).toString());
                nameList.add(placesList.results.get(i).name);
            }
            showListDialog(nameList, placesList);
            progressDialog.cancel();
        }


    }

    /**
     * setPackage restricts the share to that one app. When it is not installed, startActivity
     * throws ActivityNotFoundException and the toast is shown.
     */
    private void shareOnWhatsApp() {
        try {
            Intent whatsappIntent = new Intent();
            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.whats_app_text_share1) + " " + preferences.getString("company_name", "") + " " + getString(R.string.whats_app_text_share2));
            whatsappIntent.setType("text/plain");
            whatsappIntent.setPackage("com.whatsapp");
            startActivity(whatsappIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(pressButtonCtx, "WhatsApp app not installed in your device!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * ACTION_SEND without a chooser lets the system pick a handler, or use the user's default.
     */
    private void onSecurityClicked() {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crime Agitator");
		mailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text_text_share));
		startActivity(mailIntent);
	}


	private void onReviewAppClicked() {
		AppRater appRater = new AppRater();
		appRater.showRateDialog(this);
	}

	/**
	 * Same plain-text share as onSecurityClicked, with the app share text as the body.
	 */
	private void onShareAppClicked() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Crime Agitator");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
		startActivity(shareIntent);
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline. Example: 50 dp at 480 dpi gives 50 × 3 = 150
	 * px.
	 */
	private float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

    /**
     * Divides by the font-scaled density. Example: 30 px with scaledDensity 3.0 gives 10 sp.
     */
    public static float pixelsToSp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scaledDensity = metrics.scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Looks up the platform's status bar dimension by name and returns 0 when the resource is not
     * found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * From API 23, a missing storage permission triggers a request and false is returned. The
     * grant does not start recording, so the user taps the button again.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission is granted");
                return true;
            } else {
                Log.v("Permission", "Permission is revoked");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        } else {
            Log.v("Permission", "Permission is granted");
            return true;
        }
    }

    /**
     * Only a granted storage permission is logged here. Results for the phone permissions are not
     * handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == RC_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            Log.v(TAG, "RC_PERMISSION_WRITE_EXTERNAL_STORAGE: " + permissions[0] + "was " + grantResults[0]);
        }
    }

    /**
     * Ignores its argument and reads the APP_OPENED key, not the key LoadInt and SaveInt use.
     */
    private int checkAppCounter(int counter) {

        counterPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return counterPreferences.getInt("APP_OPENED", 0);
    }

    /**
     * Stores one int in the default preferences; apply writes it to disk asynchronously.
     */
    private void SaveInt(String key, int val) {
        counterPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = counterPreferences.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    /**
     * Loads the launch count into countValue, with 0 when nothing is stored.
     */
    private void LoadInt() {
        counterPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        countValue = counterPreferences.getInt("key", 0);
    }

    /**
     * Polls responder distance every 10 s for partners who are online and have a fix. With both
     * providers off, or for a non-partner, it clears the handler and shows the placeholder. When
     * the location check or the connection fails, it does not repost, so polling waits until
     * onResume or onActivityResult posts it again.
     */
    public Runnable responderDistaneRunnable = new Runnable() {
        @Override
        public void run() {

            boolean gps_enabled = ((LocationManager) (getSystemService(LOCATION_SERVICE))).isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gps_enabled || ((LocationManager) (getSystemService(LOCATION_SERVICE))).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (isLocationAvailable()) {
                    if (isResponderPartner) {
                        if (new Connectivity(PressButton.this).isAvailable()) {

                            getResponderDistanceVolley();
                            responderHandler.postDelayed(responderDistaneRunnable, 10 * 1000);
                        } else {
                            Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        responderHandler.removeCallbacksAndMessages(null);
                        changetoComingSoonView();
                    }
                }
            } else {
                responderHandler.removeCallbacksAndMessages(null);
                changetoComingSoonView();

            }
        }
    };

    /**
     * Sends imei, coordinates and company name, and takes the text to show from the reply. Status
     * 200 gives responderNumber and 503 or 400 give Message. Any other status leaves message at
     * its previous value, which is then shown again. A reply that fails to decrypt or parse
     * changes nothing on screen.
     */
    private void getResponderDistanceVolley() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_DISTANCE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                String plainToken = null;
                try {
                    plainToken = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject resObj = new JSONObject(plainToken).getJSONObject("data");
                    String status = resObj.getString("Status");
                    if (status.equalsIgnoreCase("200")) {
                        message = resObj.getString("responderNumber");
                    }
                    if (status.equalsIgnoreCase("503")) {
                        message = resObj.getString("Message");
                    }
                    if (status.equalsIgnoreCase("400")) {
                        message = resObj.getString("Message");
                    }

                    updateResponderDistance(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("lat", latitude);
                    jsonObject.put("lang", longitude);
                    jsonObject.put("security_company_name", company_name.trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedToken = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(stringRequest);


    }

    /**
     * Clears the distance text and shows the grey question-mark badge. setBackground exists only
     * from API 16, so older versions use setBackgroundDrawable.
     */
    private void changetoComingSoonView() {
        if (distanceTxt != null)
            distanceTxt.setText("");
        if (Build.VERSION.SDK_INT < 16) {
            responderLocFrame.setBackgroundDrawable(getResources().
                    getDrawable(R.drawable.grey_circle_bg));
            responderLocFrame.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_question));
        } else {
            responderLocFrame.setBackground(getResources().
                    getDrawable(R.drawable.grey_circle_bg));
            responderLocFrame.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_question));
        }
    }

    /**
     * Text containing No shows the red badge with 0. Any other non-empty text shows the green
     * badge with that text, and null or empty also shows red with 0. Example: No responders gives
     * red 0, while 3 gives green 3.
     */
    public void updateResponderDistance(String responderDistance) {

        if (responderDistance != null && !responderDistance.equalsIgnoreCase("") && responderDistance.length() > 0) {
            if (responderDistance.contains("No")) {
                responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
                responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
                distanceTxt.setText("0");
                distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.green_circle_bg));
                responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_green));
                distanceTxt.setText(responderDistance);
                distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
            }

        } else {
            responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
            responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
            distanceTxt.setText("0");
            distanceTxt.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    /**
     * Starts the 20 s shake timer and shows a non-cancelable countdown dialog. Its cancel button
     * stops both timers and closes the dialog. The vibration is cancelled only when shake is
     * turned off in preferences.
     */
    public void shakeServiceTimerDialog(final Context context) {
        isShakeDialogRunning = true;
        shakeServiceTimer.start();
        normalBuilder = new AlertDialog.Builder(context);
        normalBuilder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_home_counter, null);


        normalBuilder.setView(view);
        timerTxt = (TextView) view.findViewById(R.id.tv_timer);
        cancelTxt = (TextView) view.findViewById(R.id.tv_cancel);
        timerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_counter);
        timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.box_red), PorterDuff.Mode.MULTIPLY);
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shakeServiceTimer.cancel();
                panicCounter.cancel();
                if (!preferences.getBoolean("isShakeActivated", false)) {
                    vibrate.cancel();
                }
                isShakeDialogRunning = false;
                normalalertDialog.dismiss();
            }
        });

        normalalertDialog = normalBuilder.create();
        normalalertDialog.show();
    }

    /**
     * Builds the launch countdown dialog that panicCounter's first tick opens. Cancel stops the
     * countdown, but isHomeCounterRunning stays true, so this dialog is not reopened for that run.
     */
    private void showPanicTimerDialog(final Context context) {
        isHomeCounterDialogRunning = true;
        homeTimerBuilder = new AlertDialog.Builder(context);
        homeTimerBuilder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_home_counter, null);


        homeTimerBuilder.setView(view);
        timerTxt = (TextView) view.findViewById(R.id.tv_timer);
        cancelTxt = (TextView) view.findViewById(R.id.tv_cancel);
        timerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_counter);
        timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.box_red), PorterDuff.Mode.MULTIPLY);
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeTimeralertDialog.dismiss();
                panicCounter.cancel();
                if (!preferences.getBoolean("isShakeActivated", false)) {
                    vibrate.cancel();
                }
                isHomeCounterDialogRunning = false;
            }
        });

        homeTimeralertDialog = homeTimerBuilder.create();
        homeTimeralertDialog.show();
    }

    /**
     * Non-cancelable spinner that stays up until dismissLoadingDialog runs on one of
     * getUserDetails' response paths.
     */
    private void showLoadingDialog() {
        pleaseWaitDialog = new ProgressDialog(pressButtonCtx);
        pleaseWaitDialog.setMessage(pressButtonCtx.getString(R.string.please_wait));
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pleaseWaitDialog.show();
    }

    /**
     * Closes the spinner of a getUserDetails call that showed one. pleaseWaitDialog is created only
     * when isPopupShow is not 0; dismissing it on the silent path would dereference a dialog that
     * was never built.
     */
    private void dismissLoadingDialog(int isPopupShow) {
        if (isPopupShow != 0) {
            pleaseWaitDialog.dismiss();
        }
    }

    /**
     * Checks that this device is still registered. The company name is sent only when it is not
     * blank. No retry policy is set, so Volley's default timeout and retries apply. Decrypt or
     * parse failures, including a null plain text, only close the spinner and show nothing.
     */
    private void getUserDetails(final int isPopupShow) {
        if (isPopupShow != 0) {
            showLoadingDialog();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_USER_DETAILS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                String response = null;
                try {
                    response = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "GETDetails:onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response).getJSONObject("data");
                    String success = jsonObject.getString("success");
                    userExistListener.isUserExist(success.equalsIgnoreCase("1"), isPopupShow);

                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissLoadingDialog(isPopupShow);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingDialog(isPopupShow);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog(isPopupShow);
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, "" + errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            //add params to the request
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    if (!preferences.getString("company_name", "").trim().equals("")) {
                        jsonObject.put("security_company_name", preferences.getString("company_name", ""));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedToken = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);
                Log.d(TAG, "getUserDetails:JSON      " + jsonObject.toString());
                Log.d(TAG, "getUserDetails:Encypted JSON     " + encryptedToken);
                Log.d(TAG, "getUserDetails:Request      " + params.toString());

                return params;
            }
        };

        //adding the request to volley
        MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts one panic location with isPanic 1. A success value of 0 stops the panic, follow-me and
     * responder polls and opens the not-found dialog that clears preferences. Other values are
     * only logged.
     */
    private void sendPanicAlertVolley() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_ACTIVATE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                String plainToken = null;
                try {
                    plainToken = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Log.d(TAG, "sendPanicAlertVolley: " + plainToken);

                try {
                    JSONObject resObj = new JSONObject(plainToken).getJSONObject("data");
                    String status = resObj.getString("success");
                    if (status.equalsIgnoreCase("1")) {
                        Log.d(TAG, "onResponse: sendPanicAlertVolley" + status);
                    } else {
                        if (status.equalsIgnoreCase("0")) {
                            mHandler.removeCallbacks(sendPanicLocationRunnable);
                            responderHandler.removeCallbacks(responderDistaneRunnable);
                            mHandler.removeCallbacks(sendLocationTrackRunnable);
                            showNoUserFoundDialog(getResources().getString(R.string.user_not_found));


                        }
                        Log.d(TAG, "onResponse: sendPanicAlertToStatewideServer" + status);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("security_company_name", preferences.getString("company_name", ""));
                    jsonObject.put("new", "1");
                    jsonObject.put("isPanic", "1");
                    jsonObject.put("is_medical_emergency", "0");
                    jsonObject.put("is_first_alert", "1");

                    // Local time in 24-hour form, for example 2025-03-04 18:05:09 for five past
                    // six in the evening.
                    jsonObject.put("panic_log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedToken = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);

                Log.d(TAG, "sendPanicAlertVolley:JSON_SPAV:  " + jsonObject.toString());
                Log.d(TAG, "sendPanicAlertVolley:Encypted JSON:  " + encryptedToken);
                Log.d(TAG, "sendPanicAlertVolley:Request:    " + params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Uses the same endpoint as the panic post, but with isPanic 0 so the server can tell a
     * follow-me point from a panic. The reply is only logged.
     */
    private void sendLocationTrackVolley() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_ACTIVATE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                String plainToken = null;
                try {
                    plainToken = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Log.d(TAG, "sendLocationTrackVolley:onResponse: " + plainToken);

                try {
                    JSONObject resObj = new JSONObject(plainToken).getJSONObject("data");
                    String status = resObj.getString("success");
                    if (status.equalsIgnoreCase("1")) {
                        Log.d(TAG, "onResponse: sendLocationTrackVolley" + status);
                    } else {

                        Log.d(TAG, "onResponse: sendLocationTrackVolley" + status);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("security_company_name", company_name.trim());
                    jsonObject.put("new", "1");
                    jsonObject.put("isPanic", "0");
                    jsonObject.put("is_medical_emergency", "0");
                    jsonObject.put("is_first_alert", "1");

                    jsonObject.put("panic_log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedToken = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);

                Log.d(TAG, "sendLocationTrackVolley:JSONy:  " + jsonObject.toString());
                Log.d(TAG, "sendLocationTrackVolley:Encypted JSON:   " + encryptedToken);
                Log.d(TAG, "sendLocationTrackVolley:Request: " + params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Deactivates the panic with isPanic 1 and the current coordinates. The reply is only logged.
     */
    private void stopPanicAlertVolley() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_DEACTIVATE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                String plainToken = null;
                try {
                    plainToken = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "stopPanicAlertVolley:onResponse: " + plainToken);

                try {
                    JSONObject resObj = new JSONObject(plainToken).getJSONObject("data");
                    String status = resObj.getString("success");
                    if (status.equalsIgnoreCase("1")) {
                        Log.d(TAG, "onResponse: stopPanicAlertVolley" + status);
                    } else {

                        Log.d(TAG, "onResponse: stopPanicAlertVolley" + status);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("security_company_name", company_name.trim());
                    jsonObject.put("new", "1");
                    jsonObject.put("isPanic", "1");
                    jsonObject.put("is_medical_emergency", "0");
                    jsonObject.put("is_first_alert", "1");
                    jsonObject.put("panic_log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedToken = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);

                Log.d(TAG, "stopPanicAlertVolley Json:   " + jsonObject.toString());
                Log.d(TAG, "stopPanicAlertVolley EncrytedToken:  " + encryptedToken);
                Log.d(TAG, "stopPanicAlertVolley Request:   " + params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Uses the deactivate endpoint with isPanic 0 and alert_type follow me, which sets this stop
     * apart from a panic stop.
     */
    private void stopLocationTrackVolley() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_DEACTIVATE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                String plainToken = null;
                try {
                    plainToken = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "stopLocationTrackVolley:onResponse: " + plainToken);

                try {
                    JSONObject resObj = new JSONObject(plainToken).getJSONObject("data");
                    String status = resObj.getString("success");
                    if (status.equalsIgnoreCase("1")) {
                        Log.d(TAG, "onResponse: stopLocationTrackVolley" + status);
                    } else {

                        Log.d(TAG, "onResponse: stopLocationTrackVolley" + status);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("security_company_name", company_name.trim());
                    jsonObject.put("new", "1");
                    jsonObject.put("isPanic", "0");
                    jsonObject.put("is_medical_emergency", "0");
                    jsonObject.put("is_first_alert", "1");

                    jsonObject.put("alert_type", "follow me");

                    jsonObject.put("panic_log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedToken = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);

                Log.d(TAG, "stopLocationTrackVolley Json:   " + jsonObject.toString());
                Log.d(TAG, "stopLocationTrackVolley EncrytedToken:  " + encryptedToken);
                Log.d(TAG, "stopLocationTrackVolley Request:   " + params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Tells nearby responders about the panic with the current coordinates. The reply's text goes
     * into message, but nothing on screen is refreshed here.
     */
    private void panicResponder() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_NOTIFY_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedResponse) {
                Log.d(TAG, "EncryptedResponse: " + encryptedResponse);
                String plainToken = null;
                try {
                    plainToken = new AESBase64Wrapper().decodeAndDecrypt(encryptedResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "panicResponder:onResponse: " + plainToken);
                try {
                    JSONObject resObj = new JSONObject(plainToken).getJSONObject("data");
                    String status = resObj.getString("Status");
                    // This reply reports success as the word success in Status, while the distance
                    // poll uses the code 200.
                    if (status.equalsIgnoreCase("success")) {
                        message = resObj.getString("responder-distance");
                    }
                    if (status.equalsIgnoreCase("503")) {
                        message = resObj.getString("Message");
                    }
                    if (status.equalsIgnoreCase("400")) {
                        message = resObj.getString("Message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String body = new String(networkResponse.data);

                        JSONObject errorObj = new JSONObject(body);
                        String errorMessage = errorObj.getString("Message");
                        Toast.makeText(PressButton.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("lat", latitude);
                    jsonObject.put("lang", longitude);
                    jsonObject.put("security_company_name", company_name.trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encryptedToken = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);

                Log.d(TAG, "panicResponder Json:   " + jsonObject.toString());
                Log.d(TAG, "panicResponder EncrytedToken:  " + encryptedToken);
                Log.d(TAG, "panicResponder Request:   " + params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Non-cancelable. OK clears every default preference, including contacts, flags and counters,
     * then opens Registration and closes this screen.
     */
    private void showNoUserFoundDialog(String errorMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(errorMessage);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().clear().apply();
                dialog.dismiss();
                startActivity(new Intent(PressButton.this, Registration.class));
                finish();

            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Sends one text to each contact in turn, waiting 30 s after each. Example: three contacts get
     * theirs at about 0, 30 and 60 s, and the thread ends after about 90 s. An exception, such as
     * an interrupt during sleep, ends the loop, and the remaining contacts get nothing.
     */
    class SMSSender extends Thread {
        Context context = null;
        String message = null;
        List<String> contacts = null;

        public SMSSender(Context context, String message, List<String> contacts) {
            this.context = context;
            this.message = message;
            this.contacts = contacts;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    Log.d(TAG, "sendSMS: " + message);
                    // Numbers are trimmed so stray spaces from the saved preferences are not
                    // passed to SmsManager.
                    sendSMS(contacts.get(i).toString().trim(), message);
                    Thread.sleep(30000);
                    System.out.println(contacts.get(i));
                }
            } catch (Exception ex) {

            }
        }

    }
}
