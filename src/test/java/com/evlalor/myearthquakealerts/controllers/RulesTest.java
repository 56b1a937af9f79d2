/*
 * Exercises the rules under the screens one at a time, mostly without running a full screen flow.
 * The cases cover the bounds on custom locations, how marker titles and descriptions are shortened
 * and converted from kilometres, how list rows truncate and state an age, the server clock offset,
 * listener registry order and the user id. Quakes come from a local helper that sets only an id,
 * texts, a magnitude and an age relative to now, so every time-based text is computed against the
 * current clock.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.myearthquakealertspro.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.earthquake.Clock;
import app.earthquake.ListenerRegistry;
import app.earthquake.LocationManager;
import app.earthquake.UserIdentity;
import app.ui.EarthquakeListAdapter;
import quake.Earthquake;
import quake.SavedLocation;

/** The rules under the screens: custom location bounds, marker and row texts, clock, helpers. */
public class RulesTest extends AppTest {

    /**
     * Builds a quake that happened ageMillis before now, with its updated time set to that same
     * instant.
     */
    private static Earthquake quake(String id, String location, String place, double magnitude, long ageMillis) {
        Earthquake quake = new Earthquake();
        quake.setId(id);
        quake.setLocation(location);
        quake.setPlace(place);
        quake.setMagnitude(magnitude);
        quake.setTime(new Date(System.currentTimeMillis() - ageMillis));
        quake.setUpdated(quake.getTime());
        return quake;
    }

    @Test
    public void customLocationOutsideTheBoundsOrOnZeroReadsAsNone() {
        // The point -45.5, 170.25 lies inside both ranges, so it is read back. It was saved
        // without a name, and the name reads as an empty string.
        LocationManager.saveCustomLocation(context(), location(-45.5, 170.25));
        SavedLocation saved = LocationManager.getCustomLocation(context());
        assertEquals(-45.5, saved.getLatitude(), 0);
        assertEquals("", saved.getName());
        // Latitude 91 is past 90 and longitude -181 is past -180, so each reads back as null.
        // Latitude 0 also reads as none even though it is in range.
        LocationManager.saveCustomLocation(context(), location(91, 10));
        assertNull(LocationManager.getCustomLocation(context()));
        LocationManager.saveCustomLocation(context(), location(10, -181));
        assertNull(LocationManager.getCustomLocation(context()));
        LocationManager.saveCustomLocation(context(), location(0, 10));
        assertNull(LocationManager.getCustomLocation(context()));
        LocationManager.saveCustomLocation(context(), location(10, 10));
        // Saving null after a valid location clears it rather than keeping the earlier one.
        LocationManager.saveCustomLocation(context(), null);
        assertNull(LocationManager.getCustomLocation(context()));
    }

    @Test
    public void markerTitlesAreCutAtThirtyTwoAndKilometresBecomeMiles() {
        RecentFragment fragment = new RecentFragment();
        // The fragment is built by hand and given a running activity. Calling run directly
        // executes the marker building synchronously on this thread.
        fragment.activity = start(Robolectric.buildActivity(MainActivity.class));
        ArrayList<Earthquake> quakes = new ArrayList<>(Arrays.asList(
                quake("cut", "Kepulauan Talaud Regency, North Sulawesi, Indonesia", "", 4.5, 0),
                quake("first-last", "Off the coast of Oaxaca, Pinotepa Nacional, Mexico", "", 4.5, 0),
                quake("two", "Somewhere rather long in the hills, Chile", "", 4.5, 0),
                quake("miles", "10km N of Town", "1.7km S of Village", 4.5, 0)));
        new MarkerBuilder(new LoadStarter(new QuakeLoader(fragment, true)), quakes).run();

        // Comma parts are joined first and last when they fit in 32 characters: "Off the coast of
        // Oaxaca" plus ", Mexico" is 23 + 2 + 6 = 31. Otherwise only the first part stays: 24 + 2
        // + 9 = 35 for Talaud. A first part is kept whole even past 32, as the 34-character hills
        // part shows. The magnitude follows in two decimals.
        assertEquals("Kepulauan Talaud Regency (4.50)", fragment.markersById.get("cut").getTitle());
        assertEquals("Off the coast of Oaxaca, Mexico (4.50)", fragment.markersById.get("first-last").getTitle());
        assertEquals("Somewhere rather long in the hills (4.50)", fragment.markersById.get("two").getTitle());
        // Kilometres become whole miles. 10 km is about 6.2 miles and shows 6; 1.7 km is about
        // 1.06 and shows 1, with the singular "mile".
        assertEquals("6 miles N of Town (4.50)", fragment.markersById.get("miles").getTitle());
        assertTrue(fragment.markersById.get("miles").getDescription().endsWith(": 1 mile S of Village"));
        // An empty place takes the location's text.
        assertTrue(fragment.markersById.get("cut").getDescription().endsWith(": Kepulauan Talaud Regency, North Sulawesi, Indonesia"));
    }

