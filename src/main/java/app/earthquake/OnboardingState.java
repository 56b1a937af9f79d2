/*
 * Tracks whether onboarding has run, with lasting completed and skipped flags in the
 * "OnboardingKey" preferences and static fields for state that lasts only for the process.
 * isOnboardingDone is true once either flag is set. skipOnboardingIfNotNeeded sets the skipped
 * flag for users who already hold a location permission or whose recorded first launch came before
 * a fixed cutoff.
 */
package app.earthquake;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class OnboardingState
{
    private static boolean onboardingShown;
    /**
     * Messages added through addMessage build up for the life of the process; nothing here removes
     * them.
     */
    private static ArrayList<String> messages = new ArrayList<String>();

    public static void addMessage(String message) {
        messages.add(message);
    }

    public static void markOnboardingComplete(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("OnboardingKey", Context.MODE_PRIVATE).edit();
        editor.putBoolean("onboarding_complete", true);
        editor.apply();
    }

    public static boolean isOnboardingDone(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("OnboardingKey", Context.MODE_PRIVATE);
        return (sharedPreferences.getBoolean("onboarding_complete", false) || sharedPreferences
                .getBoolean("onboarding_skipped", false));
    }

    public static boolean isOnboardingShown() {
        return onboardingShown;
    }

    public static void setOnboardingShown() {
        onboardingShown = true;
    }

    private static void markOnboardingSkipped(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("OnboardingKey", Context.MODE_PRIVATE).edit();
        editor.putBoolean("onboarding_skipped", true);
        editor.apply();
    }

    public static void skipOnboardingIfNotNeeded(Context context) {
        if (isOnboardingDone(context))
            return;
        boolean fineGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean coarseGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        long firstLaunchDate = AppRater.getFirstLaunchSeconds(context);
        // firstLaunchDate is in seconds, and 0 means no recorded first launch, which keeps
        // onboarding. Example: without either permission, a first launch before the cutoff still
        // gets marked skipped, while one at or after it returns without marking.
        if (!fineGranted && !coarseGranted && (firstLaunchDate <= 0L || firstLaunchDate >= 1687952707L)) {
            return;
        }
        markOnboardingSkipped(context);
    }
}
