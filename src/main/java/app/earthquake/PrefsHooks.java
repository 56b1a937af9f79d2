/*
 * Start and stop hooks that take a Context and do nothing.
 */
package app.earthquake;

import android.content.Context;

public class PrefsHooks {

    public static void onStart (Context context) {
    }

    public static void onStop (Context context) {
    }

}
