/*
 * Shows a screen where the user picks a region, a magnitude option and a from/to date range, and
 * lists the matching earthquakes. Each spinner or date change calls performSearch, which checks
 * the range against a day limit derived from the magnitude option and region. If the range passes,
 * it runs EarthquakeApi.searchEarthquakes on a background thread and hands the sorted results back
 * to the main thread. A counter of started searches lets only the newest search fill the list.
 * Search settings, region tables and results live in fields that outlast the view, so
 * onViewCreated rebuilds the widgets from them, and a menu provider tied to the view lifecycle
 * adds a sort action.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.evlalor.myearthquakealertspro.R;

import app.earthquake.AlertScheduler;
import app.earthquake.Clock;
import app.earthquake.EarthquakeApi;
import app.ui.EarthquakeListAdapter;
import quake.Earthquake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class SearchFragment extends Fragment {

    /**
     * Host activity, set in either onAttach overload and cleared in onDetach; the background
     * search checks it for null to detect that the fragment has left its activity.
     */
    private MainActivity mainActivity;
    private View rootView;

    /**
     * Selected region: "0" to "6" for the fixed options, a country code from Locale, or "US-" plus
     * a state code. It defaults to "0" in onViewCreated, so performSearch can call equals on it.
     */
    protected String regionCode;
    /**
     * Position in the magnitude spinner; besides being passed to the search, it chooses the base
     * day limit in performSearch.
     */
    protected int magnitudeIndex;

    /**
     * Both dates stay null until picked, and performSearch does nothing beyond hiding its messages
     * until both are set. They are fields, not view state, so they survive a view rebuild.
     */
    protected Calendar fromDate;
    protected Calendar toDate;

    /**
     * Chosen sort option: 1 sorts by distance, 2 by magnitude, and any other value, including the
     * default 0, by time.
     */
    protected int sortOrder;

    /**
     * Parallel arrays: regionNames[i] is shown in the region spinner and regionCodes[i] is the
     * code used for the search. They are built once per fragment instance.
     */
    private String[] regionNames;
    private String[] regionCodes;

    private ListView searchList;
    private LinearLayout dateFromLayout;
    private LinearLayout dateToLayout;
    private TextView dateFromText;
    private TextView dateToText;
    private LinearLayout noResultsLayout;
    private LinearLayout invalidParamsLayout;
    private Spinner regionSpinner;
    private Spinner magnitudeSpinner;
    private ProgressBar progressBar;

    /**
     * Results currently shown; sortEarthquakes reorders this list in place, and list clicks index
     * into it.
     */
    private ArrayList<Earthquake> earthquakes;
    private EarthquakeListAdapter adapter;
    private Timer timer;
    /** Counts the searches started, so results of one that a newer search replaced are dropped. */
    private int searchCount;


    /**
     * Leaves mainActivity unchanged when the host is not a MainActivity.
     */
    private void attachMainActivity(Context context) {
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    /**
     * The dialog opens with the current sortOrder checked. Picking an option re-sorts the existing
     * results and refreshes the adapter without a new search.
     */
    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeDialog);
        builder.setTitle(getString(R.string.sort_by)).setSingleChoiceItems(R.array.recentSortOptions, sortOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sortOrder = which;
                sortEarthquakes();
                // Update the list with sorted list
                adapter.updateItems(earthquakes);
                // Close dialog
                dialog.cancel();
            }
        });
        AlertDialog sortDialog = builder.create();

        sortDialog.show();
    }

    /**
     * Sorts earthquakes in place with comparators from RecentFragment, so callers must refresh the
     * adapter afterwards for the new order to show.
     */
    private void sortEarthquakes() {
        // Sort the list based on which option the user selected
        if (sortOrder == 1) {
            // Sort by distance
            Collections.sort(earthquakes, new RecentFragment.DistanceComparator());
        } else if (sortOrder == 2) {
            // Sort by magnitude
            Collections.sort(earthquakes, new RecentFragment.MagnitudeComparator());
        } else {
            // Sort by time
            Collections.sort(earthquakes, new RecentFragment.TimeComparator());
        }
    }

    /**
     * Validates the date range, optionally triggers a data refresh, then searches off the main
     * thread. Results are applied on the main thread only if no newer search has started since.
     */
    private void performSearch() {
        Log.d("MEA", "Check search parameters");
        // Taken before any validation, so even a rejected call makes older in-flight searches
        // stale.
        final int search = ++searchCount;
        noResultsLayout.setVisibility(View.GONE);
        invalidParamsLayout.setVisibility(View.GONE);
        // Check if parameters are valid
        if (fromDate != null && toDate != null) {
            // Magnitude options 0 and anything above 7 keep 7 days. Options 1 to 3 scale it by 1.2
            // per step: option 1 gives 8.4, cut to 8; option 2 gives 16.8, cut to 16; option 3
            // gives 25.
            int maxSearch = 7;
            if (magnitudeIndex > 0 && magnitudeIndex < 4) {
                maxSearch = (int) (7 * (1.2 * magnitudeIndex));
            } else if (magnitudeIndex == 4) {
                maxSearch = 183;
            } else if (magnitudeIndex == 5) {
                maxSearch = 366;
            } else if (magnitudeIndex == 6) {
                maxSearch = (365 * 3) + 1;
            } else if (magnitudeIndex == 7) {// Max search allowed is 20 years
                maxSearch = (365 * 20) + 1;
            }
            // Both calendars carry the time of day they were picked, and the convert call
            // truncates. From day 1 at 10:00 to day 8 at 09:00 is 6 days 23 hours, which counts as
            // 6.
            long milliDiff = toDate.getTime().getTime() - fromDate.getTime().getTime();
            long daysDiff = TimeUnit.DAYS.convert(milliDiff, TimeUnit.MILLISECONDS);
            // The compound assignment narrows back to int. With option 2, region "1" gives 16 ×
            // 1.4 = 22.4, stored as 22. Region "0" keeps the base, "2" to "5" use 1.8, and any
            // country or state code uses 2.5.
            if (regionCode.equals("1")) {
                maxSearch *= 1.4;
            } else if (regionCode.equals("2") || regionCode.equals("3") || regionCode.equals("4") ||
                    regionCode.equals("5")) {
                maxSearch *= 1.8;
            } else if (!regionCode.equals("0")) {
                maxSearch *= 2.5;
            }
            // Too long a range shows the invalid-parameters message and empties the list instead
            // of searching.
            if (daysDiff > maxSearch) {
                invalidParamsLayout.setVisibility(View.VISIBLE);
                adapter.updateItems(new ArrayList<>());
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            // Start time in seconds, used later to keep the progress bar visible for at least 1.5
            // s when a data refresh was started.
            final double startTime = System.currentTimeMillis() / 1000.0;

            // True only when checkUpdate reports an update for this search; the delay logic below
            // uses it.
            boolean fetchingData = false;
            try {
                // Checks for newer data only when the last server timestamp is over 3 hours old
                // (10,800,000 ms). This assumes latestNearbyQuakeTime and Clock.currentTimeMillis() use the same
                // millisecond clock.
                if (EarthquakeApi.latestNearbyQuakeTime < Clock.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS) {
                    // When an update is due, the refresh is posted 500 ms later on the main thread
                    // and is skipped if the fragment has detached by then. The search below does
                    // not wait for it.
                    if (AlertScheduler.getInstance(mainActivity).checkUpdate(mainActivity,
                            false)) {
                        fetchingData = true;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mainActivity != null) {
                                        AlertScheduler.getInstance(mainActivity).refresh(mainActivity);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into an effectively final local so the anonymous Runnable below can read it.
            boolean finalFetchingData = fetchingData;
            // Perform search
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MEA", "Update search...");
                    // Runs on the new thread with the date and filter fields as they are at this
                    // moment. A null result is treated as an error and shown as an empty list.
                    final ArrayList<Earthquake> results =
                            EarthquakeApi.searchEarthquakes(getActivity(), fromDate.getTime(),
                                    toDate.getTime(), regionCode, magnitudeIndex,
                                    false);
                    // A detached fragment has no activity to post to, so the result is discarded.
                    if (mainActivity == null) {
                        return;
                    }

                    final double endTime = System.currentTimeMillis() / 1000.0;
                    double delay = 0;
                    // Keep the progress bar shown for a moment while new data is being fetched
                    if (finalFetchingData && (endTime - startTime) < 1.5) {
                        delay = 1.5 - (endTime - startTime);
                    }
                    if (delay > 0) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The progress bar is hidden even for a stale search. It is
                                // null-checked because onDestroyView clears it while a search may
                                // still be running.
                                try {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // searchCount is compared on the main thread, where new searches
                                // increment it, so a result is applied only if this is still the
                                // newest search.
                                if (search != searchCount) {
                                    return;
                                }
                                try {
                                    // The empty-results message is shown only for a non-null empty
                                    // list; a null result just clears the list.
                                    if (results != null) {
                                        // Display search results
                                        earthquakes = results;
                                        sortEarthquakes();
                                        // Update the list items
                                        adapter.updateItems(earthquakes);

                                        if (earthquakes.size() == 0) {
                                            noResultsLayout.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        adapter.updateItems(new ArrayList<Earthquake>());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, (long) (delay * 1000.0));
                    } else {
                        // Same handling as the delayed branch, run as soon as possible on the UI
                        // thread.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Drops the result if another search started while this one was
                                // running.
                                if (search != searchCount) {
                                    return;
                                }
                                try {
                                    if (results != null) {
                                        // Display search results
                                        earthquakes = results;
                                        sortEarthquakes();
                                        // Update the list items
                                        adapter.updateItems(earthquakes);

                                        if (earthquakes.size() == 0) {
                                            noResultsLayout.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        adapter.updateItems(new ArrayList<Earthquake>());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachMainActivity(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_search,
                container, false);

        dateFromLayout = rootView.findViewById(R.id.dateFrom);
        dateToLayout = rootView.findViewById(R.id.dateTo);
        dateFromText = rootView.findViewById(R.id.dateFromText);
        dateToText = rootView.findViewById(R.id.dateToText);
        regionSpinner = rootView.findViewById(R.id.region);
        magnitudeSpinner = rootView.findViewById(R.id.magnitude);

        progressBar = rootView.findViewById(R.id.spinner);
        noResultsLayout = rootView.findViewById(R.id.noResults);
        invalidParamsLayout = rootView.findViewById(R.id.invalidParams);

        searchList = rootView.findViewById(R.id.searchList);
        // Clipping is turned off so list rows can scroll into the bottom padding that the insets
        // listener adds.
        searchList.setClipToPadding(false);
        // Pads only the bottom, by the system bar inset, so the last rows are not hidden behind
        // the navigation bar. The insets are returned unconsumed for other listeners.
        ViewCompat.setOnApplyWindowInsetsListener(searchList, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, insets.bottom);
            return windowInsets;
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        dateFromLayout = null;
        dateToLayout = null;
        dateFromText = null;
        dateToText = null;
        regionSpinner = null;
        magnitudeSpinner = null;
        progressBar = null;
        noResultsLayout = null;
        invalidParamsLayout = null;
        searchList = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so background work and the menu handler see that there is no host.
        mainActivity = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Marks page 1 as current in MainActivity, sets the toolbar title and up button, and
     * redisplays the results. Failures, such as a missing host, are only logged.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            MainActivity.currentPage = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Set the toolbar title
            mainActivity.getSupportActionBar().setTitle(getString(
                    R.string.search_title));
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (adapter != null) {
                adapter.updateItems(earthquakes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Results are reset with each new view, so the first search below fills the list again.
        earthquakes = new ArrayList<>();

        // Set regions
        if (regionCode == null) {
            regionCode = "0";
        }

        // Build the list of selectable regions
        if (regionCodes == null || regionNames == null) {
            // Some platforms omit "XK" from Locale.getISOCountries, so it is added by hand when
            // absent and the country count grows by one.
            boolean kosovoDefined = false;
            for (String country : Locale.getISOCountries()) {
                if (country.equals("XK")) {
                    kosovoDefined = true;
                    break;
                }
            }

            String[] isoCodes = new String[Locale.getISOCountries().length + (kosovoDefined ? 0 : 1)];
            String[] isoNames = new String[Locale.getISOCountries().length + (kosovoDefined ? 0 : 1)];

            ArrayList<Locale> countries = new ArrayList<>();
            for (String country : Locale.getISOCountries()) {
                Locale locale = new Locale("", country);
                countries.add(locale);
            }
            if (!kosovoDefined) {
                try {
                    Locale locale = new Locale("", "XK");
                    countries.add(locale);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Countries are ordered with RegionNames.LocaleNameComparator before both tables are
            // filled, so spinner order follows that comparator.
            Collections.sort(countries, new RegionNames.LocaleNameComparator());

            int index = 0;
            for (Locale loc : countries) {
                isoCodes[index] = loc.getCountry();
                isoNames[index] = loc.getDisplayCountry();
                index++;
            }
            // Seven fixed entries, one per country, and 50 spare slots for the US sub-entries.
            // RegionNames.STATE_CODES must not exceed 50 entries or the loop below overruns the
            // array.
            regionCodes = new String[7 + countries.size() + 50];
            regionNames = new String[7 + countries.size() + 50];

            // The first seven entries of searchRegionOptions become the fixed regions, and their
            // positions match the codes "0" to "6".
            String[] searchRegionOptions = getResources().getStringArray(R.array.searchRegionOptions);

            regionCodes[0] = "0";
            regionNames[0] = searchRegionOptions[0];
            regionCodes[1] = "1";
            regionNames[1] = searchRegionOptions[1];
            regionCodes[2] = "2";
            regionNames[2] = searchRegionOptions[2];
            regionCodes[3] = "3";
            regionNames[3] = searchRegionOptions[3];
            regionCodes[4] = "4";
            regionNames[4] = searchRegionOptions[4];
            regionCodes[5] = "5";
            regionNames[5] = searchRegionOptions[5];
            regionCodes[6] = "6";
            regionNames[6] = searchRegionOptions[6];
            // Countries follow from position 7, each US state entry is placed right after "US" as
            // "US-" plus its code, and unused trailing slots stay null.
            int regionCounter = 7;
            for (Locale loc : countries) {
                regionCodes[regionCounter] = loc.getCountry();
                regionNames[regionCounter] = loc.getDisplayCountry();
                regionCounter++;
                if (loc.getCountry().equals("US")) {
                    for (int x = 0; x < RegionNames.STATE_CODES.length; x++) {
                        regionCodes[regionCounter] = "US-" + RegionNames.STATE_CODES[x];
                        // Leading spaces indent state names under the US entry. STATE_CODES and
                        // STATE_NAMES are read in parallel and must have the same length.
                        regionNames[regionCounter] = "      " + RegionNames.STATE_NAMES[x];
                        regionCounter++;
                    }
                }
            }
        }

        // Set the spinner options
        ArrayAdapter<String> regionAdapter = new ArrayAdapter<String>(mainActivity,
                R.layout.spinner_item, regionNames);
        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(regionAdapter);
        String[] magnitudeOptions = getResources().getStringArray(R.array.searchMagnitudeOptions);
        ArrayAdapter<String> magnitudeAdapter = new ArrayAdapter<String>(mainActivity,
                R.layout.spinner_item, magnitudeOptions);
        magnitudeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        magnitudeSpinner.setAdapter(magnitudeAdapter);

        // Set the adapter and list items
        adapter = new EarthquakeListAdapter(mainActivity, earthquakes);
        searchList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Define a listener to respond to user clicks in the list
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int index, long id) {
                // The click position indexes earthquakes directly, which holds because the adapter
                // is always updated with this same sorted list.
                Earthquake eq = earthquakes.get(index);
                // Starts an intent to show a new activity to display quake information
                Intent intent = new Intent(getActivity(), EarthquakeActivity.class);
                // EarthquakeActivity has to read the quake under this exact key.
                intent.putExtra("com.example.myearthquakealerts.controllers.earthquake", eq);
                startActivity(intent);
            }
        });

        // Set spinner listeners
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps a position outside the table from changing regionCode;
                // the search runs either way.
                if (position < regionCodes.length) {
                    regionCode = regionCodes[position];
                }
                performSearch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        magnitudeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Spinner position is stored as is and reused by the day-limit rules in
                // performSearch.
                magnitudeIndex = pos;
                performSearch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Captured once so the date dialogs use the activity that was present when the view was
        // created.
        final Context context = getActivity();
        dateFromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current from date, or on today when none is set.
                Calendar cal = fromDate;
                // Get the current year, month and day from the fromDate
                if (cal == null) {
                    cal = Calendar.getInstance();
                }

                // Select the initial date
                DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        try {
                            // A new Calendar starts at the current instant, so only the year,
                            // month and day come from the picker and the time of day is now.
                            Calendar cal = Calendar.getInstance();
                            cal.set(year, month, day);
                            fromDate = cal;
                            dateFromText.setText(DateFormat.format("MMM d, yyyy",
                                    fromDate));
                            performSearch();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                // If available, limit the dates that can be selected
                try {
                    // Changing limits can throw on some devices; the dialog is then shown without
                    // them.
                    dpd.getDatePicker().setCalendarViewShown(false);
                    dpd.getDatePicker().setMaxDate(Calendar.getInstance().getTime().getTime());
                    // Limits the from date to the range between the epoch and today.
                    dpd.getDatePicker().setMinDate(0);
                } catch (Exception e) {
                    // do nothing
                }
                dpd.show();
            }
        });
        dateToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the current to date, or today if unset.
                Calendar cal = toDate;
                // Get the current year, month and day from the toDate
                if (cal == null) {
                    cal = Calendar.getInstance();
                }
                DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        try {
                            // The date is set as on the from side: the picked day with the current
                            // time of day.
                            Calendar cal = Calendar.getInstance();
                            cal.set(year, month, day);
                            toDate = cal;
                            dateToText.setText(DateFormat.format("MMM d, yyyy",
                                    toDate));
                            performSearch();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // If available, limit the dates that can be selected
                try {
                    dpd.getDatePicker().setCalendarViewShown(false);
                    dpd.getDatePicker().setMaxDate((Calendar.getInstance()).getTime().getTime());
                    // Set lower limit to the from Date, if any
                    if (fromDate == null) {
                        dpd.getDatePicker().setMinDate(0);
                    } else {
                        dpd.getDatePicker().setMinDate(fromDate.getTime().getTime());
                    }
                } catch (Exception e) {
                    // do nothing
                }
                dpd.show();
            }
        });

        // Restores the saved dates and spinner positions on a rebuilt view. Failures are logged so
        // the search and menu setup below still run.
        try {
            if (fromDate != null) {
                dateFromText.setText(DateFormat.format("MMM d, yyyy", fromDate));
            }
            if (toDate != null) {
                dateToText.setText(DateFormat.format("MMM d, yyyy", toDate));
            }
            // The fixed codes "0" to "6" equal their spinner position; a country or "US-" code is
            // looked up in the list.
            int initialRegionIndex = Arrays.asList(regionCodes).indexOf(regionCode);
            regionSpinner.setSelection(initialRegionIndex);
            magnitudeSpinner.setSelection(magnitudeIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hidden before the first search, which shows it again once the range is valid.
        progressBar.setVisibility(View.GONE);
        try {
            // Start the first search
            performSearch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupMenu();
    }

    // Add the search menu to the activity, for as long as this fragment's view lives
    protected void setupMenu() {
        Fragment fragment = this;

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater supportMenuInflater) {
                try {
                    // Existing sort and search items are removed first, so inflating menu_search
                    // does not produce duplicates of items another provider added.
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
                    supportMenuInflater.inflate(R.menu.menu_search, menu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                final int id = menuItem.getItemId();
                // The sort action is handled only while this fragment is the activity's current
                // fragment; otherwise false lets other providers handle it.
                if (id == R.id.action_sort) {
                    try {
                        if (mainActivity != null && mainActivity.currentFragment == fragment) {
                            showSortDialog();
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
                return false;
            }
        }, getViewLifecycleOwner());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        attachMainActivity(context);
    }

}
