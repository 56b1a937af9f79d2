// Stand-in for the Google Maps SDK's CameraUpdate: a target and zoom, or bounds to fit into the
// view, applied to a GoogleMap's camera at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    void apply(GoogleMap map) {
        if (bounds == null) {
            map.target = target;
            map.zoom = zoom;
            return;
        }
        int width = map.view.getWidth() - map.padding[0] - map.padding[2] - 2 * padding;
        int height = map.view.getHeight() - map.padding[1] - map.padding[3] - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size too small for the bounds and padding");
        }
        double west = GoogleMap.x(bounds.southwest.longitude);
        double east = GoogleMap.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = GoogleMap.y(bounds.northeast.latitude);
        double south = GoogleMap.y(bounds.southwest.latitude);
        double unit = 256 * map.density();
        double scale = Math.min(width / ((east - west) * unit), height / ((south - north) * unit));
        // Zoom is capped at a fixed 21 here, whereas the Maps SDK's highest zoom depends on the
        // map type and the place shown.
        map.zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        map.target = GoogleMap.latLng((west + east) / 2, (north + south) / 2);
    }
}
