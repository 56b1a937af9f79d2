/*
 * Shows recent earthquakes as a clustered map and a list, both built from one fetched set.
 * reloadQuakes fetches on a worker thread and then, on the UI thread, filters allQuakes into
 * visibleQuakes by region, minimum magnitude and hour window, sorts them, updates the list and
 * starts a marker refresh. onResume repeats that filtering over the cached set and schedules a
 * reload every 20 seconds. Marker refreshes pass through QuakeLoader, LoadStarter, MarkerBuilder
 * and ClusterApplier, alternating between background and UI threads, and share loadingMarkers,
 * visibleQuakes, markersById, clusterManager and cameraMoved with this class.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.evlalor.myearthquakealertspro.R;

import app.earthquake.AlertScheduler;
import app.earthquake.AppPreferences;
import app.earthquake.Clock;
import app.earthquake.EarthquakeApi;
import app.earthquake.ListenerRegistry;
import app.earthquake.LocationManager;
import app.earthquake.OnboardingState;
import utils.TileSource;

import app.ui.EarthquakeListAdapter;

import quake.Earthquake;
import quake.EarthquakeClusterRenderer;
import quake.EarthquakeItem;
import quake.EarthquakeTileProvider;
import quake.SavedLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecentFragment extends Fragment implements ListenerRegistry.Listener {

    /**
     * True while a marker refresh runs. QuakeLoader waits for it to clear, and each later step
     * clears it when it ends or fails. volatile makes a clear done on one thread visible to the
     * loader thread that polls it.
     */
    volatile boolean loadingMarkers;
    /**
     * Nothing sets this back to false, so after the first automatic camera move no other one is
     * made for this fragment instance. That covers both the fit to the nearest quake and the zoom
     * to the first listed quake.
     */
    boolean cameraMoved;
    MainActivity activity;
    /**
     * The filtered, sorted subset of allQuakes shown in the list and on the map. Each rebuild
     * assigns a new list, and LoadStarter copies it before a builder thread reads it.
     */
    ArrayList<Earthquake> visibleQuakes;
    /**
     * Maps a quake id to the cluster item currently drawn for it. MarkerBuilder reads and edits it
     * on a background thread.
     */
    HashMap<String, EarthquakeItem> markersById;
    /**
     * Created once the map is ready in onViewCreated. While it is null, LoadStarter abandons any
     * refresh.
     */
    ClusterManager<EarthquakeItem> clusterManager;
    MapView mapView;
    private View rootView;
    private ProgressBar progressBar;
    private RelativeLayout topView;
    private RelativeLayout bottomView;
    private ListView listView;
    private EarthquakeListAdapter quakeAdapter;
    /**
     * Every quake from the last successful fetch, unfiltered. onResume refilters it without
     * fetching again.
     */
    private ArrayList<Earthquake> allQuakes;
    /**
     * Cancelled and cleared whenever a fetch returns data.
     */
    private Timer loadTimer;
    /**
     * Runs reloadQuakes every 20 seconds while resumed. It is cancelled in onPause, onDetach and
     * onDestroy.
     */
    private Timer refreshTimer;
    /**
     * Wall-clock time of the last successful update. Together with lastHours it decides how soon
     * onResume reloads.
     */
    private long lastUpdateMillis;
    /**
     * The hour window read at the start of the last reload. A different value on resume makes the
     * reload start at once.
     */
    private double lastHours;
    /**
     * A quake tapped while an alert is being prepared. onResume opens it when pendingOpen is set.
     */
    private Earthquake pendingQuake;
    private boolean pendingOpen;
    private EarthquakeClusterRenderer clusterRenderer;
    @SuppressWarnings("FieldCanBeLocal")
    private MarkerManager markerManager;
    @SuppressWarnings("FieldCanBeLocal")
    private GroundOverlayManager groundOverlayManager;
    @SuppressWarnings("FieldCanBeLocal")
    private PolygonManager polygonManager;
    @SuppressWarnings("FieldCanBeLocal")
    private PolylineManager polylineManager;
    /**
     * Non-null only while the fault-line overlay is on the map, so onResume adds it at most once
     * and removes it at most once.
     */
    private TileOverlay faultLinesOverlay;
    private EarthquakeTileProvider tileProvider;
    /**
     * The custom-location marker. Each resume removes the old one before drawing again, so at most
     * one stays on the map.
     */
    private Marker userMarker;
    private View noResultsView;
    /**
     * Static, so the consent screen is launched at most once per process even when fragments are
     * recreated.
     */
    private static boolean consentPrompted;

    /**
     * Fetches recent quakes on a new thread and applies the result on the UI thread to the visible
     * list, the table, the markers and the camera. A null result posts another attempt 10000 ms
     * later, so failed fetches keep retrying until data arrives. lastHours is read before fetching
     * so that onResume can tell whether the hour window changed since.
     */
    private void reloadQuakes() {
        try {
            lastHours = AppPreferences.getRecentNumberOfHours(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("Updating recent....");
        try {
            // The spinner appears only while a quake id is waiting to be opened, and is hidden
            // once data arrives.
            if (!activity.getPendingEarthquakeId().equals("")) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<Earthquake> quakes = EarthquakeApi.fetchRecentEarthquakes(activity, false);
                // If the fragment detached during the fetch, activity is null and the result is
                // dropped.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (quakes != null) {

                                if (loadTimer != null) {
                                    loadTimer.cancel();
                                    loadTimer = null;
                                }

                                allQuakes = quakes;

                                // Build visible quakes
                                double lowestMag = AppPreferences.getMinimumMagnitude(activity);
                                AppPreferences.Region region = AppPreferences.getRecentRegionFilter(activity);
                                visibleQuakes = new ArrayList<Earthquake>();
                                Earthquake quakeToOpen = null;
                                boolean isUS = false;
                                String addressState = "";
                                String addressCountry = "";
                                // For a COUNTRY filter, the stored region code is compared with
                                // each quake's country. A code such as "US-TX" also matches quakes
                                // whose country is "US" and whose state is "TX".
                                if (region == AppPreferences.Region.COUNTRY) {
                                    addressCountry = AppPreferences.getRecentRegion(activity);
                                    if (addressCountry.contains("US-")) {
                                        addressState = addressCountry.replace("US-", "");
                                        isUS = true;
                                    }
                                }
                                // Replacing null keeps the pendingId.equals("") test in the loop from
                                // throwing.
                                String pendingId = activity.getPendingEarthquakeId();
                                if (pendingId == null || pendingId.equals("")) {
                                    pendingId = "-";
                                }
                                // A minimum of 0 is widened to -10, so quakes with negative
                                // magnitudes down to -10 also pass.
                                if (lowestMag == 0) {
                                    lowestMag = -10.0;
                                }
                                double hours = AppPreferences.getRecentNumberOfHours(activity);
                                for (Earthquake eq : allQuakes) {
                                    // A quake is visible when it passes the region test (its
                                    // continent matches, all regions are chosen, or the country
                                    // matches), is at least the minimum magnitude, and is no older
                                    // than the hour window. For example, with 24 hours a quake
                                    // from 25 hours ago is dropped. The pending-id check runs for
                                    // every quake, filtered or not, so a pending quake opens even
                                    // when the filters hide it.
                                    if (eq.getContinent() == region || region == AppPreferences.Region.ALL_REGIONS
                                            || (region == AppPreferences.Region.COUNTRY && (addressCountry.equals(eq.getCountry()) || (isUS && eq.getCountry().equals("US") && addressState.equals(eq.getState()))))) {
                                        if (eq.getMagnitude() >= lowestMag && Clock.currentTimeMillis() - eq.getTime().getTime() <= hours * DateUtils.HOUR_IN_MILLIS) {
                                            visibleQuakes.add(eq);
                                        }
                                    }
                                    if (eq.getId().equals(pendingId) && !pendingId.equals("")) {
                                        quakeToOpen = eq;
                                        activity.setPendingEarthquakeId("");
                                    }
                                }
                                // When no sort preference matches, the list keeps the fetched
                                // order.
                                if (AppPreferences.getRecentSort(getActivity()) == AppPreferences.RecentSort.TIME) {
                                    Collections.sort(visibleQuakes, new TimeComparator());
                                } else if (AppPreferences.getRecentSort(getActivity()) == AppPreferences.RecentSort.DISTANCE) {
                                    Collections.sort(visibleQuakes, new DistanceComparator());
                                } else if (AppPreferences.getRecentSort(getActivity()) == AppPreferences.RecentSort.MAGNITUDE) {
                                    Collections.sort(visibleQuakes, new MagnitudeComparator());
                                }

                                // The ready flag is true only when at least one quake passed the
                                // filters.
                                if (visibleQuakes.size() > 0) {
                                    AppPreferences.setReady(true);
                                } else {
                                    AppPreferences.setReady(false);
                                }

                                // Update markers
                                updateMarkers(true);
                                progressBar.setVisibility(View.GONE);

                                // Update table
                                quakeAdapter.updateItems(visibleQuakes);

                                try {
                                    // The no-results view shows only when data exists but the
                                    // filters hide all of it. An empty fetch leaves it hidden.
                                    if (allQuakes.size() > 0 && visibleQuakes.size() == 0) {
                                        noResultsView.setVisibility(View.VISIBLE);
                                    } else {
                                        noResultsView.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                lastUpdateMillis = System.currentTimeMillis();

                                System.out.println("Update table with " + visibleQuakes.size() + " earthquakes");

                                // The pending quake's details open after the list and markers have
                                // been updated.
                                if (quakeToOpen != null) {
                                    Intent intent = new Intent(getActivity(), EarthquakeActivity.class);
                                    intent.putExtra("com.example.myearthquakealerts.controllers.earthquake", quakeToOpen);
                                    startActivity(intent);
                                }

                                // Move camera to quakes
                                if (!cameraMoved && !AppPreferences.isZoomInRecent(activity)) {
                                    // Fitting the map to the user and the nearest quake is used
                                    // only when the zoom-to-recent preference is off. When it is
                                    // on, ClusterApplier zooms to the first listed quake instead.
                                    moveCameraToQuakes();
                                }
                            } else {
                                // Try again later
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    reloadQuakes();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 10000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Starts a QuakeLoader on a new thread, which waits for any running refresh to finish before
     * starting its own. Without a map view no refresh starts. refresh is true on every call in
     * this class, which lets ClusterApplier zoom to the first quake.
     */
    private void updateMarkers(boolean refresh) {
        try {
            if (mapView != null) {
                QuakeLoader loader = new QuakeLoader(this, refresh);
                Thread loaderThread = new Thread(loader);
                loaderThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames the user's position and the nearest visible quake, at most once per fragment. A saved
     * custom location takes precedence over the last device fix. cameraMoved is set before the map
     * callbacks run, so later calls from onResume, onChange and reloadQuakes do nothing once one
     * call has passed the guards.
     */
    private void moveCameraToQuakes() {
        Location myLoc = LocationManager.getInstance().getLastLocation();
        try {
            SavedLocation saved = LocationManager.getCustomLocation(activity);
            if (saved != null) {
                myLoc = new Location("");
                myLoc.setLatitude(saved.getLatitude());
                myLoc.setLongitude(saved.getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a location or any visible quakes the method returns with cameraMoved still
        // false, so a later call can try again.
        if (visibleQuakes == null || myLoc == null) return;
        if (visibleQuakes.size() == 0) return;
        if (cameraMoved) return;

        cameraMoved = true;

        // Australia and New Zealand get a fixed view
        if (!(myLoc.getLatitude() <= -12 && myLoc.getLatitude() >= -53 && myLoc.getLongitude() >= 102 && myLoc.getLongitude() <= 175)) {

            // A copy is sorted by straight-line distance from the origin, nearest first, so
            // visibleQuakes keeps its order. Only element 0 is used.
            final ArrayList<Earthquake> sorted = new ArrayList<Earthquake>(visibleQuakes);
            final Location origin = myLoc;
            Collections.sort(sorted, new Comparator<Earthquake>() {
                @Override
                public int compare(Earthquake earthquake, Earthquake earthquake2) {
                    Location a = new Location("");
                    a.setLatitude(earthquake.getLatitude());
                    a.setLongitude(earthquake.getLongitude());
                    Location b = new Location("");
                    b.setLatitude(earthquake2.getLatitude());
                    b.setLongitude(earthquake2.getLongitude());
                    return Double.valueOf(a.distanceTo(origin)).compareTo((double) b.distanceTo(origin));
                }
            });

            // The bounds span only the user and the nearest quake. For example, a user at (34,
            // -118) and a quake at (36, -120) give bounds from (34, -120) to (36, -118).
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(myLoc.getLatitude(), myLoc.getLongitude()));
            builder.include(new LatLng(sorted.get(0).getLatitude(), sorted.get(0).getLongitude()));

            final LatLngBounds bounds = builder.build();

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The camera moves only after the map has finished loading, with 150 px
                    // padding. If that throws, 20 and then 0 are tried.
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            try {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                                googleMap.animateCamera(cu);
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                                    googleMap.animateCamera(cu);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                                    googleMap.animateCamera(cu);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // The fixed-view area in the test above covers latitudes -53 to -12 and longitudes 102
            // to 175. Within it, locations between latitudes -53 and -31 and longitudes 162 and
            // 172 jump to (-41, 173) at zoom 4.15. Every other location jumps to (-29, 146) at
            // zoom 2.75, without animation and without waiting for the map to load.
            if (myLoc.getLatitude() >= -53 && myLoc.getLatitude() <= -31 && myLoc.getLongitude() >= 162 && myLoc.getLongitude() <= 172) {
                final LatLng target = new LatLng(-41.0, 173.0);
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(target, 4.15f);
                        googleMap.moveCamera(cu);
                    }
                });
            } else {
                final LatLng target = new LatLng(-29.0, 146.0);
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(target, 2.75f);
                        googleMap.moveCamera(cu);
                    }
                });
            }
        }
    }

    /**
     * The host is kept only when it is a MainActivity. Any other host leaves activity unchanged.
     */
    private void bindActivity(Context context) {
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    /**
     * Newest first: the second quake's time is compared with the first's.
     */
    public static class TimeComparator implements Comparator<Earthquake> {
        @Override
        public int compare(Earthquake earthquake, Earthquake earthquake2) {
            return earthquake2.getTime().compareTo(earthquake.getTime());
        }
    }

    /**
     * Nearest first by getDistance. When both distances are exactly 0, the pair falls back to
     * newest first. When only one is 0, that one sorts first as the smaller value.
     */
    public static class DistanceComparator implements Comparator<Earthquake> {
        @Override
        public int compare(Earthquake earthquake, Earthquake earthquake2) {
            double aDist = earthquake.getDistance();
            Double a = 0.0 + aDist;
            double bDist = earthquake2.getDistance();
            Double b = 0.0 + bDist;
            if (aDist == 0 && bDist == 0) {
                return earthquake2.getTime().compareTo(earthquake.getTime());
            }
            return a.compareTo(b);
        }
    }

    /**
     * Largest magnitude first, because the second quake's magnitude is compared with the first's.
     */
    public static class MagnitudeComparator implements Comparator<Earthquake> {
        @Override
        public int compare(Earthquake earthquake, Earthquake earthquake2) {
            Double a = 0.0 + earthquake.getMagnitude();
            return Double.valueOf(earthquake2.getMagnitude()).compareTo(a);
        }
    }

    /**
     * Removes any existing sort and search items before inflating the recent menu, so repeated
     * registrations do not show them twice. The provider is removed with the fragment's view.
     */
    protected void addRecentMenu() {

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                try {
                    menu.removeItem(R.id.action_sort);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    menu.removeItem(R.id.action_search);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    menuInflater.inflate(R.menu.menu_recent, menu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every menu click to other handlers.
                return false;
            }
        }, getViewLifecycleOwner());

    }

    /**
     * MAP_TABLE shows both containers, MAP only the top one, and any other value only the bottom
     * one.
     */
    public void updateViewVisibility() {
        AppPreferences.RecentDisplay display = AppPreferences.getRecentShow(getActivity());
        if (display == AppPreferences.RecentDisplay.MAP_TABLE) {
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
        } else if (display == AppPreferences.RecentDisplay.MAP) {
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
        } else {
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each registry notification retries the camera fit, posted to the UI thread. Once cameraMoved
     * is set the retry does nothing, and while detached no retry is posted.
     */
    @Override
    public void onChange() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!cameraMoved && !AppPreferences.isZoomInRecent(activity)) {
                            // Move camera to quakes
                            moveCameraToQuakes();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Both this overload and the Context one at the end of the class bind the host, so activity is
     * set whichever one the platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bindActivity(activity);
    }

    /**
     * Reapplies the theme's color scheme and recomputes the cluster grid from the new screen size,
     * for example after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull GoogleMap googleMap) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Map styling
                                try {
                                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    // The "theme" preference defaults to "automatic". Any value
                                    // other than the three handled leaves the map's scheme as it
                                    // is.
                                    String theme = sharedPrefs.getString("theme", "automatic");
                                    if (theme.equals("automatic")) {
                                        googleMap.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
                                    } else if (theme.equals("dark")) {
                                        googleMap.setMapColorScheme(MapColorScheme.DARK);
                                    } else if (theme.equals("light")) {
                                        googleMap.setMapColorScheme(MapColorScheme.LIGHT);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Update cluster manager
                                try {
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                    // Grid cells are 1.5 times the screen size in dp. A 360 x 640
                                    // dp screen gives a 540 x 960 grid, and re-clustering applies
                                    // it at once.
                                    float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
                                    float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
                                    int gridSizeX = (int) (1.5 * dpWidth);
                                    int gridSizeY = (int) (1.5 * dpHeight);
                                    clusterManager.getAlgorithm().setGridSize(gridSizeX, gridSizeY);
                                    clusterManager.cluster();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        listView = rootView.findViewById(R.id.list);
        progressBar = rootView.findViewById(R.id.spinner);
        topView = rootView.findViewById(R.id.topView);
        bottomView = rootView.findViewById(R.id.bottomView);
        noResultsView = rootView.findViewById(R.id.noResults);
        mapView = rootView.findViewById(R.id.map);

        // The MapView needs its lifecycle forwarded by hand. This onCreate is matched by the
        // forwards in onStart, onResume, onPause, onStop, onDestroy, onLowMemory and
        // onSaveInstanceState.
        mapView.onCreate(savedInstanceState);

        listView.setClipToPadding(false);
        // The bottom padding follows the system bar inset and clipToPadding is off, so the last
        // rows can scroll clear of the bar while the list still draws beneath it.
        ViewCompat.setOnApplyWindowInsetsListener(listView, (v, windowInsets) -> {
            v.setPadding(0, 0, 0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return windowInsets;
        });

        return rootView;
    }

    /**
     * Stops periodic reloads and unregisters this fragment, so the registry no longer calls
     * onChange.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        try {
            ListenerRegistry.removeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the view references. With mapView null, updateMarkers and the guarded lifecycle
     * forwards do nothing.
     */
    @Override
    public void onDestroyView() {
        rootView = null;
        progressBar = null;
        topView = null;
        bottomView = null;
        listView = null;
        noResultsView = null;
        mapView = null;
        super.onDestroyView();
    }

    /**
     * Clearing activity makes a fetch that finishes later drop its result.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        activity = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Cancelling the timer stops reloads while paused. onResume schedules a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Brings the screen up to date after the user returns. It refilters the cached quakes and
     * refreshes the markers, then either opens a pending quake or schedules reloads. It also
     * reapplies the location layer, the custom-location marker, the fault lines and the map type.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            MainActivity.currentPage = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            activity.getSupportActionBar().setTitle(getString(R.string.recent_earthquakes));
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mapView != null) {
            mapView.onResume();
        }

        try {
            if (!cameraMoved && !AppPreferences.isZoomInRecent(activity)) {
                // Move camera to quakes
                moveCameraToQuakes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A quake tapped while an alert was shown opens now that the alert has closed.
        Earthquake quakeToOpen = pendingOpen ? pendingQuake : null;
        pendingOpen = false;
        pendingQuake = null;

        // Update visible quakes and refresh list
        if (quakeAdapter != null) {
            // The same filtering and sorting as reloadQuakes, run over allQuakes from the last
            // fetch, so changed settings show without waiting for the network.
            double lowestMag = AppPreferences.getMinimumMagnitude(activity);
            AppPreferences.Region region = AppPreferences.getRecentRegionFilter(activity);
            visibleQuakes = new ArrayList<Earthquake>();
            boolean isUS = false;
            String addressState = "";
            String addressCountry = "";
            if (region == AppPreferences.Region.COUNTRY) {
                addressCountry = AppPreferences.getRecentRegion(activity);
                if (addressCountry.contains("US-")) {
                    addressState = addressCountry.replace("US-", "");
                    isUS = true;
                }
            }
            String pendingId = activity.getPendingEarthquakeId();
            if (pendingId == null || pendingId.equals("")) {
                pendingId = "-";
            }
            if (lowestMag == 0) {
                lowestMag = -10.0;
            }
            double hours = AppPreferences.getRecentNumberOfHours(activity);
            for (Earthquake eq : allQuakes) {
                if (eq.getContinent() == region || region == AppPreferences.Region.ALL_REGIONS
                        || (region == AppPreferences.Region.COUNTRY && (addressCountry.equals(eq.getCountry()) || (isUS && eq.getCountry().equals("US") && addressState.equals(eq.getState()))))) {
                    if (eq.getMagnitude() >= lowestMag && Clock.currentTimeMillis() - eq.getTime().getTime() <= hours * DateUtils.HOUR_IN_MILLIS) {
                        visibleQuakes.add(eq);
                    }
                }
                if (eq.getId().equals(pendingId) && !pendingId.equals("")) {
                    quakeToOpen = eq;
                    activity.setPendingEarthquakeId("");
                }
            }
            if (AppPreferences.getRecentSort(getActivity()) == AppPreferences.RecentSort.TIME) {
                Collections.sort(visibleQuakes, new TimeComparator());
            } else if (AppPreferences.getRecentSort(getActivity()) == AppPreferences.RecentSort.DISTANCE) {
                Collections.sort(visibleQuakes, new DistanceComparator());
            } else if (AppPreferences.getRecentSort(getActivity()) == AppPreferences.RecentSort.MAGNITUDE) {
                Collections.sort(visibleQuakes, new MagnitudeComparator());
            }
            quakeAdapter.updateItems(visibleQuakes);

            try {
                if (allQuakes.size() > 0 && visibleQuakes.size() == 0) {
                    noResultsView.setVisibility(View.VISIBLE);
                } else {
                    noResultsView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Update markers with the newly computed visibleQuakes
            updateMarkers(true);
        }

        // Opening a quake skips scheduling reloads for this resume. The next resume schedules
        // them.
        if (quakeToOpen != null) {
            Intent intent = new Intent(getActivity(), EarthquakeActivity.class);
            intent.putExtra("com.example.myearthquakealerts.controllers.earthquake", quakeToOpen);
            startActivity(intent);
        } else {
            // Refresh quakes
            long nextTime = 0;
            // The first reload is delayed only when the last update was under 20 seconds ago and
            // the hour window is unchanged. For example, 5 seconds after an update the first run
            // comes after 15000 ms; otherwise it runs at once. After that it repeats every 20000
            // ms.
            if (((System.currentTimeMillis() - lastUpdateMillis) / 1000) < (20) && AppPreferences.getRecentNumberOfHours(activity) == lastHours) {
                nextTime = 20000 - (System.currentTimeMillis() - lastUpdateMillis);
            }
            if (nextTime < 0) {
                nextTime = 0;
            }
            System.err.println("Update in " + (nextTime / 1000) + " seconds");
            // TimerTask runs on the timer's own thread, so the reload is posted to the UI thread.
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadQuakes();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, nextTime, 20000);
        }

        updateViewVisibility();

        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull GoogleMap googleMap) {
                    // If activity was cleared, the host is read again from getActivity. The
                    // callback stops if the fragment is no longer attached.
                    if (activity == null) {
                        activity = (MainActivity) getActivity();
                    }
                    if (activity == null) return;

                    try {
                        // The my-location layer is on only when no custom location is set and
                        // coarse or fine location permission is granted.
                        if (LocationManager.getCustomLocation(activity) != null) {
                            googleMap.setMyLocationEnabled(false);
                        } else {
                            if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                googleMap.setMyLocationEnabled(true);
                            } else {
                                googleMap.setMyLocationEnabled(false);
                            }
                        }
                    } catch (SecurityException se) {
                        se.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        SavedLocation saved = LocationManager.getCustomLocation(activity);
                        // The old marker is removed first, so a custom location cleared in
                        // settings disappears from the map too.
                        if (userMarker != null) {
                            userMarker.remove();
                        }
                        if (saved != null) {
                            boolean hasName = false;
                            if (saved.getName() != null && saved.getName().length() > 0) {
                                hasName = true;
                            }
                            String name = hasName ? saved.getName() : getString(R.string.custom);
                            LatLng location = new LatLng(saved.getLatitude(), saved.getLongitude());
                            userMarker = googleMap.addMarker(new MarkerOptions().title(name).position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.home)));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The overlay follows the preference and uses the tileProvider built in
                        // onViewCreated.
                        if (AppPreferences.isShowFaultLines(activity)) {
                            if (faultLinesOverlay == null) {
                                faultLinesOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                            }
                        } else {
                            if (faultLinesOverlay != null) {
                                faultLinesOverlay.remove();
                                faultLinesOverlay = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Any map type other than the three handled falls back to the normal map.
                    switch (AppPreferences.getMapType(activity)) {
                        case TERRAIN:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            break;
                        case SATELLITE:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            break;
                        case HYBRID:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            break;
                        default:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Outside the view's lifetime mapView is null, and the resulting exception is ignored.
            // The same holds in onStart and onStop.
            mapView.onSaveInstanceState(outState);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            mapView.onStart();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            mapView.onStop();
        } catch (Exception e) {
        }
    }

    /**
     * Registers for registry notifications and builds the cluster setup once the map is ready. It
     * also wires map and list taps, fills the list, and may launch the consent screen on first
     * use.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListenerRegistry.addListener(this);

        try {
            // Built here so that onResume can add the fault-line overlay. If construction throws,
            // tileProvider stays null.
            tileProvider = new EarthquakeTileProvider(TileSource.getInstance(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull GoogleMap googleMap) {

                    if (activity == null) {
                        activity = (MainActivity) getActivity();
                    }
                    if (activity == null) return;

                    // Map styling
                    try {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        String theme = sharedPrefs.getString("theme", "automatic");
                        if (theme.equals("automatic")) {
                            googleMap.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
                        } else if (theme.equals("dark")) {
                            googleMap.setMapColorScheme(MapColorScheme.DARK);
                        } else if (theme.equals("light")) {
                            googleMap.setMapColorScheme(MapColorScheme.LIGHT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    switch (AppPreferences.getMapType(activity)) {
                        case TERRAIN:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            break;
                        case SATELLITE:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            break;
                        case HYBRID:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            break;
                        default:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            break;
                    }

                    try {
                        if (LocationManager.getCustomLocation(activity) != null) {
                            googleMap.setMyLocationEnabled(false);
                        } else {
                            if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                googleMap.setMyLocationEnabled(true);
                            } else {
                                googleMap.setMyLocationEnabled(false);
                            }
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Map layers
                    markerManager = new MarkerManager(googleMap);
                    groundOverlayManager = new GroundOverlayManager(googleMap);
                    polygonManager = new PolygonManager(googleMap);
                    polylineManager = new PolylineManager(googleMap);

                    // Cluster markers
                    clusterManager = new ClusterManager<EarthquakeItem>(activity, googleMap, markerManager);
                    // Sized as in onConfigurationChanged. Items that fall in the same grid cell
                    // form one cluster, so larger cells merge more quakes.
                    try {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
                        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
                        int gridSizeX = (int) (1.5 * dpWidth);
                        int gridSizeY = (int) (1.5 * dpHeight);
                        GridBasedAlgorithm<EarthquakeItem> gridBasedAlgorithm = new GridBasedAlgorithm<EarthquakeItem>(gridSizeX, gridSizeY);
                        clusterManager.setAlgorithm(gridBasedAlgorithm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Camera-idle events make the cluster manager re-cluster for the new zoom, and
                    // marker clicks go through it to the listeners below.
                    googleMap.setOnCameraIdleListener(clusterManager);
                    googleMap.setOnMarkerClickListener(clusterManager);
                    clusterRenderer = new EarthquakeClusterRenderer(activity, googleMap, clusterManager);
                    clusterManager.setRenderer(clusterRenderer);
                    // Tapping a cluster zooms to fit all its items with 100 px padding, or with 0
                    // if that throws. Returning true stops the map's default marker handling.
                    clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<EarthquakeItem>() {
                        @Override
                        public boolean onClusterClick(@NonNull Cluster<EarthquakeItem> earthquakeItemCluster) {
                            try {
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(@NonNull GoogleMap googleMap) {
                                        LatLngBounds.Builder builder = LatLngBounds.builder();
                                        for (ClusterItem item : earthquakeItemCluster.getItems()) {
                                            builder.include(item.getPosition());
                                        }
                                        //Change the padding as per needed
                                        try {
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                                        } catch (Exception e) {
                                            try {
                                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });

                    clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<EarthquakeItem>() {
                        @Override
                        public void onClusterItemClick(EarthquakeItem earthquakeItem) {
                            Earthquake quake = null;
                            try {
                                // The tapped item is matched to visibleQuakes by id, so an item
                                // whose quake is no longer in that list opens nothing.
                                for (Earthquake q : visibleQuakes) {
                                    if (q.getId().equals(earthquakeItem.getEarthquake().getId())) {
                                        quake = q;
                                    }
                                }

                                MainActivity activity = (MainActivity) getActivity();
                                if (quake == null) return;
                                pendingOpen = false;
                                pendingQuake = null;
                                try {
                                    // For the distance check, a custom location beats the last
                                    // device fix, and the last fix beats the saved location.
                                    Location myLoc = null;
                                    if (LocationManager.getInstance().getLastLocation() != null) {
                                        myLoc = LocationManager.getInstance().getLastLocation();
                                    } else if (LocationManager.getInstance().getSavedLocation(activity) != null) {
                                        myLoc = LocationManager.getInstance().getSavedLocation(activity);
                                    }
                                    SavedLocation saved = LocationManager.getCustomLocation(activity);
                                    if (saved != null) {
                                        myLoc = new Location("");
                                        myLoc.setLatitude(saved.getLatitude());
                                        myLoc.setLongitude(saved.getLongitude());
                                    }
                                    double distance = 0;
                                    if (myLoc != null) {
                                        Location a = new Location("");
                                        a.setLatitude(quake.getLatitude());
                                        a.setLongitude(quake.getLongitude());
                                        distance = a.distanceTo(myLoc);
                                    }
                                    // An alert comes first only when the distance is non-zero, no
                                    // nearby quake was recorded in the last 3 hours, and the
                                    // scheduler allows showing. The quake is then kept in
                                    // pendingQuake and the alert is shown after 1000 ms, and
                                    // onResume opens the quake once the alert closes. Otherwise,
                                    // or if any step throws, the details open at once.
                                    if (distance > 0 && EarthquakeApi.latestNearbyQuakeTime < Clock.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS && AlertScheduler.getInstance(activity).canShow(activity, true)) {
                                        final MainActivity mainActivity = activity;
                                        mainActivity.prepareAlert();
                                        pendingOpen = true;
                                        pendingQuake = quake;
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (mainActivity != null) {
                                                        AlertScheduler.getInstance(mainActivity).show(mainActivity);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 1000);
                                    }
                                } catch (Exception e) {
                                    pendingOpen = false;
                                    e.printStackTrace();
                                }
                                if (!pendingOpen) {
                                    Intent intent = new Intent(getActivity(), EarthquakeActivity.class);
                                    intent.putExtra("com.example.myearthquakealerts.controllers.earthquake", quake);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        // Each new view starts with empty data and an empty marker map, so the first MarkerBuilder
        // run afterwards adds every quake.
        allQuakes = new ArrayList<Earthquake>();
        visibleQuakes = new ArrayList<Earthquake>();
        markersById = new HashMap<String, EarthquakeItem>();

        if (visibleQuakes == null) {
            visibleQuakes = new ArrayList<Earthquake>();
        }
        if (allQuakes == null) {
            allQuakes = new ArrayList<Earthquake>();
        }
        if (markersById == null) {
            markersById = new HashMap<String, EarthquakeItem>();
        }

        // The adapter starts with the same list object as visibleQuakes. Later rebuilds pass their
        // new lists through updateItems.
        quakeAdapter = new EarthquakeListAdapter(activity, visibleQuakes);
        listView.setAdapter(quakeAdapter);
        quakeAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes visibleQuakes, the list the adapter was last given.
                Earthquake quake = visibleQuakes.get(position);
                pendingOpen = false;
                pendingQuake = null;
                try {
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    Location myLoc = null;
                    if (LocationManager.getInstance().getLastLocation() != null) {
                        myLoc = LocationManager.getInstance().getLastLocation();
                    } else if (LocationManager.getInstance().getSavedLocation(mainActivity) != null) {
                        myLoc = LocationManager.getInstance().getSavedLocation(mainActivity);
                    }
                    SavedLocation saved = LocationManager.getCustomLocation(mainActivity);
                    if (saved != null) {
                        myLoc = new Location("");
                        myLoc.setLatitude(saved.getLatitude());
                        myLoc.setLongitude(saved.getLongitude());
                    }
                    double distance = 0;
                    if (myLoc != null) {
                        Location a = new Location("");
                        a.setLatitude(quake.getLatitude());
                        a.setLongitude(quake.getLongitude());
                        distance = a.distanceTo(myLoc);
                    }
                    // The same alert rule as a map item tap: an eligible quake waits in
                    // pendingQuake until onResume, and any other quake opens immediately.
                    if (distance > 0 && EarthquakeApi.latestNearbyQuakeTime < Clock.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS && AlertScheduler.getInstance(mainActivity).canShow(mainActivity, true)) {
                        mainActivity.prepareAlert();
                        pendingOpen = true;
                        pendingQuake = quake;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mainActivity != null) {
                                        AlertScheduler.getInstance(mainActivity).show(mainActivity);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);
                    }
                } catch (Exception e) {
                    pendingOpen = false;
                    e.printStackTrace();
                }
                if (!pendingOpen) {
                    Intent intent = new Intent(getActivity(), EarthquakeActivity.class);
                    intent.putExtra("com.example.myearthquakealerts.controllers.earthquake", quake);
                    startActivity(intent);
                }
            }
        });

        updateViewVisibility();

        // Show consent form
        if (!OnboardingState.isOnboardingDone(activity) && !consentPrompted) {
            // Before the consent screen opens on first use, the twelve-hour clock is switched on
            // when the locale's country is one of the six listed codes.
            consentPrompted = true;
            try {
                Locale locale = Locale.getDefault();
                if (locale.getCountry().equals("US") || locale.getCountry().equals("CA") || locale.getCountry().equals("NZ") || locale.getCountry().equals("GB") || locale.getCountry().equals("AU") || locale.getCountry().equals("IE")) {
                    AppPreferences.setShowTwelveHours(activity, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(activity, PermissionConsentActivity.class);
            startActivity(intent);
        }

        addRecentMenu();
    }

    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }
}
