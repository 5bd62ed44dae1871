/*
 * Handles responder sign-in. onCreate either forwards a stored login to ResponderHome or wires the
 * form. login checks the fields and connectivity, then queues a Volley POST. Volley calls
 * getParams to build one encrypted "token" field from the contact, hashed password, company, push
 * token, device type and IMEI. The reply is decrypted and parsed: data.Status 200 leads to
 * onLoggedIn, which saves the profile and login time and moves on. Any other status shows the
 * server's Message. HTTP errors show the Message from an unencrypted error body when there is one.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.statewide.Connectivity;
import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.AESBase64Wrapper;
import net.talrolor.panic.statewide.utility.Constants;
import net.talrolor.panic.statewide.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responder login. A logged-in responder goes straight to ResponderHome. Otherwise the contact
 * number and the MD5 of the password are posted as an encrypted token to RESPONDER_LOGIN_URL; on
 * Status 200 the login is stored where ResponderHome reads it.
 */
public class ResponderLoginActivity extends AppCompatActivity {

    private static final String TAG = "ResponderLoginActivity";
    private EditText contactET, passwordET;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared preferences field is static and may be unset when this screen starts without
        // SplashScreen having run first, so it is filled here before use.
        if (SplashScreen.preferences == null) {
            SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // A stored login skips the form entirely, and finish removes this screen from the back
        // stack.
        if (SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)) {
            startActivity(new Intent(this, ResponderHome.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_responder_login);
        contactET = (EditText) findViewById(R.id.login_contact);
        passwordET = (EditText) findViewById(R.id.login_password);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.register_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ResponderLoginActivity.this, ResponderRegistrationActivity.class));
            }
        });
    }

    private void login() {
        // Only the contact is trimmed. The password is kept exactly as typed, spaces included,
        // because they change its hash.
        final String contact = contactET.getText().toString().trim();
        final String password = passwordET.getText().toString();
        if (contact.length() == 0) {
            contactET.setError("Contact number is required!");
            return;
        }
        if (password.length() == 0) {
            passwordET.setError("Password is required!");
            return;
        }
        // The connectivity check comes before the progress bar is shown, so an offline attempt
        // never leaves a spinner running.
        if (!new Connectivity(this).isAvailable()) {
            Toast.makeText(this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_LOGIN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // The whole success body is encrypted and is decrypted before any JSON
                            // parsing. A body that fails to decrypt or parse ends in the generic
                            // error toast.
                            String decryptedResponse = new AESBase64Wrapper().decodeAndDecrypt(response);
                            Log.e(TAG, "onResponse: " + decryptedResponse);
                            JSONObject data = new JSONObject(decryptedResponse).getJSONObject("data");
                            // Success is decided by the Status inside data, not by the HTTP
                            // status. An HTTP 200 can still carry a refusal and its Message.
                            if (data.getInt("Status") == 200) {
                                onLoggedIn(data);
                            } else {
                                Toast.makeText(ResponderLoginActivity.this, data.getString("Message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ResponderLoginActivity.this, R.string.something_wrong_txt, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        NetworkResponse errorRes = error.networkResponse;
                        // no response body on timeouts or missing connection
                        if (errorRes != null && errorRes.data != null) {
                            try {
                                // Unlike the success path, the error body is read as plain JSON
                                // without decryption. A body that is not JSON or has no Message
                                // only prints a stack trace.
                                String message = new JSONObject(new String(errorRes.data)).getString("Message");
                                Toast.makeText(ResponderLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("contact_no", contact);
                    jsonObject.put("password", ResponderRegistrationActivity.md5Password(password));
                    // Sends "" when no company_name has been stored.
                    jsonObject.put("security_company", SplashScreen.preferences.getString("company_name", ""));
                    jsonObject.put("device_token", getToken());
                    jsonObject.put("device_type", "android");
                    jsonObject.put("imei", getIMEI());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // All fields travel encrypted inside the single "token" form field. The server
                // sees no other parameters.
                params.put("token", new AESBase64Wrapper().encryptAndEncode(jsonObject.toString()));
                return params;
            }
        };
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void onLoggedIn(JSONObject data) throws JSONException {
        // Same time format as ResponderHome's on-duty answer.
        String lastLoginTime = new SimpleDateFormat("hh:mm a dd-MM-yyy").format(Calendar.getInstance().getTime());
        SplashScreen.preferences.edit()
                .putBoolean("isResponderLoggedIn", true)
                .putBoolean("didResponderLoggedInNow", true)
                .putString("name", data.getString("first_name") + " " + data.getString("last_name"))
                .putString("image", data.optString("image", ""))
                .putString("lastLoginTime", lastLoginTime)
                .commit();
        startActivity(new Intent(this, ResponderHome.class));
        finish();
    }

    private String getToken() {
        String token = SplashScreen.preferences.getString("regId", "");
        // Prefers the stored regId. When none is stored, it asks FirebaseInstanceId for its
        // current token, which may still be null if none has been issued yet.
        if (token == null || token.equals("")) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        return token;
    }

    private String getIMEI() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // This method never requests READ_PHONE_STATE. Without it, the login sends an empty imei
        // instead of failing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return manager.getDeviceId();
    }
}
