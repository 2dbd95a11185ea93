/*
 * Drives the home activity under Robolectric on a fixed 360x640dp screen. Each test writes small
 * files into a Voice folder on external storage and launches the activity through start(). It then
 * taps rows, toolbar items and the bottom menu bar, reading back the toolbar title, which menu
 * items are visible and the intents the application shadow recorded. The fields carry state
 * between helpers: last holds the latest launch so start() can tear it down before the next one,
 * and dir is where files() and conversions() write. The rating tests combine conversions(),
 * daysPass() and launchAndEnd() so that launches are counted against the rater's stored
 * first-launch time.
 */
package grant.opus.to.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.db.MediaDB;
import grant.opus.to.mp3.model.Media;
import grant.opus.to.mp3.rating.AppRater;
import grant.opus.to.mp3.revenue.Keys;
import grant.opus.to.mp3.utility.MenuOptions;
import host.DocumentsStandIn;

/** The home screen as a user meets it: tabs, selection mode, menus, options, rating, play and share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenTest {

    /**
     * The booted application; its shadow records every started activity, which started() reads.
     */
    Application app;
    /**
     * The current launch, kept so start() can pause, stop and destroy it before building another;
     * null until the first start().
     */
    ActivityController<HomeActivity> last;
    /**
     * The Voice folder under external storage that files() and conversions() write into; mkdirs in
     * setUp makes sure it exists.
     */
    File dir;

    @Before
    public void setUp() throws Exception {
        // TestHost.boot() hands back the application for this run, and every later shadowOf(app)
        // call reads from it.
        app = TestHost.boot();
        dir = new File(Environment.getExternalStorageDirectory(), "Voice");
        dir.mkdirs();
    }

    /**
     * Each name becomes a three-byte file in dir; the tests rely only on the names and on the
     * files being there.
     */
    private void files(String... names) throws Exception {
        for (String name : names) Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
    }

    private HomeActivity start() {
        if (last != null) last.pause().stop().destroy(); // the user left the previous launch
        // setup() drives create, start, resume and visible, so the returned activity already has
        // its views.
        last = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeActivity home = last.get();
        // The file list fills in after launch, so start() waits up to 10000 for at least one file
        // row to be laid out.
        TestHost.waitFor(() -> rows(home).size() > 0, 10000);
        return home;
    }

    /** The file tab's visible rows that show a file. */
    private ArrayList<View> rows(HomeActivity home) {
        RecyclerView rv = home.findViewById(R.id.rv);
        ArrayList<View> out = new ArrayList<>();
        // The rv != null check in the loop condition makes a screen without the list give an empty
        // result instead of throwing.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Rows whose file_name view is hidden are other kinds of item, such as the ringtone
            // card that card() looks for, so they are skipped.
            if (row.getVisibility() == View.VISIBLE && row.findViewById(R.id.file_name).getVisibility() == View.VISIBLE) out.add(row);
        }
        return out;
    }

    private String title(HomeActivity home) {
        // String.valueOf turns a null title into the text null rather than throwing.
        return String.valueOf(((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
    }

    /** Taps an options menu item the way the toolbar does, if it is shown. */
    private boolean menu(HomeActivity home, int id) {
        // A condition that holds at once, so this call only serves as a short pause before the
        // toolbar's menu is read.
        TestHost.waitFor(() -> true, 100);
        android.view.MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(id);
        // An absent or hidden item returns false without a tap, so tests can assert visibility
        // with the same call that taps.
        if (item == null || !item.isVisible()) return false;
        // The activity's handler is called directly, as the toolbar would on a tap.
        home.onOptionsItemSelected(item);
        TestHost.waitFor(() -> true, 200);
        return true;
    }

    private void tick(View row) {
        // Clicking the row's checkbox enters selection mode or adds to the selection.
        row.findViewById(R.id.is_checked).performClick();
        TestHost.waitFor(() -> true, 200);
    }

    private boolean shown(HomeActivity home, int position) {
        LinearLayout bar = home.findViewById(R.id.menu_bar);
        // position is 1-based, so position 1 reads child 0; while the bar is hidden, every slot
        // reports not shown.
        return bar.getVisibility() == View.VISIBLE && bar.getChildAt(position - 1).getVisibility() == View.VISIBLE;
    }

    private Intent started() {
        // Takes the oldest recorded start off the application shadow, or returns null when none is
        // left; each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    private void tapAfterDelay(View v) {
        v.performClick();
        TestHost.waitFor(() -> true, 300);
    }

    @Test
    public void startShowsTitleTabsAndHiddenMenuBar() throws Exception {
        files("a.opus", "b.opus");
        HomeActivity home = start();
        // With nothing selected, the toolbar shows the app name.
        assertEquals("Opus to MP3", title(home));
        ViewGroup tabs = home.findViewById(R.id.tab);
        String[] names = home.getResources().getStringArray(R.array.tab_names);
        // Exactly three tabs, labelled from the tab_names array in order.
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) assertEquals(names[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        // The bottom menu bar stays hidden until a file is ticked.
        assertEquals(View.GONE, home.findViewById(R.id.menu_bar).getVisibility());

        ViewPager pager = home.findViewById(R.id.pager);
        tabs.getChildAt(2).performClick();
        // Clicking a tab moves the pager to that page.
        assertEquals(2, pager.getCurrentItem());
        // the page change reached HomeActivity: tab 2 hides the file list's sort option
        assertFalse(menu(home, R.id.action_filter));
        pager.setCurrentItem(0); // a swipe
        // Back on page 0 the refresh item is visible again and gets tapped, showing that the swipe
        // was reported too.
        assertTrue(menu(home, R.id.action_refresh));
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void selectionModeCountsFilesAndSwapsMenus() throws Exception {
        files("a.opus", "b.opus", "c.opus");
        HomeActivity home = start();
        ArrayList<View> rows = rows(home);
        // Three files written give three file rows.
        assertEquals(3, rows.size());

        tick(rows.get(0));
        // The title counts the ticked files, in the singular for one.
        assertEquals("1 selection", title(home));
        // one file: rename and play; this (scoped storage) device never offers convert or share here
        assertFalse(shown(home, 1));
        assertTrue(shown(home, 2) && shown(home, 3) && shown(home, 5));
        assertFalse(shown(home, 4));

        tick(rows(home).get(1));
        assertEquals("2 selections", title(home));
        // With two files ticked, slots 2 and 3 hide because they act on a single file.
        assertFalse(shown(home, 2) || shown(home, 3));
        assertTrue(shown(home, 5));

        // In selection mode the app-share item is hidden, so menu() reports false without tapping.
        assertFalse(menu(home, R.id.action_share));
        // Select all ticks every file row, here taking the count from 2 to 3.
        assertTrue(menu(home, R.id.action_select_all));
        assertEquals("3 selections", title(home));
        for (View row : rows(home)) assertTrue(((CheckBox) row.findViewById(R.id.is_checked)).isChecked());

        assertTrue(menu(home, R.id.action_cancel));
        assertEquals("Opus to MP3", title(home));
        // Cancel also empties the shared FileList selection, not only the checkboxes.
        assertTrue(FileList.instance().selected_files.isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.menu_bar).getVisibility());
        // Outside selection mode the cancel item is hidden and the app-share item is back.
        assertFalse(menu(home, R.id.action_cancel));
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).isVisible());
    }

    @Test
    public void legacyMenuBarSharesTheTickedFilePathAndConvertsMany() throws Exception {
        // Forces the legacy API level, where one ticked file also gets convert and share in the
        // menu bar.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        files("a.opus", "b.opus");
        HomeActivity home = start();
        tick(rows(home).get(0));
        // On this level all five slots show for a single ticked file.
        for (int i = 1; i <= 5; i++) assertTrue("item " + i, shown(home, i));
        // The ticked file's path, read back to compare with the shared stream.
        String path = FileList.instance().selected_files.get(0);

        // Child 3 is the fourth slot, share.
        tapAfterDelay(((LinearLayout) home.findViewById(R.id.menu_bar)).getChildAt(3));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // On this level the file is shared as a file uri built from its plain path.
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // empty slots do nothing
        ((LinearLayout) home.findViewById(R.id.menu_bar)).getChildAt(6).performClick();
        // Tapping child 6, past the five action slots, started nothing, so the chooser above was
        // the only start.
        assertNull(started());

        // two files: convert and delete stay; rename, play and share need one
        tick(rows(home).get(1));
        assertTrue(shown(home, 1) && shown(home, 5));
        assertFalse(shown(home, 2) || shown(home, 3) || shown(home, 4));
    }

    @Test
    public void optionsMenuStartsWhatEachItemStandsFor() throws Exception {
        files("a.opus");
        HomeActivity home = start();
        // The package name is what the store links in the options menu are built from.
        String pkg = home.getPackageName();

        // App share sends a chooser that wraps a send intent whose text is this package's store
        // page.
        menu(home, R.id.action_share);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, send.getStringExtra(Intent.EXTRA_TEXT));

        menu(home, R.id.action_rate_us);
        // Rate us opens the market details page for this package.
        assertEquals(Uri.parse("market://details?id=" + pkg), started().getData());
        menu(home, R.id.action_more_apps);
        assertEquals(Uri.parse("market://dev?id=" + Keys.PLAY_ID), started().getData());
        // menu() is true only when the item was shown and tapped; otherwise the ternary leaves
        // mail null and the next line fails.
        Intent mail = menu(home, R.id.action_contact_us) ? started() : null;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Opus to MP3", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(home, R.id.action_privacy_policy);
        // The privacy policy opens as a dialog whose message is the privacy_policy string, not as
        // a started activity.
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        assertEquals(home.getString(R.string.privacy_policy), ((TextView) policy.findViewById(android.R.id.message)).getText().toString());
        policy.dismiss();

        // a phone without a store app: the web store page opens instead
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + Keys.PLAY_ID));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        menu(home, R.id.action_more_apps);
        // The app falls back to the registered web page.
        assertEquals(web.getData(), started().getData());

        assertFalse(home.isFinishing());
        // Exit finishes the activity.
        menu(home, R.id.action_exit);
        assertTrue(home.isFinishing());
    }

    @Test
    public void languageSwitchesTheStringsToFrench() throws Exception {
        files("a.opus");
        HomeActivity home = start();
        menu(home, R.id.action_language);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The language list holds two entries, with French at index 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Français", list.getAdapter().getItem(1));
        // "Done" alone changes nothing
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> true, 200);
        // With no entry picked, Done leaves the strings in English.
        assertEquals("Opus to MP3", home.getString(R.string.app_name));

        menu(home, R.id.action_language);
        list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick(null, 1, 1) picks position 1, French.
        list.performItemClick(null, 1, 1);
        TestHost.waitFor(() -> true, 500);
        // HomeActivityContext holds the current activity; after the switch it holds the recreated
        // one.
        HomeActivity now = grant.opus.to.mp3.cache.HomeActivityContext.instance().activity;
        assertTrue(now != home); // the screen was rebuilt
        // The new locale reaches the resources, the toolbar title and the first tab label.
        assertEquals("Opus en MP3", now.getString(R.string.app_name));
        assertEquals("Opus en MP3", title(now));
        assertEquals("Fichiers", ((TextView) ((ViewGroup) now.findViewById(R.id.tab)).getChildAt(0)).getText().toString());
    }

    /**
     * Adds n rows to the media database, each pointing at a new mp3 in dir through a document uri;
     * numbering continues from the current row count, so with 3 rows already there and n = 2 it
     * writes song3.mp3 and song4.mp3.
     */
    private void conversions(int n) throws Exception {
        MediaDB db = new MediaDB(app);
        // n-- > 0 runs the loop n times while i counts up from the existing row count.
        for (int i = db.getMedias().size(); n-- > 0; i++) {
            File mp3 = new File(dir, "song" + i + ".mp3");
            Files.write(mp3.toPath(), new byte[]{1, 2, 3});
            Media m = new Media();
            m.MEDIA_FILE_PATH = DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.idOf(mp3)).toString();
            db.insertMedia(m, app);
        }
    }

    /** A launch that ends a conversion batch; returns the rating dialog if one showed. */
    private AlertDialog launchAndEnd() {
        // The reset keeps a dialog from an earlier launch from being mistaken for this launch's
        // prompt.
        ShadowDialog.reset();
        HomeActivity home = start();
        ((ViewGroup) home.findViewById(R.id.tab)).getChildAt(2).performClick();
        TestHost.waitFor(() -> true, 300);
        // Reports the end of a conversion batch, which is the moment the rater is consulted, so
        // each call here counts as one launch for it.
        app.sendBroadcast(new Intent("opus.request.broadcast").putExtra("OPUS_WORKING", "END"));
        TestHost.waitFor(() -> true, 300);
        Dialog d = ShadowDialog.getLatestDialog();
        // Only an AlertDialog that is still showing counts as a prompt; anything else gives null.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestHost.waitFor(() -> true, 200);
    }

    /**
     * Moves the rater's stored first-launch time back by the given number of days, so any check
     * for at least that many days passes.
     */
    private void daysPass(int days) {
        // An extra 1000 ms is taken off so the limit is passed, not just met: days = 2 stores now
        // minus 172801000 ms; days * 86400000L keeps the product in long arithmetic.
        app.getSharedPreferences(AppRater.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(AppRater.FIRST_LAUNCH, System.currentTimeMillis() - days * 86400000L - 1000).commit();
    }

    @Test
    public void ratingPromptWaitsForDaysAndLaunchesAndButtonsWork() throws Exception {
        files("a.opus");
        // Five conversions reach the rater's count; the next test shows that three fall short.
        conversions(5);
        assertNull(launchAndEnd());          // first launch
        assertNull(launchAndEnd());          // second launch, same day
        daysPass(2);
        AlertDialog prompt = launchAndEnd(); // third launch, two days later
        // After the required days and launches, the prompt shows.
        assertNotNull(prompt);
        // The title is checked in lower case, exactly as the dialog shows it.
        assertEquals("opus to mp3", ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        click(prompt, DialogInterface.BUTTON_NEUTRAL); // Later: count starts again
        daysPass(2);
        // After Later plus two days, the first launch shows nothing and the second brings the
        // prompt back.
        assertNull(launchAndEnd());
        prompt = launchAndEnd();
        assertNotNull(prompt);
        // Earlier starts are cleared so started() returns the one made by Rate.
        shadowOf(app).clearNextStartedActivities();
        click(prompt, DialogInterface.BUTTON_POSITIVE); // Rate
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), started().getData());
        daysPass(9);
        assertNull(launchAndEnd());          // never again
    }

    @Test
    public void noThanksStopsThePromptAndFewConversionsNeverAsk() throws Exception {
        files("a.opus");
        conversions(3);
        daysPass(5);
        assertNull(launchAndEnd());          // too few conversions: the rater is not even asked,
        assertNull(launchAndEnd());          // so these launches do not count
        // Two more conversions make five, reaching the count.
        conversions(2);
        // The first launch that counts shows nothing; the next one shows the prompt and gets No
        // thanks.
        assertNull(launchAndEnd());
        click(launchAndEnd(), DialogInterface.BUTTON_NEGATIVE);
        // No thanks starts nothing.
        assertNull(started());
        daysPass(9);
        // Even nine days later the prompt does not come back.
        assertNull(launchAndEnd());
    }

    @Test
    public void playAndShareFromTheLists() throws Exception {
        files("a.opus", "b.opus");
        // One conversion gives the third tab a row with a share button.
        conversions(1);
        HomeActivity home = start();
        // Tapping a file row's image opens the player dialog.
        tapAfterDelay(rows(home).get(0).findViewById(R.id.file_image));
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertNotNull(player.findViewById(R.id.player));
        player.dismiss();

        // a document gone before it plays: the player's error asks for another player
        MenuOptions.playMediaFile(home, DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY,
                DocumentsStandIn.idOf(new File(dir, "gone.opus"))).toString(), MediaPlayerActivity.MediaType.AUDIO);
        TestHost.waitFor(() -> true, 200);
        VideoView video = ShadowDialog.getLatestDialog().findViewById(R.id.player);
        // The VideoView shadow's stored error listener is fired by hand with an unknown error.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TestHost.waitFor(() -> true, 200);
        // The dialog that follows includes the can-not-play prompt.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(home.getString(R.string.prompt_can_not_play_file)));

        ((ViewGroup) home.findViewById(R.id.tab)).getChildAt(2).performClick();
        TestHost.waitFor(() -> true, 300);
        View shareButton = null;
        ViewPager pager = home.findViewById(R.id.pager);
        // The pager keeps several pages as children, so the first share button that is actually
        // shown is taken.
        for (int i = 0; i < pager.getChildCount() && shareButton == null; i++) {
            View share = pager.getChildAt(i).findViewById(R.id.share);
            if (share != null && share.isShown()) shareButton = share;
        }
        tapAfterDelay(shareButton);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The media is shared by its stored document uri, and the receiver is granted read
        // permission.
        assertEquals(Uri.parse(new MediaDB(app).getMedias().get(0).MEDIA_FILE_PATH), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Returns the first visible row showing the ringtone card, or null when none is laid out.
     */
    private View card(HomeActivity home) {
        RecyclerView rv = home.findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE && row.findViewById(R.id.get_best_ringtone).getVisibility() == View.VISIBLE) return row;
        }
        return null;
    }

    @Test
    public void ringtoneCardOpensStoreSearchButNotInSelectionMode() throws Exception {
        files("a.opus", "b.opus", "c.opus", "d.opus", "e.opus");
        HomeActivity home = start();
        tick(rows(home).get(0));
        tapAfterDelay(card(home));           // a slip while selecting: ignored
        assertNull(started());
        // Cancel leaves selection mode, after which the card opens the store search.
        assertTrue(menu(home, R.id.action_cancel));
        tapAfterDelay(card(home));
        assertEquals(Uri.parse("market://search?q=ringtones&c=apps"), started().getData());
    }
}
