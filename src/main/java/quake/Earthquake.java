/*
 * Holds one earthquake record and builds lists of them from a JSON feed. parseList reads the
 * top-level object and runs an app version check that can set static flags and post a
 * non-cancelable update dialog. It then picks a reference location and calls parse for each entry.
 * parse fills the fields, maps the continent name to a region, parses both timestamps as UTC and,
 * given a location, stores the distance to it in metres. While parsing, parseList raises the
 * shared EarthquakeApi.latestNearbyQuakeTime for recent strong quakes close to that location.
 */
package quake;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.myearthquakealertspro.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.earthquake.AppPreferences;
import app.earthquake.EarthquakeApi;
import app.earthquake.LocationManager;

public class Earthquake implements Serializable {

    /**
     * Set once the feed's recommended version code for this device exceeds the installed app's.
     * Nothing in this class clears it, so it stays true for the rest of the process.
     */
    private static boolean updateRequired = false;
    /**
     * Static guard so the required-update dialog is posted at most once per process, however many
     * times parseList runs.
     */
    private static boolean updateDialogShown = false;

    public static boolean isUpdateRequired() {
        return updateRequired;
    }

    private String id;
    private String magType;
    private String nst;
    private String gap;
    private String dmin;
    private String rms;
    private String net;
    private String location;
    private String place;
    private String type;
    private String country;
    private String state;
    private String shakemapUrl;
    private double latitude;
    private double longitude;
    private double depth;
    private double magnitude;
    /**
     * Metres from the reference location given to parse. It stays 0 when no location was known,
     * and parseList treats 0 as an unknown distance.
     */
    private double distance;
    /**
     * Region taken from the feed's continent name. Any unrecognised name maps to AFRICA.
     */
    private AppPreferences.Region continent;
    private Date time;
    private Date updated;

