/*
 * Shows the administrator message passed in the launching intent.
 */
package net.talrolor.panic.statewide.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import net.talrolor.panic.statewide.R;

/**
 * Shows the text of a message pushed by the administrator (extra "message").
 */
public class AdminNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_notification);
        TextView messageTV = (TextView) findViewById(R.id.admin_message);
        // Without a "message" extra, getStringExtra returns null, and the text view then shows
        // nothing.
        messageTV.setText(getIntent().getStringExtra("message"));
    }
}
