/*
 * Fetches crime alerts from a server with Volley, wrapping the request body and unwrapping the
 * reply through AESBase64Wrapper. It parses the reply with Gson and draws each alert as a typed
 * marker on a Google Map, next to a saved-home marker and a current-location marker. onStart
 * queues the fetch, while the map arrives separately through onMapReady, which redraws any
 * dataArray that came first. has_markers ties marker ids to indexes in the static listMapAlerts,
 * which the bottom panel and its share request read. Alerts from the last hour get red icons and
 * blink through BlinkMarker runnables on the shared handler, gated by blinkingFlag from onResume
 * and onPause.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
 * Displays Map of crime
 */
public class MapActivity_bkp extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener, LocationListener {

    /**
     * Alerts of the latest response in server order; each has_markers value is an index into this
     * list. Being static, it is shared by every instance of this activity.
     */
    public static List<Data> listMapAlerts;
    public Context context;
    /**
     * Null until onMapReady runs; onStart clears the map only when it is already set.
     */
    GoogleMap map;
    ImageView back;
    View marker;
    private UiSettings mapUiSettings;
    ImageView zoom_in, zoom_out, my_location;
    ProgressBar progressBar;
    ImageLoader imageLoader;
    private ExpandableLinearLayout mLayout;
    /**
     * Device id from getIMEI, or null without READ_PHONE_STATE; read by both requests when they
     * build their body.
     */
    private String imei_no = null;
    String TAG = "MapActivity";
    /**
     * Maps a marker id to its index in listMapAlerts; the home marker is stored as -1 and the
     * current-location marker gets no entry. Entries are added on every draw and none are removed
     * in this class.
     */
    private HashMap<String, Integer> has_markers = new HashMap<String, Integer>();
    private Marker userHomeMarker;
    private Marker userLocMarker;
    private String latHome;
    private String longHome;
    private String witness;
    ImageView imageRefresh;
    /**
     * Gates the refresh button: it starts false, getParams clears it when a fetch body is built,
     * and either Volley listener sets it again, so refresh works only once a fetch has answered.
     */
    boolean isRefresh = false;

    /**
     * Set by the my_location button; while true, onLocationChanged moves the camera to each fix
     * and set_details_map keeps location updates registered.
     */
    boolean check_location = false; //false on map created

    SharedPreferences preferences = null;

