/*
 * Drives MapActivity against the server that Device.post reaches. Each test registers a user with
 * a home position, reports crimes around it, opens the map and checks the markers, their icons,
 * the camera, the info panel and the buttons. Each test uses its own identifier and a home further
 * south of Device's position (1, 1.5, 2 and 2.5 degrees of latitude, over 100 km apart), so no
 * test's crimes fall inside another's 5 km range. Markers are read in the order the map added
 * them, home first. Because crimes load asynchronously, markers waits for the expected count
 * before anything is checked.
 */
package net.talrolor.panic.statewide.activities;

import static net.talrolor.panic.statewide.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.statewide.Device;
import net.talrolor.panic.statewide.MyFirebaseMessagingService;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The crime map. Homes lie far from Device's fix, so crimes other tests report there stay out of range (5 km). */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a phone, for the panel's height
    public void viewAlertsShowsTheCrimesAroundHomeWithTheirIconsAndATapFillsThePanel() throws Exception {
        Application app = Device.prepare("map-job-1");
        // One degree of latitude is about 111 km, so this home is far from Device's own position.
        double lat = Device.LAT - 1, lng = Device.LNG;
        register(app, "map-job-1", lat, lng);
        // Three crimes lie 0.01 or 0.02 degrees away, about 1.1 and 2.2 km. FRAUD is 0.1 degrees
        // away, about 11 km, outside the 5 km radius, so it gets no marker. The expected four
        // markers are therefore the home plus three crimes.
        Date burglary = addCrime("map-job-1", "BURGLARY", 10, lat + 0.01, lng, photo(app));
        addCrime("map-job-1", "ARMED ROBBERY", 180, lat + 0.02, lng, null);
        addCrime("map-job-1", "MURDER", 3 * 24 * 60, lat - 0.01, lng, null);
        addCrime("map-job-1", "FRAUD", 5, lat + 0.1, lng, null);

        // The map is reached through PressButton's view-alerts button, and the intent that button
        // starts is used to build MapActivity.
        ActivityController<PressButton> press = Robolectric.buildActivity(PressButton.class).setup();
        press.get().findViewById(R.id.viewAlertBtn).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
        press.pause();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, opened).setup();
        MapActivity screen = controller.get();
        List<Marker> markers = markers(screen, 4);
        // Marker 0 is the home at the registered coordinates, and the camera starts centred on it.
        assertEquals(R.drawable.user_home, icon(markers.get(0)));
        assertEquals(new LatLng(lat, lng).toString(), markers.get(0).getPosition().toString());
        assertEquals(new LatLng(lat, lng).toString(), screen.map.getCameraPosition().target.toString());
        // Recent crimes get a red icon: the burglary from 10 minutes ago does, while the robbery
        // from 180 minutes ago and the murder from three days ago get plain icons.
        assertEquals(R.drawable.ic_burglary_red, icon(markers.get(1)));
        assertEquals(R.drawable.ic_armed_robbery, icon(markers.get(2)));
        assertEquals(R.drawable.ic_murder, icon(markers.get(3)));

        // Clicking the burglary fills the panel. The title is the type plus the time as HH:mm,
        // MM-dd-yyyy. The info begins with Actual crime because the type was sent in upper case
        // (actual=1). The 8x8 photo loads asynchronously, so the test waits for a bitmap 8 wide.
        screen.map.clickMarker(markers.get(1));
        assertEquals("BURGLARY.\n" + new SimpleDateFormat("HH:mm, MM-dd-yyyy").format(burglary) + ".", text(screen, R.id.title));
        assertEquals("Actual crime,\nBack door forced", text(screen, R.id.info));
        ImageView photo = screen.findViewById(R.id.info_image);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 8);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.share_crime_info_window).getVisibility());
        ExpandableLinearLayout panel = screen.findViewById(R.id.dragView);
        assertTrue(panel.isExpanded());
        // For each control, its top y plus its height must be at or above the panel's top y on
        // screen.
        int[] top = new int[2];
        panel.getLocationOnScreen(top); // the map's controls stay visible above the open panel
        for (int control : new int[]{R.id.back, R.id.refresh, R.id.my_location}) {
            int[] at = new int[2];
            screen.findViewById(control).getLocationOnScreen(at);
            assertTrue(at[1] + screen.findViewById(control).getHeight() <= top[1]);
        }

        // One zoom-in reaches 16 and two zoom-outs reach 14, so the map starts at zoom 15 and each
        // click changes the zoom by 1.
        screen.findViewById(R.id.zoomin).performClick();
        assertEquals(16f, screen.map.getCameraPosition().zoom, 0);
        screen.findViewById(R.id.zoomout).performClick();
        screen.findViewById(R.id.zoomout).performClick();
        assertEquals(14f, screen.map.getCameraPosition().zoom, 0);
        // A fifth crime is reported before refreshing so the refresh can be seen to load it.
        addCrime("map-job-1", "LOOKOUT", 90, lat, lng + 0.01, null);
        String crimes = Constants.GET_CRIMES_URL;
        // Pointing the static crimes URL at an unknown endpoint makes the refresh fail with a
        // toast. The finally block restores the field so the next refresh and later tests use the
        // real URL.
        Constants.GET_CRIMES_URL = Constants.APP_BASE_URL + "missing.php";
        try { // a refresh that fails leaves refresh working
            screen.findViewById(R.id.refresh).performClick();
            waitFor(() -> "No such endpoint: missing.php".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Constants.GET_CRIMES_URL = crimes;
        }
        // A working refresh replaces every marker, so the panel for the clicked one closes and the
        // new crime appears fifth with the lookout icon.
        screen.findViewById(R.id.refresh).performClick();
        assertFalse(panel.isExpanded()); // its marker is gone
        assertEquals(R.drawable.ic_lookout, icon(markers(screen, 5).get(4)));
        // The old home marker is kept so the wait below can tell that restarting replaced the
        // markers rather than leaving the previous set in place.
        Marker home = screen.map.getMarkers().get(0);
        controller.pause().stop().restart().resume(); // coming back draws the crimes once
        waitFor(() -> screen.map.getMarkers().size() == 5 && screen.map.getMarkers().get(0) != home);
        // My-location adds a sixth marker at Device's position and moves the camera there.
        screen.findViewById(R.id.my_location).performClick();
        Marker me = markers(screen, 6).get(5);
        assertEquals(R.drawable.ic_device_gps_fixed, icon(me));
        assertEquals(new LatLng(Device.LAT, Device.LNG).toString(), screen.map.getCameraPosition().target.toString());
        screen.map.clickMarker(screen.map.getMarkers().get(4));
        assertTrue(panel.isExpanded());
        // Back first collapses an open panel; only a second press finishes the activity.
        screen.findViewById(R.id.back).performClick();
        assertFalse(panel.isExpanded());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPushOpensTheMapOnItsPlaceRecentCrimesBlinkUnknownTypesGetTheWarningIconAndShareSendsTheLink() throws Exception {
        Application app = Device.prepare("map-rules-1");
        // This home is 1.5 degrees south. Mixed-case types are sent with actual=0 by addCrime.
        double lat = Device.LAT - 1.5, lng = Device.LNG;
        register(app, "map-rules-1", lat, lng);
        // The 20-minute-old SUSPICIOUS VEHICLE gets a red icon. The unknown types get
        // ic_alert_warning at 300 minutes old and alert_red_marker at 30 minutes old.
        addCrime("map-rules-1", "SUSPICIOUS VEHICLE", 20, lat + 0.01, lng, null);
        addCrime("map-rules-1", "Alien sighting", 300, lat + 0.02, lng, null);
        addCrime("map-rules-1", "Stolen bike", 30, lat + 0.03, lng, null);

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The push puts the second crime's coordinates after ##, separated by @, so the map opened
        // from the notification centres on that crime instead of on the home.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "Crime nearby##" + (lat + 0.02) + "@" + lng)));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification's pending intent is not sent; its saved intent is used to build
        // the activity.
        Intent opened = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, opened).setup().get();
        List<Marker> markers = markers(screen, 4);
        assertEquals(new LatLng(lat + 0.02, lng).toString(), screen.map.getCameraPosition().target.toString());
        assertEquals(R.drawable.ic_suspicious_vehicle_red, icon(markers.get(1)));
        assertEquals(R.drawable.ic_alert_warning, icon(markers.get(2)));
        assertEquals(R.drawable.alert_red_marker, icon(markers.get(3)));

        // Recent markers blink: after one second their alpha is 0, and after another second it is
        // back to 1. The 300-minute-old marker stays at 1 throughout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0f, markers.get(1).getAlpha(), 0);
        assertEquals(1f, markers.get(2).getAlpha(), 0);
        assertEquals(0f, markers.get(3).getAlpha(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1f, markers.get(1).getAlpha(), 0);
        assertEquals(1f, markers.get(3).getAlpha(), 0);

        screen.findViewById(R.id.refresh).performClick(); // the old markers' blinking ends with them
        // The replaced marker's alpha is compared across another second; an unchanged value shows
        // its blinking stopped when refresh removed it.
        Marker old = markers.get(1);
        markers = waitFor(() -> screen.map.getMarkers().size() == 4 && screen.map.getMarkers().get(1) != old ? screen.map.getMarkers() : null);
        float alpha = old.getAlpha();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(alpha, old.getAlpha(), 0);

        // An unknown type reads as Suspicious activity in the panel. Sharing opens a chooser that
        // wraps a text intent ending in a maps place link. The link is formatted to six decimals
        // in the US locale, so the decimal separator is always a dot.
        screen.map.clickMarker(markers.get(2));
        assertEquals("Suspicious activity,\nAlien sighting", text(screen, R.id.info));
        screen.findViewById(R.id.share_crime_info_window).performClick();
        Intent chooser = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_crime_text) + " https://www.google.com/maps/place/"
                + String.format(Locale.US, "%.6f,%.6f", lat + 0.02, lng), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aUserWithNoCrimesInRangeIsToldSo() throws Exception {
        Application app = Device.prepare("map-none-1");
        // The only crime is 0.2 degrees north, about 22 km away, so the map shows just the home
        // marker and a toast explains why it is empty.
        double lat = Device.LAT - 2, lng = Device.LNG;
        register(app, "map-none-1", lat, lng);
        addCrime("map-none-1", "FRAUD", 5, lat + 0.2, lng, null);
        ActivityController<PressButton> press = Robolectric.buildActivity(PressButton.class).setup();
        press.get().findViewById(R.id.viewAlertBtn).performClick();
        press.pause();
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(R.drawable.user_home, icon(markers(screen, 1).get(0)));
        assertEquals("There are no activities to show within 5km radius of your Home Location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutASecurityIdTheMapClosesAndWithoutASavedHomeTheCrimesStillShow() throws Exception {
        Application app = Device.prepare("map-start-1");
        double lat = Device.LAT - 2.5, lng = Device.LNG;
        register(app, "map-start-1", lat, lng);
        addCrime("map-start-1", "FRAUD", 5, lat + 0.01, lng, null);
        // With APP_SECURITY_ID empty, onCreate alone already finishes the map. The static field is
        // restored in finally.
        String id = Constants.APP_SECURITY_ID;
        Constants.APP_SECURITY_ID = "";
        try {
            assertTrue(Robolectric.buildActivity(MapActivity.class).create().get().isFinishing());
        } finally {
            Constants.APP_SECURITY_ID = id;
        }
        // Once lat and log are removed there is no saved home. Opened as if from a notification,
        // the map still shows the 5-minute-old fraud with its red icon as its only marker, with no
        // home marker.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("lat").remove("log").commit();
        Intent pushed = new Intent(app, MapActivity.class).putExtra("isStartedByNotification", true);
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, pushed).setup().get();
        assertEquals(R.drawable.ic_fraud_red, icon(markers(screen, 1).get(0)));
    }

    /** Registers with the server as Registration does and keeps the preferences Registration stores. */
    private static void register(Application app, String imei, double lat, double lng) throws Exception {
        JSONObject user = new JSONObject().put("imei", imei).put("user_fname", "Ann").put("user_lname", "Lee")
                .put("home_latitude", "" + lat).put("home_longitude", "" + lng).put("radius", "5")
                .put("security_company_name", Constants.SECURITY_COMPANY_NAME).put("country_name", "United States");
        assertEquals("1", Device.post("user_registration.php", user, null).get("success"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("valid_user", true).putBoolean("check_load", true)
                .putString("company_name", Constants.SECURITY_COMPANY_NAME).putString("fname", "Ann").putString("lname", "Lee")
                .putString("lat", String.valueOf(lat)).putString("log", String.valueOf(lng)).commit();
    }

    /** Reports a crime as ReportActivity sends it, happened minutesAgo; an "actual" crime unless its type is unknown. */
    private static Date addCrime(String imei, String type, int minutesAgo, double lat, double lng, File photo) throws Exception {
        // 60000L makes the product a long; three days is 4320 minutes, or 259200000 ms before now.
        Date at = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        // A type already in upper case is sent as actual=1, so a mixed-case name such as Stolen
        // bike is sent as not actual. Only BURGLARY gets a separate description, which the panel
        // check reads; time and date are formatted separately as HH:mm:ss and dd-MM-yyyy.
        JSONObject crime = new JSONObject().put("actual", type.equals(type.toUpperCase(Locale.US)) ? "1" : "0")
                .put("witnessed", "0").put("privacy", "1").put("time", new SimpleDateFormat("HH:mm:ss").format(at)).put("is_show_alert", "1")
                .put("type", type).put("description", type.equals("BURGLARY") ? "Back door forced" : type).put("imei", imei)
                .put("lat", "" + lat).put("lng", "" + lng).put("date", new SimpleDateFormat("dd-MM-yyyy").format(at))
                .put("security_company_name", Constants.SECURITY_COMPANY_NAME);
        assertEquals(1, Device.post("add_crime.php", crime, photo).get("success"));
        return at;
    }

    /**
     * An 8x8 PNG in the cache directory; its width of 8 is how the first test knows this photo
     * reached the panel.
     */
    private static File photo(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "crime.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String text(MapActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable a marker shows (the map stand-in keeps it in the descriptor). */
    private static int icon(Marker marker) throws Exception {
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Object descriptor = icon.get(marker);
        Field id = descriptor.getClass().getDeclaredField("resourceId");
        id.setAccessible(true);
        return (int) id.get(descriptor);
    }

    /**
     * Waits until the map exists and holds exactly count markers, then returns that list. A direct
     * read could see a partly drawn set.
     */
    private static List<Marker> markers(MapActivity screen, int count) throws Exception {
        return waitFor(() -> screen.map != null && screen.map.getMarkers().size() == count ? screen.map.getMarkers() : null);
    }
}
