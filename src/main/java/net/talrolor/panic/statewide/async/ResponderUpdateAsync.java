/*
 * Sends a responder profile update. An optional image is uploaded as a file part, and every other
 * non-null field goes into a JSON object that is encrypted into the single "token" form field. The
 * reply is decrypted, and Status and Message are read from its "data" object. On a 200 reply with
 * availability "0", the logged-in flag is cleared, PressButton is started and the calling activity
 * is finished. createAutoLogoutNotification clears the same flag and posts an ongoing notification
 * with a siren sound. showDialog offers an OK button that also logs out. The context must be an
 * Activity wherever it is cast.
 */
package net.talrolor.panic.statewide.async;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.activities.PressButton;
import net.talrolor.panic.statewide.activities.SplashScreen;
import net.talrolor.panic.statewide.image.MultipartUtility;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderUpdateAsync extends AsyncTask<Void, Void, Void> {

    String url;
    String security_company;
    String contact_no;
    String password;
    private Context context;
    private String first_name, last_name, image, device_token, longitude, latitude, email, imei, isAvailable, totalLogin, isRouteRequest;
    private JSONObject jsonObject;
    private String response;
    HashMap<String, String> requestParams = new HashMap<String, String>();
    /**
     * Stays 0 unless a reply parses, so a failed request never triggers the logout branch.
     */
    private int status;
    private String message;
    private static final String TAG = "ResponderUpdateAsync";

    /**
     * Every string may be null; a null field is simply left out of the JSON. isAvailable is
     * checked for null before use.
     */
    public ResponderUpdateAsync(Context context, String url, String security_company, String contact_no, String password,
                                String first_name, String last_name, String image, String device_token,
                                String latitude, String longitude, String email, String imei, String isAvailable, String totalLogin, String isRouteRequest) {
        this.url = url;
        this.security_company = security_company;
        this.contact_no = contact_no;
        this.password = password;
        this.context = context;
        this.first_name = first_name;
        this.last_name = last_name;
        this.image = image;
        this.device_token = device_token;
        this.longitude = longitude;
        this.latitude = latitude;
        this.email = email;
        this.imei = imei;
        this.isAvailable = isAvailable;
        this.totalLogin = totalLogin;
        this.isRouteRequest = isRouteRequest;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A task cancelled before it runs sends no request.
        if (isCancelled()) {
            return null;
        }
        try {
            MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
            JSONObject obj = new JSONObject();

            // Only the image travels outside the encrypted token, as a plain file part.
            if (image != null) {
                multipart.addFilePart("image", new File(image));
            }

            // If any put throws, the remaining fields are skipped, but obj is still sent with the
            // fields added so far.
            try {

                if (first_name != null) {
                    obj.put("first_name", first_name.trim());
                }
                if (last_name != null) {
                    obj.put("last_name", last_name.trim());
                }
                if (password != null) {
                    obj.put("password", password.trim());
                }
                if (contact_no != null) {
                    obj.put("contact_no", contact_no.trim());
                }
                if (security_company != null) {
                    obj.put("security_company", security_company.trim());
                }
                if (device_token != null) {
                    obj.put("device_token", device_token.trim());
                }
                if (latitude != null) {
                    obj.put("lat", latitude.trim());
                }
                if (longitude != null) {
                    obj.put("lang", longitude.trim());
                }

                // device_type is always present, even when every other field is null.
                obj.put("device_type", "android");

                if (email != null) {
                    obj.put("email", email);
                }
                if (imei != null) {
                    obj.put("imei", imei);
                }

                if (totalLogin != null) {
                    obj.put("total_login", totalLogin);
                }
                if (isRouteRequest != null) {
                    obj.put("is_route_request", isRouteRequest);
                }
                if (isAvailable != null) {
                    obj.put("is_available", isAvailable);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "**************************");
            Log.e(TAG, "**************************");


            multipart.addFormField("token", new AESBase64Wrapper().encryptAndEncode(obj.toString()));
            Log.e(TAG, "**************************");

            // An IOException here or earlier jumps past decryption and leaves response null.
            response = multipart.finish();

            try {
                // If decryption fails, response keeps the encoded text, and the JSON parse below
                // then fails.
                response = new AESBase64Wrapper().decodeAndDecrypt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "ResponderUpdateAsync: RESPONSE" + response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "doInBackground: Response " + response);

        try {
            jsonObject = new JSONObject(response);
            // Unlike the logout task, this reply nests Status and Message inside "data".
            JSONObject data = jsonObject.getJSONObject("data");
            status = data.getInt("Status");
            message = data.getString("Message");
        } catch (Exception e) {
            // also a failed request, whose response is null
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (status == 200) {
            // Example: data.Status 200 with isAvailable "0" logs out. With isAvailable "1" or
            // null, or a status of 500, nothing happens.
            if (isAvailable != null && isAvailable.equals("0")) {
                // apply() writes the flag in the background. PressButton is started before the
                // current activity is finished.
                SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).apply();
                Intent intent = new Intent(context, PressButton.class);
                intent.putExtra("FROM_RESPONDER", true);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        }
    }

    /**
     * The channel is registered under this id on Android 8 and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "Rnw";

    /**
     * Clears the logged-in flag, then posts an ongoing notification with id 0. Tapping it opens
     * PressButton with MAIN_ACTION in a new, cleared task.
     */
    private void createAutoLogoutNotification() {

        SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).apply();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i(TAG, "Received Start Foreground Intent ");

        Intent notificationIntent = new Intent(context, PressButton.class);
        notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        // Source uri....
        String sndUri = "android.resource://" + context.getPackageName() + "/raw/siren";
        // The raw resource named siren supplies the channel sound and, unless alerts are muted,
        // the notification sound.
        Uri alarmSound = Uri.parse(sndUri);

        Intent intentYes = new Intent(context, PressButton.class);
        intentYes.setAction(Constants.ACTION.ACTIVATE_PANIC);
        PendingIntent pendingIntentYes = PendingIntent.getActivity(context, 0,
                intentYes, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(context, PressButton.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.app_icon);

        // Initialising Notification Builder
        Notification notification = null;
        String appName = context.getString(R.string.app_name);

        // Once a channel exists, Android keeps its first sound and importance, so later calls with
        // the same id do not change them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            notificationChannel.setSound(alarmSound, audioAttributes);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder b = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            b.setContentTitle(context.getString(R.string.app_name))
                    .setTicker(context.getString(R.string.app_name))
                    .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.auto_logout_txt)))
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon,128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            notification = b.build();

        } else {

            Notification.Builder b = null;
            b = new Notification.Builder(context);

            b.setContentTitle(context.getString(R.string.app_name))
                    .setTicker(context.getString(R.string.app_name))
                    .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.auto_logout_txt)))
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon,128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            notification = b.build();

        }
        //Final Notification Sound Section
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // muteAlerts defaults to false when it is unset. On Android 8 and later the channel's
        // sound takes precedence, so this field only affects older versions.
        boolean muteAlerts = mSharedPreferences.getBoolean("muteAlerts", false);

        if (!muteAlerts) {
            notification.sound = alarmSound;
        }

        // Vibration is added on top of the existing defaults with a bitwise or.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Id 0 means a later notify with id 0 replaces this notification.
        notificationManager.notify(0, notification);

    }

    /**
     * Pressing OK clears the logged-in flag synchronously, finishes the activity and opens
     * PressButton.
     */
    public void showDialog(final Context context, String message) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).commit();
                ((Activity) context).finish();
                context.startActivity(new Intent(context,PressButton.class));
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
