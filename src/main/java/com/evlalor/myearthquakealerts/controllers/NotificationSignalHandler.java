/*
 * Forwards the system's block or unblock signal straight to EarthquakeApi, which starts the
 * notification-settings update to the server.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.content.Context;

import app.earthquake.EarthquakeApi;

/**
 * Handles the system's signal that this app's notifications were blocked or unblocked.
 */
public class NotificationSignalHandler {

    /**
     * Sends the new state to the server; while blocked, the notification type goes as "none".
     */
    public static void onSignal(Context context) {
        EarthquakeApi.startNotificationUpdate(context);
    }
}
