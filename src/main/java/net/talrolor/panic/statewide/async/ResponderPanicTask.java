/*
 * Posts the device IMEI, company name and coordinates to the responder notify URL and reads the
 * string "Status" from the JSON reply. On "success", the "responder-distance" value is stored in
 * the static ResponderDistanceTask.distance field, where other code can read it. The result is
 * false for "503", "400" or a JSON error, and true otherwise.
 */
package net.talrolor.panic.statewide.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import net.talrolor.panic.statewide.RestApi;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderPanicTask extends AsyncTask<String, Integer, Boolean> {

    private String TAG=ResponderPanicTask.class.getSimpleName();
    private String message,successCode,url;
    private HashMap<String, String> pair;
    private JSONObject jsonObject;
    private int statusCode;
    private Context context;

    public ResponderPanicTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
            pair = new HashMap<>();
            pair.put("imei",strings[0]);
            pair.put("security_company_name",strings[1]);
            pair.put("lat",strings[2]);
            pair.put("lang",strings[3]);
            Log.e("PAIR","URL:"+url+"--------"+pair.toString());

            String response = new RestApi().getResponseNew(url, pair);
            Log.e("response", TAG+": "+response);
            jsonObject = new JSONObject(response);
            successCode = jsonObject.getString("Status");

            // Status is matched as text ignoring case, so "SUCCESS" also matches, and "503" or
            // "400" must arrive as those exact strings.
            if(successCode.equalsIgnoreCase("success"))
            {
                ResponderDistanceTask.distance=jsonObject.getString("responder-distance");
                message = jsonObject.getString("responder-distance");
                return true;
            }
            else if (successCode.equalsIgnoreCase("503")) {
                message = jsonObject.getString("Message");
                return false;
            } else if (successCode.equalsIgnoreCase("400")) {
                message = jsonObject.getString("Message");
                return false;
            }


        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // Any other Status value falls through to here and counts as true.
        return true;
    }

    @Override
    protected void onPreExecute() {
        Log.e(TAG, "onPreExecute: ");
        // url is set here on the main thread before doInBackground reads it.
        url =Constants.RESPONDER_NOTIFY_URL;
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(result)
        {
            super.onPostExecute(result);
        }

    }
}
