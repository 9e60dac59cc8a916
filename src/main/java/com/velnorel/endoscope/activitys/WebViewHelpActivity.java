/*
 * Loads one of two bundled HTML pages into a WebView made in code, with no layout file.
 */
package com.velnorel.endoscope.activitys;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the user agreement when the intent's open_user_agreement is true, else the privacy policy. */
public class WebViewHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // A missing extra reads as false, which gives the privacy policy.
        boolean openUserAgreement = getIntent().getBooleanExtra("open_user_agreement", false);
        webView.loadUrl("file:///android_asset/" + (openUserAgreement ? "user_agreement.html" : "privacy_policy.html"));
    }
}
