/*
 * Draws earthquake markers on a map for the clustering library. A single quake gets a default pin,
 * magenta at magnitude 5 and above and red below, with the item's title and description as the
 * marker title and snippet. Groups of at least 12 are drawn as a count bubble, which an
 * IconGenerator builds over a ringed oval background and caches per bucket. Any group holding a
 * quake inside a fixed latitude and longitude box is always drawn as single markers instead.
 */
package quake;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.evlalor.myearthquakealertspro.R;

import java.util.HashMap;
import java.util.Map;

public class EarthquakeClusterRenderer extends DefaultClusterRenderer<EarthquakeItem> {

    private final IconGenerator iconGenerator;
    private final float density;
    /**
     * Icons are keyed by cluster bucket, so each bucket's bitmap is made once and reused by both
     * cluster callbacks.
     */
    private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();
    /**
     * Assigned in createBackground during construction, before onBeforeClusterRendered or onClusterUpdated can use it.
     */
    private ShapeDrawable colorDot;
    private Map<EarthquakeItem, Marker> markerMap = new HashMap<>();

    /**
     * density is read before the text view and background are built, because both scale their
     * padding and stroke by it. createBackground also assigns colorDot, which the cluster
     * callbacks recolour.
     */
    public EarthquakeClusterRenderer(Context context, GoogleMap map, ClusterManager<EarthquakeItem> clusterManager) {

        super(context, map, clusterManager);

        density = context.getResources().getDisplayMetrics().density;
        iconGenerator = new IconGenerator(context);
        iconGenerator.setContentView(createTextView(context));
        iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
        iconGenerator.setBackground(createBackground());

        // Sets the library's minimum to the same 12 that shouldRenderAsCluster checks.
        setMinClusterSize(12);

        // Adds 8 dp around the content, on top of the 12 dp padding inside the text view.
        int padding = (int) (density * 8f);
        iconGenerator.setContentPadding(padding, padding, padding, padding);

    }

    @Override
    public int getColor(int bucket) {
        // Every bucket gets the same colour, so cached icons differ only in their count text.
        return Color.parseColor("#fff44336");
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<EarthquakeItem> cluster, MarkerOptions markerOptions) {
        // Clusters whose sizes fall in the same bucket share one cached icon and one count text.
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = iconCache.get(bucket);
        if (descriptor == null) {
            // The generator's background draws this paint, so the colour must be set before
            // makeIcon renders.
            colorDot.getPaint().setColor(getColor(bucket));
            // makeIcon renders the bubble afresh on each call. If it returns null, nothing is
            // cached for the bucket, so the next callback tries again.
            if (iconGenerator.makeIcon(getClusterText(bucket)) != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(getClusterText(bucket)));
                iconCache.put(bucket, descriptor);
            }
        }
        markerOptions.icon(descriptor);
    }

    @Override
    protected void onClusterUpdated(Cluster<EarthquakeItem> cluster, Marker marker) {
        // Same steps as onBeforeClusterRendered but for an existing marker. Keep the two in step.
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = iconCache.get(bucket);
        if (descriptor == null) {
            colorDot.getPaint().setColor(getColor(bucket));
            if (iconGenerator.makeIcon(getClusterText(bucket)) != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(getClusterText(bucket)));
                iconCache.put(bucket, descriptor);
            }
        }
        marker.setIcon(descriptor);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<EarthquakeItem> cluster) {
        // A single item inside the box turns clustering off for the whole cluster. Otherwise the
        // cluster is drawn only when getSize() is at least 12.
        boolean auNz = false;
        // Every item is scanned even after a match. The box runs from latitude -53 to -12 and
        // longitude 102 to 179, bounds included.
        for (EarthquakeItem item : cluster.getItems()) {
            Earthquake quake = item.getEarthquake();
            if (
                    quake.getLatitude() <= -12 &&
                            quake.getLatitude() >= -53 &&
                            quake.getLongitude() >= 102 &&
                            quake.getLongitude() <= 179) { // New Zealand or Australia, don't do any clustering for these
                auNz = true;
            }
        }
        if (auNz) {
            return false;
        } else {
            return cluster.getSize() >= 12;
        }
    }

    private LayerDrawable createBackground() {
        // Two ovals are stacked: the outline fills the whole icon, and colorDot sits inset on top
        // of it.
        colorDot = new ShapeDrawable(new OvalShape());
        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(0xfff6d234);
        LayerDrawable background = new LayerDrawable(new Drawable[]{outline, colorDot});
        int strokeWidth = (int) (density * 3);
        // Insetting layer 1, colorDot, by 3 dp on each side leaves a 3 dp ring of the outline
        // colour. At density 2 that ring is 6 pixels wide.
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth,
                strokeWidth);
        return background;
    }

    private SquareTextView createTextView(Context context) {
        SquareTextView iconTextView = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconTextView.setLayoutParams(layoutParams);
        // The library's amu_text id lets IconGenerator find this view and put the count text in
        // it.
        iconTextView.setId(R.id.amu_text);
        // 12 dp of padding keeps the count away from the ring. At density 1.5 this is (int) 18.0,
        // so 18 pixels.
        int padding = (int) (density * 12);
        iconTextView.setTextColor(Color.BLACK);
        iconTextView.setPadding(padding, padding, padding, padding);
        return iconTextView;
    }

    @Override
    protected void onBeforeClusterItemRendered(EarthquakeItem item, MarkerOptions options) {
        // The snippet comes from the item's description, because EarthquakeItem.getSnippet returns
        // null.
        options.title(item.getTitle());
        options.snippet(item.getDescription());
        try {
            // Exactly 5.0 is already magenta. Keep this threshold in step with onClusterItemUpdated.
            if (item.getEarthquake().getMagnitude() >= 5) {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
            } else {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onBeforeClusterItemRendered(item, options);
    }

    @Override
    protected void onClusterItemRendered(EarthquakeItem item, Marker marker) {
        super.onClusterItemRendered(item, marker);
        // The quake id goes on the tag after super.onClusterItemRendered has run.
        marker.setTag(item.getEarthquake().getId());
    }

    @Override
    protected void onClusterItemUpdated(EarthquakeItem item, Marker marker) {
        // Same magnitude threshold as onBeforeClusterItemRendered. Unlike it, this does not call super.
        marker.setTitle(item.getTitle());
        marker.setSnippet(item.getDescription());
        try {
            if (item.getEarthquake().getMagnitude() >= 5) {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
            } else {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
