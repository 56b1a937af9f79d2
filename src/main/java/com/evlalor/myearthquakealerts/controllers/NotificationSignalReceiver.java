/*
 * Receives broadcasts and passes each one to NotificationSignalHandler.onSignal with the context,
 * throttled so that at most one signal per 30-second window gets through.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationSignalReceiver extends BroadcastReceiver {

    /**
     * Static so the throttle holds across receiver instances in the process; it starts at zero, so
     * the first signal always passes.
     */
    private static long lastSignalTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Ignore signals that arrive within 30 seconds of the last handled one
            if(lastSignalTime < (System.currentTimeMillis()-30000)) {
                // A null context neither runs the handler nor uses up the window.
                if (context != null) {
                    lastSignalTime = System.currentTimeMillis();
                    NotificationSignalHandler.onSignal(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
