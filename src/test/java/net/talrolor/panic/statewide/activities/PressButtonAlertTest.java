/*
 * Tests PressButton's panic alert as its user meets it: the countdown when the screen opens;
 * activation by button, intent, shake and watch; the calls, texts and server posts an alert
 * causes; and the responder badge. registeredUser must run first in each test. It prepares the
 * device, may register the user through Device.post, writes a registered user's preferences and
 * attaches recorder to the app's Volley queue. recorder decrypts each queued request's token and
 * keeps those for this test's identifier, so sent and count can tell how often each endpoint was
 * called. pass advances the main looper, while texts and replies arrive on other threads, hence
 * waitFor. The @After method detaches the recorder and interrupts SMS sender threads.
 */
package net.talrolor.panic.statewide.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.talrolor.panic.statewide.Device.post;
import static net.talrolor.panic.statewide.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import net.talrolor.panic.statewide.Device;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.ShakeService;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.utility.MyVolley;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PressButtonAlertTest {

    private static final String CONTACT = "2175550199";
    private static final String COMPANY_NUMBER = "+1 217-555-0110";
    private static final String OTHER_COMPANY = "Capital City Patrol";
    private static final String LINK_TEXT = "EMERGENCY! I have pressed my panic button and need help. My location:\n "
            + "https://www.google.com/maps/place/39.781700,-89.650100";
    /**
     * Decoded requests in the order they were queued, each with a to key naming the endpoint file.
     */
    private final List<JSONObject> posted = new ArrayList<>();
    private Application app;
    private RequestQueue queue;
    /**
     * The identifier recorder filters on; it is set before the listener is attached.
     */
    private String imei;

    /** A user registered on the server, with the preferences Registration stores; the app's requests are recorded. */
    private void registeredUser(String imei, String company, String partner, boolean onServer) throws Exception {
        this.imei = imei;
        app = Device.prepare(imei);
        if (onServer) {
            post("user_registration.php", new JSONObject().put("imei", imei).put("security_company_name", company)
                    .put("first_contact", CONTACT).put("home_latitude", "" + Device.LAT).put("home_longitude", "" + Device.LNG), null);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_load", true).putString("company_name", company)
                .putString("company_number", COMPANY_NUMBER).putString("countryName", "United States").putString("contact1", CONTACT)
                .putString("isResponderPartner", partner).putString("company_image", "").putBoolean("notify_responder", true)
                .putBoolean("updateSettingDialog", true).commit();
        // The queue is read from MyVolley's private requestQueue field, so the listener sees every
        // request the app adds to that shared queue.
        queue = ReflectionHelpers.getField(MyVolley.getInstance(app), "requestQueue");
        queue.addRequestEventListener(recorder);
    }

    /** Records what the app posts for this test's device, decoded, when it is queued. */
    private final RequestQueue.RequestEventListener recorder = (request, event) -> {
        try {
            // Only REQUEST_QUEUED events are read, so each request is recorded once although the
            // queue reports several events for it. The body is split on & into form pairs, and
            // only the token pair is decoded.
            for (String pair : event == RequestQueue.RequestEvent.REQUEST_QUEUED ? new String(request.getBody(), UTF_8).split("&") : new String[0]) {
                if (pair.startsWith("token=")) {
                    // token= is six characters, hence substring(6). The value is URL-decoded,
                    // wrapped back into a JSON object under token and decrypted into the request's
                    // fields.
                    JSONObject q = new JSONObject(new AESBase64Wrapper().decodeAndDecrypt(
                            new JSONObject().put("token", URLDecoder.decode(pair.substring(6), "UTF-8")).toString()));
                    if (imei.equals(q.optString("imei"))) {
                        // The endpoint is stored as the text after the URL's last slash, so a URL
                        // ending in /deactivate.php is recorded as deactivate.php.
                        posted.add(q.put("to", request.getUrl().substring(request.getUrl().lastIndexOf('/') + 1)));
                    }
                }
            }
        } catch (Exception e) {
            // A decoding failure is rethrown unchecked so it surfaces instead of being skipped.
            throw new IllegalStateException(e);
        }
    };

    private Intent intent() {
        return new Intent(app, PressButton.class);
    }

    /** Opens the screen as SplashScreen does (or with the given intent). */
    private PressButton open(Intent intent) {
        // A null argument gives the plain PressButton intent, which shows the activation
        // countdown.
        return Robolectric.buildActivity(PressButton.class, intent == null ? intent() : intent).setup().get();
    }

    private List<JSONObject> sent(String endpoint) {
        return posted.stream().filter(q -> q.optString("to").equals(endpoint)).collect(Collectors.toList());
    }

    private int count(String endpoint) {
        return sent(endpoint).size();
    }

    /**
     * Waits until the newest alert dialog is showing with exactly this message; an older dialog,
     * or one with other text, keeps it waiting.
     */
    private static AlertDialog dialogSaying(String text) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the button, then idles the looper so the work the click posted has run before the
     * test checks.
     */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last text went to the first contact and said this. */
    private static boolean texted(String text) {
        // Only the last multipart text is checked. It must go to the first contact, and its parts
        // joined must equal the whole text, so a message split into parts still matches.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        return sms != null && CONTACT.equals(sms.getDestinationAddress()) && text.equals(String.join("", sms.getParts()));
    }

    private boolean red(PressButton screen) {
        return ((ColorDrawable) screen.findViewById(R.id.home_layout).getBackground()).getColor()
                == ContextCompat.getColor(app, R.color.red);
    }

    private static int drawn(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Advances the main looper's clock and runs the timers due within that span; background
     * threads are not waited for.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Opening PressButton shows a countdown dialog. One second in, its cancel view is clicked so
     * the count cannot run out and activate the alert.
     */
    private void cancelCountdown() {
        pass(1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_cancel).performClick();
    }

    @After
    public void stopRecordingAndSmsSenders() {
        queue.removeRequestEventListener(recorder);
        // Threads whose class ends in PressButton$SMSSender are interrupted so texts still being
        // sent from this test's screen stop when it ends.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("PressButton$SMSSender")) t.interrupt();
        }
    }

    @Test
    public void pressingTheButtonAndYesSendsTheAlert() throws Exception {
        registeredUser("press-1", OTHER_COMPANY, "0", true);
        PressButton screen = open(null);
        cancelCountdown();
        // The press first shows a please-wait progress dialog while user details load, then the
        // confirmation. Yes closes the progress dialog, turns the screen red and calls the company
        // number.
        screen.findViewById(R.id.deactive_panic_img).performClick();
        Dialog pleaseWait = ShadowDialog.getLatestDialog();
        assertTrue(pleaseWait instanceof ProgressDialog && pleaseWait.isShowing());
        answer(dialogSaying("Do you really want to send alert?"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(pleaseWait.isShowing());
        assertTrue(red(screen));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + COMPANY_NUMBER, call.getDataString());
        // One activation logs once and notifies responders once; the logged latitude is Device's,
        // sent as a string.
        assertEquals(1, count("log_activation_details.php"));
        assertEquals(1, count("responder_notify.php"));
        assertEquals("" + Device.LAT, sent("log_activation_details.php").get(0).getString("latitude"));
        // The text goes out on a background thread, hence the wait.
        waitFor(() -> texted(LINK_TEXT));
        // Ten seconds later a second log post has been made, from 1 to 2, so logging repeats every
        // 10 seconds while the alert is on.
        pass(10);
        assertEquals(2, count("log_activation_details.php"));
    }

    @Test
    public void pressingAgainAndYesStopsTheAlert() throws Exception {
        registeredUser("press-2", OTHER_COMPANY, "0", true);
        PressButton screen = open(null);
        cancelCountdown();
        screen.findViewById(R.id.deactive_panic_img).performClick();
        answer(dialogSaying("Do you really want to send alert?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> texted(LINK_TEXT));
        // A second press asks to stop. Yes restores the background, posts deactivate.php once and
        // texts the cancel message.
        screen.findViewById(R.id.deactive_panic_img).performClick();
        answer(dialogSaying(app.getString(R.string.panic_alert_stop)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(red(screen));
        waitFor(() -> count("deactivate.php") == 1 && texted(app.getString(R.string.alert_cancel)));
        // No new log posts in the next 20 seconds shows the repeating log stopped with the alert.
        int posts = count("log_activation_details.php");
        pass(20);
        assertEquals(posts, count("log_activation_details.php"));
    }

    @Test
    public void theCountdownsAndTheIntentActionsToggleTheAlert() throws Exception {
        registeredUser("press-3", OTHER_COMPANY, "0", true);
        // Opened from registration or from a responder screen, PressButton shows no countdown
        // dialog.
        for (String from : new String[]{"FROM_REGISTRATION", "FROM_RESPONDER"}) {
            open(intent().putExtra(from, true));
            pass(1);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // Once the countdown is cancelled, the alert stays off even after 25 seconds, past the
        // point where the count would end.
        PressButton cancelled = open(null);
        cancelCountdown();
        pass(25);
        assertFalse(red(cancelled));
        ActivityController<PressButton> controller = Robolectric.buildActivity(PressButton.class, intent()).setup();
        PressButton screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after opening, the timer reads 19. Twenty more seconds run it out and the alert
        // turns itself on.
        assertEquals("19", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_timer)).getText().toString());
        pass(20);
        assertTrue(red(screen));
        waitFor(() -> count("log_activation_details.php") == 1 && texted(LINK_TEXT));

        // a shake with shake activation on: the shake countdown, then the alert stops; a later shake counts down again
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isShakeActivated", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildService(ShakeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AlertDialog shakeCountdown = shake(sensors, accelerometer);
        pass(20);
        assertFalse(shakeCountdown.isShowing());
        assertFalse(red(screen));
        waitFor(() -> count("deactivate.php") == 1 && texted(app.getString(R.string.alert_cancel)));
        int posts = count("log_activation_details.php");
        pass(20);
        assertEquals(posts, count("log_activation_details.php"));
        // A second shake opens a new countdown dialog, not the old one, so shaking still works
        // after an alert was stopped. That countdown is then cancelled so it cannot activate an
        // alert.
        assertTrue(shake(sensors, accelerometer) != shakeCountdown);
        cancelCountdown();

        // the notification's and the watch's intents
        controller.newIntent(intent().setAction(Constants.ACTION.ACTIVATE_PANIC));
        // ACTIVATE_PANIC turns the alert on at once, with no countdown or confirmation, and logs
        // one more time.
        assertTrue(red(screen));
        assertEquals(posts + 1, count("log_activation_details.php"));
        waitFor(() -> texted(LINK_TEXT));
        // The watch action toggles the alert: with it on, this stops it, making the second
        // deactivate.php post.
        controller.newIntent(intent().setAction(Constants.ACTION.WEAR_START_ACTION));
        assertFalse(red(screen));
        waitFor(() -> count("deactivate.php") == 2 && texted(app.getString(R.string.alert_cancel)));
        int notified = count("responder_notify.php");
        // ACTIVATE_RESPONDER only notifies responders once more. The log count is still the same
        // 20 seconds later, so it does not restart the alert.
        controller.newIntent(intent().setAction(Constants.ACTION.ACTIVATE_RESPONDER));
        assertEquals(notified + 1, count("responder_notify.php"));
        pass(20);
        assertEquals(posts + 1, count("log_activation_details.php"));
    }

    /** Shakes the phone; returns the countdown dialog it opens. */
    private static AlertDialog shake(SensorManager sensors, Sensor accelerometer) {
        // Eight accelerometer events of 40 m/s² along x, 50 ms apart in event time (50_000_000
        // ns), make a shake. The newest dialog afterwards must be a showing countdown, recognised
        // by its timer view.
        for (int i = 0; i < 8; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{40, 0, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos() + i * 50_000_000L).build());
        }
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(countdown.isShowing() && countdown.findViewById(R.id.tv_timer) != null);
        return countdown;
    }

    @Test
    public void theResponderBadgeShowsTheNearbyCountForAPartnerAndTheBetaNoteOtherwise() throws Exception {
        // This company is a responder partner (isResponderPartner 1), and one available responder
        // of the same company is registered at Device's position.
        registeredUser("press-4", "Prairie Guard Services", "1", true);
        JSONObject responder = new JSONObject().put("contact_no", "2175550144").put("security_company", "Prairie Guard Services")
                .put("lat", "" + Device.LAT).put("lang", "" + Device.LNG);
        post("responder_registration.php", responder, null);
        post("responder_update.php", responder.put("is_available", "1"), null);
        ActivityController<PressButton> controller = Robolectric.buildActivity(PressButton.class, intent()).setup();
        PressButton screen = controller.get();
        cancelCountdown();
        TextView count = screen.findViewById(R.id.text_distance);
        // The badge polls responder_distance.php and shows the number of available responders
        // nearby, 1 here, in a green frame.
        pass(10);
        waitFor(() -> "1".equals(count.getText().toString()));
        // leaving and coming back keeps one poll every 10 s
        controller.pause().resume().pause().resume();
        // The poll count before and after one 10-second step differs by exactly one, so pause and
        // resume do not add timers.
        int polls = count("responder_distance.php");
        pass(10);
        assertEquals(polls + 1, count("responder_distance.php"));
        assertEquals(R.drawable.green_circle_bg, drawn(((ImageView) screen.findViewById(R.id.image_responder_frame)).getDrawable()));
        // Once the responder is marked unavailable, the next poll shows 0 and the frame goes back
        // to the plain circle.
        post("responder_update.php", responder.put("is_available", "0"), null);
        pass(10);
        waitFor(() -> "0".equals(count.getText().toString()));
        assertEquals(R.drawable.circle_bg, drawn(((ImageView) screen.findViewById(R.id.image_responder_frame)).getDrawable()));

        // For a company that is not a partner, the badge shows a grey circle with a question mark,
        // and tapping it shows the beta-testing message instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("company_name", OTHER_COMPANY)
                .putString("isResponderPartner", "0").commit();
        PressButton other = open(intent().putExtra("FROM_REGISTRATION", true));
        ImageView badge = other.findViewById(R.id.image_responder_frame);
        assertEquals(R.drawable.grey_circle_bg, drawn(badge.getBackground()));
        assertEquals(R.drawable.ic_question, drawn(badge.getDrawable()));
        badge.performClick();
        dialogSaying(app.getString(R.string.beta_testing_msg));
    }

    @Test
    public void whenTheServerFailsThePleaseWaitClosesAndTheContactsStillGetTheZeroLink() throws Exception {
        registeredUser("press-7", OTHER_COMPANY, "0", true);
        PressButton screen = open(null);
        cancelCountdown();
        // Both URL constants are static and shared between tests, so they are saved here and
        // restored in finally.
        String details = Constants.GET_USER_DETAILS_URL, link = Constants.PPP_URL;
        try {
            // With the user-details endpoint missing, the press still closes its please-wait
            // dialog.
            Constants.GET_USER_DETAILS_URL = Constants.APP_BASE_URL + "missing.php";
            screen.findViewById(R.id.deactive_panic_img).performClick();
            Dialog pleaseWait = ShadowDialog.getLatestDialog();
            waitFor(() -> !pleaseWait.isShowing());
            Constants.GET_USER_DETAILS_URL = details;
            // a reply that is not the app's token
            Constants.PPP_URL = Constants.MAPS_API_URL + "place/autocomplete/json";
            // When the link service replies with something that is not the app's token, the
            // contacts are still texted, with a link at 0.0000,0.0000.
            screen.findViewById(R.id.deactive_panic_img).performClick();
            answer(dialogSaying("Do you really want to send alert?"), AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> texted(app.getString(R.string.security_message_part1) + "\n https://www.google.co.in/maps/place/0.0000,0.0000"));
        } finally {
            Constants.GET_USER_DETAILS_URL = details;
            Constants.PPP_URL = link;
        }
    }

    @Test
    public void theShakeServiceWatchesOnceAndAResponderInAFreshProcessStopsIt() throws Exception {
        registeredUser("press-8", OTHER_COMPANY, "0", true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Two start commands must register only one sensor listener, and destroy must remove it.
        ServiceController<ShakeService> service = Robolectric.buildService(ShakeService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        service.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isResponderLoggedIn", true).commit();
        // Clearing the static shakeServiceIntent leaves PressButton with no record of starting the
        // service. With a responder logged in, opening the screen must still stop ShakeService.
        PressButton.shakeServiceIntent = null;
        open(null);
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aUserTheServerNoLongerKnowsIsSentToRegistration() throws Exception {
        // The preferences exist but the server has no such user, so opening shows the
        // user-not-found dialog. OK removes check_load, starts Registration and finishes the
        // screen.
        registeredUser("press-5", OTHER_COMPANY, "0", false);
        PressButton screen = open(null);
        answer(dialogSaying(app.getString(R.string.user_not_found)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("check_load"));
        assertEquals(Registration.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutLocationThePressSendsNothingAndAnActivationTextsTheZeroLinkToTheContactsAndUs() throws Exception {
        registeredUser("press-6", OTHER_COMPANY, "0", true);
        // A third contact and notify_us are added. With both location providers off, a press only
        // shows a toast and the screen stays unalarmed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("contact3", "2175550133").putBoolean("notify_us", true).commit();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<PressButton> controller = Robolectric.buildActivity(PressButton.class, intent()).setup();
        cancelCountdown();
        controller.get().findViewById(R.id.deactive_panic_img).performClick();
        waitFor(() -> "Please check location setting.Location Not Available!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(red(controller.get()));

        // ACTIVATE_PANIC still activates without a position. It texts the link at zero coordinates
        // to a contact list holding the first contact, the third contact and one more number, and
        // it logs no activation.
        controller.newIntent(intent().setAction(Constants.ACTION.ACTIVATE_PANIC));
        waitFor(() -> texted(app.getString(R.string.security_message_part1) + "\n https://www.google.co.in/maps/place/0.0000,0.0000"));
        assertEquals(Arrays.asList(CONTACT, "2175550133", "0555010100"), ReflectionHelpers.getField(controller.get(), "contacts"));
        assertEquals(0, count("log_activation_details.php"));
    }
}
