/*
 * Shows the first-start explanation screen with two actions. Continue records onboarding as
 * finished and closes the screen, and the consent link opens a web view.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.myearthquakealertspro.R;
import com.google.ads.consent.ConsentWebView;

import app.earthquake.OnboardingState;

/**
 * First-start screen: says what location and notifications are used for. Continue completes the
 * onboarding; MainActivity's onResume then asks for location.
 */
public class PermissionConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        findViewById(R.id.continueButton).setOnClickListener(v -> {
            // Onboarding is marked complete before finish, so the activity underneath sees it done
            // when it resumes.
            OnboardingState.markOnboardingComplete(this);
            finish();
        });
        // The page address goes in the "consentURL" extra, taken from the consent_url string
        // resource.
        findViewById(R.id.consentLink).setOnClickListener(v -> startActivity(
                new Intent(this, ConsentWebView.class).putExtra("consentURL", getString(R.string.consent_url))));
    }
}
