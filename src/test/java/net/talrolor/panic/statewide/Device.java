package net.talrolor.panic.statewide;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.IInterface;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/** Prepares the device as a person would have it: the server stand-in, the permissions granted, a phone id and a fix. */
public final class Device {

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
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(LAT);
            fix.setLongitude(LNG);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(provider, fix);
            shadowOf(manager).simulateLocation(fix);
        }
        return app;
    }

    /** The phone's SMS service, which Robolectric lacks (SmsManager.divideMessage fails without it). */
    private static void smsService() {
        try {
            Class<? extends IInterface> type = Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
            ShadowServiceManager.addBinderService("isms", type, (IInterface) Proxy.newProxyInstance(type.getClassLoader(),
                    new Class<?>[]{type}, (proxy, method, args) -> method.getName().equals("asBinder") ? ServiceManager.getService("isms")
                            : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
