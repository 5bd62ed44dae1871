/*
 * Sends a responder's profile, location and availability to the given URL as a multipart form on a
 * background thread. It then reads the integer "Status" and string "Message" from the top-level
 * JSON reply. When the status is 200 and availability is "0", the main thread clears the stored
 * logged-in flag, finishes the calling activity and opens PressButton marked as coming from a
 * responder. doInBackground leaves its results in the status and message fields, and onPostExecute
 * reads them afterwards. The context must be an Activity, since it is cast to one.
 */
package net.talrolor.panic.statewide.async;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.talrolor.panic.statewide.activities.PressButton;
import net.talrolor.panic.statewide.activities.SplashScreen;
import net.talrolor.panic.statewide.image.MultipartUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderLogoutAsync extends AsyncTask<Void, Void, Void> {

    String url;
    String security_company;
    String contact_no;
    String password;
    private Context context;
    private String first_name, last_name, image, device_token, longitude, latitude, email, imei, isAvailable, distanceCovered, totalLogin, isRouteRequest, totalWorkingHr;
    private JSONObject jsonObject;
    private String response;
    HashMap<String, String> requestParams = new HashMap<String, String>();
    /**
     * Stays 0 unless a reply parses, and onPostExecute acts only on 200.
     */
    private int status;
    private String message;
    private static final String TAG = "ResponderLogoutAsync";

    /**
     * isAvailable must not be null: it is sent without a check and, on a 200 reply, compared with
     * equals in onPostExecute. The other strings may be null and are then left out of the form.
     */
    public ResponderLogoutAsync(Context context, String url, String security_company, String contact_no, String password,
                                String first_name, String last_name,String image,String device_token,
                                String latitude, String longitude, String email, String imei, String isAvailable, String distanceCovered, String totalLogin, String isRouteRequest, String totalWorkingHr) {
        this.url = url;
        this.security_company = security_company;
        this.contact_no = contact_no;
        this.password = password;
        this.context = context;
        this.first_name = first_name;
        this.last_name = last_name;
        this.image = image;
        this.device_token =  device_token;
        this.longitude =  longitude;
        this.latitude =  latitude;
        this.email =  email;
        this.imei =imei;
        this.isAvailable = isAvailable;
        this.distanceCovered = distanceCovered;
        this.totalLogin = totalLogin;
        this.isRouteRequest = isRouteRequest;
        this.totalWorkingHr = totalWorkingHr;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A task cancelled before it runs sends no request.
        if(isCancelled()){
            return null;
        }
        try {
            // Each optional field is added only when it is non-null, and most values are trimmed
            // first; email and imei are sent as given.
            MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
            if(image!=null){
                multipart.addFilePart("image", new File(image));
            }
            if(first_name!=null){
                multipart.addFormField("first_name", first_name.trim());
            }
            if(last_name!=null){
                multipart.addFormField("last_name", last_name.trim());
            }
            if(password!=null){
                multipart.addFormField("password", password.trim());
            }
            if(contact_no!=null){
                multipart.addFormField("contact_no", contact_no.trim());
            }
            if(security_company!=null){
                multipart.addFormField("security_company", security_company.trim());
            }
            if(device_token!=null){
                multipart.addFormField("device_token", device_token.trim());
            }
            if(latitude!=null){
                multipart.addFormField("lat", latitude.trim());
            }
            if(longitude!=null){
                // The server key for longitude is "lang".
                multipart.addFormField("lang", longitude.trim());
            }

            multipart.addFormField("device_type", "android");

            if(email!=null){
                multipart.addFormField("email", email);
            }
            if(imei!=null){
                multipart.addFormField("imei", imei);
            }
            multipart.addFormField("is_available", isAvailable);
            Log.e(TAG, "**************************");
            Log.e(TAG, "RESPONDER LOGOUT:: lat="+latitude+" Long="+longitude+" isAvailable= "+isAvailable+" IMEI= "+imei+"totalWorkingHR= "+totalWorkingHr+"distance_covered= "+distanceCovered+" security_company ="+security_company);
            Log.e(TAG, "**************************");
            // finish() sends the request and returns the body; on an IOException, response stays
            // null.
            response = multipart.finish();
            Log.e(TAG, "ResponderLogoutAsync: RESPONSE" + response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The reply's Status and Message sit at the top level here, not under a "data" object.
            jsonObject = new JSONObject(response);
                status = jsonObject.getInt("Status");
                message = jsonObject.getString("Message");
        } catch (Exception e) {
            // On a JSONException, or a failed request whose response is null, status keeps its
            // default 0, so the logout branch is skipped.
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Example: a reply of Status 200 with isAvailable "0" logs the responder out. With
        // isAvailable "1", or with any other status, nothing happens.
        if(status ==200) {
            if(isAvailable.equals("0")){
                // commit() writes synchronously, so the flag is stored before the activity
                // finishes and PressButton starts.
                SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).commit();
                ((Activity)context).finish();
                Intent intent =new Intent(context, PressButton.class);
                intent.putExtra("FROM_RESPONDER",true);
                context.startActivity(intent);
            }
        }
    }
    /**
     * Shows a non-cancelable alert whose single OK button only dismisses it.
     */
    public void showDialog(Context context,String message)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }



}
