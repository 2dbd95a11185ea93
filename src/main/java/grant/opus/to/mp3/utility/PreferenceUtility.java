/*
 * Reads and writes preferences: ints go straight to the SharedPreferences file named after the
 * package, and strings go through StorageManager. apply saves to disk in the background but
 * updates memory at once, so a read right after a save sees the new value.
 */
package grant.opus.to.mp3.utility;

import android.content.Context;

import grant.opus.to.mp3.core.StorageManager;

/**
 * Preferences in the same file StorageManager uses.
 */
public class PreferenceUtility {

    public static int getIntegerPreference(Context context, String key, int defaultValue) {
        // A key written with another type makes getInt throw ClassCastException instead of
        // returning the default.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void saveIntegerPreference(Context context, String key, int value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return StorageManager.getRequest(context, key, defaultValue);
    }

    public static void saveStringPreference(Context context, String key, String value) {
        StorageManager.saveRequest(context, key, value);
    }
}
