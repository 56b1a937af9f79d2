package app.ui;

import android.app.Notification;
import android.content.Context;

/**
 * Helpers for building notifications.
 */
public final class NotificationBuilders {

    /**
     * Creates a Notification.Builder with the given context and channel ID.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        // This constructor exists only from API level 26. channelId selects the notification
        // channel.
        return new Notification.Builder(context, channelId);
    }

}
