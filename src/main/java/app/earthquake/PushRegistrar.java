/*
 * Gets the Firebase Cloud Messaging token and keeps it in preferences named after MainActivity,
 * together with the previous token and the app version code. register creates the alert
 * notification channel and then asks Firebase for the token asynchronously. The callback saves a
 * changed token through storeRegistration, which also keeps the old one and forces an update, or
 * refreshes an unchanged one through updateRegistrationId, and then starts a notification update
 * on a new thread. Both write paths also copy the token into AppPreferences.
 */
package app.earthquake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evlalor.myearthquakealerts.controllers.MainActivity;

public class PushRegistrar
{
    /**
     * Set by register and read by the token callback; a later register call replaces it, so a
     * pending callback uses the most recent context.
     */
    private static Context appContext;


    /**
     * The previous token is saved before being overwritten, so getOldRegistrationId returns the
     * token this one replaces. AppPreferences.setForceUpdate is called only here, when the token
     * has changed.
     */
    public static void storeRegistration(Context context, String token) {
        SharedPreferences sharedPreferences = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("old_registration_id", getRegistrationId(context));
        editor.putString("registration_id", token);
        editor.putInt("appVersion", appVersion);
        editor.apply();
        AppPreferences.setPushId(context, token);
        AppPreferences.setForceUpdate(context);
    }

    /**
     * NotificationChannel exists only from API 26, hence the version check.
     */
    private static void createNotificationChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // NotificationChannels.init runs before this channel is registered; an exception
                // from either is logged and swallowed.
                NotificationChannels.init();
                // High importance, with lights, vibration and full lock-screen visibility.
                // Creating a channel whose id already exists keeps the user's existing settings
                // for it.
                NotificationChannel notificationChannel = new NotificationChannel("com.example.myearthquakealerts.alerts", "Earthquake Alerts", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A missing package is treated as unrecoverable and rethrown as a RuntimeException, which
     * neither storeRegistration nor updateRegistrationId catches.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception exception) {
            throw new RuntimeException("Could not get package name: " + exception);
        }
    }

    /**
     * Every method here shares this one file for the token, the old token and the version.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static String getOldRegistrationId(Context context) {
        SharedPreferences sharedPreferences = getPreferences(context);
        return sharedPreferences.getString("old_registration_id", "");
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences sharedPreferences = getPreferences(context);
        String registrationId = sharedPreferences.getString("registration_id", "");
        if (registrationId.isEmpty())
            return "";
        return registrationId;
    }

    /**
     * A failure to create the channel does not stop registration.
     */
    public static void register(Context context) {
        try {
            createNotificationChannel(context);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        appContext = context;
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                public void onComplete(Task<String> task) {
                    // A failed fetch is only logged, and the stored tokens stay as they were.
                    if (!task.isSuccessful()) {
                        System.err.println("Fetching FCM registration token failed");
                        return;
                    }
                    String token = task.getResult();
                    if (token != null && token.length() > 0) {
                        String storedToken = PushRegistrar.getRegistrationId(PushRegistrar.appContext);
                        // Example: on the first registration the stored value is "", which differs
                        // from the new token, so storeRegistration runs and old_registration_id
                        // becomes "".
                        if (!token.equals(storedToken)) {
                            PushRegistrar.storeRegistration(PushRegistrar.appContext, token);
                        } else {
                            PushRegistrar.updateRegistrationId(PushRegistrar.appContext, token);
                        }
                        // The notification update starts on a new thread after the preference
                        // writes have been queued.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    EarthquakeApi.startNotificationUpdate(PushRegistrar.appContext);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Unlike storeRegistration, this leaves old_registration_id and the force-update flag
     * untouched.
     */
    public static void updateRegistrationId(Context context, String token) {
        SharedPreferences sharedPreferences = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("registration_id", token);
        editor.putInt("appVersion", appVersion);
        editor.apply();
        AppPreferences.setPushId(context, token);
    }
}
