// Stand-in for the ad service (an ad network that can't be reached here). No ad is ever ready:
// canShow and checkUpdate answer false, the banner area stays empty, and the rest does nothing.
package app.earthquake;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.RelativeLayout;

public class AlertScheduler {

    private static AlertScheduler instance;

    public static synchronized AlertScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new AlertScheduler();
        }
        return instance;
    }

    public void start(Activity activity, Location location) {
    }

    public boolean canShow(Activity activity, boolean interstitial) {
        return false;
    }

    public void show(Activity activity) {
    }

    public boolean checkUpdate(Activity activity, boolean interstitial) {
        return false;
    }

    public void showBanner(RelativeLayout layout, Activity activity, int bannerViewId) {
    }

    public void refresh() {
    }

    public void refresh(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }
}
