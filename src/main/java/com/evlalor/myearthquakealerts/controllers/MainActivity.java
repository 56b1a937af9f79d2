/*
 * Acts as the launcher: it puts the recent-quakes fragment in its container, swaps in search from
 * the menu, and runs the start-up jobs (preference restore, onboarding check, rating prompt, push
 * registration). It registers with the LocationProvider singleton in onCreate, removes itself in
 * onDestroy, and forwards each fix to LocationManager. A back-stack listener keeps currentFragment
 * in step with the container, and valid preferences are backed up on every stop.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evlalor.myearthquakealertspro.R;

import app.earthquake.AppRater;
import app.earthquake.LocationManager;
import app.earthquake.LocationProvider;
import app.earthquake.OnboardingState;
import app.earthquake.PrefsBackup;
import app.earthquake.PrefsHooks;
import app.earthquake.PushRegistrar;

/**
 * The launcher. It hosts the recent and search fragments, sets the start-up jobs going and hands
 * device locations to LocationManager.
 */
public class MainActivity extends AppCompatActivity implements LocationProvider.OnLocationListener {

    /**
     * 0 while the recent page is shown, 1 for search. Each fragment sets it when resumed.
     */
    public static int currentPage;
    /**
     * The fragment on screen.
     */
    public Fragment currentFragment;
    /**
     * A quake id to open, from the launch intent's "earthquakeId" extra; "" when none.
     */
    private String pendingEarthquakeId = "";

    public String getPendingEarthquakeId() {
        return pendingEarthquakeId;
    }

    public void setPendingEarthquakeId(String id) {
        pendingEarthquakeId = id;
    }

    /**
     * Called just before an interstitial alert is shown. The ad service never has one ready, so
     * nothing needs preparing and the body is empty, like the PrefsHooks hooks.
     */
    public void prepareAlert() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which re-creates any saved fragments, so those fragments
        // already read the restored preferences.
        PrefsBackup.restoreInvalidPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String earthquakeId = getIntent().getStringExtra("earthquakeId");
        // A missing extra leaves the field at "", the no-id value.
        if (earthquakeId != null) {
            pendingEarthquakeId = earthquakeId;
        }
        // After a pop, the fragment in R.id.container changes without a transaction from this
        // class, so the listener reads it again to keep currentFragment accurate.
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> currentFragment = getSupportFragmentManager().findFragmentById(R.id.container));
        // On re-creation, the fragment manager has already restored the old fragment. Adding
        // RecentFragment again would stack a second one in the container.
        if (savedInstanceState == null) {
            currentFragment = new RecentFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }

        OnboardingState.skipOnboardingIfNotNeeded(this);
        AppRater.showRatingPromptIfNeeded(this);
        PushRegistrar.register(this);
        LocationProvider.getInstance().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are asked once a process; later resumes only refresh the location.
        LocationProvider.getInstance().requestLocation(this);
        // setOnboardingShown runs only once onboarding is finished, so a resume during onboarding
        // leaves the flag unset.
        if (OnboardingState.isOnboardingDone(this)) {
            OnboardingState.setOnboardingShown();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PrefsHooks.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PrefsHooks.onStop(this);
        // Runs after PrefsHooks.onStop on every stop, and pairs with the restore at the start of
        // onCreate.
        PrefsBackup.backupValidPreferences(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addListener in onCreate, so the singleton stops calling this destroyed
        // activity.
        LocationProvider.getInstance().removeListener(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // LocationProvider tells the ListenerRegistry itself.
        LocationManager.getInstance().updateLocation(this, location, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            currentFragment = new SearchFragment();
            // The search fragment goes on the back stack, so back or Up pops it and shows the
            // recent fragment again.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment)
                    .addToBackStack(null).commit();
            return true;
        } else if (id == android.R.id.home) {
            // The back-stack listener from onCreate updates currentFragment once this pop
            // completes.
            getSupportFragmentManager().popBackStack();
            return true;
        } else if (id == R.id.action_change_location) {
            startActivity(new Intent(this, ChangeLocationActivity.class));
            return true;
        }
        // action_sort is left to SearchFragment's menu provider.
        return super.onOptionsItemSelected(item);
    }
}
