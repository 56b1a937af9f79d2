/*
 * Reads and writes the app's settings as static helpers over two SharedPreferences stores: the
 * default store, which holds the user's choices, and a private store named "LastSent", which holds
 * the notification settings last recorded. getNotificationSettings gathers current values into a
 * string map, saveNotificationSettings copies such a map into LastSent, and hasSettingsChanged
 * compares the two stores field by field. A force_update flag in LastSent, set by setForceUpdate,
 * makes that comparison report a change until a saved map carries it as true. The other getters
 * turn stored strings into the nested enums, with a default for unknown values.
 */
package app.earthquake;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.evlalor.myearthquakealertspro.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppPreferences {

    public static boolean enabled;

    /**
     * In-memory flag written by setReady and read by isReady; as a static field it is not
     * persisted and starts false in each new process.
     */
    private static boolean ready;

    /**
     * Builds the snapshot that saveNotificationSettings stores and hasSettingsChanged compares
     * against. If any step throws, the entries put before the failure are still returned, so the
     * map can be partial or even empty.
     */
    public static Map<String, String> getNotificationSettings (Context context) {

        Map<String, String> notificationSettings = new HashMap<>();

        try {

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

            // The language comes from a string resource, so it follows the resource configuration
            // rather than a stored preference; a failed lookup becomes null and falls back to
            // "en".
            String lang; try { lang = context.getString(R.string.notification_language); } catch (Exception e) { e.printStackTrace(); lang = null; }
            if (lang == null) {
                lang = "en";
            }

            // These defaults must match the ones hasSettingsChanged uses for the default store;
            // changing one side alone makes every comparison report a change.
            notificationSettings.put("notification_magnitude", p.getString("notification_magnitude", "3"));
            notificationSettings.put("notification_distance", p.getString("notification_distance", "500000"));
            notificationSettings.put("my_region", p.getString("my_region", "0"));
            notificationSettings.put("my_country", p.getString("my_country", ""));
            notificationSettings.put("distance_measurement", p.getString("distance_measurement", ""));
            notificationSettings.put("my_state", p.getString("my_state", ""));
            // Stored as the text "true" or "false"; saveNotificationSettings reads it back with
            // Boolean.valueOf to decide whether to clear the flag.
            notificationSettings.put("force_update", String.valueOf(isForceUpdate(context)));
            notificationSettings.put("push_id", getPushId(context));
            notificationSettings.put("lang", lang);

            // When the system has notifications turned off for the app, the type is reported as
            // "none" whatever the stored choice, matching the same override in hasSettingsChanged.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                notificationSettings.put("notification_type", "none");
            }
            else {
                notificationSettings.put("notification_type", p.getString("notification_type", "nearby"));
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return notificationSettings;

    }

    public static boolean isZoomInRecent (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("zoom_in_recent", false);
    }

    /**
     * Matching is by substring of the comma-joined list built by addAskedToShare, so with ",ab"
     * stored a query for "a" also returns true.
     */
    public static boolean hasAskedToShare (Context context, String info) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String asked = p.getString("asked_to_share", "");
        return asked.contains(info);
    }

    /**
     * Writes to the LastSent store, not the default one; while the flag is true,
     * hasSettingsChanged returns true whatever the other fields hold.
     */
    public static void setForceUpdate (Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE).edit();
        editor.putBoolean("force_update", true);
        editor.apply();
    }

    /**
     * getInt throws ClassCastException when the key holds another type; that and any other failure
     * read as zero.
     */
    public static int getNoAdClickCount (Context context) {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            return p.getInt("no_ad_click", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setMyCountry (Context context, String countryCode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("my_country", countryCode);
        editor.apply();
    }

    public static void setReady (boolean isReady) {
        ready = isReady;
    }

    public static void setHasShared (Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_shared", true).apply();
    }

    /**
     * Records a snapshot map as the last sent settings in LastSent. A key missing from the map is
     * stored as null, which SharedPreferences treats as removing that key. The language is read
     * again from the resource instead of from the map's lang entry.
     */
    public static void saveNotificationSettings (Context context, Map<String, String> notificationSettings) {

        SharedPreferences pr = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pr.edit();

        String lang; try { lang = context.getString(R.string.notification_language); } catch (Exception e) { e.printStackTrace(); lang = null; }
        if (lang == null) {
            lang = "en";
        }

        editor.putString("notification_type", notificationSettings.get("notification_type"));
        editor.putString("notification_magnitude", notificationSettings.get("notification_magnitude"));
        editor.putString("notification_distance", notificationSettings.get("notification_distance"));
        editor.putString("my_region", notificationSettings.get("my_region"));
        editor.putString("my_country", notificationSettings.get("my_country"));
        editor.putString("distance_measurement", notificationSettings.get("distance_measurement"));
        editor.putString("my_state", notificationSettings.get("my_state"));
        editor.putString("push_id", notificationSettings.get("push_id"));
        editor.putString("lang", lang);

        // Clears force_update only when the snapshot was taken while the flag was set; if
        // setForceUpdate runs after the snapshot was built but before this save, the flag is still
        // cleared here, because this code reads only the map.
        if (Boolean.valueOf(notificationSettings.get("force_update"))) {
            editor.putBoolean("force_update", false);
        }

        editor.apply();

    }

    /**
     * Stores the region as a code from "1" to "6" following the order of the continents in the
     * enum. ALL_REGIONS, COUNTRY or null leave the code at "0", and the method returns without
     * writing, so the previously stored region stays.
     */
    public static void setMyRegion (Context context, Region regionType) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String region = "0";

        if (regionType == Region.NORTH_AMERICA) {
            region = "1";
        }
        else if (regionType == Region.SOUTH_AMERICA) {
            region = "2";
        }
        else if (regionType == Region.EUROPE) {
            region = "3";
        }
        else if (regionType == Region.OCEANIA) {
            region = "4";
        }
        else if (regionType == Region.ASIA) {
            region = "5";
        }
        else if (regionType == Region.AFRICA) {
            region = "6";
        }

        if (region.equals("0")) return;

        editor.putString("my_region", region);
        editor.apply();

    }

    public static void setPushId (Context context, String pushId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("push_id", pushId);
        editor.apply();
    }

    public static void setShowTwelveHours (Context context, boolean show) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_twelve_hours", show).apply();
    }

    public static void setMyState (Context context, String stateType) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("my_state", stateType);
        editor.apply();
    }

    /**
     * Returns 0 for text that does not parse, for example "abc", and for null, where parseDouble
     * throws NullPointerException.
     */
    private static double parseDoubleOrZero(String doubleStr) {
        try {
            return Double.parseDouble(doubleStr);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the count through getNoAdClickCount, so a value that cannot be read as an int restarts
     * the count at 1.
     */
    public static void incrementNoAdClickCount (Context context) {
        int current = getNoAdClickCount(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("no_ad_click", (current + 1));
        editor.apply();
    }

    /**
     * Appends with a leading comma, so starting from an empty value, adding "a" and then "b"
     * stores ",a,b"; a repeated value is appended again.
     */
    public static void addAskedToShare (Context context, String info) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String asked = p.getString("asked_to_share", "") + "," + info;
        SharedPreferences.Editor editor = p.edit();
        editor.putString("asked_to_share", asked);
        editor.apply();
    }

    public static boolean isForceUpdate (Context context) {
        return context.getSharedPreferences("LastSent", Context.MODE_PRIVATE).getBoolean("force_update", false);
    }

    public static String getMyCountry (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("my_country", "");
    }

    /**
     * A stored "automatic" picks miles when the default locale's country is US or GB, so en_GB
     * gives miles and fr_FR gives kilometres. "mi" and a missing key give miles; any other value,
     * such as "km", gives kilometres. getNotificationSettings reports a missing key as "" rather
     * than "mi".
     */
    public static DistanceUnit getDistanceUnit (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String dist = p.getString("distance_measurement", "mi");
        if (dist.equals("automatic")) {
            Locale locale = Locale.getDefault();
            if (locale.getCountry().equals("US") || locale.getCountry().equals("GB")) {
                return DistanceUnit.DISTANCE_MILES;
            } else {
                return DistanceUnit.DISTANCE_KM;
            }
        } else if (dist.equals("mi")) {
            return DistanceUnit.DISTANCE_MILES;
        } else {
            return DistanceUnit.DISTANCE_KM;
        }
    }

    /**
     * Returns true when any field in the default store differs from the LastSent record, or when
     * force_update is set. Current values use the same defaults as getNotificationSettings, while
     * LastSent values default to "", so on a first run with nothing saved, the magnitude "3"
     * differs from "" and the result is true. The language and notification-type overrides match
     * getNotificationSettings, so a freshly saved snapshot compares equal.
     */
    public static boolean hasSettingsChanged (Context context) {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences pr = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);

        // Returns "" when no push id is stored, which equals the "" default for a LastSent record
        // that also lacks one.
        String pushId = getPushId(context);

        String lang; try { lang = context.getString(R.string.notification_language); } catch (Exception e) { e.printStackTrace(); lang = null; }
        if (lang == null) {
            lang = "en";
        }

        String notificationType = p.getString("notification_type", "nearby");
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            notificationType = "none";
        }

        boolean forceUpdate = pr.getBoolean("force_update", false);

        return !((p.getString("notification_magnitude", "3").equals(pr.getString("notification_magnitude", ""))) &&
            (notificationType.equals(pr.getString("notification_type", ""))) &&
            (p.getString("notification_distance", "500000").equals(pr.getString("notification_distance", ""))) &&
            (p.getString("my_region", "0").equals(pr.getString("my_region", ""))) &&
            (p.getString("my_country", "").equals(pr.getString("my_country", ""))) &&
            (p.getString("distance_measurement", "").equals(pr.getString("distance_measurement", ""))) &&
            (p.getString("my_state", "").equals(pr.getString("my_state", ""))) &&
            (lang.equals(pr.getString("lang", ""))) &&
            (pushId.equals(pr.getString("push_id", ""))) &&
            (!forceUpdate));

    }

    public static boolean isReady () { return ready; }

    /**
     * Unknown or missing values map to NORMAL.
     */
    public static MapType getMapType (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String type = p.getString("map_type", "normal");
        if (type.equals("hybrid")) {
            return MapType.HYBRID;
        } else if (type.equals("satellite")) {
            return MapType.SATELLITE;
        } else if (type.equals("terrain")) {
            return MapType.TERRAIN;
        } else {
            return MapType.NORMAL;
        }
    }

    public static double getMinimumMagnitude (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return parseDoubleOrZero(p.getString("minimum_magnitude", "0.0"));
    }

    /**
     * The default "3.0" parses to the same value as the "3" default used in
     * getNotificationSettings; unparsable text yields 0.0 instead of throwing.
     */
    public static double getNotificationMagnitude (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return parseDoubleOrZero(p.getString("notification_magnitude", "3.0"));
    }

    /**
     * Reverses the codes written by setMyRegion; "0" and any unknown code give ALL_REGIONS, so
     * COUNTRY is never returned here.
     */
    public static Region getMyRegion (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String region = p.getString("my_region", "0");
        if (region.equals("1")) {
            return Region.NORTH_AMERICA;
        }
        else if (region.equals("2")) {
            return Region.SOUTH_AMERICA;
        }
        else if (region.equals("3")) {
            return Region.EUROPE;
        }
        else if (region.equals("4")) {
            return Region.OCEANIA;
        }
        else if (region.equals("5")) {
            return Region.ASIA;
        }
        else if (region.equals("6")) {
            return Region.AFRICA;
        }
        else {
            return Region.ALL_REGIONS;
        }
    }

    public static String getMyState (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("my_state", "");
    }

    /**
     * Parses with Double.parseDouble directly, so unlike the magnitude getters, a non-numeric
     * stored value throws NumberFormatException.
     */
    public static double getNotificationDistance (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return Double.parseDouble(p.getString("notification_distance", "500000"));
    }

    /**
     * Returns "" when the stored URI is the system default notification sound URI, so callers get
     * the same result for that choice as for no choice at all.
     */
    public static String getNotificationSoundUri (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String u = p.getString("notification_sound", "");
        if (u.equals("content://settings/system/notification_sound")) {
            return "";
        }
        else {
            return u;
        }
    }

    public static boolean isNotificationSoundEnabled (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("notification_sounds", true);
    }

    /**
     * Unknown text and the missing-key default "nearby" both give NEARBY. Unlike
     * getNotificationSettings, this does not check whether the system has notifications turned
     * off.
     */
    public static NotificationType getNotificationType (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String type = p.getString("notification_type", "nearby");
        if (type.equals("none")) {
            return NotificationType.NONE;
        }
        else if (type.equals("my_region")) {
            return NotificationType.MY_REGION;
        }
        else if (type.equals("my_country")) {
            return NotificationType.MY_COUNTRY;
        }
        else if (type.equals("all_regions")) {
            return NotificationType.ALL_REGIONS;
        }
        else if (type.equals("my_state")) {
            return NotificationType.MY_STATE;
        }
        else if (type.equals("within_distance")) {
            return NotificationType.WITHIN_DISTANCE;
        }
        else {
            return NotificationType.NEARBY;
        }
    }

    public static boolean isNotificationVibrate (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("notification_vibrate", true);
    }

    public static String getPushId (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("push_id", "");
    }

    public static String getRecentRegion (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("recent_region", "");
    }

    /**
     * Parses without a fallback, so a non-numeric value throws NumberFormatException; a missing
     * key gives 24.
     */
    public static double getRecentNumberOfHours (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return Double.parseDouble(p.getString("recent_number_of_hours", "24"));
    }

    /**
     * Reads the same key as getRecentRegion, but with a default of "0". Codes "0" to "6" map as in
     * getMyRegion, and any other stored text, such as a country code, gives COUNTRY.
     */
    public static Region getRecentRegionFilter (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String region = p.getString("recent_region", "0");
        if (region.equals("0")) {
            return Region.ALL_REGIONS;
        }
        else if (region.equals("1")) {
            return Region.NORTH_AMERICA;
        }
        else if (region.equals("2")) {
            return Region.SOUTH_AMERICA;
        }
        else if (region.equals("3")) {
            return Region.EUROPE;
        }
        else if (region.equals("4")) {
            return Region.OCEANIA;
        }
        else if (region.equals("5")) {
            return Region.ASIA;
        }
        else if (region.equals("6")) {
            return Region.AFRICA;
        }
        else {
            return Region.COUNTRY;
        }
    }

    /**
     * Missing or unknown values give MAP_TABLE.
     */
    public static RecentDisplay getRecentShow (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String show = p.getString("recent_show", "map_table");
        if (show.equals("table")) {
            return RecentDisplay.TABLE;
        }
        else if (show.equals("map")) {
            return RecentDisplay.MAP;
        }
        else {
            return RecentDisplay.MAP_TABLE;
        }
    }

    /**
     * Missing or unknown values give TIME.
     */
    public static RecentSort getRecentSort (Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String sort = p.getString("recent_sort", "time");
        if (sort.equals("distance")) {
            return RecentSort.DISTANCE;
        }
        else if (sort.equals("magnitude")) {
            return RecentSort.MAGNITUDE;
        }
        else {
            return RecentSort.TIME;
        }
    }

    public static boolean isShowFaultLines (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_fault_lines", false);
    }

    public static boolean isShowTwelveHours (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_twelve_hours", false);
    }

    public static boolean isTimeType (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("time_type", false);
    }

    public enum MapType {
        NORMAL, SATELLITE, TERRAIN, HYBRID
    }

    public enum NotificationType {
        NONE, NEARBY, MY_REGION, MY_COUNTRY, ALL_REGIONS, MY_STATE, WITHIN_DISTANCE
    }

    /**
     * Stored codes come from the explicit mappings in setMyRegion and the region getters, not from
     * ordinals, so reordering these constants leaves saved codes valid; COUNTRY has no numeric
     * code.
     */
    public enum Region {
        ALL_REGIONS, NORTH_AMERICA, SOUTH_AMERICA, EUROPE, OCEANIA, ASIA, AFRICA, COUNTRY
    }

    public enum RecentDisplay {
        MAP_TABLE, TABLE, MAP
    }

    public enum RecentSort {
        TIME, DISTANCE, MAGNITUDE
    }

    public enum DistanceUnit {
        DISTANCE_MILES, DISTANCE_KM
    }

}
