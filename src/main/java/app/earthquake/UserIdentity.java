package app.earthquake;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/*
An anonymous unique ID for this app install.
It is generated once and stored in the "UserIdentity" SharedPreferences.
 */

public class UserIdentity {

    // A prefix for the UUID.
    private static String idPrefix = "MEAA";

    // Get the unique anonymous identifier for this app, creating it if needed.
    public static String getUserId (Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("UserIdentity", Context.MODE_PRIVATE);
            String appUserId = preferences.getString("appUserID", "");
            // An absent or empty stored ID triggers generation. Example: "MEAA-" plus a
            // 36-character UUID, upper-cased, gives 41 characters.
            if (appUserId.length() == 0) {
                appUserId = idPrefix + "-" + UUID.randomUUID().toString();
                appUserId = appUserId.toUpperCase();
                preferences.edit().putString("appUserID", appUserId).apply();
            }
            return appUserId;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // On failure "" is returned, and a later call generates an ID if none was stored.
        return "";
    }

}
