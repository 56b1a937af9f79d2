/*
 * Tests the change-location screen end to end. A typed place name is looked up and saved with
 * Done, a long press on the map names the point after the nearest place, an unknown name shows an
 * error, and Done before a name is known asks the user to wait.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.myearthquakealertspro.R;
import com.google.android.gms.maps.MapView;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.earthquake.LocationManager;
import quake.SavedLocation;

/** Job 4: choosing a custom location by name or on the map. */
public class ChangeLocationJobTest extends AppTest {

    private ChangeLocationActivity activity;

    private void open() {
        activity = start(Robolectric.buildActivity(ChangeLocationActivity.class));
    }

    private void typePlace(String name) {
        PlacesAutocompleteTextView field = activity.findViewById(R.id.places_autocomplete);
        field.setText(name);
        // Sends the soft keyboard's search action, which starts the lookup.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void longPressMapAt(float x, float y) {
        MapView map = activity.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so idling one second passes the long-press timeout with the
        // finger still down.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void nameLookupAndLongPressSaveTheCustomLocation() {
        open();
        typePlace("Dublin");
        // The lookup result arrives later, so the test polls until both the location and its
        // marker are set.
        waitFor(() -> activity.customLocation != null && activity.marker != null);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertTrue(activity.isFinishing());
        SavedLocation saved = LocationManager.getCustomLocation(context());
        assertEquals("Dublin", saved.getName());
        assertEquals(53.3498, saved.getLatitude(), 0.0001);

        // The map opens on the saved place; a long press beside it names the point after the
        // nearest place.
        open();
        MapView map = activity.findViewById(R.id.map);
        // The map opens centred on Dublin, so a point 40 px right of centre lies east of it. That
        // is why the saved longitude must exceed -6.2603.
        longPressMapAt(map.getWidth() / 2f + 40, map.getHeight() / 2f);
        waitFor(() -> "Dublin, County Dublin".equals(activity.customLocation.getName()));
        assertEquals("Dublin, County Dublin", activity.marker.getTitle());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        saved = LocationManager.getCustomLocation(context());
        assertEquals("Dublin, County Dublin", saved.getName());
        assertTrue(saved.getLongitude() > -6.2603);
    }

    @Test
    public void unknownPlaceShowsErrorAndKeepsTheLocation() {
        open();
        typePlace("Atlantis");
        // The error dialog appears only after the lookup fails, so the test polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.unable_to_download_location), message(dialog));
        assertNull(activity.customLocation);
    }

    @Test
    public void doneBeforeTheNameAsksToWaitAndUpLeavesWithoutSaving() {
        open();
        // A location with coordinates but no name, as if the place lookup had not returned yet.
        activity.customLocation = location(10, 20);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.attempting_to_locate_location), message(dialog));
        assertFalse(activity.isFinishing());

        // Up finishes the activity without saving, so no custom location is stored.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertNull(LocationManager.getCustomLocation(context()));
    }
}
