// Stand-in for the Google Maps SDK's TileOverlay: a tile layer on a map that leaves its map's
// overlay list on remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;

    /** Made by the map, which passes its overlay list. */
    public TileOverlay(List<TileOverlay> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