    @Test
    public void listRowsTruncateByWidthAndSayHowLongAgo() {
        // The activity is only a context here; the adapter is built directly over five quakes of
        // chosen ages.
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        long minute = 60000;
        Earthquake old = quake("e", "Town", "Region", 5.2, 2 * 24 * 60 * minute);
        List<Earthquake> quakes = Arrays.asList(
                quake("a", "Ridgecrest, CA, United States, North America", "Southern California, USA", 2.4, 1000),
                quake("b", "Northern Territory, NT", "", 3, 5 * 1000),
                quake("c", "", "Mid-Atlantic Ridge", 3, 61 * 1000),
                quake("d", "Town", "Region", 3, 125 * minute),
                old);
        EarthquakeListAdapter adapter = new EarthquakeListAdapter(activity, new ArrayList<>(quakes));
        ListView parent = new ListView(activity);
        // A long location keeps its leading comma parts, an empty place repeats the location, and
        // an empty location takes the place. Ages drop any remainder: 61 seconds shows "1 min" and
        // 125 minutes shows "2 hrs". The plural appears from 5 secs on, and at two days the age
        // becomes a "MMM d" date.
        String[][] expected = {
                {"Ridgecrest, CA", "Southern California", "1 sec ago"},
                {"Northern Territory, NT", "Northern Territory, NT", "5 secs ago"},
                {"Mid-Atlantic Ridge", "Mid-Atlantic Ridge", "1 min ago"},
                {"Town", "Region", "2 hrs ago"},
                {"Town", "Region", new SimpleDateFormat("MMM d").format(old.getTime())}};
        // The default 320 dp wide screen leaves 12 title and 15 place characters.
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, parent);
            assertEquals(expected[i][0], text(row, R.id.title));
            assertEquals(expected[i][1], text(row, R.id.subtitle));
            assertEquals(expected[i][2], text(row, R.id.hoursAway));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void clockKeepsTheServerOffset() {
        // setServerTime takes seconds. One hour ahead gives an offset of 3600000 ms, checked
        // within 1500 ms because dividing by 1000 drops up to 999 ms and the two clock reads
        // happen at different moments.
        Clock.setServerTime(System.currentTimeMillis() / 1000 + 3600);
        assertEquals(3600000, Clock.currentTimeMillis() - System.currentTimeMillis(), 1500);
    }

    @Test
    public void registryCallsEachListenerOnceAndPastAFailingOne() {
        List<String> calls = new ArrayList<>();
        ListenerRegistry.Listener failing = () -> {
            throw new IllegalStateException("listener failed");
        };
        ListenerRegistry.Listener counting = () -> calls.add("called");
        ListenerRegistry.Listener removed = () -> calls.add("removed");
        // The one-element array lets the lambda refer to itself, so it can remove itself while it
        // is being called.
        ListenerRegistry.Listener[] leaving = new ListenerRegistry.Listener[1];
        leaving[0] = () -> {
            calls.add("leaving");
            ListenerRegistry.removeListener(leaving[0]);
        };
        ListenerRegistry.addListener(failing);
        ListenerRegistry.addListener(leaving[0]);
        ListenerRegistry.addListener(counting);
        ListenerRegistry.addListener(counting);
        ListenerRegistry.addListener(removed);
        // The setup: failing throws, counting is added twice, and removed is added and then
        // removed before any notification.
        ListenerRegistry.removeListener(removed);
        // The exception from failing does not stop the others. The duplicate add of counting
        // yields one call, and removed never runs.
        ListenerRegistry.notifyListeners();
        // A listener leaving during its own call does not cost the next one its call.
        assertEquals(List.of("leaving", "called"), calls);
        // On the second pass only counting adds a call, because leaving removed itself during the
        // first pass.
        ListenerRegistry.notifyListeners();
        assertEquals(List.of("leaving", "called", "called"), calls);
    }

    @Test
    public void userIdIsMadeOnceWithItsPrefix() {
        String id = UserIdentity.getUserId(context());
        // The id is the prefix followed by 36 uppercase hex-and-dash characters, the length of a
        // UUID string. A second call returns the same id.
        assertTrue(id.matches("MEAA-[0-9A-F-]{36}"));
        assertEquals(id, UserIdentity.getUserId(context()));
    }
}