    /**
     * Returns null when either timestamp is missing or not in the expected form, or when any other
     * exception is thrown. Missing numeric fields come through optDouble as NaN, and missing text
     * fields come through as empty strings.
     */
    public static Earthquake parse(JSONObject obj, Location loc) {
        try {
            Earthquake quake = new Earthquake();
            quake.setId(obj.optString("id"));
            quake.setLatitude(obj.optDouble("latitude"));
            quake.setLongitude(obj.optDouble("longitude"));
            quake.setDepth(obj.optDouble("depth"));
            quake.setMagnitude(obj.optDouble("mag"));
            quake.setMagType(obj.optString("magType"));
            quake.setNst(obj.optString("nst"));
            quake.setGap(obj.optString("gap"));
            quake.setDmin(obj.optString("dmin"));
            quake.setRms(obj.optString("rms"));
            quake.setNet(obj.optString("net"));
            quake.setLocation(obj.optString("location"));
            quake.setPlace(obj.optString("place"));
            quake.setType(obj.optString("type"));
            quake.setCountry(obj.optString("country"));
            quake.setState(obj.optString("state"));
            quake.setShakemapUrl(obj.optString("shakemapURL"));
            String continent = obj.optString("continent");
            if (continent != null) {
                if (continent.equals("North America")) {
                    quake.setContinent(AppPreferences.Region.NORTH_AMERICA);
                } else if (continent.equals("South America")) {
                    quake.setContinent(AppPreferences.Region.SOUTH_AMERICA);
                } else if (continent.equals("Europe")) {
                    quake.setContinent(AppPreferences.Region.EUROPE);
                } else if (continent.equals("Asia")) {
                    quake.setContinent(AppPreferences.Region.ASIA);
                } else if (continent.equals("Oceania")) {
                    quake.setContinent(AppPreferences.Region.OCEANIA);
                } else {
                    // The fallback also catches an empty continent string, so a record with no
                    // continent is placed in AFRICA.
                    quake.setContinent(AppPreferences.Region.AFRICA);
                }
            }
            // The pattern requires milliseconds and a literal Z and is read in UTC. Text without
            // milliseconds fails to parse, and the catch below then returns null.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeText = obj.optString("time");
            String updatedText = obj.optString("updated");
            Date time = formatter.parse(timeText);
            Date updated = formatter.parse(updatedText);
            if (time == null || updated == null) {
                return null;
            }
            quake.setTime(time);
            quake.setUpdated(updated);
            if (quake.getLocation() == null) {
                quake.setLocation("");
            }
            if (quake.getPlace() == null) {
                quake.setPlace("");
            }
            // With no reference location, the distance keeps its default of 0.
            if (loc != null) {
                Location quakeLocation = new Location("");
                quakeLocation.setLatitude(quake.getLatitude());
                quakeLocation.setLongitude(quake.getLongitude());
                // Location.distanceTo gives an approximate distance in metres, so a quake 150 km
                // away stores about 150000.
                quake.setDistance(quakeLocation.distanceTo(loc));
            }
            return quake;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Returns null when the text is not a JSON object or has no "earthquakes" array. A bad single
     * entry is only skipped. As side effects it runs the version check and may raise
     * EarthquakeApi.latestNearbyQuakeTime.
     */
    public static ArrayList<Earthquake> parseList(final Context context, String json) {

        final ArrayList<Earthquake> results = new ArrayList<>();

        try {

            // Get JSON data
            JSONObject jsonObj = new JSONObject(json);
            JSONArray earthquakes = jsonObj.optJSONArray("earthquakes");

            // Check if the user needs to update
            try {
                // The installed app's version code is compared against the feed values below. Any
                // failure in this block, such as a non-numeric key, skips the whole check.
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                JSONObject minimumVersions = jsonObj.optJSONObject("minimumVersions");
                int version = Build.VERSION.SDK_INT;
                int minVersion = 0;
                int recVersion = 0;
                if (minimumVersions != null) {
                    JSONObject minVersions = minimumVersions.optJSONObject("minimumVersion");
                    JSONObject recVersions = minimumVersions.optJSONObject("recommendedVersion");
                    if (minVersions != null && minVersions.optJSONObject("android") != null) {
                        // Keys of the android object are SDK levels and values are version codes.
                        // The loop keeps the highest code whose SDK level the device meets: with
                        // {21: 100, 26: 120} on SDK 24, only the first entry qualifies, giving
                        // 100.
                        JSONArray keys = minVersions.optJSONObject("android").names();
                        for (int k = 0; k < keys.length(); k++) {
                            int sdk = Integer.parseInt(keys.getString(k));
                            int code = Integer.parseInt(minVersions.optJSONObject("android").getString(keys.getString(k)));
                            if (version >= sdk && code > minVersion) {
                                minVersion = code;
                            }
                        }
                    }
                    // Same selection for the recommended version. Only this block sets
                    // updateRequired, and only when an applicable recommended code exceeds the
                    // installed one.
                    if (recVersions != null && recVersions.optJSONObject("android") != null) {
                        JSONArray keys = recVersions.optJSONObject("android").names();
                        for (int k = 0; k < keys.length(); k++) {
                            int sdk = Integer.parseInt(keys.getString(k));
                            int code = Integer.parseInt(recVersions.optJSONObject("android").getString(keys.getString(k)));
                            if (version >= sdk && code > recVersion) {
                                recVersion = code;
                            }
                        }
                        if (versionCode < recVersion) {
                            updateRequired = true;
                        }
                    }
                }
                System.err.println("MIN VERSION: " + minVersion);
                System.err.println("REC VERSION: " + recVersion);
                // The dialog is posted only when the installed version is below the minimum. The
                // flag is set as soon as the post is queued, so a dialog that later fails to show
                // is not retried.
                if (minVersion > versionCode && !updateDialogShown) {
                    // The dialog is built and shown on the main looper's thread, as UI work
                    // requires, whichever thread called parseList.
                    Handler h = new Handler(context.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Back presses and outside touches cannot dismiss the dialog. Its
                                // single button opens the app's store listing.
                                new AlertDialog.Builder(context).setTitle(R.string.update_required).setCancelable(false)
                                        .setMessage(R.string.update_required_text)
                                        .setPositiveButton(R.string.update_required_button_google_play, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String pkgName = "";
                                                try {
                                                    pkgName = context.getPackageName();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                try {
                                                    // Tries the market: scheme first and falls back to
                                                    // the store's https page when no activity handles
                                                    // it. pkgName stays empty if reading it failed.
                                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("market://details?id=" + pkgName)));
                                                } catch (ActivityNotFoundException ex) {
                                                    try {
                                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
                                                    } catch (Exception ex2) {
                                                        ex2.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    updateDialogShown = true;
                }
            } catch (Exception ex) {
                // A failed version check does not stop parsing
            }

            // Get last known location so distances can be added to the results
            Location location = null;
            // The reference location is the last known fix, or else the saved one. A custom
            // location set below replaces either.
            if (LocationManager.getInstance().getLastLocation() != null) {
                location = LocationManager.getInstance().getLastLocation();
            } else if (LocationManager.getInstance().getSavedLocation(context) != null) {
                location = LocationManager.getInstance().getSavedLocation(context);
            }

            // If there is a custom location, then change the location variable
            SavedLocation customLocation = LocationManager.getCustomLocation(context);
            if (customLocation != null) {
                // Only the coordinates are copied, and the empty provider name does not affect
                // distanceTo.
                location = new Location("");
                location.setLatitude(customLocation.getLatitude());
                location.setLongitude(customLocation.getLongitude());
            }

            // Parse quake data
            for (int j = 0; j < earthquakes.length(); j++) {
                // getJSONObject throws if an entry is not an object. Unlike a failure inside
                // parse, that exception escapes the loop, and the whole call returns null.
                JSONObject obj = earthquakes.getJSONObject(j);
                try {
                    // A null from parse drops just that entry, so the list may be shorter than the
                    // array.
                    Earthquake e = Earthquake.parse(obj, location);
                    if (e != null) {
                        results.add(e);
                        // Distance must be above 0, so quakes without a reference location never
                        // count. Each magnitude has its own radius in metres: 7+ within 600 km, 6+
                        // within 200 km, 5+ within 100 km and 4+ within 35 km. A magnitude 6.2
                        // quake 150 km away fails the first test but passes the second, so its
                        // time raises latestNearbyQuakeTime if newer. A NaN magnitude fails every
                        // test.
                        if (
                                e.getDistance() > 0 &&
                                        (
                                                (e.getDistance() < 600000 && e.getMagnitude() >= 7) ||
                                                        (e.getDistance() < 200000 && e.getMagnitude() >= 6) ||
                                                        (e.getDistance() < 100000 && e.getMagnitude() >= 5) ||
                                                        (e.getDistance() < 35000 && e.getMagnitude() >= 4)
                                        ) &&
                                        e.getTime().getTime() > EarthquakeApi.latestNearbyQuakeTime) {
                            // The value only ever moves forward, so it ends as the newest
                            // qualifying quake time across all calls.
                            EarthquakeApi.latestNearbyQuakeTime = e.getTime().getTime();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Return
            return results;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If get here, then error
        return null;

    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }

    public void setMagType(String magType) {
        this.magType = magType;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public void setNst(String nst) {
        this.nst = nst;
    }

    public void setRms(String rms) {
        this.rms = rms;
    }

    public void setShakemapUrl(String shakemapUrl) {
        this.shakemapUrl = shakemapUrl;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public AppPreferences.Region getContinent() {
        return continent;
    }

    public String getCountry() {
        return country;
    }

    public double getDepth() {
        return depth;
    }

    public double getDistance() {
        return distance;
    }

    public String getId() {
        return id;
    }

    public String getPlace() {
        return place;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocation() {
        return location;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getMagnitude() {
        return magnitude;
    }

    public String getMagType() {
        return magType;
    }

    public String getShakemapUrl() {
        return shakemapUrl;
    }

    public String getState() {
        return state;
    }

    /**
     * parse returns a quake only after setting this, so it is non-null for any quake parse
     * returns.
     */
    public Date getTime() {
        return time;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setContinent(AppPreferences.Region r) {

        this.continent = r;

    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDepth(double depth) {

        this.depth = depth;

    }

    public void setDistance(double distance) {

        this.distance = distance;

    }

    public void setDmin(String dmin) {
        this.dmin = dmin;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setGap(String gap) {
        this.gap = gap;
    }
}
