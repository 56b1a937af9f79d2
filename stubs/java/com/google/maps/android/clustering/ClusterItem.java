// Stand-in for the map clustering library's ClusterItem: one point the cluster manager groups.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    /** The item's z-index. */
    Float getZIndex();

    /** The item's snippet. */
    String getSnippet();
}
