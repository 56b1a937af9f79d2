/*
 * Keeps one process-wide holder of the device's last known location and asks for location
 * permission, and notification permission where the platform has it, before fetching a fix.
 * requestLocation is the entry point. Once onboarding is done it either takes the permission path,
 * possibly through an accuracy explanation dialog, or only checks the grants already held. When a
 * location permission is held, both paths start the AlertScheduler once per process. They then
 * request one balanced-power fix, whose success stores lastLocation and notifies the
 * OnLocationListeners, then ListenerRegistry. Prompt pacing lives in the "apprater" shared
 * preferences, so dialogs stay spaced across launches.
 */
package app.earthquake;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.evlalor.myearthquakealertspro.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class LocationProvider {


    private static LocationProvider instance = null;
    /**
     * Static, so the AlertScheduler is started at most once per process, even across activities.
     */
    private static boolean schedulerStarted = false;

    /**
     * Deduplicated by addListener; it is read by index on the callback thread, so a listener
     * removed during notification can shift later indexes.
     */
    private ArrayList<OnLocationListener> listeners = new ArrayList<>();

    private Location lastLocation = null;
    /**
     * Set true with the first non-null fix and never reset here.
     */
    private boolean hasLocation = false;

    private LocationProvider() {
    }


    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }

        return instance;
    }

    /**
     * fineOnly forces a request for fine location on Android 12 and later. It is passed as true
     * only after the accuracy dialog, so coarse-only holders can be asked to upgrade.
     */
    private void requestLocationPermissions(Activity activity, boolean fineOnly) {

        try {

            ArrayList<String> permissionsList = new ArrayList<>();

            // On Android 12 and later, coarse is always requested. Fine is added when fineOnly is
            // set or when neither location permission is held. With coarse held, fine denied and
            // fineOnly false, only coarse is requested and the user sees no fine prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                if (fineOnly || ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) &&
                        (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED))) {
                    permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }


            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android 11 both are requested together, and background location is never part
                // of this request.
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // On Android 10 only, background location is bundled once with fine; the
                // "HasAsked" flag written in the result callback stops later bundling.
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

                SharedPreferences backgroundPermission = activity.getSharedPreferences("BackgroundPermission", Activity.MODE_PRIVATE);
                boolean hasAsked = backgroundPermission.getBoolean("HasAsked", false);


                if (!hasAsked) {
                    permissionsList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            } else {
                // Pre Android 10
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }


            // A custom location is set, so no location permission is needed; only the notification
            // permission below is still asked for, where there is one.
            try {
                // If either permission is missing and a custom location exists, the list is
                // emptied. Below Android 13 the method returns here, so the scheduler does not
                // start and no fix is fetched.
                if (((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) ||
                        (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED))
                        && (LocationManager.getCustomLocation(activity) != null)) {

                    permissionsList.clear();
                    // On Android 13 and later the empty list continues so the notification
                    // permission alone is requested. The report then holds no location grant, so
                    // nothing after the request runs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }


            // ... other permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
            }


            // Dexter runs the system request and calls back once with a report covering every
            // permission in the list.
            Dexter.withContext(activity)
                    .withPermissions(permissionsList)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            try {

                                // The flag is written whatever the user chose, so the background
                                // permission is bundled at most once.
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                    SharedPreferences backgroundPermission = activity.getSharedPreferences("BackgroundPermission", Activity.MODE_PRIVATE);
                                    boolean hasAsked = backgroundPermission.getBoolean("HasAsked", false);

                                    if (!hasAsked) {
                                        backgroundPermission.edit().putBoolean("HasAsked", true).apply();
                                    }
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Any location grant in the report, fine or coarse, counts as granted.
                            boolean locationGranted = false;

                            if (multiplePermissionsReport.getGrantedPermissionResponses().size() > 0){
                                for (PermissionGrantedResponse permissionGrantedResponse : multiplePermissionsReport.getGrantedPermissionResponses()) {
                                    if (permissionGrantedResponse.getPermissionName().equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionGrantedResponse.getPermissionName().equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                                        locationGranted = true;

                                }
                            }


                            if (locationGranted) {

                                // start is called before the fix below is fetched, so it receives
                                // the location stored by an earlier fetch, or null on the first
                                // run.
                                if (!schedulerStarted) {
                                    AlertScheduler.getInstance(activity).start(activity, lastLocation);
                                    schedulerStarted = true;
                                }

                                try {
                                    // The background dialog needs every condition to hold: Android
                                    // 10 or later, background not granted, the system says a
                                    // rationale should show, notification type NEARBY, and no
                                    // custom location.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) == false) {
                                            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                                if (AppPreferences.getNotificationType(activity) == AppPreferences.NotificationType.NEARBY) {

                                                    if (LocationManager.getCustomLocation(activity) == null) {

                                                        SharedPreferences sharedPreferencesFirstLaunch = activity.getSharedPreferences(
                                                                "apprater", Activity.MODE_PRIVATE);
                                                        long date_firstLaunch = sharedPreferencesFirstLaunch.getLong(
                                                                "date_firstlaunch", 0);


                                                        // Elapsed seconds since the stored first launch. A
                                                        // missing key reads as 0, which makes the gap the
                                                        // whole epoch span, so the 48-hour check passes.
                                                        long timeSinceInstallation = (System.currentTimeMillis() - date_firstLaunch) / 1000;

                                                        // 48 * 60 * 60 = 172800 seconds, so nothing is asked
                                                        // in the first two days after the recorded first
                                                        // launch.
                                                        if (timeSinceInstallation > (48 * 60 * 60)) {
                                                            SharedPreferences sharedPreferences = activity.getSharedPreferences("apprater", Activity.MODE_PRIVATE);
                                                            long locationPermissionLastShown = sharedPreferences.getLong("locationPermissionLastShown", 0);
                                                            int locationPermissionLastShownNumberOfAsks = sharedPreferences.getInt("locationPermissionLastShownNumberOfAsks", 0);

                                                            int daysBetweenAsking;

                                                            // With 1 or 2 earlier asks the interval is 32 days
                                                            // (2764800 seconds). For example, a last showing 10
                                                            // days ago (864000 seconds) is too recent, so no
                                                            // dialog appears.
                                                            if (locationPermissionLastShownNumberOfAsks >= 3) {
                                                                // Never ask again.
                                                                daysBetweenAsking = -1;
                                                            } else if (locationPermissionLastShownNumberOfAsks >= 1) {
                                                                // Once a month.
                                                                daysBetweenAsking = 32;
                                                            } else {
                                                                // Every 2 days.
                                                                daysBetweenAsking = 2;
                                                            }

                                                            long timeSinceLastShown = (System.currentTimeMillis() - locationPermissionLastShown) / 1000;


                                                            // The explicit daysBetweenAsking > -1 test is needed
                                                            // because -1 gives -86400, which any elapsed time
                                                            // exceeds.
                                                            if (timeSinceLastShown > (daysBetweenAsking * (60 * 60 * 24)) && daysBetweenAsking > -1) {
                                                                // The count and timestamp are written before the
                                                                // dialog shows, so a refusal still uses up one of
                                                                // the three asks.
                                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                editor.putLong("locationPermissionLastShown", System.currentTimeMillis());
                                                                editor.putInt("locationPermissionLastShownNumberOfAsks", locationPermissionLastShownNumberOfAsks + 1);
                                                                editor.apply();

                                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                                builder.setTitle(activity.getString(R.string.location_permission));

                                                                String message = activity.getString(R.string.location_permission_needed_text);
                                                                String positive = activity.getString(R.string.change);


                                                                // From Android 11 the positive label changes to the
                                                                // settings wording, since background access is
                                                                // granted from system settings there.
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                                    positive = activity.getString(R.string.change_in_settings);
                                                                }

                                                                builder.setMessage(message)
                                                                        .setCancelable(false)
                                                                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {

                                                                                try {
                                                                                    // Requests only the background permission; its
                                                                                    // result goes to the activity's own permission
                                                                                    // callback, not to this Dexter listener.
                                                                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 463);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                                dialog.dismiss();

                                                                            }
                                                                        }).setNegativeButton(activity.getString(R.string.no_polite), new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });

                                                                AlertDialog mDialog = builder.create();
                                                                mDialog.show();
                                                            }

                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
                                    CancellationTokenSource cts = new CancellationTokenSource();

                                    // Registering with the activity scopes the success callback to
                                    // the activity's lifecycle. A null fix is ignored, leaving
                                    // lastLocation unchanged.
                                    fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, cts.getToken()).addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            if (location != null) {
                                                try {

                                                    lastLocation = location;
                                                    hasLocation = true;

                                                    try {
                                                        // Each listener has its own try/catch, so one that
                                                        // throws does not stop the rest; they are called in
                                                        // the order they were added.
                                                        for (int i = 0; i < listeners.size(); i++) {
                                                            try {
                                                                listeners.get(i).onLocationChanged(location);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }


                                                    try {
                                                        // The registry is notified only after every
                                                        // OnLocationListener has been called.
                                                        ListenerRegistry.notifyListeners();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                            // Continues straight to the system request without showing any
                            // rationale of its own.
                            permissionToken.continuePermissionRequest();
                        }
                    })
                    .check();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Uses equals through contains, so adding the same listener twice registers it once.
     */
    public void addListener(OnLocationListener listener) {

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    /**
     * Null until the first successful fix; it is never cleared afterwards.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public void removeListener(OnLocationListener listener) {
        listeners.remove(listener);
    }

    public void requestLocation(Activity activity) {

        // Before onboarding is done the call does nothing, so no permission is requested and no
        // fix is fetched.
        if (OnboardingState.isOnboardingDone(activity)) {

            // When isOnboardingShown is false the permission path runs. Otherwise only grants
            // already held are checked, without prompting.
            if (!OnboardingState.isOnboardingShown()) {

                try {

                    // If coarse location granted but fine denied, add the rationale.
                    if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {

                        // Only needed when no custom location is set.
                        boolean location_accuracy_permission_needed = LocationManager.getCustomLocation(activity) == null;

                        // The accuracy dialog applies only to users holding coarse but not fine
                        // and having no custom location; everyone else goes straight to the plain
                        // request.
                        if (location_accuracy_permission_needed) {


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                                SharedPreferences sharedPreferences = activity.getSharedPreferences("apprater", Activity.MODE_PRIVATE);

                                long lastShownLong = sharedPreferences.getLong("locationAccuracyPermissionLastShown", 0);
                                int asks = sharedPreferences.getInt("locationAccuracyPermissionLastShownNumberOfAsks", 0);

                                // Every 2 days, every 5 days after 2 asks, never after 4 asks.

                                int frequency = 2;

                                if (asks >= 4) {
                                    frequency = -1;
                                } else if (asks >= 2) {
                                    frequency = 5;
                                }

                                // Worked case: with 3 earlier asks the interval is 5 days, or
                                // 432000 seconds. A last showing 4 days ago (345600 seconds) is
                                // too recent, so the plain request below runs instead.
                                long timeSinceLastShown = (System.currentTimeMillis() - lastShownLong) / 1000;


                                // Timestamp and count are stored before the dialog shows, so each
                                // showing counts whether or not fine is later granted.
                                if (timeSinceLastShown > (frequency * 86400) && frequency > -1) {

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putLong("locationAccuracyPermissionLastShown", System.currentTimeMillis());
                                    editor.putInt("locationAccuracyPermissionLastShownNumberOfAsks", asks + 1);
                                    editor.apply();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(activity.getString(R.string.location_permission));

                                    String message = activity.getString(R.string.accuracy_permission_needed_text);


                                    builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // The request runs on dismissal rather than only from
                                            // the OK button, so it starts however the dialog
                                            // closes, asking for fine explicitly.
                                            requestLocationPermissions(activity, true);
                                        }
                                    });

                                    AlertDialog mDialog = builder.create();
                                    mDialog.show();
                                    // Returning here keeps the plain request below from running
                                    // alongside the one started when the dialog is dismissed.
                                    return;
                                }
                            }
                        }
                    }

                    // Reached when no accuracy dialog was shown, including when its interval has
                    // not elapsed or on Android 10 and below.
                    requestLocationPermissions(activity, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                // Either permission already held is enough; nothing is requested in this branch.
                boolean locationGranted = false;

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationGranted = true;

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationGranted = true;

                if (locationGranted) {

                    // Shares the static flag with the permission path, so whichever path runs
                    // first starts the scheduler.
                    if (!schedulerStarted) {
                        AlertScheduler.getInstance(activity).start(activity, lastLocation);

                        schedulerStarted = true;
                    }

                    try {
                        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
                        CancellationTokenSource cts = new CancellationTokenSource();

                        // Same fetch and notification order as the permission path: store the fix,
                        // call each OnLocationListener, then ListenerRegistry.
                        fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, cts.getToken()).addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    try {

                                        lastLocation = location;
                                        hasLocation = true;

                                        try {
                                            for (int i = 0; i < listeners.size(); i++) {
                                                try {
                                                    listeners.get(i).onLocationChanged(location);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                        try {
                                            ListenerRegistry.notifyListeners();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        }

    }


    /**
     * Called on the thread that delivers the fetch result, once per successful non-null fix, with
     * the same Location that was just stored.
     */
    public interface OnLocationListener {
        void onLocationChanged(Location location);
    }


}
