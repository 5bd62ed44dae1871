/*
 * Turns each incoming Firebase data message into at most one system notification, choosing the
 * kind from its "type" and "message" fields. onMessageReceived stores the service as the Context
 * and passes both fields to generateNotification, which sets up the siren channel on Android O and
 * later, then tests the branches in order: a "Follow-me" text with no type, type "3", type "4", a
 * "==" text, a "##" text, and type "5". Only the first match runs, so a type "5" message whose
 * text holds "==" is shown as a link. Each branch that posts sets auto-cancel, siren unless muted,
 * and vibration.
 */
package net.talrolor.panic.statewide;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.statewide.activities.AdminNotification;
import net.talrolor.panic.statewide.activities.MapActivity;
import net.talrolor.panic.statewide.activities.PressButton;
import net.talrolor.panic.statewide.activities.ResponderNotification;
import net.talrolor.panic.statewide.activities.SplashScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public final static int notifyID = 9001;
    /**
     * Every notification on Android O and later goes to this single channel, so all of them share
     * its importance and sound.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "CrimeAgitator";
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Latitude and longitude from the most recent "##" message, 0 until one arrives; static so
     * other classes in the process can read them.
     */
    public static double latNotify = 0;
    public static double longNotify = 0;
    /**
     * Used as the notification id, and in four branches also as the PendingIntent request code. It
     * is incremented after each post, so a new notification does not replace an earlier one. Being
     * static, it keeps counting across service instances in one process and starts from 0 again in
     * a new process.
     */
    static int NOTIFICATION_ID = 0;
    /**
     * Set in onMessageReceived and read throughout generateNotification, so it must be assigned
     * before that method runs.
     */
    Context context;
    NotificationCompat.Builder builder;
    Bitmap bitmap;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        context = this;

        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData());
        // Map.get returns null for a missing key, so message and type may each be null; with both
        // null no branch matches and nothing is posted.
        generateNotification(remoteMessage.getData().get("message"),remoteMessage.getData().get("type"));
    }

    /**
     * Builds and posts at most one notification. Each branch reads the mute preference at post
     * time, so a changed setting applies from the next message on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void generateNotification(String message, String type) {
        final NotificationManager notificationManager;

        final Notification notification;
        // One timestamp, taken before branching, is shown as the notification time whichever
        // branch runs.
        long when = System.currentTimeMillis();
        Log.e("notificationManager", "" + message);
        Log.e("notificationManager", "" + type);

        // Points at the raw resource named siren in this app's own package; the same URI serves as
        // channel sound and per-notification sound.
        String sirenPath = "android.resource://"+context.getPackageName()+"/raw/siren";
        Uri siren_sound = Uri.parse(sirenPath);
        Log.e("notificationManager", "" + siren_sound);

        AudioAttributes attributes = null;

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        CharSequence app_name = getString(R.string.app_name);

        // Channels exist only from Android O. There the channel carries importance and sound, so
        // it is created before any branch posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    app_name,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(siren_sound, attributes);
            // Guarded so that a missing NotificationManager skips channel setup rather than
            // throwing here.
            if(notificationManager!=null)
                notificationManager.createNotificationChannel(mChannel);

        }

        // Taken only when no type is sent and the text holds "Follow-me", for example type null
        // and message "Follow-me started". Tapping opens AdminNotification with the full text.
        if(type==null && message!=null && message.contains("Follow-me")){
            Intent notificationIntent = new Intent(context, AdminNotification.class);
            // Extras do not make intents differ, so each notification that carries extras takes its
            // id as the request code; otherwise FLAG_UPDATE_CURRENT would give older notifications
            // the newest message's extras.
            notificationIntent.putExtra("message", message);

            /* Creates an explicit intent for an Activity in your app */
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Android O and later need the channel id in the builder; older versions use the plain
            // constructor with the same content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();

            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();
            }
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Defaults to false, so the siren plays unless muteAlerts has been stored as true.
            Boolean muteAlerts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if(!muteAlerts) {
                notification.sound = siren_sound;
            }
            // Vibration is added whether or not the siren is muted.
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            // Posting under the current id and then incrementing it keeps earlier notifications on
            // screen instead of replacing them.
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;
        }
        else if(type!=null && type.equals("3")){
            // Type "3" opens the same AdminNotification screen as the Follow-me branch, whatever
            // the text says.
            Intent notificationIntent = new Intent(context, AdminNotification.class);
            notificationIntent.putExtra("message", message);

            /* Creates an explicit intent for an Activity in your app */
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();

            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Boolean muteAlerts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if(!muteAlerts) {
                notification.sound = siren_sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;
        }

        else if(type!=null && type.equals("4")) {
            // Assigns the static preferences field in SplashScreen, so it holds a value even when
            // that screen has not run in this process.
            SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The panic alert goes only to a logged-in responder; otherwise this branch posts
            // nothing at all.
            if (SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)) {

                String userName = null, latitude = null, longitude = null, userContact = null, userImage = null;

                try {
                    // Expects the message to be a JSON object with the five string fields read
                    // below. If parsing or any getString fails, the fields not yet read stay null
                    // and no preference is written, because the writes come after all five reads;
                    // the notification is still posted.
                    JSONObject jsonObject = new JSONObject(message);
                    userName = jsonObject.getString("user_name");
                    latitude = jsonObject.getString("current_latitude");
                    longitude = jsonObject.getString("current_longitude");
                    userContact = jsonObject.getString("contact_no");
                    userImage = jsonObject.getString("image");
                    // Stores the sender's details in default preferences under the keys written
                    // here, so they remain after the notification is gone.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("panicUserName", userName).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("panicUserLat", latitude).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lon", longitude).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contact", userContact).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imageUrl", userImage).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The parsed values travel as extras to ResponderNotification; a field that failed
                // to parse is sent as null.
                Intent notificationIntent = new Intent(context, ResponderNotification.class);
                notificationIntent.putExtra("userName",userName);
                notificationIntent.putExtra("latitude",latitude);
                notificationIntent.putExtra("longitude",longitude);
                notificationIntent.putExtra("userContact",userContact);
                notificationIntent.putExtra("userImage",userImage);

            /* Creates an explicit intent for an Activity in your app */
                PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The body text is fixed here; the JSON message itself is never shown.
                    notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(app_name)
                            .setSmallIcon(R.drawable.statewide_old)
                            .setContentText("Alert! A user has pressed for panic")
                            .setStyle(new Notification.BigTextStyle().bigText(null))
                            .setContentIntent(pendingIntent)
                            .setWhen(when)
                            .build();
                    Log.e(TAG, "generateNotification: generated");
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(app_name)
                            .setSmallIcon(R.drawable.statewide_old)
                            .setContentText("Alert! A user has pressed for panic")
                            .setStyle(new Notification.BigTextStyle().bigText(null))
                            .setContentIntent(pendingIntent)
                            .setWhen(when)
                            .build();
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                Boolean muteAlerts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
                if(!muteAlerts) {
                    notification.sound = siren_sound;
                }
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                if (notificationManager != null)
                    notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID++;

            }
        }

        else if(message!=null && message.contains("==")){
            // split takes a regular expression, and "==" holds no special characters. A message
            // "Notice==X" gives text "Notice" and link "X"; only the first two pieces are used.
            String msg = message.split("==")[0];
            String urlMsg = message.split("==")[1];

            // An implicit VIEW intent with the link as its data, so the system picks an app that
            // can open it.
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(urlMsg));

            // Request code 0 is shared by every link notification, but the data URI still makes
            // intents with different links distinct, so FLAG_UPDATE_CURRENT only merges ones that
            // carry the same link.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+msg)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();

            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+msg)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Boolean muteAlerts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if(!muteAlerts) {
                notification.sound = siren_sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;
        }

        else if (message!=null && message.contains("##")){
            String msg = message.split("##")[0];
            String latLong = message.split("##")[1];
            String[] array = latLong.split("@");
            // Making notification latLong available to activities
            Intent notificationBroadcastLatLong = new Intent(context, MapActivity.class);
            notificationBroadcastLatLong.putExtra("isStartedByNotification", true);
            // If MapActivity is already in the task, the activities above it are cleared and that
            // instance receives this intent instead of a new one being created.
            notificationBroadcastLatLong.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationBroadcastLatLong.putExtra("latNotify",Double.parseDouble(array[0]));
            notificationBroadcastLatLong.putExtra("longNotify",Double.parseDouble(array[1]));
            // The same values are also kept in the static fields, so code in this process can read
            // the latest alert position without the intent.
            latNotify = Double.parseDouble(array[0]);
            longNotify = Double.parseDouble(array[1]);
            notificationBroadcastLatLong.setAction("intentAction");

            /* Creates an explicit intent for an Activity in your app */
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationBroadcastLatLong, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+msg)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();

            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+msg)
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Boolean muteAlerts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if(!muteAlerts) {
                notification.sound = siren_sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;
        }

        else if(type!=null && type.equals("5")){
            // Logs the responder out when the message arrives, before any tap.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isResponderLoggedIn", false).apply();
            Log.e(TAG, "generateNotification: AUTO LOGOUT NOTIFICATION");
            Intent notificationIntent = new Intent(context, PressButton.class);
            // FLAG_ONE_SHOT lets this pending intent be sent only once, so a second tap on a stale
            // copy does nothing.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(""+message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();
            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(app_name)
                        .setSmallIcon(R.drawable.statewide_old)
                        .setContentText(message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when)
                        .build();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Boolean muteAlerts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if(!muteAlerts) {
                notification.sound = siren_sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;

        }

    }
}
