/*
 * Wraps one Earthquake as a clustering item with a fixed position, a title and a description. The
 * renderer reads the quake's magnitude and id through getEarthquake.
 */
package quake;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class EarthquakeItem implements ClusterItem {

    /**
     * Built from the lat and lng passed to the constructor, which are separate from the wrapped
     * quake's own coordinates.
     */
    private final LatLng position;
    private final String title;
    private final String description;
    private final Earthquake earthquake;

    public EarthquakeItem(double lat, double lng, Earthquake quake, String title, String description) {
        position = new LatLng(lat, lng);
        this.title = title;
        this.description = description;
        this.earthquake = quake;
    }

    public Earthquake getEarthquake() {
        return this.earthquake;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public Float getZIndex() {
        // Every item sits at the same z-index of 0.
        return 0.0f;
    }

    @Override
    public String getSnippet() {
        // Always null. The renderer takes snippet text from getDescription instead.
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
