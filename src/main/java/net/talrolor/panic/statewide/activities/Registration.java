/*
 * Runs an account registration screen that loads any record the server holds for this device, lets
 * the user edit name, email, mobile, five emergency contacts, country, security company, alert
 * radius, home location and a photo, and posts them to the server. onCreate builds the country and
 * radius lists and the views, then an encrypted Volley request fetches stored details, which
 * setValuesToForm copies into the form. Choosing a country rebuilds the company spinner: for the
 * United States the list comes from the server through processList, and for other countries one
 * entry and its emergency number come from a bundled CSV. On submit, register validates the
 * fields, saves settings to shared preferences and runs UploadDataToURl. When the upload succeeds,
 * it stores the profile, texts newly added contacts from a background thread and leaves the
 * screen.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.talrolor.panic.statewide.Connectivity;
import net.talrolor.panic.statewide.GPSLocationService;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.SmsDeliveredReceiver;
import net.talrolor.panic.statewide.SmsSentReceiver;
import net.talrolor.panic.statewide.beanclass.CompaniesModel;
import net.talrolor.panic.statewide.image.MultipartUtility;
import net.talrolor.panic.statewide.interfaces.GetCompaniesList;
import net.talrolor.panic.statewide.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.utility.MyVolley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, Google API client, focus, click and company-list callbacks itself, so those
 * framework callbacks arrive at methods of this activity. The form values, spinner lists and home
 * coordinates below are shared between the UI thread and the upload task's background thread.
 */
@SuppressLint("SimpleDateFormat")
public class Registration extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        View.OnFocusChangeListener, View.OnClickListener, GetCompaniesList {

