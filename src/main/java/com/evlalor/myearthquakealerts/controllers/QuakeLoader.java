package com.evlalor.myearthquakealerts.controllers;

/**
 * Waits until no other marker update is running, then claims loadingMarkers and hands off to
 * LoadStarter on the UI thread.
 */
class QuakeLoader implements Runnable {
    final RecentFragment fragment;
    final boolean refresh;

    QuakeLoader(RecentFragment fragment, boolean refresh) {
        this.fragment = fragment;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        try {
            // Wait until any running marker update has finished
            double delay = Math.random() * 10;
            // One loader at a time waits and claims the flag, so two cannot both see it clear.
            synchronized (fragment) {
                // Polls at a random interval of 0 to 10 ms, chosen once per loader.
                while (fragment.loadingMarkers) {
                    try {
                        Thread.sleep((long) delay);
                    } catch (Exception e) {
                    }
                }

                fragment.loadingMarkers = true;
            }
            try {
                fragment.activity.runOnUiThread(new LoadStarter(this));
            } catch (Exception e) {
                // If posting fails, e.g. activity null after detach, the flag is released so later
                // updates are not blocked.
                fragment.loadingMarkers = false;
                e.printStackTrace();
            }

        } catch (Exception e) {
            fragment.loadingMarkers = false;
            e.printStackTrace();
        }
    }
}
