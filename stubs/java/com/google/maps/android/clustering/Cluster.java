// Stand-in for the map clustering library's Cluster: a group of items and where it sits.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    /** The items in the group. */
    Collection<T> getItems();

    /** How many items the group has. */
    int getSize();

    LatLng getPosition();
}
