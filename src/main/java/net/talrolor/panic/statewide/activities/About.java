/*
 * Shows the about layout. All of its content comes from that layout, and there is no logic here.
 */
package net.talrolor.panic.statewide.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.talrolor.panic.statewide.R;

/**
 * Text screen: About the app.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
