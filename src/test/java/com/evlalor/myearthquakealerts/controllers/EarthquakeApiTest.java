/*
 * Tests EarthquakeApi and Earthquake parsing against local MockWebServer instances. Cases cover
 * fallback from the primary to the backup server, reading only the marked content, the extra day
 * requested on each side of a search, strict time parsing, version-band selection, and tracking
 * the newest strong quake near a saved location. Each test points earthquake.api at its own
 * server, and AppTest's setup points it back at the shared ApiServer afterwards.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.earthquake.EarthquakeApi;
import app.earthquake.LocationManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import quake.Earthquake;

/** The rules the fetches and the quake parsing rest on. */
public class EarthquakeApiTest extends AppTest {

    private static String quake(String id, double lat, double lng, double mag, String time) {
        // Builds one quake's JSON with fixed text fields and the same string for time and updated,
        // so tests vary only the id, position, magnitude and time.
        return "{\"id\":\"" + id + "\",\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"mag\":" + mag
                + ",\"location\":\"x\",\"place\":\"y\",\"continent\":\"Asia\",\"time\":\"" + time
                + "\",\"updated\":\"" + time + "\"}";
    }

    private static String base(MockWebServer server) {
        return server.url("").toString().replaceAll("/$", "");
    }

    @Test
    public void failingPrimaryFallsBackToTheBackupAndBothFailingGiveNull() throws Exception {
        MockWebServer primary = new MockWebServer();
        primary.enqueue(new MockResponse().setResponseCode(500));
        System.setProperty("earthquake.api", base(primary));
        ArrayList<Earthquake> quakes = EarthquakeApi.fetchRecentEarthquakes(context(), false);
        // The 500 sends the request on to earthquake.backup, which is still the shared ApiServer;
        // its data gives 19 recent quakes.
        assertEquals(19, quakes.size());
        assertTrue(EarthquakeApi.isUsingFallbackServer());
        assertEquals("/app-apis/earthquakes/get-recent.php?h=24", primary.takeRequest().getPath());

        primary.shutdown();
        // With the primary shut down and the backup pointed at it too, both calls fail and each
        // returns null.
        System.setProperty("earthquake.backup", base(primary));
        assertNull(EarthquakeApi.fetchRecentEarthquakes(context(), false));
        assertNull(EarthquakeApi.searchEarthquakes(context(), Calendar.getInstance().getTime(),
                Calendar.getInstance().getTime(), "0", 0, false));
    }

    @Test
    public void contentIsReadBetweenTheMarkers() throws Exception {
        MockWebServer primary = new MockWebServer();
        // The text before the start marker and after the end marker is not JSON, so parsing one
        // quake shows that only the part between the markers is read.
        primary.enqueue(new MockResponse().setBody("notice<--STARTOFCONTENT-->{\"earthquakes\":["
                + quake("a", 1, 2, 3, "2026-03-10T12:00:00.000Z") + "]}<--ENDOFCONTENT-->trailer"));
        System.setProperty("earthquake.api", base(primary));
        ArrayList<Earthquake> quakes = EarthquakeApi.fetchRecentEarthquakes(context(), false);
        assertEquals(1, quakes.size());
        assertFalse(EarthquakeApi.isUsingFallbackServer());
        primary.shutdown();
    }

