/*
 * Collects a crime report (crime type, actual or suspicious, witnessed or not, a description,
 * date, time, location and an optional cropped photo) and posts it to the backend as an encrypted
 * multipart request. onCreate builds the views, a map dialog with place autocomplete, and the date
 * and time pickers. Radio, spinner and checkbox listeners keep the report fields (type,
 * actualCrimeInt, witnessed_int, privacy_int, time_set, date) current as the user edits. The
 * location ends up in lat_ and log_ from the GPS row, a place search, a map tap or the my-location
 * button. Submit runs validate and then UploadDataToURl, which writes the photo bitmap to a cache
 * file, sends the field values as an encrypted token and, on success, shows a dialog that closes
 * the screen.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.talrolor.panic.statewide.AlertDialogManager;
import net.talrolor.panic.statewide.ConnectionDetector;
import net.talrolor.panic.statewide.Connectivity;
import net.talrolor.panic.statewide.GPSLocationService;
import net.talrolor.panic.statewide.GooglePlaceAPI.DownloadLatLongAsync;
import net.talrolor.panic.statewide.GooglePlaceAPI.GetAddressAsyncTask;
import net.talrolor.panic.statewide.GooglePlaceAPI.PlacesAutoCompleteAdapter;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.crop.Crop;
import net.talrolor.panic.statewide.image.MultipartUtility;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for reporting detailed crime to backend
 */

public class ReportActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, RadioGroup.OnCheckedChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DownloadLatLongAsync.OnGeocodeComplete {

    /**
     * Request and result codes that onActivityResult matches for the cropper started by
     * capture_image. A RESULT_ERROR result shows the crop error instead of loading an image.
     */
    private static final int REQUEST_CODE_CROP_PHOTO = 203;
    private static final int RESULT_ERROR = 204;
    public String photo_url;
    SimpleDateFormat dateFormat;
    SimpleDateFormat timeformat;
    ConnectionDetector connectionDetector;
    FragmentManager myFragmentManager;
    SupportMapFragment mySupportMapFragment;
    TextView textTitle, timeText, locationText, okButton, dateText, text_details, mapLocationText, cancelButton;
    RadioGroup radioCrimeGroup, radioWitnessedGroup;
    RadioButton radioButtonActual, radioButtonSucpicious, radioButtonWitnessed, radioButtonSomeone;
    Button submitData;
    ImageView imageView;
    SimpleDateFormat timeDateFormat;
    private Context context;
    File mediaFile;
    Spinner spinnerTypeCrime;
    EditText editTypeDetail; GoogleMap map;
    Handler handler;
    Connectivity connectivity;
    CheckBox checkBoxPrivacy;
    /**
     * Calendar taken when the activity is created. It seeds the date picker's initial day, and
     * onDateSet overwrites its year, month and day with the chosen day.
     */
    final Calendar c = Calendar.getInstance();
    /**
     * Map dialog built once by dialogMap and reused by every location_picker call, so its views
     * and listeners persist between openings.
     */
    Dialog dialog = null; boolean check1 = true;
    /**
     * actualCrimeInt is 1 for an actual crime and 0 for a suspicious one. It starts at 0 and only
     * onCheckedChanged sets it.
     */
    String lat_log = ""; int actualCrimeInt;
    /**
     * Each is 1 when the privacy box is checked or the witnessed option is chosen, otherwise 0.
     * Both are sent as strings in the report JSON.
     */
    int privacy_int = 0, witnessed_int = 0;
    /**
     * type holds the text of the selected spinner entry. validate reads description from the
     * detail field, so the upload sends exactly the text that was validated.
     */
    String type = "", description = ""; private ProgressBar progressBarSmall;
    EditText searchBarEt; private int RESULT_LOAD_IMAGE = 1001;
    /**
     * time is the HH:mm moment captured by timeCurrent and caps times picked for today. time_set
     * is the HH:mm:ss value sent in the report. date is the dd-MM-yyyy day that is shown and that
     * the time picker compares against.
     */
    String time = "", time_set = "", date = "";
    private String provider;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    private GPSLocationService gpsLocationService;

    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    private String filePath;

