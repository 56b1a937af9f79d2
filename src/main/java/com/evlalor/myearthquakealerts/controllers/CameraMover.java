/*
 * Moves the map camera, once the map is ready, to a single target point. ClusterApplier hands it
 * to the map view when it zooms to the first listed quake.
 */
package com.evlalor.myearthquakealerts.controllers;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

class CameraMover implements OnMapReadyCallback {
    final ClusterApplier applier;
    final LatLng target;

    CameraMover(ClusterApplier applier, LatLng target) {
        this.applier = applier;
        this.target = target;
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // moveCamera jumps to the target without animation, always at the fixed zoom level 4.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(target, 4.0f);
        googleMap.moveCamera(cu);
    }
}
