// Stand-in for the Google Maps SDK's TileProvider: gives the image tile at x, y for a zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
