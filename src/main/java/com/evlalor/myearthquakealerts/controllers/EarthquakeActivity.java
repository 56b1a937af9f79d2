/*
 * Fills a detail screen for one quake passed in the launch intent, formatting its magnitude, time,
 * depth, distance and coordinates. The clock and length-unit settings are read through
 * AppPreferences, and Up simply finishes the activity.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.myearthquakealertspro.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.earthquake.AppPreferences;
import quake.Earthquake;

/**
 * Shows one quake, handed in under the "com.example.myearthquakealerts.controllers.earthquake"
 * extra.
 */
public class EarthquakeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earthquake);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra is cast straight to Earthquake, so the caller must put a serialized Earthquake
        // under exactly this key.
        Earthquake quake = (Earthquake) getIntent().getSerializableExtra("com.example.myearthquakealerts.controllers.earthquake");

        ((TextView) findViewById(R.id.location)).setText(quake.getLocation());
        ((TextView) findViewById(R.id.place)).setText(quake.getPlace());
        ((TextView) findViewById(R.id.magnitude)).setText(getString(R.string.detail_magnitude,
                new DecimalFormat("0.00").format(quake.getMagnitude()), quake.getMagType()));

        // Same clock settings as the list: UTC with time_type, 12-hour with show_twelve_hours.
        SimpleDateFormat sdf = new SimpleDateFormat(AppPreferences.isShowTwelveHours(this)
                ? "MMM d, yyyy h:mm a" : "MMM d, yyyy HH:mm");
        // With time_type off, the formatter keeps the device's default time zone.
        if (AppPreferences.isTimeType(this)) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        ((TextView) findViewById(R.id.time)).setText(sdf.format(quake.getTime()));

        // Only DISTANCE_MILES converts; every other unit is shown in kilometres.
        boolean miles = AppPreferences.getDistanceUnit(this) == AppPreferences.DistanceUnit.DISTANCE_MILES;
        ((TextView) findViewById(R.id.depth)).setText(getString(R.string.detail_depth, length(quake.getDepth(), miles)));
        // The distance is in metres and stays 0 when no location was known.
        TextView distance = findViewById(R.id.distance);
        if (quake.getDistance() > 0) {
            // getDistance is in metres, so 12500 becomes 12.5 km before length formats it. When it
            // is 0, the view keeps the text from its layout.
            distance.setText(getString(R.string.detail_distance, length(quake.getDistance() / 1000, miles)));
        }
        ((TextView) findViewById(R.id.coordinates)).setText(getString(R.string.detail_coordinates,
                String.format(Locale.US, "%.3f, %.3f", quake.getLatitude(), quake.getLongitude())));
    }

    private static String length(double km, boolean miles) {
        // Both branches take kilometres and print one decimal with a US-locale point: 10 km shows
        // as "10.0 km", or as "6.2 mi" because 10 × 0.621371 = 6.21.
        return miles ? String.format(Locale.US, "%.1f mi", km * 0.621371) : String.format(Locale.US, "%.1f km", km);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
