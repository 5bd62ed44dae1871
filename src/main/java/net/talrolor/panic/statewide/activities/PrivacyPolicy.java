/*
 * Loads the privacy policy page from Constants.PRIVACY_POLICY_URL into a WebView.
 */
package net.talrolor.panic.statewide.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.Constants;

/**
 * Shows the privacy policy in a WebView.
 */
public class PrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With a WebViewClient set, links in the policy page open inside this WebView and not in
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Constants.PRIVACY_POLICY_URL);
    }
}
