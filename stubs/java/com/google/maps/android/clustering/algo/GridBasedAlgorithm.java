// Stand-in for the map clustering library's grid algorithm: keeps the items and, for a zoom, puts
// the items whose Web Mercator point (256dp world at zoom 0) falls in the same grid cell in one group.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridBasedAlgorithm<T extends ClusterItem> {
    private final Set<T> items = new LinkedHashSet<>();
    private int cellWidth;
    private int cellHeight;

    public GridBasedAlgorithm(int cellWidthDp, int cellHeightDp) {
        setGridSize(cellWidthDp, cellHeightDp);
    }

    /** Sets the grid cell size in dp. */
    public void setGridSize(int cellWidthDp, int cellHeightDp) {
        cellWidth = cellWidthDp;
        cellHeight = cellHeightDp;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void removeItems(Collection<T> oldItems) {
        items.removeAll(oldItems);
    }

    /** The items grouped by grid cell at the zoom, in the order the items were added. */
    public List<Cluster<T>> getClusters(float zoom) {
        double world = 256 * Math.pow(2, zoom);
        Map<Long, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude))));
            double x = (p.longitude + 180) / 360 * world;
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
            long cell = (long) Math.floor(x / cellWidth) << 32 | (long) Math.floor(y / cellHeight);
            cells.computeIfAbsent(cell, c -> new ArrayList<>()).add(item);
        }
        List<Cluster<T>> groups = new ArrayList<>();
        for (List<T> cellItems : cells.values()) {
            groups.add(new Group<>(cellItems));
        }
        return groups;
    }

    /** One grid cell's items, placed at their centroid. */
    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        Group(List<T> items) {
            this.items = items;
            double lat = 0;
            double lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            // Placed at the mean of its items' positions, whereas the library's grid algorithm
            // puts each cluster at the centre of its grid cell.
            position = new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public LatLng getPosition() {
            return position;
        }
    }
}
