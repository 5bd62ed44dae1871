/*
 * Shows crime alerts near the user's saved home on a Google map, with one icon per alert type and
 * a blinking red icon for alerts stamped within the last hour. Each start sends an encrypted
 * request for alerts. The decrypted response is parsed with Gson into a Data array, which is kept
 * in dataArray and the static listMapAlerts, and setDetailsMap turns each located entry into a
 * marker. has_markers links each marker id to its alert's index, so a marker tap can fill the
 * bottom panel and the share button can ask for a link to that alert. Blinking runs as
 * self-reposting BlinkMarker tasks on one Handler, gated by blinkingFlag, which onResume sets and
 * onPause clears.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talrolor.panic.statewide.Connectivity;
import net.talrolor.panic.statewide.GPSLocationService;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.beanclass.Data;
import net.talrolor.panic.statewide.beanclass.ItemReport;
import net.talrolor.panic.statewide.beanclass.MapData;
import net.talrolor.panic.statewide.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity Shows Map of Crime Alerts According to Their Type.
 */
public class MapActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener, LocationListener {

    /**
     * Set to this activity in onCreate. isGPSEnable reads the location service through it, so that
     * check can only run after onCreate.
     */
    public Context context;
    /**
     * Null until onMapReady assigns it. The drawing, zoom, refresh and location code call it
     * directly, so each of those paths must run after that callback.
     */
    GoogleMap map;
    private View marker;
    /**
     * userLocMarker is the single current-location marker, replaced on each onLocationChanged.
     * userHomeMarker is drawn from the saved home coordinates in setDetailsMap.
     */
    private Marker userLocMarker, userHomeMarker;
    private ImageView zoom_in, zoom_out, back, myLocation, imageRefresh;
    private ProgressBar progressBar;
    /**
     * imei_no is filled once in onCreate by getIMEI and is null without the phone-state
     * permission. Both requests put it into their encrypted JSON.
     */
    private String imei_no = null, witness;
    private SimpleDateFormat formatter_date, formatter_time;
    /**
     * Alert array from the last successful response. onMapReady redraws it when the response
     * arrived before the map, so it must hold the newest array.
     */
    private Data[] dataArray;
    /**
     * Filled as strings from the last usable fix in isLocationAvailable, together with accuracy,
     * altitude and provider.
     */
    protected String latitude, longitude;
    private double altitude;
    String TAG = MapActivity.class.getSimpleName();
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private UiSettings mapUiSettings;
    private GPSLocationService gpsLocationService;
    private String provider;
    private float accuracy;
    /**
     * Maps each marker id to the index of its alert in listMapAlerts. The home marker is stored
     * with -1, which is no list index. The panel and the share button rely on these indexes
     * matching the current list. Entries are added on each draw and never removed in this class.
     */
    private HashMap<String, Integer> has_markers = new HashMap<>();
    private List<Data> crimeList;
    /**
     * isRefresh guards the refresh button: false while a crime request is being built or is in
     * flight, and true once either listener has run. It starts false, so refresh does nothing
     * until the first fetch ends. check_location becomes true after a successful my-location tap,
     * and from then on onLocationChanged also moves the camera.
     */
    private boolean isRefresh = false, check_location = false;
    private SharedPreferences preferences = null;
    private String latHome, longHome;
    private ExpandableLinearLayout mLayout;
    private ViewHolderItem viewHolderItem = null;
    private Marker mMarker = null;
    private LocationManager locationManager = null;
    private boolean map_try_check = true;
    /**
     * Markers from the latest draw whose alert falls within the last hour. setDetailsMap replaces
     * it with an empty list at the start of each draw, and startBlinking reads it.
     */
    private ArrayList<Marker> blinkingMarkerArrayList = new ArrayList<>();
    /**
     * While true, each BlinkMarker reposts itself after running. onResume sets it, and onPause
     * clears it through stopBlinking.
     */
    private boolean blinkingFlag;
    /**
     * Created with the activity on the main thread, so the blink tasks posted to it run there,
     * where marker calls belong. setDetailsMap removes all of its callbacks before posting new
     * ones.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds between alpha toggles. With 1000, a recent marker is hidden for one second and
     * shown the next, a two-second cycle.
     */
    private int blinkTime = 1000;
    /**
     * Static, so every instance of this activity shares it and it outlives the activity. It holds
     * the alerts behind the current markers in response order, and has_markers indexes into it.
     */
    public static List<Data> listMapAlerts;

