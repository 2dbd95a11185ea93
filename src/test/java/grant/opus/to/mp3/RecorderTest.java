/*
 * Drives the voice note maker dialog end to end under Robolectric, once with SDK_INT forced to P
 * for plain file paths and once at the default level, where the folder comes from the documents
 * tree picker. setUp saves SDK_INT and clears the fragment's static folder choice, and tearDown
 * dismisses the dialog and restores SDK_INT, so neither test sees the other's state. Each test
 * calls start, then recordTake, playPauseResumeToEnd, assertShared and deleteCurrentTake in that
 * order. All of them act through tap and read results from the dialog's text views, the first
 * visible row of the home list and FileList's shared file_list.
 */
package grant.opus.to.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.fragment.FileListFragment;
import host.DocumentsStandIn;

/** The voice note maker on both storage paths: record, play/pause/resume, restart, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Saved in setUp so that tearDown can write back the level seen before the legacy test
     * overrides it.
     */
    private int sdk;
    private HomeActivity home;
    /**
     * Set by start; every helper that reads or taps a view looks inside this dialog, so start must
     * run first.
     */
    private Dialog recorder;

    @Before
    public void setUp() {
        sdk = Build.VERSION.SDK_INT;
        // The chosen folder is process state of the fragment class, like the caches.
        ReflectionHelpers.setStaticField(FileListFragment.class, "SELECTED_FOLDER_FOR_RECORDING", null);
        ReflectionHelpers.setStaticField(FileListFragment.class, "SELECTED_FOLDER_FOR_RECORDING_NAME", null);
    }

    @After
    public void tearDown() {
        // Checked for null because start can fail before the dialog exists.
        if (recorder != null && recorder.isShowing()) recorder.dismiss();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void legacyStorage_recordPlayShareRestartDelete() throws Exception {
        // At P the app takes the legacy path: the shown path is a plain file under
        // FileHelper.MUSIC, and the folder dialog is the app's own.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        start();
        assertEquals(new File(FileHelper.MUSIC, "record.opus").getPath(), text(R.id.file_path));

        // Choose a folder in the legacy folder dialog: OK keeps the folder it shows, and takes go there.
        tap(R.id.select_path);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // OK is pressed without browsing, so the folder it keeps is the one it opened on: the
        // external storage root.
        idle();
        File folder = Environment.getExternalStorageDirectory();
        assertEquals(folder.getAbsolutePath(), text(R.id.selected_picture_path));

        String take1 = recordTake(2, "record.opus");
        assertEquals(new File(folder, "record.opus").getPath(), take1);
        assertTrue(new File(take1).length() > 0);
        // Once a folder is chosen, the default location shown at start must stay unused.
        assertFalse(new File(FileHelper.MUSIC, "record.opus").exists());
        playPauseResumeToEnd();

        tap(R.id.share);
        // On this path the shared stream is a file: Uri of the take's path.
        assertShared(Uri.fromFile(new File(take1)));

        tap(R.id.restart);
        // record.opus already exists in the folder, so restart offers the next free name with the
        // suffix _1.
        assertEquals(new File(folder, "record_1.opus").getPath(), text(R.id.file_path));
        String take2 = recordTake(1, "record_1.opus");

        // Deleting the second take must leave the first on disk and bring it back to the top of
        // the list.
        deleteCurrentTake("record_1.opus");
        assertFalse(new File(take2).exists());
        assertFalse(FileList.instance().file_list.contains(take2));
        assertTrue(new File(take1).exists());
        assertTrue(TestHost.waitFor(() -> "record.opus".equals(firstRowName()), 5000));
    }

    @Test
    public void scopedStorage_recordIntoChosenFolderPlayShareDelete() throws Exception {
        start();
        // On scoped storage the path field shows only the file name, because no folder is chosen
        // yet.
        assertEquals("record.opus", text(R.id.file_path));

        // Without a chosen folder, record only asks for one.
        tap(R.id.record);
        assertEquals(home.getString(R.string.select_output_folder), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // The timer stays at zero, which shows that tapping record without a folder did not start
        // a take.
        assertEquals("00:00:00", text(R.id.timer));

        // The system folder picker answers with a tree of the documents provider.
        File folder = new File(Environment.getExternalStorageDirectory(), "Voice");
        // The folder is created first so that the tree Uri built from it names a real directory.
        folder.mkdirs();
        tap(R.id.select_path);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Builds the tree Uri the picker would return, using the provider authority that
        // TestHost.boot registered.
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.idOf(folder));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The chosen folder is shown abbreviated to its last segment.
        assertEquals(".../Voice/", text(R.id.selected_picture_path));

        String take1 = recordTake(2, "record.opus");
        assertTrue(new File(folder, "record.opus").length() > 0);
        playPauseResumeToEnd();

        tap(R.id.share);
        // Here the list entry is parsed as a Uri, so on this path file_list holds the document Uri
        // and not a file path.
        assertShared(Uri.parse(take1));

        // The local take is reused; the copy in the chosen folder gets a name not used there yet.
        tap(R.id.restart);
        assertEquals("record.opus", text(R.id.file_path));
        String take2 = recordTake(1, "record_1.opus");
        // Both takes have the same local name, but their list entries must differ.
        assertNotEquals(take1, take2);

        deleteCurrentTake("record_1.opus");
        assertFalse(new File(folder, "record_1.opus").exists());
        assertFalse(FileList.instance().file_list.contains(take2));
        assertTrue(new File(folder, "record.opus").exists());
        assertTrue(TestHost.waitFor(() -> "record.opus".equals(firstRowName()), 5000));
    }

    /** Starts the app as the host does and opens the voice note maker from the files tab. */
    private void start() throws Exception {
        // One existing recording, so the files list is shown.
        TestHost.opus(new File(Environment.getExternalStorageDirectory(), "Old/old.opus"), 1);
        // boot clears the FileList caches and registers the providers, so it must come before the
        // activity is built.
        TestHost.boot();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits up to 20 s for the existing recording to head the list, so the list has loaded
        // before the recorder is opened.
        assertTrue(TestHost.waitFor(() -> "old.opus".equals(firstRowName()), 20000));
        home.findViewById(R.id.recorder).performClick();
        idle();
        recorder = ShadowDialog.getLatestDialog();
        // Checks the title to make sure the latest dialog is the recorder and not some other
        // dialog.
        assertEquals(home.getString(R.string.voice_note_maker), shadowOf(recorder).getTitle().toString());
    }

    /** Records for about the given seconds; the take is then first in the files list. */
    private String recordTake(int seconds, String row) {
        tap(R.id.record);
        // %02d pads the seconds, so for seconds 2 the timer must read 00:00:02.
        assertTrue(TestHost.waitFor(() -> text(R.id.timer).equals(String.format("00:00:%02d", seconds)), 5000));
        // The condition never holds, so this only idles and sleeps for about 800 ms, letting the
        // take run past the shown second.
        TestHost.waitFor(() -> false, 800);
        tap(R.id.record);
        assertEquals("00:00:00", text(R.id.timer));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.play).getVisibility());
        // The newest take is index 0 of file_list once its row is first in the list.
        assertTrue(TestHost.waitFor(() -> row.equals(firstRowName()), 5000));
        return FileList.instance().file_list.get(0);
    }

    /** Plays about a second, pauses (the timer stands), resumes, and the timer returns to 00:00:00 at the end. */
    private void playPauseResumeToEnd() {
        tap(R.id.play);
        // Playback must reach one second first, so that the pause below has a position to hold.
        assertTrue(TestHost.waitFor(() -> text(R.id.timer).equals("00:00:01"), 3000));
        tap(R.id.play);
        TestHost.waitFor(() -> false, 1500);
        // After 1.5 s paused, the timer must still read 00:00:01.
        assertEquals("00:00:01", text(R.id.timer));
        tap(R.id.play);
        assertTrue(TestHost.waitFor(() -> text(R.id.timer).equals("00:00:02"), 3000));
        // The takes played here are about two seconds long, so the timer resets soon after
        // reaching 00:00:02.
        assertTrue(TestHost.waitFor(() -> text(R.id.timer).equals("00:00:00"), 5000));
    }

    private void assertShared(Uri take) {
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT; the take is its
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(take, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Delete asks by name, removes the take and prepares a new one. */
    private void deleteCurrentTake(String name) {
        tap(R.id.delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question quotes the name in doubled single quotes, for example ''record_1.opus''.
        assertTrue(message(ask).contains("''" + name + "''"));
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(name));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.record).getVisibility());
        // With record shown and play hidden, the dialog is ready for a fresh take.
        assertEquals(View.GONE, recorder.findViewById(R.id.play).getVisibility());
    }

    private String firstRowName() {
        RecyclerView rv = home.findViewById(R.id.rv);
        // Only the child views currently attached are scanned; rows without a visible file_name
        // are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.file_name);
            if (name != null && name.getVisibility() == View.VISIBLE) return name.getText().toString();
        }
        // Returns null when no row is visible, so the equals checks made by callers simply stay
        // false while waiting.
        return null;
    }

    private String text(int id) {
        // Ids are looked up in the recorder dialog, not in the activity.
        return ((TextView) recorder.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the message view in AlertDialog layouts.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void tap(int id) {
        recorder.findViewById(id).performClick();
        // Each tap idles afterwards so that work posted by the click runs before the next
        // assertion.
        idle();
    }

    private static void idle() {
        // Advances Robolectric's main looper clock by 200 ms and runs the tasks that are due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
