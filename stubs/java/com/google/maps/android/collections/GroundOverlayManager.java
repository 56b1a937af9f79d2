// Stand-in for the map utility library's ground overlay manager (the recent screen's groundOverlayManager):
// the app creates it on its map and never uses it.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;

public class GroundOverlayManager {
    public GroundOverlayManager(GoogleMap map) {
    }
}
