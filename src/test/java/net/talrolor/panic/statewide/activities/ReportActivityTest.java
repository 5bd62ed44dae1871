/*
 * Tests the crime report screen, opened from PressButton the way the app opens it. The first test
 * reports a burglary with a place found by search and a cropped photo, then reads the crime back
 * from the server and compares each field. This includes converting the date format and checking
 * the photo's bytes. The second test proves that submit checks type, description, location and
 * privacy in turn, that the date and time pickers work within their limits, and that a server
 * error keeps the screen open. The third test covers the location dialog: search by keyboard,
 * tapping the map and the my-location button, each pinning one marker and filling the address. The
 * helpers store a registered user in preferences, and on the server when asked, and poll for
 * background results.
 */
package net.talrolor.panic.statewide.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.talrolor.panic.statewide.Device;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Test
    public void aBurglaryFoundBySearchWithAPhotoIsStoredOnTheServer() throws Exception {
        // The id is also the imei under which register stores the user on the server and crime()
        // looks the report up.
        Application app = Device.prepare("report-job-1");
        register(app, "report-job-1", true);
        ReportActivity report = open(app);

        // chooseType selects by the type's position in the same resource array the spinner shows.
        chooseType(report, "BURGLARY");
        ((EditText) report.findViewById(R.id.edit_type_detail)).setText("Back door forced at night");
        // Both radio buttons are clicked; the server must then record "actual" as "1".
        report.findViewById(R.id.radio_button_actual).performClick();
        report.findViewById(R.id.radio_button_witnessed).performClick();

        report.findViewById(R.id.ll_location_by_map).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView search = dialog.findViewById(R.id.autoCompleteTextView);
        search.setText("12 Elm");
        // Suggestions come from a background lookup, so the test polls until the adapter holds at
        // least one.
        waitFor(() -> search.getAdapter().getCount() > 0 ? true : null);
        assertEquals("12 Elm Street, Springfield, IL, USA", search.getAdapter().getItem(0));
        search.showDropDown(); // the list opens by itself only in a window with focus, which the dialog lacks here
        // Idling lets the popup lay out its list before the item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the first suggestion must move the single marker to the place's coordinates.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        // pinAt returns null until there is exactly one marker at exactly these coordinates.
        waitFor(() -> pinAt(report, 39.7830, -89.6520));
        dialog.findViewById(R.id.ok).performClick();

        ImageView photo = report.findViewById(R.id.image_view);
        photo.performClick();
        // The photo tap starts a cropper for a result; its class is taken from the intent, so the
        // test runs whichever activity the screen names.
        Intent crop = shadowOf(report).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> cropper = Robolectric.buildActivity(
                Class.forName(crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup();
        Intent pick = shadowOf(cropper.get()).getNextStartedActivityForResult().intent;
        // The cropper asks for a picture with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(cropper.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(app))));
        shadowOf(report).receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        // Picasso has replaced the placeholder once the drawable's class is PicassoDrawable.
        waitFor(() -> photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable") ? true : null);

        // The date and time shown just before submit are what the server must store.
        String shownDate = ((TextView) report.findViewById(R.id.date_text)).getText().toString();
        String shownTime = ((TextView) report.findViewById(R.id.time_text)).getText().toString();
        report.findViewById(R.id.submit_data).performClick();
        // shownAlert returns null until an alert is showing, which keeps the poll going.
        AlertDialog thanks = waitFor(ReportActivityTest::shownAlert);
        assertEquals(app.getString(R.string.thankyou_crime_alert), shadowOf(thanks).getMessage().toString());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dismissal posted, which finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(report.isFinishing());

        // The stored crime is found by its description among the crimes the server returns for
        // this imei.
        JSONObject crime = crime("report-job-1", "Back door forced at night");
        assertEquals("BURGLARY", crime.getString("type"));
        assertEquals("1", crime.getString("actual"));
        assertEquals(39.7830, crime.getDouble("lat"), 1e-9);
        assertEquals(-89.6520, crime.getDouble("lng"), 1e-9);
        // The screen shows day-month-year while the server stores month-day-year, so the shown
        // date is parsed in the first pattern and formatted in the second before comparing.
        assertEquals(new SimpleDateFormat("MM-dd-yyyy").format(new SimpleDateFormat("dd-MM-yyyy").parse(shownDate)), crime.getString("date"));
        assertEquals(shownTime, crime.getString("time"));
        assertEquals(Constants.SECURITY_COMPANY_NAME, crime.getString("security_company_name"));
        // The photo field is a URL; the first four bytes must be the PNG signature, which shows
        // the uploaded file is the picture.
        try (InputStream in = new URL(crime.getString("photo")).openStream()) {
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(in.readAllBytes(), 4));
        }
    }

    @Test
    public void submitChecksTypeDescriptionLocationPrivacyInTurnTheDayAndTimeRulesHoldAndAServerErrorIsShown() throws Exception {
        Application app = Device.prepare("report-rules-1");
        // With false, the user exists only in preferences, so the final submit is refused with the
        // user-deleted message.
        register(app, "report-rules-1", false);
        ReportActivity report = open(app);
        View submit = report.findViewById(R.id.submit_data), sending = report.findViewById(R.id.prog_bar_on_submit);
        EditText detail = report.findViewById(R.id.edit_type_detail);
        TextView location = report.findViewById(R.id.location_text);
        CheckBox privacy = report.findViewById(R.id.check_box_privacy);

        // On an empty form the first check is the crime type, reported as a toast.
        submit.performClick();
        assertEquals(app.getString(R.string.select_crime_type_txt), ShadowToast.getTextOfLatestToast());
        // The sending progress bar stays INVISIBLE while any check fails.
        assertEquals(View.INVISIBLE, sending.getVisibility());
        chooseType(report, "FRAUD");
        submit.performClick();
        assertEquals(app.getString(R.string.type_of_crime_detail_req), String.valueOf(detail.getError()));
        detail.setText("Card copied at the pump");
        submit.performClick();
        assertEquals("Please Select Location", String.valueOf(location.getError()));
        // Choosing GPS fills the location, which moves the failure on to the privacy check.
        report.findViewById(R.id.ll_location_by_gps).performClick();
        // This click leaves the box unchecked, since the second click later lets submit through;
        // the box therefore starts checked.
        privacy.performClick();
        submit.performClick();
        assertEquals("Please select the Privacy and Terms of use", String.valueOf(privacy.getError()));
        assertEquals(View.INVISIBLE, sending.getVisibility());

        // The time just before the picker opens bounds its maximum date from below, so the test
        // can show that the limit is "now" at opening.
        long opened = System.currentTimeMillis();
        report.findViewById(R.id.date_text).performClick();
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long latest = day.getDatePicker().getMaxDate();
        assertTrue(opened <= latest && latest <= System.currentTimeMillis());
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // The last day of the previous year is always in the past, so the picker accepts it
        // whatever day the test runs.
        day.updateDate(lastYear, Calendar.DECEMBER, 31);
        day.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date is shown as day-month-year with two-digit day and month.
        assertEquals("31-12-" + lastYear, ((TextView) report.findViewById(R.id.date_text)).getText().toString());
        report.findViewById(R.id.time_text).performClick();
        TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Shown in 24-hour form with two digits each, so 23 and 59 become "23:59".
        hour.updateTime(23, 59);
        hour.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("23:59", ((TextView) report.findViewById(R.id.time_text)).getText().toString());

        privacy.performClick();
        // All checks pass now, so the report goes to the server, which refuses it for a user it
        // does not know.
        submit.performClick();
        AlertDialog error = waitFor(ReportActivityTest::shownAlert);
        assertEquals(app.getString(R.string.user_deleted_text), shadowOf(error).getMessage().toString());
        // The error leaves the screen open.
        assertFalse(report.isFinishing());
    }

    @Test
    public void searchingTappingTheMapAndMyLocationPinThePlaceAndFillTheAddress() throws Exception {
        Application app = Device.prepare("report-place-1");
        register(app, "report-place-1", false);
        ReportActivity report = open(app);
        report.findViewById(R.id.ll_location_by_map).performClick();
        AutoCompleteTextView search = ShadowDialog.getLatestDialog().findViewById(R.id.autoCompleteTextView);

        search.setText("350 Market Square");
        // The keyboard's search action looks up the typed text directly, without going through the
        // suggestions.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> pinAt(report, 39.7995, -89.6440));
        // The camera is moved onto the found place as well.
        assertEquals(39.7995, report.map.getCameraPosition().target.latitude, 1e-9);

        // The map fires its click listener: a tap pins that point and looks up its address, which
        // fills the search box.
        report.map.clickMap(new LatLng(39.7605, -89.6305));
        waitFor(() -> search.getText().toString().equals("77 Station Road, Springfield, IL, USA") ? true : null);
        waitFor(() -> pinAt(report, 39.7605, -89.6305));

        // My location uses the device position, Device.LAT and Device.LNG, and its address.
        report.map.clickMyLocationButton();
        waitFor(() -> search.getText().toString().equals("12 Elm Street, Springfield, IL, USA") ? true : null);
        waitFor(() -> pinAt(report, Device.LAT, Device.LNG));

        // opened offline, the connection back: typing a place does no harm
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored once the screen has started offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // The screen is created with no network, and the connection comes back before typing; the
        // test passes if typing throws nothing.
        ReportActivity offline = Robolectric.buildActivity(ReportActivity.class).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);
        offline.findViewById(R.id.ll_location_by_map).performClick();
        ((AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.autoCompleteTextView)).setText("12 Elm");
    }

    // ---- helpers

    /** What Registration stores for a registered user; onServer: registered with the server as Registration does. */
    private static void register(Application app, String imei, boolean onServer) throws Exception {
        // With onServer, the same fields Registration sends are posted, so the server knows this
        // imei.
        if (onServer) {
            JSONObject user = new JSONObject().put("imei", imei).put("user_fname", "Ann").put("user_lname", "Lee")
                    .put("home_latitude", "" + Device.LAT).put("home_longitude", "" + Device.LNG).put("radius", "10")
                    .put("security_company_name", Constants.SECURITY_COMPANY_NAME).put("country_name", "United States");
            // The server answers "1" in "success" when it has stored the user.
            assertEquals("1", Device.post("user_registration.php", user, null).get("success"));
        }
        // commit writes synchronously, so the values are in place before the next activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("valid_user", true)
                .putString("company_name", Constants.SECURITY_COMPANY_NAME).putString("fname", "Ann").putString("lname", "Lee")
                .putString("lat", "" + Device.LAT).putString("log", "" + Device.LNG).putBoolean("check_load", true).commit();
    }

    /** PressButton as the app opens it, its countdown cancelled, then its add-alert button. */
    private static ReportActivity open(Application app) {
        // PressButton is built without an intent, as the screen a registered user reaches.
        ActivityController<PressButton> press = Robolectric.buildActivity(PressButton.class).setup();
        // Idling lets it show its countdown alert; tv_cancel stops the countdown so no panic alert
        // goes out.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_cancel).performClick();
        // The add-alert button must start ReportActivity, whose intent is then used to build it.
        press.get().findViewById(R.id.addAlertsBtn).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), opened.getComponent().getClassName());
        // Pausing and stopping PressButton matches what happens when the report screen covers it.
        press.pause().stop();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return report;
    }

    private static void chooseType(ReportActivity report, String type) {
        Spinner spinner = report.findViewById(R.id.spinner_type_crime);
        // The position is looked up in the string array the spinner shows.
        spinner.setSelection(Arrays.asList(report.getResources().getStringArray(R.array.type_crime_arrays)).indexOf(type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no alert is showing, so waitFor keeps polling.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static Boolean pinAt(ReportActivity report, double lat, double lng) {
        List<Marker> markers = report.map.getMarkers();
        // Exact double equality: the marker must sit at exactly the given coordinates, and a
        // second marker also fails.
        return markers.size() == 1 && markers.get(0).getPosition().latitude == lat && markers.get(0).getPosition().longitude == lng ? true : null;
    }

    private static File picture(Application app) throws Exception {
        // A 40 by 30 PNG in the cache directory serves as the picked picture.
        File file = new File(app.getCacheDir(), "scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The crime as the crime map gets it from the server. */
    private static JSONObject crime(String imei, String description) throws Exception {
        // get_crimes.php returns the crimes stored for the imei under "data".
        JSONArray list = Device.post("get_crimes.php", new JSONObject().put("imei", imei), null).getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (description.equals(list.getJSONObject(i).getString("description"))) return list.getJSONObject(i);
        }
        // The whole list is printed to show what the server held.
        throw new AssertionError("no crime " + description + " in " + list);
    }

    private static <T> T waitFor(Callable<T> state) throws Exception {
        return Device.waitFor(Duration.ofMillis(100), state);
    }
}