    /**
     * Toggles the blinking markers and reschedules itself
     */
    Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            startBlinking();
            // Reposts without checking blinkingFlag. Only removing the handler's callbacks, as
            // setDetailsMap does, ends this chain.
            handler.postDelayed(MapActivity.this.blinkTask, blinkTime);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "oncreate");
        // Without a security id, only a launch from a notification continues. Otherwise the screen
        // closes before any layout, map or views are set up.
        if (Constants.APP_SECURITY_ID.equals("") && !getIntent().hasExtra("isStartedByNotification")) {
            finish();
            return;
        }

        // The layout must be set before initializeUi and setSlideLayoutViews look up their views
        // by id.
        setContentView(R.layout.map_activity);
        // The service is created and asked for a location here. isLocationAvailable and the
        // my-location button later call getLocation on this same instance.
        gpsLocationService = new GPSLocationService(MapActivity.this);
        gpsLocationService.getLocation();
        context = MapActivity.this;
        formatter_date = new SimpleDateFormat("dd-mm-yyyy");
        formatter_time = new SimpleDateFormat("HH:mm");
        initializeUi();
        setSlideLayoutViews();
        // The panel starts closed. Apart from collapsing, it opens only through an info-window
        // tap.
        mLayout.collapse();
        // Default preferences hold the home coordinates under the keys lat and log, and the
        // company name. Both the alert request and setDetailsMap read them.
        preferences = PreferenceManager
                .getDefaultSharedPreferences(MapActivity.this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later, in onMapReady. Until then map is null, and the fetch that onStart
        // sends may finish first, which is why onMapReady redraws dataArray.
        mapFragment.getMapAsync(this);
        eventHandling();
        // Read here, before onStart runs, so that the first request's getParams already sees the
        // device id.
        imei_no = getIMEI();
        // The image-loader singleton must be configured before getInstance is used to show photos
        // in setBottomPanelLayout.
        initImageLoader();
        imageLoader = ImageLoader.getInstance();
        // Panel photos show the placeholder while loading or when the URI is empty, are cached in
        // memory and on disc, and decode as RGB_565, which uses two bytes per pixel instead of
        // four.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.placeholder)
                .showImageForEmptyUri(R.drawable.placeholder)
                .cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * All five buttons share the activity as their listener, and onClick tells them apart by view
     * id.
     */
    private void eventHandling() {
        zoom_in.setOnClickListener(this);
        zoom_out.setOnClickListener(this);
        back.setOnClickListener(this);
        myLocation.setOnClickListener(this);
        imageRefresh.setOnClickListener(this);
    }

    /**
     * Looks up the controls after setContentView. It must run before eventHandling, which sets
     * listeners on these fields.
     */
    private void initializeUi() {
        zoom_in = (ImageView) findViewById(R.id.zoomin);
        zoom_out = (ImageView) findViewById(R.id.zoomout);
        myLocation = (ImageView) findViewById(R.id.my_location);
        back = (ImageView) findViewById(R.id.back);
        imageRefresh = (ImageView) findViewById(R.id.refresh);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mLayout = (ExpandableLinearLayout) findViewById(R.id.dragView);
    }


    /**
     * Binds the bottom panel's views into viewHolderItem, which setBottomPanelLayout fills for the
     * tapped marker. Constructing MyInfoWindowAdapter later points this same field at that
     * adapter's views instead.
     */
    private void setSlideLayoutViews() {
        viewHolderItem = new ViewHolderItem();
        viewHolderItem.first_layout = (RelativeLayout) findViewById(R.id.first_lay);
        viewHolderItem.imageView_info = (ImageView) findViewById(R.id.info_image);
        viewHolderItem.imageShareButton = (ImageView) findViewById(R.id.share_crime_info_window);
        viewHolderItem.tvTitle = (TextView) findViewById(R.id.title);
        viewHolderItem.tvTitle1 = (TextView) findViewById(R.id.title2);
        viewHolderItem.tvSnippet = (TextView) findViewById(R.id.info);
    }

    /**
     * Bottom Panel Layout
     *
     * @param marker
     */
    private void setBottomPanelLayout(final Marker marker) {
        // Called from onMarkerClick for every tapped marker. Title and snippet come from the
        // marker itself. The photo row and share button are shown only for markers found in
        // has_markers, whose value gives the alert index.
        Log.d(TAG, "showBottomPanelLayout: " + marker.getId());
        viewHolderItem.tvTitle.setText(marker.getTitle());
        viewHolderItem.tvSnippet.setText(marker.getSnippet());

        // The home marker's title holds this text. For it the panel collapses and the photo and
        // share button are hidden, because there is no alert to show or share.
        if (marker.getTitle().contains("User's location")) {
            mLayout.collapse();
            viewHolderItem.imageShareButton.setVisibility(View.GONE);
            viewHolderItem.imageView_info.setVisibility(View.GONE);
        }

        // The listener captures this marker. A later tap therefore shares whatever alert
        // has_markers and listMapAlerts hold for its id at that moment.
        viewHolderItem.imageShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (has_markers != null && has_markers.size() != 0) {

                    HashMap<String, String> mapShareParams = new HashMap<String, String>();
                    // Three fields identify the alert to the share service: its crime id, its
                    // database name, and the company name trimmed, or empty when it is absent.
                    mapShareParams.put("crime_id", listMapAlerts.get(has_markers.get(marker.getId())).getCrime_id());
                    mapShareParams.put("dbName", listMapAlerts.get(has_markers.get(marker.getId())).getDbName());
                    mapShareParams.put("security_company_name", listMapAlerts.get(has_markers.get(marker.getId())).getSecurity_company_name() != null ? listMapAlerts.get(has_markers.get(marker.getId())).getSecurity_company_name().trim() : "");
                    getCrimeShareURL(mapShareParams);
                }
            }
        });
        // A null lookup means the marker is not in has_markers, as with the current-location
        // marker, and the photo row is hidden.
        if (has_markers.get(marker.getId()) != null) {
            viewHolderItem.tvTitle1.setVisibility(View.GONE);
            viewHolderItem.first_layout.setVisibility(View.VISIBLE);
            try {
                String markerImg = listMapAlerts.get(has_markers.get(marker.getId())).getPhoto();
                // The photo counts as absent when it is null, empty, or the literal text null in
                // any case. Then the placeholder is shown without any download.
                if (markerImg != null && !markerImg.equalsIgnoreCase("null") && !markerImg.equalsIgnoreCase("")) {
                    Log.d("MarkerImage:", "" + markerImg);

                    // The listener drives the progress bar, showing it when loading starts and
                    // hiding it on completion or failure. The placeholder is set at start so an
                    // earlier alert's photo does not linger.
                    imageLoader.displayImage(markerImg, viewHolderItem.imageView_info, options, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            progressBar.setVisibility(View.VISIBLE);
                            viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                            viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                            viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);
                            // initLayout is called after each change to what the panel shows, here
                            // and in the branches below.
                            mLayout.initLayout();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            progressBar.setVisibility(View.GONE);
                            viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                            viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                            Log.d(TAG, "onLoadingComplete");
                            mLayout.initLayout();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // On failure the placeholder set when loading started stays in place.
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // With no photo, the placeholder is shown and sharing stays available.
                    viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);
                    viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                    viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                    mLayout.initLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            viewHolderItem.first_layout.setVisibility(View.GONE);
        }
    }


    /**
     * True when either the GPS provider or the network provider is enabled. A check that throws
     * counts as disabled, so one failing check does not hide the other.
     */
    private boolean isGPSEnable() {
        LocationManager lm = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Method to track user location
     */
    private void locationTrack() {
        // Called after alerts are drawn. With a usable fix it shows the location-off icon.
        // Otherwise it shows the location icon and stops location updates, and isLocationAvailable
        // will already have shown a toast giving the reason.
        if (isLocationAvailable()) {
            myLocation.setBackgroundResource(R.drawable.action_location_off);
        } else {
            myLocation.setBackgroundResource(R.drawable.action_location);
            gpsLocationService.stopLocationUpdates();
        }
    }

    /**
     * Checks the availability of location
     *
     * @return boolean value
     */
    private boolean isLocationAvailable() {
        // Three checks run in order: network connectivity, an enabled provider, then a fix. Each
        // failure shows its own toast and returns false. On success the fix is copied into the
        // latitude, longitude, accuracy, altitude and provider fields and logged.
        if (new Connectivity(this).isAvailable()) {
            Location location = gpsLocationService.getLocation();
            if (isGPSEnable()) {
                // A null location and a latitude of exactly 0.0 are both treated as having no fix.
                if (location != null && location.getLatitude() != 0.0) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();

                    StringBuilder locationBuilder = new StringBuilder();
                    locationBuilder.append("Latitude: ").append(latitude)
                            .append("\nLongitude: ").append(longitude)
                            .append("\nAltitude: ").append(altitude)
                            .append("\nAccuracy: ").append(accuracy)
                            .append("\nProvider: ").append(provider)
                            .append("\n");
                    Log.d(TAG, "isLocationAvailable:" + locationBuilder.toString());
                    return true;
                } else {
                    Toast.makeText(MapActivity.this, "Please try again!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(MapActivity.this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            Toast.makeText(MapActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
        // Reached only when there is no connection.
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The old current-location marker is removed before the new one is added, so repeated
        // calls leave just one. The location must not be null; the my-location button calls this
        // only after isLocationAvailable has confirmed a fix. The marker's title is not the home
        // title and is not in has_markers, so tapping it shows the title with no photo row.
        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        if (userLocMarker != null) {
            userLocMarker.remove();
        }
        userLocMarker = map.addMarker(new MarkerOptions().position(latlng));
        userLocMarker.setTitle("Current location");
        userLocMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_device_gps_fixed));
        if (check_location) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
        }
    }



    /**
     * Sends one POST to the crime-list URL. The body is a single form field, token, holding the
     * AES and Base64 encryption of a JSON object with the device id and, when one is saved, the
     * company name. The reply is decrypted and parsed into an ItemReport, and on success its alert
     * array is drawn through parseCrimeAlerts.
     */
    private void getCrimeAlertsVolley() {

        StringRequest crimeAlertsReq = new StringRequest(Request.Method.POST, Constants.GET_CRIMES_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "EncryptedResponse: " + response);
                        String decryptedResposne = null;
                        try {
                            // If decryption throws, the string stays null. Gson then gives null
                            // for it, and the catch of the next block ends the parse. The spinner
                            // is still hidden and refresh re-enabled below.
                            decryptedResposne = new AESBase64Wrapper().decodeAndDecrypt(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "GetCrime:onResponse: " + decryptedResposne);
                        Log.d(TAG, "" + decryptedResposne);
                        try {
                            //Parsing GSON
                            ItemReport itemReport = getParsedDataList(decryptedResposne, ItemReport.class).get(0);
                            Log.d(TAG, "onResponse: GSON:" + itemReport.getData().toString());

                            MapData data = itemReport.getData();

                            // Only the string 1 counts as success. Any other value shows the
                            // server's message in a toast.
                            if (data.getSuccess().equalsIgnoreCase("1")) {
                                try {

                                    dataArray = data.getData();
                                    if (dataArray != null) {
                                        // A non-empty list is swapped for a new empty one here,
                                        // and parseCrimeAlerts then replaces it with the new
                                        // alerts.
                                        if (listMapAlerts != null && listMapAlerts.size() > 0) {
                                            Log.d(TAG, "doInBackground: list clear");
                                            listMapAlerts = new ArrayList<>();
                                        }
                                    } else {
                                        // A null array with a saved home means there are no alerts
                                        // to show: location updates stop and the user is told. The
                                        // null array still goes to parseCrimeAlerts, whose catch
                                        // absorbs the failure.
                                        String lat = preferences.getString("lat", null);
                                        String log = preferences.getString("log", null);
                                        if (lat != null && log != null) {
                                            gpsLocationService.stopLocationUpdates();
                                            Toast.makeText(MapActivity.this, "There are no activities to show within 5KM radius of your Home Location", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    parseCrimeAlerts(dataArray);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(MapActivity.this, "Error: " + itemReport.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs whatever the parse outcome, because every exception above is
                        // caught, so the spinner goes away on each response.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        // Re-enables the refresh button now that this request has finished.
                        isRefresh = true;

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    // Only a reply that carries a body can give a message. The body is read as
                    // JSON and its Message field is shown. Failures without a network response,
                    // such as timeouts, show no toast.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonString = new String(networkResponse.data);
                        JSONObject errorString = new JSONObject(jsonString);
                        String errorMessage = errorString.getString("Message");
                        Toast.makeText(MapActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                isRefresh = true;
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The refresh guard is cleared while the request is under way. Both listeners set
                // it back to true, so refresh works again after a success or a failure.
                isRefresh = false;
                Map<String, String> params = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {
                    // imei_no may be null. org.json's put then removes the key, so the request
                    // goes out without an imei.
                    jsonObject.put("imei", imei_no);
                    // The company name is sent only when the saved value is non-blank after
                    // trimming.
                    if (!preferences.getString("company_name", "").trim().equals(""))
                        jsonObject.put("security_company_name", preferences.getString("company_name", "").trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole JSON goes out encrypted in one token field. The reply comes back
                // encrypted the same way and is decoded in onResponse.
                String encryptedmstring = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedmstring);
                Log.d(TAG, "JSON GetCrime:   " + jsonObject.toString());
                Log.d(TAG, "Encypted JSON GetCrime:  " + encryptedmstring);
                Log.d(TAG, "Request GetCrime:" + params.toString());


                // getParams may run off the main thread, so the spinner is shown through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                return params;
            }
        };

        // Timeout and retry count come from NetWorkRequestConfig, with Volley's default backoff
        // multiplier.
        crimeAlertsReq.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(crimeAlertsReq);
    }

    /**
     * @param decryptedResposne data string to parse
     * @param bean              bean class to get the response into
     * @param <T>               method to convert into bean class
     * @return return result in list
     */
    private <T> List<T> getParsedDataList(String decryptedResposne, Class<T> bean) {

        // Parses the whole string as one object of the given class and returns it in a one-element
        // list, from which callers take get(0). Date fields in the bean are read as
        // month/day/two-digit year, then 12-hour time and an AM/PM marker. A null string gives a
        // list holding null.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        Gson gson = gsonBuilder.create();
        List<T> jsonObject = new ArrayList<>();
        jsonObject.add(gson.fromJson(decryptedResposne, bean));
        return jsonObject;
    }

    private void getCrimeShareURL(final HashMap<String, String> params) {
        // Shown here and hidden by either listener. setBottomPanelLayout passes crime_id, dbName
        // and security_company_name in params, and getParams adds the device id.
        progressBar.setVisibility(View.VISIBLE);
        StringRequest shareURL = new StringRequest(Request.Method.POST, Constants.GET_SHARE_CRIME_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "EncryptedResponse: " + response);
                        String decryptedResposne = null;
                        try {
                            decryptedResposne = new AESBase64Wrapper().decodeAndDecrypt(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "GetCrimeMap:onResponse: " + decryptedResposne);
                        try {

                            // This reply wraps its fields in a data object, and success is read as
                            // an int. The crime list instead reads success as a string.
                            JSONObject jsonObject = new JSONObject(decryptedResposne).getJSONObject("data");
                            Log.d(TAG, "onResponse: " + jsonObject);
                            if (jsonObject.getInt("success") == 1) {
                                Log.d("GetMapDetails", "" + response);
                                // A success carries the link under url, and shareCrimeUrl hands it
                                // to other apps.
                                shareCrimeUrl(jsonObject.getString("url"));
                            } else {
                                Toast.makeText(MapActivity.this, "Error: "
                                        + new JSONObject(decryptedResposne).getJSONObject("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after every parse outcome, because both catches absorb errors.
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // As with the crime request, only a reply with a body shows its Message field.
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse != null) {
                        String jsonString = new String(networkResponse.data);
                        JSONObject errorString = new JSONObject(jsonString);
                        String errorMessage = errorString.getString("Message");

                        Toast.makeText(MapActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Same scheme as the crime list: the four fields go into JSON, which is encrypted
                // into a single token field.
                Map<String, String> params1 = new HashMap<>();
                JSONObject p = new JSONObject();
                try {
                    p.put("crime_id", params.get("crime_id"));
                    p.put("dbName", params.get("dbName"));
                    p.put("security_company_name", params.get("security_company_name"));
                    p.put("imei", imei_no);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encrypted = new AESBase64Wrapper().encryptAndEncode(p.toString());
                params1.put("token", encrypted);
                Log.d("JSON_GetCrimeMap", p.toString());
                Log.d("Encypted JSON", encrypted);
                Log.d("Request", params1.toString());
                return params1;
            }
        };

        shareURL.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyVolley.getInstance(this).addToRequestQueue(shareURL);
    }

    /**
     * Sharing crime url to other apps
     *
     * @param message
     */
    private void shareCrimeUrl(String message) {
        // The shared text is the share_crime_text string, a space, then the link. The chooser lets
        // the user pick any app that accepts plain text.
        Log.d(TAG, "onPostExecute: " + message);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_crime_text) + " " + message);
        startActivity(Intent.createChooser(shareIntent, "Share the crime using"));
    }

    /**
     * Parsing Crime Alerts
     *
     * @param dataArray
     */
    private void parseCrimeAlerts(Data[] dataArray) {
        try {
            // Publishes the array as listMapAlerts and draws it. Arrays.asList wraps the array
            // without copying it, so the list reads through to the same Data objects and cannot
            // grow or shrink. Any failure while drawing is caught and printed here, such as a call
            // on a map that is not ready yet or a coordinate that will not parse.
            listMapAlerts = new ArrayList<>();
            listMapAlerts = Arrays.asList(dataArray);
            Log.d(TAG, "parseCrimeAlerts: " + listMapAlerts);
            setDetailsMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only sets the flag and reposts no blink tasks. New chains come from setDetailsMap when
        // the fetch that onStart sends on every start returns.
        blinkingFlag = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blink chains stop after their next run; BlinkMarker.run explains how.
        stopBlinking();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Connectivity is checked before the request. Without it only a toast is shown, and the
        // earlier markers stay on the map.
        if (new Connectivity(this).isAvailable()) {
            // This runs on every start, not only the first, so returning to the activity fetches
            // alerts again. The markers of the earlier fetch are cleared first, as refresh does.
            if (map != null) {
                map.clear();
            }
            getCrimeAlertsVolley();
        } else {
            Toast.makeText(MapActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates Drawable Form View
     *
     * @param context
     * @param view
     * @return bimap
     */
    private static Bitmap createDrawableFromView(Context context, View view) {
        // Renders a view to a bitmap. The view is measured and laid out at the screen size, then
        // drawn into an ARGB_8888 bitmap of its measured size. context must be an Activity, since
        // the window manager is read through that cast.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight()
                , Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Adding Markers And Calculate Zoom Level
     */
    private void setDetailsMap() {
        // Draws the current listMapAlerts: an optional home marker, a camera move, then one marker
        // per located alert with an icon for its type. An alert stamped after the one-hour cutoff
        // gets the red icon, joins blinkingMarkerArrayList and starts a BlinkMarker chain. map
        // must be ready and listMapAlerts set.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        marker = inflater.inflate(R.layout.marker_map, null);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Home coordinates are stored as strings under the keys lat and log and are parsed as
        // doubles below.
        latHome = preferences.getString("lat", null);
        longHome = preferences.getString("log", null);
        // Without a saved home ("lat" and "log" unset) the home marker and the move to home are
        // left out, and the alerts are still drawn.
        LatLng latLng1 = null;
        if (latHome != null && longHome != null) {
            latLng1 = new LatLng(Double.parseDouble(latHome), Double.parseDouble(longHome));
            userHomeMarker = map.addMarker(new MarkerOptions().position(latLng1).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_home)));
            userHomeMarker.setTitle("User's location");
            // -1 marks the home marker as present in has_markers but tied to no alert.
            has_markers.put(userHomeMarker.getId(), -1);
        }

        // A launch carrying latNotify centres on that point at zoom 15. If longNotify is missing,
        // it falls back to the home longitude, or 0 with no home. Without the extra, the camera
        // goes to home at zoom 15.
        if (getIntent().hasExtra("latNotify")) {
            double lat = latLng1 != null ? latLng1.latitude : 0, lon = latLng1 != null ? latLng1.longitude : 0;
            Intent intent = getIntent();
            lat = intent.getDoubleExtra("latNotify", lat);
            lon = intent.getDoubleExtra("longNotify", lon);
            Log.d(TAG, "Crime Location:" + lat + "::" + lon);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));
        } else if (latLng1 != null) {
            Log.d(TAG, "Crime Location:home location" + latHome + ":" + longHome);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng1, 15));
        }

        String activity = "";
        // marker_count counts alerts that got a marker. Zero leads to the no-activities toast
        // instead of the camera fit.
        int marker_count = 0;
        // Ends the blink chains of an earlier response, whose markers are gone.
        handler.removeCallbacksAndMessages(null);
        // Started fresh on each draw, so startBlinking sees only this draw's recent markers.
        blinkingMarkerArrayList = new ArrayList<>();
        // Each index i is stored against its marker's id, so the list order must stay fixed while
        // these markers are on the map.
        for (int i = 0; i < listMapAlerts.size(); i++) {
            // an alert without a place gets no marker
            if (listMapAlerts.get(i).getLng().equals("") || listMapAlerts.get(i).getLat().equals(""))
                continue;
            marker_count++;
            // An actual value of 0 gives Suspicious activity in the snippet and 1 gives Actual
            // crime. Any other value keeps the previous alert's text, or the empty string for the
            // first alert. witness is set the same way.
            String crimeMode = listMapAlerts.get(i).getActual();
            if (crimeMode.equals("0")) {
                witness = "I witnessed/ happened to me";
            } else if (crimeMode.equals("1")) {
                witness = "Someone told me / happened to someone else";
            }
            if (crimeMode.equals("0")) {
                activity = "Suspicious activity";
            } else if (crimeMode.equals("1")) {
                activity = "Actual crime";
            }
            // The alert's date and time strings are joined with a space and read as month-day-year
            // followed by 24-hour time, in the device's time zone.
            String webDate = "MM-dd-yyyy HH:mm";
            SimpleDateFormat sdfWeb = new SimpleDateFormat(webDate);
            Date dateWeb = new Date(System.currentTimeMillis());
            // One hour is 1 × 60 × 60 × 1000 = 3,600,000 ms, and the cutoff is the current time
            // minus that. An alert stamped 40 minutes ago is after the cutoff and blinks; one
            // stamped 90 minutes ago does not.
            long backWardTime = 1 * 60 * 60 * 1000;
            Date dateBackWard = new Date(System.currentTimeMillis() - backWardTime);
            Date date = null;
            try {
                date = sdfWeb.parse(listMapAlerts.get(i).getDate() + " " + listMapAlerts.get(i).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                // an unreadable date does not count as recent
                date = new Date(0);
            }
            Log.d(TAG, listMapAlerts.get(i).getDate() + " " + listMapAlerts.get(i).getTime()+"-->"+date);
            Log.d(TAG, dateWeb.toString()+"::"+dateBackWard.toString());

            // The title is the type, a period and a line break, then the time, a comma and the
            // date. The snippet is the activity text, a comma and a line break, then the
            // description. Coordinates are parsed from strings, so a non-numeric value throws,
            // ends the whole draw and is caught in parseCrimeAlerts.
            Marker marker_i = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(listMapAlerts.get(i).getLat()), Double.parseDouble(listMapAlerts.get(i).getLng()))).title(listMapAlerts.get(i).getType() + ".\n" + listMapAlerts.get(i).getTime() + ", " + listMapAlerts.get(i).getDate() + ".").snippet(activity + ",\n" + listMapAlerts.get(i).getDescription()));
            // Stored before the icon is chosen, so every drawn alert can open its panel and be
            // shared.
            has_markers.put(marker_i.getId(), i);
            // Types are matched ignoring case. Each known type has a normal icon and a red one for
            // alerts within the last hour, and types not matched fall through to the warning icon
            // at the end.
            if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS VEHICLE")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_vehicle));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_vehicle_red));
                    // Each recent marker starts its own BlinkMarker chain on the activity's handler
                    // one blinkTime from now. From then on the chain reposts itself there.
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("THEFT OF MOTOR VEHICLE") || listMapAlerts.get(i).getType().equalsIgnoreCase("VEHICLE CRIME(OTHER)")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ARMED ROBBERY")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_armed_robbery));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_armed_robbery_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ASSAULT/HARRASSMENT")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_assault));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_assault_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("BOMB THREAT")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bomb_threat));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bomb_threat_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("CORRUPTION")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_corruption));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_corruption_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("CRIMINAL DAMAGE")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_criminal_damage));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_criminal_damage_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("DRIVING DANGEROUSLY")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driving_dangerously));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driving_dangerously_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("DRUG OFFENCES")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drugs_offences));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drugs_offences_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("FRAUD")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fraud));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fraud_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("HANDLING STOLEN GOODS")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_handling_stolen_goods));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_handling_stolen_goods_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("LOOKOUT")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lookout));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lookout_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("MURDER")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_murder));

                if (date.after(dateBackWard)) {
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_murder_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("POACHING/TRAFFICKING HORN")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_poaching));

                if (date.after(dateBackWard)) {
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_poaching_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("POSSESSION OF WEAPONS")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_possession_of_weapons));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_possession_of_weapons_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("PUBLIC DISORDER")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_public_disorder));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_public_disorder_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SEXUAL OFFENCE")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sexual_offence));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sexual_offence_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ROBBERY(UNARMED)")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_robbery_unarmed));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_robbery_unarmed_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("HIJACKING")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hijacking));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hijacking_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("TRESPASSING")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trespassing));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trespassing_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("FLY-TIPING")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fly_tipping));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fly_tipping_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS LOITERING")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("MISSING PERSON")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_missing_person));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_missing_person_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ANIMAL POISONING")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_animal_poisoning));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_animal_poisoning_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS LOITERING")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("BURGLARY")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_burglary));
                if (date.after(dateBackWard)) {
                    /**
                     * blinking burglary marker
                     */
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_burglary_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("TRAFFIC ACCIDENT")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_traffic_accident));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_traffic_accident_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("NUISANCE BEHAVIOUR")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nuisance_behaviour));
                if (date.after(dateBackWard)) {

                    blinkingMarkerArrayList.add(marker_i);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nuisance_behaviour_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("OTHER") || listMapAlerts.get(i).getType().equalsIgnoreCase("NONE OF THE ABOVE")) {
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other_red));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            } else {
                // Any type not named above, including an empty one, gets the generic warning icon.
                // A recent one gets the red alert marker and blinks like the rest.
                marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_alert_warning));
                if (date.after(dateBackWard)) {
                    blinkingMarkerArrayList.add(marker_i);
                    Log.d(TAG, "cimedate:       " + date + "-----------dateback:       " + dateBackWard);
                    marker_i.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.alert_red_marker));
                    handler.postDelayed(new BlinkMarker(marker_i, i), blinkTime);
                }
            }
        }
        // Hidden here as well, because a draw can also come from onMapReady, outside the request
        // listeners.
        progressBar.setVisibility(View.GONE);
        // With at least one alert marker, location availability is checked and the builder's
        // bounds are passed to the camera with 50 px padding. Any exception from this block is
        // caught and printed, and the markers already drawn stay.
        if (marker_count > 0) {
            try {
                locationTrack();
                LatLngBounds bounds = builder.build();
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "There are no activities to show within 5km radius of your Home Location", Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map and sets its controls. The built-in zoom buttons, compass and my-location
        // button are off, and all gestures are on. Zooming by button goes through the zoomin and
        // zoomout cases in onClick.
        map = googleMap;
        if (map != null) {
            mapUiSettings = map.getUiSettings();
            mapUiSettings.setZoomControlsEnabled(false);
            mapUiSettings.setCompassEnabled(false);
            mapUiSettings.setMyLocationButtonEnabled(false);
            mapUiSettings.setAllGesturesEnabled(true);
            mapUiSettings.setRotateGesturesEnabled(true);
            mapUiSettings.setScrollGesturesEnabled(true);
            mapUiSettings.setZoomGesturesEnabled(true);

            // The my-location layer is touched only with a location permission. The listeners
            // below are set either way, so tapping a marker opens the panel.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(false);
            }

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    mLayout.collapse();
                }
            });
            // Returning false keeps the map's default marker behaviour after the panel is filled:
            // the camera moves to the marker and its info window opens.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    setBottomPanelLayout(marker);
                    return false;
                }
            });

            // Apart from collapsing, the panel opens only from an info-window tap, and never for
            // the home marker.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (!marker.getTitle().contains("User's location")) {
                        mLayout.expand();
                    }
                }
            });
            // alerts that arrived before the map was ready are drawn now
            if (dataArray != null) {
                parseCrimeAlerts(dataArray);
            }
        }
    }



    /**
     * Blink Marker Handler Method
     */
    class BlinkMarker implements Runnable {
        /**
         * The marker this chain toggles. The chain holds a reference to it until the chain stops.
         */
        Marker blinkMarker;
        int count;

        BlinkMarker(Marker marker, int index) {
            this.blinkMarker = marker;
            this.count = index;
        }

        @Override
        public void run() {
            // Alpha flips between 0 and 1. A marker starting at 1 is hidden on the first run, one
            // blinkTime after posting, and shown again on the next run.
            if (blinkMarker.getAlpha() > 0) {
                blinkMarker.setAlpha(0);
            } else {
                blinkMarker.setAlpha(1);
            }
            // The chain reposts itself only while blinkingFlag is true. After stopBlinking, each
            // chain runs once more and then stops, leaving its marker at whichever alpha that last
            // run set. onResume sets the flag to true again.
            if (blinkingFlag)
                handler.postDelayed(this, blinkTime);
        }
    }

    /**
     * Method to invoke the markers
     */
    private void startBlinking() {
        // Walks the list in order. A visible marker is hidden and the walk returns at once; a
        // hidden one is shown and the walk goes on. With three visible markers, the first call
        // hides only the first. The next call shows the first again and hides the second.
        for (Marker marker : blinkingMarkerArrayList) {
            Log.d(TAG, marker.getTitle());
            if (marker.isVisible()) {
                marker.setVisible(false);
                return;
            }
            marker.setVisible(true);
        }
    }

    /**
     * Method to stop the markers
     */
    private void stopBlinking() {
        blinkingFlag = false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the five buttons wired in eventHandling.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.my_location:
                // A failed check, whose toast is already shown, stops location updates. A good one
                // turns on camera following and draws the fix at once.
                if (!isLocationAvailable()) {
                    gpsLocationService.stopLocationUpdates();
                } else {
                    check_location = true;
                    onLocationChanged(gpsLocationService.getLocation());
                }
                break;
            case R.id.refresh:
                // A tap while a request is being built or is in flight, or before the first fetch
                // ends, is ignored. The flag is cleared at once, so a second tap cannot queue
                // another request.
                if (isRefresh) {
                    isRefresh = false;
                    if (new Connectivity(this).isAvailable()) {
                        if (listMapAlerts != null && listMapAlerts.size() > 0) {
                            Log.d(TAG, "onClick: ");
                            listMapAlerts = new ArrayList<>();
                        }
                        // map.clear removes every marker, including the home and current-location
                        // markers. setDetailsMap adds the home marker back when the new response
                        // arrives. The panel of a removed marker is closed, so its share button
                        // cannot read the emptied list.
                        map.clear();
                        mLayout.collapse();
                        map_try_check = true;
                        getCrimeAlertsVolley();
                    } else
                        Toast.makeText(MapActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.zoomin:
                // Zoom steps are animated one level in or out through the camera, and map must be
                // ready.
                map.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.zoomout:
                map.animateCamera(CameraUpdateFactory.zoomOut());
                break;
        }
    }

    /**
     * Of the LocationListener callbacks, only onLocationChanged does anything; this one and the
     * two below are empty.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel. A back press with the panel closed leaves the activity.
        if (mLayout.isExpanded()) {
            mLayout.collapse();
        } else {
            if (listMapAlerts != null && listMapAlerts.size() > 0) {
                finish();
            } else {
                finish();

            }
        }
    }

    /**
     * Holder Class To Cache The Object in BottomPanel
     */
    static class ViewHolderItem {
        /**
         * Views of one panel or info window. first_layout is shown for markers found in
         * has_markers and hidden for others, and tvTitle1 is hidden whenever such a marker is
         * shown.
         */
        RelativeLayout first_layout;
        ImageView imageView_info;
        ImageView imageShareButton;
        TextView tvTitle;
        TextView tvTitle1;
        TextView tvSnippet;
    }

    /**
     * Get Unique Device ID
     *
     * @return
     */
    private String getIMEI() {

        // Returns null without the phone-state permission and does not ask for it. Both requests
        // then go out without an imei key.
        String imei_no = null;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return null;

        }
        imei_no = telephonyManager.getDeviceId();


        return imei_no;
    }

    /**
     * @param f set image bitmap from given image path
     * @return bitmap
     */
    private static Bitmap decodeFile(File f) {
        // Decodes an image scaled down by a power of two while both sides stay at least 126 px. A
        // first pass reads only the size, and a second pass decodes at the chosen scale.
        try {

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decoding fills outWidth and outHeight without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = null;
            try {
                stream1 = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            BitmapFactory.decodeStream(stream1, null, o);


            //The new size we want to scale to
            final int REQUIRED_SIZE = 126;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // The loop halves while a further halving keeps both sides at or above 126. For a
            // 1000×800 image: 500×400 gives scale 2, 250×200 gives scale 4, then 125 is below 126
            // and the loop stops, so the result is about 250×200. An image under 252 px on either
            // side stays at scale 1.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // A sample size of 4 keeps every fourth pixel in each direction, a sixteenth of the
            // pixels.
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream1.close();
            stream2.close();
            return bitmap;

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file is missing or reading fails.
        return null;
    }

    /**
     * Info Window Adapter for Display Crime Details
     */
    public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        Typeface font = Typeface.createFromAsset(getAssets(),
                "helvetica_neue_bold.ttf");
        private final View myContentsView;
        ImageLoader imgLoader;

        MyInfoWindowAdapter() {

            // Inflates its own info layout and points the shared viewHolderItem field at its
            // views. After construction, setBottomPanelLayout therefore fills this layout rather
            // than the bottom panel.
            myContentsView = getLayoutInflater().inflate(
                    R.layout.marker_info, null);
            if (myContentsView != null) {
                viewHolderItem = new ViewHolderItem();

                viewHolderItem.first_layout = (RelativeLayout) myContentsView.findViewById(R.id.first_lay);
                viewHolderItem.imageView_info = (ImageView) myContentsView.findViewById(R.id.info_image);
                viewHolderItem.imageShareButton = (ImageView) myContentsView.findViewById(R.id.share_crime_info_window);
                viewHolderItem.tvTitle = (TextView) myContentsView
                        .findViewById(R.id.title);
                viewHolderItem.tvTitle1 = (TextView) myContentsView
                        .findViewById(R.id.title2);
                viewHolderItem.tvSnippet = (TextView) myContentsView
                        .findViewById(R.id.info);

                // The holder is kept as the view's tag.
                myContentsView.setTag(viewHolderItem);
            } else {
                viewHolderItem = (ViewHolderItem) myContentsView.getTag();
            }

        }

        @Override
        public View getInfoContents(Marker marker) {

            // Re-opens an info window that is already shown. Maps draws an info window once as an
            // image, so hiding and showing it again redraws it with the photo that has loaded
            // since. Returning null leaves the default contents.
            if (marker != null
                    && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {

            // Fills the shared holder with the marker's title and snippet and returns the single
            // view made in the constructor, so every marker's window reuses that view.
            viewHolderItem.tvTitle.setText(marker.getTitle());

            viewHolderItem.tvSnippet.setText(marker.getSnippet());

            if (marker.getTitle().contains("User's location")) {
                viewHolderItem.imageShareButton.setVisibility(View.GONE);
                viewHolderItem.imageView_info.setVisibility(View.GONE);
            } else {
                viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
            }
            if (has_markers.get(marker.getId()) != null) {
                viewHolderItem.tvTitle1.setVisibility(View.GONE);
                viewHolderItem.first_layout.setVisibility(View.VISIBLE);
                try {
                    // The photo URI comes from the alert at the marker's stored index. The
                    // completion callback re-shows the window so the loaded image appears.
                    String markerImg = listMapAlerts.get(has_markers.get(marker.getId())).getPhoto();
                    if (markerImg != null && !markerImg.equalsIgnoreCase("null") && !markerImg.equalsIgnoreCase("")) {
                        Log.d("MarkerImage:", "" + markerImg);

                        imageLoader.displayImage(markerImg, viewHolderItem.imageView_info, options, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                progressBar.setVisibility(View.GONE);
                                viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                                viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                                getInfoContents(marker);
                                Log.d(TAG, "onLoadingComplete");
                            }
                        });
                    } else {
                        viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                viewHolderItem.first_layout.setVisibility(View.GONE);
            }
            return myContentsView;
        }
    }

    /**
     * Creating Image Instance
     */
    private void initImageLoader() {
        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.

        int memoryCacheSize;
        // The memory cache gets an eighth of the app's memory class in MiB. A 64 MiB class gives 8
        // × 1024 × 1024 = 8,388,608 bytes, and the FIFO cache gets that less 1,000,000, which is
        // 7,388,608 bytes. Before Eclair a fixed 2 MiB is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager am = ((ActivityManager) getSystemService(
                    ACTIVITY_SERVICE));
            int memoryClass = am.getMemoryClass();
            memoryCacheSize = 1024 * 1024 * (memoryClass / 8);
        } else {
            memoryCacheSize = 2 * 1024 * 1024;
        }
        // Five loader threads run at low priority, and the most recently queued image is fetched
        // first (LIFO). Disc cache file names are MD5 hashes of the URIs, and only one size of
        // each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                MapActivity.this)
                .threadPoolSize(5)
                .threadPriority(Thread.MIN_PRIORITY + 2)
                .memoryCacheSize(memoryCacheSize)
                .memoryCache(new FIFOLimitedMemoryCache(memoryCacheSize - 1000000))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

}
