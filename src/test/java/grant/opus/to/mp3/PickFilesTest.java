/*
 * Checks how opus files get into the app: through the system document picker, through the legacy
 * list browser when SDK_INT is forced to P, through FilePickerActivity (which lists, plays,
 * removes and converts picked documents), and as files opened or shared into HomeActivity. setUp
 * writes three small files, one with an upper-case extension and one mp3, and tests refer to them
 * as document uris through doc(). answer() and answerPicker() take the place of the host picker:
 * they pop the activity's pending for-result request and feed back a result, so they must come
 * after the tap that made the request. tearDown restores SDK_INT after tests that lower it.
 */
package grant.opus.to.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.core.RequestManager;
import grant.opus.to.mp3.file.StorageAccess;
import host.DocumentsStandIn;

/** Picking files, the file picker screen, a file opened or shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class PickFilesTest {

    /**
     * a and c share the Music folder; b sits in Voice with an upper-case extension.
     */
    File a, b, c;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        File root = Environment.getExternalStorageDirectory();
        a = make(new File(root, "Music/a.opus"));
        b = make(new File(root, "Voice/B.OPUS"));
        c = make(new File(root, "Music/c.mp3"));
    }

    @After
    public void tearDown() {
        // Some tests lower the level to P, so it is put back for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    private static File make(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // c.mp3 gets the same bytes as the opus files, so only its name sets it apart from
            // them.
            out.write(new byte[]{'O', 'g', 'g', 'S', 1, 2, 3});
        }
        return f;
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 200 ms of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String doc(File f) {
        // A document uri for the file under DocumentsStandIn's authority.
        return DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.idOf(f)).toString();
    }

    /** The media store's item uri of a file, as a file manager would share it. */
    private static Uri media(String name) {
        // Scans the audio table for a matching display name and builds the item uri from its _id;
        // returns null if no row matches.
        try (Cursor cur = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_display_name"}, null, null, null)) {
            while (cur.moveToNext()) {
                if (cur.getString(1).equals(name)) return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cur.getString(0));
            }
        }
        return null;
    }

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    private static void tapFilePicker(HomeActivity home) {
        home.findViewById(R.id.file_picker).performClick();
        idle();
    }

    /** The host's document picker: checks the request, answers with data, or backs out when data is null. */
    private static Intent answer(Activity activity, String action, Intent data) {
        // Pops the pending for-result start so its action can be checked before answering it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same start, also listed there
        assertEquals(action, request.intent.getAction());
        // The grant flags mirror what a real picker returns; the persisted-permission check in the
        // first test relies on them.
        if (data != null) data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Null data answers as a cancel, anything else as OK.
        shadowOf(activity).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        idle();
        // The request is returned so callers can check its type and extras.
        return request.intent;
    }

    /** Several .opus documents picked (none = backed out). */
    private static void answerPicker(Activity activity, String... uris) {
        Intent data = null;
        if (uris.length > 0) {
            // The first uri creates the ClipData and each further uri is added as an item, so
            // three uris make a clip of three.
            ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
            data = new Intent();
            data.setClipData(clip);
        }
        Intent request = answer(activity, Intent.ACTION_OPEN_DOCUMENT, data);
        // The request must ask for audio/ogg and allow multiple selection.
        assertEquals("audio/ogg", request.getType());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Taps a row of the legacy browser by its label. */
    private static void tapRow(String label) {
        // Matches each row's toString label exactly; folder rows end with a slash, as in Music/.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(label)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void addFilesKeepsOnlyOpusAndOpensFilePicker() {
        HomeActivity home = home();
        tapFilePicker(home);
        answerPicker(home, doc(a), doc(c), doc(b));

        // The opus documents go on to FilePickerActivity as a FILES list.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), started.getComponent().getClassName());
        // the upper-case B.OPUS passes, c.mp3 is left out
        assertEquals(Arrays.asList(doc(a), doc(b)), started.getStringArrayListExtra("FILES"));
        // At least three persisted grants, as many as the three uris picked, c included.
        assertTrue(home.getContentResolver().getPersistedUriPermissions().size() >= 3);
    }

    @Test
    public void addFilesOfWrongTypeShowsWrongFileDialog() {
        HomeActivity home = home();
        tapFilePicker(home);
        answerPicker(home, doc(c));
        assertEquals(home.getString(R.string.prompt_wrong_file), dialogMessage());
        // A wrong-type pick starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pickerClosedWithNoResultDoesNothing() {
        HomeActivity home = home();
        // The reset means the null check below proves that this pick made no dialog.
        ShadowDialog.reset();
        tapFilePicker(home);
        answerPicker(home);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void legacyAddFilesBrowsesTicksAndFilters() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        HomeActivity home = home();
        tapFilePicker(home);
        // On the legacy level no system picker is requested; the browser dialog opens instead.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        tapRow("Music/");
        tapRow("a.opus");
        // c.mp3 is ticked too, but it is filtered out on confirm.
        tapRow("c.mp3");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Legacy picks pass absolute file paths rather than document uris.
        assertEquals(new ArrayList<>(Arrays.asList(a.getAbsolutePath())), started.getStringArrayListExtra("FILES"));

        // only a wrong type ticked: the wrong-file dialog
        tapFilePicker(home);
        tapRow("Music/");
        tapRow("c.mp3");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(home.getString(R.string.prompt_wrong_file), dialogMessage());

        // cancel answers nothing
        tapFilePicker(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button closes the browser without starting anything.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static FilePickerActivity filePicker(String... files) {
        // The documents reach the activity through the FILES extra.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(FilePickerActivity.FILES, new ArrayList<>(Arrays.asList(files)));
        FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static ArrayList<String> rowNames(FilePickerActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The list is measured and laid out by hand so its rows are bound before they are counted.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Only rows with a visible card view count as files.
            if (row.findViewById(R.id.cv).getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.file_name)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void filePickerListsAndAddsFiles() {
        FilePickerActivity picker = filePicker(doc(a));
        assertEquals(Arrays.asList("a.opus"), rowNames(picker));
        RecyclerView rv = picker.findViewById(R.id.rv);
        // The row shows a file size.
        assertFalse(((TextView) rv.getChildAt(0).findViewById(R.id.file_size)).getText().toString().isEmpty());

        shadowOf(picker).clickMenuItem(R.id.action_add_files);
        idle();
        // b is added and c is dropped by type.
        answerPicker(picker, doc(b), doc(c));
        assertEquals(Arrays.asList("a.opus", "B.OPUS"), rowNames(picker));

        shadowOf(picker).clickMenuItem(R.id.action_add_files);
        idle();
        answerPicker(picker, doc(c));
        assertEquals(picker.getString(R.string.prompt_wrong_file), dialogMessage());
        // The rejected pick leaves the two rows as they were.
        assertEquals(2, rowNames(picker).size());
    }

    @Test
    public void filePickerRemovesPlaysAndGoesUp() {
        FilePickerActivity picker = filePicker(doc(a), doc(b));
        RecyclerView rv = picker.findViewById(R.id.rv);
        // Called only to lay out the rows before reaching into rv.
        rowNames(picker);
        rv.getChildAt(1).findViewById(R.id.file_image).performClick();
        idle();
        VideoView player = ShadowDialog.getLatestDialog().findViewById(R.id.player);
        // The player receives the document uri of the tapped second row.
        assertEquals(doc(b), shadowOf(player).getVideoURIString());
        ShadowDialog.getLatestDialog().dismiss();

        rv.getChildAt(0).findViewById(R.id.delete).performClick();
        idle();
        // The delete confirmation names the file.
        assertTrue(dialogMessage().contains("a.opus"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("B.OPUS"), rowNames(picker));

        shadowOf(picker).clickMenuItem(android.R.id.home);
        // The up arrow finishes the screen.
        assertTrue(picker.isFinishing());
    }

    /**
     * Taps the first menu-bar slot, convert, and confirms; the tests then answer the output-folder
     * request that follows.
     */
    private static void convertYes(FilePickerActivity picker) {
        ((ViewGroup) picker.findViewById(R.id.menu_bar)).getChildAt(0).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void convertAsksForOutputFolderClosedThenChosen() {
        FilePickerActivity picker = filePicker(doc(a), doc(b));
        convertYes(picker);
        answer(picker, Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        // Backing out of the folder picker queues no requests and keeps the screen open.
        assertTrue(RequestManager.getUserRequests(picker).isEmpty());
        assertFalse(picker.isFinishing());

        // A tree uri for the Music folder, a's parent.
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.idOf(a.getParentFile()));
        convertYes(picker);
        answer(picker, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree));
        // With a tree chosen, the app can read and write it, one request is queued per file (two
        // here), and the screen closes.
        assertTrue(StorageAccess.canReadAndWriteUri(picker, tree));
        assertEquals(2, RequestManager.getUserRequests(picker).size());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void legacyFolderPickerChoosesRecordingFolder() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        HomeActivity home = home();
        home.findViewById(R.id.recorder).performClick();
        idle();
        Dialog recorder = ShadowDialog.getLatestDialog();
        // select_path opens the legacy browser in folder mode.
        recorder.findViewById(R.id.select_path).performClick();
        idle();
        tapRow("Music/");
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, rows.getCount()); // ".." only: no files in folder mode
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming inside Music sets the recorder's path to a's parent folder.
        assertEquals(a.getParent(), ((TextView) recorder.findViewById(R.id.selected_picture_path)).getText().toString());
    }

    @Test
    public void openWithOpusSelectsItAndAsksToConvert() {
        // The uri comes from the media store, as a file manager would share a.opus.
        Uri uri = media("a.opus");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        idle();
        // The opened file becomes the only selection, and a dialog naming it asks to convert.
        assertEquals(Arrays.asList(uri.toString()), FileList.instance().selected_files);
        assertTrue(dialogMessage().contains("a.opus"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void shareOpusSelectsItAndOtherTypeFinishes() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/ogg");
        send.setClipData(ClipData.newRawUri("", Uri.parse(doc(b))));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, send).setup().get();
        idle();
        assertEquals(Arrays.asList(doc(b)), FileList.instance().selected_files);
        // A shared ogg document becomes the selection, and the dialog names it.
        assertTrue(dialogMessage().contains("B.OPUS"));

        Intent other = new Intent(Intent.ACTION_SEND).setType("audio/mpeg");
        other.setClipData(ClipData.newRawUri("", Uri.parse(doc(c))));
        HomeActivity closed = Robolectric.buildActivity(HomeActivity.class, other).setup().get();
        idle();
        // A shared mpeg file is not taken in, and the activity finishes.
        assertTrue(closed.isFinishing());
    }

    @Test
    public void deniedStoragePermissionShowsNoMediaAndOpensNoPicker() {
        // READ_MEDIA_AUDIO is denied before launch, so the activity has to ask for it.
        shadowOf(TestHost.boot()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        HomeActivity home = home();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(asked.requestedPermissions));
        // The denial is delivered by calling the result handler directly.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // With no access, the no-media view shows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_media).getVisibility());

        tapFilePicker(home);
        asked = shadowOf(home).getLastRequestedPermission();
        // Tapping the picker asks again, and this answer is a denial too.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        ShadowActivity.IntentForResult started;
        // Drains every for-result start and fails if any of them is an open-document request.
        while ((started = shadowOf(home).getNextStartedActivityForResult()) != null) {
            assertFalse(Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction()));
        }
    }
}
