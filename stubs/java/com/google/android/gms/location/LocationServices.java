// Stand-in for Google Play services' location entry point (a device service that can't run
// here). It hands out a client backed by the platform's location manager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
