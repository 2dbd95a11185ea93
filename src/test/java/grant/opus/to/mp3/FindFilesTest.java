/*
 * Checks how HomeActivity finds, groups, filters, sorts and changes .opus files, once through the
 * media store with content URIs and once on legacy storage, where SDK_INT is forced to P and files
 * are plain paths. Each test starts from four files made before it with set sizes and ages, boots
 * the host and launches the activity. It then reads the files tab through shown, which waits until
 * FileListAdapter holds the expected count and loading has finished. Helpers drive the menu-bar,
 * rename and sort dialogs the app opens, and the shared FileList cache is checked after each
 * change. A last test calls the scanner filter, the legacy name generator and the sorters
 * directly.
 */
package grant.opus.to.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import grant.opus.to.mp3.adapter.FileListAdapter;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.file.FileFinder;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.fragment.DirectoryFragment;
import grant.opus.to.mp3.fragment.FileListFragment;
import grant.opus.to.mp3.utility.DeleteUtility;
import grant.opus.to.mp3.utility.RenameUtility;
import grant.opus.to.mp3.utility.SortUtility;
import grant.opus.to.mp3.utility.Sorter;

/** Scan, directories, search, sort, refresh, rename and delete on both storage paths. */
@RunWith(RobolectricTestRunner.class)
public class FindFilesTest {

    /**
     * start() sets this, or a test that launches the activity itself does; the helpers read views
     * and fragments from it.
     */
    HomeActivity home;

    @Before
    public void files() throws Exception {
        // Newest first by default: c (Music), b.OPUS, a (Voice); notes.mp3 is not .opus.
        make("Voice/a.opus", 300, 3000);
        // Sorted by size ascending this gives b (100), c (200), a (300), which is the order the
        // size-sort tests expect.
        make("Voice/b.OPUS", 100, 2000);
        make("Music/c.opus", 200, 1000);
        make("Music/notes.mp3", 50, 500);
    }

    static File make(String path, int size, long ageSeconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        // Ages are subtracted from a set base time in milliseconds, so 3000 s puts a file
        // 3,000,000 ms earlier and the order never depends on when the test runs.
        file.setLastModified(1_700_000_000_000L - ageSeconds * 1000);
        return file;
    }

    static void legacy() {
        // Forcing SDK_INT to P sends the app down its legacy code paths; tests call this before
        // start() so the activity sees it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    void start() {
        TestHost.boot();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first added fragment of the given type, and fails when that tab was never
        // created.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type);
    }

    RecyclerView rv(Class<? extends Fragment> type) {
        return fragment(type).getView().findViewById(R.id.rv);
    }

    /** Names shown in the files tab, once the list has the expected size and is laid out. */
    List<String> shown(int count) {
        RecyclerView rv = rv(FileListFragment.class);
        // All four conditions must hold together: the adapter is a FileListAdapter, it holds count
        // files, the loading view is gone, and at least min(count, 3) rows are laid out. That
        // means 0 rows for an empty result and 3 rows when four files are listed.
        boolean ok = TestHost.waitFor(() -> rv.getAdapter() instanceof FileListAdapter
                && ((FileListAdapter) rv.getAdapter()).getFiles().size() == count
                && fragment(FileListFragment.class).getView().findViewById(R.id.loading).getVisibility() == View.GONE
                && rv.getChildCount() >= Math.min(count, 3), 20000);
        // The failure message carries the cached file list.
        assertTrue("files: " + FileList.instance().file_list, ok);
        List<String> names = new ArrayList<>();
        for (String file : ((FileListAdapter) rv.getAdapter()).getFiles()) names.add(name(file));
        return names;
    }

    String name(String file) {
        // Media-store entries are content URIs whose name is looked up through FileFinder; legacy
        // entries are paths, so the name is the last path part.
        return file.startsWith("content:") ? FileFinder.getMyFileName(home, Uri.parse(file)).FILE_NAME : new File(file).getName();
    }

