/*
 * Runs on the UI thread as the last step of a marker refresh. It applies the removal and addition
 * lists that MarkerBuilder computed to the fragment's cluster manager, may zoom to the first
 * visible quake, and then clears the fragment's loadingMarkers flag. QuakeLoader polls that flag
 * before it starts another refresh, so the flag is cleared on both the normal and the exception
 * path.
 */
package com.evlalor.myearthquakealerts.controllers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.earthquake.AppPreferences;

import quake.Earthquake;
import quake.EarthquakeItem;

class ClusterApplier implements Runnable {
    final MarkerBuilder builder;
    final boolean needsUpdate;
    final ArrayList<EarthquakeItem> toRemove;
    final ArrayList<EarthquakeItem> toAdd;

    ClusterApplier(MarkerBuilder builder, boolean needsUpdate, ArrayList<EarthquakeItem> toRemove, ArrayList<EarthquakeItem> toAdd) {
        this.builder = builder;
        this.needsUpdate = needsUpdate;
        this.toRemove = toRemove;
        this.toAdd = toAdd;
    }

    @Override
    public void run() {
        try {
            if (needsUpdate) {
                // Removing before adding matters because a changed quake appears in both lists;
                // its old item goes first and only the new one is left.
                builder.starter.loader.fragment.clusterManager.removeItems(toRemove);
                builder.starter.loader.fragment.clusterManager.addItems(toAdd);

                builder.starter.loader.fragment.clusterManager.cluster();
            }
            if (!builder.starter.loader.fragment.cameraMoved) {
                QuakeLoader loader = builder.starter.loader;
                if (loader.refresh) {
                    // Element 0 of the fragment's current list is the top of the active sort
                    // order, for example the newest quake under time sorting. Setting cameraMoved
                    // stops any later refresh from zooming again.
                    if (loader.fragment.visibleQuakes.size() > 0 && AppPreferences.isZoomInRecent(loader.fragment.activity)) {
                        Earthquake eq = loader.fragment.visibleQuakes.get(0);
                        final LatLng target = new LatLng(eq.getLatitude(), eq.getLongitude());
                        loader.fragment.mapView.getMapAsync(new CameraMover(this, target));
                        loader.fragment.cameraMoved = true;
                    }
                }
            }
            builder.starter.loader.fragment.loadingMarkers = false;
        } catch (Exception e) {
            builder.starter.loader.fragment.loadingMarkers = false;
            e.printStackTrace();
        }
    }
}
