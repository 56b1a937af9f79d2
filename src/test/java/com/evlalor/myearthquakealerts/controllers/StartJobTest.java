/*
 * Follows what MainActivity does as it starts and stops. The cases cover the consent screen on a
 * first launch and then Dexter's permission screen, the onboarding skip rules, the launch counter
 * behind the rating prompt, the notification problem dialog, the minimum version check against a
 * MockWebServer, and the backup of preferences to cache files on stop, with a restore when they
 * are found empty. Each case sets up by writing the apprater, OnboardingKey, Location and default
 * preferences directly.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.evlalor.myearthquakealertspro.R;
import com.google.ads.consent.ConsentWebView;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.earthquake.AppPreferences;
import app.earthquake.OnboardingState;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 8 to 11: what runs as the app starts and stops. */
public class StartJobTest extends AppTest {

    /**
     * One day in milliseconds, used to backdate the first launch.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void firstStartOpensConsentUntilContinue() throws Exception {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        // Until onboarding is done, the start opens PermissionConsentActivity.
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionConsentActivity.class.getName(), consent.getComponent().getClassName());

        PermissionConsentActivity screen = start(Robolectric.buildActivity(PermissionConsentActivity.class, consent));
        // The consent link opens the consent web view and passes the consent_url string as the
        // consentURL extra.
        screen.findViewById(R.id.consentLink).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConsentWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(screen.getString(R.string.consent_url), page.getStringExtra("consentURL"));
        // Continue finishes the screen and marks onboarding done.
        screen.findViewById(R.id.continueButton).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(OnboardingState.isOnboardingDone(context()));

        // consentPrompted is static and survives across activity instances, so it is reset before
        // the second start.
        setStatic(RecentFragment.class, "consentPrompted", false);
        MainActivity again = start(Robolectric.buildActivity(MainActivity.class));
        // Now the start asks for the location permissions, through Dexter's screen, instead.
        assertEquals(DexterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The second start opens only Dexter's screen and not the consent screen again.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void onboardingIsSkippedWithAGrantOrAnEarlyFirstLaunch() {
        SharedPreferences rater = context().getSharedPreferences("apprater", 0);
        // This stored first launch is early enough to skip onboarding, while the value 1000 ms
        // later below is not, so the cut-off lies between the two.
        rater.edit().putLong("date_firstlaunch", 1687952706000L).apply();
        OnboardingState.skipOnboardingIfNotNeeded(context());
        assertTrue(OnboardingState.isOnboardingDone(context()));

        // Clearing OnboardingKey undoes the previous skip, so the next check starts fresh.
        context().getSharedPreferences("OnboardingKey", 0).edit().clear().apply();
        rater.edit().putLong("date_firstlaunch", 1687952707000L).apply();
        OnboardingState.skipOnboardingIfNotNeeded(context());
        assertFalse(OnboardingState.isOnboardingDone(context()));
        // With the later launch time, granting coarse location alone is enough to skip onboarding.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        OnboardingState.skipOnboardingIfNotNeeded(context());
        assertTrue(OnboardingState.isOnboardingDone(context()));
    }

    @Test
    public void ratingPromptCountsLaunchesAndAsksOnceAfterFiveLaunchesAndFourDays() {
        OnboardingState.markOnboardingComplete(context());
        SharedPreferences rater = context().getSharedPreferences("apprater", 0);
        // With a count of 3 and a first launch five days back, the first start counts 4 and does
        // not ask. The second counts 5, past four days, and asks, which sets dontshowagain so the
        // prompt appears once.
        rater.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DAY).apply();
        start(Robolectric.buildActivity(MainActivity.class));
        assertEquals(4, rater.getLong("launch_count", 0));
        assertFalse(rater.getBoolean("dontshowagain", false));
        start(Robolectric.buildActivity(MainActivity.class));
        assertEquals(5, rater.getLong("launch_count", 0));
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void notificationProblemShowsWhenNearbyAlertsHaveNoLocation() {
        OnboardingState.markOnboardingComplete(context());
        // A push id with no location known is the state that shows the problem dialog.
        AppPreferences.setPushId(context(), "device");
        // Backdating the first launch four days lets the dialog show, after which its last-shown
        // time is recorded in apprater.
        context().getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).apply();
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.notification_problem_text), message(dialog));
        assertTrue(context().getSharedPreferences("apprater", 0).getLong("notify_problem_last_shown", 0) > 0);
    }

    @Test
    public void versionBelowTheMinimumOpensTheBlockingUpdateDialog() throws Exception {
        MockWebServer api = new MockWebServer();
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body sits between the content markers and carries no quakes, only a
                // minimumVersions map under the android key.
                return new MockResponse().setBody("<--STARTOFCONTENT-->{\"earthquakes\":[],\"minimumVersions\":"
                        + "{\"minimumVersion\":{\"android\":{\"21\":\"2\",\"99\":\"9\"}}}}<--ENDOFCONTENT-->");
            }
        });
        // The start is pointed at this server through the earthquake.api property, with the
        // trailing slash removed.
        System.setProperty("earthquake.api", api.url("/").toString().replaceAll("/$", ""));
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_required_text), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the Update button posted, which starts the store
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store;
        do {
            // Skips the screens the start opened before.
            store = shadowOf(activity).getNextStartedActivity();
        } while (store.getData() == null);
        // The first started intent that has data is the store page for the app's package.
        assertEquals("market://details?id=com.evlalor.myearthquakealertspro", store.getDataString());
        api.shutdown();
    }

    @Test
    public void preferencesBackedUpOnStopAreRestoredWhenFoundEmpty() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context());
        defaults.edit().putString("minimum_magnitude", "4.5").apply();
        context().getSharedPreferences("Location", 0).edit().putLong("Latitude", 7).apply();
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        // Pausing and then stopping the first controller writes each preferences file to the cache
        // directory as name.file, such as default.file and Location.file.
        controllers.get(0).pause().stop();
        File backup = new File(activity.getCacheDir(), "default.file");
        waitFor(() -> backup.length() > 0 && new File(activity.getCacheDir(), "Location.file").length() > 0);

        for (String name : new String[]{"apprater", "BackgroundPermission", "Location", "MainActivity", "LastSent"}) {
            // commit writes synchronously, so the files are already empty before the next start
            // checks them.
            context().getSharedPreferences(name, 0).edit().clear().commit();
        }
        defaults.edit().clear().commit();
        start(Robolectric.buildActivity(MainActivity.class));
        assertEquals("4.5", defaults.getString("minimum_magnitude", ""));
        // Both the default preference and the Location long come back from their backups.
        assertEquals(7, context().getSharedPreferences("Location", 0).getLong("Latitude", 0));
    }
}