    View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView text = rv.getChildAt(i).findViewById(R.id.file_name);
            // Directory rows carry directory_name instead of file_name, so this one lookup serves
            // both row layouts.
            if (text == null) text = rv.getChildAt(i).findViewById(R.id.directory_name);
            if (text != null && name.contentEquals(text.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError(name);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // Depth-first search that returns the first view of the given type, or null.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Ticks a file row, taps a menu-bar entry (2 rename, 5 delete) and returns the dialog it opened. */
    AlertDialog menuBar(String name, int position) {
        // The menu-bar child index is zero-based, hence position - 1.
        row(rv(FileListFragment.class), name).findViewById(R.id.is_checked).performClick();
        ((ViewGroup) home.findViewById(R.id.menu_bar)).getChildAt(position - 1).performClick();
        // The condition never holds, so this waits the full 200 ms for the dialog to appear.
        TestHost.waitFor(() -> false, 200);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a name into the open rename dialog and taps Rename. */
    void rename(String name) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The search runs from the newest dialog back and skips any that are dismissed or have no
        // EditText, because earlier rename and message dialogs stay in the shown list.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            EditText edit = find(dialogs.get(i).getWindow().getDecorView(), EditText.class);
            if (!dialogs.get(i).isShowing() || edit == null) continue;
            edit.setText(name);
            ((AlertDialog) dialogs.get(i)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The 300 ms wait lets the result, whether a toast or a message dialog, appear before
            // the caller checks it.
            TestHost.waitFor(() -> false, 300);
            return;
        }
        throw new AssertionError("no rename dialog");
    }

    String lastMessage() {
        // The "" + turns the CharSequence into a String for assertEquals.
        return "" + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    /**
     * Media-store scan: entries are audio content URIs, the list is cached, rows show a length and
     * a size, and folders are grouped with the all-files entry first.
     */
    @Test
    public void scanScopedStorageListsOpusFilesNewestFirstAndCachesThem() {
        start();
        assertEquals(Arrays.asList("c.opus", "b.OPUS", "a.opus"), shown(3));
        assertTrue(FileList.instance().file_list.get(0).startsWith("content://media/external/audio/media/"));
        assertEquals(FileList.instance().file_list, FileFinder.getCachedFiles(home));
        View row = row(rv(FileListFragment.class), "a.opus");
        assertFalse(((TextView) row.findViewById(R.id.file_length)).getText().toString().isEmpty());
        // 300 bytes is under one kilobyte and shows as 0KB.
        assertEquals("0KB", ((TextView) row.findViewById(R.id.file_size)).getText().toString());
        assertEquals(Arrays.asList(home.getString(R.string.all_files), "Music", "Voice"), FileList.instance().directory_names);
        // Voice holds a and b; Music holds only c because notes.mp3 is left out.
        assertEquals(2, FileList.instance().directory_data.get("Voice").size());
    }

    @Test
    public void scanLegacyWalksStorageAndDropsHiddenAndAppData() throws Exception {
        legacy();
        // The .hidden and Android/data files exist only in this test; neither is shown, and the
        // cache still holds 3 paths.
        make(".hidden/d.opus", 10, 10);
        make("Android/data/x/e.opus", 10, 10);
        start();
        assertEquals(Arrays.asList("c.opus", "b.OPUS", "a.opus"), shown(3));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/c.opus").getAbsolutePath(), FileList.instance().file_list.get(0));
        assertEquals(Arrays.asList(home.getString(R.string.all_files), "Music", "Voice"), FileList.instance().directory_names);
        assertEquals(3, FileFinder.getCachedFiles(home).size());
    }

    @Test
    public void deniedStorageAccessShowsNoMedia() {
        TestHost.boot();
        // READ_MEDIA_AUDIO is denied before launch so that the activity asks for it; the request
        // is then answered with PERMISSION_DENIED by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestHost.waitFor(() -> shadowOf(home).getLastRequestedPermission() != null, 2000);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestHost.waitFor(() -> false, 300);
        // Without access, the no_media view is shown and the cache stays empty.
        assertEquals(View.VISIBLE, fragment(FileListFragment.class).getView().findViewById(R.id.no_media).getVisibility());
        assertTrue(FileList.instance().file_list.isEmpty());
    }

    /**
     * Directories tab: all files counts 3 and Voice counts 2; opening Voice lists its files, back
     * returns to the folders, and ticking Music selects exactly Music's files.
     */
    @Test
    public void directoriesTabOpensFolderGoesBackAndTicksAFolder() {
        start();
        shown(3);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the directories tab.
        RecyclerView rv = rv(DirectoryFragment.class);
        TestHost.waitFor(() -> rv.getChildCount() >= 3, 5000);
        assertEquals("3 " + home.getString(R.string.items), ((TextView) row(rv, home.getString(R.string.all_files)).findViewById(R.id.directory_image_count)).getText().toString());
        assertEquals("2 " + home.getString(R.string.items), ((TextView) row(rv, "Voice").findViewById(R.id.directory_image_count)).getText().toString());

        row(rv, "Voice").findViewById(R.id.cv).performClick();
        // The folder's content has loaded once the first row is a file row rather than a directory
        // row.
        assertTrue(TestHost.waitFor(() -> rv.getChildCount() >= 2 && rv.getChildAt(0).findViewById(R.id.file_name) != null, 3000));
        row(rv, "a.opus");
        row(rv, "b.OPUS");
        fragment(DirectoryFragment.class).getView().findViewById(R.id.back).performClick();
        assertTrue(TestHost.waitFor(() -> rv.getChildCount() >= 3 && rv.getChildAt(0).findViewById(R.id.directory_name) != null, 3000));

        row(rv, "Music").findViewById(R.id.is_checked).performClick();
        assertEquals(FileList.instance().directory_data.get("Music"), FileList.instance().selected_files);
    }

    /**
     * "B.op" matches b.OPUS regardless of case; "zzz" empties the list and shows no_media; an
     * empty query with the search view closed brings all three files back.
     */
    @Test
    public void searchFiltersByNameIgnoringCaseAndEmptyQueryRestores() {
        start();
        shown(3);
        assertTrue(TestHost.waitFor(() -> home.searchView != null, 2000));
        // Passing submit as true applies the filter at once.
        home.searchView.setQuery("B.op", true);
        assertEquals(Arrays.asList("b.OPUS"), shown(1));

        home.searchView.setQuery("zzz", true);
        assertEquals(0, shown(0).size());
        assertEquals(View.VISIBLE, fragment(FileListFragment.class).getView().findViewById(R.id.no_media).getVisibility());

        home.searchView.setQuery("", false);
        home.searchView.setIconified(true);
        assertEquals(3, shown(3).size());
    }

    /**
     * Opens the filter dialog from the menu, picks the sort key and direction by their view ids,
     * and confirms.
     */
    void sortBy(int sort, int order) {
        shadowOf(home).clickMenuItem(R.id.action_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(sort).performClick();
        dialog.findViewById(order).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Both storage paths share this helper; the order by name differs between them, while size
     * ascending is b (100), c (200), a (300) in each.
     */
    void sortByNameAndSize(List<String> byName) {
        start();
        shown(3);
        sortBy(R.id.name, R.id.ascend);
        assertTrue(TestHost.waitFor(() -> shown(3).equals(byName), 5000));
        sortBy(R.id.size, R.id.ascend);
        assertTrue(TestHost.waitFor(() -> shown(3).equals(Arrays.asList("b.OPUS", "c.opus", "a.opus")), 5000));
    }

    @Test
    public void sortByNameAndSizeThroughTheMediaStore() {
        // The media store sorts by file name alone, giving a, b, c.
        sortByNameAndSize(Arrays.asList("a.opus", "b.OPUS", "c.opus"));
    }

    @Test
    public void sortByNameAndSizeOnPlainPathsSortsWholePaths() {
        legacy();
        // Legacy sorting compares whole paths, so Music/c.opus comes before Voice/a.opus and
        // Voice/b.OPUS because Music sorts before Voice.
        sortByNameAndSize(Arrays.asList("c.opus", "a.opus", "b.OPUS"));
    }

    @Test
    public void refreshFindsANewFile() throws Exception {
        start();
        shown(3);
        // An age of 0 makes new.opus the newest file, so it heads the refreshed list, and the
        // cache grows to 4.
        make("Voice/new.opus", 10, 0);
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        assertEquals("new.opus", shown(4).get(0));
        assertEquals(4, FileFinder.getCachedFiles(home).size());
    }

    /**
     * Rename and delete shared by both storage paths; dir is the storage root that the files were
     * made under.
     */
    void renameAndDelete(String dir) {
        start();
        shown(3);
        menuBar("a.opus", 2);
        // An empty name is refused with the enter-name message, and that dialog is dismissed
        // before the next attempt.
        rename("");
        assertEquals(home.getString(R.string.prompt_enter_name), lastMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // A name with an accented letter is refused as invalid.
        rename("caf\u00e9");
        assertEquals(home.getString(R.string.prompt_enter_valid_name), lastMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Only the base name is typed; the .opus extension is kept and the file stays in Voice.
        rename("renamed");
        assertEquals(home.getString(R.string.prompt_file_renamed), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "Voice/renamed.opus").exists());
        assertFalse(new File(dir, "Voice/a.opus").exists());
        List<String> names = new ArrayList<>();
        for (String file : FileList.instance().file_list) names.add(name(file));
        assertTrue(names.contains("renamed.opus"));
        assertTrue(TestHost.waitFor(() -> shown(3).contains("renamed.opus"), 5000));
        // The ticked file is still selected under its new name and is still grouped under Voice.
        assertTrue(FileList.instance().directory_data.get("Voice").contains(FileList.instance().selected_files.get(0)));

        // Cancelling the selection first means only c.opus is ticked for the delete.
        shadowOf(home).clickMenuItem(R.id.action_cancel);
        AlertDialog dialog = menuBar("c.opus", 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> false, 300);
        assertFalse(new File(dir, "Music/c.opus").exists());
        assertEquals(2, FileList.instance().file_list.size());
        // Deleting the only .opus file in Music removes the Music group, and the list drops to 2.
        assertFalse(FileList.instance().directory_data.containsKey("Music"));
        shown(2);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(home.getString(R.string.prompt_delete_success)));
    }

    @Test
    public void renameAndDeleteThroughTheMediaStore() {
        renameAndDelete(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Test
    public void renameAndDeletePlainPaths() {
        legacy();
        renameAndDelete(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Legacy storage: renaming onto a name already in use leaves both files untouched, which their
     * sizes of 300 and 7 show. The rename dialog from DeleteUtility behaves the same way, and so
     * do files without an extension.
     */
    @Test
    public void renameKeepsAnotherFileOfThatNameAndANameWithoutExtension() throws Exception {
        legacy();
        start();
        shown(3);
        File taken = make("Voice/taken.opus", 7, 0);
        menuBar("a.opus", 2);
        rename("taken");
        assertEquals(300, new File(taken.getParent(), "a.opus").length());
        assertEquals(7, taken.length());

        // the rename dialogs that DeleteUtility offers keep the same rules
        FileList.instance().file_list.add(taken.getPath());
        new DeleteUtility(home).renameFile(taken.getPath());
        rename("a");
        assertEquals(7, taken.length());
        // Files named plain have no extension; after renaming them in Voice and in Voice.d, the
        // name stays as typed, even where the folder name contains a dot.
        for (File plain : new File[]{make("Voice/plain", 5, 0), make("Voice.d/plain", 5, 0)}) {
            FileList.instance().file_list.add(plain.getPath());
            new RenameUtility(home).renameFile(plain.getPath());
            rename("named");
            new DeleteUtility(home).renameFile(new File(plain.getParent(), "named").getPath());
            rename("again");
            assertTrue(new File(plain.getParent(), "again").exists());
        }
    }

    /**
     * Checks the scanner filter, the legacy name generator and the sorters without launching the
     * activity.
     */
    @Test
    public void scannerAndSorterRules() throws Exception {
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("/s/Music/a.opus", "/s/.thumbs/b.opus", "/s/Android/data/p/c.opus", "/s/x/.d.opus"));
        // Paths with a hidden folder (.thumbs), paths under Android/data, and hidden file names
        // (.d.opus) are all dropped, leaving only /s/Music/a.opus.
        assertEquals(Arrays.asList("/s/Music/a.opus"), SortUtility.filterFiles(paths));

        File dir = Environment.getExternalStorageDirectory();
        assertEquals("record.opus", FileHelper.generateFileNameLegacy(dir.getPath(), "record", ".opus"));
        make("record.opus", 1, 0);
        make("record_1.opus", 1, 0);
        // A free base name comes back unchanged; with record.opus and record_1.opus taken, the
        // next suffix is _2.
        assertEquals("record_2.opus", FileHelper.generateFileNameLegacy(dir.getPath(), "record", ".opus"));

        String a = make("Voice/a.opus", 300, 3000).getPath(), b = make("Voice/b.OPUS", 100, 2000).getPath();
        // a is 3000 s old and b is 2000 s old. Last-modified ASCENDING is expected to put b first,
        // size DESCENDING puts a (300) before b (100), and name DESCENDING puts b before a.
        assertEquals(Arrays.asList(b, a), Sorter.sortFilesByLastModifiedLegacy(new ArrayList<>(Arrays.asList(a, b)), Sorter.Order.ASCENDING));
        assertEquals(Arrays.asList(a, b), Sorter.sortFilesBySizeLegacy(new ArrayList<>(Arrays.asList(b, a)), Sorter.Order.DESCENDING));
        assertEquals(Arrays.asList(b, a), SortUtility.sortFilesByName(new ArrayList<>(Arrays.asList(a, b)), Sorter.Order.DESCENDING));
    }
}
