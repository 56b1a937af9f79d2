/*
 * Parses the fault-line asset once into arrays of latitude, longitude pairs, kept in a lazily
 * created singleton that every caller shares.
 */
package utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The fault lines, read once from the app's assets (faults.txt: one fault a line, its name, a
 * "|", then the points as "latitude,longitude" separated by spaces).
 */
public class TileSource {

    private static TileSource instance;
    private final List<double[]> lines = new ArrayList<>();

    private TileSource(Context context) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("faults.txt")))) {
            String row;
            while ((row = reader.readLine()) != null) {
                // Comment lines starting with # and lines without the | separator are skipped. The
                // fault name before | is never kept.
                if (row.startsWith("#") || !row.contains("|")) continue;
                String[] points = row.substring(row.indexOf('|') + 1).trim().split("\\s+");
                double[] line = new double[points.length * 2];
                for (int i = 0; i < points.length; i++) {
                    String[] latLng = points[i].split(",");
                    // Example: "12.5,-30" fills line[2i] = 12.5 and line[2i+1] = -30. A malformed
                    // number throws NumberFormatException out of the constructor.
                    line[i * 2] = Double.parseDouble(latLng[0]);
                    line[i * 2 + 1] = Double.parseDouble(latLng[1]);
                }
                lines.add(line);
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls parse the file only once. The context is used only
     * on that first call. If parsing throws, instance stays null and the next call tries again.
     */
    public static synchronized TileSource getInstance(Context context) throws IOException {
        if (instance == null) {
            instance = new TileSource(context);
        }
        return instance;
    }

    /**
     * Each fault as latitude, longitude pairs in one array.
     */
    public List<double[]> getLines() {
        return lines;
    }
}
