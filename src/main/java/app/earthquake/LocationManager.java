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

/**
 * Singleton holding the last location passed to updateLocation, plus static helpers for the
 * "Location" and "SentLocation" preference files.
 */
public class LocationManager {
    private static LocationManager instance;
    private Location lastLocation;

    protected LocationManager() {
    }
    /**
     * Returns the custom location, or null when none is stored. On first run it moves a serialized
     * "CustomLocation" file into preferences; floats replace doubles, so precision drops to about
     * seven significant digits.
     */
    public static SavedLocation getCustomLocation(Context paramContext) {
        SharedPreferences sharedPreferences = paramContext.getSharedPreferences("Location", Context.MODE_PRIVATE);
        try {
            // The flag is written before the file is read, so a missing or unreadable file is
            // attempted only once; the outer catch swallows that failure.
            if (!sharedPreferences.getBoolean("hasMigratedCustom", false)) {
                sharedPreferences.edit().putBoolean("hasMigratedCustom", true).apply();
                SavedLocation savedLocation2;
                try (FileInputStream fileInputStream = paramContext.openFileInput("CustomLocation");
                     ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                    savedLocation2 = (SavedLocation)objectInputStream.readObject();
                }
                // Same acceptance test as below. A zero latitude or zero longitude is treated as
                // unset, so the migrated point must not lie on the equator or the prime meridian.
                if (savedLocation2.getLatitude() >= -90.0D && savedLocation2.getLatitude() <= 90.0D && savedLocation2.getLongitude() >= -180.0D && savedLocation2.getLongitude() <= 180.0D && savedLocation2.getLatitude() != 0.0D && savedLocation2.getLongitude() != 0.0D)
                    try {
                        saveCustomLocation(paramContext, savedLocation2);
                        System.err.println("Migrated custom location.");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
            }
        } catch (Exception exception) {}
        // -999 is outside both ranges, so absent keys fail the check below and null is returned.
        float f1 = sharedPreferences.getFloat("customLatitude", -999.0F);
        float f2 = sharedPreferences.getFloat("customLongitude", -999.0F);
        String str1 = sharedPreferences.getString("customName", "");
        String str2 = sharedPreferences.getString("timezone", "");
        // saveCustomLocation(null) writes 0 for both coordinates, and the non-zero test turns that
        // back into null here.
        if (f1 >= -90.0F && f1 <= 90.0F && f2 >= -180.0F && f2 <= 180.0F && f1 != 0.0F && f2 != 0.0F) {
            SavedLocation savedLocation = new SavedLocation();
            savedLocation.setName(str1);
            savedLocation.setLatitude(f1);
            savedLocation.setLongitude(f2);
            // The "timezone" key holds whatever saveCustomLocation stored as the address.
            savedLocation.setAddress(str2);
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
     * Null clears the custom location. Otherwise it stores the location and mutates the argument,
     * replacing a null name or address with "".
     */
    public static void saveCustomLocation(Context paramContext, SavedLocation paramSavedLocation) {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences("Location", Context.MODE_PRIVATE).edit();
        if (paramSavedLocation != null) {
            editor.putFloat("customLatitude", (float)paramSavedLocation.getLatitude());
            editor.putFloat("customLongitude", (float)paramSavedLocation.getLongitude());
            if (paramSavedLocation.getName() == null)
                paramSavedLocation.setName("");
            if (paramSavedLocation.getAddress() == null)
                paramSavedLocation.setAddress("");
            editor.putString("customName", paramSavedLocation.getName());
            editor.putString("timezone", paramSavedLocation.getAddress());
            // Set only when a location is saved; clearing leaves it as it was.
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
     * Reads the coordinates written by updateLocation. Each double is stored as its long bits
     * because SharedPreferences has no double type, so no precision is lost.
     */
    public Location getSavedLocation(Context paramContext) {
        SharedPreferences sharedPreferences = paramContext.getSharedPreferences("Location", Context.MODE_PRIVATE);
        try {
            double d1 = Double.longBitsToDouble(sharedPreferences.getLong("Latitude", -999L));
            double d2 = Double.longBitsToDouble(sharedPreferences.getLong("Longitude", -999L));
            // The default -999L decodes to a NaN bit pattern, and every comparison with NaN is
            // false. Missing keys therefore yield null.
            if (d1 > -360.0D && d2 > -360.0D) {
                Location location = new Location("");
                location.setLatitude(d1);
                location.setLongitude(d2);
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
     * Same bit encoding and NaN check as getSavedLocation, but for the "SentLocation" file.
     */
    public Location getSentLocation(Context paramContext) {
        SharedPreferences sharedPreferences = paramContext.getSharedPreferences("SentLocation", Context.MODE_PRIVATE);
        try {
            double d1 = Double.longBitsToDouble(sharedPreferences.getLong("Latitude", -999L));
            double d2 = Double.longBitsToDouble(sharedPreferences.getLong("Longitude", -999L));
            if (d1 > -360.0D && d2 > -360.0D) {
                Location location = new Location("");
                location.setLatitude(d1);
                location.setLongitude(d2);
                return location;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * A null location commits nothing, so the previously sent coordinates remain.
     */
    public void saveSentLocation(Context paramContext, Location paramLocation) {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences("SentLocation", Context.MODE_PRIVATE).edit();
        if (paramLocation != null) {
            editor.putLong("Latitude", Double.doubleToLongBits(paramLocation.getLatitude()));
            editor.putLong("Longitude", Double.doubleToLongBits(paramLocation.getLongitude()));
        }
        editor.apply();
    }

    /**
     * location must be non-null; its coordinates are persisted below on every call. Country lookup
     * runs only while no country is stored.
     */
    public void updateLocation(final Context context, final Location location, boolean paramBoolean) {
        if (AppPreferences.getMyCountry(context).length() == 0) {
            // Geocoder.getFromLocation blocks and may use the network, so it must run off the
            // calling thread.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        List<Address> list = geocoder.getFromLocation(location.getLatitude(), location
                                .getLongitude(), 1);
                        if (list != null && list.size() > 0) {
                            String str = list.get(0).getCountryCode();
                            if (str != null && str.length() > 0) {
                                // These three codes are never stored as the country, but the state
                                // and region steps below still run with them.
                                if (!str.equals("XK") && !str.equals("RS") && !str.equals("IL"))
                                    AppPreferences.setMyCountry(context, str);
                                int i;
                                if (str.equals("US")) {
                                    String str1 = list.get(0).getAdminArea();
                                    i = 0;
                                    if (str1 != null && str1.length() > 0) {
                                        // Find the admin area in the state table; -1 when absent
                                        while (true) {
                                            if (i >= (RegionNames.STATE_NAMES).length) {
                                                i = -1;
                                                break;
                                            }
                                            if (str1.equals((RegionNames.STATE_NAMES)[i]))
                                                break;
                                            i++;
                                        }
                                        if (i >= 0)
                                            AppPreferences.setMyState(context, (RegionNames.STATE_CODES)[i]);
                                        // These admin-area checks run after the state lookup, so
                                        // for these values they override both the country and the
                                        // state.
                                        if (str1.equals("PR")) {
                                            AppPreferences.setMyCountry(context, "PR");
                                            AppPreferences.setMyState(context,"");
                                        }
                                        if (str1.equals("GU")) {
                                            AppPreferences.setMyCountry(context, "GU");
                                            AppPreferences.setMyState(context,"");
                                        }
                                        if (str1.equals("VI")) {
                                            AppPreferences.setMyCountry(context, "VI");
                                            AppPreferences.setMyState(context,"");
                                        }
                                    }
                                }
                                // A region is assigned only while the user is still on
                                // ALL_REGIONS. The code lists are disjoint, so at most one branch
                                // fires.
                                if (AppPreferences.getMyRegion(context) == AppPreferences.Region.ALL_REGIONS) {
                                    if (str.equals("US") || str.equals("CA") || str.equals("PR") || str
                                            .equals("MX")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.NORTH_AMERICA);
                                    }
                                    if (str.equals("NP") || str.equals("IN") || str.equals("MY") || str
                                            .equals("BD") || str.equals("JP") || str.equals("PK") || str
                                            .equals("ID") || str.equals("PH") || str.equals("MM") || str
                                            .equals("KR")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.ASIA);
                                    }
                                    if (str.equals("CL") || str.equals("EC") || str.equals("PE") || str
                                            .equals("AR") || str.equals("CO")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.SOUTH_AMERICA);
                                    }
                                    if (str.equals("IT") || str.equals("MK") || str.equals("GR") || str
                                            .equals("RO") || str.equals("GB") || str.equals("ES") || str
                                            .equals("NI") || str.equals("NL") || str.equals("TR") || str
                                            .equals("GE") || str.equals("CY")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.EUROPE);
                                    }
                                    if (str.equals("MA") || str.equals("DZ")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.AFRICA);
                                    }
                                    if (str.equals("NZ") || str.equals("AU")) {
                                        AppPreferences.setMyRegion(context, AppPreferences.Region.OCEANIA);
                                    }
                                }
                                // Runs after country, state and region are stored, so the server
                                // sees them. The update below may already have run without them.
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
        // This happens whether or not geocoding started, and before the geocoding thread has
        // finished.
        this.lastLocation = location;
        SharedPreferences.Editor editor = context.getSharedPreferences("Location", Context.MODE_PRIVATE).edit();
        editor.putLong("Latitude", Double.doubleToLongBits(location.getLatitude()));
        editor.putLong("Longitude", Double.doubleToLongBits(location.getLongitude()));
        editor.apply();
        (new Thread(new Runnable() {
            public void run() {
                EarthquakeApi.startNotificationUpdate(context);
            }
        })).start();
        if (paramBoolean) {
            ListenerRegistry.notifyListeners();
        }
    }
}
