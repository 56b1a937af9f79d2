// Stand-in for Google Maps' MapColorScheme: the colour scheme values GoogleMap.setMapColorScheme takes.
package com.google.android.gms.maps.model;

public @interface MapColorScheme {
    int LIGHT = 0;
    int DARK = 1;
    int FOLLOW_SYSTEM = 2;
}