    /**
     * Bitmap taken from imageView once Picasso finishes loading. UploadDataToURl compresses this
     * bitmap into the file it uploads, so it must be set whenever photoTaken is true.
     */
    private Bitmap photo;
    private String photoUrl;
    /**
     * URI of the cropped image. It is saved across recreation and reloaded in onResume, which
     * rebuilds photo from it.
     */
    private Uri mImageCaptureUri;
    private String originalFilePath;
    private String thumbnailFilePath;
    private String thumbnailSmallFilePath;
    /**
     * Set when a crop succeeds or an image finishes loading. It decides whether the upload writes,
     * attaches and afterwards deletes the photo file.
     */
    private boolean photoTaken;
    private DatePickerDialog dpd;
    /**
     * While true, each map tap stores the tapped point as the report location and starts a reverse
     * geocode.
     */
    boolean check_location = true;
    /**
     * lat_ and log_ both being 0 is taken as "no location chosen" by validate and location_picker.
     * They are set from the GPS button, from a place search, a map tap or the my-location button.
     */
    private double lat_, log_;
    private double altitude;
    private float accuracy;
    private TextView textview_privacy;
    private TimePickerDialog tpd;
    private LinearLayout llByGps, llByMap;
    private ProgressBar progressBarOnSubmit = null;
    private int chooserType; private File mediaStorageDir;
    private ImageView imageViewThumbSmall; private UiSettings mapUiSettings;
    private ImageView imageViewThumbnail; private String imeiNo = null;
    int REQUEST_CAMERA = 0, SELECT_FILE = 1; private SupportMapFragment fragment;
    boolean my_location_boolean = true;
    private AutoCompleteTextView autoCompleteTextView;
    private PlacesAutoCompleteAdapter autoCompleteAdapter;
    private String TAG = ReportActivity.class.getSimpleName(); Handler mThreadHandler;
    private boolean isActivityResultOver = false;
    GoogleApiClient mGoogleApiClient; HandlerThread mHandlerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything inside this block runs only when Constants.APP_SECURITY_ID is not empty. The
        // picker and click setup after the block runs either way.
        if (!(Constants.APP_SECURITY_ID.equals(""))) {
            getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar_activity);
            setContentView(R.layout.report_activity);
            context = this;

            // The IMEI is read once here and sent with each upload. It is an empty string when
            // READ_PHONE_STATE is not granted.
            imeiNo = getIMEI();
            //noinspection deprecation
            handler = new Handler();
            // initialize shared preferences
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // initialize GPS location service
            gpsLocationService = new GPSLocationService(this);
            // The returned location is ignored here. isLocationAvailable and the my-location
            // button call getLocation again when they need a fix.
            gpsLocationService.getLocation();

            // initializeUi reads the stored privacy choice, so it must run after preferences is
            // assigned above.
            initializeUi();

