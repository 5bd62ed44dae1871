/*
 * Loads the fixed shop page into this screen's WebView.
 */
package net.talrolor.panic.statewide.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talrolor.panic.statewide.R;

/**
 * Shows the shop page in a WebView: the same link that PressButton's buy button opens.
 */
public class BuyActivity extends AppCompatActivity {

    private static final String SHOP_URL = "http://www.panic-shop.example/store";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With a WebViewClient set, links clicked in the page load inside this WebView and do not
        // open an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(SHOP_URL);
    }
}
