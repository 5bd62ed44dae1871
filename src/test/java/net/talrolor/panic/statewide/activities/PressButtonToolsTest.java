/*
 * Robolectric tests drive the main PressButton screen as a registered user with no alert running.
 * They cover follow-me location logging, audio recording and playback, the nearby police lookup,
 * the dial, share, rate and buy buttons, the settings popup menu, the sliding panels, and the
 * launch counter behind the rate dialog. Each test first calls open, which registers a device
 * through Device, seeds the default shared preferences, launches the activity and dismisses the
 * startup dialogs. It also hooks the app's Volley queue so every queued request is decrypted into
 * posts. Tests then advance the main looper with idle or poll background work with await, and read
 * the outcome from posts, toasts, dialogs and the next started intent.
 */
package net.talrolor.panic.statewide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.volley.RequestQueue;

import net.talrolor.panic.statewide.Device;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.utility.MyVolley;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The main screen's other tools, used as a registered user with no alert running. */
@RunWith(RobolectricTestRunner.class)
public class PressButtonToolsTest {

    /**
     * Set by open from Device.prepare and used as the context for preferences, MyVolley and
     * started-activity checks, so open must run before any other helper.
     */
    private Application app;
    /**
     * Every request queued after open attaches its listener, decrypted to JSON with a "url" field
     * added, in queue order; requests queued during launch itself are not captured. JUnit builds a
     * new test instance per test, so the list starts empty each time.
     */
    private final List<JSONObject> posts = new ArrayList<>();

