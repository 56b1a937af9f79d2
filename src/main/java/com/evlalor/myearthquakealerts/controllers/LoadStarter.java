/*
 * Runs on the UI thread between QuakeLoader and MarkerBuilder. It takes a snapshot of the visible
 * quakes and starts a background thread that builds the marker changes from that copy.
 */
package com.evlalor.myearthquakealerts.controllers;

import java.util.ArrayList;

import quake.Earthquake;

class LoadStarter implements Runnable {
    final QuakeLoader loader;

    LoadStarter(QuakeLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        try {
            // Until the map is ready there is no cluster manager. The flag is cleared so that a
            // later refresh is not blocked.
            if (loader.fragment.clusterManager == null) { loader.fragment.loadingMarkers = false; return; }
            final ArrayList<Earthquake> visibleQuakesCopy = new ArrayList<>(loader.fragment.visibleQuakes);
            Thread builderThread = new Thread(new MarkerBuilder(this, visibleQuakesCopy));
            builderThread.start();
        } catch (Exception e) {
            loader.fragment.loadingMarkers = false;
            e.printStackTrace();
        }
    }
}
