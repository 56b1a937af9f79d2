/*
 * Drives the recent quakes screen against the test server's data. MainActivity starts with
 * RecentFragment as its current fragment, and that fragment fills both a ListView and the map's
 * cluster manager from the same loaded quakes. The tests read fragment fields directly and wait
 * for loading to finish before they check counts, row texts, camera framing and the detail screen
 * opened from a row or a marker. The last case swaps in an AlertScheduler that always allows an
 * alert and shifts the Clock, so a tap is held until the alert's screen closes.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.evlalor.myearthquakealertspro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import app.earthquake.AlertScheduler;
import app.earthquake.Clock;
import app.earthquake.LocationManager;
import quake.Earthquake;
import quake.SavedLocation;

/** Jobs 1 and 2: the recent quakes screen and the detail screen it opens. */
public class RecentJobTest extends AppTest {

    /**
     * Returns only once the fragment has visible quakes, a cluster manager and at least one placed
     * marker. Loading and map setup finish at different times, so waiting on all three lets
     * callers inspect both the list and the markers.
     */
    private MainActivity startLoaded() {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        RecentFragment fragment = (RecentFragment) activity.currentFragment;
        waitFor(() -> fragment.visibleQuakes.size() > 0 && fragment.clusterManager != null
                && !fragment.clusterManager.getMarkerManager().getMarkers().isEmpty());
        return activity;
    }

    @Test
    public void startShowsRecentQuakesInTableAndMap() {
        MainActivity activity = startLoaded();
        RecentFragment fragment = (RecentFragment) activity.currentFragment;
        ListView list = activity.findViewById(R.id.list);

        // The server has 19 quakes in the last 24 hours; newest first, as the default sort.
        assertEquals(19, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for position 0, the newest
        // quake.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("7 miles NE of Ridgecrest, CA", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The magnitude is shown with two decimals, so 2.4 reads as "2.40".
        assertEquals("2.40", ((TextView) row.findViewById(R.id.mag)).getText().toString());
        assertEquals("7 mins ago", ((TextView) row.findViewById(R.id.hoursAway)).getText().toString());
        // Quakes near Australia and New Zealand keep every quake a single marker.
        assertEquals(19, fragment.clusterManager.getMarkerManager().getMarkers().size());
        assertEquals(View.GONE, activity.findViewById(R.id.noResults).getVisibility());
    }

    @Test
    public void filtersHidingEveryQuakeShowNoResults() {
        // The preference is written before the start, so the first load applies it. A minimum of 9
        // filters out every quake in the server data.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("minimum_magnitude", "9").apply();
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        // The test waits on noResults rather than using startLoaded, whose marker condition could
        // never hold with nothing to show.
        waitFor(() -> activity.findViewById(R.id.noResults).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void customLocationFramesTheCameraWithHomeMarkerAndFaultLines() throws Exception {
        SavedLocation home = location(34.05, -118.24);
        home.setName("Los Angeles");
        LocationManager.saveCustomLocation(context(), home);
        // The custom home location and the fault-line preference are both saved before the start,
        // so the first map setup sees them.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("show_fault_lines", true).apply();
        MainActivity activity = startLoaded();
        RecentFragment fragment = (RecentFragment) activity.currentFragment;
        GoogleMap[] map = new GoogleMap[1];
        // A lambda cannot assign a local variable, so the asynchronously delivered map is captured
        // in a one-element array.
        fragment.mapView.getMapAsync(googleMap -> map[0] = googleMap);
        // Framing Los Angeles and Ridgecrest, the nearest quake, zooms in from the whole world.
        waitFor(() -> map[0] != null && map[0].getZoom() > 5);
        assertTrue(fragment.cameraMoved);
        // userMarker and faultLinesOverlay are not visible to the test and are read reflectively
        // through field.
        assertEquals("Los Angeles", ((Marker) field(fragment, "userMarker")).getTitle());
        assertNotNull(field(fragment, "faultLinesOverlay"));
    }

    @Test
    public void rowAndMarkerOpenTheDetailScreen() {
        MainActivity activity = startLoaded();
        RecentFragment fragment = (RecentFragment) activity.currentFragment;
        ListView list = activity.findViewById(R.id.list);

        // Position 1 with id 1 clicks the second row. A null view still reaches the list's item
        // click listener, which starts the detail screen with the quake as a serializable extra.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Earthquake quake = (Earthquake) intent.getSerializableExtra("com.example.myearthquakealerts.controllers.earthquake");
        assertEquals("nc0002", quake.getId());

        // Each marker's tag holds its quake's id, which is how the marker click is matched against
        // the quake carried in the extra.
        Marker marker = new ArrayList<>(fragment.clusterManager.getMarkerManager().getMarkers()).get(2);
        assertTrue(fragment.clusterManager.onMarkerClick(marker));
        Intent fromMarker = shadowOf(activity).getNextStartedActivity();
        assertEquals(marker.getTag(), ((Earthquake) fromMarker.getSerializableExtra(
                "com.example.myearthquakealerts.controllers.earthquake")).getId());

        // The detail screen runs on the exact intent the row click produced, so it shows quake
        // nc0002.
        EarthquakeActivity details = start(Robolectric.buildActivity(EarthquakeActivity.class, intent));
        assertEquals("3km E of Berkeley, CA", text(details, R.id.location));
        assertEquals("Northern California", text(details, R.id.place));
        assertEquals("Magnitude 3.10 md", text(details, R.id.magnitude));
        assertEquals("Depth: 3.8 mi", text(details, R.id.depth));
        assertEquals("Coordinates: 37.870, -122.235", text(details, R.id.coordinates));
        // No location is known, so no distance.
        assertEquals("", text(details, R.id.distance));
        // The home item finishes only the detail screen; the main activity underneath stays alive.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertTrue(details.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void quakeTappedWhileAnAlertShowsOpensWhenTheAlertCloses() throws Exception {
        LocationManager.saveCustomLocation(context(), location(34.05, -118.24));
        // Replacing the static singleton makes canShow return true for any activity, with or
        // without an interstitial, so the alert path is always taken.
        setStatic(AlertScheduler.class, "instance", new AlertScheduler() {
            @Override
            public boolean canShow(Activity activity, boolean interstitial) {
                return true;
            }
        });
        MainActivity activity = startLoaded();
        // The newest quake is more than three hours old by the clock, so an alert comes first.
        setStatic(Clock.class, "offsetMillis", 4 * 3600000L);
        // Clearing removes the intents startLoaded produced, so the null check below refers only
        // to the tap.
        shadowOf(activity).clearNextStartedActivities();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 1, 1);
        // Nothing starts on the tap, because the detail screen is held while the alert shows.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The alert's screen covers the app and closes again.
        controllers.get(0).pause().resume();
        // Resuming releases the held tap, and the detail screen opens for the same quake the row
        // click picked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("nc0002", ((Earthquake) intent.getSerializableExtra(
                "com.example.myearthquakealerts.controllers.earthquake")).getId());
    }

    /**
     * Reads a TextView's text by id. It is static and package-visible, so other tests in this
     * package can reuse it.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
