/*
 * Runs the user registration screen end to end under Robolectric, against the server the app talks
 * to. The first test starts from the launcher and goes through the splash screen. It fills the
 * form, picks a contact, pins the home on the map, crops a photo and submits. It then reopens the
 * screen to see the stored details come back and submits once more. The second test submits again
 * and again to prove the order of the field checks, and ends with the server's refusal. The SMS
 * sender threads that a submit starts are interrupted after each test and in the middle of the
 * first, so a text from one phase is never read as the result of a later one.
 */
package net.talrolor.panic.statewide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.talrolor.panic.statewide.Device;
import net.talrolor.panic.statewide.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @After
    public void done() {
        // Runs even when an assertion fails, so a sender thread still sleeping between texts
        // cannot deliver into the next test's ShadowSmsManager.
        stopTexting();
    }

    /** Ends the app's SMS threads (they wait 30 s between texts), so no later text reaches another test. */
    private static void stopTexting() {
        // Walks every live thread because the test keeps no reference to the senders; only threads
        // of type Registration.SMSSender are interrupted, and all others are left alone.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof Registration.SMSSender) t.interrupt();
        }
    }

    @Test
    public void aNewUserRegistersReachesPressButtonTextsTheContactsAndFindsTheDetailsAgain() throws Exception {
        // Each test passes its own id, so the records it creates on the server are kept apart from
        // those of other tests.
        Application app = Device.prepare("reg-job-1");
        // The launcher intent opens the splash screen as a tap on the app icon would.
        Robolectric.buildActivity(SplashScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Three seconds of main-looper time let the splash screen's delayed work run; by then it
        // has stored the messaging token and started Registration, both of which are checked next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(token, prefs.getString("regId", null)); // the responder requests read it here
        // Registration is built from the exact intent the splash screen started, so any extras it
        // set reach the screen.
        Registration reg = Robolectric.buildActivity(Registration.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The intro alert may be posted after setup, so it is polled instead of read at once;
        // waitFor keeps trying while the lambda returns null.
        AlertDialog intro = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(intro).getMessage().toString().startsWith("Please add your details"));
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        type(reg, R.id.firstName, "Ada");
        type(reg, R.id.lastName, "Lovelace");
        type(reg, R.id.email, "ada@example.org");
        type(reg, R.id.confirm_email, "ada@example.org");
        type(reg, R.id.mobile, "+12175550150");
        pick(reg, R.id.spinnerCountry, "United States");
        Spinner company = reg.findViewById(R.id.spinner);
        // The company list is filled in the background after a country is chosen; more than two
        // entries means the server's list has arrived, and null tells waitFor to keep polling.
        waitFor(() -> company.getCount() > 2 ? true : null);
        pick(reg, R.id.spinner, "Partner A");
        // Choosing the partner company must fill the emergency number and store isResponderPartner
        // as "1".
        assertEquals("+1 217-555-0100", text(reg, R.id.emergency_number));
        assertEquals("1", prefs.getString("isResponderPartner", ""));
        // Entries are matched by their text, so "5" is the shown label, not a position in the
        // list.
        pick(reg, R.id.spinnerRange, "5");

        reg.findViewById(R.id.add_cont1).performClick();
        // The first contact's add button must start ContactList for a result; the reply is then
        // fed back with a "number" extra in the form the screen reads.
        Intent contacts = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals(ContactList.class.getName(), contacts.getComponent().getClassName());
        shadowOf(reg).receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("number", "+12175550161"));
        type(reg, R.id.contact2, "+12175550162");
        type(reg, R.id.contact3, "+12175550163");
        type(reg, R.id.contact4, "+12175550164");
        type(reg, R.id.contact5, "+12175550165");

        // The map dialog opens, a tap pins a point, and OK stores it; the reopened screen later
        // must show a marker at exactly this point.
        reg.findViewById(R.id.ll_location_bymap).performClick();
        Dialog mapDialog = ShadowDialog.getLatestDialog();
        Device.map(reg, R.id.map_id).clickMap(new LatLng(39.79, -89.64));
        mapDialog.findViewById(R.id.ok).performClick();

        // The thumbnail tap starts the cropper for a result, which choosePhoto takes from the
        // queue.
        reg.findViewById(R.id.thumbnail).performClick();
        choosePhoto(reg);
        ((CheckBox) reg.findViewById(R.id.recieve_panic_notification)).setChecked(true);

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The drain loop above empties the queue of started activities, so the next intent read
        // after this click is the one the submit starts.
        reg.findViewById(R.id.register_button).performClick();
        // The submit completes on a background thread, so the test polls until PressButton has
        // been started.
        Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(PressButton.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_REGISTRATION", false));
        assertTrue(reg.isFinishing());
        assertTrue(prefs.getBoolean("recieveLocationNotification", false));
        // The request body is logged under the tag "Registration" as "doInBackground: " followed
        // by the JSON; a match on the token proves that the token stored by the splash screen went
        // to the server.
        assertTrue(ShadowLog.getLogsForTag("Registration").stream().anyMatch(
                log -> log.msg.startsWith("doInBackground: {") && log.msg.contains("\"device_token\":\"" + token + "\"")));
        // The first text is sent only once a sender thread runs, and it may go to any of the five
        // contacts, so the pattern allows any last digit from 1 to 5.
        ShadowSmsManager.TextMultipartParams sms = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertTrue(sms.getDestinationAddress().matches("\\+1217555016[1-5]"));
        assertEquals(reg.getString(R.string.contact_mentioned_message_part1), sms.getParts().get(0));
        // Stops the remaining texts now, so the later check for a single new contact sees only
        // texts from the second submit.
        stopTexting();

        // open again: the stored details come back from the server
        Registration again = open();
        // Both the first name and the company must be filled before anything else is compared,
        // because the company spinner is set only after its list has loaded, which can be after
        // the name.
        waitFor(() -> "Ada".equals(text(again, R.id.firstName)) && "Partner A".equals(selected(again, R.id.spinner)) ? true : null);
        assertEquals("Lovelace", text(again, R.id.lastName));
        assertEquals("United States", selected(again, R.id.spinnerCountry));
        assertEquals("5", selected(again, R.id.spinnerRange));
        assertEquals("+12175550161", text(again, R.id.contact1));
        assertEquals("+12175550165", text(again, R.id.contact5));
        assertEquals("+1 217-555-0100", text(again, R.id.emergency_number));
        assertTrue(((CheckBox) again.findViewById(R.id.recieve_panic_notification)).isChecked());
        assertTrue(prefs.getBoolean("recieveLocationNotification", false));
        // The photo stored on the server is loaded into the thumbnail again.
        assertPhotoShown(again);
        again.findViewById(R.id.ll_location_bymap).performClick();
        // The map dialog opens with one marker at the stored home; the 1e-9 tolerance requires the
        // coordinates to come back unchanged.
        LatLng home = Device.map(again, R.id.map_id).getMarkers().get(0).getPosition();
        assertEquals(39.79, home.latitude, 1e-9);
        assertEquals(-89.64, home.longitude, 1e-9);
        // Cancel closes the dialog without replacing the stored position.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        // a later submit closes the screen and texts only the contact that is new
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // Only the fifth contact changes; the other four match what the server already holds.
        type(again, R.id.contact5, "+12175550175");
        again.findViewById(R.id.register_button).performClick();
        // For a user who is already registered, the submit finishes the screen without starting
        // PressButton, as the next line checks.
        waitFor(() -> again.isFinishing() ? true : null);
        assertNull(shadowOf(app).getNextStartedActivity());
        sms = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        // Only the contact that changed gets a text.
        assertEquals("+12175550175", sms.getDestinationAddress());
    }

    @Test
    public void submitChecksTheFieldsInOrderSendsNothingUntilAllPassThenShowsTheServersRefusal() throws Exception {
        Application app = Device.prepare("reg-rules-1");
        // Without READ_PHONE_STATE the app gets no device id, which the server later refuses;
        // WRITE_EXTERNAL_STORAGE is also denied to show that the photo is still sent and that the
        // permission is asked for at submit.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<Registration> screen = Robolectric.buildActivity(Registration.class, new Intent(app, Registration.class)).setup();
        type(screen.get(), R.id.firstName, "Ada");
        Registration reg = screen.recreate().get(); // turning the phone keeps what was typed
        assertEquals("Ada", text(reg, R.id.firstName));
        type(reg, R.id.firstName, "");
        // Dismisses the alert shown after the screen opens; it is polled because it may be posted
        // after setup.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // no company and no number until a country is chosen: touching the company list asks for one
        assertEquals("", text(reg, R.id.emergency_number));
        // A raw ACTION_DOWN at (5, 5) acts as a finger on the company spinner; with no country
        // chosen, the screen answers with an alert instead of opening the list.
        reg.findViewById(R.id.spinner).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("You must select your country"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Each rejected call submits and checks one message, and fixing that field moves the
        // failure on to the next check, which proves the order: names, email, confirmation,
        // mobile, company, emergency number, first contact, range, location.
        rejected(reg, R.id.firstName, R.string.firstname_req_txt);
        type(reg, R.id.firstName, "Ada");
        rejected(reg, R.id.lastName, R.string.surname_req_txt);
        type(reg, R.id.lastName, "Lovelace");
        rejected(reg, R.id.email, R.string.email_req_txt);
        type(reg, R.id.email, "ada@");
        // "ada@" is present but not a valid address, so the format check comes after the required
        // check.
        rejected(reg, R.id.email, R.string.email_not_valid_txt);
        type(reg, R.id.email, "ada@example.org");
        rejected(reg, R.id.confirm_email, R.string.email_req_txt);
        type(reg, R.id.confirm_email, "ada");
        rejected(reg, R.id.confirm_email, R.string.email_not_valid_txt);
        type(reg, R.id.confirm_email, "eve@example.org");
        // A well-formed confirmation that differs from the email gives the mismatch message.
        rejected(reg, R.id.confirm_email, R.string.conf_email_not_match_txt);
        type(reg, R.id.confirm_email, "ada@example.org");
        rejected(reg, R.id.mobile, R.string.mobile_no_req_txt);
        type(reg, R.id.mobile, "000");
        // "000" passes the required check but fails the number format check.
        rejected(reg, R.id.mobile, R.string.enter_correct_no_req_txt);
        type(reg, R.id.mobile, "+27215550150");
        // A field of 0 means the company error has no field of its own and appears as a toast.
        rejected(reg, 0, "Please select a security company.");

        pick(reg, R.id.spinnerCountry, "South Africa");
        // Choosing the country selects its single company and fills the emergency number, which
        // the next line clears to reach that rule.
        assertEquals("South Africa-10111", selected(reg, R.id.spinner));
        assertEquals("10111", text(reg, R.id.emergency_number));
        type(reg, R.id.emergency_number, "");
        rejected(reg, R.id.emergency_number, "Emergency number required!");
        type(reg, R.id.emergency_number, "10111");
        rejected(reg, R.id.contact1, "Required!");
        type(reg, R.id.contact1, "000");
        rejected(reg, R.id.contact1, R.string.enter_correct_no_txt);
        type(reg, R.id.contact1, "+27215550161");
        // The range error is also a toast.
        rejected(reg, 0, reg.getString(R.string.select_distance_txt));
        pick(reg, R.id.spinnerRange, "3");
        rejected(reg, R.id.tv_current_location, R.string.please_select_loc_txt);

        // the home position by GPS completes the form; without the phone's id the server refuses it
        reg.findViewById(R.id.ll_location_bygps).performClick();
        // With the location taken by GPS, the photo completes the form, so the next submit goes to
        // the server.
        reg.findViewById(R.id.thumbnail).performClick();
        choosePhoto(reg);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // As before, the drain leaves the queue empty, so the permission request started at submit
        // can be read afterwards.
        reg.findViewById(R.id.register_button).performClick();
        // Waits for an alert other than the country prompt, which stays the latest alert until the
        // server answers.
        AlertDialog refusal = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertEquals("The device id is missing", shadowOf(refusal).getMessage().toString());
        assertTrue(ShadowLog.getLogsForTag("imageToSendUri").size() > 0); // the photo went along, storage permission or not
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal leaves the screen open, so the user can submit again.
        assertTrue(!reg.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction()); // storage, asked at submit
        // Nothing besides the permission request was started; in particular, PressButton was not.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void rejected(Registration reg, int field, int message) {
        // Resolves the string resource and defers to the text form below.
        rejected(reg, field, reg.getString(message));
    }

    /** A submit that stops at the field's error (or a toast when field is 0) and starts no upload. */
    private static void rejected(Registration reg, int field, String message) {
        // Validation runs inside the click itself, so the checks that follow need no waiting.
        reg.findViewById(R.id.register_button).performClick();
        // A GONE progress bar shows that no upload was started.
        assertEquals(View.GONE, reg.findViewById(R.id.probar_onsubmit).getVisibility());
        if (field == 0) {
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        } else {
            // String.valueOf turns a missing error into "null", so the assertion fails with a
            // readable message; clearing the error means the next call sees only the new one.
            assertEquals(message, String.valueOf(((TextView) reg.findViewById(field)).getError()));
            ((TextView) reg.findViewById(field)).setError(null);
        }
    }

    private static Registration open() {
        // Opens Registration for the application the earlier steps set up, without going through
        // the splash screen.
        return Robolectric.buildActivity(Registration.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Registration.class)).setup().get();
    }

    /** The cropper: the person picks a picture and the crop comes back to the screen. */
    private static void choosePhoto(Registration reg) throws Exception {
        // Takes the crop request that the thumbnail tap started.
        Intent crop = shadowOf(reg).getNextStartedActivityForResult().intent;
        // Runs the real cropper activity from that request; on setup it asks for a picture, which
        // is read next.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        File image = new File(reg.getCacheDir(), "face.png");
        // A 60 by 40 bitmap, saved as a PNG in the cache directory, is returned as the picked
        // file.
        Bitmap face = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file URI to the cropper, which then sets its own result.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Passes the cropper's result code and intent back to Registration, as the system does
        // when an activity started for a result ends.
        shadowOf(reg).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertPhotoShown(reg);
    }

    /** The thumbnail shows the picture that Picasso delivered, not the placeholder. */
    private static void assertPhotoShown(Activity a) throws Exception {
        // The add-image progress bar stops being visible once loading ends, whether or not it
        // succeeded; the drawable's class then tells which.
        waitFor(() -> a.findViewById(R.id.progbar_add_image).getVisibility() != View.VISIBLE ? true : null);
        // The class name tells an image loaded by Picasso apart from the placeholder resource.
        assertEquals("com.squareup.picasso.PicassoDrawable", ((ImageView) a.findViewById(R.id.thumbnail)).getDrawable().getClass().getName());
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String selected(Activity a, int id) {
        Object item = ((Spinner) a.findViewById(id)).getSelectedItem();
        // Returns null when nothing is selected, so comparisons fail instead of throwing.
        return item == null ? null : item.toString();
    }

    /** Picks the entry as the spinner's popup does, then lets the layout pass call the listener. */
    private static void pick(Activity a, int id, String entry) throws Exception {
        Spinner spinner = a.findViewById(id);
        // Compares each item's toString with the entry, and the first match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                // 100 ms of looper time lets the posted selection callback run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        // Fails the test when the entry is missing, for example when the list has not loaded yet.
        throw new AssertionError(entry + " is not in the list");
    }

    /** Waits (10 s at most) for the app's background work to reach a state, running the main looper meanwhile. */
    private static <T> T waitFor(Callable<T> state) throws Exception {
        // Polls every 100 ms.
        return Device.waitFor(Duration.ofMillis(100), state);
    }
}
