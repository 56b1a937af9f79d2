/*
 * Decides on each call whether to ask the user for an in-app review or to warn that location-based
 * alerts have no location, keeping its counters in the "apprater" preferences file.
 * showRatingPromptIfNeeded counts the launch, records the first launch time once, then picks at
 * most one prompt, staging every preference change on one editor that is applied at the end.
 * requestReview hands off to the Play review flow asynchronously, while shouldSkipRating repeats
 * the same launch-count and age test without writing anything. getFirstLaunchSeconds gives other
 * classes the stored first-launch time in seconds.
 */
package app.earthquake;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.evlalor.myearthquakealertspro.R;

public class AppRater
{
    private static boolean shown;

    /**
     * Each call counts as one launch, so it should run once per launch. The review branch is
     * checked first and the location warning sits in the else, so one call never shows both.
     */
    public static void showRatingPromptIfNeeded(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        boolean dontShowAgain = preferences.getBoolean("dontshowagain", false);
        boolean buyProMessage = preferences.getBoolean("pro_dialog", false);
        preferences.getBoolean("facebook_dialog", false);
        preferences.getBoolean("pro_found_dialog", false);

        SharedPreferences.Editor editor = preferences.edit();
        // An absent key reads as 0, so the first call stores 1.
        long launchCount = preferences.getLong("launch_count", 0L) + 1L;
        editor.putLong("launch_count", launchCount);

        // Zero means no first launch has been recorded yet; the current time is written once and
        // later calls keep it.
        Long firstLaunchDate = preferences.getLong("date_firstlaunch", 0L);
        if (firstLaunchDate == 0L) {
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunchDate);
        }
        if (buyProMessage)
            try {
                preferences.getBoolean("has_shown_new_pro_dialog", false);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        // 345600000 ms is four days. Example: on the fifth launch, five days after the first, the
        // review is requested and dontshowagain is set, so this branch never fires again; the flag
        // is set whether or not the review flow succeeds.
        if (launchCount >= 5L && !dontShowAgain && System.currentTimeMillis() >= firstLaunchDate + 345600000L) {
            requestReview(activity, editor);
            editor.putBoolean("dontshowagain", true);
        } else if ((AppPreferences.getNotificationType(activity) == AppPreferences.NotificationType.NEARBY || AppPreferences.getNotificationType(activity) == AppPreferences.NotificationType.WITHIN_DISTANCE) && AppPreferences.getPushId(activity).length() > 0) {
            Location savedLocation = LocationManager.getInstance().getSavedLocation(activity);
            Location sentLocation = LocationManager.getInstance().getSentLocation(activity);
            // Warns only when neither a saved nor a sent location exists, at least three days
            // (259200000 ms) after the first launch, and when the last warning is older than the
            // 889032704 ms gap; the timestamp written after showing is what limits repeats.
            if (savedLocation == null && sentLocation == null && System.currentTimeMillis() >= firstLaunchDate + 259200000L
                    && preferences.getLong("notify_problem_last_shown", 0L) < System.currentTimeMillis() - 889032704L) {
                showProblemNotification(activity, editor);
                editor.putLong("notify_problem_last_shown", System.currentTimeMillis());
            }
        }
        // Both branches rely on this single asynchronous apply to persist the launch count, the
        // first launch time and the flags.
        editor.apply();
    }

    public static long getFirstLaunchSeconds(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Milliseconds to seconds; returns 0 when no first launch has been recorded.
        return sharedPreferences.getLong("date_firstlaunch", 0L) / 1000L;
    }

    /**
     * Sets a static flag that lasts only for the process and is not persisted.
     */
    public static void markShown() {
        shown = true;
    }

    /**
     * True while the user is too new for a review (fewer than five launches, or less than four
     * days since the first launch) or while AppPreferences is not ready. It only reads the
     * counters, so calling it does not count a launch.
     */
    public static boolean shouldSkipRating(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        long launchCount = sharedPreferences.getLong("launch_count", 0L);
        long firstLaunchDate = sharedPreferences.getLong("date_firstlaunch", 0L);
        return (launchCount < 5L || System.currentTimeMillis() < firstLaunchDate + 345600000L || !AppPreferences.isReady());
    }

    /**
     * The editor argument is not written here; the caller records notify_problem_last_shown
     * itself. WITHIN_DISTANCE users get a distance-specific message, and every other type gets the
     * general text.
     */
    public static void showProblemNotification(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.notification_problem));
        String message = context.getString(R.string.notification_problem_text);
        if (AppPreferences.getNotificationType(context) == AppPreferences.NotificationType.WITHIN_DISTANCE)
            message = context.getString(R.string.notification_problem_within_distance_text);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The review is launched in the completion callback, after this method has returned. A failed
     * request or an exception while launching is only logged, and nothing is recorded that would
     * allow a retry.
     */
    public static void requestReview(final Activity activity, SharedPreferences.Editor editor) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow()
                    .addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        public void onComplete(Task<ReviewInfo> task) {
                            try {
                                if (task.isSuccessful()) {
                                    manager.launchReviewFlow(activity, task.getResult());
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
