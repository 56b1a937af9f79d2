/*
 * Lets the user pick a custom home location in one of two ways: choosing a city suggestion from an
 * autocomplete field, which is geocoded to coordinates, or long-pressing the map, which is reverse
 * geocoded to a display name. Both paths run the lookup on a new thread. They then return to the
 * UI thread to replace the shared customLocation, redraw the single home marker and show the Done
 * menu item. Done saves customLocation through LocationManager and closes the screen, unless a
 * long-press lookup has not yet produced a name. Each activity lifecycle callback is forwarded to
 * the MapView, and the chosen location and search text survive recreation through the
 * saved-instance bundle.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.myearthquakealertspro.R;
import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;


import java.util.List;

import app.earthquake.AlertScheduler;
import app.earthquake.ListenerRegistry;
import app.earthquake.LocationManager;
import quake.AddressLookup;
import quake.SavedLocation;

public class ChangeLocationActivity extends AppCompatActivity implements ListenerRegistry.Listener {
    MapView mapView;
    /**
     * The one home marker on the map; every new pick removes it before adding a replacement, so at
     * most one is shown.
     */
    Marker marker;
    /**
     * The location that Done will save. It is written by the search, long-press and restore paths,
     * always on the UI thread, and it stays null when nothing is stored or chosen.
     */
    SavedLocation customLocation;
    /**
     * Stays null until onCreateOptionsMenu runs. Every use of it is wrapped in a try block, so an
     * early pick that finds no menu only prints the exception.
     */
    Menu menu;
    PlacesAutocompleteTextView placesAutocomplete;
    private AlertDialog.Builder errorDialog;
    private ProgressBar progressBar;
    private RelativeLayout adsLayout;
    /**
     * Both flags must be true for finishWhenReady to save and close; only the Done handler sets
     * them.
     */
    private boolean locationReady;
    private boolean doneRequested;

    /**
     * Gate for leaving the screen with a result: it hides the progress bar, persists
     * customLocation, unregisters from ListenerRegistry and finishes. If either flag is false it
     * does nothing.
     */
    private void finishWhenReady(){
        if (locationReady && doneRequested){
            try{
                progressBar.setVisibility(View.GONE);
            } catch (Exception e){
                e.printStackTrace();
            }
            LocationManager.saveCustomLocation(this, customLocation);
            ListenerRegistry.removeListener(this);
            this.finish();
        }
    }

    /**
     * Can be called from a worker thread, because all view and dialog work is posted through
     * runOnUiThread. It hides the progress bar and shows a cancelable error dialog with a single
     * OK button.
     */
    final void showErrorDialog(Activity activity) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        errorDialog = new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.error))
                                .setCancelable(true)
                                .setMessage(getString(R.string.unable_to_download_location))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        errorDialog.show();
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
    public void onChange() {

    }

    /**
     * The portrait_only resource is read again because its value may differ for the new
     * configuration. The orientation lock is then either applied or lifted to match it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (getResources().getBoolean(R.bool.portrait_only)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // With edge-to-edge enabled, content is drawn under the system bars, which is why the
            // toolbar and map insets are padded below.
            EdgeToEdge.enable(this);
        } catch (Exception e){
            e.printStackTrace();
        }

        try{
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (getResources().getBoolean(R.bool.portrait_only)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        setContentView(R.layout.activity_changelocation);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Pushes the toolbar's content below the status bar by the top system-bar inset, and
        // passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        mapView = findViewById(R.id.map);
        placesAutocomplete = findViewById(R.id.places_autocomplete);
        progressBar = findViewById(R.id.progressBar);

        try {
            adsLayout = findViewById(R.id.ads);
            // The ads container is handed to AlertScheduler along with a view id. Any failure
            // there is only printed, so the rest of the screen still builds.
            AlertScheduler.getInstance(this).showBanner(adsLayout, this, R.id.adViewAppodealChangeLocation);
            AlertScheduler.getInstance(this).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Map padding can only be set on a GoogleMap, so the bottom inset is applied once the map
        // is ready. This keeps map controls above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(mapView, (v, insets) -> {
            Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setPadding(0, 0, 0, systemBarInsets.bottom);
                }
            });

            return insets;
        });

        placesAutocomplete.setLanguageCode(getString(R.string.notification_language));
        placesAutocomplete.setThreshold(1);

        // Starts from the stored location, but a saved-instance bundle wins. After recreation the
        // restored value replaces it, even when that value is null.
        customLocation = LocationManager.getCustomLocation(this);
        if (savedInstanceState != null){
            try{
                this.customLocation = (SavedLocation) savedInstanceState.getSerializable("customLocation");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if (customLocation != null){
            placesAutocomplete.setText(customLocation.getName(), false);
            placesAutocomplete.clearFocus();
        }
        placesAutocomplete.setHint(getString(R.string.search_for_location));
        placesAutocomplete.setResultType(AutocompleteResultType.CITIES_ONLY);
        placesAutocomplete.setOnPlaceSelectedListener(new OnPlaceSelectedListener() {
            @Override
            public void onPlaceSelected(final Place place) {
                try {
                    // Hides Done while the geocode runs, so a half-finished pick cannot be saved;
                    // the UI-thread block below shows it again on success.
                    menu.findItem(R.id.action_done).setVisible(false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // The name lookup runs on a separate thread, and its result is applied via
                // runOnUiThread. Any exception thrown here is only printed: no dialog appears and
                // Done stays hidden.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            AddressLookup addressLookup = new AddressLookup(ChangeLocationActivity.this);
                            final List<Address> addressList = addressLookup.getAddressesFromName(place.description, 1);
                            if (addressList.size() > 0){
                                final Address address = addressList.get(0);
                                // A result with a latitude or longitude of exactly zero is treated
                                // as a failed lookup, and the error dialog is shown instead.
                                if (address.getLatitude() == 0 || address.getLongitude() == 0){
                                    showErrorDialog(ChangeLocationActivity.this);
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A fresh SavedLocation is built with the suggestion text
                                        // as its name. Because the name is set, Done saves at
                                        // once, without the please-wait branch.
                                        customLocation = new SavedLocation();
                                        customLocation.setName(place.description);
                                        customLocation.setLatitude(address.getLatitude());
                                        customLocation.setLongitude(address.getLongitude());

                                        try {
                                            // Hides the soft keyboard from whichever view has
                                            // focus, then drops focus from the search field.
                                            View view = getCurrentFocus();
                                            if (view != null) {
                                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try{
                                            placesAutocomplete.clearFocus();
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        if (marker != null){
                                            marker.remove();
                                        }

                                        mapView.getMapAsync(new OnMapReadyCallback() {
                                            @Override
                                            public void onMapReady(GoogleMap googleMap) {
                                                marker = googleMap.addMarker(new MarkerOptions()
                                                        .title(customLocation.getName())
                                                        .position(new LatLng(customLocation.getLatitude(), customLocation.getLongitude()))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.home)));
                                                // Centers the camera on the chosen point at zoom
                                                // level 8, the same level used when the screen
                                                // opens.
                                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(customLocation.getLatitude(),customLocation.getLongitude()), 8));
                                            }
                                        });

                                        try {
                                            menu.findItem(R.id.action_done).setVisible(true);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });
                            } else{
                                showErrorDialog(ChangeLocationActivity.this);
                            }

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (mapView != null) {
            Bundle mapViewBundle = null;
            if (savedInstanceState != null) {
                mapViewBundle = savedInstanceState.getBundle("mapViewSaveState");
            }

            mapView.onCreate(mapViewBundle);


            // First map setup: it applies the theme preference, draws the marker for any existing
            // location, and installs the long-press picker.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL );

                    try{
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ChangeLocationActivity.this);

                        // Maps "automatic", "dark" and "light" to color schemes. Any other stored
                        // value leaves the map's default scheme in place.
                        String theme = preferences.getString("theme", "automatic");

                        if (theme.equals("automatic")) {
                            googleMap.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
                        } else if (theme.equals("dark")) {
                            googleMap.setMapColorScheme(MapColorScheme.DARK);
                        } else if (theme.equals("light")) {
                            googleMap.setMapColorScheme(MapColorScheme.LIGHT);
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    if (marker != null){
                        marker.remove();
                    }
                    if (customLocation != null){
                        LatLng home = new LatLng(customLocation.getLatitude(), customLocation.getLongitude());
                        marker = googleMap.addMarker(new MarkerOptions()
                                .title(customLocation.getName())
                                .position(home)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.home)));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(home, 8));
                    }

                    // A long press places a marker titled with the loading text. It creates a
                    // SavedLocation with coordinates but no name, then reverse geocodes the point
                    // on a new thread. Until the name arrives, Done shows the please-wait dialog.
                    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick(final LatLng latLng) {
                            if (marker != null){
                                marker.remove();
                            }
                            // The map is already ready here, so this callback receives the same
                            // GoogleMap; the marker is added there.
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    marker = googleMap.addMarker(new MarkerOptions()
                                            .title(getString(R.string.loading))
                                            .position(latLng)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.home)));

                                    customLocation = new SavedLocation();
                                    customLocation.setLatitude(latLng.latitude);
                                    customLocation.setLongitude(latLng.longitude);

                                    final AddressLookup addressLookup = new AddressLookup(ChangeLocationActivity.this);
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                // Only the first returned address is used. When the
                                                // list is empty, the title falls back to the
                                                // custom-location string.
                                                final List<Address> addressList = addressLookup.getAddressesFromLocation(latLng.latitude, latLng.longitude, 1);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // A newer press has replaced the location this
                                                            // lookup was for.
                                                            if (customLocation.getLatitude() != latLng.latitude || customLocation.getLongitude() != latLng.longitude){
                                                                return;
                                                            }
                                                            String text = getString(R.string.custom);

                                                            if (addressList.size() > 0){
                                                                String locality = addressList.get(0).getLocality();
                                                                String adminArea = addressList.get(0).getAdminArea();
                                                                String country = addressList.get(0).getCountryName();

                                                                // Missing parts become empty strings, so the length
                                                                // checks below can decide which parts to join.
                                                                if (locality == null){
                                                                    locality = "";
                                                                }
                                                                if (adminArea == null){
                                                                    adminArea = "";
                                                                }
                                                                if (country == null){
                                                                    country = "";
                                                                }
                                                                // The name is built as locality, then admin area,
                                                                // and the country only when there is no admin area.
                                                                // Example: "Ayr", "Ontario", "Canada" gives "Ayr,
                                                                // Ontario". Example: "", "", "Chile" first gives ",
                                                                // Chile", which the leading-separator strip turns
                                                                // into "Chile". If every part is empty, the result
                                                                // is the custom-location string.
                                                                text = "";

                                                                if (locality.length() > 0){
                                                                    text = String.format("%s", locality);
                                                                }
                                                                if (adminArea.length() > 0){
                                                                    text = String.format("%s, %s", text, adminArea);
                                                                }
                                                                if (country.length() > 0){
                                                                    if (adminArea.length() == 0) {
                                                                        text = String.format("%s, %s", text, country);
                                                                    }
                                                                }
                                                                if (text.startsWith(", ")){
                                                                    text = text.substring(2);
                                                                }
                                                                if (text.length() == 0){
                                                                    text = getString(R.string.custom);
                                                                }
                                                            }
                                                            // The resolved name is set on the marker, on
                                                            // customLocation and in the search field. Setting it
                                                            // on customLocation is what lets a later Done save
                                                            // directly.
                                                            marker.setTitle(text);
                                                            customLocation.setName(text);
                                                            placesAutocomplete.setText(text, false);
                                                            placesAutocomplete.clearFocus();
                                                            try {
                                                                menu.findItem(R.id.action_done).setVisible(true);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    thread.start();


                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the inflated menu so the pick handlers can toggle the Done item.
        getMenuInflater().inflate(R.menu.menu_changelocation, menu);
        this.menu = menu;

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            ListenerRegistry.removeListener(this);
        } catch (Exception e){
            e.printStackTrace();
        }

        try{
            if (mapView != null){
                mapView.onDestroy();
            }
        } catch (Exception e){

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try{
            if (mapView != null){
                mapView.onLowMemory();
            }
        } catch (Exception e){

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button leaves without saving; the same happens when Done is pressed with no
        // location chosen.
        if (id == android.R.id.home){
            ListenerRegistry.removeListener(this);
            finish();
        } else if (id == R.id.action_done) {
            if (customLocation == null){
                ListenerRegistry.removeListener(this);
                finish();
            } else if (customLocation.getLatitude() == 0 || customLocation.getLongitude() == 0 || customLocation.getName() != null){
                locationReady = false;
                doneRequested = true;
                locationReady = true;
                finishWhenReady();
            } else{
                // Coordinates are set but the place name has not been looked up yet
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.please_wait));
                        builder
                        .setMessage(getString(R.string.attempting_to_locate_location))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
        // The result of the superclass handler is returned for every item, including the two
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        try{
            if (mapView != null){
                // MapView needs each activity lifecycle event forwarded to it; onStart, onResume,
                // onStop, onLowMemory and onDestroy are forwarded the same way.
                mapView.onPause();
            }
        } catch (Exception e){
        }

        try {
            // AlertScheduler is told about the pause; onResume below sends it the matching call.
            AlertScheduler.getInstance(this).onPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the search text only when it was non-empty and the field was unfocused at save
        // time. A focused field keeps the text restored by its own view state.
        if (savedInstanceState != null){
            try{
                String searchText = (String) savedInstanceState.getSerializable("searchText");
                boolean searchTextHasFocus = savedInstanceState.getBoolean("searchTextHasFocus");
                if (searchText != null && searchText.length() > 0 && !searchTextHasFocus){
                    placesAutocomplete.setText(searchText, false);
                    placesAutocomplete.clearFocus();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The banner is requested again on every resume, after the view lookup is repeated.
            adsLayout = findViewById(R.id.ads);
            try {
                AlertScheduler.getInstance(this).showBanner(adsLayout, this, R.id.adViewAppodealChangeLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {

        }

        try {
            AlertScheduler.getInstance(this).onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map state is saved into a copy of outState, and that copy is stored under its own
        // key. onCreate reads that key back and hands it to mapView.onCreate.
        Bundle mapViewBundle = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewBundle);

        outState.putBundle("mapViewSaveState", mapViewBundle);

        try{
            // SavedLocation is stored as a Serializable, and onCreate reads it back by casting to
            // SavedLocation.
            outState.putSerializable("customLocation", customLocation);
        } catch (Exception e){
            e.printStackTrace();
        }
        try{
            outState.putString("searchText", placesAutocomplete.getEditableText().toString());
            outState.putBoolean("searchTextHasFocus", placesAutocomplete.hasFocus());
            // An unfocused field is blanked before super saves the view state, so on recreation its
            // text comes back only through the searchText entry above. The screen itself gets it
            // back at once, for a return without recreation.
            if (!placesAutocomplete.hasFocus()){
                placesAutocomplete.setText("", false);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
        // The default of true means the field's text is only put back when the focus flag was
        // actually saved as false.
        if (!outState.getBoolean("searchTextHasFocus", true)){
            placesAutocomplete.setText(outState.getString("searchText"), false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // A MapView must be started and stopped along with the activity; failures here are
            // swallowed without printing.
            mapView.onStart();
        } catch (Exception e){

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            mapView.onStop();
        } catch (Exception e){

        }
    }
}