    @Test
    public void searchAsksOneDayMoreEachSideAndKeepsTheInclusiveRange() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("time_type", true).apply();
        MockWebServer primary = new MockWebServer();
        primary.enqueue(new MockResponse().setBody("{\"earthquakes\":["
                + quake("before", 1, 2, 3, "2026-03-09T12:00:00.000Z") + ","
                + quake("first", 1, 2, 3, "2026-03-10T00:00:00.000Z") + ","
                + quake("last", 1, 2, 3, "2026-03-12T23:59:59.000Z") + ","
                + quake("after", 1, 2, 3, "2026-03-13T00:00:01.000Z") + "]}"));
        System.setProperty("earthquake.api", base(primary));
        Calendar from = Calendar.getInstance();
        // Calendar.set keeps the current seconds and milliseconds, which does not matter because
        // the request sends days only.
        from.set(2026, Calendar.MARCH, 10, 12, 0);
        Calendar to = Calendar.getInstance();
        to.set(2026, Calendar.MARCH, 12, 12, 0);
        ArrayList<Earthquake> found = EarthquakeApi.searchEarthquakes(context(), from.getTime(), to.getTime(), "US-CA", 3, false);
        // The request widens to 9–13 March, but results are cut back to 10 March 00:00 through 12
        // March 23:59:59 in UTC (time_type is on). So "before" and "after", one second past
        // midnight, are dropped.
        assertEquals(2, found.size());
        assertEquals("first", found.get(0).getId());
        assertEquals("last", found.get(1).getId());
        RecordedRequest request = primary.takeRequest();
        // The search is sent as a form body with the dates as yyyy-MM-dd, the region code and the
        // minimum magnitude.
        assertEquals("dateFrom=2026-03-09&dateTo=2026-03-13&region=US-CA&magnitude=3", request.getBody().readUtf8());
        primary.shutdown();
    }

    @Test
    public void timeWithoutMillisecondsDropsTheQuake() throws Exception {
        // A time without .SSS milliseconds makes parse return null. With .250, the time is read as
        // UTC, so hour 12 and 250 ms survive.
        assertNull(Earthquake.parse(new JSONObject(quake("a", 1, 2, 3, "2026-03-10T12:00:00Z")), null));
        Earthquake parsed = Earthquake.parse(new JSONObject(quake("a", 1, 2, 3, "2026-03-10T12:00:00.250Z")), null);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(parsed.getTime());
        assertEquals(12, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(250, utc.get(Calendar.MILLISECOND));
    }

    @Test
    public void versionBandsUseTheHighestCodeForTheDeviceSdk() {
        ArrayList<Earthquake> quakes = Earthquake.parseList(context(), "{\"earthquakes\":[],\"minimumVersions\":{"
                + "\"minimumVersion\":{\"android\":{\"21\":\"1\",\"99\":\"9\"}},"
                + "\"recommendedVersion\":{\"android\":{\"21\":\"2\"}}}}");
        // An always-true condition idles the main looper once, so any dialog posted by parseList
        // would already exist before the assert.
        waitFor(() -> true);
        assertEquals(0, quakes.size());
        // The SDK 99 minimum is not this device's, so no dialog; the recommended 2 is above 1.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Earthquake.isUpdateRequired());
    }

    @Test
    public void nearbyStrongQuakesMoveTheServerTimestampForwardOnly() {
        // The saved custom location at 10, 10 is the point distances are measured from.
        LocationManager.saveCustomLocation(context(), location(10, 10));
        // One degree of latitude is about 111 km: these are about 150 km away.
        ArrayList<Earthquake> quakes = Earthquake.parseList(context(), "{\"earthquakes\":["
                + quake("m55", 11.35, 10, 5.5, "2026-03-12T00:00:00.000Z") + ","
                + quake("m61", 11.35, 10, 6.1, "2026-03-10T00:00:00.000Z") + ","
                + quake("m7old", 11.35, 10, 7.2, "2026-03-09T00:00:00.000Z") + ","
                + quake("m41", 10.2, 10, 4.1, "2026-03-11T00:00:00.000Z") + "]}");
        // Distances are in metres: 1.35 degrees × 111 km ≈ 150 km, within ±1 km. m55 is the newest
        // quake but is not picked, and the field starts from 0 after resetStatics.
        assertEquals(150000, quakes.get(0).getDistance(), 1000);
        // The M4.1 is 22 km away, inside its 35 km band, and the newest that qualifies.
        assertEquals(quakes.get(3).getTime().getTime(), EarthquakeApi.latestNearbyQuakeTime);
    }
}
