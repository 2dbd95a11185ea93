/*
 * Decides on each init call whether to show a rating dialog and keeps its counters in its own
 * SharedPreferences file. The setters must run before init, because init reads the thresholds at
 * once. With the default zeros the prompt shows on the first init. Each button writes back to the
 * same preferences: opting out sets the flag that makes init return early, and postponing resets
 * both the count and the start time.
 */
package grant.opus.to.mp3.rating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import grant.opus.to.mp3.R;
import grant.opus.to.mp3.utility.MenuOptions;

/**
 * Asks the user to rate the app once enough days have passed since the first launch and enough
 * launches (init calls) were counted. "Rate" and "No thanks" stop it for good; "Later" restarts
 * the count.
 */
public class AppRater {

    public static final String PREFERENCES = "app_rater";
    public static final String DONT_SHOW_AGAIN = "dont_show_again";
    public static final String LAUNCH_COUNT = "launch_count";
    public static final String FIRST_LAUNCH = "first_launch";
    /**
     * One day in milliseconds. Because it is a long, min_days * DAY is computed in long arithmetic
     * and does not overflow int.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    Activity activity;
    int min_days = 0;
    int min_launches = 0;
    String app_title = "";

    public AppRater(Activity activity) {
        this.activity = activity;
    }

    public AppRater setMinDays(int min_days) {
        this.min_days = min_days;
        return this;
    }

    public AppRater setMinLaunches(int min_launches) {
        this.min_launches = min_launches;
        return this;
    }

    public AppRater setAppTitle(String app_title) {
        this.app_title = app_title;
        return this;
    }

    public AppRater init() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Returns before counting, so launches are no longer recorded once the user has opted out.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) return this;

        long now = System.currentTimeMillis();
        int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        long first_launch = prefs.getLong(FIRST_LAUNCH, 0);
        // 0 means no launch has been recorded, so the first init stores the current time.
        if (first_launch == 0) first_launch = now;
        // apply writes in the background, but the checks below use the local values.
        prefs.edit().putInt(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, first_launch).apply();

        // With min_launches 5 and min_days 3, the prompt shows from the fifth init on, but only
        // once 3 × 86,400,000 ms have passed since the first launch. Closing the dialog without
        // pressing a button changes nothing, so it shows again on the next init that meets both
        // thresholds.
        if (launches >= min_launches && now - first_launch >= min_days * DAY) showPrompt(prefs);
        return this;
    }

    private void showPrompt(final SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle(app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        MenuOptions.rateUs(activity);
                    }
                })
                .setNeutralButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Restarts both thresholds from now, so the prompt needs min_launches more
                        // inits and min_days more days.
                        prefs.edit().putInt(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.rate_app_no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
