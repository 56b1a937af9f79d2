// Stand-in for the map clustering library's DefaultClusterRenderer: turns the groups into cluster
// or item markers through hooks subclasses override, keeps the markers of groups and items still
// present, removes the rest, and remembers which cluster or item each marker shows.
package k5;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import i5.Cluster;
import i5.ClusterItem;
import i5.ClusterManager;
import l5.c_2;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final c_2 markers;
    private int minClusterSize = 4;
    private Map<Set<T>, Marker> clusterMarkers = new HashMap<>();
    private Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        markers = clusterManager.markerCollection();
    }

    /** Shows the groups: one marker per drawn cluster, one per item of the others. */
    public void render(Collection<Cluster<T>> groups) {
        Map<Set<T>, Marker> keptClusters = new HashMap<>();
        Map<T, Marker> keptItems = new HashMap<>();
        markerClusters.clear();
        markerItems.clear();
        for (Cluster<T> group : groups) {
            if (d0(group)) {
                Set<T> key = new HashSet<>(group.a());
                Marker marker = clusterMarkers.remove(key);
                if (marker != null) {
                    a0(group, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(group.getPosition());
                    W(group, options);
                    marker = markers.add(options);
                }
                keptClusters.put(key, marker);
                markerClusters.put(marker, group);
                continue;
            }
            for (T item : group.a()) {
                Marker marker = itemMarkers.remove(item);
                if (marker != null) {
                    Y(item, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    V(item, options);
                    marker = markers.add(options);
                    X(item, marker);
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
    public Cluster<T> clusterOf(Marker marker) {
        return markerClusters.get(marker);
    }

    /** The item a marker shows, or null. */
    public T itemOf(Marker marker) {
        return markerItems.get(marker);
    }

    /** Sets the smallest group drawn as one cluster. */
    public void b0(int size) {
        minClusterSize = size;
    }

    /** A bucket's colour: blue for small groups, turning red towards 200 and more. */
    public int K(int bucket) {
        int red = Math.min(255, bucket * 255 / 200);
        return Color.rgb(red, 0, 255 - red);
    }

    /** A group's bucket: the count below 10, else the largest bucket not above the count. */
    protected int H(Cluster<T> cluster) {
        int count = cluster.c();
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
    protected String I(int bucket) {
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }

    /** Whether a group is drawn as one cluster marker. */
    protected boolean d0(Cluster<T> cluster) {
        return cluster.c() >= minClusterSize;
    }

    /** Before an item marker is added. */
    protected void V(T item, MarkerOptions options) {
    }

    /** After an item marker is added. */
    protected void X(T item, Marker marker) {
    }

    /** When an item keeps its marker. */
    protected void Y(T item, Marker marker) {
    }

    /** Before a cluster marker is added. */
    protected void W(Cluster<T> cluster, MarkerOptions options) {
        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }

    /** When a cluster keeps its marker. */
    protected void a0(Cluster<T> cluster, Marker marker) {
    }
}
