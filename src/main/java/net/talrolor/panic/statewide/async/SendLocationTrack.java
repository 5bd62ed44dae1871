/*
 * Posts a location record to the panic activation URL. It carries the IMEI, coordinates and
 * company name, together with fixed flags marking it as a first alert that is neither a panic nor
 * a medical emergency, and the current local time. The string "success" is read from the JSON
 * reply, but the task returns true whatever happens.
 */
package net.talrolor.panic.statewide.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.talrolor.panic.statewide.RestApi;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class SendLocationTrack extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private String successCode;
    private String url = Constants.PANIC_ACTIVATE_URL;
    private HashMap<String, String> pair;
    private JSONObject jsonObject;

    public SendLocationTrack(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The map is created on the main thread before doInBackground fills it.
        pair = new HashMap<>();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        try {
            pair.put("imei",strings[0]);
            pair.put("latitude",String.valueOf(strings[1]).trim());
            pair.put("longitude",String.valueOf(strings[2]).trim());
            pair.put("security_company_name",strings[3].trim());
            pair.put("new", "1");
            pair.put("isPanic", "0");
            pair.put("is_medical_emergency", "0");
            pair.put("is_first_alert", "1");
            // The pattern gives a year-month-day date and 24-hour time, taken in the device's
            // default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            pair.put("panic_log_time", format.format(new Date()).trim());

            Log.e("PAIR","SendActivationIMEI-link:"+url+"--------"+pair.toString());
            String response = new RestApi().getResponseNew(url, pair);
            Log.e("response", "--SendActivationIMEI taask------"+response);
            jsonObject = new JSONObject(response);
            successCode = jsonObject.getString("success");
            if(successCode.equals("0"))
            {
                if(jsonObject.getString("error").equals("User not Found"))
                {

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is true even after a JSON error.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
