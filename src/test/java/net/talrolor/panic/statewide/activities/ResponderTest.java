/*
 * Tests the responder side of the app against the server: registering a responder from the login
 * screen and the order of that form's checks. It also covers logging in after a refused password,
 * the home screen sending positions, opening the last alert from a push and logging out, and the
 * on-duty check with its timers. Every test first calls prepare, which registers an ordinary user
 * on the server and in preferences and moves the device to this test's place. respondersNear then
 * asks the server what a panicking user there would hear, which shows whether the responder is on
 * duty and how far away he is. ResponderHome's timers are read from its private fields by
 * reflection and run directly instead of waiting for them. To test failure, server URLs in
 * Constants are pointed at a closed local port and restored in finally blocks.
 */
package net.talrolor.panic.statewide.activities;

import static net.talrolor.panic.statewide.Device.post;
import static net.talrolor.panic.statewide.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest {

    // a degree north of the town the other tests use, so the responders counted here are this test's alone
    private static final double LAT = Device.LAT + 1, LNG = Device.LNG;

    /**
     * Set by prepare and used by the helpers, so prepare must run first in every test.
     */
    private Application app;
    private SharedPreferences prefs;

    /** A registered user of the company on this device, as Registration leaves him. */
    private void prepare(String imei, String mobile, File photo, String company) throws Exception {
        app = Device.prepare(imei);
        // Moves the device to this test's place, so the positions the app sends are at LAT, LNG
        // until moved again.
        Device.moveTo(LAT, LNG);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The screens here are opened without the splash screen, so its static preferences field
        // is set directly.
        SplashScreen.preferences = prefs;
        JSONObject user = new JSONObject().put("imei", imei).put("user_fname", "Ann").put("user_lname", "Baker")
                .put("user_mobile_no", mobile).put("user_email", "ann@example.com").put("country_name", "United States")
                .put("security_company_name", company).put("radius", "5")
                .put("home_latitude", "" + LAT).put("home_longitude", "" + LNG);
        // photo may be null; the server answers "1" in "success" when it has stored the user.
        assertEquals("1", post("user_registration.php", user, photo).getString("success"));
        // commit writes synchronously, so the values are in place before any screen reads them.
        prefs.edit().putBoolean("valid_user", true).putString("company_name", company)
                .putString("fname", "Ann").putString("lname", "Baker").putBoolean("check_load", true)
                .putString("lat", "" + LAT).putString("log", "" + LNG).commit();
    }

    /** What a panicking user of the partner company at this test's place is told about responders. */
    private String respondersNear() throws Exception {
        // The server names the longitude "lang" in this request.
        JSONObject at = new JSONObject().put("imei", "someone").put("lat", "" + LAT).put("lang", "" + LNG)
                .put("security_company_name", Constants.SECURITY_COMPANY_NAME);
        JSONObject count = post("responder_distance.php", at, null);
        // Any status other than "200" returns the server's message, such as "No responder
        // available near you"; otherwise the count and distance are joined, as in "1 / 0.0 km".
        if (!"200".equals(count.getString("Status"))) return count.getString("Message");
        return count.getString("responderNumber") + " / " + post("responder_notify.php", at, null).getString("responder-distance");
    }

    private void registerResponder(String contact, String imei) throws Exception {
        // The password is hashed with md5Password, as the app does, so a later login with
        // "secret1" matches.
        JSONObject r = new JSONObject().put("contact_no", contact).put("password", ResponderRegistrationActivity.md5Password("secret1"))
                .put("first_name", "Ann").put("last_name", "Baker").put("security_company", Constants.SECURITY_COMPANY_NAME)
                .put("imei", imei).put("device_type", "android");
        // Status is a number here, while responder_distance returns it as a string.
        assertEquals(200, post("responder_registration.php", r, null).getInt("Status"));
    }

    private Intent nextStarted(Class<?> screen) {
        // Takes the next started activity from the queue and fails if it is of another class.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private ResponderLoginActivity loginScreen() {
        return Robolectric.buildActivity(ResponderLoginActivity.class, new Intent(app, ResponderLoginActivity.class)).setup().get();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void logIn(final ResponderLoginActivity login, String contact, String password) {
        type(login, R.id.login_contact, contact);
        type(login, R.id.login_password, password);
        // The login is checked and sent when the button is clicked.
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in through the login screen and opens the home screen it starts. */
    private ActivityController<ResponderHome> home(String contact) throws Exception {
        final ResponderLoginActivity login = loginScreen();
        logIn(login, contact, "secret1");
        // The login screen finishes only after the server accepts, and then it has started
        // ResponderHome.
        waitFor(() -> login.isFinishing());
        return Robolectric.buildActivity(ResponderHome.class, nextStarted(ResponderHome.class)).setup();
    }

    private static AlertDialog dutyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The duty prompt is the support-library AlertDialog and must be showing.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the button's listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads ResponderHome's private fields by name, so a renamed field breaks the tests that
        // use it.
        Field f = ResponderHome.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void registersAResponderOfThePartnerCompanyFromTheLoginScreen() throws Exception {
        File photo = File.createTempFile("ann", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 PNG sent as the user's photo, which the responder registration must reuse.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The user belongs to the partner company and has a photo.
        prepare("resp-reg-1", "2175550301", photo, Constants.SECURITY_COMPANY_NAME);
        loginScreen().findViewById(R.id.register_link).performClick();
        final ResponderRegistrationActivity reg = Robolectric.buildActivity(ResponderRegistrationActivity.class,
                nextStarted(ResponderRegistrationActivity.class)).setup().get();
        final Spinner companies = reg.findViewById(R.id.res_company_spinner);
        // the details, the partner companies and the user's photo are in
        waitFor(() -> companies.getAdapter() != null && reg.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && reg.findViewById(R.id.progbar_add_image).getVisibility() != View.VISIBLE);
        // The partner company heads the list, and the employer field is hidden because the stored
        // company is already that partner.
        assertEquals(Constants.SECURITY_COMPANY_NAME, companies.getAdapter().getItem(0));
        assertEquals(View.GONE, reg.findViewById(R.id.company_layout).getVisibility());

        // A 13-digit id number passes the length check.
        type(reg, R.id.res_id_number, "8001015009087");
        type(reg, R.id.res_password, "secret1");
        type(reg, R.id.res_confirm_password, "secret1");
        String registration = Constants.RESPONDER_REGISTRATION_URL;
        // Points registration at a closed port; the submit must fail and hide the progress bar.
        // The URL is restored in finally so the next submit and other tests reach the real server.
        Constants.RESPONDER_REGISTRATION_URL = unreachable();
        try { // the server cannot be reached: the screen stays and can send again
            reg.findViewById(R.id.res_submit_btn).performClick();
            waitFor(() -> reg.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        } finally {
            Constants.RESPONDER_REGISTRATION_URL = registration;
        }
        // The second submit succeeds, which shows the screen stayed usable after the failure.
        reg.findViewById(R.id.res_submit_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Registration successful. You can log in now.", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // The neutral button closes the confirmation and finishes the screen.
        click(done, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(reg.isFinishing());

        // Logging in through the server with the hashed password proves the account exists.
        JSONObject login = post("responder_login.php", new JSONObject().put("contact_no", "2175550301")
                .put("password", ResponderRegistrationActivity.md5Password("secret1")), null);
        assertEquals(200, login.getInt("Status"));
        assertEquals("Ann Baker", login.getString("first_name") + " " + login.getString("last_name"));
        // The responder's image equals the user's stored photo URL, so the registration took the
        // user's photo.
        assertEquals(post("get_user_details.php", new JSONObject().put("imei", "resp-reg-1"), null).getJSONObject("user_info")
                .getString("user_photo"), login.getString("image"));
    }

    @Test
    public void registrationChecksCompanyIdNumberAndPasswordsInTurn() throws Exception {
        // a user of a company that is no responder partner, whose company this phone never kept
        prepare("resp-reg-2", "2175550302", null, "Other");
        // Without a stored company name, the screen shows the employer field, and it must be
        // filled.
        prefs.edit().remove("company_name").commit();
        final ResponderRegistrationActivity reg = Robolectric.buildActivity(ResponderRegistrationActivity.class).setup().get();
        waitFor(() -> ((Spinner) reg.findViewById(R.id.res_company_spinner)).getAdapter() != null);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.company_layout).getVisibility());
        reg.findViewById(R.id.res_submit_btn).performClick();
        // The employer error comes before any other check.
        assertEquals("Security Company Employer is required", String.valueOf(((EditText) reg.findViewById(R.id.res_security_employer)).getError()));
        // Storing the company again lets the employer check pass, so the table below reaches the
        // other fields.
        prefs.edit().putString("company_name", "Other").commit();
        // Each row holds the id number, password and confirmation typed, the field expected to
        // carry the error, and its message. A 12-digit id number fails the 13-character rule, a
        // 4-letter password fails the minimum of 5, and a confirmation that differs only in case
        // is still a mismatch, reported on the password field.
        String[][] steps = {
                {"", "", "", "res_id_number", "ID number is required!"},
                {"800101500908", "", "", "res_id_number", "ID number should be of 13 characters!"},
                {"8001015009087", "", "", "res_password", "Password is required!"},
                {"8001015009087", "abcd", "", "res_password", "Password should contain at least 5 characters!"},
                {"8001015009087", "secret1", "", "res_confirm_password", "Confirm password is required!"},
                {"8001015009087", "secret1", "secret2", "res_password", "Passwords do not match!"},
                {"8001015009087", "secret1", "Secret1", "res_password", "Passwords do not match!"}};
        for (String[] step : steps) {
            type(reg, R.id.res_id_number, step[0]);
            type(reg, R.id.res_password, step[1]);
            type(reg, R.id.res_confirm_password, step[2]);
            reg.findViewById(R.id.res_submit_btn).performClick();
            // getIdentifier turns the field name from the table into its view id.
            EditText field = reg.findViewById(reg.getResources().getIdentifier(step[3], "id", reg.getPackageName()));
            assertEquals(step[4], String.valueOf(field.getError()));
            field.setError(null);
        }
        // No dialog appeared, so no row reached the server.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void logsInAfterAWrongPasswordIsRefused() throws Exception {
        prepare("resp-login-1", "2175550303", null, Constants.SECURITY_COMPANY_NAME);
        registerResponder("2175550303", "resp-login-1");
        final ResponderLoginActivity login = loginScreen();
        logIn(login, "2175550303", "wrong1");
        // The toast appears only after the server's reply, so it is polled.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid contact number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused login leaves the logged-in flag false.
        assertFalse(prefs.getBoolean("isResponderLoggedIn", false));

        logIn(login, "2175550303", "secret1");
        waitFor(() -> login.isFinishing());
        Intent home = nextStarted(ResponderHome.class);
        assertTrue(prefs.getBoolean("isResponderLoggedIn", false));
        // didResponderLoggedInNow marks a fresh login; the home screen clears it after the duty
        // answer.
        assertTrue(prefs.getBoolean("didResponderLoggedInNow", false));
        assertEquals("Ann Baker", prefs.getString("name", ""));
        assertFalse(prefs.getString("lastLoginTime", "").isEmpty());
        // the phone has no fix yet: the home screen still opens
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Clearing both providers' last known locations leaves the phone with no fix.
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(location).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        ResponderHome opened = Robolectric.buildActivity(ResponderHome.class, home).setup().get();
        assertEquals("Welcome Ann Baker", ((TextView) opened.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void homeSendsThePositionShowsTheLastAlertAndLogsOut() throws Exception {
        prepare("resp-home-1", "2175550304", null, Constants.SECURITY_COMPANY_NAME);
        registerResponder("2175550304", "resp-home-1");
        // Before the responder goes on duty, the server counts nobody near this place.
        assertEquals("No responder available near you", respondersNear());
        final ResponderHome home = home("2175550304").get();
        assertEquals("Welcome Ann Baker", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.userLastLogin)).getText().toString()
                .endsWith(prefs.getString("lastLoginTime", "?")));
        // Answering yes to the duty prompt starts the position updates.
        click(dutyDialog(), DialogInterface.BUTTON_POSITIVE);
        // 0.0 km, because the responder is at the user's place.
        waitFor(() -> respondersNear().equals("1 / 0.0 km"));
        assertFalse(prefs.getBoolean("didResponderLoggedInNow", true));
        // 0.01 degrees of latitude is about 0.01 × 111 km, which is 1.11 km and shown as 1.1 km.
        Device.moveTo(LAT + 0.01, LNG);
        // Sixty seconds of looper time bring the next position update, which sends the new place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> respondersNear().equals("1 / 1.1 km"));
        String update = Constants.RESPONDER_UPDATE_URL;
        Constants.RESPONDER_UPDATE_URL = unreachable();
        try { // an update that cannot reach the server ends without an error (a task that throws ends cancelled)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // Polls the task field until the update is FINISHED; not being cancelled means the
            // failed request threw nothing.
            AsyncTask<?, ?, ?> failed = waitFor(() -> {
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(home, "responderUpdateAsync");
                return task.getStatus() == AsyncTask.Status.FINISHED ? task : null;
            });
            assertFalse(failed.isCancelled());
        } finally {
            Constants.RESPONDER_UPDATE_URL = update;
        }

        // A type "4" push whose message holds the alerted user's name, position and number is
        // handed straight to the messaging service.
        Map<String, String> push = new HashMap<>();
        push.put("type", "4");
        push.put("message", new JSONObject().put("user_name", "Carl Dunn").put("current_latitude", "" + (LAT + 0.02))
                .put("current_longitude", "" + LNG).put("contact_no", "2175550999").put("image", "").toString());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        ArrayList<View> button = new ArrayList<>();
        // The button is found by its text in the window's view tree.
        home.getWindow().getDecorView().findViewsWithText(button, home.getString(R.string.button_last_panic_alert), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        ResponderNotification alert = Robolectric.buildActivity(ResponderNotification.class, nextStarted(ResponderNotification.class)).setup().get();
        assertEquals("Carl Dunn", ((TextView) alert.findViewById(R.id.user_name)).getText().toString());
        alert.findViewById(R.id.call_btn).performClick();
        // The call button dials the alerted user's number.
        assertEquals("tel:2175550999", shadowOf(app).getNextStartedActivity().getDataString());
        // The alert's marker stands at the alerted user's position; positions are compared as
        // strings.
        assertEquals(new LatLng(LAT + 0.02, LNG).toString(), Device.map(alert, R.id.map).getMarkers().get(0).getPosition().toString());

        // Logging out finishes the home screen and starts PressButton with FROM_RESPONDER set.
        home.findViewById(R.id.res_home_logout_btn).performClick();
        waitFor(() -> home.isFinishing());
        assertTrue(nextStarted(PressButton.class).getBooleanExtra("FROM_RESPONDER", false));
        assertFalse(prefs.getBoolean("isResponderLoggedIn", true));
        // After logout the server no longer counts this responder.
        assertEquals("No responder available near you", respondersNear());
        // the push kept the responder's own name and the home position apart from the alerted user's
        ResponderHome reopened = Robolectric.buildActivity(ResponderHome.class).create().get();
        // Neither the name nor the stored latitude was replaced by the alerted user's details.
        assertEquals("Welcome Ann Baker", ((TextView) reopened.findViewById(R.id.user_name)).getText().toString());
        assertEquals("" + LAT, prefs.getString("lat", null));
    }

    @Test
    public void onDutyCheckYesKeepsTheResponderNoOrSilenceLogsHimOut() throws Exception {
        prepare("resp-duty-1", "2175550305", null, Constants.SECURITY_COMPANY_NAME);
        registerResponder("2175550305", "resp-duty-1");
        ActivityController<ResponderHome> controller = home("2175550305");
        final ResponderHome home = controller.get();
        // The prompt is shown as soon as the home screen opens.
        assertEquals("Are you on duty?", ((TextView) dutyDialog().findViewById(android.R.id.message)).getText().toString());
        // A marker value that answering yes must replace in the shown last-login time.
        prefs.edit().putString("lastLoginTime", "earlier").commit();
        click(dutyDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(((TextView) home.findViewById(R.id.userLastLogin)).getText().toString().endsWith("earlier"));
        waitFor(() -> respondersNear().equals("1 / 0.0 km"));
        assertTrue(prefs.getBoolean("isResponderLoggedIn", false));

        ((Runnable) field(home, "mOnDutyTimer")).run();
        // Running mOnDutyTimer plays the periodic check: it posts a notification and shows the
        // prompt again.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // No logs the responder out and removes the notification.
        click(dutyDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> home.isFinishing());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        nextStarted(PressButton.class);
        assertFalse(prefs.getBoolean("isResponderLoggedIn", true));
        assertEquals("No responder available near you", respondersNear());
        // Destroying the first screen before the second login ends its timers.
        controller.destroy();

        controller = home("2175550305");
        final ResponderHome again = controller.get();
        // the test plays the 10 s timer of the unanswered dialog, first offline: he stays, and the next check asks again
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The first run of the auto-logout happens offline, so the responder stays logged in.
        shadowOf(network).setActiveNetworkInfo(null);
        ((Timer) field(again, "mTimerOnDuty")).cancel();
        ((Runnable) field(again, "autoLogoutTimer")).run();
        // Back online, the next check asks again.
        shadowOf(network).setActiveNetworkInfo(online);
        ((Runnable) field(again, "mOnDutyTimer")).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Asserts that the prompt is showing once more.
        dutyDialog();
        ((Timer) field(again, "mTimerOnDuty")).cancel();
        ((Runnable) field(again, "autoLogoutTimer")).run();
        // Unanswered and online, the auto-logout finishes the screen and logs the responder out.
        waitFor(() -> again.isFinishing());
        // The unanswered prompt has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.getBoolean("isResponderLoggedIn", true));
        assertEquals("No responder available near you", respondersNear());
        controller.destroy();
    }

    @Test
    public void theDutyNotificationAsksOnceAndTheHourlyCheckEndsWithTheScreen() throws Exception {
        prepare("resp-duty-2", "2175550306", null, Constants.SECURITY_COMPANY_NAME);
        registerResponder("2175550306", "resp-duty-2");
        ActivityController<ResponderHome> first = home("2175550306");
        click(dutyDialog(), DialogInterface.BUTTON_POSITIVE);
        ((Runnable) field(first.get(), "mOnDutyTimer")).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The notification posted by the check; its content intent is used below.
        Notification check = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        click(dutyDialog(), DialogInterface.BUTTON_POSITIVE);
        // Destroying the screen cancels the hourly Timer; a cancelled Timer throws
        // IllegalStateException on schedule, which the assertion relies on.
        first.destroy();
        Timer hourly = (Timer) field(first.get(), "mTimer");
        assertThrows(IllegalStateException.class, () -> hourly.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));

        // Opening home from the notification asks once; after yes, a pause and resume must not
        // show the prompt again.
        ActivityController<ResponderHome> opened = Robolectric.buildActivity(ResponderHome.class, shadowOf(check.contentIntent).getSavedIntent()).setup();
        click(dutyDialog(), DialogInterface.BUTTON_POSITIVE);
        opened.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        opened.get().findViewById(R.id.res_home_logout_btn).performClick(); // the other tests count no responder here
        // Waits until the server has taken the responder off duty.
        waitFor(() -> respondersNear().equals("No responder available near you"));
    }

    /** The address of a server that is not there. */
    private static String unreachable() throws Exception {
        // Binds a free loopback port with a backlog of 1 and closes it when the try ends, so
        // connections to the returned URL are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/api/";
        }
    }
}
