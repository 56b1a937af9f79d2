/*
 * Works out, off the UI thread, which map items to drop and which to create so that the fragment's
 * markers match a snapshot of its visible quakes. Each quake's title and description are formatted
 * using the user's distance-unit and clock preferences. The result is compared with the item
 * stored under the same id in the fragment's markersById map, and a replacement is queued only
 * when something differs. The map is edited here while the diff is built, and the two lists then
 * go to ClusterApplier on the UI thread, which applies them to the cluster manager.
 */
package com.evlalor.myearthquakealerts.controllers;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import app.earthquake.AppPreferences;

import quake.Earthquake;
import quake.EarthquakeItem;

class MarkerBuilder implements Runnable {
    final LoadStarter starter;
    final ArrayList<Earthquake> visibleQuakesCopy;

    MarkerBuilder(LoadStarter starter, ArrayList<Earthquake> visibleQuakesCopy) {
        this.starter = starter;
        this.visibleQuakesCopy = visibleQuakesCopy;
    }

    @Override
    public void run() {
        try {
            if (starter.loader.fragment.markersById == null) { starter.loader.fragment.markersById = new HashMap<String, EarthquakeItem>(); }
            // An empty map means no markers exist yet. In that case the removal and comparison
            // passes are skipped and every quake is added.
            boolean firstRun = starter.loader.fragment.markersById.size() == 0;
            final ArrayList<EarthquakeItem> toRemove = new ArrayList<EarthquakeItem>();
            final ArrayList<EarthquakeItem> toAdd = new ArrayList<EarthquakeItem>();
            boolean needsUpdate = false;
            AppPreferences.DistanceUnit unit = AppPreferences.getDistanceUnit(starter.loader.fragment.activity);
            // Magnitudes always show two decimals, for example 4.5 becomes "4.50".
            NumberFormat df = new DecimalFormat("0.00");
            // Times use "h:mma" (such as "3:05PM") for a twelve-hour clock or "HH:mm" (such as
            // "15:05") otherwise, in UTC or the device zone. If building the format throws, sdf
            // stays null. The description step below then lands in its catch, so the description
            // gets no time prefix.
            DateFormat sdf = null;
            try {
                if (AppPreferences.isShowTwelveHours(starter.loader.fragment.activity)) {
                    sdf = new SimpleDateFormat("h:mma"); // 12 hour
                } else {
                    sdf = new SimpleDateFormat("HH:mm"); // 24 hour
                }
                if (AppPreferences.isTimeType(starter.loader.fragment.activity)) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    sdf.setTimeZone(TimeZone.getDefault());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!firstRun) {
                // Remove markers of quakes that are no longer visible
                try {
                    // The keys are copied first because entries are removed from markersById
                    // inside this loop, and removing while iterating the live key set would break
                    // the iteration.
                    ArrayList<String> existingIds = new ArrayList<String>(new HashSet<String>(starter.loader.fragment.markersById.keySet()));
                    for (String id : existingIds) {
                        // Empty ids are skipped, so an item stored under "" is never removed by
                        // this pass.
                        if (id.length() > 0) {
                            boolean found = false;
                            // Each key scans the whole snapshot, so this pass makes keys times
                            // quakes comparisons.
                            for (Earthquake eq : visibleQuakesCopy) {
                                if (eq.getId().equals(id)) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                toRemove.add(starter.loader.fragment.markersById.get(id));
                                starter.loader.fragment.markersById.remove(id);
                                needsUpdate = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (Earthquake eq : visibleQuakesCopy) {
                String title = eq.getLocation();
                String description = eq.getPlace();
                // Each empty field takes the other's text, so a quake that has only a place still
                // gets a title. If both are empty, both stay empty and skip the formatting below.
                if (title.length() == 0) {
                    title = description;
                }
                if (description.length() == 0) {
                    description = title;
                }
                if (unit == AppPreferences.DistanceUnit.DISTANCE_MILES) {
                    // Convert a leading "<n>km" distance to miles
                    for (int a = 0; a < 2; a++) {
                        String text = "";
                        if (a == 0) {
                            text = title;
                        } else if (a == 1) {
                            text = description;
                        }
                        try {
                            // Only the first space-separated word is converted. For example, "10km
                            // NNE of Town" parses 10, and 10 times 0.621371 is 6.21, truncated to
                            // 6, giving "6 miles NNE of Town". "1.7km" gives 1.06, truncated to 1,
                            // so "1 mile". A first word that does not parse, such as a bare "km",
                            // leaves the text unchanged.
                            String[] array = text.split(" ");
                            if (array.length > 0) {
                                if (array[0].contains("km")) {
                                    String distance = array[0].replace("km", "");
                                    try {
                                        double d = Double.parseDouble(distance);
                                        d = d * 0.621371;
                                        long i = (long) d;
                                        if (i == 1) {
                                            array[0] = String.format(Locale.getDefault(), "%d mile", i);
                                        } else {
                                            array[0] = String.format(Locale.getDefault(), "%d miles", i);
                                        }
                                        String newString = "";
                                        for (int b = 0; b < array.length; b++) {
                                            if (b > 0) {
                                                newString += " ";
                                            }
                                            newString += array[b];
                                        }
                                        if (a == 0) {
                                            title = newString;
                                        } else if (a == 1) {
                                            description = newString;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                try {
                    if (title.length() > 0) {
                        // Titles over 32 characters are shortened by their ", " parts. Three or
                        // more parts keep the first and the last ("A, B, C" becomes "A, C"),
                        // falling back to the first alone if that is still over 32. Two parts keep
                        // the first, and a single part stays long. The magnitude is then appended,
                        // giving for example "A, C (4.50)".
                        if (title.length() > 32) {
                            String[] parts = title.split(", ");
                            if (parts.length >= 3) {
                                title = parts[0] + ", " + parts[parts.length - 1];
                                if (title.length() > 32) {
                                    title = parts[0];
                                }
                            } else if (parts.length == 2) {
                                title = parts[0];
                            }
                        }
                        title = String.format("%s (%s)", title, df.format(eq.getMagnitude()));
                    }
                    if (description.length() > 0) {
                        // The formatted time becomes a prefix, for example "15:05: 10km NNE of
                        // Town".
                        description = String.format("%s: %s", sdf.format(eq.getTime()), description);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean shouldAdd = true;
                if (!firstRun) {
                    try {
                        // An existing item is kept only if its quake's updated time and event
                        // time, its position, and the newly formatted title and description all
                        // match. Any difference, or an exception during the comparison, removes
                        // the old item and queues a fresh one.
                        EarthquakeItem marker = starter.loader.fragment.markersById.get(eq.getId());
                        if (marker != null) {
                            shouldAdd = true;
                            try {
                                if (eq.getUpdated().getTime() != marker.getEarthquake().getUpdated().getTime() || eq.getTime().getTime() != marker.getEarthquake().getTime().getTime() ||
                                        (marker.getPosition().latitude != eq.getLatitude() ||
                                                marker.getPosition().longitude != eq.getLongitude() ||
                                                !marker.getTitle().equals(title) ||
                                                !marker.getDescription().equals(description))) {
                                    shouldAdd = true;
                                } else {
                                    shouldAdd = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (shouldAdd) {
                                toRemove.add(starter.loader.fragment.markersById.get(eq.getId()));
                                starter.loader.fragment.markersById.remove(eq.getId());
                                needsUpdate = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The new item goes into markersById at once, so the next run compares against it.
                if (shouldAdd) {
                    try {
                        // Add marker
                        EarthquakeItem item = new EarthquakeItem(eq.getLatitude(), eq.getLongitude(), eq, title, description);
                        toAdd.add(item);
                        starter.loader.fragment.markersById.put(eq.getId(), item);
                        needsUpdate = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // needsUpdate goes on to ClusterApplier. When nothing changed, the cluster
            // manager is left alone.
            starter.loader.fragment.activity.runOnUiThread(new ClusterApplier(this, needsUpdate, toRemove, toAdd));
        } catch (Exception e) {
            // Clearing the flag here lets a waiting QuakeLoader proceed when this thread fails
            // before ClusterApplier is posted.
            starter.loader.fragment.loadingMarkers = false;
            e.printStackTrace();
        }
    }
}