    /**
     * Registers imei with the server stand-in and stores what Registration stores, opens PressButton as SplashScreen does
     * and answers what a person sees first: the countdown (cancel) and the review-settings question (later).
     */
    private PressButton open(String imei) throws Exception {
        app = Device.prepare(imei);
        JSONObject user = new JSONObject().put("imei", imei).put("user_fname", "Ann").put("country_name", "United States")
                .put("security_company_name", Constants.SECURITY_COMPANY_NAME).put("emergency_no", "2175550199");
        // The user_id in the registration reply is copied into preferences below together with the
        // other values the screen reads.
        JSONObject reply = Device.post("user_registration.php", user, null);
        // commit writes synchronously, so the activity launched on the next line already sees
        // valid_user and the other values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("valid_user", true).putBoolean("check_load", true)
                .putString("company_number", "2175550199").putString("company_name", Constants.SECURITY_COMPANY_NAME)
                .putString("countryName", "United States").putString("contact1", "2175550111")
                .putString("fname", "Ann").putString("user_id", reply.getString("user_id")).commit();
        PressButton screen = launch();
        // First pass: only a showing dialog with a tv_cancel view, the countdown, is cancelled;
        // other dialogs are left for the second pass.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.tv_cancel) != null) d.findViewById(R.id.tv_cancel).performClick();
        }
        // Second pass: any dialog still showing is cast to a framework AlertDialog and answered
        // with its negative button; a dialog of another type here would throw ClassCastException.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // the app's requests as they are queued, read back from their token
        Field queue = MyVolley.class.getDeclaredField("requestQueue");
        // requestQueue is private, so reflection reaches the queue held by the instance that
        // MyVolley.getInstance(app) returns.
        queue.setAccessible(true);
        ((RequestQueue) queue.get(MyVolley.getInstance(app))).addRequestEventListener((request, event) -> {
            // Only the queued event is recorded, so each request appears once even though later
            // lifecycle events reach the same listener.
            if (event != RequestQueue.RequestEvent.REQUEST_QUEUED) return;
            try {
                // The body is read as UTF-8, its first six characters, the form field prefix, are
                // dropped, and the rest is URL-decoded back to the raw token.
                String token = URLDecoder.decode(new String(request.getBody(), "UTF-8").substring(6), "UTF-8");
                // The token is rewrapped as a {"token": ...} object because that is the form
                // decodeAndDecrypt takes; the decrypted JSON gets the request url so posted can
                // filter by endpoint.
                posts.add(new JSONObject(new AESBase64Wrapper().decodeAndDecrypt(new JSONObject().put("token", token).toString()))
                        .put("url", request.getUrl()));
            } catch (Exception e) {
                // The listener cannot throw checked exceptions, so a body that fails to decode
                // surfaces as an unchecked error from the queueing call.
                throw new IllegalStateException(e);
            }
        });
        // Runs whatever the dialog clicks posted, then every test starts with no dialog showing.
        idle(0);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        return screen;
    }

    private PressButton launch() {
        // setup takes the activity through create, start and resume; the half-second idle then
        // lets delayed startup work run.
        PressButton screen = Robolectric.buildActivity(PressButton.class, new Intent(app, PressButton.class)).setup().get();
        idle(500);
        return screen;
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs only tasks due within that
        // span; later tasks stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int drawableOf(ImageView v) {
        // The shadow remembers the resource id the drawable was created from, so tests compare it
        // with R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private List<JSONObject> posted(String endpoint) {
        List<JSONObject> found = new ArrayList<>();
        // endsWith matches the endpoint file name whatever the host; order stays the queue order,
        // so get(2) is the third such request.
        for (JSONObject p : posts) if (p.optString("url").endsWith(endpoint)) found.add(p);
        return found;
    }

    /** Lets the background tasks (AsyncTask, Volley) run until the condition holds, at most 10 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        Device.waitFor(Duration.ofMillis(50), done);
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so each started activity is seen once and
        // null means nothing new was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void menu(PressButton screen, int item) {
        // The popup is shown by the real button, but its listener is called directly with the menu
        // item; idle(0) runs work the item posted.
        screen.findViewById(R.id.settingsBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle(0);
    }

    @Test
    public void followMeAsksThenPostsEveryTenSecondsUntilTheSecondTap() throws Exception {
        PressButton screen = open("tools-follow");
        ImageView follow = screen.findViewById(R.id.iv_follow_me);
        // The first tap only asks; logging starts after the positive answer.
        follow.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your location is now being recorded.", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(R.drawable.follow_active, drawableOf(follow));
        // No post at 9 s, then 3 by 30 s: one every 10 s, at 10, 20 and 30.
        idle(9000);
        assertEquals(0, posted("log_activation_details.php").size());
        idle(21000);
        assertEquals(3, posted("log_activation_details.php").size());
        JSONObject at = posted("log_activation_details.php").get(2);
        assertEquals("0", at.getString("isPanic"));
        assertEquals(Device.LAT, at.getDouble("latitude"), 1e-6);
        assertEquals("tools-follow", at.getString("imei"));

        // The second tap stops without asking, sends one "follow me" deactivate request, and no
        // further log posts follow in the next 30 s.
        follow.performClick();
        idle(0);
        assertEquals(R.drawable.follow_inactive, drawableOf(follow));
        JSONObject stop = posted("deactivate.php").get(0);
        assertEquals("follow me", stop.getString("alert_type"));
        assertEquals("0", stop.getString("isPanic"));
        idle(30000);
        assertEquals(3, posted("log_activation_details.php").size());
    }

    @Test
    public void audioRecordsIntoCrimeAgitatorAndPlayAudioPlaysTheChosenRecording() throws Exception {
        PressButton screen = open("tools-audio");
        // With no recording yet, play_audio only toasts and starts nothing.
        menu(screen, R.id.play_audio);
        assertEquals("No audio file available !", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        ImageView record = screen.findViewById(R.id.audioRecordingBtn);
        record.performClick();
        assertEquals(R.drawable.record_active, drawableOf(record));
        // the host's recorder writes nothing: put the sound where the screen told it to write
        Field out = PressButton.class.getDeclaredField("outputFile");
        out.setAccessible(true);
        File recording = new File((String) out.get(screen));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Crime Agitator"), recording.getParentFile());
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        record.performClick();
        assertEquals(R.drawable.record_inactive, drawableOf(record));
        assertEquals("Stop recording...", ShadowToast.getTextOfLatestToast());

        menu(screen, R.id.play_audio);
        Intent play = nextStarted();
        assertEquals(AudioActivity.class.getName(), play.getComponent().getClassName());
        // Registering a 1000 ms media info for the file lets the player prepare on click; it must
        // come before performItemClick.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, play).setup().get();
        ListView list = audio.findViewById(R.id.audio_list);
        assertEquals(recording.getName(), list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals("Playing " + recording.getName(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policeListsTheStationsNearTheFixAndDialsTheChosenOne() throws Exception {
        PressButton screen = open("tools-police");
        screen.findViewById(R.id.local_police_img_btn).performClick();
        // The station lookup runs in the background, so this waits until a list dialog replaces
        // the previous latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        final AlertDialog stations = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = stations.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Central Police Station", list.getAdapter().getItem(0));
        assertEquals("Riverside Police Post", list.getAdapter().getItem(2));

        // a station without a phone number: the list stays open for another choice
        shadowOf(list).performItemClick(2);
        // The toast is awaited because the choice is handled off the click path.
        await(() -> "Sorry! No Phone number is available".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stations.isShowing());
        assertNull(nextStarted());

        // Station 1 has a number: the list closes and a dial intent carries its number.
        shadowOf(list).performItemClick(1);
        await(() -> !stations.isShowing());
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL + " tel:+1 217-555-0102", dial.getAction() + " " + dial.getData());
    }

    @Test
    public void dialButtonsSharesRateAndBuy() throws Exception {
        PressButton screen = open("tools-spread");
        // The medical and fire row shows because countryName is United States; the last test shows
        // it hidden for Canada.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.medical_and_fire_layout).getVisibility());
        screen.findViewById(R.id.medical_img_btn).performClick();
        // Medical and fire both dial the same emergency number.
        assertEquals("tel:911", nextStarted().getData().toString());
        screen.findViewById(R.id.fire_img_btn).performClick();
        assertEquals("tel:911", nextStarted().getData().toString());

        screen.findViewById(R.id.whatsappMsgBtn).performClick();
        Intent share = nextStarted();
        assertEquals("com.whatsapp", share.getPackage());
        // The share goes to a fixed package with text built from the app's strings.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" Partner A "));
        screen.findViewById(R.id.forSecurityMsgBtn).performClick();
        assertEquals(screen.getString(R.string.email_text_text_share), nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.shareAppBtn).performClick();
        assertEquals(screen.getString(R.string.share_app_text), nextStarted().getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.rateAppBtn).performClick();
        idle(0);
        // The rate dialog is the support library AlertDialog, not the framework one; its positive
        // button opens the store page for this package.
        android.support.v7.app.AlertDialog rate = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getData().toString());

        screen.findViewById(R.id.btn_buy).performClick();
        assertEquals("http://www.panic-shop.example/store", nextStarted().getData().toString());
    }

    @Test
    public void settingsMenuOpensEachScreen() throws Exception {
        PressButton screen = open("tools-menu");
        // items and screens are parallel arrays; index i pairs a menu item with the activity it
        // should start.
        int[] items = {R.id.how_to, R.id.how_to_use_responder, R.id.terms_of_use, R.id.policy, R.id.about, R.id.update_profile,
                R.id.register_login_responder};
        Class<?>[] screens = {HowToUse.class, HowToUseResponder.class, TermsCondition.class, PrivacyPolicy.class, About.class,
                Registration.class, ResponderLoginActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu(screen, items[i]);
            Intent next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Every target except Registration is also built and must not finish itself during
            // setup.
            if (screens[i] != Registration.class) {
                assertFalse(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup().get().isFinishing());
            }
        }
        // The rate item shows the rate dialog instead of starting an activity.
        menu(screen, R.id.rate);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void slidingPanelsOpenAndClose() throws Exception {
        PressButton screen = open("tools-panels");
        View emergency = screen.findViewById(R.id.frame_panic_screen), nonEmergency = screen.findViewById(R.id.frame_non_emergency),
                spread = screen.findViewById(R.id.frame_spread_word);
        // The header height is the unit; a closed panel sits more than three header heights down,
        // an open one one header height from the top.
        int header = screen.findViewById(R.id.non_emergency_header).getHeight();
        assertTrue(header > 0 && nonEmergency.getY() > 3 * header);

        screen.findViewById(R.id.non_emergency_header).performClick();
        idle(1000);
        // After a second of animation the opened panel rests at one header height and the
        // emergency frame at 0, within half a pixel.
        assertEquals(header, nonEmergency.getY(), 0.5);
        assertEquals(0, emergency.getY(), 0.5);

        screen.findViewById(R.id.spread_word_header).performClick();
        idle(1000);
        assertEquals(header, spread.getY(), 0.5);
        assertEquals(0, nonEmergency.getY(), 0.5);
        // Opening the spread panel pushes non-emergency to the top and hides the emergency header.
        assertEquals(View.GONE, screen.findViewById(R.id.emergency_layout_header).getVisibility());

        screen.findViewById(R.id.non_emergency_header).performClick();
        idle(1000);
        assertEquals(header, nonEmergency.getY(), 0.5);
        assertTrue(spread.getY() > 3 * header);
        // Reopening non-emergency sends spread back down and shows the emergency header again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emergency_layout_header).getVisibility());

        screen.findViewById(R.id.emergency_layout_header).performClick();
        idle(1000);
        assertEquals(header, emergency.getY(), 0.5);
        assertTrue(nonEmergency.getY() > 3 * header);
    }

    private static android.support.v7.app.AlertDialog rateDialog() {
        // Returns the first showing support AlertDialog, which is the rate dialog, or null when
        // none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.support.v7.app.AlertDialog) return (android.support.v7.app.AlertDialog) d;
        }
        return null;
    }

    @Test
    public void policeWithLocationOffTheLaunchCounterResetAtFiveAndDialButtonsOnlyForTheUnitedStates() throws Exception {
        PressButton screen = open("tools-branches");
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the police button toasts and never opens a station list.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        screen.findViewById(R.id.local_police_img_btn).performClick();
        idle(0);
        assertEquals("Please check your location settings", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // "key" counts launches: 1 after open's single launch, and no rate dialog yet.
        assertEquals(1, prefs.getInt("key", 0));
        assertNull(rateDialog());
        // Setting 4 and launching again makes the count 5, which shows the rate dialog; its
        // neutral button removes the key entirely.
        prefs.edit().putInt("key", 4).commit();
        launch();
        rateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(prefs.contains("key"));
        assertNull(rateDialog());

        prefs.edit().putString("countryName", "Canada").commit();
        screen = launch();
        // With the key gone the next launch counts from 1 again, so no rate dialog, and Canada
        // hides the medical and fire row.
        assertEquals(1, prefs.getInt("key", 0));
        assertNull(rateDialog());
        assertEquals(View.GONE, screen.findViewById(R.id.medical_and_fire_layout).getVisibility());
    }
}