    /**
     * Request codes for runtime permission requests. onRequestPermissionsResult acts only on
     * REQUEST_READ_PHONE_STATE. onMapReady asks for location with a local code of the same value
     * as REQUEST_ACCESS_FINE_LOCATION.
     */
    private final int REQUEST_READ_PHONE_STATE = 100;
    private final int REQUEST_ACCESS_FINE_LOCATION = 200;
    private final int REQUEST_READ_EXTERNAL_STORAGE = 101;
    private String TAG = Registration.class.getSimpleName();
    private SharedPreferences preferences;
    private Spinner companySpinner, countrySpinner, spinnerRange;
    private Context context;
    private Button btnRegisterUser;
    private SharedPreferences.Editor editor;
    /**
     * Snapshot of the form that register copies from the views, validate checks and
     * UploadDataToURl sends. companyNumber, countryName, radius and countrySelected start empty,
     * so length and equalsIgnoreCase calls on them work before any choice is made. radius stays
     * empty while the radius spinner shows its hint.
     */
    private String imei_no, device_name, network_provider, fname, lname, email, cemail, mobile, companyNumber = "", contact1, contact2, contact3, contact4, contact5, userID, registration_date, companyName, countryName = "", radius = "", countrySelected = "";
    GoogleMap map;
    private AutoCompleteTextView contact1ET, contact2ET, contact3ET, contact4ET, contact5ET;
    private EditText fnameET, lnameET, emailET, cemailET, mobileET, companyNumberET, otherCompanyName, otherCompanyNo;
    private TextView text_title, linkTextView;
    private CheckBox sent_notification, shareMyLocation, recieveLocationNotification, notifyResponder, notifyUsersCB, sound_notification, isShakeActivated;
    private int sendNotificationInt, shareMyLocationInt, recieveLocationNotificationInt, notifyResponderNotificationInt;
    Dialog dialog;
    private TextView tvCurrentLocation, tvMapLocation;
    private LinearLayout locationByGps, locationByMap;
    private GPSLocationService gpsLocationService;
    private UiSettings mapUiSettings;
    /**
     * Home coordinates. Both being zero means no location was chosen: validate rejects that state,
     * and locationByMarker places a starting marker only when both are non-zero. They are filled
     * by the GPS row, a map tap or the server's stored home position.
     */
    private double lat_, log_;
    private boolean cancelDownload;
    private ProgressBar progressBarOnSubmit, locationProgressBar, addImgProgressBar;
    private float accuracy;
    private double altitude;
    private Bitmap photo;
    private String provider, photo_url, filePath, originalFilePath, thumbnailFilePath, thumbnailSmallFilePath;
    private TextView cancelButton, okButton;
    /**
     * countryList and radiusList hold a hint at index 0, so their indices equal spinner positions,
     * while countryAlpha has no hint and is one behind. companyNumbersList also has no hint, so
     * company spinner position p maps to companyNumbersList index p - 1.
     */
    private ArrayList<String> countryList, countryAlpha, radiusList, companyList, companyNumbersList, companyNameList;
    private ArrayList<CompaniesModel> companyDetailList, companiesModelsList;
    private ImageView addImage;
    private String regId = "";
    private int companySpinnerCount, countrySpinnerCount, chooserType;
    private Uri mImageCaptureUri;
    private boolean photoTaken;
    AsyncTask<Void, Void, Void> mRegisterTask;
    private List<String> contactsList;
    /**
     * Contact numbers stored by the last successful upload. UploadDataToURl compares the new
     * contacts against this set to decide which numbers receive the SMS.
     */
    private Set<String> savedNumbers;
    /**
     * isCountryPopupOpened keeps the company spinner's touch handler from stacking a second
     * country prompt while one is showing. isDownloadingImage makes captureImage refuse while the
     * server photo is still loading.
     */
    private boolean flagCompanySpinner, isCountryPopupOpened, isDownloadingImage;
    /**
     * countryNameHashMap maps the CSV's second column to the country name. countryNumberHashMap
     * maps the country name to the CSV's last column, and only rows with more than two columns get
     * such an entry.
     */
    private HashMap<String, String> countryNameHashMap;
    private HashMap<String, String> countryNumberHashMap;
    private LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    /**
     * check_location turns true the first time the map dialog opens. Before that, map taps move
     * the marker without changing lat_ and log_.
     */
    private boolean check_location = false, my_location_check = true;
    SupportMapFragment mySupportMapFragment;
    FragmentManager myFragmentManager;
    private File mediaStorageDir;
    private boolean isActivityResultOver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Oncreate");
        setContentView(R.layout.activity_registration);
        context = this;
        // The location lookup starts at once, so a fix may already be there when the GPS row is
        // tapped.
        gpsLocationService = new GPSLocationService(this);
        gpsLocationService.getLocation();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setupToolBar();
        // getDeviceDetails returns an empty string when READ_PHONE_STATE is not granted. In that
        // case device_name and network_provider stay null and are sent that way.
        imei_no = getDeviceDetails();
        buildGoogleApiClient();
        registration_date = getRegistrationDate();
        // A missing key gives an empty set, so every contact entered counts as new and is texted
        // after the first successful upload.
        savedNumbers = preferences.getStringSet("numbers", null);
        if (savedNumbers == null) {
            savedNumbers = new HashSet<>();
        }
        // The radius and country lists must exist before eventHandling builds adapters from them.
        // initializeUi must find the views before eventHandling attaches listeners to them.
        setUpDistanceList();
        loadCountryFromCsv(context);
        initializeUi();
        eventHandling();
        // The map dialog is built up front because locationByMarker assumes dialog, okButton and
        // cancelButton already exist.
        dialogMap();
        // Stored details are requested last because setValuesToForm fills the spinners and fields
        // prepared above. Without a connection, the popup's only button closes the screen.
        if (new Connectivity(this).isAvailable()) {
            getUserDetails();
        } else {
            showInternetErrorPopup();
        }
    }

    /**
     * Replaces the action bar content with a custom layout and sets and colours its title text.
     */
    private void setupToolBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_activity);

        text_title = (TextView) findViewById(R.id.ab_title);
        text_title.setVisibility(View.VISIBLE);
        text_title.setText(R.string.activation);
        text_title.setTextColor(ContextCompat.getColor(this, R.color.header_bar_registration));
    }

    /**
     * Reads emergencyNumbers.csv from the assets and splits each line on commas. For example, the
     * row "Name,AB,123" adds "Name" to countryList and "AB" to countryAlpha, maps AB to Name and
     * maps Name to 123. A row with only two columns gets no number entry, and each row needs at
     * least two columns. A read error keeps the rows read so far. If the asset cannot be opened,
     * countryList holds only the hint.
     */
    private List<String[]> loadCountryFromCsv(Context context) {
        countryList = new ArrayList<>();
        countryList.add("Select country from list");

        countryAlpha = new ArrayList<>();
        countryNameHashMap = new HashMap<>();
        countryNumberHashMap = new HashMap<>();
        List<String[]> csvLinesList = new ArrayList<String[]>();
        InputStream is;
        AssetManager assetManager = context.getAssets();
        try {
            is = assetManager.open("emergencyNumbers.csv");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    String[] lines = line.split(",");
                    countryList.add(lines[0].trim());
                    countryAlpha.add(lines[1].trim());
                    countryNameHashMap.put(lines[1].trim(), lines[0].trim());
                    if (lines.length > 2) {
                        // The last column is used, so any columns between the code and the number
                        // are skipped.
                        countryNumberHashMap.put(lines[0].trim(), lines[lines.length - 1].trim());
                    }
                }
            } catch (IOException e) {
                // keep the rows read so far
            } finally {
                try {
                    isr.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return csvLinesList;
    }

    /**
     * Radius values in kilometres. Index 0 is the hint, which the spinner listener turns into an
     * empty radius, so real choices start at position 1.
     */
    private void setUpDistanceList() {
        radiusList = new ArrayList<>();
        radiusList.add("Select Radius (KM)");
        radiusList.add("1");
        radiusList.add("3");
        radiusList.add("5");
        radiusList.add("10");
        radiusList.add("20");
        radiusList.add("50");
        radiusList.add("100");
    }

    /**
     * Builds the client only once. enableAutoManage ties it to this activity, and onResume and
     * onStop also call connect and disconnect, each inside a catch.
     */
    private void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

    }

    /**
     * Finds the views and restores checkbox states from preferences. With nothing stored,
     * notify_contact and send_notification come up checked and the other boxes unchecked.
     */
    private void initializeUi() {

        notifyUsersCB = (CheckBox) findViewById(R.id.notify_contact);
        sent_notification = (CheckBox) findViewById(R.id.send_notification);
        sound_notification = (CheckBox) findViewById(R.id.sound_notification);
        isShakeActivated = (CheckBox) findViewById(R.id.isShakeActivated);
        shareMyLocation = (CheckBox) findViewById(R.id.share_my_location);
        notifyResponder = (CheckBox) findViewById(R.id.send_responder_notification);
        recieveLocationNotification = (CheckBox) findViewById(R.id.recieve_panic_notification);


        notifyUsersCB.setChecked(preferences.getBoolean("notify_contact", true));
        sent_notification.setChecked(preferences.getBoolean("send_notification", true));
        notifyResponder.setChecked(preferences.getBoolean("notify_responder", false));
        sound_notification.setChecked(preferences.getBoolean("muteAlerts", false));
        isShakeActivated.setChecked(preferences.getBoolean("isShakeActivated", false));


        // eventHandling attaches the same four checkbox listeners again right after this,
        // replacing these, so a change to this behaviour must be made in both places.
        sound_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The mute choice is written as soon as it is toggled, not on submit, so it is
                // kept even if registration is never completed.
                preferences.edit().putBoolean("muteAlerts", isChecked).apply();
            }
        });
        isShakeActivated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("isShakeActivated", isChecked).apply();

            }
        });


        shareMyLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking the box asks for consent, and only while the stored
                // shareMyLocation is false. Declining in the dialog unchecks the box again.
                if (isChecked) {
                    if (preferences.getBoolean("shareMyLocation", false) == false) {
                        showShareLocationConfirmationDialog();
                    }
                }
            }
        });
        notifyResponder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("notify_responder", isChecked).apply();
            }
        });

        tvCurrentLocation = (TextView) findViewById(R.id.tv_current_location);
        tvMapLocation = (TextView) findViewById(R.id.tv_map_location);
        locationByGps = (LinearLayout) findViewById(R.id.ll_location_bygps);
        locationByMap = (LinearLayout) findViewById(R.id.ll_location_bymap);
        locationProgressBar = (ProgressBar) findViewById(R.id.progress_bar_small);

        // Highlights the location source chosen last. isLocationAvailable sets current_text, the
        // map dialog's OK sets map_text, and each clears the other.
        if (preferences.getBoolean("map_text", false)) {
            tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
        }
        if (preferences.getBoolean("current_text", false)) {
            tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
        }
        contact1ET = (AutoCompleteTextView) findViewById(R.id.contact1);
        contact2ET = (AutoCompleteTextView) findViewById(R.id.contact2);
        contact3ET = (AutoCompleteTextView) findViewById(R.id.contact3);
        contact4ET = (AutoCompleteTextView) findViewById(R.id.contact4);
        contact5ET = (AutoCompleteTextView) findViewById(R.id.contact5);
        fnameET = (EditText) findViewById(R.id.firstName);
        lnameET = (EditText) findViewById(R.id.lastName);
        emailET = (EditText) findViewById(R.id.email);
        cemailET = (EditText) findViewById(R.id.confirm_email);
        mobileET = (EditText) findViewById(R.id.mobile);
        companyNumberET = (EditText) findViewById(R.id.emergency_number);
        addImage = (ImageView) findViewById(R.id.thumbnail);
        addImgProgressBar = (ProgressBar) findViewById(R.id.progbar_add_image);
        progressBarOnSubmit = (ProgressBar) findViewById(R.id.probar_onsubmit);
        companySpinner = (Spinner) findViewById(R.id.spinner);
        countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
        spinnerRange = (Spinner) findViewById(R.id.spinnerRange);
        btnRegisterUser = (Button) findViewById(R.id.register_button);
    }


    /**
     * Attaches adapters and listeners to the spinners, location rows, checkboxes and submit
     * button. It depends on the lists and views built earlier in onCreate.
     */
    private void eventHandling() {

        locationByGps.setOnClickListener(this);
        locationByMap.setOnClickListener(this);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countryList);
        countrySpinner.setAdapter(spinnerArrayAdapter);
        // The company spinner gets its hint list at once, because stored details may arrive
        // before the first layout.
        initializeCompanySpinner(0);

        ArrayAdapter<String> spinnerRangeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, radiusList);
        spinnerRange.setAdapter(spinnerRangeArrayAdapter);

        spinnerRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the hint and leaves radius empty, so validate shows the distance
                // message until a value is picked.
                if (position == 0) {
                    radius = "";
                } else {
                    radius = spinnerRange.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sound_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("muteAlerts", isChecked).apply();
            }
        });
        isShakeActivated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("isShakeActivated", isChecked).apply();

            }
        });


        shareMyLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (preferences.getBoolean("shareMyLocation", false) == false) {
                        showShareLocationConfirmationDialog();
                    }
                }
            }
        });
        notifyResponder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("notify_responder", isChecked).apply();
            }
        });

        sound_notification.setChecked(preferences.getBoolean("muteAlerts", false));
        isShakeActivated.setChecked(preferences.getBoolean("isShakeActivated", false));
        Log.e(TAG, "eventHandling: ");
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // my_location_check flips on every selection and is only logged here.
                my_location_check = !my_location_check;
                Log.e(TAG, "countrySpinner onItemSelected: " + my_location_check);
                countryName = (String) countrySpinner.getSelectedItem();
                // The emergency number is cleared first. initializeCompanySpinner then refills it
                // from the CSV for countries other than the United States. For the United States
                // it is filled later, when a company is picked.
                companyNumberET.setText("");
                countrySelected = (countryName);
                // Rebuilds the company spinner for position i. Position 0, the hint, yields a
                // company spinner that holds only its own hint.
                initializeCompanySpinner(i);
                countrySpinnerCount = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        companySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("companySpinner", "isCountryPopupOpened->" + isCountryPopupOpened + "\n" + "companySpinner.getAdapter().getCount()" + companySpinner.getAdapter().getCount());
                flagCompanySpinner = true;

                // Returning true consumes the touch so the spinner does not open, and false lets
                // it open as usual. A list with fewer than two entries holds only the hint,
                // meaning no country has supplied companies yet.
                if (isCountryPopupOpened) {
                    //When Popup is on
                    return false;
                } else if (companySpinner.getAdapter().getCount() < 2) {
                    // no company list yet, the country has to be chosen first
                    showSelectCountryPopup();
                    return true;
                } else {
                    return false;
                }

            }
        });
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Tag", "Position:     " + position);
                companySpinnerCount = position;
                // Position 0 is the hint, so choosing it clears the number.
                if (position == 0) {
                    companyNumberET.setText("");

                } else {
                    final String companyTitle = parent.getItemAtPosition(position).toString();
                    // The name is the text before the first " @". Titles built by processList
                    // contain no "@", so for them the whole trimmed title is kept.
                    companyName = companyTitle.trim().split(" @")[0];
                    Log.d(TAG, "onItemSelected: " + companyName);
                    getCurrentCompanyDetails(companyName);
                    // For the United States the number is read from companyNumbersList at position
                    // - 1, which lines up because processList put the hint at spinner index 0.
                    if (companyNumbersList != null && countryName.equalsIgnoreCase("United States")) {

                        companyNumberET.setText(companyNumbersList.get(position - 1));
                    } else {

                        //Getting the ArrayAdapter instance from spinner
                        Adapter adapter = companySpinner.getAdapter();
                        //Get count of spinner items
                        int count = adapter.getCount();
                        List<String> spinnerItems = new ArrayList<String>(count);
                        for (int i = 0; i < count; i++)
                            spinnerItems.add((String) adapter.getItem(i));

                        // Entries for other countries have the form "Country-number", so the part
                        // between the first and second hyphen becomes the number. For example,
                        // "Name-123" gives "123". An entry without a hyphen leaves the field
                        // unchanged.
                        String[] company = spinnerItems.get(position).split("-");
                        if (company.length > 1) {
                            companyNumberET.setText(company[1]);
                        }

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnRegisterUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();

            }
        });


    }

    /**
     * Empties contact 4 when its text equals either of two preset SMS number strings, and contact
     * 5 when it equals any of five others. Any other text is left as it is.
     */
    private void clearContact() {
        if (contact4ET.getText().toString().equals(getString(R.string.sms_number_plett_1))
                || contact4ET.getText().toString().equals(getString(R.string.sms_number_mcp_1))) {
            contact4ET.setText("");
        }
        if (contact5ET.getText().toString().equals(getString(R.string.sms_number_sacan))
                || contact5ET.getText().toString().equals(getString(R.string.sms_number_plett_2))
                || contact5ET.getText().toString().equals(getString(R.string.sms_number_ess_1))
                || contact5ET.getText().toString().equals(getString(R.string.sms_number_mcp_2))
                || contact5ET.getText().toString().equals(getString(R.string.sms_number_mobwatch_2))) {
            contact5ET.setText("");
        }
    }

    /**
     * Rebuilds the company choices for the current countrySelected. position is the country
     * spinner position, and 0 stands for the hint.
     */
    protected void initializeCompanySpinner(int position) {
        Log.e(TAG, "initializeCompanySpinner: " + countrySelected);
        if(!countrySelected.equalsIgnoreCase("United States")) {
            // Countries other than the United States get a two-entry list: the hint, then
            // "Country-number" taken from the CSV (the country hint, position 0, gets the hint
            // alone). The last entry is selected and its number is copied to companyNumberET.
            companyNameList = new ArrayList<>();
            companyNameList.add(0, "Select from list*");
            if (position != 0) companyNameList.add(countrySelected+"-"+countryNumberHashMap.get(countrySelected));
            ArrayAdapter<String> spinnerartAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, companyNameList);
            companySpinner.setAdapter(spinnerartAdapter);
            Log.i("value", "Adapter Called0");

            companySpinner.setSelection(companyNameList.size() - 1);
            companyNumberET.setText(countryNumberHashMap.get(countrySelected));
        }else{
            // The United States list arrives asynchronously through processList. Until then, the
            // restore steps below work on whatever adapter the spinner already holds, not on the
            // server list.
            if (new Connectivity(this).isAvailable()) {
                getCompanyListFromServer();
            } else {
                showInternetErrorPopup();
            }

            // The saved company is restored only when the chosen country matches the country
            // stored by the last successful upload.
            if (countryName.equalsIgnoreCase(preferences.getString("countryName", ""))) {
                if (!countryName.equalsIgnoreCase("United States")) {
                    if (companyName != null) {
                        int index = getCompanyIndex();
                        companySpinner.setSelection(index);
                    } else {
                        companySpinner.setSelection(0);

                    }

                    if (position != 0 && companyName != null) {
                        int index = getCompanyIndex();
                        companySpinner.setSelection(index);
                    }
                } else {

                    //Getting the ArrayAdapter instance from spinner
                    Adapter adapter = companySpinner.getAdapter();
                    //Get count of spinner items
                    int count = adapter.getCount();
                    List<String> spinnerItems = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {
                        String item = (String) adapter.getItem(i);
                        spinnerItems.add(item);
                        Log.i("value", ":" + item);
                    }

                    //Using indexOf() to get index of an item
                    int index = spinnerItems.indexOf(companyName);
                    // indexOf gives -1 when companyName is not among the items the adapter
                    // currently holds.
                    companySpinner.setSelection(index);

                }
            }
        }


    }

    /**
     * Asks the server for the record stored for this device. The body is a single form field,
     * token, holding the AES-Base64 wrapped JSON of the IMEI and the saved company name. The reply
     * is unwrapped the same way. When data.success is "1", the data object goes to
     * setValuesToForm; any other value shows the welcome popup.
     */
    private void getUserDetails() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_USER_DETAILS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject detailObj;
                JSONObject jsonObject = null;
                Log.d(TAG, "EncryptedResponse: " + response);

                String decryptedString = null;
                try {
                    AESBase64Wrapper aes = new AESBase64Wrapper();
                    // If decryption fails, decryptedString stays null, so the JSON parse below
                    // throws, is caught and leaves the form empty.
                    decryptedString = aes.decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Log.d(TAG, "GETDetails:onResponse: " + decryptedString);

                try {
                    detailObj = new JSONObject(decryptedString);
                    if (detailObj != null) {

                        jsonObject = detailObj.getJSONObject("data");

                        if (jsonObject.getString("success").equalsIgnoreCase("1")) {

                            setValuesToForm(jsonObject);

                        } else {
                            showInformationPopup();
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The progress bar is hidden whether or not parsing succeeded.
                progressBarOnSubmit.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only error replies that carry a body are parsed, and their "Message" field is
                // shown as a toast. Timeouts and connection errors carry no response and only hide
                // the progress bar.
                NetworkResponse response = error.networkResponse;
                String errorString = null;
                if (response != null) {
                    errorString = new String(response.data);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(errorString);
                        String errorMessage = jsonObject.getString("Message");

                        Toast.makeText(Registration.this, errorMessage, Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                progressBarOnSubmit.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei_no);
                    jsonObject.put("security_company_name", preferences.getString("company_name", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AESBase64Wrapper aes = new AESBase64Wrapper();
                String encryptedToken = aes.encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);
                Log.d(TAG, "getUserDetails:JSON      " + jsonObject.toString());
                Log.d(TAG, "getUserDetails:Encypted JSON     " + encryptedToken);
                Log.d(TAG, "getUserDetails:Request      " + params.toString());
                // getParams runs on Volley's network thread, so the view change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.VISIBLE);
                    }
                });

                return params;
            }
        };

        // Timeout and retry count come from NetWorkRequestConfig, and MyVolley supplies the shared
        // request queue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);

    }


    /**
     * Today's date as day, month and year separated by dashes. It is kept in registration_date,
     * but the upload formats its own timestamp.
     */
    private String getRegistrationDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String registrationDate = df.format(c.getTime());
        return registrationDate;
    }


    /**
     * Name of the SIM's operator, which becomes network_provider.
     */
    private String getNetwork() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));

        String networkOperator = telephonyManager.getSimOperatorName();

        return networkOperator;
    }

    /**
     * Two-letter ISO country code of the SIM.
     */
    private String getCountryAlpha() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));

        String userCountry = telephonyManager.getSimCountryIso();
        return userCountry;

    }

    /**
     * Manufacturer with its first letter upper-cased, a space, then the model. For example, "acme"
     * and "X1" give "Acme X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + Build.MODEL;
    }

    /**
     * Needs READ_PHONE_STATE. Without it, the method returns an empty identifier and leaves
     * device_name and network_provider unset. With it, getDeviceId supplies the identifier that
     * every request to the server carries.
     */
    private String getDeviceDetails() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        } else {
            String imeiNumber = telephonyManager.getDeviceId();
            device_name = getDeviceName();
            network_provider = getNetwork();
            return imeiNumber;


        }
    }


    /**
     * Copies every field into the instance snapshot first, because validate, checkBox and
     * UploadDataToURl all read those fields rather than the views. The company name is the full
     * selected spinner text, so for countries other than the United States it is the
     * "Country-number" entry.
     */
    public void register() {
        fname = fnameET.getText().toString().trim();
        lname = lnameET.getText().toString().trim();
        email = emailET.getText().toString().trim();
        cemail = cemailET.getText().toString().trim();
        mobile = mobileET.getText().toString().trim();
        companyNumber = companyNumberET.getText().toString().trim();
        if (companySpinner.getSelectedItemPosition() != 0) {
            companyName = companySpinner.getSelectedItem().toString();
        } else {
            companyName = "";
        }
        Log.d(TAG, "register: "+companyName);

        contact1 = contact1ET.getText().toString().trim();
        contact2 = contact2ET.getText().toString().trim();
        contact3 = contact3ET.getText().toString().trim();
        contact4 = contact4ET.getText().toString().trim();
        contact5 = contact5ET.getText().toString().trim();

        // Settings are saved and the push token is read only after validation passes. The upload
        // then runs on an AsyncTask.
        if (validate()) {
            checkBox();
            gcm_id();
            if (new Connectivity(this).isAvailable()) {
                new UploadDataToURl().execute();
            } else {
                showInternetErrorPopup();
            }


        }

    }


    /**
     * Checks the fields in the order shown and stops at the first failure, marking and focusing
     * that field, so only one error shows at a time. Contacts 2 to 5 may be left empty because
     * validPhoneNumber accepts an empty string; only contact 1 is required. A confirm-email
     * mismatch sets an error without moving focus.
     */
    private boolean validate() {

        if (fname.length() == 0) {
            fnameET.setError(getResources().getString(R.string.firstname_req_txt));
            focusOnView(fnameET);
            return false;
        } else if (lname.length() == 0) {
            lnameET.setError(getResources().getString(R.string.surname_req_txt));
            focusOnView(lnameET);
            return false;
        } else if (email.length() == 0) {
            emailET.setError(getResources().getString(R.string.email_req_txt));
            focusOnView(emailET);
            return false;
        } else if (!validEmail(email)) {
            emailET.setError(getString(R.string.email_not_valid_txt));
            focusOnView(emailET);
            return false;
        } else if (cemail.length() == 0) {
            cemailET.setError(getResources().getString(R.string.email_req_txt));
            focusOnView(cemailET);
            return false;

        } else if (!validEmail(cemail)) {
            cemailET.setError(getResources().getString(R.string.email_not_valid_txt));
            focusOnView(cemailET);
            return false;

        } else if (!cemail.equals(email)) {

            cemailET.setError(getResources().getString(R.string.conf_email_not_match_txt));
            return false;

        } else if (mobile.length() == 0) {

            mobileET.setError(getResources().getString(R.string.mobile_no_req_txt));
            focusOnView(mobileET);
            return false;

        }
        else if (validPhoneNumber(mobile) == false) {

            mobileET.setError(getResources().getString(R.string.enter_correct_no_req_txt));
            focusOnView(mobileET);
            return false;

        }
        else if (companyName == null || companyName.length() == 0) {

            Toast.makeText(context, "Please select a security company.", Toast.LENGTH_SHORT).show();
            return false;

        }
        else if (companyNumber.length() == 0) {

            companyNumberET.setError("Emergency number required!");
            focusOnView(companyNumberET);
            return false;

        }

        else if (contact1.length() == 0) {

            contact1ET.setError("Required!");
            focusOnView(contact1ET);
            return false;

        }

        else if (!validPhoneNumber(contact1)) {

            contact1ET.setError(getResources().getString(R.string.enter_correct_no_txt));
            focusOnView(contact1ET);
            return false;

        }
        else if (!validPhoneNumber(contact2)) {

            contact2ET.setError(getResources().getString(R.string.enter_correct_no_txt));
            focusOnView(contact2ET);
            return false;

        }
        else if (!validPhoneNumber(contact3)) {

            contact3ET.setError(getResources().getString(R.string.enter_correct_no_txt));
            focusOnView(contact3ET);
            return false;

        }
        else if (!validPhoneNumber(contact4)) {

            contact4ET.setError(getResources().getString(R.string.enter_correct_no_txt));
            focusOnView(contact4ET);
            return false;

        }
        else if (!validPhoneNumber(contact5)) {

            contact5ET.setError(getResources().getString(R.string.enter_correct_no_txt));
            focusOnView(contact5ET);
            return false;

        }
        else if (radius.length() == 0) {
            Toast.makeText(context, getResources().getString(R.string.select_distance_txt), Toast.LENGTH_SHORT).show();
            return false;

        }else if (lat_ == 0 && log_ == 0) {
            tvCurrentLocation.setError(getResources().getString(R.string.please_select_loc_txt));
            focusOnView(tvCurrentLocation);
            return false;

        }


        return true;
    }
    // an empty number is allowed, a number made only of zeros is not
    public boolean validPhoneNumber(String edtmobile) {
        boolean bool = true;
        if (edtmobile.length() == 0) {
            bool = true;
        } else  {
            // Returns true at the first character that is not '0'. For example, "0012" returns at
            // index 2, while "000" runs to the end and returns false. Letters and symbols also
            // count as non-zero.
            for (int i = 0;i < edtmobile.length(); i++){
                if(edtmobile.charAt(i) != '0'){
                    bool = true;
                    return bool;
                }
                else{
                    bool = false;
                }
            }
        }
        return bool;
    }
    /**
     * Matches the whole string against the platform's EMAIL_ADDRESS pattern.
     */
    private boolean validEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }


    /**
     * Opens the contact picker for the row tapped. The request code, 1 to 4, tells
     * onActivityResult which contact field receives the chosen number.
     */
    public void openContactList(View view) {
        switch (view.getId()) {
            case R.id.add_cont1:
                Intent intent = new Intent(this, ContactList.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.add_cont2:
                Intent intent2 = new Intent(this, ContactList.class);
                startActivityForResult(intent2, 2);
                break;
            case R.id.add_cont3:
                Intent intent3 = new Intent(this, ContactList.class);
                startActivityForResult(intent3, 3);
                break;
            case R.id.add_cont4:
                Intent intent4 = new Intent(this, ContactList.class);
                startActivityForResult(intent4, 4);
                break;

        }
    }

    /**
     * number is read from the "number" extra whenever data is present. Each contact case uses it
     * only on RESULT_OK, so a cancelled pick leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "OnActivityResult");
        String number = "";

        if (data != null) {
            number = data.getStringExtra("number");
        }
        // 20001 handles a return from location settings. If no provider was switched on, the
        // progress bar is hidden and both location labels go back to white.
        if (requestCode == 20001) {
            if (isGpsEnabled() == false) {
                locationProgressBar.setVisibility(View.GONE);
                locationByGps.setVisibility(View.VISIBLE);
                tvMapLocation.setTextColor(getResources().getColor(R.color.white));
                tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
            }

        }
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    contact1ET.setText(number);
                    contact1ET.requestFocus();
                    contact1ET.setSelection(contact1ET.getText().length());
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    contact2ET.setText(number);
                    contact2ET.requestFocus();
                    contact2ET.setSelection(contact2ET.getText().length());
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    contact3ET.setText(number);
                    contact3ET.requestFocus();
                    contact3ET.setSelection(contact3ET.getText().length());
                }
                break;

            case 4:
                if (resultCode == RESULT_OK) {
                    contact4ET.setText(number);
                    contact4ET.requestFocus();
                    contact4ET.setSelection(contact4ET.getText().length());

                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {

                    contact5ET.setText(number);
                    contact5ET.requestFocus();
                    contact5ET.setSelection(contact5ET.getText().length());

                }
                break;

        }
        Log.i(TAG, "File Path : " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        //handle image cropping result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mImageCaptureUri = result.getUri();
                loadImage(addImage, mImageCaptureUri, addImgProgressBar);


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // contact2 to contact4 fall through to the following cases
        switch (view.getId()) {
            case R.id.contact1:
                if (hasFocus == false) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.contact2:
                if (hasFocus == false) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
            case R.id.contact3:
                if (hasFocus == false) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
            case R.id.contact4:
                if (hasFocus == false) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
            case R.id.contact5:
                break;
            default:
                return;
        }
        // Only contact5, and contacts 2 to 4 by falling through, reach this point. contact1 and
        // all other views have already returned.
        if (hasFocus) {
            Toast.makeText(this, "hasFocus", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Succeeds only with a network connection, an enabled GPS or network provider, and a fix whose
     * latitude is not exactly zero. On success it stores the fix in lat_, log_, accuracy, altitude
     * and provider, and marks the GPS label as the chosen source. Each failure hides the progress
     * bar and shows a toast with the reason.
     */
    private boolean isLocationAvailable() {
        if (new Connectivity(this).isAvailable()) {
            Location location = gpsLocationService.getLocation();
            if (!isGpsEnabled()) {
                locationProgressBar.setVisibility(View.GONE);
                Toast.makeText(this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (location == null || location.getLatitude() == 0) {
                    locationProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    try {
                        lat_ = location.getLatitude();
                        log_ = location.getLongitude();
                    } catch (NumberFormatException nfe) {

                        nfe.printStackTrace();
                    }
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();

                    String s = "Latitude: " + lat_ +
                            "\nLongitude: " + log_ +
                            "\nAltitude: " + altitude +
                            "\nAccuracy: " + accuracy +
                            "\nProvider: " + provider + "\n";
                    locationProgressBar.setVisibility(View.GONE);
                    locationByGps.setVisibility(View.VISIBLE);
                    editor = preferences.edit();
                    editor.putBoolean("current_text", true);
                    editor.putBoolean("map_text", false);
                    editor.apply();
                    tvMapLocation.setTextColor(getResources().getColor(R.color.white));
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    return true;
                }
            }
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Opens the map dialog and lets taps set the home point. An existing non-zero location first
     * gets a marker at zoom level 16. The button listeners are attached again on every call,
     * replacing the earlier ones.
     */
    private void locationByMarker() {
        dialog.show();
        check_location = true;
        if(lat_ != 0.0 && log_ != 0.0){

            LatLng latLong=new LatLng(lat_, log_);
            map.addMarker(new MarkerOptions().position(latLong));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, 16f));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    editor = preferences.edit();
                    editor.putBoolean("map_text", true);
                    editor.putBoolean("current_text", false);
                    // commit writes the choice synchronously, unlike the apply calls used
                    // elsewhere.
                    editor.commit();
                    tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
                    dialog.dismiss();
                }
            }
        });
        // Cancel only closes the dialog. Points tapped while it was open have already been written
        // to lat_ and log_ by the map click listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the untitled map dialog and its OK and Cancel views, then asks the map fragment for
     * its GoogleMap, which arrives in onMapReady.
     */
    public void dialogMap() {


        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map_dialog);

        okButton = (TextView) dialog.findViewById(R.id.ok);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        myFragmentManager = getSupportFragmentManager();
        mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_id);
        mySupportMapFragment.getMapAsync(this);

    }

    /**
     * True when either the GPS or the network provider is on. A provider whose check throws counts
     * as off.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = false;
        boolean isNetworkProviderEnabled = false;
        try {
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isGpsProviderEnabled || isNetworkProviderEnabled) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Turns four checkboxes into the 0 or 1 values sent by the upload and stores the checkbox
     * states in preferences. It must run before UploadDataToURl, which reads the int fields.
     */
    private void checkBox() {
        editor = preferences.edit();
        sendNotificationInt = (sent_notification.isChecked() == true ? 1 : 0);
        shareMyLocationInt = (shareMyLocation.isChecked() == true ? 1 : 0);
        recieveLocationNotificationInt = (recieveLocationNotification.isChecked() == true ? 1 : 0);
        notifyResponderNotificationInt = (notifyResponder.isChecked() == true ? 1 : 0);
        Log.d(TAG, "checkBox: " + "sendNotificationInt:" + sendNotificationInt + "-"
                + "shareMyLocationInt:" + shareMyLocationInt + "-"
                + "recieveLocationNotificationInt:" + recieveLocationNotificationInt + ":");
        editor.putBoolean("send_notification", sent_notification.isChecked());
        editor.putBoolean("muteAlert", sound_notification.isChecked());
        editor.putBoolean("isShakeActivated", isShakeActivated.isChecked());

        editor.putBoolean("notify_contact", notifyUsersCB.isChecked());
        editor.putBoolean("shareMyLocation", shareMyLocation.isChecked());
        editor.putBoolean("recieveLocationNotification", recieveLocationNotification.isChecked());
        editor.putBoolean("notifyResponder", notifyResponder.isChecked());
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the exit item has an effect, but every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.exit) {
            finish();
        }

        return true;
    }

    /**
     * The GPS row shows progress while isLocationAvailable reads a fix and whitens its label on
     * failure. The map row opens the marker dialog.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ll_location_bygps:
                locationProgressBar.setVisibility(View.VISIBLE);
                if (!isLocationAvailable()) {
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case R.id.ll_location_bymap:
                locationByMarker();
                break;
        }


    }

    /**
     * Reconnects the API client and marks the screen as in front. It then restores the photo: a
     * cropped image Uri takes priority, then the server photo URL, and otherwise a placeholder is
     * shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: " + preferences.getBoolean("check_load", false));
        try {
            mGoogleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Registration", "OnResume");
        preferences.edit().putBoolean("in_front", true).apply();
        AppEventsLogger.activateApp(this);
        if (mImageCaptureUri != null) {
            Log.d(TAG, "onResume: " + mImageCaptureUri.getPath());
            // The file is decoded and shown at once, and loadImage then reloads it through
            // Picasso, which also sets photo and photoTaken.
            photo = decodeMyFile(new File(mImageCaptureUri.getPath()));
            addImage.setImageBitmap(photo);
            loadImage(addImage, mImageCaptureUri, addImgProgressBar);
        } else if (photo_url != null) {
            Log.d(TAG, "onResume: " + photo_url);
            addImgProgressBar.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(photo_url)
                    .fit()
                    .placeholder(R.drawable.notavailable)
                    .centerInside()
                    .into(addImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            addImgProgressBar.setVisibility(View.GONE);
                            photoTaken = true;
                            photo = ((BitmapDrawable) addImage.getDrawable()).getBitmap();
                            Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                        }

                        @Override
                        public void onError() {
                            addImgProgressBar.setVisibility(View.GONE);
                            Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");

                        }
                    });
        } else {
            addImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.notavailable));
        }
    }

    @Override
    protected void onPause() {
        Constants.APP_SECURITY_ID = "2131755064";

        super.onPause();
        preferences.edit().putBoolean("in_front", false).apply();
    }

    /**
     * Disconnects the API client, ignoring any failure, and sets cancelDownload.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try{
            mGoogleApiClient.disconnect();
        }catch (Exception e){

        }

        cancelDownload = true;
    }


    /**
     * Cancels mRegisterTask if one was stored before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * getCompanyName and setCompanyName read and write a string in this activity's default
     * preferences under key.
     */
    public String getCompanyName(Context context, String key) {
        return preferences.getString(key, "");
    }
    public void setCompanyName(Context context, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Receives the server's "name@number" entries. It fills companyNumbersList with one number per
     * entry and builds spinner titles with a hint prepended at index 0. It expects at least one
     * entry, which getCompanyListFromServer ensures.
     */
    @Override
    public void processList(ArrayList<String> list) {

        ArrayList<String> spinnerArray = new ArrayList<String>();
        companyList = list;
        companyNumbersList = new ArrayList<>();
        for (int i = 0; i < companyList.size(); i++) {
            // Each entry must hold an '@'. The part before the first '@' becomes the spinner title
            // and the part after it becomes the number. Example: "Acme Guard@555" gives title
            // "Acme Guard" and number "555"; "Acme Guard@" gives an empty number.
            String title = companyList.get(i).split("@")[0];
            String phone = companyList.get(i).split("@", -1)[1];
            spinnerArray.add(title);
            companyNumbersList.add(phone);
        }

        spinnerArray.add(0, "Select the security company from list*");
        // The adapter is replaced only while the United States is chosen. A reply that arrives
        // after the user switched country leaves that country's list in place, but
        // companyNumbersList is still rebuilt.
        if(countryName.equalsIgnoreCase("United States")) {
            ArrayAdapter<String> spinnerartAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, spinnerArray);
            companySpinner.setAdapter(spinnerartAdapter);
        }
        Log.e(TAG, "processList: " + spinnerArray.get(1));

    }

    /**
     * Stores the company models and re-applies the saved company's partner flag and image by its
     * stored name.
     */
    @Override
    public void processCompaniesList(ArrayList<CompaniesModel> list) {
        companiesModelsList = list;
        getCurrentCompanyDetails(getCompanyName(context, "company_name"));
    }

    /**
     * Reads the push registration id from the "successive_firebase" preferences. It is null when
     * absent, and the upload then omits device_token.
     */
    private void gcm_id() {
        SharedPreferences firebase = getApplicationContext().getSharedPreferences("successive_firebase", Context.MODE_PRIVATE);
        regId = firebase.getString("regId", null);

    }




    /**
     * Copies a server user_info record into the form, the spinners, the checkboxes, the home
     * coordinates and the photo. A missing key throws JSONException and stops at that point,
     * leaving later fields unfilled.
     */
    public void setValuesToForm(JSONObject response) {
        if (response != null) {
            try {
                JSONObject jsonObject = response.getJSONObject("user_info");
                // Both lists hold a hint at index 0, so these indices are spinner positions. A
                // result of -1 means the server's value is not on offer.
                int position_of_country = countryList.indexOf(jsonObject.getString("country_name").trim());
                int position_of_radius = radiusList.indexOf(jsonObject.getString("radius").trim());
                Log.d("Index", "" + position_of_country);
                if (position_of_radius != -1) {
                    spinnerRange.setSelection(position_of_radius);
                }else {
                    spinnerRange.setSelection(0);
                }
                companyName = jsonObject.getString("security_company_name");
                countryName = jsonObject.getString("country_name");
                countrySelected = countryName;
                // countrySelected already holds the server's country when initializeCompanySpinner
                // runs, so the company list is built for it before the country spinner selection
                // changes.
                if (position_of_country != -1) {
                    initializeCompanySpinner(position_of_country);
                    countrySpinner.setSelection(position_of_country);
                } else {
                    initializeCompanySpinner(0);
                    countrySpinner.setSelection(0);
                }

                if (companyName != null) {
                    int index = getCompanyIndex();
                    companySpinner.setSelection(index);
                }


                if (companyName != null && !companyName.equalsIgnoreCase("Other")) {
                    //Getting the ArrayAdapter instance from spinner
                    Adapter adapter = companySpinner.getAdapter();
                    //Get count of spinner items
                    int count = adapter.getCount();
                    List<String> spinnerItems = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++)
                        spinnerItems.add((String) adapter.getItem(i));

                    //Using indexOf() to get index of an item
                    int index = spinnerItems.indexOf(companyName);

                    companySpinner.setSelection(index);
                    Log.i("value", "Count:    " + count);
                    Log.i("value", "Index:    " + index);
                    Log.i("value", "SetValue:    " + companySpinner.getSelectedItem());

                } else if (companyName != null && companyName.equalsIgnoreCase("Other")) {
                    //Getting the ArrayAdapter instance from spinner
                    Adapter adapter = companySpinner.getAdapter();
                    //Get count of spinner items
                    int count = adapter.getCount();
                    List<String> spinnerItems = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++)
                        spinnerItems.add((String) adapter.getItem(i));
                }
                fnameET.setText((jsonObject.getString("user_fname")));
                lnameET.setText((jsonObject.getString("user_lname")));
                emailET.setText((jsonObject.getString("user_email")));
                cemailET.setText((jsonObject.getString("user_email")));
                mobileET.setText((jsonObject.getString("user_mobile_no")));
                contact1ET.setText(jsonObject.getString("first_contact"));
                contact2ET.setText(jsonObject.getString("second_contact"));
                contact3ET.setText(jsonObject.getString("third_contact"));
                contact4ET.setText(jsonObject.getString("fourth_contact"));
                contact5ET.setText(jsonObject.getString("fifth_contact"));

                if (jsonObject.has("share_my_location")) {
                    // "0" means off and any other string means on, both for the stored preference
                    // and for the checkbox.
                    preferences.edit().putBoolean("shareMyLocation", jsonObject.getString("share_my_location").equals("0") ? false : true).apply();
                    shareMyLocation.setChecked(jsonObject.getString("share_my_location").equals("0") ? false : true);
                }

                if (jsonObject.has("receive_ppp_notification")) {
                    recieveLocationNotificationInt = Integer.parseInt(jsonObject.getString("receive_ppp_notification"));
                    // Any value other than 0 counts as on.
                    preferences.edit().putBoolean("recieveLocationNotification", recieveLocationNotificationInt == 0 ? false : true).apply();
                    recieveLocationNotification.setChecked(recieveLocationNotificationInt == 0 ? false : true);
                }

                if (jsonObject.has("notify_responder")) {
                    notifyResponderNotificationInt = Integer.parseInt(jsonObject.getString("notify_responder"));
                    preferences.edit().putBoolean("notify_responder", notifyResponderNotificationInt == 0 ? false : true).apply();
                    notifyResponder.setChecked(notifyResponderNotificationInt == 0 ? false : true);
                }



                // An empty latitude or longitude resets both to zero, which validate treats as no
                // location.
                if (jsonObject.getString("home_latitude").equals("") || jsonObject.getString("home_longitude").equals("")) {
                    lat_ = 0;
                    log_ = 0;
                } else {
                    lat_ = Double.parseDouble(jsonObject.getString("home_latitude"));
                    log_ = Double.parseDouble(jsonObject.getString("home_longitude"));
                }
                if (jsonObject.has("user_photo")) {
                    photo_url = jsonObject.getString("user_photo");

                    addImgProgressBar.setVisibility(View.VISIBLE);
                    // isDownloadingImage blocks the crop picker until Picasso finishes either way.
                    // On success, the shown bitmap becomes photo and photoTaken makes the upload
                    // send it.
                    isDownloadingImage = true;
                    Picasso.with(this)
                            .load(photo_url)
                            .fit()
                            .placeholder(R.drawable.notavailable)
                            .centerInside()
                            .into(addImage, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    isDownloadingImage = false;
                                    addImgProgressBar.setVisibility(View.GONE);
                                    photoTaken = true;
                                    photo = ((BitmapDrawable) addImage.getDrawable()).getBitmap();
                                    Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                                }

                                @Override
                                public void onError() {
                                    isDownloadingImage = false;
                                    addImgProgressBar.setVisibility(View.GONE);
                                    Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                                }
                            });
                } else {
                    addImgProgressBar.setVisibility(View.INVISIBLE);
                }
                // The emergency number is set last, after the spinner selections above have run
                // their own number updates.
                companyNumberET.setText(jsonObject.getString("emergency_no"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * A non-cancellable notice whose OK button closes the screen, so registration cannot continue
     * offline.
     */
    private void showInternetErrorPopup() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage("Please Check your internet connection!");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                finish();

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for consent to share location. Agreeing keeps the box checked; declining unchecks it.
     */
    private void showShareLocationConfirmationDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.shareLocationConfirm));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.not_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                shareMyLocation.setChecked(false);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns the first index in companyNameList whose text contains companyName, or 0, the hint.
     * The match is by substring, so "Name" finds "Name-123", and an empty name matches index 0.
     */
    private int getCompanyIndex() {

        for (int i = 0; i < companyNameList.size(); i++) {
            Log.e(TAG, "getCompanyIndex: " + companyNameList.get(i) + "-" + companyName);
            if (companyNameList.get(i).contains(companyName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A non-cancellable notice shown when the server holds no completed record for this device.
     */
    private void showInformationPopup() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage("Please add your details and the details of your emergency contacts to activate your panic button. We keep your information private and we do not spam.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets isCountryPopupOpened until OK is pressed, so further touches on the company spinner
     * open it normally instead of raising another prompt.
     */
    protected void showSelectCountryPopup() {
        isCountryPopupOpened = true;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage("You must select your country so we can provide emergency numbers in your country.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isCountryPopupOpened = false;
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //---sends an SMS message to another device---
    private void sendSMS(String phoneNumber, String message) {
        // Splits the text into parts with divideMessage and passes the same sent and delivered
        // broadcasts for every part to sendMultipartTextMessage. It then records the message in
        // the sent SMS content provider. Any failure is printed, and the remaining steps are
        // skipped.
        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();
        Intent sentIntent = new Intent(this, SmsSentReceiver.class);
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(this, SmsDeliveredReceiver.class), 0);
        try {

            SmsManager sms = SmsManager.getDefault();
            ArrayList<String> mSMSMessage = sms.divideMessage(message);
            for (int i = 0; i < mSMSMessage.size(); i++) {
                sentPendingIntents.add(i, sentPI);
                deliveredPendingIntents.add(i, deliveredPI);
            }
            sms.sendMultipartTextMessage(phoneNumber, null, mSMSMessage,
                    sentPendingIntents, deliveredPendingIntents);

            ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
            values.put("body", message);
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Background thread that texts one message to a list of numbers. It is started from
     * onPostExecute with contactsList.
     */
    class SMSSender extends Thread {

        Context context = null;
        String message = null;
        List<String> contacts = null;

        public SMSSender(Context context, String message,
                         List<String> selectedNumbers) {
            this.context = context;
            this.message = message;
            this.contacts = selectedNumbers;
        }

        public void run() {
            try {
                // Numbers are sent one at a time with a 30 second sleep after each, so three
                // contacts take about 90 seconds before the thread ends. An exception, including
                // an interruption during the sleep, ends the loop and skips the remaining numbers.
                for (int i = 0; i < contacts.size(); i++) {
                    sendSMS(contacts.get(i).toString().trim(), message);
                    Thread.sleep(30000);
                    System.out.println(contacts.get(i));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Keeps the map and configures it once Google Play services are available. Otherwise it shows
     * the services error dialog and attaches no tap handling.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        int RC_PERMISSION_ACCESS_FINE_LOCATION = 200;
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getBaseContext());
        // Showing status
        if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available
            int requestCode = 10;
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, requestCode).show();

        } else { // Google Play Services are available
            // Enabling MyLocation in Google Map
            if (map != null) {
                mapUiSettings = map.getUiSettings();
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setCompassEnabled(true);
                mapUiSettings.setMyLocationButtonEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String[] PERMISSIONS_NEW = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    int haspermisssion = checkSelfPermission(PERMISSIONS_NEW[0]);
                    if (haspermisssion != PackageManager.PERMISSION_GRANTED) {
                        // The my-location layer is enabled only when permission is already held. A
                        // grant given in reply to this request is not handled by
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Registration.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, RC_PERMISSION_ACCESS_FINE_LOCATION);
                    } else {
                        map.setMyLocationEnabled(true);
                    }

                } else {
                    map.setMyLocationEnabled(true);
                }


                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {

                        // Clearing first keeps a single marker on the map.
                        map.clear();
                        map.addMarker(new MarkerOptions().position(point));
                        if (check_location) {
                            // The string round trip returns the same double, so the tapped
                            // coordinates are stored unchanged.
                            lat_ = Double.parseDouble("" + point.latitude);
                            log_ = Double.parseDouble("" + point.longitude);
                        }
                        map.getMaxZoomLevel();
                    }
                });
            }
        }
    }

    /**
     * Opens the cropper with a square aspect ratio. Its result comes back to onActivityResult
     * under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void captureImage(View view) {
        if (!isDownloadingImage) {
            CropImage.activity(null)
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH).setAspectRatio(1, 1)
                    .start(this);
        } else {
            Toast.makeText(this, "Please wait!Image downloading in progress.", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Uploads the registration as a multipart form with an optional photo file and an encrypted
     * token field. The photo is written on the UI thread before the network work starts.
     */
    public class UploadDataToURl extends AsyncTask<Context, Integer, Boolean> {

        MultipartUtility multipartUtility;
        Uri imageToSendUri;

        @Override
        protected void onPreExecute() {
            // Writes the current photo as a PNG to a fixed file in the app's cache directory.
            // imageToSendUri is set only when photoTaken is true.
            progressBarOnSubmit.setVisibility(View.VISIBLE);
            String root = getCacheDir().getAbsolutePath();
            FileOutputStream out = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String[] PERMISSIONS_NEW = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    int haspermisssion = checkSelfPermission(PERMISSIONS_NEW[0]);
                    if (haspermisssion != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Registration.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
                        // the app's own cache needs no storage permission, so the photo is still
                        // written
                        out = new FileOutputStream(root + "/myBitamp.png");
                    } else {
                        out = new FileOutputStream(root + "/myBitamp.png");
                    }

                } else {
                    out = new FileOutputStream(root + "/myBitamp.png");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (photoTaken) {

                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                imageToSendUri = Uri.parse(root + "/myBitamp.png");
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Context... params) {
            String charset = "UTF-8";
            try {

                // Builds the request: the file part goes first when a photo exists, then the token
                // field. The token holds the AES-Base64 wrapped JSON of every form value, the
                // checkbox ints and the coordinates as strings.
                multipartUtility = new MultipartUtility(Constants.REGISTRATION_URL, charset);
                if (photoTaken) {
                    Log.d("Photo found----", "yes");
                    try {
                        multipartUtility.addFilePart("file", new File(imageToSendUri.getPath()));
                        Log.d("imageToSendUri", "" + imageToSendUri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imei", imei_no);
                jsonObject.put("device_name", device_name);
                jsonObject.put("network_provider", network_provider);
                // The sent timestamp is formatted here, at upload time, as year-month-day with a
                // 24-hour time, not taken from registration_date.
                jsonObject.put("registration_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                jsonObject.put("user_fname", fname);
                jsonObject.put("user_lname", lname);
                jsonObject.put("user_mobile_no", mobile);
                jsonObject.put("user_email", email);
                jsonObject.put("user_street", "");
                jsonObject.put("user_city", "");
                jsonObject.put("emergency_no", companyNumber);
                jsonObject.put("first_contact", contact1);
                jsonObject.put("second_contact", contact2);
                jsonObject.put("third_contact", contact3);
                jsonObject.put("fourth_contact", contact4);
                jsonObject.put("fifth_contact", contact5);
                jsonObject.put("country_name",countrySelected);
                jsonObject.put("home_latitude", "" + lat_);
                jsonObject.put("home_longitude", "" + log_);
                jsonObject.put("crime_notification", "" + sendNotificationInt);
                jsonObject.put("share_my_location", "" + shareMyLocationInt);
                jsonObject.put("receive_ppp_notification", "" + recieveLocationNotificationInt);
                jsonObject.put("notify_responder", "" + notifyResponderNotificationInt);
                // device_token is sent only when a non-empty push id was found by gcm_id.
                if (regId != null) {
                    if (!regId.equals("")) {

                        jsonObject.put("device_token", regId);
                    }
                }
                jsonObject.put("security_company_name", companyName);
                jsonObject.put("radius", radius);


                Log.d(TAG, "doInBackground: " + jsonObject.toString());
                AESBase64Wrapper aes = new AESBase64Wrapper();

                String encryptedToken = aes.encryptAndEncode(jsonObject.toString());
                multipartUtility.addFormField("token", encryptedToken);

            } catch (Exception ex) {
                // A failure while building the request is only printed, and finish is still
                // attempted below.
                ex.printStackTrace();
            }
            String response = null;
            JSONObject jsonObject = null;
            try {
                response = multipartUtility.finish();
                Log.d(TAG, "response::>> " + response);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If decryption fails, response keeps the raw text. Either way, a reply that does not
            // parse leaves success null, which leads to the generic error dialog.
            try {
                AESBase64Wrapper aes = new AESBase64Wrapper();
                response = aes.decodeAndDecrypt(response);
                Log.d(TAG, "response::>> " + response);
            } catch (Exception e) {
                e.printStackTrace();
            }


            String success = null;
            try {
                jsonObject = new JSONObject(response);
                success = jsonObject.getJSONObject("data").getString("success");
                if (Integer.parseInt(success) == 1) {
                    userID = jsonObject.getJSONObject("data").getString("user_id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Only a success value of "1" saves the profile, company, country, contacts and
            // coordinates. Any other value shows the server's message, or the generic text when
            // there was no usable reply.
            if (success != null) {
                if (success.equalsIgnoreCase("1")) {
                    editor = preferences.edit();
                    editor.putBoolean("valid_user", true);
                    editor.putString("company_number", companyNumber);
                    editor.putString("company_name", companyName);
                    editor.putString("countryName", countrySelected);
                    setCompanyName(context, "company_name", companyName);
                    editor.putString("contact1", contact1);
                    editor.putString("contact2", contact2);
                    editor.putString("contact3", contact3);
                    editor.putString("contact4", contact4);
                    editor.putString("contact5", contact5);
                    editor.putString("fname", fname);
                    editor.putString("lname", lname);
                    editor.putString("lat", String.valueOf(lat_));
                    editor.putString("log", String.valueOf(log_));

                    // Empty contacts are left out, and the set drops duplicates, so a number
                    // entered twice is stored and texted once.
                    Set<String> newNumbers = new HashSet<>();
                    if (!contact1.equalsIgnoreCase("")) {
                        newNumbers.add(contact1);
                    }
                    if (!contact2.equalsIgnoreCase("")) {
                        newNumbers.add(contact2);
                    }
                    if (!contact3.equalsIgnoreCase("")) {
                        newNumbers.add(contact3);
                    }
                    if (!contact4.equalsIgnoreCase("")) {
                        newNumbers.add(contact4);
                    }
                    if (!contact5.equalsIgnoreCase("")) {
                        newNumbers.add(contact5);
                    }
                    editor.putStringSet("numbers", newNumbers);
                    editor.putString("user_id", userID);
                    Log.d(TAG, "doInBackground: userID:" + userID);
                    editor.apply();

                    // only numbers that were not saved before get the SMS
                    contactsList = new ArrayList<>();
                    // For example, saved {A, B} and new {B, C} give contactsList [C], so only C is
                    // texted.
                    for (String newNumber : newNumbers) {
                        if (!savedNumbers.contains(newNumber))
                            contactsList.add(newNumber);
                    }
                    return true;
                } else {

                    try {
                        showErrorDialog(jsonObject.getJSONObject("data").getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                showErrorDialog(getResources().getString(R.string.something_wrong_txt));
            }
            return false;
        }

        /**
         * On success, deletes the temporary PNG, logs a completed-registration event and texts new
         * contacts when notify_contact is on, which it is by default. The first successful
         * registration opens PressButton and sets check_load; later ones just close the screen. On
         * failure the screen stays so the user can correct the form.
         */
        @Override
        protected void onPostExecute(Boolean uploadSuccess) {
            progressBarOnSubmit.setVisibility(View.INVISIBLE);
            String textToSend = getString(R.string.contact_mentioned_message_part1);

            if (uploadSuccess) {
                if (photoTaken) {
                    if (imageToSendUri != null) {
                        new File(imageToSendUri.getPath()).delete();
                    }
                }
                AppEventsLogger.newLogger(Registration.this).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
                if (preferences.getBoolean("notify_contact", true)) {
                    new SMSSender(Registration.this, textToSend, contactsList).start();
                }
                Log.e(TAG, "onPostExecute: " + preferences.getBoolean("check_load", false));
                if (!preferences.getBoolean("check_load", false)) {
                    editor = preferences.edit();
                    Intent i = new Intent(Registration.this, PressButton.class);
                    i.putExtra("FROM_REGISTRATION", true);
                    startActivity(i);
                    editor.putBoolean("check_load", true).apply();
                    finish();
                } else {
                    Log.e(TAG, "onPostExecute: finish");
                    finish();
                }
            }
            super.onPostExecute(uploadSuccess);
        }

    }

    private void showErrorDialog(final String msg) {
        // Both callers run in UploadDataToURl.doInBackground, so the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(Registration.this);
                builder.setMessage(msg);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // OK moves focus to the last-name field.
                        Registration.this.focusOnView(lnameET);

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }


    /**
     * Gives the view focus and scrolls its own content by its top offset.
     */
    private final void focusOnView(final View view) {
        view.requestFocus();
        view.scrollTo(0, view.getTop());

    }
    /**
     * Reacts only when the phone-state permission request's first result is a grant. It then
     * fetches the stored user details again, or shows the offline popup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_READ_PHONE_STATE) {
            Log.v(TAG, "RC_PERMISSION_WRITE_EXTERNAL_STORAGE: " + permissions[0] + "was " + grantResults[0]);
            if (new Connectivity(this).isAvailable()) {
                getUserDetails();
            } else {
                showInternetErrorPopup();
            }


        }
    }


    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeMyFile(File f) {
        // Two passes: the first reads only the image bounds, and the second decodes with a
        // power-of-two sample size and rotates to match the EXIF orientation. Returns null when
        // the file is missing or cannot be read.
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            Matrix matrix = new Matrix();
            int image_size = 300;
            //find the correct scale value. it should be the power of 2
            int width_temp = o.outWidth, height_temp = o.outHeight;
            int scale;
            // Halving continues while both halved sides stay at least 300 and scale is at most 8.
            // For example, a 2000 by 1500 image goes 1 to 2 (1000, 750), then 2 to 4 (500, 375),
            // then stops because 250 is below 300, so scale is 4.
            for (scale = 1;true;) {
                if (width_temp / scale / 2 >= image_size &&
                        height_temp / scale / 2 >= image_size && scale <= 8) { //max is 8 times
                    scale *= 2;
                } else {
                    break;
                }
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // Each branch opens a fresh stream for the second decode and applies a rotation of 0,
            // 90, 180 or 270 degrees to the sampled bitmap.
            ExifInterface ei = new ExifInterface(f.toString());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.postRotate(90);
                    Bitmap bmp_img = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap bmp_rotated = Bitmap.createBitmap(bmp_img, 0, 0, bmp_img.getWidth(), bmp_img.getHeight(), matrix, true);
                    return bmp_rotated;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.postRotate(180);
                    Bitmap bmp_img = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap bmp_rotated = Bitmap.createBitmap(bmp_img, 0, 0, bmp_img.getWidth(), bmp_img.getHeight(), matrix, true);
                    return bmp_rotated;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.postRotate(270);
                    Bitmap bmp_img = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap bmp_rotated = Bitmap.createBitmap(bmp_img, 0, 0, bmp_img.getWidth(), bmp_img.getHeight(), matrix, true);
                    return bmp_rotated;
                }
                default: {
                    matrix.postRotate(0);
                    Bitmap bmp_img = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    Bitmap bmp_rotated = Bitmap.createBitmap(bmp_img, 0, 0, bmp_img.getWidth(), bmp_img.getHeight(), matrix, true);
                    return bmp_rotated;
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the crop Uri, photoTaken and the path and chooser fields so onRestoreInstanceState can
     * bring them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("uri", mImageCaptureUri);
        outState.putBoolean("photoTaken", photoTaken);
        Log.i(TAG, "Saving Stuff");
        Log.i(TAG, "File Path: " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        outState.putBoolean("activity_result_over", isActivityResultOver);
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        outState.putString("orig", originalFilePath);
        outState.putString("thumb", thumbnailFilePath);
        outState.putString("thumbs", thumbnailSmallFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The Uri and photoTaken are read before the null check below, so this method relies on
        // the framework passing a non-null bundle.
        mImageCaptureUri = savedInstanceState.getParcelable("uri");
        photoTaken = savedInstanceState.getBoolean("photoTaken");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                filePath = savedInstanceState.getString("media_path");
            }
            if (savedInstanceState.containsKey("activity_result_over")) {
                isActivityResultOver = savedInstanceState.getBoolean("activity_result_over");
                originalFilePath = savedInstanceState.getString("orig");
                thumbnailFilePath = savedInstanceState.getString("thumb");
                thumbnailSmallFilePath = savedInstanceState.getString("thumbs");
            }
        }
        Log.i(TAG, "Restoring Stuff");
        Log.i(TAG, "File Path: " + filePath);
        Log.i(TAG, "Chooser Type: " + chooserType);
        Log.i(TAG, "Activity Result Over: " + isActivityResultOver);

        // The image is reloaded here only when the saved state says an activity result had
        // finished.
        if (isActivityResultOver) {
            loadImage(addImage, mImageCaptureUri, addImgProgressBar);
        }
    }


    /**
     * Loads the Uri with Picasso, fitted and centred. On success it marks photoTaken and reads the
     * bitmap back from addImage, which every caller passes as the holder; spinner is hidden either
     * way.
     */
    private void loadImage(ImageView ImageHolder, Uri resourceUri, final ProgressBar spinner) {
        addImgProgressBar.setVisibility(View.VISIBLE);
        Picasso.with(this)
                .load(resourceUri)
                .fit()
                .placeholder(R.drawable.notavailable)
                .centerInside()
                .into(ImageHolder, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        spinner.setVisibility(View.GONE);
                        photoTaken = true;
                        photo = ((BitmapDrawable) addImage.getDrawable()).getBitmap();
                        Log.i(TAG, "Picasso Success Loading Thumbnail - 16842794");
                    }

                    @Override
                    public void onError() {
                        spinner.setVisibility(View.GONE);
                        Log.i(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                    }
                });
    }

    /**
     * Fetches the company list with an encrypted token holding the IMEI and a fixed app name. Each
     * company becomes a "name@number" string for the spinner and a CompaniesModel for the partner
     * and image details.
     */
    private void getCompanyListFromServer() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_GET_COMPANIES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject detailObj;
                JSONArray jsonArray = null;
                Log.d(TAG, "EncryptedResponse: " + response);

                String decryptedString = null;
                try {
                    AESBase64Wrapper aes = new AESBase64Wrapper();
                    decryptedString = aes.decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Log.d(TAG, "GETCompanyDetails:onResponse: " + decryptedString);

                companyList = new ArrayList<>();
                companiesModelsList = new ArrayList<>();
                try {
                    detailObj = new JSONObject(decryptedString);
                    if (detailObj != null) {

                        // A JSON error partway through the array keeps the companies parsed so
                        // far.
                        jsonArray = detailObj.getJSONObject("data").getJSONArray("response");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject arrobj = new JSONObject(String.valueOf(jsonArray.getJSONObject(i)));

                            String company_name = arrobj.getString("company_name");
                            String phone_number = arrobj.getString("security_number");
                            String company_image = arrobj.getString("company_image");
                            String country_id = arrobj.getString("country");
                            String isResponderPartner = arrobj.getString("is_responder_partner");

                            // The name is trimmed before the "@" is added, so processList can
                            // split the entry back into title and number.
                            companyList.add(company_name.trim() + "@" + phone_number);
                            Log.d(TAG, "doInBackground: " + company_name);
                            companiesModelsList.add(new CompaniesModel(company_name, isResponderPartner, company_image, country_id, phone_number));

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < companyList.size(); i++) {
                            Log.d(TAG, "onPostExecute: COMPANIES " + companyList.get(i));
                        }

                        // An empty reply leaves the spinner and the stored company details
                        // untouched.
                        if (companyList.size() > 0) {
                            processList(companyList);
                            processCompaniesList(companiesModelsList);
                        }
                    }
                });

                progressBarOnSubmit.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    String errorString = new String(response.data);
                    JSONObject jsonObject = null;

                    try {
                        jsonObject = new JSONObject(errorString);
                        String errorMessage = jsonObject.getString("Message");

                        Toast.makeText(Registration.this, errorMessage, Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressBarOnSubmit.setVisibility(View.GONE);
                    }
                });


            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", imei_no);
                    jsonObject.put("app_name", "crimeagi");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AESBase64Wrapper aes = new AESBase64Wrapper();
                String encryptedToken = aes.encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedToken);
                Log.d("JSON", jsonObject.toString());
                Log.d("Encypted JSON", encryptedToken);
                Log.d("Request", params.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarOnSubmit.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);

    }

    /**
     * Stores the partner flag and image of the named company in preferences, and also selects it
     * in the spinner. This happens only for the United States with a non-empty name other than
     * "null". Any other input stores "0" and an empty image.
     */
    private void getCurrentCompanyDetails(String companyName) {
        Log.d(TAG, "getCurrentCompanyDetails: COMPANY NAME= " + companyName);
        if (companyName != null) {
            if (companyName.length() > 0 && !companyName.equals("null") && countryName.equalsIgnoreCase("United States")) {
                if (companiesModelsList.size() > 0) {
                    for (int i = 0; i < companiesModelsList.size(); i++) {
                        if (companiesModelsList.get(i).getCompanyName().equalsIgnoreCase(companyName)) {
                            preferences.edit().putString("isResponderPartner", companiesModelsList.get(i).getIsResponderPartner()).apply();
                            preferences.edit().putString("company_image", companiesModelsList.get(i).getCompanyImage()).apply();
                            Log.d(TAG, "isResponderPartner: " + companiesModelsList.get(i).getIsResponderPartner());
                            // spinner position 0 is the hint entry
                            companySpinner.setSelection(i + 1);
                            break;
                        } else if (companiesModelsList.get(i).getCompanyName().equalsIgnoreCase("Other")) {
                            preferences.edit().putString("isResponderPartner", "0").apply();
                            preferences.edit().putString("company_image", companiesModelsList.get(i).getCompanyImage()).apply();
                        }
                    }
                }
            } else {
                preferences.edit().putString("isResponderPartner", "0").apply();
                preferences.edit().putString("company_image", "").apply();
            }
        } else {
            preferences.edit().putString("isResponderPartner", "0").apply();
            preferences.edit().putString("company_image", "").apply();
        }
    }


}
