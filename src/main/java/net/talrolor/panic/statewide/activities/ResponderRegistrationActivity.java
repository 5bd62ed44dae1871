/*
 * Collects a responder's registration form, prefills some fields from the server, and submits
 * everything. onCreate reads the push token and the IMEI, then, if the network is up, posts an
 * encrypted user-details request; its response queues a company-list request and stores the user's
 * fields and photo URL. The company-list response fills the company spinner through processList
 * and decides whether the company layout is shown. Submitting runs isLocationAvailable,
 * validateDetails and the isDownloadingImage and connectivity checks in that order. It then passes
 * every gathered field, with the password as an MD5 hex string, to ResponderRegisterAsync.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.statewide.Connectivity;
import net.talrolor.panic.statewide.GPSLocationService;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.async.ResponderRegisterAsync;
import net.talrolor.panic.statewide.beanclass.CompaniesModel;
import net.talrolor.panic.statewide.interfaces.GetCompaniesList;
import net.talrolor.panic.statewide.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.utility.MyVolley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetCompaniesList; its two callbacks, processList and processCompaniesList, are called
 * directly from the company-list response handler in this class.
 */
public class ResponderRegistrationActivity extends AppCompatActivity implements GetCompaniesList {

    private final static String TAG = "ResponderRegistrationActivity";
    /**
     * Form values copied out of the views and preferences by validateDetails just before
     * submission; token is the push registration id set in onCreate.
     */
    public String password,tranport,releventInfo,idNumber,psiraCertified,carryFirearm,securityEmployer,cpfMember,psiraNumber,token;
    /**
     * firstName, lastName, contact and email come only from the server in setValuesToForm, not
     * from views; latitude and longitude are written by isLocationAvailable; imei is empty when
     * phone-state permission is missing.
     */
    public String firstName, lastName, contact, email, companyName, latitude, longitude,imei,nickName;
    /**
     * Photo URL from the server's user_photo field; it is sent unchanged on submit.
     */
    private String imageUrl;
    private String filePath;
    public String confirmPass;
    private Context respoRegCtx;
    /**
     * Names of partner companies only, rebuilt on every company-list response and then replaced by
     * the list passed to processList.
     */
    public ArrayList<String> companyList;
    private ArrayList<CompaniesModel> companiesModelsList;
    private EditText resPassword, resPSIRANumber,resIdNumber,resCPFNumber,resSecurityCompanyEmployer,resOtherRelevantInformation
            ,resConfirmPass,nicknameTxt;
    private Spinner resCompanySpinner;
    private Spinner resTransport;
    private Button resSubmitBtn;
    private int chooserType;
    public GPSLocationService gpsLocationService;

