/*
 * Sets up a Robolectric device for the app's tests and provides helpers they share. prepare must
 * run before any app class loads Constants. It grants the app's permissions, sets the phone id,
 * enables both location providers and places a fix at LAT, LNG. post talks to the server the way
 * the app does, waitFor polls a condition while draining the main looper, and map waits for a map
 * fragment's GoogleMap.
 */
package net.talrolor.panic.statewide;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.IInterface;
import android.os.Looper;
import android.os.ServiceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import net.talrolor.panic.statewide.image.MultipartUtility;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Prepares the device as a person would have it: the server stand-in, the permissions granted, a phone id and a fix.
 * Also the tests' shared helpers: a request to the server stand-in and a wait for the app's background work.
 */
public final class Device {

    /**
     * The default fix set by prepare, so tests can compare the positions the app reports against
     * these values.
     */
    public static final double LAT = 39.7817;
    public static final double LNG = -89.6501;

    private Device() {
    }

    /** Call first in every test that reaches the app's code: Constants reads the server's address when it loads. */
    public static Application prepare(String imei) {
        backend.Server.setProperties();
        // as on a phone: a spinner tells its listener of a change from the layout pass, not on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        smsService();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The given imei is what the app reads as the device id, so each test picks its own.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled, so code asking either one for a fix gets it.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
        }
        moveTo(LAT, LNG);
        return app;
    }

    /** A new fix at this place from both providers, as the last known location and to the listeners. */
    public static void moveTo(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            // A current time and a 5 m accuracy give each fix the form of a recent, precise
            // reading.
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(provider, fix);
            shadowOf(manager).simulateLocation(fix);
        }
    }

    /** Posts the request to the server stand-in as the app does (token, optional file) and returns the reply's "data". */
    public static JSONObject post(String endpoint, JSONObject request, File file) throws Exception {
        MultipartUtility multipart = new MultipartUtility(Constants.APP_BASE_URL + endpoint, "UTF-8");
        if (file != null) multipart.addFilePart("file", file);
        multipart.addFormField("token", new AESBase64Wrapper().encryptAndEncode(request.toString()));
        // The reply is always decrypted, so an unencrypted error reply fails here with an
        // exception rather than being parsed.
        return new JSONObject(new AESBase64Wrapper().decodeAndDecrypt(multipart.finish())).getJSONObject("data");
    }

    /** Waits (10 s at most) for the app's background work to reach a state (a value or true), running the main looper. */
    public static <T> T waitFor(Callable<T> state) throws Exception {
        return waitFor(null, state);
    }

    /** The same, the main looper's clock moving on by tick each round (when tick is not null). */
    public static <T> T waitFor(Duration tick, Callable<T> state) throws Exception {
        // 100 rounds with a 100 ms sleep give the 10 s bound. The condition is checked right after
        // each idle, so a state already reached returns in the first round without sleeping.
        for (int i = 0; i < 100; i++) {
            // idle runs the tasks already due. idleFor also advances the looper's clock, so
            // delayed posts such as SplashScreen's two-second handler become due.
            if (tick == null) shadowOf(Looper.getMainLooper()).idle(); else shadowOf(Looper.getMainLooper()).idleFor(tick);
            T value = state.call();
            // Null and Boolean.FALSE both mean not yet. Any other value, including 0 or an empty
            // string, ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(100);
        }
        throw new AssertionError("state not reached in 10 s");
    }

    /** The map of the screen's map fragment, once the fragment hands it on. */
    public static GoogleMap map(FragmentActivity screen, int fragmentId) throws Exception {
        // A one-element array lets the lambda store the map, since captured locals must be
        // effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        return waitFor(() -> map[0]);
    }

    /** The phone's SMS service, which Robolectric lacks (SmsManager.divideMessage fails without it). */
    private static void smsService() {
        try {
            Class<? extends IInterface> type = Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
            // A dynamic proxy implements ISms so that every call returns a default: asBinder gives
            // the registered isms binder, int methods return 0, boolean methods false and all
            // others null.
            ShadowServiceManager.addBinderService("isms", type, (IInterface) Proxy.newProxyInstance(type.getClassLoader(),
                    new Class<?>[]{type}, (proxy, method, args) -> method.getName().equals("asBinder") ? ServiceManager.getService("isms")
                            : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
        } catch (ClassNotFoundException e) {
            // Without ISms on the classpath the setup cannot work, so the failure is raised at
            // once.
            throw new IllegalStateException(e);
        }
    }
}
