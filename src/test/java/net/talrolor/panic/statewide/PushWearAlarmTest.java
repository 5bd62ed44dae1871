/*
 * Each test prepares a device with its own identifier through Device.prepare, then calls the
 * service or receiver directly and reads what Robolectric's shadows recorded: posted
 * notifications, started activities, stored preferences and log lines. Pushes go through push,
 * which compares the notification list before and after, so only the new notification is returned.
 * tap sends that notification's content intent and reads the activity it starts. open builds that
 * activity so its views can be checked. Preferences carry state from one push to the next, such as
 * the responder login flag, so the order of steps inside a test matters.
 */
package net.talrolor.panic.statewide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.statewide.activities.AdminNotification;
import net.talrolor.panic.statewide.activities.MapActivity;
import net.talrolor.panic.statewide.activities.PressButton;
import net.talrolor.panic.statewide.activities.ResponderNotification;
import net.talrolor.panic.statewide.activities.SplashScreen;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.wear.WearService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's deliveries: pushes to MyFirebaseMessagingService, the FCM token, watch data items to WearService, alarms. */
@RunWith(RobolectricTestRunner.class)
public class PushWearAlarmTest {

    /**
     * Set by start or Device.prepare at the top of every test; every helper here reads it.
     */
    private Application app;
    private MyFirebaseMessagingService service;

    /**
     * Must run first in a test: it sets app and creates the messaging service against that
     * application.
     */
    private void start(String imei) {
        app = Device.prepare(imei);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Delivers a push as the host does and returns the notification it posted (null if none). */
    private Notification push(String type, String message) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications that were already posted are removed from the later list, so earlier
        // pushes in the same test are not counted; at most one new notification per push is
        // allowed.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Map<String, String> data = new HashMap<>();
        // A null type or message leaves that key out of the data map, which is how a push without
        // a type is sent, as opposed to one with an empty value.
        if (type != null) data.put("type", type);
        if (message != null) data.put("message", message);
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> after = shadowOf(manager).getAllNotifications();
        after.removeAll(before);
        assertTrue(after.size() <= 1);
        return after.isEmpty() ? null : after.get(0);
    }

    /** A person taps the notification: the intent it starts. */
    private Intent tap(Notification notification) throws Exception {
        // Sending the pending intent makes Robolectric record the started activity, which
        // getNextStartedActivity then removes from its queue.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling lets any work the activity posted during setup finish before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachKindOfPushPostsItsNotificationWithTheSiren() throws Exception {
        start("push-1");
        // The expected sound is the raw resource URI; the next check makes a missing siren
        // resource fail on its own rather than as a mismatched URI.
        Uri siren = Uri.parse("android.resource://" + app.getPackageName() + "/raw/siren");
        assertTrue(app.getResources().getIdentifier("siren", "raw", app.getPackageName()) != 0);

        // A push with no type whose message starts with Follow-me opens AdminNotification, which
        // shows the message unchanged.
        Notification n = push(null, "Follow-me: Jane shares her location");
        assertEquals(siren, n.sound);
        // The sound is checked on the notification channel too, because from Android 8 the
        // channel's sound is the one that plays.
        assertEquals(siren, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId()).getSound());
        Intent opened = tap(n);
        assertEquals(AdminNotification.class.getName(), opened.getComponent().getClassName());
        TextView shown = open(AdminNotification.class, opened).findViewById(R.id.admin_message);
        assertEquals("Follow-me: Jane shares her location", shown.getText().toString());

        // Type 3 shows the message as the notification text and hands it to the tapped activity in
        // the message extra.
        n = push("3", "Office closed on Monday");
        assertEquals("Office closed on Monday", text(n));
        assertEquals("Office closed on Monday", tap(n).getStringExtra("message"));

        // A type 4 panic alert reaches only a logged-in responder, so the flag is set first. The
        // JSON body's user name and contact number are stored in preferences, and its coordinates
        // travel as string extras.
        prefs().edit().putBoolean("isResponderLoggedIn", true).commit();
        n = push("4", "{\"user_name\":\"Ann Lee\",\"current_latitude\":\"39.78\",\"current_longitude\":\"-89.65\","
                + "\"contact_no\":\"5550101\",\"image\":\"\"}");
        assertEquals("Ann Lee", prefs().getString("panicUserName", null));
        assertEquals("5550101", prefs().getString("contact", null));
        opened = tap(n);
        assertEquals(ResponderNotification.class.getName(), opened.getComponent().getClassName());
        assertEquals("39.78", opened.getStringExtra("latitude"));
        shown = open(ResponderNotification.class, opened).findViewById(R.id.user_name);
        assertEquals("Ann Lee", shown.getText().toString());

        // Text before == becomes the notification text; the part after it becomes the data of an
        // ACTION_VIEW intent.
        n = push(null, "New version==https://example.org/update");
        assertEquals("New version", text(n));
        opened = tap(n);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/update", opened.getDataString());

