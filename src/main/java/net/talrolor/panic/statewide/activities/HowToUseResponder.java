/*
 * Shows the layout explaining responder mode. The screen holds no other logic.
 */
package net.talrolor.panic.statewide.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.talrolor.panic.statewide.R;

/**
 * Text screen: How to use responder mode.
 */
public class HowToUseResponder extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use_responder);
    }
}
