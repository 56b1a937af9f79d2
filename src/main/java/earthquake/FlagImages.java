/*
 * Loads a country's flag bitmap from the bundled assets by its code, and returns null when the
 * asset is missing or cannot be read.
 */
package earthquake;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Country flags for the list rows, read from the app's assets as flags/<code>.png.
 */
public class FlagImages {

    /**
     * Returns null when the country has no flag image.
     */
    public static Bitmap loadFlag(Context context, String countryCode) {
        try (InputStream in = context.getAssets().open("flags/" + countryCode + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
