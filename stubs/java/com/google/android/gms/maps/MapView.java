// Stand-in for the Google Maps SDK's MapView (a renderer that can't run here): an empty view that
// owns one GoogleMap, hands it out through getMapAsync, sends taps near a marker to the marker-click
// listener and long presses to the long-click listener, and reports the map loaded once it has a size.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final GestureDetector gestures;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.mapLongClickListener != null) {
                    map.mapLongClickListener.onMapLongClick(map.fromScreen(e.getX(), e.getY()));
                }
            }
        });
    }

    /**
     * These lifecycle methods do nothing here and the map works without them, whereas the Maps
     * SDK's MapView needs each one forwarded from the host activity or fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.mapLoaded();
        }
    }

    /** Gives the marker nearest the point, within 24dp, to the marker-click listener. */
    private boolean tap(float x, float y) {
        Marker nearest = null;
        double best = 24 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            PointF point = map.toScreen(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= best) {
                nearest = marker;
                best = distance;
            }
        }
        if (nearest == null || map.markerClickListener == null) {
            return false;
        }
        // The listener's answer is ignored here; in the Maps SDK, false makes the map centre on
        // the marker and show its info window.
        map.markerClickListener.onMarkerClick(nearest);
        return true;
    }
}
