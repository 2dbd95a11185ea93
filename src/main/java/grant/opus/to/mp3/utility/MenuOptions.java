/*
 * Starts the intents behind menu and list actions: playing a file in a dialog, sharing a recording
 * or the app link, opening a mail app and opening store pages. Each method is a standalone static
 * call on the given activity. Store links go through openStore, which tries the store app's scheme
 * first and falls back to the web page.
 */
package grant.opus.to.mp3.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import grant.opus.to.mp3.AudioPlayerDialog;
import grant.opus.to.mp3.MediaPlayerActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.revenue.Keys;

import java.io.File;

/**
 * Actions offered from the menus and lists: play, share, mail, and store pages.
 */
public class MenuOptions {

    static final String STORE = "https://play.google.com/store/";

    public static void playMediaFile(Activity activity, String path, MediaPlayerActivity.MediaType type) {
        new AudioPlayerDialog(activity, path).play();
    }

    /**
     * file is a path on legacy devices and a content URI string otherwise.
     */
    public static void shareFile(Activity activity, String file) {
        // Share does nothing for a null entry.
        if (file == null) return;
        Uri uri;
        if (DeviceInfo.isLegacyDevice()) {
            // lets a file:// uri leave the app on Android 7 to 9
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            uri = Uri.fromFile(new File(file));
        } else {
            uri = Uri.parse(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app chosen by the user read a content uri from this app's grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void contactUs(Activity activity) {
        // ACTION_SENDTO with a bare mailto scheme limits the choice to mail apps. No recipient is
        // filled in; only the subject is set.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(intent);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The web store address for this package is shared so the link opens whether or not the
        // store app is installed.
        intent.putExtra(Intent.EXTRA_TEXT, STORE + "apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void rateUs(Activity activity) {
        openStore(activity, "market://details?id=" + activity.getPackageName(),
                STORE + "apps/details?id=" + activity.getPackageName());
    }

    public static void moreApps(Activity activity) {
        // The developer page is identified by Keys.PLAY_ID, in both the app and web forms.
        openStore(activity, "market://dev?id=" + Keys.PLAY_ID, STORE + "apps/dev?id=" + Keys.PLAY_ID);
    }

    public static void showPrivacyPolicy(Activity activity) {
        // The full policy text comes from resources and is shown in a dialog.
        DialogUtility.showDialog(activity, activity.getString(R.string.privacy_policy));
    }

    public static void getRingtone(Activity activity) {
        openStore(activity, "market://search?q=ringtones&c=apps", STORE + "search?q=ringtones&c=apps");
    }

    // Opens the store app, or the store web page when no store app is installed.
    private static void openStore(Activity activity, String market_url, String web_url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_url)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web_url)));
        }
    }
}
