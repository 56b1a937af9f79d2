/*
 * Shows a web page in a portrait-locked activity. It reads the page address from the launching
 * intent's "consentURL" extra, loads it with JavaScript enabled, and treats the action bar's up
 * arrow as a back press.
 */
package com.google.ads.consent;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.myearthquakealertspro.R;

public class ConsentWebView extends AppCompatActivity {
    private WebView webView;
    public String consentURL;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the extra is absent, consentURL is null and is still passed to loadUrl below.
            consentURL = getIntent().getStringExtra("consentURL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_webview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {

            // getSupportActionBar() returns null when the theme has no action bar, so the catch
            // keeps that case from stopping the page load.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        webView = findViewById(R.id.webView);
        webView.loadUrl(consentURL);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up event as handled.
        onBackPressed();
        return true;
    }
}
