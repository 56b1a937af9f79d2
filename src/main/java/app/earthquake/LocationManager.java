/*
 * Stores and reads device and user-chosen coordinates in SharedPreferences and, from a new device
 * fix, works out the user's country, US state and region. The "Location" file holds the last
 * device fix as raw double bits and the custom location as floats, while "SentLocation" holds a
 * separate fix written by saveSentLocation. updateLocation is the main entry: it records the fix,
 * starts a background geocoder lookup while no country is set, triggers a notification update on
 * another thread and can notify listeners. getCustomLocation first runs a one-time migration from
 * a serialized file, then reads the custom fields.
 */
package app.earthquake;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.evlalor.myearthquakealerts.controllers.RegionNames;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Locale;

import quake.SavedLocation;

public class LocationManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LocationManager instance;
    /**
     * Last fix passed to updateLocation, held in memory only; null until the first update.
     */
    private Location lastLocation;

    protected LocationManager() {
    }
    /**
     * Returns null when no valid custom location is stored.
     */
    public static SavedLocation getCustomLocation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        try {
            // The migration flag is written before the file is read, so the migration is tried at
            // most once even if reading fails. A missing or unreadable file ends in the silent
            // outer catch, and the stored fields are still read below.
            if (!sharedPreferences.getBoolean("hasMigratedCustom", false)) {
                sharedPreferences.edit().putBoolean("hasMigratedCustom", true).apply();
                SavedLocation migratedLocation;
                try (FileInputStream fileInputStream = context.openFileInput("CustomLocation");
                     ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                    migratedLocation = (SavedLocation)objectInputStream.readObject();
                }
                // Same range test as below: latitude in [-90, 90], longitude in [-180, 180], and
                // neither exactly 0. That rejects a cleared location written as 0,0, and also any
                // point lying exactly on the equator or the prime meridian.
                if (migratedLocation.getLatitude() >= -90.0D && migratedLocation.getLatitude() <= 90.0D && migratedLocation.getLongitude() >= -180.0D && migratedLocation.getLongitude() <= 180.0D && migratedLocation.getLatitude() != 0.0D && migratedLocation.getLongitude() != 0.0D)
                    try {
                        saveCustomLocation(context, migratedLocation);
                        System.err.println("Migrated custom location.");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
            }
        } catch (Exception exception) {}
        // The -999 defaults fall outside the valid range, so missing keys lead to null.
        float latitude = sharedPreferences.getFloat("customLatitude", -999.0F);
        float longitude = sharedPreferences.getFloat("customLongitude", -999.0F);
        String name = sharedPreferences.getString("customName", "");
        // The address is kept under the key "timezone", the same key saveCustomLocation writes it
        // to.
        String address = sharedPreferences.getString("timezone", "");
        if (latitude >= -90.0F && latitude <= 90.0F && longitude >= -180.0F && longitude <= 180.0F && latitude != 0.0F && longitude != 0.0F) {
            SavedLocation savedLocation = new SavedLocation();
            savedLocation.setName(name);
            savedLocation.setLatitude(latitude);
            savedLocation.setLongitude(longitude);
            savedLocation.setAddress(address);
            return savedLocation;
        }
        return null;
    }

    public static LocationManager getInstance() {
        if (instance == null)
            instance = new LocationManager();
        return instance;
    }

    /**
     * Passing null clears the custom location by writing 0,0, which getCustomLocation treats as
     * absent. A null name or address is replaced with "" on the caller's own object. Coordinates
     * are narrowed to float, so digits beyond float precision are lost.
     */
    public static void saveCustomLocation(Context context, SavedLocation location) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Location", Context.MODE_PRIVATE).edit();
        if (location != null) {
            editor.putFloat("customLatitude", (float)location.getLatitude());
            editor.putFloat("customLongitude", (float)location.getLongitude());
            if (location.getName() == null)
                location.setName("");
            if (location.getAddress() == null)
                location.setAddress("");
            editor.putString("customName", location.getName());
            editor.putString("timezone", location.getAddress());
            // Setting a custom location sets the static AppPreferences.enabled flag, and clearing
            // one does not reset it.
            AppPreferences.enabled = true;
        } else {
            editor.putFloat("customLatitude", 0.0F);
            editor.putFloat("customLongitude", 0.0F);
            editor.putString("customName", "");
            editor.putString("timezone", "");
        }
        editor.apply();
    }

    /**
     * Coordinates are stored as the long bit patterns of doubles, so they keep full precision.
     */
    public Location getSavedLocation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        try {
            // The -999 default is a long bit pattern, not the double -999. Its sign and all
            // exponent bits are set with a non-zero fraction, so it decodes to NaN.
            double latitude = Double.longBitsToDouble(sharedPreferences.getLong("Latitude", -999L));
            double longitude = Double.longBitsToDouble(sharedPreferences.getLong("Longitude", -999L));
            // NaN fails any comparison, so a missing key returns null. A real stored coordinate is
            // always above -360, and no ±90 or ±180 range check is made here.
            if (latitude > -360.0D && longitude > -360.0D) {
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                return location;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public Location getLastLocation() {
        return this.lastLocation;
    }

    /**
     * Same encoding and missing-key handling as getSavedLocation, but reading the "SentLocation"
     * file.
     */
    public Location getSentLocation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SentLocation", Context.MODE_PRIVATE);
        try {
            double latitude = Double.longBitsToDouble(sharedPreferences.getLong("Latitude", -999L));
            double longitude = Double.longBitsToDouble(sharedPreferences.getLong("Longitude", -999L));
            if (latitude > -360.0D && longitude > -360.0D) {
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                return location;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * A null location writes nothing, so the earlier sent location stays in place.
     */
    public void saveSentLocation(Context context, Location location) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SentLocation", Context.MODE_PRIVATE).edit();
        if (location != null) {
            editor.putLong("Latitude", Double.doubleToLongBits(location.getLatitude()));
            editor.putLong("Longitude", Double.doubleToLongBits(location.getLongitude()));
        }
        editor.apply();
    }

    /**
     * location must not be null, because its coordinates are read on this thread in every case.
     */
    public void updateLocation(final Context context, final Location location, boolean notifyListeners) {
        // The geocoder lookup runs only while no country is stored. Once a country is saved, later
        // fixes skip it, but a failed lookup leaves the country empty and the next update tries
        // again.
        if (AppPreferences.getMyCountry(context).length() == 0) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The geocoder does network or disk work, so it runs on its own thread.
                        // Any exception, including an IOException from getFromLocation, is caught
                        // and logged below.
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location
                                .getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0) {
                            String countryCode = addresses.get(0).getCountryCode();
                            if (countryCode != null && countryCode.length() > 0) {
                                // These three codes are never stored as the user's country, but
                                // the state and region steps below still use the code.
                                if (!countryCode.equals("XK") && !countryCode.equals("RS") && !countryCode.equals("IL"))
                                    AppPreferences.setMyCountry(context, countryCode);
                                int stateIndex;
                                // For US results the admin area name is looked up in
                                // RegionNames.STATE_NAMES, and the code at the same index in
                                // STATE_CODES is stored, so the two arrays must stay aligned.
                                if (countryCode.equals("US")) {
                                    String adminArea = addresses.get(0).getAdminArea();
                                    stateIndex = 0;
                                    if (adminArea != null && adminArea.length() > 0) {
                                        // Find the admin area in the state table; -1 when absent
                                        while (true) {
                                            if (stateIndex >= (RegionNames.STATE_NAMES).length) {
                                                stateIndex = -1;
                                                break;
                                            }
                                            if (adminArea.equals((RegionNames.STATE_NAMES)[stateIndex]))
                                                break;
                                            stateIndex++;
                                        }
                                        if (stateIndex >= 0)
                                            AppPreferences.setMyState(context, (RegionNames.STATE_CODES)[stateIndex]);
                                        // An admin area of exactly "PR", "GU" or "VI" replaces the
                                        // stored country with that code and clears the state.
                                        if (adminArea.equals("PR")) {
                                            AppPreferences.setMyCountry(context, "PR");
                                            AppPreferences.setMyState(context,"");
                                        }
                                        if (adminArea.equals("GU")) {
                                            AppPreferences.setMyCountry(context, "GU");
                                            AppPreferences.setMyState(context,"");
                                        }
                                        if (adminArea.equals("VI")) {
                                            AppPreferences.setMyCountry(context, "VI");
                                            AppPreferences.setMyState(context,"");
                                        }
                                    }
                                }
                                // Fills in a region only while the user still has ALL_REGIONS. The
                                // checks are separate ifs, but no code appears in two lists, so at
                                // most one region is set. They test the geocoder's own country
                                // code, not the "PR" set just above.
                                if (AppPreferences.getMyRegion(context) == AppPreferences.Region.ALL_REGIONS) {
                                    if (countryCode.equals("US") || countryCode.equals("CA") || countryCode.equals("PR") || countryCode
                                            .equals("MX")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.NORTH_AMERICA);
                                    }
                                    if (countryCode.equals("NP") || countryCode.equals("IN") || countryCode.equals("MY") || countryCode
                                            .equals("BD") || countryCode.equals("JP") || countryCode.equals("PK") || countryCode
                                            .equals("ID") || countryCode.equals("PH") || countryCode.equals("MM") || countryCode
                                            .equals("KR")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.ASIA);
                                    }
                                    if (countryCode.equals("CL") || countryCode.equals("EC") || countryCode.equals("PE") || countryCode
                                            .equals("AR") || countryCode.equals("CO")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.SOUTH_AMERICA);
                                    }
                                    if (countryCode.equals("IT") || countryCode.equals("MK") || countryCode.equals("GR") || countryCode
                                            .equals("RO") || countryCode.equals("GB") || countryCode.equals("ES") || countryCode
                                            .equals("NI") || countryCode.equals("NL") || countryCode.equals("TR") || countryCode
                                            .equals("GE") || countryCode.equals("CY")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.EUROPE);
                                    }
                                    if (countryCode.equals("MA") || countryCode.equals("DZ")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.AFRICA);
                                    }
                                    if (countryCode.equals("NZ") || countryCode.equals("AU")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.OCEANIA);
                                    }
                                }
                                // A second notification update, started after the country, state
                                // and region are written, because the update started below may
                                // finish before this lookup does.
                                EarthquakeApi.startNotificationUpdate(context);
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        // This runs at once on the calling thread, usually before the geocoder thread has
        // finished.
        this.lastLocation = location;
        SharedPreferences.Editor editor = context.getSharedPreferences("Location", Context.MODE_PRIVATE).edit();
        // Stored as raw double bits, which is what getSavedLocation decodes.
        editor.putLong("Latitude", Double.doubleToLongBits(location.getLatitude()));
        editor.putLong("Longitude", Double.doubleToLongBits(location.getLongitude()));
        editor.apply();
        (new Thread(new Runnable() {
            public void run() {
                EarthquakeApi.startNotificationUpdate(context);
            }
        })).start();
        // Listeners are notified synchronously on the calling thread.
        if (notifyListeners) {
            ListenerRegistry.notifyListeners();
        }
    }
}
