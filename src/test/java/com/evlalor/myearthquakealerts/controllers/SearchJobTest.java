/*
 * Drives the search screen reached from the main menu. Dates are picked through real
 * DatePickerDialogs, results fill the search list, the sort dialog reorders them, a row opens the
 * detail screen and the home item returns to recent quakes, while MainActivity.currentPage tracks
 * the screen shown. A second case sets the fragment's dates, magnitude index and region code and
 * calls the private performSearch reflectively to see when a range is refused. openSearch sets the
 * shared activity field, so it must run before pickDate.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.myearthquakealertspro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Calendar;

import quake.Earthquake;

/** Job 3: searching past quakes, and the range limits the search rests on. */
public class SearchJobTest extends AppTest {

    private MainActivity activity;

    /**
     * The fragment must be resumed as well as current before its views can be clicked.
     */
    private SearchFragment openSearch() {
        activity = start(Robolectric.buildActivity(MainActivity.class));
        shadowOf(activity).clickMenuItem(R.id.action_search);
        waitFor(() -> activity.currentFragment instanceof SearchFragment && activity.currentFragment.isResumed());
        return (SearchFragment) activity.currentFragment;
    }

    /**
     * Clicks the date view to open the picker, sets the day and confirms it. Confirming through
     * the positive button is what hands the date to the fragment.
     */
    private void pickDate(int viewId, Calendar date) {
        activity.findViewById(viewId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Keeps the current time of day, so the result is the same clock time that many days back.
     */
    private static Calendar daysAgo(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -days);
        return date;
    }

    @Test
    public void searchListsQuakesOfTheRangeAndSortsThem() {
        openSearch();
        // Search is page 1; returning home at the end sets it back to 0.
        assertEquals(1, MainActivity.currentPage);
        Calendar from = daysAgo(6);
        pickDate(R.id.dateFrom, from);
        pickDate(R.id.dateTo, daysAgo(0));
        ListView list = activity.findViewById(R.id.searchList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // More than the last day's 19 quakes, none from before the first day.
        assertTrue(list.getAdapter().getCount() > 19);
        // Comparing against the start of the picked day lets quakes from earlier that day pass.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((Earthquake) list.getAdapter().getItem(i)).getTime().after(from.getTime()));
        }

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 in the sort dialog is the order checked next: magnitude, largest first.
        // previous starts at 10, so the first row always passes.
        sort.getListView().performItemClick(null, 2, 2);
        double previous = 10;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            double magnitude = ((Earthquake) list.getAdapter().getItem(i)).getMagnitude();
            assertTrue(magnitude <= previous);
            previous = magnitude;
        }

        // After sorting, the first row opens the detail screen with that same quake.
        list.performItemClick(null, 0, 0);
        Earthquake opened = (Earthquake) shadowOf(activity).getNextStartedActivity()
                .getSerializableExtra("com.example.myearthquakealerts.controllers.earthquake");
        assertEquals(((Earthquake) list.getAdapter().getItem(0)).getId(), opened.getId());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitFor(() -> activity.currentFragment instanceof RecentFragment);
        assertEquals(0, MainActivity.currentPage);
    }

    @Test
    public void rangeLimitsGrowWithMagnitudeAndRegion() throws Exception {
        SearchFragment search = openSearch();
        Method performSearch = SearchFragment.class.getDeclaredMethod("performSearch");
        performSearch.setAccessible(true);
        View invalid = activity.findViewById(R.id.invalidParams);
        // Nine days back to today is the range that each magnitude and region pair below is judged
        // against.
        search.fromDate = daysAgo(9);
        search.toDate = daysAgo(0);

        // Magnitude position 1 allows (int) (7 * 1.2) = 8 days everywhere.
        search.magnitudeIndex = 1;
        search.regionCode = "0";
        performSearch.invoke(search);
        // A visible invalidParams view means the range was refused.
        assertEquals(View.VISIBLE, invalid.getVisibility());
        // North America widens it to (int) (8 * 1.4) = 11 days.
        search.regionCode = "1";
        performSearch.invoke(search);
        assertEquals(View.GONE, invalid.getVisibility());
        // A country widens 7 days to 17; 9 days with position 0 pass there but not for all regions.
        search.magnitudeIndex = 0;
        search.regionCode = "JP";
        performSearch.invoke(search);
        assertEquals(View.GONE, invalid.getVisibility());
        search.regionCode = "0";
        performSearch.invoke(search);
        assertEquals(View.VISIBLE, invalid.getVisibility());
        // Position 4 allows 183 days, and 200 days only in a continent (183 * 1.8).
        search.magnitudeIndex = 4;
        search.fromDate = daysAgo(200);
        performSearch.invoke(search);
        assertEquals(View.VISIBLE, invalid.getVisibility());
        search.regionCode = "3";
        performSearch.invoke(search);
        assertEquals(View.GONE, invalid.getVisibility());

        // A range past the limit, picked before the earlier searches answer, keeps the list empty.
        search.regionCode = "0";
        performSearch.invoke(search);
        // Once the spinner hides, the earlier accepted searches have answered, and their results
        // must not fill the list after the latest range was refused.
        waitFor(() -> activity.findViewById(R.id.spinner).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, invalid.getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.searchList)).getAdapter().getCount());
    }
}
