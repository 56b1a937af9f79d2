/*
 * Renders real overlay tiles from the bundled fault data and counts non-transparent pixels to
 * check that tiles show lines only where faults run.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import quake.EarthquakeTileProvider;
import utils.TileSource;

/** The fault-line overlay's tiles, drawn for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaultLineTileTest extends AppTest {

    /**
     * Decodes the PNG and counts pixels whose alpha, the top byte of ARGB, is non-zero. The blank
     * background counts 0.
     */
    private static int drawnPixels(Tile tile) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) >>> 24 != 0) {
                    drawn++;
                }
            }
        }
        return drawn;
    }

    @Test
    public void tilesShowTheFaultsThatCrossThemOnly() throws Exception {
        EarthquakeTileProvider provider = new EarthquakeTileProvider(TileSource.getInstance(context()));
        Tile world = provider.getTile(0, 0, 0);
        assertEquals(256, world.width);
        assertTrue(drawnPixels(world) > 0);
        // Zoom 4: tile 2, 6 holds the San Andreas fault; tile 7, 9 is the open South Atlantic.
        assertTrue(drawnPixels(provider.getTile(2, 6, 4)) > 100);
        assertEquals(0, drawnPixels(provider.getTile(7, 9, 4)));
    }
}
