// Stand-in for the Google Maps SDK's GoogleMap (a renderer that can't run here): draws nothing, but
// keeps its markers, tile overlays, map type, colour scheme, padding, camera and listeners, and
// projects between LatLng and view points (Web Mercator, 256dp world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();
    final int[] padding = new int[4];
    int mapType = MAP_TYPE_NORMAL;
    int colorScheme;
    boolean myLocationEnabled;
    LatLng target = new LatLng(0, 0);
    float zoom;
    OnCameraIdleListener cameraIdleListener;
    OnMarkerClickListener markerClickListener;
    OnMapLongClickListener mapLongClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /**
     * The options' tile provider is never read, so getTile is never called here; the Maps SDK asks
     * the provider for tiles as they come into view.
     */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMapColorScheme(int scheme) {
        colorScheme = scheme;
    }

    /**
     * Only the flag is stored: no location dot is drawn and no permission is checked, whereas the
     * Maps SDK throws SecurityException when location permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(this);
        handler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    /**
     * Jumps straight to the new camera, exactly as moveCamera does, whereas the Maps SDK animates
     * the move before the camera goes idle.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The camera's zoom, read by the clustering. */
    public float getZoom() {
        return zoom;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /** Called once the view has a size: posted now if it has one, else when it gets one. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            handler.post(this::mapLoaded);
        }
    }

    void mapLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    PointF toScreen(LatLng position) {
        double size = worldSize();
        return new PointF((float) (centreX() + (x(position.longitude) - x(target.longitude)) * size),
                (float) (centreY() + (y(position.latitude) - y(target.latitude)) * size));
    }

    LatLng fromScreen(float sx, float sy) {
        double size = worldSize();
        return latLng(x(target.longitude) + (sx - centreX()) / size, y(target.latitude) + (sy - centreY()) / size);
    }

    private double worldSize() {
        return 256 * density() * Math.pow(2, zoom);
    }

    private float centreX() {
        return padding[0] + (view.getWidth() - padding[0] - padding[2]) / 2f;
    }

    private float centreY() {
        return padding[1] + (view.getHeight() - padding[1] - padding[3]) / 2f;
    }

    /** Longitude to a world fraction, 0 at 180 W and 1 at 180 E. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a Mercator world fraction, 0 at the top and 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double wrapped = x - Math.floor(x);
        double clamped = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped)))), wrapped * 360 - 180);
    }
}