    /**
     * Views written by setBottomPanelLayout; filled by setSlideLayoutViews and replaced whenever a
     * MyInfoWindowAdapter is built.
     */
    ViewHolderItem viewHolderItem = null;
    private DisplayImageOptions options;
    Marker mMarker = null;
    LocationManager locationManager = null;
    /**
     * True until locationTrack runs once, and again after refresh; while true, locationTrack first
     * unregisters earlier updates through locationRemove.
     */
    boolean map_try_check = true;
    /**
     * Latest alert array from the server, kept so onMapReady can draw alerts that arrived before
     * the map did.
     */
    private Data[] dataArray;
    private List<Data> crimeList;
    private String tag = "MapActivity";
    SimpleDateFormat formatter_date, formatter_time;
    protected String latitude, longitude;
    /**
     * Markers of the latest draw whose alert is under an hour old; startBlinking walks this list
     * in order.
     */
    ArrayList<Marker> blinkingMarkerArrayList = new ArrayList<>();
    /**
     * BlinkMarker reposts itself only while this is true.
     */
    private boolean blinkingFlag;
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs on that
     * thread and may touch markers and views.
     */
    Handler handler = new Handler();
    /**
     * Delay in milliseconds between blink steps, shared by blinkTask and every BlinkMarker.
     */
    int blinkTime = 1000;
    /**
     * Runs startBlinking, then reposts itself without checking blinkingFlag, so once posted it
     * repeats until the handler's callbacks are removed, as set_details_map does.
     */
    Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            startBlinking();
            handler.postDelayed(blinkTask, blinkTime);
        }
    };

    /**
     * Sets up views, the asynchronous map, the device id and the image loader, in that order; the
     * network fetch itself starts later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "oncreate");
        // The layout and all view fields are set up only when APP_SECURITY_ID is non-empty or the
        // activity was started by a notification. Otherwise the screen closes.
        if (!(Constants.APP_SECURITY_ID.equals("") && !getIntent().hasExtra("isStartedByNotification"))) {
            setContentView(R.layout.map_activity);

            formatter_date = new SimpleDateFormat("dd-mm-yyyy");
            formatter_time = new SimpleDateFormat("HH:mm");
            zoom_in = findViewById(R.id.zoomin);
            zoom_out = findViewById(R.id.zoomout);
            my_location = findViewById(R.id.my_location);
            back = findViewById(R.id.back);
            imageRefresh = findViewById(R.id.refresh);
            progressBar = findViewById(R.id.progressBar);
            mLayout = findViewById(R.id.dragView);

            // The panel holder must exist before any marker tap reaches setBottomPanelLayout.
            setSlideLayoutViews();
            // The panel starts closed; it opens only from an info window tap.
            mLayout.collapse();

            // Default preferences supply the home coordinates under lat and log, and company_name
            // for the alert request.
            preferences = PreferenceManager.getDefaultSharedPreferences(MapActivity_bkp.this);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // onMapReady is called later on the main thread; until then map stays null and drawing
            // attempts fail.
            mapFragment.getMapAsync(this);

            // Read here, before onStart queues the first fetch whose body includes it.
            imei_no = getIMEI();
            Log.e(TAG, String.valueOf(getIMEI()));

            //applying event listeners to views
            zoom_in.setOnClickListener(this);
            zoom_out.setOnClickListener(this);
            back.setOnClickListener(this);
            my_location.setOnClickListener(this);
            imageRefresh.setOnClickListener(this);

            // Configures the loader singleton before it is fetched below and used by displayImage.
            initImageLoader();
            imageLoader = ImageLoader.getInstance(); // Get singleton instance
            // Shows the placeholder while loading and for an empty URI, caches in memory and on
            // disk, and decodes with RGB_565 at 2 bytes per pixel instead of 4.
            options = new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholder).showImageForEmptyUri(R.drawable.placeholder).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
        } else {
            // The activity closes without a layout, so none of the view fields are assigned.
            finish();
        }
    }

    /**
     * Binds the activity's panel views into a new holder; setBottomPanelLayout writes into
     * whichever holder viewHolderItem points to at tap time.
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
     * Fills the bottom panel for a tapped marker: title and snippet first, then the share action,
     * then the photo row for markers listed in has_markers.
     */
    private void setBottomPanelLayout(final Marker marker) {
        Log.e(TAG, "showBottomPanelLayout: " + marker.getId());
        viewHolderItem.tvTitle.setText(marker.getTitle());
        viewHolderItem.tvSnippet.setText(marker.getSnippet());

        // The home marker carries this title; its panel is closed and shows neither photo nor
        // share button.
        if (marker.getTitle().contains("User's location")) {
            mLayout.collapse(); //collapse the bottom sliding panel
            viewHolderItem.imageShareButton.setVisibility(View.GONE);
            viewHolderItem.imageView_info.setVisibility(View.GONE);
        }

        // Looks up the alert at click time through the marker's index, so listMapAlerts must still
        // hold the list the markers were drawn from. A null company name is sent as an empty
        // string, any other is trimmed.
        viewHolderItem.imageShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> params = new HashMap<>();
                params.put("crime_id", listMapAlerts.get(has_markers.get(marker.getId())).getCrime_id());
                params.put("dbName", listMapAlerts.get(has_markers.get(marker.getId())).getDbName());
                params.put("security_company_name", (listMapAlerts.get(has_markers.get(marker.getId())).getSecurity_company_name() != null) ? listMapAlerts.get(has_markers.get(marker.getId())).getSecurity_company_name().trim() : "");
                getCrimeShareURL(params); //get crime share url
            }
        });

        // Markers without an entry, such as the current-location marker, get no photo row.
        if (has_markers.get(marker.getId()) != null) {
            viewHolderItem.tvTitle1.setVisibility(View.GONE);
            viewHolderItem.first_layout.setVisibility(View.VISIBLE);
            try {
                // A photo value that is null, the text null in any letter case, or empty counts as
                // no photo.
                final String imagesPath = listMapAlerts.get(has_markers.get(marker.getId())).getPhoto();
                //check if the image string is valid and not empty
                if (!(imagesPath == null || imagesPath.equalsIgnoreCase("null") || imagesPath.equalsIgnoreCase(""))) {
                    Log.e("MarkerImage:", "" + imagesPath);

                    // Loads asynchronously; the listener shows the progress bar and placeholder
                    // when loading starts and hides the bar when it completes or fails.
                    imageLoader.displayImage(imagesPath, viewHolderItem.imageView_info, options, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            progressBar.setVisibility(View.VISIBLE);
                            viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                            viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                            viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);

                            mLayout.initLayout();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            progressBar.setVisibility(View.GONE);
                            viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                            viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                            Log.e(tag, "onLoadingComplete");

                            mLayout.initLayout();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // On failure only the progress bar is hidden; the placeholder set in
                            // onLoadingStarted stays in the view.
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                } else {
                    // Without a photo the panel still shows the placeholder and the share button.
                    viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);
                    viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                    viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                    mLayout.initLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Hides the whole photo row for markers with no index.
            viewHolderItem.first_layout.setVisibility(View.GONE);
        }
    }

    /**
     * LOCATION_PROVIDERS_ALLOWED lists the enabled providers separated by commas; an empty string
     * means none is on, so the user gets a toast and the method returns false.
     */
    private boolean checkGPS() {
        final String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.equals("")) {
            Toast.makeText(getApplication(), "Please Enabled GPS your device", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the current location: checks providers, sets the button icon, picks the best enabled
     * provider, draws the last known fix at once and registers this activity for further fixes
     * through onLocationChanged.
     */
    public void locationTrack() {

        if (checkGPS()) {

            //show my location icon
            if (!map_try_check) {
                my_location.setBackgroundResource(R.drawable.action_location_off);
            } else {
                my_location.setBackgroundResource(R.drawable.action_location);
                // On the first call, or after refresh, any earlier registration is dropped before
                // the new one is made.
                locationRemove();
                map_try_check = false;
            }

            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

            // High accuracy and high power criteria rank the providers, and passing true limits
            // the choice to enabled ones.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            String provider = locationManager.getBestProvider(criteria, true);

            try {
                // The cached fix, if any, is drawn right away so the marker appears before the
                // first update arrives.
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    onLocationChanged(location);
                }
                // Updates come at least 1000 ms apart with no minimum distance; a missing
                // permission throws SecurityException, which is caught below.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception r) {
                r.printStackTrace();
            }
        }
    }

    /**
     * Unregisters this activity from location updates and resets the button icon; does nothing
     * when checkGPS finds no enabled provider.
     */
    public void locationRemove() {
        if (checkGPS()) {
            // Both branches set action_location, so the icon ends the same whatever map_try_check
            // holds.
            if (!map_try_check) { //if map not try then set default (OFF) value
                my_location.setBackgroundResource(R.drawable.action_location);
            } else {
                my_location.setBackgroundResource(R.drawable.action_location);
            }

            // LOCATION_SERVICE is a static constant, so reading it through context works even when
            // that field is null.
            locationManager = (LocationManager) this.getSystemService(context.LOCATION_SERVICE);
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Without either location permission it returns early, skipping removeUpdates
                    // and leaving locationManager set.
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // no location permission
                        return;
                    }
                }
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            locationManager = null;
        }
    }

    /**
     * Unregisters like locationRemove but leaves the button icon alone; set_details_map calls it
     * right after locationTrack.
     */
    public void locationRemove1() {
        if (checkGPS()) {
            locationManager = (LocationManager) this.getSystemService(context.LOCATION_SERVICE);
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // no location permission
                        return;
                    }
                }
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            locationManager = null;
        }
    }

    /**
     * Keeps exactly one current-location marker by removing the previous one before adding a
     * marker at the new fix; map must be set when a fix arrives.
     */
    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();   	//get latitude
        double lon = location.getLongitude();   //get longitude
        LatLng ll = new LatLng(lat, lon);

        //remove previously placed marker
        if (userLocMarker != null) {
            userLocMarker.remove();
        }

        // create marker
        userLocMarker = map.addMarker(new MarkerOptions().position(ll));
        userLocMarker.setTitle("Current location");
        userLocMarker.setIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_device_gps_fixed));

        // The camera follows fixes at zoom 16 only while tracking is on; otherwise only the marker
        // moves.
        if (check_location) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 16));
        }
    }

    /**
     * Provider status changes and enable or disable events are ignored.
     */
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
     * Queues the alert request. Its body is one encrypted token; the reply is decrypted, parsed
     * into a single ItemReport, and on success its array goes to parseCrimeAlerts for drawing.
     */
    private void getCrimeAlertsVolley() {
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, Constants.GET_CRIMES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "EncryptedResponse: " + response);

                String decryptedResponse = null;
                try {
                    // A reply that fails to decrypt leaves decryptedResponse null; parsing then
                    // yields a null report, the next call on it throws, and the outer catch skips
                    // to hiding the progress bar.
                    decryptedResponse = new AESBase64Wrapper().decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "GetCrime:onResponse: " + decryptedResponse);

                try {
                    List<ItemReport> itemReports;
                    itemReports = getParsedDataList(decryptedResponse, ItemReport.class); //using gson library
                    // The reply is read as one object, so this list always holds exactly one
                    // element.
                    ItemReport itemReport = itemReports.get(0);
                    Log.e(TAG, "onResponse: GSON:" + itemReport.getData().toString());

                    MapData dataReport = itemReport.getData();
                    // Success is the string 1; any other value shows the server's message instead.
                    if (dataReport.getSuccess().equalsIgnoreCase("1")) {
                        try {
                            dataArray = dataReport.getData();
                            if (dataArray != null) {
                                // The old list is swapped for an empty one; parseCrimeAlerts
                                // replaces it again right after.
                                if (listMapAlerts != null && listMapAlerts.size() > 0) {
                                    Log.e(TAG, "doInBackground: list clear");
                                    listMapAlerts = new ArrayList<>();
                                }


                            } else { //in case of dataArray is null
                                // A null array with a saved home stops location updates and
                                // explains the empty map; without a saved home nothing is shown.
                                String lat = preferences.getString("lat", null);
                                String log = preferences.getString("log", null);

                                if (!(lat == null || log == null)) {
                                    locationRemove();
                                    Toast.makeText(MapActivity_bkp.this, "There are no activities to show within 5KM radius of your Home Location", Toast.LENGTH_LONG).show();
                                }
                            }

                            // Also reached with a null array: Arrays.asList then throws inside
                            // parseCrimeAlerts, whose catch leaves listMapAlerts as an empty list
                            // and draws nothing.
                            parseCrimeAlerts(dataArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(MapActivity_bkp.this, "Error: " + itemReport.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Volley delivers responses on the main thread, so this runnable runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                // Set after any response that reaches this listener, even if decryption or parsing
                // failed. The error listener re-enables the refresh button too.
                isRefresh = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response came back, such as on a timeout;
                // then only the progress bar and isRefresh are updated.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    // The error body is read as JSON with a Message field; any other body is only
                    // printed by the catch.
                    String errorString = new String(response.data);

                    try {
                        JSONObject obj = new JSONObject(errorString);
                        String msg = obj.getString("Message");
                        Toast.makeText(MapActivity_bkp.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
                // Volley calls getParams on its network thread when it builds the body, and again
                // for each retry. That is why the progress bar is posted to the UI thread.
                // isRefresh stays false until either listener sets it again.
                isRefresh = false;
                //Create parameter to be sent
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    // org.json removes a key whose value is null, so without the phone-state
                    // permission the imei key is left out of the body.
                    jsonObject.put("imei", imei_no);
                    // The company name is sent trimmed, and only when it is not blank.
                    if (!preferences.getString("company_name", "").trim().equals("")) {
                        jsonObject.put("security_company_name", preferences.getString("company_name", "").trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole JSON object is encrypted and sent as the single form field named
                // token.
                String encryptedString = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedString);
                Log.e("JSON_GetCrime", jsonObject.toString());
                Log.e("Encypted JSON", encryptedString);
                Log.e("Request", params.toString());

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
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance(MapActivity_bkp.this).addToRequestQueue(mStringRequest);
    }

    /**
     * Parses data as one mClass object with Gson and wraps it in a fixed-size list of one; Date
     * fields use the pattern M/d/yy hh:mm a, a 12-hour clock with an AM/PM marker.
     */
    public <T> List<T> getParsedDataList(String data, Class<T> mClass) {
        Gson gson = new GsonBuilder()
                .setDateFormat("M/d/yy hh:mm a")
                .create();

        List<T> list = new ArrayList<T>();
        // Null data gives a null object, so the list then holds one null element.
        T object = gson.fromJson(data, mClass);
        list = Arrays.asList(object);
        return list;
    }

    /**
     * Asks the server for a share link for one alert and, on success, opens a share chooser with
     * it; params carries crime_id, dbName and security_company_name from the tapped marker's
     * alert.
     */
    private void getCrimeShareURL(final HashMap<String, String> params) {
        // Shown before the request is queued and hidden by whichever listener runs.
        progressBar.setVisibility(View.VISIBLE);

        StringRequest mStringRequest = new StringRequest(Request.Method.POST, Constants.GET_SHARE_CRIME_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "EncryptedResponse: " + response);
                String decryptedResponse = null;
                try {
                    decryptedResponse = new AESBase64Wrapper().decodeAndDecrypt(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "GetCrimeMap:onResponse: " + decryptedResponse);

                try {
                    // The decrypted reply holds a data object with an integer success field and a
                    // url.
                    JSONObject jsonObject = new JSONObject(decryptedResponse).getJSONObject("data");
                    Log.e(TAG, "onResponse: " + jsonObject);
                    if (jsonObject.getInt("success") == 1) {
                        Log.e("GetMapDetails", "" + response);
                        shareCrimeUrl(jsonObject.getString("url")); //begin share intent
                    } else {
                        // Reads message as a JSON object, so the toast appears only when the
                        // server sends an object under that key.
                        Toast.makeText(MapActivity_bkp.this, "Error: " + new JSONObject(decryptedResponse).getJSONObject("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    String errorString = new String(response.data);
                    try {
                        JSONObject obj = new JSONObject(errorString);
                        String msg = obj.getString("Message");
                        Toast.makeText(MapActivity_bkp.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //Create parameter to be sent
                Map<String, String> params1 = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    // Values come from the captured params map; a null imei is left out of the
                    // body, as in the alert request.
                    jsonObject.put("crime_id", params.get("crime_id"));
                    jsonObject.put("dbName", params.get("dbName"));
                    jsonObject.put("security_company_name", params.get("security_company_name"));
                    jsonObject.put("imei", imei_no);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encryptedString = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                params1.put("token", encryptedString);
                Log.e("JSON_GetCrimeMap", jsonObject.toString());
                Log.e("Encypted JSON", encryptedString);
                Log.e("Request", params1.toString());

                return params1;
            }
        };
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance(MapActivity_bkp.this).addToRequestQueue(mStringRequest);
    }

    /**
     * Sends the share text, a space and the link as plain text through a system chooser.
     */
    private void shareCrimeUrl(String shareURL) {
        Log.e(TAG, "onPostExecute: " + shareURL);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_crime_text) + " " + shareURL);
        startActivity(Intent.createChooser(shareIntent, "Share the crime using"));
    }

    /**
     * Arrays.asList wraps dataArray without copying, so listMapAlerts is fixed-size and shares its
     * elements with dataArray; set_details_map then draws it.
     */
    public void parseCrimeAlerts(Data[] dataArray) {
        try {
            listMapAlerts = new ArrayList<>();
            listMapAlerts = Arrays.asList(dataArray);  //convert array to list
            Log.e(TAG, "parseCrimeAlerts: " + listMapAlerts);
            set_details_map();  //set on map
        } catch (Exception e) {
            // Any exception while drawing, such as a null map before onMapReady or an unparsable
            // coordinate, is only printed; onMapReady redraws from dataArray later.
            e.printStackTrace();
        }
    }

    /**
     * Re-enables BlinkMarker reposting; chains that ended while paused are not restarted here, but
     * the fetch queued in onStart redraws the markers and starts new chains.
     */
    @Override
    protected void onResume() {
        super.onResume();
        blinkingFlag = true;
    }

    /**
     * Only clears the flag; each pending BlinkMarker still runs once more and then stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopBlinking();
    }

    /**
     * Fetches alerts every time the activity becomes visible, not only on first creation. The
     * markers of the earlier fetch are cleared first, as refresh does.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (new Connectivity(this).isAvailable()) {
            if (map != null) {
                map.clear();
            }
            getCrimeAlertsVolley();
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders a view into a bitmap of its measured size; context must be an Activity for the
     * display-metrics cast to succeed.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Raw pixel counts used as measure specs carry no mode bits, which MeasureSpec reads as
        // UNSPECIFIED, so the view takes its natural size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        view.buildDrawingCache();
        // A measured width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Draws everything for the current listMapAlerts: the home marker, a camera move to the
     * notified crime or to home, one typed marker per located alert, then the current location.
     * map must be set.
     */
    public void set_details_map() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        marker = inflater.inflate(R.layout.marker_map, null);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        /**
         * Showing home location on map
         */
        latHome = preferences.getString("lat", null);
        // Home coordinates are stored as strings; a non-numeric value makes parseDouble throw and
        // the draw stops in the catch of parseCrimeAlerts.
        longHome = preferences.getString("log", null);

        // Without a saved home ("lat" and "log" unset) the home marker and the move to home are
        // left out, and the alerts are still drawn.
        LatLng ll = null;
        if (latHome != null && longHome != null) {
            ll = new LatLng(Double.parseDouble(latHome), Double.parseDouble(longHome));
            userHomeMarker = map.addMarker(new MarkerOptions()
                    .position(ll)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.user_home)));

            userHomeMarker.setTitle("User's location");
            // -1 marks the home marker, which has no alert in listMapAlerts.
            has_markers.put(userHomeMarker.getId(), -1);
        }
        //End of adding location from home

        //streaming the data based on notification
        if (getIntent().hasExtra("latNotify")) {
            //move to the crime location
            Intent intent = getIntent();
            // A missing coordinate extra falls back to the home coordinate, or to 0 when no home
            // is saved.
            double crimeLat = intent.getDoubleExtra("latNotify", ll != null ? ll.latitude : 0);
            double crimeLong = intent.getDoubleExtra("longNotify", ll != null ? ll.longitude : 0);
            Log.e(TAG, "Crime Location:" + crimeLat + "::" + crimeLong);
            //move to the location
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(crimeLat, crimeLong), 15));
        } else if (ll != null) {
            //move to the home location
            Log.e(TAG, "Crime Location:home location" + latHome + ":" + longHome);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
        }

        // Declared outside the loop, so an alert whose actual field is neither 0 nor 1 shows the
        // label left by an earlier alert.
        String crime_type = "";

        if (latHome != null && longHome != null) {
        }
        // onResume sets blinkingFlag, so a response that arrives while paused starts no lasting
        // chain. The chains of an earlier response, whose markers are gone, end here.
        handler.removeCallbacksAndMessages(null);
        blinkingMarkerArrayList = new ArrayList<>(); //flush the list for fresh insertion

        /*for crime location*/
        int markerCount = 0;
        // i, not markerCount, is stored in has_markers, so the indexes stay aligned with
        // listMapAlerts even when alerts are skipped.
        for (int i=0; i<listMapAlerts.size(); i++) {
            // an alert without a place gets no marker
            if (listMapAlerts.get(i).getLng().equals("") || listMapAlerts.get(i).getLat().equals("")) {
                continue;
            }
            markerCount += 1;
            // type and witness_type both read the actual field; 0 and 1 pick the labels, and any
            // other value changes neither.
            final String type = listMapAlerts.get(i).getActual();
            String witness_type = listMapAlerts.get(i).getActual();
            if (witness_type.equals("0")) {
                witness = "I witnessed/ happened to me";
            }
            else  if (witness_type.equals("1")) {
                witness = "Someone told me / happened to someone else";
            }

            if (type.equals("0")) {
                crime_type = "Suspicious activity";
            } else if (type.equals("1")) {
                crime_type = "Actual crime";
            }

            // Date and time fields are joined with a space before parsing, so they must read as
            // month-day-year and a 24-hour hour:minute. A string that fails to parse does not
            // count as recent.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");

            // time2 lies one hour (3,600,000 ms) before now, and an alert counts as recent when
            // its parsed time is strictly after it. With now at 14:30, an alert at 13:45 turns red
            // and blinks, and one at 13:15 does not.
            Date time1 = new Date(System.currentTimeMillis());
            Date time2 = new Date(System.currentTimeMillis() - 60 * 60 * 1000);

            Date crimeTime = null;
            try {
                crimeTime = dateFormat.parse(listMapAlerts.get(i).getDate() + " " + listMapAlerts.get(i).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                // The epoch date falls before time2, so an alert whose time fails to parse never
                // blinks.
                crimeTime = new Date(0);
            }
            Log.e(tag, listMapAlerts.get(i).getDate() + " " + listMapAlerts.get(i).getTime() + "-->" + crimeTime);

            Log.e(tag, time1.toString() + "::" + time2.toString());

            // The title is the type, a period and a line break, then time, a comma, date and a
            // period: type BURGLARY at 14:05 starts BURGLARY. and continues on the next line with
            // 14:05 and the date. The snippet is the crime label, a comma, a line break and the
            // description.
            Marker mMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(listMapAlerts.get(i).getLat()), Double.parseDouble(listMapAlerts.get(i).getLng())))
                    .title(listMapAlerts.get(i).getType() + ".\n" + listMapAlerts.get(i).getTime() + ", " + listMapAlerts.get(i).getDate() + ".")
                    .snippet(crime_type + "," + "\n" + listMapAlerts.get(i).getDescription()));

            has_markers.put(mMarker.getId(), i);

            // Types match case-insensitively and the first matching branch wins. Each branch sets
            // the base icon; a recent alert then swaps in the red icon, joins
            // blinkingMarkerArrayList and starts its own BlinkMarker chain after blinkTime.
            if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS VEHICLE")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_vehicle));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_vehicle_red));
                    // Each recent marker gets a separate chain; all chains share handler and all
                    // stop together once blinkingFlag is cleared.
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("THEFT OF MOTOR VEHICLE") || listMapAlerts.get(i).getType().equalsIgnoreCase("VEHICLE CRIME(OTHER)")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ARMED ROBBERY")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_armed_robbery));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_armed_robbery_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ASSAULT/HARRASSMENT")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_assault));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_assault_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("BOMB THREAT")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bomb_threat));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bomb_threat_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("CORRUPTION")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_corruption));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_corruption_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("CRIMINAL DAMAGE")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_criminal_damage));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_criminal_damage_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("DRIVING DANGEROUSLY")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driving_dangerously));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driving_dangerously_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("DRUG OFFENCES")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drugs_offences));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drugs_offences_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("FRAUD")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fraud));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fraud_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("HANDLING STOLEN GOODS")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_handling_stolen_goods));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_handling_stolen_goods_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("LOOKOUT")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lookout));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lookout_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("MURDER")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_murder));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_murder_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("POACHING/TRAFFICKING HORN")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_poaching));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_poaching_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("POSSESSION OF WEAPONS")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_possession_of_weapons));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_possession_of_weapons_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("PUBLIC DISORDER")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_public_disorder));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_public_disorder_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SEXUAL OFFENCE")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sexual_offence));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sexual_offence_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ROBBERY(UNARMED)")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_robbery_unarmed));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_robbery_unarmed_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("HIJACKING")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hijacking));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hijacking_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("TRESPASSING")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trespassing));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trespassing_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("FLY-TIPING")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fly_tipping));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fly_tipping_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS LOITERING")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("MISSING PERSON")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_missing_person));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_missing_person_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ANIMAL POISONING")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_animal_poisoning));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_animal_poisoning_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS LOITERING")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("BURGLARY")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_burglary));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_burglary_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("TRAFFIC ACCIDENT")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_traffic_accident));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_traffic_accident_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("NUISANCE BEHAVIOUR")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nuisance_behaviour));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nuisance_behaviour_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("OTHER") || listMapAlerts.get(i).getType().equalsIgnoreCase("NONE OF THE ABOVE")) {
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker);
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other_red));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            } else {
                // Types not named above get the generic warning icon, and its red variant when
                // recent.
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_alert_warning));
                if (crimeTime.after(time2)) {
                    blinkingMarkerArrayList.add(mMarker); //add to array list for fast search during blink
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.alert_red_marker));
                    handler.postDelayed(new BlinkMarker(mMarker, i), blinkTime);
                }
            }
        }

        progressBar.setVisibility(View.GONE);
        // markerCount counts only alerts with coordinates, so a list made only of unlocated alerts
        // also gives the toast.
        if (markerCount > 0) {
            LatLngBounds bounds;
            try {
                // locationTrack registers for updates and pushes the last known fix. Unless the
                // user turned tracking on (check_location), locationRemove1 then unregisters right
                // away, so the net effect is a single current-location marker.
                locationTrack();  //show gps location
                if (!check_location) {
                    locationRemove1();  //show zoom level till gps
                }
                bounds = builder.build();
                // 50 px keeps the bounds off the map edges.
                int padding = 50; // offset from edges of the map in pixels
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            //map is zoomed to home location
            Toast.makeText(this, "There are no activities to show within 5km radius of your Home Location", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the built-in zoom, compass and location buttons, since the layout's own buttons handle
     * those in onClick, then wires taps to the bottom panel and draws any alerts already fetched.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        if (map != null) {

            mapUiSettings = map.getUiSettings();
            mapUiSettings.setZoomControlsEnabled(false);
            mapUiSettings.setCompassEnabled(false);
            mapUiSettings.setMyLocationButtonEnabled(false);
            mapUiSettings.setAllGesturesEnabled(true);
            mapUiSettings.setRotateGesturesEnabled(true);
            mapUiSettings.setScrollGesturesEnabled(true);
            mapUiSettings.setZoomGesturesEnabled(true);


            // The my-location layer is touched only with a location permission. The click
            // listeners below are attached either way, so tapping a marker opens the panel.
            if (ActivityCompat.checkSelfPermission(MapActivity_bkp.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MapActivity_bkp.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The built-in my-location layer stays off; the position is drawn as userLocMarker
                // instead. The call needs a location permission, hence the check.
                map.setMyLocationEnabled(false);
            }

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(final LatLng point) {
                    // A tap on empty map closes the panel.
                    mLayout.collapse();
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    setBottomPanelLayout(marker);
                    // Returning false keeps the map's default handling, which centers the marker
                    // and opens its info window.
                    return false;
                }
            });

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The home marker never opens the panel; every other marker, the
                    // current-location marker included, does.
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

    /*blinking timer handler*/
    class BlinkMarker implements Runnable {
        /**
         * Toggles one marker's alpha every blinkTime while blinkingFlag is set; count holds the
         * alert index the chain was started with.
         */
        Marker blinkMarker;
        int count;

        BlinkMarker(Marker blinkMarker, int count) {
            this.blinkMarker = blinkMarker;
            this.count = count;
        }

        @Override
        public void run() {
            // Flips alpha between 0 and 1 on each run, so with blinkTime at 1000 ms a marker is on
            // for one second and off for one second. Every run is posted on the shared handler,
            // created on the main thread, so every run happens there.
            if (blinkMarker.getAlpha() > 0) {
                blinkMarker.setAlpha(0);
            } else {
                blinkMarker.setAlpha(1);
            }
            // With the flag off the chain ends after this toggle, leaving the marker at whichever
            // alpha it just got.
            if (blinkingFlag) {
                handler.postDelayed(this, blinkTime);
            }
        }
    }

    /**
     * Hides one visible marker per call and shows the hidden ones before it, working on visibility
     * apart from BlinkMarker's alpha. With two shown markers A and B the calls give: A hidden; A
     * shown and B hidden; A hidden with B still hidden; both shown again, a cycle of four.
     */
    private void startBlinking() {
        for (Marker marker : blinkingMarkerArrayList) { //stops at the first visible marker
            Log.e(tag, marker.getTitle());
            if (marker.isVisible()) {
                marker.setVisible(false);
                break;
            }
            marker.setVisible(true);
        }
    }

    /**
     * Only clears the flag; pending callbacks stay on handler and each runs once more.
     */
    private void stopBlinking() {
        blinkingFlag = false;
    }

    /**
     * Dispatches the overlay buttons by view id; the zoom buttons need the map to be ready.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoomin:
                // One zoom level per tap, animated.
                map.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.zoomout:
                map.animateCamera(CameraUpdateFactory.zoomOut());
                break;

            case R.id.my_location:
                // Checks the network, not GPS; locationTrack and locationRemove check providers
                // themselves.
                if (new Connectivity(this).isAvailable()) {
                    // Each tap flips tracking: turning it off unregisters updates, turning it on
                    // registers them and lets the camera follow fixes.
                    if (check_location) {
                        check_location = false;
                        locationRemove();
                    } else {
                        check_location = true;
                        locationTrack();
                    }
                } else {
                    Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.refresh:
                // Taps are ignored until the previous fetch has answered, so only one alert
                // request is in flight at a time.
                if (isRefresh) {
                    isRefresh = false;
                    if (new Connectivity(this).isAvailable()) {
                        if (listMapAlerts != null && listMapAlerts.size() > 0) {
                            Log.e(TAG, "onClick: ");
                            listMapAlerts = new ArrayList<>();
                        }
                        // Removes every marker, including home and current location. All of them
                        // are redrawn when the new response arrives. The panel of a removed marker
                        // is closed, so its share button cannot read the emptied list.
                        map.clear(); //remove markers
                        mLayout.collapse();
                        // Makes the next locationTrack drop its old registration before
                        // registering again.
                        map_try_check = true; //renew the my location
                        getCrimeAlertsVolley(); // get crimes from server
                    } else {
                        Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Returns the device id, or null when READ_PHONE_STATE has not been granted.
     */
    private String getIMEI() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // no phone state permission
            return null;
        }
        @SuppressLint("HardwareIds")
        String imei = tm.getDeviceId();
        return imei;
    }

    /**
     * Decodes a file with a power-of-two sample size chosen from its bounds; returns null when the
     * file is missing.
     */
    private static Bitmap decodeFile(File f) {
        try {
            final int IMAGE_MAX_SIZE = 252;
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            int scale = 1;
            // The first pass reads only width and height and allocates no pixels.
            o.inJustDecodeBounds = true;

            FileInputStream fis;
            try {
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fis = null;
            }
            BitmapFactory.decodeStream(fis, null, o);

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int IMAGE_MIN_SIZE = IMAGE_MAX_SIZE / 2;
            // Halves both sides while both halves stay at least 126 (252 / 2). A 1000 x 800 image
            // goes to 500 x 400, then 250 x 200, and stops because 125 is below 126, giving scale
            // 4.
            while (true) {
                if (width_tmp / 2 < IMAGE_MIN_SIZE || height_tmp / 2 < IMAGE_MIN_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // With scale 4 the decoder keeps every fourth pixel in each direction, so each side of
            // the bitmap is about a quarter of the file's.
            o2.inSampleSize = scale;
            FileInputStream fis2 = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(fis2, null, o2);
            fis.close();
            fis2.close();
            return b;
        } catch (FileNotFoundException e) {
            // missing file: no bitmap
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * An open panel is closed first; otherwise the activity finishes, whatever the alert list
     * holds.
     */
    @Override
    public void onBackPressed() {
        if (mLayout.isExpanded()) {
            mLayout.collapse();
        } else if (listMapAlerts == null || listMapAlerts.size() <= 0) {
            finish();
        } else {
            finish();
        }
    }

    //Initializing Image Loader For Display Images
    private void initImageLoader() {

        // Configures the image loader singleton. This 2 MB default is kept only below API level 5;
        // otherwise the cache gets one eighth of the app's memory class.
        int memoryCache = 2 * 1024 * 1024;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // getMemoryClass is in megabytes: a class of 64 gives 8, that is 8,388,608 bytes.
            // Integer division drops the remainder, so 20 gives 2.
            memoryCache = am.getMemoryClass();
            memoryCache = memoryCache / 8;
            memoryCache = memoryCache * 1024 * 1024;
        }

        // Five loader threads at priority 3 (normal minus 2), a FIFO memory cache 1,000,000 bytes
        // under that size, one cached size per image, the MD5 of the URI as the disk file name,
        // and the newest requests served first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(memoryCache)
                .memoryCache(new FIFOLimitedMemoryCache(memoryCache - 1000000))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Holds the panel or info-window views so they are looked up once.
     */
    static class ViewHolderItem {
        RelativeLayout first_layout;
        ImageView imageView_info, imageShareButton;
        TextView tvTitle, tvTitle1, tvSnippet;
    }

    /**
     * Renders a marker's text and photo into its own inflated marker_info view and returns that
     * view as the whole info window.
     */
    public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView = getLayoutInflater().inflate(R.layout.marker_info, null);

        ImageLoader imgLoader;

        Typeface font = Typeface.createFromAsset(getAssets(), "helvetica_neue_bold.ttf");

        /**
         * Replaces the activity's viewHolderItem with holders on this adapter's view, so after
         * construction setBottomPanelLayout writes into this view rather than into the panel.
         */
        MyInfoWindowAdapter() {
            if (myContentsView != null) {
                viewHolderItem = new ViewHolderItem();
                viewHolderItem.first_layout = (RelativeLayout) myContentsView.findViewById(R.id.first_lay);
                viewHolderItem.imageView_info = (ImageView) myContentsView.findViewById(R.id.info_image);
                viewHolderItem.imageShareButton = (ImageView) myContentsView.findViewById(R.id.share_crime_info_window);
                viewHolderItem.tvTitle = (TextView) myContentsView.findViewById(R.id.title);
                viewHolderItem.tvTitle1 = (TextView) myContentsView.findViewById(R.id.title2);
                viewHolderItem.tvSnippet = (TextView) myContentsView.findViewById(R.id.info);
                myContentsView.setTag(viewHolderItem);
            } else {
                viewHolderItem = (ViewHolderItem) myContentsView.getTag();
            }
        }

        /**
         * The map asks getInfoWindow first and uses this only when that returns null, which
         * getInfoWindow here never does. It is called directly once a photo loads, and hiding then
         * showing a shown window makes the map render it again with the image.
         */
        @Override
        public View getInfoContents(Marker marker) {

            final Marker mMarker = marker;
            if (mMarker != null) {
                if (mMarker.isInfoWindowShown()) {
                    mMarker.hideInfoWindow();
                    mMarker.showInfoWindow();
                }
            }

            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            viewHolderItem.tvTitle.setText(marker.getTitle());
            viewHolderItem.tvSnippet.setText(marker.getSnippet());

            if (marker.getTitle().contains("User's location")) {
                viewHolderItem.imageShareButton.setVisibility(View.GONE);
                viewHolderItem.imageView_info.setVisibility(View.GONE);
            }

            // Only markers with an index get the photo row; others have it hidden.
            if (has_markers.get(marker.getId()) != null) {
                viewHolderItem.tvTitle1.setVisibility(View.GONE);
                viewHolderItem.first_layout.setVisibility(View.VISIBLE);

                try {
                    final String imagesPath = listMapAlerts.get(has_markers.get(marker.getId())).getPhoto();
                    if (!(imagesPath == null || imagesPath.equalsIgnoreCase("null") || imagesPath.equalsIgnoreCase(""))) {
                        Log.e("MarkerImage:", "" + imagesPath);

                        imageLoader.displayImage(imagesPath, viewHolderItem.imageView_info, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                                viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                                // Redraws the open window once the photo is in the view.
                                getInfoContents(marker);
                                Log.e(tag, "onLoadingComplete");
                            }
                        });
                    } else {
                        // Without a photo the placeholder stands in.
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
}
