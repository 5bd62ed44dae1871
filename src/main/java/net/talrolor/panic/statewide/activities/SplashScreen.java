/*
 * Launcher that saves the current Firebase token under "regId" in two preference files. After a
 * two-second delay it picks the next screen from two login flags and finishes itself. The static
 * preferences field is set only here and is also read by other classes, so they depend on this
 * onCreate having run in the same process.
 */
package net.talrolor.panic.statewide.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import net.talrolor.panic.statewide.R;

/**
 * Launcher. Stores the FCM token, then opens ResponderHome for a logged-in responder, PressButton
 * for a registered user and Registration for anyone else.
 */
public class SplashScreen extends AppCompatActivity {

    public static SharedPreferences preferences;
    private static final long SPLASH_TIME = 2000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration.gcm_id reads the token from "successive_firebase", the responder screens
        // from the default preferences.
        if (token != null) {
            // A null token (none issued yet) skips both writes, so any regId stored on an earlier
            // launch stays.
            preferences.edit().putString("regId", token).apply();
            getSharedPreferences("successive_firebase", MODE_PRIVATE).edit().putString("regId", token).apply();
        }
        handler.postDelayed(openNextScreen, SPLASH_TIME);
    }

    private final Runnable openNextScreen = new Runnable() {
        @Override
        public void run() {
            Class<?> next;
            // The order of the checks matters: a logged-in responder goes to ResponderHome even
            // when check_load is also set.
            if (preferences.getBoolean("isResponderLoggedIn", false)) {
                next = ResponderHome.class;
            } else if (preferences.getBoolean("check_load", false)) {
                next = PressButton.class;
            } else {
                next = Registration.class;
            }
            startActivity(new Intent(SplashScreen.this, next));
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops a splash closed within the two seconds from opening
        // the next screen afterwards.
        handler.removeCallbacks(openNextScreen);
        super.onDestroy();
    }
}
