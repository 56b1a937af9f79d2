/*
 * Base class for the Robolectric tests. Before each test it makes sure one shared ApiServer is
 * running, points the app's three service addresses at it through system properties, and resets
 * the app's static fields by reflection to their fresh-process values. Activities started through
 * start are torn down after each test. Small helpers let tests wait on background work, read
 * private fields, build locations and read dialog text.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import quake.SavedLocation;
import server.ApiServer;

/**
 * Starts the server stand-in once, points the app's settings at it, and resets the app's
 * process-wide state between tests, as a fresh process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class AppTest {

    static ApiServer server;
    final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The server is static, so the first test starts it and every later test in the same JVM
        // reuses it. Its port is read back from server.port().
        if (server == null) {
            server = ApiServer.start(0, Path.of("stubs/server/data"));
        }
        String url = "http://127.0.0.1:" + server.port();
        // These properties are reset on every test because tests such as EarthquakeApiTest point
        // them at their own servers.
        System.setProperty("earthquake.api", url);
        System.setProperty("earthquake.backup", url);
        System.setProperty("geo.service", url);
        resetStatics();
        // Clears any addresses a previous test gave DeviceGeocoder, which keeps them in a static
        // list.
        DeviceGeocoder.addresses.clear();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            try {
                // Runs each activity through the rest of its lifecycle, so nothing one test starts
                // outlives it.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
    }

    <T extends android.app.Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        // The controller is registered before setup, so teardown still sees it if setup throws.
        // setup() drives create, start and resume.
        return controller.setup().get();
    }

    static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 15 seconds. Each round drains the main looper's queued tasks, checks the
        // condition, then sleeps 20 ms so background threads can progress. The final assert checks
        // once more after the deadline.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The null receiver works because every field set this way is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A private field's value, for state the app keeps to itself. */
    static Object field(Object owner, String name) throws Exception {
        // Looks only at the runtime class itself, so a field declared in a superclass throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static SavedLocation location(double latitude, double longitude) {
        SavedLocation location = new SavedLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The message text of an AndroidX alert dialog. */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Each value is the field's initial state in a new process. Renaming any of these fields in
     * app code makes every test fail here with NoSuchFieldException.
     */
    private static void resetStatics() throws Exception {
        setStatic(RecentFragment.class, "consentPrompted", false);
        setStatic(app.earthquake.OnboardingState.class, "onboardingShown", false);
        setStatic(app.earthquake.LocationProvider.class, "instance", null);
        setStatic(app.earthquake.LocationProvider.class, "schedulerStarted", false);
        setStatic(app.earthquake.LocationManager.class, "instance", null);
        setStatic(app.earthquake.ListenerRegistry.class, "listeners", null);
        setStatic(app.earthquake.EarthquakeApi.class, "latestNearbyQuakeTime", 0L);
        setStatic(quake.Earthquake.class, "updateDialogShown", false);
        setStatic(quake.Earthquake.class, "updateRequired", false);
        setStatic(NotificationSignalReceiver.class, "lastSignalTime", 0L);
        setStatic(app.earthquake.Clock.class, "offsetMillis", 0L);
        setStatic(com.karumi.dexter.Dexter.class, "instance", null);
        setStatic(app.earthquake.AlertScheduler.class, "instance", null);
    }
}
