// Stand-in for the map utility library's polyline manager (the recent screen's polylineManager):
// the app creates it on its map and never uses it.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;

public class PolylineManager {
    public PolylineManager(GoogleMap map) {
    }
}
