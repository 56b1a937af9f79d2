// Stand-in for the map clustering library's DefaultClusterRenderer: turns the groups into cluster
// or item markers through hooks subclasses override, keeps the markers of groups and items still
// present, removes the rest, and remembers which cluster or item each marker shows.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final MarkerManager markers;
    private int minClusterSize = 4;
    private Map<Set<T>, Marker> clusterMarkers = new HashMap<>();
    private Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        markers = clusterManager.getMarkerManager();
    }

    /** Shows the groups: one marker per drawn cluster, one per item of the others. */
    public void onClustersChanged(Collection<Cluster<T>> groups) {
        Map<Set<T>, Marker> keptClusters = new HashMap<>();
        Map<T, Marker> keptItems = new HashMap<>();
        markerClusters.clear();
        markerItems.clear();
        for (Cluster<T> group : groups) {
            if (shouldRenderAsCluster(group)) {
                Set<T> key = new HashSet<>(group.getItems());
                Marker marker = clusterMarkers.remove(key);
                if (marker != null) {
                    onClusterUpdated(group, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(group.getPosition());
                    onBeforeClusterRendered(group, options);
                    marker = markers.add(options);
                }
                keptClusters.put(key, marker);
                markerClusters.put(marker, group);
                continue;
            }
            for (T item : group.getItems()) {
                Marker marker = itemMarkers.remove(item);
                if (marker != null) {
                    onClusterItemUpdated(item, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = markers.add(options);
                    onClusterItemRendered(item, marker);
                }
                keptItems.put(item, marker);
                markerItems.put(marker, item);
            }
        }
        for (Marker marker : clusterMarkers.values()) {
            markers.remove(marker);
        }
        for (Marker marker : itemMarkers.values()) {
            markers.remove(marker);
        }
        clusterMarkers = keptClusters;
        itemMarkers = keptItems;
    }

    /** The cluster a marker shows, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return markerClusters.get(marker);
    }

    /** The item a marker shows, or null. */
    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }

    /** Sets the smallest group drawn as one cluster. */
    public void setMinClusterSize(int size) {
        minClusterSize = size;
    }

    /** A bucket's colour: blue for small groups, turning red towards 200 and more. */
    public int getColor(int bucket) {
        int red = Math.min(255, bucket * 255 / 200);
        return Color.rgb(red, 0, 255 - red);
    }

    /** A group's bucket: the count below 10, else the largest bucket not above the count. */
    protected int getBucket(Cluster<T> cluster) {
        int count = cluster.getSize();
        if (count < BUCKETS[0]) {
            return count;
        }
        int bucket = BUCKETS[0];
        for (int b : BUCKETS) {
            if (b <= count) {
                bucket = b;
            }
        }
        return bucket;
    }

    /** A bucket's text: the count, or the bucket and "+" from 10 up. */
    protected String getClusterText(int bucket) {
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }

    /** Whether a group is drawn as one cluster marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= minClusterSize;
    }

    /** Before an item marker is added. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions options) {
    }

    /** After an item marker is added. */
    protected void onClusterItemRendered(T item, Marker marker) {
    }

    /** When an item keeps its marker. */
    protected void onClusterItemUpdated(T item, Marker marker) {
    }

    /** Before a cluster marker is added. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions options) {
        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }

    /** When a cluster keeps its marker. */
    protected void onClusterUpdated(Cluster<T> cluster, Marker marker) {
    }
}
