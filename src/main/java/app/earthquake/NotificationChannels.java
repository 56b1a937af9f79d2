/*
 * Provides an empty start-up hook that callers run before the alerts channel is created.
 */
package app.earthquake;

public class NotificationChannels {

    /**
     * Called before the alerts channel is created. Nothing more needs preparing, so the body is
     * empty, like the PrefsHooks hooks.
     */
    public static void init() {
    }
}
