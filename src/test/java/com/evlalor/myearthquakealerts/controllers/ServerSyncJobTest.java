/*
 * Checks the exchange with the push server. PushRegistrar.register obtains a token, keeps the
 * previous one and posts a settings form, which the test server records per token and exposes
 * through lastNotification. AppPreferences tracks whether the current settings differ from the
 * last saved set, and a forced update or a change in notification state makes them differ again. A
 * block-state broadcast with notifications disabled posts type "none", and a repeat within 30
 * seconds posts nothing.
 */
package com.evlalor.myearthquakealerts.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;

import java.util.Map;

import app.earthquake.AppPreferences;
import app.earthquake.PushRegistrar;

/** Jobs 6 and 7: push registration, the server sync and the notification-state signal. */
public class ServerSyncJobTest extends AppTest {

    @Test
    public void registrationStoresTheTokenAndSendsTheSettings() {
        // Putting a token under the old key first shows register moving it to the old id and
        // sending it as oldID.
        context().getSharedPreferences("MainActivity", 0).edit().putString("registration_id", "old-token").apply();
        AppPreferences.setMyRegion(context(), AppPreferences.Region.NORTH_AMERICA);
        PushRegistrar.register(context());
        // Both the new token and the server's receipt of it are awaited, because registration and
        // posting run off the test thread.
        waitFor(() -> !AppPreferences.getPushId(context()).isEmpty()
                && server.lastNotification(AppPreferences.getPushId(context())) != null);

        String token = AppPreferences.getPushId(context());
        assertEquals(token, PushRegistrar.getRegistrationId(context()));
        assertEquals("old-token", PushRegistrar.getOldRegistrationId(context()));
        Map<String, String> form = server.lastNotification(token);
        assertEquals("old-token", form.get("oldID"));
        assertEquals("nearby", form.get("notificationType"));
        assertEquals("en", form.get("lang"));
        assertEquals("android", form.get("os"));
        assertEquals("North America", form.get("region"));
        // "1" from the server saved the settings as sent.
        waitFor(() -> !AppPreferences.hasSettingsChanged(context()));
    }

    @Test
    public void blockStateSignalSendsNoneOnceWithinThirtySeconds() throws Exception {
        // The server's record is looked up by this push id.
        AppPreferences.setPushId(context(), "blocked-device");
        shadowOf(context().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        context().sendBroadcast(new Intent("android.app.action.APP_BLOCK_STATE_CHANGED"));
        waitFor(() -> server.lastNotification("blocked-device") != null);
        Map<String, String> first = server.lastNotification("blocked-device");
        assertEquals("none", first.get("notificationType"));

        // A second signal inside the 30-second window sends nothing.
        AppPreferences.setForceUpdate(context());
        context().sendBroadcast(new Intent("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED"));
        // Ten rounds of running pending work and sleeping 50 ms give a late post about half a
        // second to arrive.
        for (int i = 0; i < 10; i++) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        // assertSame shows the recorded form is still the very first object, so no second form
        // arrived.
        assertSame(first, server.lastNotification("blocked-device"));
    }

    @Test
    public void settingsCountAsChangedUntilSavedAndAfterAChangeOrForcedUpdate() {
        AppPreferences.setPushId(context(), "p1");
        // A push id with nothing saved yet counts as changed.
        assertTrue(AppPreferences.hasSettingsChanged(context()));
        Map<String, String> sent = AppPreferences.getNotificationSettings(context());
        AppPreferences.saveNotificationSettings(context(), sent);
        assertFalse(AppPreferences.hasSettingsChanged(context()));

        // Changing the notification magnitude preference makes the current map differ from the
        // saved one.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("notification_magnitude", "5").apply();
        assertTrue(AppPreferences.hasSettingsChanged(context()));
        AppPreferences.saveNotificationSettings(context(), AppPreferences.getNotificationSettings(context()));
        assertFalse(AppPreferences.hasSettingsChanged(context()));

        // A forced update holds until a map built while it was set is saved.
        AppPreferences.setForceUpdate(context());
        assertTrue(AppPreferences.hasSettingsChanged(context()));
        // Saving the map built before the force leaves the settings changed, because that map
        // lacks force_update.
        AppPreferences.saveNotificationSettings(context(), sent);
        assertTrue(AppPreferences.hasSettingsChanged(context()));
        Map<String, String> forced = AppPreferences.getNotificationSettings(context());
        assertEquals("true", forced.get("force_update"));
        AppPreferences.saveNotificationSettings(context(), forced);
        assertFalse(AppPreferences.hasSettingsChanged(context()));

        // Blocked notifications count as type "none".
        shadowOf(context().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Nothing else changed since the forced map was saved, so the blocked state alone makes
        // the type differ.
        assertTrue(AppPreferences.hasSettingsChanged(context()));
    }
}