    public String image;
    private Location location;
    private ProgressBar progressBar, imageBar;
    /**
     * True from the moment a photo download is queued until DownloadImageTask.onPostExecute; while
     * set, submit does nothing and captureImage refuses to open the cropper.
     */
    private boolean isDownloadingImage;
    /**
     * Set by processList when the server company name matches a partner company; when false,
     * validateDetails replaces companyName with the stored preference value.
     */
    private boolean isCompnayParterner;
    private RadioButton radioButtonPSIRACertified,radioButtonCarryFireArm;
    private RadioGroup radioGroupPSIRACertified,radioGroupCarryFireArm;
    private boolean isCPFCertified,isCarryFirearm;
    /**
     * Set to the path of the downloaded photo file once DownloadImageTask finishes writing it.
     */
    private Uri mImageCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_registration);
        respoRegCtx = this;
        initView();
        //registration Id initialiasation
        token = SplashScreen.preferences.getString("regId", "");
        if (token == null || token.equalsIgnoreCase("")) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        gpsLocationService = new GPSLocationService(this);
        imei = getIMEI();
        // get LatLon
        gpsLocationService.getLocation();
        Connectivity connectivity = new Connectivity(this);
        // Without a connection the form is not prefilled; the confirmation dialog's only button
        // finishes the activity.
        if (connectivity.isAvailable()) {
            getUserDetails();
        } else {
            showConformation();
        }
        // Guards run in a fixed order: location first, because it fills latitude and longitude,
        // then form validation, then the download flag, then the network. Each failing guard shows
        // its own message except the download flag, which just ignores the tap.
        resSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickName = nicknameTxt.getText().toString().trim();
                if (isLocationAvailable()) {
                    Log.e(TAG, "onClick: " + latitude + "::" + longitude);
                    if (validateDetails()) {
                        if (!isDownloadingImage) {
                            if ((new Connectivity(respoRegCtx)).isAvailable()) {

                                // The password is hashed before it leaves the activity; imageUrl
                                // is the server-side photo URL from setValuesToForm, not a locally
                                // cropped image.
                                new ResponderRegisterAsync(ResponderRegistrationActivity.this, Constants.RESPONDER_REGISTRATION_URL, companyName, contact, md5Password(password), firstName, lastName, imageUrl,
                                        token, latitude, longitude, email, progressBar, imei, idNumber, securityEmployer, cpfMember, psiraCertified,
                                        psiraNumber, carryFirearm, tranport, releventInfo,nickName).execute();
                            } else {
                                Toast.makeText(ResponderRegistrationActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });

        // Selections are not acted on; validateDetails never reads this spinner.
        resCompanySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns true if either the GPS or the network provider is enabled; an exception from either
     * query counts as that provider being disabled, and the GPS result is OR-ed into the network
     * result.
     */
    private boolean isGPSEnable() {
        boolean result = false;
        LocationManager locationManager = (LocationManager) this.respoRegCtx.getSystemService(Context.LOCATION_SERVICE);
        try {
            result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            result = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || result;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Checks, in this order, the network connection, an enabled location provider, and a usable
     * fix, showing a different toast for each failure. Only the success path writes latitude and
     * longitude, so after a failure the fields keep the values from any earlier success.
     */
    private boolean isLocationAvailable() {
        Connectivity connectivity = new Connectivity(this);
        if (connectivity.isAvailable()) {
            Location currentLocation = gpsLocationService.getLocation();
            if (isGPSEnable()) {
                // A latitude of exactly 0 is treated as no fix, so a real position on the equator
                // is rejected with "Please try again!".
                if (currentLocation == null || currentLocation.getLatitude()==0) {
                    Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    try {
                        latitude = String.valueOf(currentLocation.getLatitude());
                        longitude = String.valueOf(currentLocation.getLongitude());

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Posts one form field, "token", holding the AES/Base64 encoding of a JSON object with the
     * IMEI and, when stored, the company name. The reply is decrypted, parsed and used to queue
     * the company-list request and fill the form fields.
     */
    private void getUserDetails() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_USER_DETAILS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e(TAG, "EncryptedResponse: " + response);
                        String decryptedResponse = null;
                        try {
                            AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                            // If decryption throws, decryptedResponse stays null, the JSONObject
                            // parse below fails into a catch block, and only the progress bar is
                            // hidden.
                            decryptedResponse = aesBase64Wrapper.decodeAndDecrypt(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "GETDetails:onResponse: " + decryptedResponse);
                        JSONObject jsonObjectData;
                        try {
                            JSONObject jsonObjectResponse = new JSONObject(decryptedResponse);
                            jsonObjectData = jsonObjectResponse.getJSONObject("data");
                            // The success flag is read as a string and compared to "1" further
                            // down.
                            String resp = jsonObjectData.getString("success");
                            // The company-list request is queued whether or not success is "1"; a
                            // missing user_info only throws into the inner catch, so
                            // setValuesToForm still runs.
                            try {
                                Connectivity connectivity = new Connectivity(ResponderRegistrationActivity.this);
                                if (connectivity.isAvailable()) {
                                    JSONObject jObject = jsonObjectData.getJSONObject("user_info");
                                        getCompanyListFromServer(jObject.getString("security_company_name"));
                                } else {
                                    Toast.makeText(ResponderRegistrationActivity.this, "Internet connection not available"
                                            , Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                            // setValuesToForm runs right after the company-list request is queued,
                            // so companyName is already set when that later response reaches
                            // processList.
                            if (resp.equalsIgnoreCase("1")) {
                                setValuesToForm(jsonObjectData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Reached on every parse outcome, since all exceptions above are caught.
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A toast appears only when the error body is JSON carrying a "Message"
                        // key; otherwise the progress bar is simply hidden.
                        NetworkResponse errorRes = error.networkResponse;
                        // no response body on timeouts or missing connection
                        if (errorRes != null && errorRes.data != null) {
                            String responseBody = new String(errorRes.data);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseBody);
                                String message = jsonObject.getString("Message");
                                Toast.makeText(ResponderRegistrationActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        progressBar.setVisibility(View.GONE);
                    }
                }) {
            //adding parameters to the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("imei", imei);
                    // The stored "company_name" preference is sent only when it is not blank after
                    // trimming; otherwise the server gets just the IMEI.
                    if(!getCompanyName("company_name").trim().equals("")){
                        jsonObject.put("security_company_name", getCompanyName("company_name").trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                String encryptedString = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());
                // The server receives the whole encrypted JSON as this single "token" parameter.
                params.put("token", encryptedString);

                Log.e("JSON", jsonObject.toString());
                Log.e("Encypted JSON", encryptedString);
                Log.e("Request", params.toString());
                // getParams runs on Volley's network thread, so the view change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };
        // Timeout and retry count come from NetWorkRequestConfig, with Volley's default backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //adding the request to volley
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Returns any stored preference string by key, or "" when the key is absent; the key is not
     * limited to company names.
     */
    public String getCompanyName(String key) {
        return SplashScreen.preferences.getString(key,"");
    }

    /**
     * Copies user_info fields into the activity's fields and starts the photo download when a
     * photo URL exists. A missing key throws and stops the copying at that point, leaving the
     * later fields unset.
     */
    private void setValuesToForm(JSONObject jsonObjectData) {
        if (jsonObjectData != null) {
            try {
                JSONObject jsonObjectUser = jsonObjectData.getJSONObject("user_info");
                companyName = jsonObjectUser.getString("security_company_name");
                // Keeps only the text before the first "-", trimmed: "Alpha - East" becomes
                // "Alpha", which processList then matches against partner names.
                if(companyName.contains("-")){
                    companyName = companyName.split("-")[0].trim();
                }

                firstName = jsonObjectUser.getString("user_fname");
                lastName = jsonObjectUser.getString("user_lname");
                email = jsonObjectUser.getString("user_email");
                contact = jsonObjectUser.getString("user_mobile_no");
                if(jsonObjectUser.has("user_photo"))
                imageUrl = jsonObjectUser.getString("user_photo");
                // Setting the flag before execute() keeps submit and captureImage blocked until
                // the download task finishes.
                if(jsonObjectUser.has("user_photo")){
                    imageUrl = jsonObjectUser.getString("user_photo");
                    imageBar.setVisibility(View.VISIBLE);
                    isDownloadingImage = true;
                    new DownloadImageTask(imageUrl).execute();
                } else{
                    imageBar.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method get companies from server
     */
    private void getCompanyListFromServer(final String companyName) {
        // The body is encrypted the same way as in getUserDetails, this time always carrying the
        // given company name.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_GET_COMPANIES_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e(TAG, "EncryptedResponse: " + response);
                        String decryptedResponse = null;

                        try {
                            AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                            decryptedResponse = aesBase64Wrapper.decodeAndDecrypt(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e(TAG, "GETDetails:onResponse: " + decryptedResponse);
                        JSONObject jsonObjectData;
                        JSONArray jsonArrayResponse;
                        // Both lists are recreated per response, so results from any earlier
                        // request are dropped.
                        companyList = new ArrayList<>();
                        companiesModelsList = new ArrayList<>();

                        try {
                            JSONObject jsonObjectResponse = new JSONObject(decryptedResponse);
                            jsonObjectData = jsonObjectResponse.getJSONObject("data");
                            jsonArrayResponse = jsonObjectData.getJSONArray("response");
                            // Every company goes into companiesModelsList, but only those with
                            // is_responder_partner "1" go into companyList. For "Alpha - East"
                            // flagged "1", companyList gets "Alpha" while the model keeps the
                            // untrimmed split part "Alpha "; a non-partner keeps its full name in
                            // the model.
                            for (int i = 0; i < jsonArrayResponse.length(); i++) {
                                JSONObject jsonObjectRes = new JSONObject((String.valueOf(jsonArrayResponse.getJSONObject(i))));
                                String company_name = jsonObjectRes.getString("company_name");
                                String security_number = jsonObjectRes.getString("security_number");
                                String company_image = jsonObjectRes.getString("company_image");
                                String country = jsonObjectRes.getString("country");
                                String responder_partner = jsonObjectRes.getString("is_responder_partner");
                                if (jsonObjectRes.getString("is_responder_partner").equals("1")) {
                                    if(company_name.contains("-")){
                                        company_name = company_name.split("-")[0];
                                    }
                                    companyList.add(company_name.trim());
                                    Log.e(TAG, "doInBackground: " + company_name);
                                }
                                Log.e(TAG, "doInBackground: " + company_name);
                                companiesModelsList.add(new CompaniesModel(company_name, responder_partner, company_image, country,security_number));
                                // When this runs on the UI thread, runOnUiThread executes the
                                // action at once. The spinner is then rebuilt after each element
                                // with the partial list so far, and only the last pass sees the
                                // full list; nothing is rebuilt while companyList is still empty.
                                ResponderRegistrationActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int j = 0; j < companyList.size(); j++) {
                                            Log.e(TAG, "onPostExecute: COMPANIES " + companyList.get(j));
                                        }
                                        if (companyList.size() > 0) {
                                            processList(companyList);
                                            processCompaniesList(companiesModelsList);
                                        }
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Hidden after parsing even when the array was empty or malformed.
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse errorRes = error.networkResponse;
                        // no response body on timeouts or missing connection
                        if (errorRes != null && errorRes.data != null) {
                            String responseBody = new String(errorRes.data);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseBody);
                                String message = jsonObject.getString("Message");
                                Toast.makeText(ResponderRegistrationActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The progress bar is hidden whether or not an error body was available.
                        ResponderRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                    }
                }) {
            //adding parameters to the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("imei", imei);
                    jsonObject.put("security_company_name", companyName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
                String encryptedString = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());
                params.put("token", encryptedString);

                Log.e("JSON", jsonObject.toString());
                Log.e("Encypted JSON", encryptedString);
                Log.e("Request", params.toString());

                ResponderRegistrationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //adding the request to volley
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Returns the first position whose name contains companyName as a substring, or 0 when none
     * does. It needs companyList to have been set by a company-list response first.
     */
    public int getCompanyIndex() {
        for (int i = 0; i < companyList.size(); i++) {
            if (companyList.get(i).contains(companyName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The dialog cannot be cancelled by back or outside taps; OK only dismisses it.
     */
    public void showInformationPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Please add your details and the details of your emergency contacts to activate your panic button. We keep your information private and we do not spam.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();


                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Not cancellable, so OK is the only way out, and it closes the activity as well as the
     * dialog.
     */
    public void showConformation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Please Check your internet connection!");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }


                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Finds id for each item in layout.
     */
    private void initView() {
        resPassword = (EditText) findViewById(R.id.res_password);
        resConfirmPass = (EditText) findViewById(R.id.res_confirm_password);
        resSubmitBtn = (Button) findViewById(R.id.res_submit_btn);
        resCompanySpinner = (Spinner) findViewById(R.id.res_company_spinner);
        imageBar = (ProgressBar) findViewById(R.id.progbar_add_image);
        resIdNumber = (EditText)findViewById(R.id.res_id_number);
        resPSIRANumber = (EditText)findViewById(R.id.res_psira_number);
        resCPFNumber = (EditText)findViewById(R.id.res_cpf_member);
        resSecurityCompanyEmployer = (EditText)findViewById(R.id.res_security_employer);
        resOtherRelevantInformation = (EditText)findViewById(R.id.res_relevant_info);
        // nick name field
        nicknameTxt=(EditText)findViewById(R.id.tv_nick_name) ;
        resTransport = (Spinner)findViewById(R.id.res_transport);
        radioGroupPSIRACertified = (RadioGroup) findViewById(R.id.psira_certified);
        radioGroupCarryFireArm = (RadioGroup) findViewById(R.id.responder_firearm);
        radioButtonPSIRACertified = (RadioButton) findViewById(R.id.yes_psira_certified);
        radioButtonCarryFireArm = (RadioButton) findViewById(R.id.yes_responder_firearm);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The employer field is prefilled with the app name, but validateDetails takes
        // securityEmployer from preferences, not from this field.
        resSecurityCompanyEmployer.setText(getResources().getString(R.string.app_name));
    }

    /**
     * MD5 encription
     *
     * @param plain plain password
     * @return md5 encrypted password
     */
    public static final String md5Password(String plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plain.getBytes());
            byte byteData[] = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                String hex = Integer.toHexString(0xff & byteData[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void processCompaniesList(ArrayList<CompaniesModel> companiesList) {

    }

    //set adapter to company spinner
    @Override
    public void processList(ArrayList<String> companyList) {
        this.companyList = companyList;
        isCompnayParterner = false;
        resCompanySpinner.setAdapter(new ArrayAdapter(getApplicationContext(),
                android.R.layout.simple_list_item_1, this.companyList));
        Log.e(TAG, "processList: company-name from web"+companyName );

        for (String companyNames:this.companyList) {
            if (companyNames.contains(companyName)) {
                this.findViewById(R.id.company_layout).setVisibility(View.GONE);
                isCompnayParterner = true;

            }
        }
        if(!isCompnayParterner) {
            this.findViewById(R.id.company_layout).setVisibility(View.VISIBLE);
            isCompnayParterner =  false;
        }
    }

    private final void focusOnView(final View view) {
        view.requestFocus();
        view.scrollTo(0, view.getTop());
    }

    /**
     * Validates form fields.
     *
     * @return true if validate success or false on error
     */
    public boolean validateDetails() {
        password = resPassword.getText().toString();
        confirmPass = resConfirmPass.getText().toString();
        // A partner company keeps the server name from setValuesToForm; otherwise the stored
        // preference replaces it, and an empty preference fails the first check below.
        if(!isCompnayParterner){
            companyName = SplashScreen.preferences.getString("company_name","");
        }
        idNumber = resIdNumber.getText().toString();
        // Always taken from preferences, regardless of the employer text field.
        securityEmployer = SplashScreen.preferences.getString("company_name","");
        cpfMember = resCPFNumber.getText().toString();
        if(radioButtonPSIRACertified.isChecked()){
            psiraCertified = "1";
        } else{
            psiraCertified = "0";
        }
        psiraNumber = resPSIRANumber.getText().toString();
        if(radioButtonCarryFireArm.isChecked()){
            carryFirearm = "1";
        }else{
            carryFirearm = "0";
        }
        // Requires the transport spinner to have a selected item; its entries are not set anywhere
        // in this class.
        tranport = resTransport.getSelectedItem().toString();
        releventInfo = resOtherRelevantInformation.getText().toString();
        // Only an empty string fails here; a null companyName passes.
        if(companyName!=null&&companyName.length()==0){
            resSecurityCompanyEmployer.setError("Security Company Employer is required");
            focusOnView(resSecurityCompanyEmployer);
            return false;
        }

        if(idNumber.length()==0){
            resIdNumber.setError("ID number is required!");
            focusOnView(resIdNumber);
            return false;
        }

        // The ID must be exactly 13 characters; content is not checked, so any 13 characters pass.
        if(idNumber.length()!=0&&idNumber.length()!=13) {
            resIdNumber.setError("ID number should be of 13 characters!");
            focusOnView(resIdNumber);
            return false;
        }
        // Password rules: non-empty, at least 5 characters, a non-empty confirmation, and an exact
        // match; "abcd" fails on length before the confirmation is looked at.
        if(password.length()==0){
            resPassword.setError("Password is required!");
            focusOnView(resPassword);
            return false;
        }
        // password must have at least 5 characters
        if(password.length()!=0&&password.length()<5){
            resPassword.setError("Password should contain at least 5 characters!");
            focusOnView(resPassword);
            return false;
        }
        if(confirmPass.length()==0){
            resConfirmPass.setError("Confirm password is required!");
            focusOnView(resConfirmPass);
            return false;
        }

        // password must match the confirmation
        if(!password.equals(confirmPass)){
            resPassword.setError("Passwords do not match!");
            resConfirmPass.setError("Passwords do not match!");
            focusOnView(resPassword);
            return false;
        }

        return true;
    }

    /**
     * Validation for valid phone number
     *
     * @param in
     * @return boolean
     */
    public boolean validPhoneNumber(String in) {

        if (in.length() == 0)
            return true;
        for (int i = 0; i < in.length(); i++) {

            if (in.charAt(i) != '0')
                return true;
        }
        return false;
    }

    /**
     * Validation for valid E-mail address
     *
     * @param email
     * @return boolean
     */
    private boolean validEmail(String email) {
        // The whole string must match Android's Patterns.EMAIL_ADDRESS, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Opens the cropper with a fixed 1:1 aspect ratio and touch-time guidelines; refused with a
     * toast while the server photo is still downloading. The crop result reaches onActivityResult,
     * which only forwards it to super.
     */
    public void captureImage(View view) {
        if (!isDownloadingImage) {

            CropImage.activity(null)
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .setAspectRatio(1, 1)
                    .start(this);
        } else{
        Toast.makeText(this, "Please wait!Image downloading in progress.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches by comparing the tapped item's label text, so the labels in items and in the
     * if-chain must stay identical.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    takePicture();
                } else if (items[item].equals("Choose from Gallery")) {
                    chooseImage();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void takePicture() {
    }

    private void chooseImage() {
    }

    private void reinitializeImageChooser() {
    }

    /**
     * Decodes the file twice: first for bounds only to choose a sample size, then for real,
     * rotating by the EXIF orientation. A missing file returns null silently; other I/O errors are
     * logged and also return null.
     */
    private Bitmap decodeMyFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);
            Matrix m = new Matrix();
            // the new size we want to scale to
            final int REQUIRED_SIZE = 300;
            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth / 1, height_tmp = o.outHeight / 1;
            int scale = 1;
            // Doubles scale while both halved sides stay at least 300 and scale is at most 8, so
            // the result is 1, 2, 4, 8 or 16. A 2400x1800 image gives 2 (1200x900), then 4
            // (600x450), then stops because 450/2 = 225 is below 300, so scale is 4.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE || scale > 8) {
                    break;
                }
                scale *= 2;
                width_tmp /= 2;
                height_tmp /= 2;
            }
            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            ExifInterface exifInterface = new ExifInterface(f.toString());
            int orientation = exifInterface.
                    getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Bitmap bitmap = null;

            // Only the 90, 180 and 270 EXIF orientations rotate; flips and unknown values fall to
            // the default, which applies a zero rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    return bitmap;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    return bitmap;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.postRotate(270);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    return bitmap;
                default:
                    m.postRotate(0);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    return bitmap;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //getting IMEI Number
    private String getIMEI() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return manager.getDeviceId();
    }

    /**
     * Downloads the user's photo and stores it as a JPEG file, clearing isDownloadingImage when
     * finished. The constructor already records the URL under "imageResponder" and shows a dialog,
     * before execute() is called.
     */
    public class DownloadImageTask extends AsyncTask<Context, Integer, Boolean> {

        private Bitmap downloadedBitmap;
        private String fileName;
        private String url;
        private File tempFile;
        ProgressDialog dialog;

        public DownloadImageTask(String url) {
            SplashScreen.preferences.edit().putString("imageResponder", url).apply();
            this.url = url;
            dialog = new ProgressDialog(ResponderRegistrationActivity.this);
            dialog.setMessage("Please wait...");
            dialog.show();
        }

        @Override
        protected void onPreExecute() {

            // The file name is everything after the last '/': "x/y/a.jpg" gives "a.jpg". A URL
            // with no '/' yields the whole string, since lastIndexOf returns -1.
            Log.e("---Dowloaded file------", url + ":" + url.lastIndexOf('/'));
            try {
                fileName = url.substring(url.lastIndexOf('/') + 1);
            } catch (Exception e) {
                Log.e("---Exception------", e.toString());
                e.printStackTrace();
            }
            isDownloadingImage = true;
            tempFile = getOutputFile(fileName);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            dialog.dismiss();
            downloadedBitmap = null;
            Log.e("creating file", fileName);
            try {
                URL testUrl = new URL(url);
                downloadedBitmap = BitmapFactory.decodeStream(testUrl.openStream());
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);

                downloadedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                mImageCaptureUri = Uri.parse(tempFile.getPath());

                Log.e("Image Downloaded", fileName);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            isDownloadingImage = false;
            imageBar.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
        }
    }

    /**
     * Creates a directory named fileName under the data directory and returns a file of the same
     * name inside it: "a.jpg" becomes <data>/a.jpg/a.jpg. A failed mkdirs is only logged, and the
     * later FileOutputStream error is caught in doInBackground.
     */
    public File getOutputFile(String fileName) {
        File mediaStorageDir = new File(Environment.getDataDirectory() + File.separator + fileName);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {

            if (!mediaStorageDir.mkdirs()) {
                Log.e("BulHorns", "failed to create directory");

            }
        }

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
        return mediaFile;
    }

    /**
     * Crop and picker results are passed to super only; nothing here reads the returned image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