        // After ## comes latitude@longitude; here 39.79 and -89.64 reach MapActivity as the double
        // extras latNotify and longNotify.
        n = push(null, "Crime reported near you##39.79@-89.64");
        assertEquals("Crime reported near you", text(n));
        opened = tap(n);
        assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(39.79, opened.getDoubleExtra("latNotify", 0), 1e-9);
        assertEquals(-89.64, opened.getDoubleExtra("longNotify", 0), 1e-9);

        // the logout push may start the process: no screen has run yet
        SplashScreen.preferences = null;
        // Type 5 must store false: the flag is read with a default of true, so a removed key would
        // also fail the check. Tapping the notification leads to PressButton.
        n = push("5", "You were logged out");
        assertFalse(prefs().getBoolean("isResponderLoggedIn", true));
        assertEquals(PressButton.class.getName(), tap(n).getComponent().getClassName());

        // With muteAlerts set, the notification carries no sound at all.
        prefs().edit().putBoolean("muteAlerts", true).commit();
        assertNull(push("3", "Quiet please").sound);
    }

    @Test
    public void branchesRunInOrderAndAPanicReachesOnlyALoggedInResponder() throws Exception {
        start("push-2");
        // not a responder: a panic alert posts nothing and stores nothing
        assertNull(push("4", "{\"user_name\":\"Bob\",\"current_latitude\":\"1\",\"current_longitude\":\"2\","
                + "\"contact_no\":\"1\",\"image\":\"\"}"));
        assertNull(prefs().getString("panicUserName", null));

        prefs().edit().putBoolean("isResponderLoggedIn", true).commit();
        // two alerts before a tap: each notification opens its own user
        Notification carl = push("4", "{\"user_name\":\"Carl\",\"current_latitude\":\"1\",\"current_longitude\":\"2\",\"contact_no\":\"1\",\"image\":\"\"}");
        Notification dora = push("4", "{\"user_name\":\"Dora\",\"current_latitude\":\"3\",\"current_longitude\":\"4\",\"contact_no\":\"2\",\"image\":\"\"}");
        // Tapping the earlier notification after the later one was posted still gives the first
        // user name, so each notification keeps its own extras.
        assertEquals("Carl", tap(carl).getStringExtra("userName"));
        assertEquals("Dora", tap(dora).getStringExtra("userName"));
        // the link branch comes before the logout branch: the responder stays logged in
        assertEquals("https://example.org/a", tap(push("5", "Read==https://example.org/a")).getDataString());
        assertTrue(prefs().getBoolean("isResponderLoggedIn", false));
        // and before the position branch
        assertEquals(Intent.ACTION_VIEW, tap(push(null, "See==https://example.org/b##1@2")).getAction());
        // "Follow-me" only counts without a type
        assertEquals(ResponderNotification.class.getName(), tap(push("4", "Follow-me")).getComponent().getClassName());
    }

    /**
     * Builds one changed data item carrying alarm_on and passes it to a freshly created
     * WearService. Whatever the flag's value, the service must start PressButton with
     * WEAR_START_ACTION, and the returned intent is what the screen then receives.
     */
    private Intent wear(boolean alarmOn) {
        DataMap map = new DataMap();
        map.putBoolean("alarm_on", alarmOn);
        // Earlier started activities are cleared so the intent read below is the one this event
        // caused.
        shadowOf(app).clearNextStartedActivities();
        WearService wear = Robolectric.buildService(WearService.class).create().get();
        wear.onDataChanged(new DataEventBuffer(Collections.singletonList(
                new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(Uri.parse("wear://watch/alarm"), map.toByteArray())))));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.ACTION.WEAR_START_ACTION, started.getAction());
        return started;
    }

    /**
     * Reads the home layout's background colour; the cast expects PressButton to set a plain
     * ColorDrawable.
     */
    private int background(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.home_layout).getBackground()).getColor();
    }

    @Test
    public void theWatchTogglesTheAlert() throws Exception {
        app = Device.prepare("push-wear");
        // The first watch intent, with alarm_on true, starts the screen and turns its background
        // red.
        ActivityController<PressButton> screen = Robolectric.buildActivity(PressButton.class, wear(true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getColor(R.color.red), background(screen.get()));
        // the running screen takes the next intent
        ActivityInfo info = app.getPackageManager().getActivityInfo(screen.get().getComponentName(), 0);
        // With singleTask launch mode, a running PressButton receives later starts through
        // onNewIntent. newIntent simulates that here with the alarm_on false intent, which turns
        // the background black.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        screen.newIntent(wear(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getColor(R.color.black), background(screen.get()));
    }

    @Test
    public void theAlarmIsLogged() {
        app = Device.prepare("push-alarm");
        // The broadcast names OnAlarmReceiver explicitly; once the looper has run it, exactly one
        // entry must exist under the --Live Tracker-- tag.
        app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("--Live Tracker--").size());
    }
}
