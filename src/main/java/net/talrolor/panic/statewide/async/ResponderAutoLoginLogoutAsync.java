/*
 * Sends the responder's company, device id and availability flag to the server in the background
 * and acts on the reply on the main thread. doInBackground puts the values in a JSON object,
 * encrypts and encodes it into one "token" form field, and posts it with MultipartUtility. It
 * keeps the reply's Status and Message in fields, which onPostExecute reads after hiding the
 * progress bar. The context must be an Activity, since a logout casts it and finishes it.
 */
package net.talrolor.panic.statewide.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;

import net.talrolor.panic.statewide.activities.PressButton;
import net.talrolor.panic.statewide.activities.SplashScreen;
import net.talrolor.panic.statewide.image.MultipartUtility;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the responder went on or off duty. A reply with Status 200 for an
 * is_available of "0" logs the responder out and returns to PressButton.
 */
public class ResponderAutoLoginLogoutAsync extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ResponderAutoLoginLogout";
    private Context context;
    private String companyName, imei, isAvailable;
    private ProgressBar progressBar;
    private String response;
    /**
     * Stays 0 when the request or the parsing fails, so onPostExecute then takes no action.
     */
    private int status;
    private String message;

    public ResponderAutoLoginLogoutAsync(Context context, String companyName, String imei, String isAvailable, ProgressBar progressBar) {
        this.context = context;
        this.companyName = companyName;
        this.imei = imei;
        this.isAvailable = isAvailable;
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A task cancelled before it started skips the request, and status remains 0.
        if (isCancelled()) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("security_company", companyName);
            obj.put("imei", imei);
            obj.put("is_available", isAvailable);
            MultipartUtility multipart = new MultipartUtility(Constants.RESPONDER_AUTO_LOGIN_LOGOUT_URL, "UTF-8");
            multipart.addFormField("token", new AESBase64Wrapper().encryptAndEncode(obj.toString()));
            response = multipart.finish();
            // An error reply is not encrypted; it is then parsed as it came.
            try {
                response = new AESBase64Wrapper().decodeAndDecrypt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "doInBackground: Response " + response);
            // Expects {"data": {"Status": int, "Message": string}}. A missing key throws
            // JSONException, which is caught below, so any field after the failing key keeps its
            // default.
            JSONObject data = new JSONObject(response).getJSONObject("data");
            status = data.getInt("Status");
            message = data.getString("Message");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressBar.setVisibility(View.GONE);
        Log.e(TAG, "onPostExecute: Status " + status + " " + message);
        // Only a successful off-duty request ("0") logs out; going on duty changes nothing here
        // whatever the reply. E.g. Status 200 with isAvailable "1" only hides the progress bar.
        if (status == 200 && "0".equals(isAvailable)) {
            // commit writes synchronously, so the flag is stored before the next screen starts.
            // This needs SplashScreen.preferences to have been set by SplashScreen.onCreate.
            SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).commit();
            ((Activity) context).finish();
            Intent intent = new Intent(context, PressButton.class);
            intent.putExtra("FROM_RESPONDER", true);
            context.startActivity(intent);
        }
    }
}
