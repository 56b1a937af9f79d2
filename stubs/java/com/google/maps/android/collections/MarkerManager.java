// Stand-in for the map utility library's marker manager: the markers added through it to its map.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MarkerManager {
    private final GoogleMap map;
    private final List<Marker> markers = new ArrayList<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Marker add(MarkerOptions options) {
        Marker marker = map.addMarker(options);
        markers.add(marker);
        return marker;
    }

    public void remove(Marker marker) {
        markers.remove(marker);
        marker.remove();
    }

    public Collection<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
