/*
 * Registers a responder by gathering the profile fields into one JSON object. That object is
 * encrypted and encoded with AESBase64Wrapper and posted as the single multipart field "token".
 * The reply is decrypted, and Status and Message are read from its "data" object. The progress bar
 * is shown before the request and hidden afterwards. Any server message appears in a dialog whose
 * OK button finishes the calling activity, so the context must be an Activity.
 */
package net.talrolor.panic.statewide.async;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.HashMap;

import net.talrolor.panic.statewide.image.MultipartUtility;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderRegisterAsync extends AsyncTask<Void, Void, Void> {

    String url;
    String security_company;
    String contact_no;
    String password;
    private Context context;
    private String first_name, last_name, image, device_token, longitude, latitude, email, imei, idNumber, securityEmployer,
            cpfMember, psiraCertified, psiraNumber, carryFirearm, tranport, releventInfo, nickName;
    private ProgressBar progressBar;
    private JSONObject jsonObject;
    private String response;
    HashMap<String, String> requestParams = new HashMap<String, String>();
    /**
     * Stays 0 when the request or parsing fails.
     */
    private int status;
    private String message;
    private static final String TAG = "ResponderRegisterAsync";

    /**
     * first_name, last_name, password, contact_no, security_company, device_token, latitude and
     * longitude must be non-null, since they are trimmed. A NullPointerException there is not
     * caught by either handler. progressBar must also be non-null.
     */
    public ResponderRegisterAsync(Context context,
                                  String url,
                                  String security_company,
                                  String contact_no,
                                  String password,
                                  String first_name,
                                  String last_name,
                                  String image,
                                  String device_token,
                                  String latitude,
                                  String longitude,
                                  String email,
                                  ProgressBar progressBar,
                                  String imei,
                                  String idNumber,
                                  String securityEmployer,
                                  String cpfMember,
                                  String psiraCertified,
                                  String psiraNumber,
                                  String carryFirearm,
                                  String tranport,
                                  String releventInfo,
                                  String nickName) {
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
        this.progressBar = progressBar;
        this.imei = imei;
        this.idNumber = idNumber;
        this.securityEmployer = securityEmployer;
        this.cpfMember = cpfMember;
        this.psiraCertified = psiraCertified;
        this.psiraNumber = psiraNumber;
        this.carryFirearm = carryFirearm;
        this.tranport = tranport;
        this.releventInfo = releventInfo;
        this.nickName = nickName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before the background request starts.
        progressBar.setVisibility(View.VISIBLE);

    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            MultipartUtility multipart = new MultipartUtility(url, "UTF-8");

                // The image value goes into the JSON as a plain string and is not uploaded as a
                // file part.
                JSONObject obj = new JSONObject();

                try {
                    obj.put("image", image);
                    obj.put("first_name", first_name.trim());
                    obj.put("last_name", last_name.trim());
                    obj.put("password", password.trim());
                    obj.put("contact_no", contact_no.trim());
                    obj.put("security_company", security_company.trim());
                    obj.put("device_token", device_token.trim());
                    obj.put("lat", latitude.trim());
                    obj.put("lang", longitude.trim());
                    obj.put("device_type", "android");
                    obj.put("email", email);
                    obj.put("imei", imei);
                    obj.put("id_number", idNumber);
                    obj.put("security_company_employer", securityEmployer);
                    obj.put("cpf", cpfMember);
                    obj.put("is_psira", psiraCertified);
                    obj.put("psira_number", psiraNumber);
                    obj.put("have_firearm", carryFirearm);
                    obj.put("transport_name", tranport);
                    obj.put("other_info", releventInfo);
                    obj.put("nick_name", nickName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request holds the password, so only its field names are logged
                Log.e(TAG, "doInBackground: " + obj.names());


            // The whole request travels inside this one encrypted field, and the reply is expected
            // in the same encoded form.
            multipart.addFormField("token", new AESBase64Wrapper().encryptAndEncode(obj.toString()));

            response = multipart.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }



        try {
            // If decoding fails, response keeps its earlier value: the raw reply, or null after an
            // IOException. The JSON parse below then fails.
            response = new AESBase64Wrapper().decodeAndDecrypt(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(TAG, "doInBackground: Response " + response);

        try {
            jsonObject = new JSONObject(response);
            // jsonObject is replaced by the nested "data" object, which holds Status and Message.
            jsonObject = jsonObject.getJSONObject("data");

            status = jsonObject.getInt("Status");
            message = jsonObject.getString("Message");
        } catch (Exception e) {
            // also a failed request, whose response is null
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Both branches show the same dialog. Only when the status is not 200 and no message was
        // parsed, as after a failed request, is the dialog skipped and only the bar hidden.
        if (status == 200) {
            showDialog(context, message);
        } else if (message != null) {
            showDialog(context, message);
        }

        // Hidden in every outcome, dialog or not.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Pressing OK dismisses the dialog and finishes the activity, whatever the message said.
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
                ((Activity) context).finish();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
