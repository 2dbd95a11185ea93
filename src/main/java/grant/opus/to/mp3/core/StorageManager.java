/*
 * Stores and reads string values in one private SharedPreferences file named after the package.
 */
package grant.opus.to.mp3.core;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageManager {
    public static void saveRequest(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * Returns defaultValue when the key was never saved.
     */
    public static String getRequest(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }
}