            // dialogMap, called below, uses connectionDetector, so the detector has to exist
            // first.
            connectionDetector = new ConnectionDetector(getApplicationContext());
            textTitle.setVisibility(View.VISIBLE);
            textTitle.setTextColor(ContextCompat.getColor(this, R.color.header_bar_report));
            textTitle.setText(getResources().getString(R.string.report_activity_txt));
            llByGps.setOnClickListener(this);
            llByMap.setOnClickListener(this);
            submitData.setOnClickListener(this);
            dialogMap();
            // timeCurrent also creates the HH:mm and HH:mm:ss formats and sets mHour and mMinute.
            // The time picker built after this block reads all of them, so it must run first.
            // dateCurrent likewise creates dateFormat, which both pickers use.
            timeCurrent();
            dateCurrent();
            // Each listener is attached before its default button is checked, so the checks go
            // through onCheckedChanged and leave actualCrimeInt and witnessed_int at 0.
            radioCrimeGroup.setOnCheckedChangeListener(this);
            radioButtonSucpicious.setChecked(true);
            radioWitnessedGroup.setOnCheckedChangeListener(this);
            radioButtonSomeone.setChecked(true);
            // Entry 0 of this array is the placeholder that validate treats as no crime type
            // chosen.
            String[] stringArray = getResources().getStringArray(R.array.type_crime_arrays);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringArray);
            spinnerTypeCrime.setAdapter(adapter);
            spinnerTypeCrime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spinnerTypeCrime.setSelection(position);
                    // type always holds the text of the entry currently shown in the spinner.
                    type = (String) spinnerTypeCrime.getSelectedItem();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            checkBoxPrivacy.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle stores the new state under checkBoxPrivacy, which initializeUi
                    // reads back on the next launch, and mirrors it in privacy_int.
                    editor = preferences.edit();
                    if (checkBoxPrivacy.isChecked()) {
                        editor.putBoolean("checkBoxPrivacy", checkBoxPrivacy.isChecked());
                        privacy_int = 1;
                    } else {
                        editor.putBoolean("checkBoxPrivacy", checkBoxPrivacy.isChecked());
                        privacy_int = 0;
                    }
                    editor.apply();
                }
            });
        }

        // The date dialog opens on the creation day. mHour and mMinute, used by the time dialog,
        // come from timeCurrent.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // The last argument, false, gives the time dialog a 12-hour clock. The listener converts
        // the pick into HH:mm and HH:mm:ss strings itself.
        tpd = new TimePickerDialog(this, new android.app.TimePickerDialog.OnTimeSetListener() {
            // This c shadows the activity's c, so it only carries the picked hour and minute. c1
            // stays at the moment the listener was created and stands for today in the comparison
            // below. For example, if date holds yesterday, date1 differs from it and any time is
            // accepted.
            Calendar c = Calendar.getInstance();
            Calendar c1 = Calendar.getInstance();
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minutes);
                String value = timeDateFormat.format(c.getTime());
                String date1;
                String date2;
                date1 = dateFormat.format(c1.getTime());  //Current Date
                date2 = date;       //Selected Date before Confirmation
                Log.e("date compaib", "d1" + date1 + "/ d" + date2);
                // On an earlier day (later ones cannot be picked) any time is accepted.
                // On today the picked "HH:mm" must not be later than the time captured by
                // timeCurrent. Both strings are zero-padded 24-hour values, so string order
                // matches clock order: "09:30" sorts before "14:05". time_set gets the same moment
                // with seconds, because that is the format sent in the report.
                if (!date1.equals(date2)) {
                    value = timeDateFormat.format(c.getTime());
                    time_set = timeformat.format(c.getTime());
                    timeText.setText(value);
                } else if (time.compareTo(value) >= 0) {
                    value = timeDateFormat.format(c.getTime());
                    time_set = timeformat.format(c.getTime());
                    timeText.setText(value);
                } else {
                    Toast.makeText(ReportActivity.this, "Please select time below current time.", Toast.LENGTH_LONG).show();
                }
            }
        }, mHour, mMinute, false);
        // onDateSet updates only date and its label. time_set keeps its earlier value, so a time
        // picked before changing the day still goes into the report.
        dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int yearSelected, int monthOfYear, int dayOfMonth) {
                c.set(Calendar.YEAR, yearSelected);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The result uses the same dd-MM-yyyy pattern as date1 in the time listener, which
                // is what makes the equality check there work.
                date = dateFormat.format(c.getTime());
                dateText.setText(date);
            }
        }, mYear, mMonth, mDay);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker();
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker();
            }

        });
        // Makes links inside the privacy text tappable.
        textview_privacy.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Looks up the views shared across the activity. It must run after setContentView, and after
     * preferences is set because it restores the checkbox.
     */
    private void initializeUi() {
        progressBarOnSubmit = (ProgressBar) findViewById(R.id.prog_bar_on_submit);
        textTitle = (TextView) findViewById(R.id.ab_title);
        timeText = (TextView) findViewById(R.id.time_text);
        radioCrimeGroup = (RadioGroup) findViewById(R.id.radio_group_actual);
        radioButtonActual = (RadioButton) findViewById(R.id.radio_button_actual);
        radioButtonSucpicious = (RadioButton) findViewById(R.id.radio_button_suspicious);
        checkBoxPrivacy = (CheckBox) findViewById(R.id.check_box_privacy);
        textview_privacy = (TextView) findViewById(R.id.privacy_textview);
        // Defaults to checked when no choice has been stored yet. This runs before the change
        // listener is attached, so privacy_int is set here as well.
        checkBoxPrivacy.setChecked(preferences.getBoolean("checkBoxPrivacy", true));
        privacy_int = checkBoxPrivacy.isChecked() ? 1 : 0;
        radioWitnessedGroup = (RadioGroup) findViewById(R.id.radio_group_witnessed);
        radioButtonWitnessed = (RadioButton) findViewById(R.id.radio_button_witnessed);
        radioButtonSomeone = (RadioButton) findViewById(R.id.radio_button_someone);
        progressBarSmall = (ProgressBar) findViewById(R.id.progressBarSmall);
        spinnerTypeCrime = (Spinner) findViewById(R.id.spinner_type_crime);
        editTypeDetail = (EditText) findViewById(R.id.edit_type_detail);
        dateText = (TextView) findViewById(R.id.date_text);
        imageView = (ImageView) findViewById(R.id.image_view);
        locationText = (TextView) findViewById(R.id.location_text);
        mapLocationText = (TextView) findViewById(R.id.map_location_text);
        submitData = (Button) findViewById(R.id.submit_data);
        llByGps = (LinearLayout) findViewById(R.id.ll_location_by_gps);
        llByMap = (LinearLayout) findViewById(R.id.ll_location_by_map);

    }

    /**
     * Current time
     ***/
    public void timeCurrent() {
        // Captures the present once. At 14:05:09 this gives time "14:05" and time_set "14:05:09".
        // time is not refreshed later, so the time picker's check against "now" uses this moment.
        Calendar now = Calendar.getInstance();
        timeDateFormat = new SimpleDateFormat("HH:mm");
        timeformat = new SimpleDateFormat("HH:mm:ss");
        time = timeDateFormat.format(now.getTime());
        time_set = timeformat.format(now.getTime());
        mHour = now.get(Calendar.HOUR_OF_DAY);
        mMinute = now.get(Calendar.MINUTE);
        timeText.setText(time);

    }

    /**
     * Current Date
     **/

    public void dateCurrent() {
        Calendar now = Calendar.getInstance();
        // The time picker compares date1 with date as strings, so this pattern and the one used in
        // onDateSet must stay identical.
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        date = dateFormat.format(now.getTime());
        dateText.setText(dateFormat.format(now.getTime()));
    }

    /**
     * Checks the fields in a fixed order and returns false at the first failure after marking that
     * view with an error; the crime type check also shows a toast. As a side effect it captures
     * description for the upload.
     */
    private boolean validate() {
        description = editTypeDetail.getText().toString();

        // Position 0 is the placeholder. The selected view can be cast to TextView because the
        // adapter uses simple_spinner_item rows.
        if (spinnerTypeCrime.getSelectedItemPosition() == 0) {
            TextView errorText = (TextView) spinnerTypeCrime.getSelectedView();
            Toast.makeText(context, getResources().getString(R.string.select_crime_type_txt), Toast.LENGTH_SHORT).show();
            errorText.setError(getResources().getString(R.string.select_crime_type_txt));

            return false;
        } else if (description.length() == 0) {

            editTypeDetail.setError(getResources().getString(R.string.type_of_crime_detail_req));
            focusOnView(editTypeDetail);
            return false;
        } else if (lat_ == 0 && log_ == 0) {
            locationText.setError("Please Select Location");
            focusOnView(findViewById(R.id.locationTV));
            return false;
        } else if (!checkBoxPrivacy.isChecked()) {
            checkBoxPrivacy.setError("Please select the Privacy and Terms of use");
            return false;
        }
        return true;

    }

    /**
     * initialise the map and add pin on map
     **/
    public void dialogMap() {

        // The dialog and its views are created once. location_picker only shows the dialog and
        // rewires OK and Cancel.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.report_map_dialog);

        okButton = (TextView) dialog.findViewById(R.id.ok);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        autoCompleteTextView = (AutoCompleteTextView) dialog.findViewById(R.id.autoCompleteTextView);

        // Place suggestions are attached only if the device is online at this moment; offline, the
        // field gets no adapter and no worker thread.
        if (connectionDetector.isConnectingToInternet()) {
            autoCompleteAdapter = new PlacesAutoCompleteAdapter(getApplicationContext(), R.layout.autocomplete_list_item);
            autoCompleteTextView.setAdapter(autoCompleteAdapter);

            // The worker thread and its handler exist only if the device was online when dialogMap
            // ran. onDestroy and the search field's listeners check for null for that reason.
            if (mThreadHandler == null) {
                mHandlerThread = new HandlerThread("MainActivity", Process.THREAD_PRIORITY_BACKGROUND);
                mHandlerThread.start();
                // Runs on the worker thread's looper. Message 1 means autocomplete has filled
                // resultList, and the handling moves to the UI thread because adapter
                // notifications must run there.
                mThreadHandler = new Handler(mHandlerThread.getLooper()) {

                    @Override
                    public void handleMessage(final Message msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (msg.what == 1) {
                                    ArrayList<String> resultList = autoCompleteAdapter.resultList;
                                    try {

                                        // A non-empty list refreshes the dropdown; a null or empty
                                        // one invalidates it.
                                        if (resultList != null && resultList.size() > 0) {
                                            autoCompleteAdapter.notifyDataSetChanged();
                                        } else {
                                            autoCompleteAdapter.notifyDataSetInvalidated();
                                        }
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                };
            }
        }

        // The keyboard's search action geocodes the typed text, and the result reaches lat_ and
        // log_ through onGeocodeComplete. The action is consumed even when offline, so nothing
        // else handles it.
        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (connectionDetector.isConnectingToInternet()) {
                        new DownloadLatLongAsync(ReportActivity.this, map).execute(v.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        // Picking a suggestion geocodes that suggestion's text in the same way.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = (String) parent.getItemAtPosition(position);
                if(connectionDetector.isConnectingToInternet()) {
                    new DownloadLatLongAsync(ReportActivity.this, map).execute(str);
                }
            }
        });
        // onTextChanged and afterTextChanged both fire for each edit, and each clears the worker's
        // queue before posting. At most one lookup is therefore pending, and it runs 500 ms after
        // the last keystroke, so typing five letters quickly gives one lookup for the full text.
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String value = s.toString();
                if (mThreadHandler != null && connectionDetector.isConnectingToInternet()) {
                    mThreadHandler.removeCallbacksAndMessages(null);
                    mThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the worker thread, which keeps the network lookup off
                            // the UI thread. Message 1 is sent only for a non-empty result.
                            autoCompleteAdapter.resultList = autoCompleteAdapter.mPlaceAPI.autocomplete(context, value);
                            if (autoCompleteAdapter.resultList.size()>0) {
                                mThreadHandler.sendEmptyMessage(1);
                            }
                        }
                    }, 500);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                final String value = s.toString();
                if (mThreadHandler != null && connectionDetector.isConnectingToInternet()) {
                    mThreadHandler.removeCallbacksAndMessages(null);
                    mThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoCompleteAdapter.resultList = autoCompleteAdapter.mPlaceAPI.autocomplete(context, value);
                            if (autoCompleteAdapter.resultList.size() > 0) {
                                mThreadHandler.sendEmptyMessage(1);
                            }
                        }
                    }, 500);
                }
            }
        });
        // getMapAsync calls onMapReady later, so map is null until then. The search listeners
        // above read map only when they fire.
        myFragmentManager = getSupportFragmentManager();
        mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_id);
        mySupportMapFragment.getMapAsync(this);

    }

    /**
     * Time picker dailog
     **/

    public void timePicker() {
        Log.e("timePicker", "-------");
        tpd.show();
    }

    /**
     * Date picker dailog
     **/

    public void datePicker() {
        Log.e("datePicker", "-------");
        // The upper bound is reset to the present on every opening, so days after today cannot be
        // chosen even if the screen stays open past midnight.
        dpd.getDatePicker().setMaxDate(new Date().getTime());
        dpd.show();
    }

    /**
     * Fills lat_, log_, accuracy, altitude and provider from the GPS service when the device is
     * online, a provider is enabled and a fix is available. Each failing branch hides the small
     * progress bar and shows a toast. On success the GPS label is coloured and the map label is
     * set to white, marking GPS as the chosen source.
     */
    private void isLocationAvailable() {
        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            Location lastKnownLocation = gpsLocationService.getLocation();
            if (isGpsEnabled()) {
                // A latitude of exactly 0.0 is treated the same as having no fix.
                if (lastKnownLocation != null && lastKnownLocation.getLatitude() != 0.0) {
                    lat_ = lastKnownLocation.getLatitude();
                    log_ = lastKnownLocation.getLongitude();
                    accuracy = lastKnownLocation.getAccuracy();
                    altitude = lastKnownLocation.getAltitude();
                    provider = lastKnownLocation.getProvider();
                    String locationAvailabilityDetails = "Latitude: "+lat_ + "\nLongitude: "+log_+"\nAltitude: "+altitude+"\nAccuracy: "+accuracy+"\nProvider: "+provider+"\n";
                    Log.d(TAG, "isLocationAvailable:"+locationAvailabilityDetails);
                    progressBarSmall.setVisibility(View.GONE);
                    locationText.setVisibility(View.VISIBLE);
                    mapLocationText.setTextColor(ContextCompat.getColor(this, R.color.white));
                    locationText.setTextColor(ContextCompat.getColor(this, R.color.header_bar_report));
                } else {
                    progressBarSmall.setVisibility(View.GONE);
                    Toast.makeText(ReportActivity.this, "Please try again!", Toast.LENGTH_SHORT).show();
                }
            } else {
                progressBarSmall.setVisibility(View.GONE);
                Toast.makeText(ReportActivity.this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
            }

        } else {
            progressBarSmall.setVisibility(View.GONE);
            locationText.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Open map on click for choosing location
     **/

    public void location_picker() {


        // The dialog is shown first. If both coordinates are non-zero, the camera moves to the
        // current point at zoom 4; otherwise a GPS lookup is tried to fill them. For example,
        // (0.0, 30.2) takes the GPS path.
        if (dialog != null) {
            dialog.show();
        }
        if (lat_ != 0.0 && log_ != 0.0) {
            LatLng latLng = new LatLng(lat_, log_);
            // The marker is added without clearing the map, so earlier markers stay until the next
            // tap or my-location press clears it.
            map.addMarker(new MarkerOptions().position(latLng));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4));
        } else {
            isLocationAvailable();
        }

        // Both listeners are set again on each call. OK marks the map as the chosen source by
        // swapping label colours. Neither button changes lat_ or log_, because taps inside the
        // dialog have already stored them, so Cancel keeps the tapped point.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    mapLocationText.setTextColor(ContextCompat.getColor(ReportActivity.this, R.color.header_bar_report));
                    locationText.setTextColor(ContextCompat.getColor(ReportActivity.this, R.color.white));
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Get path
     **/
    public String getPath(Uri uri, Activity activity) {
        // Reads the file path column for a media URI. The activity manages the cursor's lifetime,
        // so it is not closed here. The method returns an empty string, never null, when the
        // cursor is null, the value is null or reading fails.
        Cursor cursor = activity.managedQuery(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            try {
                path = cursor.getString(column_index);
            } catch (Exception e) {
                e.printStackTrace();
                path = "";
            }
        }
        if (path == null) {
            path = "";
        }
        return path;
    }

    /**
     * Requests focus on the view and scrolls to it
     **/

    private final void focusOnView(final View view) {
        // validate uses this to bring the user to the field that failed.
        view.requestFocus();
        view.scrollTo(0, view.getTop());
    }

    public void capture_image(View view) {
        // A null source lets the cropper offer its own image picker, with a square 1:1 crop and
        // guidelines shown while touching. The result is read in onActivityResult under
        // REQUEST_CODE_CROP_PHOTO.
        CropImage.activity(null)
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setAspectRatio(1, 1)
                .start(this);
    }

    private void beginCrop(Uri source) {
        // Crops source into a file named cropped in the cache directory with a square frame.
        // handleCrop reads the outcome.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // On success the photo is marked as taken and shown. Result code 404 shows the crop error
        // message. Any other code, such as a cancel, changes nothing.
        if (resultCode == RESULT_OK) {
            photoTaken = true;
            mImageCaptureUri = Crop.getOutput(result);
            loadImage(imageView, mImageCaptureUri);
        } else if (resultCode == 404) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * results through intents
     **/

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // After request 20001 returns with both location providers still off, the progress bar is
        // hidden and both location labels are set to white, so neither source looks chosen.
        if (requestCode == 20001) {
            if (!isGpsEnabled()) {
                progressBarSmall.setVisibility(View.GONE);
                locationText.setVisibility(View.VISIBLE);
                mapLocationText.setTextColor(ContextCompat.getColor(this, R.color.white));
                locationText.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }

        // Crop results arrive with RESULT_OK on success or RESULT_ERROR on failure. Other result
        // codes, such as a cancel, are ignored.
        if (resultCode == RESULT_OK || resultCode == RESULT_ERROR) {
            Log.i(TAG, "OnActivityResult");
            Log.i(TAG, "File Path : " + filePath);
            Log.i(TAG, "Chooser Type: " + chooserType);

            if (requestCode == REQUEST_CODE_CROP_PHOTO) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    // The new URI replaces any earlier photo. loadImage sets photo and photoTaken
                    // once Picasso has drawn the image.
                    mImageCaptureUri = result.getUri();
                    loadImage(imageView, mImageCaptureUri);
                    Log.d(TAG, "onActivityResult: Cropping Successful");
                } else if (resultCode == RESULT_ERROR) {
                    Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void chooseImage() {
    }

    private void takePicture() {
    }

    private void selectImage() {
        // Choices are matched by their text below, so renaming an entry here also requires
        // changing the matching comparison.
        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this);
        builder.setTitle("Add Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    takePicture();
                } else if (items[item].equals("Choose from Gallery")) {
                    chooseImage();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void reinitializeImageChooser() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the image URI and some flags and paths are saved; the bitmap in photo is not, and
        // onResume rebuilds it from mImageCaptureUri.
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
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // The system calls this method only when there is saved state, so the bundle is non-null
        // here.
        mImageCaptureUri = savedInstanceState.getParcelable("uri");
        photoTaken = savedInstanceState.getBoolean("photoTaken");
        // Restore state members from saved instance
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

        // populateData loads thumbnailFilePath, which is restored only together with this flag.
        if (isActivityResultOver) {
            populateData();
        }
    }

    private void populateData() {
        Log.i(TAG, "Populating Data");

        loadImage(imageView, Uri.parse(thumbnailFilePath));
    }

    /**
     * Loads path into the given view, scaled to fit. On success the bitmap is read from the
     * activity's imageView field rather than the parameter, so photo always matches the main
     * preview. The cast works because the drawable Picasso sets is a BitmapDrawable.
     */
    private void loadImage(ImageView imageView, final Uri path) {
        Picasso.with(this)
                .load(path)
                .fit()
                .placeholder(R.drawable.notavailable)
                .centerInside()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e(TAG, "Picasso Success Loading Thumbnail - " + String.valueOf(path));
                        photoTaken = true;
                        photo = ((BitmapDrawable) ReportActivity.this.imageView.getDrawable()).getBitmap();
                        Log.i(TAG, "Picasso Success Loading Thumbnail - " + String.valueOf(path));
                    }

                    @Override
                    public void onError() {
                        Log.e(TAG, "Picasso Error Loading Thumbnail Small - " + String.valueOf(path));
                    }
                });
    }

    /**
     * Decodes f downsampled so that both sides stay at or above 200 px where possible, then
     * rotates it by its EXIF orientation. It returns null when the file is missing or cannot be
     * read.
     */
    private Bitmap decodeMyFile(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the dimensions into o and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);


            //The new size we want to scale to
            final int REQUIRED_SIZE = 200;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // scale doubles while halving both sides keeps them at 200 or more. For 1600x1200 that
            // gives 800x600 (scale 2) and 400x300 (scale 4), then stops because 150 < 200, so
            // scale is 4. The scale > 8 test caps it at 16.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE || scale > 8)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            //rotate
            Matrix matrix = new Matrix();

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize makes the decoder keep one pixel in scale along each side, so a scale
            // of 4 reads about a sixteenth of the pixels.
            o2.inSampleSize = scale;
            ExifInterface exif = new ExifInterface(f.toString());
            int toRotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            Bitmap decoded;
            // EXIF orientation values 6, 8 and 3 mean the stored image must be turned 90, 270 and
            // 180 degrees. Any other value is decoded unrotated.
            switch (toRotate) {
                case 6:
                    matrix.postRotate(90);
                    decoded = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    return (Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true));
                case 8:
                    matrix.postRotate(270);
                    decoded = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    return (Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true));
                case 3:
                    matrix.postRotate(180);
                    decoded = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    return (Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true));
                default:
                    matrix.postRotate(0);
                    decoded = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    return (Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true));
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the saved crop after recreation or when returning to the screen, which also
        // refreshes photo for the upload.
        if(mImageCaptureUri!=null){
            loadImage(imageView, mImageCaptureUri);
        }
        // Any exception from connecting the API client is swallowed, so resuming never fails here;
        // onStop does the same for disconnecting.
        try {
            mGoogleApiClient.connect();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This only warns when offline. Submit and the GPS row each check connectivity again
        // before acting.
        connectivity = new Connectivity(this);
        if (!connectivity.isAvailable()) {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the report, with the photo if one was taken
     **/

    public class UploadDataToURl extends AsyncTask<Context, Integer, Boolean> {

        MultipartUtility multipartUtility;
        private Uri imageToSendUri;
        /**
         * Shadows the activity's dateText view and holds that label's text, read on the UI thread
         * before the background work starts.
         */
        String dateText;
        /**
         * Server error text. It stays null when the request or the parsing fails, which
         * onPostExecute uses to choose between a toast and a dialog.
         */
        String message;

        @Override
        protected void onPreExecute() {
            progressBarOnSubmit.setVisibility(View.VISIBLE);
            dateText = ReportActivity.this.dateText.getText().toString();
            String location = getCacheDir().getAbsolutePath();
            FileOutputStream out = null;
            try {

                // The file is opened, and so created or emptied, even when there is no photo. Only
                // with photoTaken is the bitmap written and imageToSendUri set.
                out = new FileOutputStream(location + "/myBitamp.png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (photoTaken) {
                // PNG is lossless, so the quality value 80 has no effect on the output.
                photo.compress(Bitmap.CompressFormat.PNG, 80, out);
                imageToSendUri = Uri.parse(location + "/myBitamp.png");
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
            Boolean isReportOver = false;
            try {
                // IO errors while opening or finishing the request jump to the outer catch blocks,
                // leaving isReportOver false and message null.
                multipartUtility = new MultipartUtility(Constants.ADD_CRIMES_URL, "UTF-8");

                if (photoTaken) {
                    try {
                        /** ADDING PHOTO TO MULTIPART BODY**/
                        multipartUtility.addFilePart("file", new File(imageToSendUri.getPath()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }
                // Every value is put as a string. The time is the HH:mm:ss time_set and the date
                // is the dd-MM-yyyy label text.
                JSONObject json = new JSONObject();

                try {
                    json.put("actual", "" + actualCrimeInt);

                    json.put("witnessed", "" + witnessed_int);
                    json.put("privacy", "" + privacy_int);
                    json.put("time", time_set);
                    // is_show_alert is the inverse of PressButton.isAddAlert: "0" when it is true
                    // and "1" otherwise.
                    String show_alert = (PressButton.isAddAlert) ? "0" : "1";
                    json.put("is_show_alert", show_alert);
                    json.put("type", type);
                    json.put("description", description);
                    json.put("imei", imeiNo);
                    json.put("lat", "" + lat_);
                    json.put("lng", "" + log_);
                    json.put("date", dateText);
                    json.put("security_company_name", preferences.getString("company_name", ""));

                    Log.e(TAG, "is_show_alert: "+show_alert);
                    Log.e("imei no : ", "" + imeiNo);
                    Log.e(TAG, "doInBackground: lat_" + lat_ + " lng_" + log_);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsonToSend = json.toString();
                Log.e(TAG, "doInBackground:AddCrime " + jsonToSend);
                // The whole JSON goes into one encrypted and encoded form field named token, sent
                // alongside the optional file part.
                String reply1 = new AESBase64Wrapper().encryptAndEncode(jsonToSend);
                multipartUtility.addFormField("token", reply1);
                String responseMultiPart = multipartUtility.finish();
                Log.e("UPloadTask", "doInBackground: " + responseMultiPart);
                // If decryption throws, the raw response string is parsed as it is.
                try {
                    responseMultiPart = new AESBase64Wrapper().decodeAndDecrypt(responseMultiPart);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "doInBackground:AddCrime Response " + responseMultiPart);

                JSONObject response;
                try {
                    // Success requires data.success to equal 1; otherwise data.error is kept in
                    // message. A response that is not in this JSON shape leaves the result false
                    // and message null.
                    response = new JSONObject(responseMultiPart);
                    JSONObject data = response.getJSONObject("data");
                    int success = data.getInt("success");
                    if(success==1){
                        isReportOver = true;
                    } else {
                        message = data.getString("error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return isReportOver;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after every upload attempt, whatever its outcome.
            progressBarOnSubmit.setVisibility(View.INVISIBLE);
            // The temp PNG is deleted after each attempt that had a photo, so a retry writes it
            // again from photo.
            if (photoTaken) {
                File fdelete = new File(imageToSendUri.getPath());
                fdelete.delete();
            }
            if(result){
                // The screen is closed only from this dialog's OK button.
                new AlertDialog.Builder(ReportActivity.this).setMessage(getString(R.string.thankyou_crime_alert))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            } else {
                // A server-side error shows the fixed user_deleted_text message, not the text held
                // in message.
                if (message== null) {
                    Toast.makeText(ReportActivity.this, "Please try again", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(ReportActivity.this, null, getString(R.string.user_deleted_text), false);
                }
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the submit button and the two location rows, all registered in onCreate.
        switch (v.getId()) {
            case R.id.submit_data:
                // The upload starts only when validate passes and a connection is available. Each
                // press that passes both checks starts a new task.
                if (validate()) {

                    connectivity = new Connectivity(this);
                    if (connectivity.isAvailable()) {
                        new UploadDataToURl().execute();
                    } else {
                        Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.ll_location_by_gps:
                // The label is hidden while the lookup runs, and isLocationAvailable hides the
                // progress bar again in every branch.
                progressBarSmall.setVisibility(View.VISIBLE);
                locationText.setVisibility(View.GONE);
                isLocationAvailable();
                break;
            case R.id.ll_location_by_map:
                location_picker();


                break;
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. A provider whose check
     * throws counts as disabled.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (lm != null) {
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (lm != null) {
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (gps_enabled || network_enabled) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Take imei value...
     */

    private String getIMEI() {
        // Returns an empty string without READ_PHONE_STATE; otherwise it returns getDeviceId's
        // value, which goes into the report as imei.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";

        }

        String imeiNo = telephonyManager.getDeviceId();
        return imeiNo;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_button_actual:
                actualCrimeInt = 1;
                break;
            case R.id.radio_button_suspicious:
                actualCrimeInt = 0;
                break;


            case R.id.radio_button_witnessed:
                witnessed_int = 1;
                break;
            case R.id.radio_button_someone:
                witnessed_int = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public void onGeocodeComplete(Double latitude, Double longitude) {
        Log.e(TAG, "onGeocodeComplete: Latitude: "+latitude + " Longitude: "+ longitude);
        lat_ = latitude;
        log_ = longitude;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
        if (status == ConnectionResult.SUCCESS) {
            if (map != null) {

                // Initialize UI Elements
                mapUiSettings = map.getUiSettings();
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setCompassEnabled(false);
                mapUiSettings.setMyLocationButtonEnabled(true);

                // The my-location layer needs a location permission; the listeners below are set
                // either way.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
            }

        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 10).show();
        }

        if (map != null) {
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Each tap replaces the previous marker and zooms to level 16 on the tapped
                    // point.
                    map.clear();
                    map.addMarker(new MarkerOptions().position(latLng));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                    if (check_location) {
                        // The round trip through a string keeps the value unchanged, so 12.5 stays
                        // 12.5.
                        lat_ = Double.parseDouble(latLng.latitude + "");
                        log_ = Double.parseDouble(latLng.longitude + "");
                        if (connectionDetector.isConnectingToInternet()) {
                            GetAddressAsyncTask getAddressAsyncTask = new GetAddressAsyncTask(ReportActivity.this, autoCompleteTextView);
                            // Reverse-geocodes the point into the search field. The request is the
                            // API_ADDRESS prefix followed by "lat,lng", then "&key=" and the map
                            // key.
                            getAddressAsyncTask.execute(getString(R.string.API_ADDRESS) + lat_ + "," + log_ + "&key=" + getString(R.string.mapApiKey));
                        }
                    }

                    map.getMaxZoomLevel();


                }
            });

        }
        if (map != null) {
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // The coordinates come from the GPS service, not from the map's location dot.
                    // A null location leaves lat_, log_ and the map unchanged.
                    Location location = gpsLocationService.getLocation();
                    if (location != null) {
                        lat_ = location.getLatitude();
                        log_ = location.getLongitude();
                        map.clear();
                        map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())));
                        if (connectionDetector.isConnectingToInternet()) {
                            GetAddressAsyncTask getAddressAsyncTask = new GetAddressAsyncTask(ReportActivity.this, autoCompleteTextView);
                            getAddressAsyncTask.execute(getString(R.string.API_ADDRESS) + lat_ + "," + log_ + "&key=" + getString(R.string.mapApiKey));
                        }
                    }
                    // Returning false lets the map carry out its default behaviour of moving the
                    // camera to the user's location.
                    return false;
                }
            });

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending lookups and stops the worker thread; both exist only if dialogMap created
        // them.
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
    }

    /**
     * Callbacks required by the GoogleApiClient interfaces; connection events cause no action
     * here.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
