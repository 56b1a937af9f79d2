// Stand-in for the map clustering library's ClusterManager: keeps the items in a grid algorithm,
// groups them at the map's zoom, hands the groups to the renderer and sends marker taps to the
// cluster or item listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.Collection;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        void onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final MarkerManager markerManager;
    /**
     * A 100 by 100 grid is the default here, whereas the library's default algorithm groups by
     * distance, not by grid.
     */
    private GridBasedAlgorithm<T> algorithm = new GridBasedAlgorithm<T>(100, 100);
    /**
     * Null until setRenderer, so cluster() draws nothing, whereas the library builds a
     * DefaultClusterRenderer in its constructor.
     */
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private float clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        this.markerManager = markerManager;
    }

    /** The marker manager the renderer adds its markers to. */
    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public void setAlgorithm(GridBasedAlgorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    public GridBasedAlgorithm<T> getAlgorithm() {
        return algorithm;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void addItems(Collection<T> items) {
        algorithm.addItems(items);
    }

    public void removeItems(Collection<T> items) {
        algorithm.removeItems(items);
    }

    /** Groups the items at the map's current zoom and renders the groups. */
    public void cluster() {
        // Runs on the caller's thread at once, whereas the library clusters on a background thread
        // and renders afterwards.
        clusteredZoom = map.getZoom();
        if (renderer != null) {
            renderer.onClustersChanged(algorithm.getClusters(clusteredZoom));
        }
    }

    @Override
    public void onCameraIdle() {
        if (map.getZoom() != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer == null) {
            return false;
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item == null) {
            return false;
        }
        if (itemClickListener != null) {
            itemClickListener.onClusterItemClick(item);
        }
        return true;
    }
}
