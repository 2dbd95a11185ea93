/*
 * Lists the locale codes the app supports and applies one to an activity. It updates the resource
 * configuration, then recreates the activity so its views are inflated again in the new language.
 */
package grant.opus.to.mp3.utility;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Languages the app ships (same order as R.array.languages) and switching between them.
 */
public class Language {

    public static class Data {
        public String LOCALE;

        public Data(String locale) {
            LOCALE = locale;
        }
    }

    public static ArrayList<Data> getLanguages() {
        ArrayList<Data> languages = new ArrayList<>();
        languages.add(new Data("en"));
        languages.add(new Data("fr"));
        return languages;
    }

    public static void changeLanguage(Activity activity, String locale) {
        Locale l = new Locale(locale);
        // Also changes the JVM default, which affects formatting done outside resources, such as
        // String.format with no explicit locale.
        Locale.setDefault(l);
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(l);
        res.updateConfiguration(config, res.getDisplayMetrics());
        // Views already on screen keep their old text after updateConfiguration, so the activity
        // is rebuilt.
        activity.recreate();
    }
}
