// Stand-in for the map clustering library's ClusterItem: one point the cluster manager groups.
package i5;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    /** The item's z-index. */
    Float a();

    /** The item's snippet. */
    String b();
}
