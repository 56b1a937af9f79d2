// Stand-in for the map clustering library's ClusterManager: keeps the items in a grid algorithm,
// groups them at the map's zoom, hands the groups to the renderer and sends marker taps to the
// cluster or item listener.
package i5;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Collection;

import j5.e_2;
import k5.DefaultClusterRenderer;
import l5.c_2;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface b_2<T extends ClusterItem> {
        boolean a(Cluster<T> cluster);
    }

    public interface f_2<T extends ClusterItem> {
        void a(T item);
    }

    private final GoogleMap map;
    private final c_2 markerCollection;
    private e_2<T> algorithm = new e_2<T>(100, 100);
    private DefaultClusterRenderer<T> renderer;
    private b_2<T> clusterClickListener;
    private f_2<T> itemClickListener;
    private float clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map, c_2 markerManager) {
        this.map = map;
        this.markerCollection = markerManager;
    }

    /** The marker collection the renderer adds its markers to. */
    public c_2 markerCollection() {
        return markerCollection;
    }

    public void i(e_2<T> algorithm) {
        this.algorithm = algorithm;
    }

    public e_2<T> d() {
        return algorithm;
    }

    public void l(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void j(b_2<T> listener) {
        clusterClickListener = listener;
    }

    public void k(f_2<T> listener) {
        itemClickListener = listener;
    }

    public void b(Collection<T> items) {
        algorithm.add(items);
    }

    public void h(Collection<T> items) {
        algorithm.remove(items);
    }

    /** Groups the items at the map's current zoom and renders the groups. */
    public void c() {
        clusteredZoom = map.getZoom();
        if (renderer != null) {
            renderer.render(algorithm.groups(clusteredZoom));
        }
    }

    @Override
    public void onCameraIdle() {
        if (map.getZoom() != clusteredZoom) {
            c();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer == null) {
            return false;
        }
        Cluster<T> cluster = renderer.clusterOf(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.a(cluster);
        }
        T item = renderer.itemOf(marker);
        if (item == null) {
            return false;
        }
        if (itemClickListener != null) {
            itemClickListener.a(item);
        }
        return true;
    }
}
