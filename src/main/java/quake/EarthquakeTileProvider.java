/*
 * Renders overlay tiles: every fault polyline from TileSource is drawn onto a fresh transparent
 * 256 px bitmap, which is returned PNG-encoded. Latitude and longitude become 0–1 Web Mercator
 * world units, then tile pixels.
 */
package quake;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

import utils.TileSource;

/**
 * The fault-line overlay: each 256 px Web Mercator tile gets the fault lines drawn on a
 * transparent background, as a PNG.
 */
public class EarthquakeTileProvider implements TileProvider {

    private static final int SIZE = 256;
    private final TileSource source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EarthquakeTileProvider(TileSource source) {
        this.source = source;
        paint.setColor(Color.rgb(255, 120, 0));
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // World width in pixels, 256 at zoom 0 and 512 at zoom 1. Subtracting x*SIZE and y*SIZE
        // moves the tile's corner to 0,0, and the canvas clips any segment that falls off the
        // tile.
        double scale = SIZE * Math.pow(2, zoom);
        for (double[] line : source.getLines()) {
            // Each array holds latitude, longitude pairs, so i steps by 2 and draws from the
            // previous point (i-2, i-1) to this one (i, i+1). A fault with a single point draws
            // nothing.
            for (int i = 2; i < line.length; i += 2) {
                canvas.drawLine((float) (worldX(line[i - 1]) * scale - x * SIZE), (float) (worldY(line[i - 2]) * scale - y * SIZE),
                        (float) (worldX(line[i + 1]) * scale - x * SIZE), (float) (worldY(line[i]) * scale - y * SIZE), paint);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return new Tile(SIZE, SIZE, png.toByteArray());
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        // Example: latitude 0 gives sin 0 and log 1 = 0, so y is 0.5, the map's middle. Northern
        // latitudes give smaller y.
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
