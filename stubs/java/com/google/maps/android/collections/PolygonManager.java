// Stand-in for the map utility library's polygon manager (the recent screen's polygonManager):
// the app creates it on its map and never uses it.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;

public class PolygonManager {
    public PolygonManager(GoogleMap map) {
    }
}
