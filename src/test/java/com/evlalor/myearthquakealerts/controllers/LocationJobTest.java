/*
 * Checks how the main screen turns the device's position into stored preferences. With onboarding
 * done and the permissions granted, a simulated GPS fix and a queued geocoder address pass through
 * MainActivity's start. The test then waits for the country preference and checks the saved
 * location, the derived region and the manager's last location. A second case saves a custom
 * location with no location permission and follows the start into Dexter's screen, which requests
 * only notifications.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Location;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.earthquake.AppPreferences;
import app.earthquake.LocationManager;
import app.earthquake.OnboardingState;

/** Job 5: a device fix is asked for, stored and geocoded into the preferences. */
public class LocationJobTest extends AppTest {

    @Test
    public void deviceFixIsStoredWithItsCountryAndRegion() {
        OnboardingState.markOnboardingComplete(context());
        // The grant has to happen before the activity starts, because the first resume checks
        // these three permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.69);
        fix.setTime(System.currentTimeMillis());
        android.location.LocationManager device = context().getSystemService(android.location.LocationManager.class);
        // The GPS provider is enabled before the fix is simulated, so the fix comes from an active
        // provider.
        shadowOf(device).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(device).simulateLocation(fix);
        Address address = new Address(Locale.US);
        address.setCountryCode("JP");
        // This is the address the geocoding of the fix receives; its country code JP is what the
        // wait below looks for, and the ASIA region follows from it.
        DeviceGeocoder.addresses.add(address);

        // The first resume checks the permissions through Dexter; all are granted already.
        start(Robolectric.buildActivity(MainActivity.class));

        // Geocoding finishes off the test thread, so the test waits for the country before it
        // reads anything. The zero deltas below show the coordinates come back exactly as set.
        waitFor(() -> AppPreferences.getMyCountry(context()).equals("JP"));
        Location saved = LocationManager.getInstance().getSavedLocation(context());
        assertEquals(35.68, saved.getLatitude(), 0);
        assertEquals(139.69, saved.getLongitude(), 0);
        assertEquals(AppPreferences.Region.ASIA, AppPreferences.getMyRegion(context()));
        assertEquals(fix.getLatitude(), LocationManager.getInstance().getLastLocation().getLatitude(), 0);
    }

    @Test
    public void customLocationWithoutLocationPermissionStillAsksForNotifications() {
        OnboardingState.markOnboardingComplete(context());
        // A custom location is saved but no location permission is granted, so the start still
        // asks for permissions, and only for notifications.
        LocationManager.saveCustomLocation(context(), location(35.68, 139.69));
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));

        // The start hands the request to Dexter's screen. Running that screen with the same intent
        // exposes exactly which permissions it asked the system for.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity screen = start(Robolectric.buildActivity(DexterActivity.class, request));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
