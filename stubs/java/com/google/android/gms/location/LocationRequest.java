package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location request priorities.
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
}
