/*
 * Exercises the MP3 conversion flow through HomeActivity: ticking or tapping .opus rows,
 * confirming dialogs, picking the output folder, queuing RequestInfo entries with RequestManager
 * and letting RequestService run them. setUp boots the host, sets up the Download input folder and
 * the Converted output folder, and builds a document tree URI over the output folder. It also
 * records every status that RequestService broadcasts into statuses, which the tests read to learn
 * when and how a run ended. Results are checked with ffprobe on the produced file, with the
 * MediaDB rows and with the conversions tab. Further tests drive the queue directly, rename and
 * delete conversion rows, and check the encoder argument lists built on scoped and on legacy
 * storage.
 */
package grant.opus.to.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.core.AudioConvertCommandsUtil;
import grant.opus.to.mp3.core.ConvertProcessor;
import grant.opus.to.mp3.core.RequestInfo;
import grant.opus.to.mp3.core.RequestManager;
import grant.opus.to.mp3.core.RequestService;
import grant.opus.to.mp3.core.RequestUtility;
import grant.opus.to.mp3.db.MediaDB;
import grant.opus.to.mp3.fragment.ConversionsFragment;
import grant.opus.to.mp3.model.Media;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.utility.PreferenceUtility;
import host.DocumentsStandIn;

/** Converting .opus files to MP3 from HomeActivity, on scoped storage unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    /**
     * app is the Application returned by TestHost.boot; input and output are the Download and
     * Converted folders under external storage, and only output is created in setUp.
     */
    Application app;
    File input, output;
    Uri outputTree;
    /**
     * The receiver from setUp fills this list on the main looper, and a broadcast without the
     * status extra adds null; tests search it for END, FAILED and CANCELLED.
     */
    final ArrayList<String> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestHost.boot();
        input = new File(Environment.getExternalStorageDirectory(), "Download");
        output = new File(Environment.getExternalStorageDirectory(), "Converted");
        output.mkdirs();
        // This tree URI over Converted uses the DocumentsStandIn authority; tests save it as the
        // chosen output folder and build document URIs for output files under it.
        outputTree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.idOf(output));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(RequestService.BROADCAST_STATUS));
            }
        }, new IntentFilter(RequestService.REQUEST_BROADCAST));
    }

    /** Builds and starts the RequestService the app asked for, and waits for its END broadcast. */
    private void runQueue() {
        TestHost.startRequestedServices();
        // END is awaited rather than a success status because failed and cancelled runs also end
        // with it; after END the saved queue must be empty.
        assertTrue(TestHost.waitFor(() -> statuses.contains("END"), 60000));
        assertTrue(RequestManager.getUserRequests(app).isEmpty());
    }

    /** The user picked the output folder earlier: its grant is kept and it is saved. */
    private void keepOutputFolder() {
        // Taking the persistable read and write grant and saving the URI together make the folder
        // count as already chosen, so tests that call this go from the confirm dialog straight to
        // the queue.
        app.getContentResolver().takePersistableUriPermission(outputTree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PreferenceUtility.saveStringPreference(app, ConvertProcessor.CACHE_SELECTED_OUTPUT_URI, outputTree.toString());
    }

    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // More than one child must be laid out before rows are looked up by name.
        assertTrue(TestHost.waitFor(() -> fileRows(home).getChildCount() > 1, 20000));
        return home;
    }

    private RecyclerView fileRows(HomeActivity home) {
        return home.findViewById(R.id.rv);
    }

    /** The row showing this file name in the files tab. */
    private View row(HomeActivity home, String name) {
        RecyclerView rv = fileRows(home);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView text = rv.getChildAt(i).findViewById(R.id.file_name);
            // contentEquals compares against the CharSequence as shown, so a styled or built text
            // still matches by its characters.
            if (text != null && name.contentEquals(text.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private AlertDialog dialog() {
        // Idling the main looper for 100 ms lets a dialog that was posted after the click show
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button handler, such as queuing requests or launching
        // the picker, before the test reads its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConversionsFragment conversions(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversionsFragment) return (ConversionsFragment) f;
        }
        throw new AssertionError("no conversions tab");
    }

    private boolean isMp3(File file) throws Exception {
        // This needs ffprobe on the PATH of the machine running the tests.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration",
                "-of", "csv=p=0", file.getAbsolutePath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // ffprobe prints format_name,duration as one CSV line, for example "mp3,2.016000".
        // substring(4) drops "mp3,", and the file passes only when the exit code is 0 and the
        // duration is above 1.5 seconds. That rules out an empty or cut-short output.
        return p.waitFor() == 0 && out.startsWith("mp3,") && Double.parseDouble(out.substring(4)) > 1.5;
    }

    /**
     * Single-file path: tap a row, confirm, pick a folder because none is saved, run the queue,
     * then check the file, the database row and the tab shown.
     */
    @Test
    public void convertOneFile_picksOutputFolder_thenListsTheMp3() throws Exception {
        TestHost.opus(new File(input, "tone.opus"), 2);
        HomeActivity home = home();

        // Tapping the row's card, not its checkbox, opens the convert dialog for that one file.
        row(home, "tone.opus").findViewById(R.id.cv).performClick();
        AlertDialog dialog = dialog();
        assertTrue(message(dialog).contains("''tone.opus''"));
        assertTrue(message(dialog).contains("MP3"));
        confirm(dialog);

        // No output folder yet: the folder picker opens, the user picks "Converted".
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker is answered as the system would, with the Converted tree URI as the result
        // data.
        shadowOf(home).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(outputTree));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(outputTree.toString(), PreferenceUtility.getStringPreference(app, ConvertProcessor.CACHE_SELECTED_OUTPUT_URI, null));
        // Right after the pick, one request is queued, the selection is emptied and a
        // RequestService start is pending; peekNextStartedService leaves that start in place for
        // runQueue to perform.
        assertEquals(1, RequestManager.getUserRequests(app).size());
        assertTrue(FileList.instance().selected_files.isEmpty());
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(RequestService.class.getName(), started.getComponent().getClassName());

        runQueue();
        assertEquals(app.getString(R.string.prompt_conversion_complete), ShadowToast.getTextOfLatestToast());

        File mp3 = new File(output, "tone.mp3");
        assertTrue(isMp3(mp3));
        Media media = new MediaDB(app).getMedias().get(0);
        // On scoped storage the database keeps the document URI of the new file under the chosen
        // tree, not a file path.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(outputTree, DocumentsStandIn.idOf(mp3)).toString(), media.MEDIA_FILE_PATH);
        RecyclerView list = conversions(home).getView().findViewById(R.id.rv);
        assertEquals(2, list.getAdapter().getItemCount()); // one row plus the trailing blank one
        // Pager index 2 is the conversions tab, and the activity is on it once the run has
        // finished.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Batch path: tick three rows, use the first menu-bar entry and confirm once; the queue card
     * is then checked and one request removed before the queue runs.
     */
    @Test
    public void convertSelection_queuesEveryTickedFile_andConvertsThemInTurn() throws Exception {
        TestHost.opus(new File(input, "one.opus"), 2);
        TestHost.opus(new File(input, "two.opus"), 2);
        TestHost.opus(new File(input, "three.opus"), 2);
        keepOutputFolder();
        HomeActivity home = home();

        row(home, "one.opus").findViewById(R.id.is_checked).performClick();
        row(home, "two.opus").findViewById(R.id.is_checked).performClick();
        row(home, "three.opus").findViewById(R.id.is_checked).performClick();
        // Each checkbox tap adds its file to the shared FileList selection; the first child of
        // menu_bar then converts the whole selection at once.
        assertEquals(3, FileList.instance().selected_files.size());
        ((LinearLayout) home.findViewById(R.id.menu_bar)).getChildAt(0).performClick();
        AlertDialog dialog = dialog();
        assertTrue(message(dialog).startsWith("3 " + home.getString(R.string.files)));
        confirm(dialog);

        // The three requests are queued in tick order, and each is a CONVERT to MP3.
        ArrayList<RequestInfo> queue = RequestManager.getUserRequests(app);
        assertEquals(3, queue.size());
        assertEquals(RequestInfo.TYPE.CONVERT, queue.get(0).REQUEST_TYPE);
        assertEquals(RequestInfo.EXTENSION.MP3, queue.get(0).EXTENSION_TYPE);
        assertTrue(FileList.instance().selected_files.isEmpty());
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());

        // The queue card numbers the pending requests from 1; info tells the action, delete drops one.
        View tab = conversions(home).getView();
        // The queue card title is the queue string followed by the pending count in parentheses.
        assertEquals(home.getString(R.string.queue) + " (3)", ((TextView) tab.findViewById(R.id.queue_info)).getText().toString());
        RecyclerView requests = tab.findViewById(R.id.request_list);
        // Each row reads as the number counting from 1, a dot, two spaces and then the source file
        // name.
        assertEquals("1.  one.opus", ((TextView) requests.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        requests.getChildAt(0).findViewById(R.id.info).performClick();
        AlertDialog info = dialog();
        // The info dialog names both the request type and the target format.
        assertTrue(message(info).contains("CONVERT") && message(info).contains("MP3"));
        confirm(info);
        // Deleting the first row asks for confirmation; once confirmed, one.opus is no longer
        // queued and the count drops to 2.
        requests.getChildAt(0).findViewById(R.id.delete).performClick();
        confirm(dialog());
        assertEquals(home.getString(R.string.queue) + " (2)", ((TextView) tab.findViewById(R.id.queue_info)).getText().toString());

        runQueue();
        // Only two.opus and three.opus are converted: there are two database rows and no one.mp3,
        // and the conversions list shows two rows plus its trailing blank one, which makes 3.
        assertEquals(2, new MediaDB(app).getMedias().size());
        assertFalse(new File(output, "one.mp3").exists());
        assertTrue(isMp3(new File(output, "two.mp3")));
        assertTrue(isMp3(new File(output, "three.mp3")));
        assertEquals(3, ((RecyclerView) conversions(home).getView().findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    /**
     * Three ways out before anything is queued: the negative button, cancelling the dialog, and
     * cancelling the folder picker; each must leave the shared selection empty.
     */
    @Test
    public void backingOut_leavesNothingSelectedOrQueued() throws Exception {
        TestHost.opus(new File(input, "tone.opus"), 1);
        HomeActivity home = home();

        row(home, "tone.opus").findViewById(R.id.cv).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileList.instance().selected_files.isEmpty());

        row(home, "tone.opus").findViewById(R.id.cv).performClick();
        dialog().cancel(); // back key
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileList.instance().selected_files.isEmpty());

        // Confirming without an output folder, then backing out of the folder picker.
        row(home, "tone.opus").findViewById(R.id.cv).performClick();
        confirm(dialog());
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        // A cancelled picker returns no data intent; the app must then queue nothing, start no
        // service and save no folder.
        shadowOf(home).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileList.instance().selected_files.isEmpty());
        assertTrue(RequestManager.getUserRequests(app).isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(PreferenceUtility.getStringPreference(app, ConvertProcessor.CACHE_SELECTED_OUTPUT_URI, null));
    }

    /**
     * Bytes that are not audio still carry the .opus name, so the file is listed and queued. The
     * run must report FAILED, show the failure toast and leave both the output folder and the
     * database empty.
     */
    @Test
    public void nonAudioSource_failsWithToast_andLeavesNoOutput() throws Exception {
        input.mkdirs();
        Files.write(new File(input, "fake.opus").toPath(), "not audio".getBytes());
        keepOutputFolder();
        HomeActivity home = home();

        row(home, "fake.opus").findViewById(R.id.cv).performClick();
        confirm(dialog());
        runQueue();
        assertEquals(home.getString(R.string.prompt_conversion_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(statuses.contains("FAILED"));
        assertEquals(0, output.list().length);
        assertTrue(new MediaDB(app).getMedias().isEmpty());
    }

    /**
     * The long input keeps the conversion running long enough for the request bar to appear and
     * for cancel to interrupt it.
     */
    @Test
    public void cancelButton_stopsTheRunningConversion() throws Exception {
        TestHost.opus(new File(input, "long.opus"), 300);
        keepOutputFolder();
        HomeActivity home = home();

        row(home, "long.opus").findViewById(R.id.cv).performClick();
        confirm(dialog());
        View tab = conversions(home).getView();
        // Another app's broadcast without a known status is ignored.
        app.sendBroadcast(new Intent(RequestService.REQUEST_BROADCAST));
        // The idle below delivers both broadcasts before the service starts, so the tab has
        // already handled them, including the null and "PAUSED" entries they add to statuses,
        // before any real status arrives.
        app.sendBroadcast(new Intent(RequestService.REQUEST_BROADCAST).putExtra(RequestService.BROADCAST_STATUS, "PAUSED"));
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.startRequestedServices();
        assertTrue(TestHost.waitFor(() -> tab.findViewById(R.id.request_bar).getVisibility() == View.VISIBLE, 20000));
        // The progress notification is read while the run is live, and its content intent is kept
        // so the tap can be replayed after cancelling.
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RequestService.NOTIFICATION_ID);
        Intent tap = shadowOf(progress.contentIntent).getSavedIntent();
        // Cancelling must still end with END after CANCELLED, with no partial file in the output
        // folder and no database row.
        tab.findViewById(R.id.cancel_request).performClick();
        assertTrue(TestHost.waitFor(() -> statuses.contains("END"), 20000));
        assertTrue(statuses.contains("CANCELLED"));
        assertEquals(home.getString(R.string.prompt_conversion_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, output.list().length);
        assertTrue(new MediaDB(app).getMedias().isEmpty());

        // Tapping the progress notification opens the conversions tab.
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) opened.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Drives RequestManager directly: queue order, matching on delete, popping the head, clearing,
     * the running-service check and resuming at launch.
     */
    @Test
    public void queue_keepsOrder_popsTheHead_deletesByTypeAndSource() {
        RequestInfo a = new RequestInfo(RequestInfo.TYPE.CONVERT, "/a.opus", RequestInfo.EXTENSION.MP3);
        RequestManager.addRequest(app, a);
        RequestManager.addRequest(app, new RequestInfo(RequestInfo.TYPE.CONVERT, "/b.opus", RequestInfo.EXTENSION.MP3));
        RequestManager.addRequest(app, new RequestInfo(RequestInfo.TYPE.CONVERT, "/c.opus", RequestInfo.EXTENSION.MP3));

        // A request with the same source but type JOIN removes nothing, so a delete matches only
        // when both type and source agree.
        RequestManager.deleteRequest(app, new RequestInfo(RequestInfo.TYPE.JOIN, "/b.opus", RequestInfo.EXTENSION.MP3));
        assertEquals(3, RequestManager.getUserRequests(app).size());
        RequestManager.deleteRequest(app, new RequestInfo(RequestInfo.TYPE.CONVERT, "/b.opus", RequestInfo.EXTENSION.MP3));
        // getNextRequest returns the head and removes it: with /b deleted and /a popped, only /c
        // is left.
        assertEquals("/a.opus", RequestManager.getNextRequest(app).SRC_FILE_PATH);
        ArrayList<RequestInfo> left = RequestManager.getUserRequests(app);
        assertEquals(1, left.size());
        assertEquals("/c.opus", left.get(0).SRC_FILE_PATH);
        RequestManager.clearRequests(app);
        assertNull(RequestManager.getNextRequest(app));

        // Started unless already running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RequestService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // While RequestService is listed as running, startRequest starts nothing; with an empty
        // list it starts the service.
        RequestManager.startRequest(app);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(new ArrayList<>());
        RequestManager.startRequest(app);
        assertEquals(RequestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The queue outlives the app: a new start resumes it.
        RequestManager.addRequest(app, a);
        // The earlier start was already taken by getNextStartedService, so the start seen here
        // comes from launching HomeActivity with a saved request.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(RequestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private EditText editText(View view) {
        // Depth-first search that returns the first EditText in the tree, or null when there is
        // none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The conversion row works on the document URI saved in MediaDB: renaming changes the file and
     * the stored path together, and deleting removes both.
     */
    @Test
    public void conversionRow_renameAndDelete_keepTheDatabaseInStep() throws Exception {
        File mp3 = new File(output, "done.mp3");
        Files.write(mp3.toPath(), new byte[100]);
        Media media = new Media();
        media.MEDIA_FILE_PATH = DocumentsContract.buildDocumentUriUsingTree(outputTree, DocumentsStandIn.idOf(mp3)).toString();
        new MediaDB(app).insertMedia(media, app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // openConversions switches to the conversions tab, and idling lets the list bind the saved
        // row.
        home.openConversions();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = conversions(home).getView().findViewById(R.id.rv);
        assertEquals("done.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.file_name)).getText().toString());

        list.getChildAt(0).findViewById(R.id.rename).performClick();
        AlertDialog dialog = dialog();
        // Only the base name is typed; the .mp3 extension is kept, which gives renamed.mp3.
        editText(dialog.getWindow().getDecorView()).setText("renamed");
        confirm(dialog);
        assertTrue(new File(output, "renamed.mp3").exists());
        assertTrue(new MediaDB(app).getMedias().get(0).MEDIA_FILE_PATH.endsWith("renamed.mp3"));

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        confirm(dialog());
        assertFalse(new File(output, "renamed.mp3").exists());
        assertTrue(new MediaDB(app).getMedias().isEmpty());
    }

    /**
     * Legacy storage: with SDK_INT set to P, MEDIA_FILE_PATH is a plain path, and renaming onto a
     * name already in use must fail with a toast while leaving both files and the database row
     * unchanged.
     */
    @Test
    public void conversionRow_legacyRename_keepsAnotherFileOfThatName() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Files.write(new File(output, "done.mp3").toPath(), new byte[100]);
        Files.write(new File(output, "taken.mp3").toPath(), new byte[7]);
        Media media = new Media();
        media.MEDIA_FILE_PATH = new File(output, "done.mp3").getPath();
        new MediaDB(app).insertMedia(media, app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.openConversions();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = conversions(home).getView().findViewById(R.id.rv);

        list.getChildAt(0).findViewById(R.id.rename).performClick();
        AlertDialog dialog = dialog();
        editText(dialog.getWindow().getDecorView()).setText("taken");
        confirm(dialog);
        assertEquals(app.getString(R.string.prompt_file_rename_fail), ShadowToast.getTextOfLatestToast());
        // The sizes 100 and 7 tell the two files apart and show that neither was overwritten.
        assertEquals(100, new File(output, "done.mp3").length());
        assertEquals(7, new File(output, "taken.mp3").length());
        assertEquals(media.MEDIA_FILE_PATH, new MediaDB(app).getMedias().get(0).MEDIA_FILE_PATH);
    }

    @Test
    public void durations_showHundredths() {
        // 1500 ms splits into 0 hours, 0 minutes, 1 second and 50 hundredths, each part padded to
        // two digits.
        assertEquals("00:00:01.50", RequestUtility.millisecondToTimeWithHundredths(1500));
    }

    /**
     * Scoped storage: the source is a document URI and the output is a new document under the
     * saved tree.
     */
    @Test
    public void command_scopedStorage_readsTheUri_andWritesANewDocument() throws Exception {
        // tone.mp3 already exists, so the new document gets " (1)" before its extension.
        new File(output, "tone.mp3").createNewFile();
        keepOutputFolder();
        File tone = TestHost.opus(new File(input, "tone.opus"), 1);
        String source = DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.idOf(tone)).toString();
        AudioConvertCommandsUtil util = new AudioConvertCommandsUtil(app, new RequestInfo(RequestInfo.TYPE.CONVERT, source, RequestInfo.EXTENSION.MP3));
        String[] command = util.getCommand();
        assertEquals("tone (1).mp3", util.FILE_NAME);
        // getCommand itself creates the output document, so the file exists before any conversion
        // has run.
        assertTrue(new File(output, "tone (1).mp3").exists());
        assertEquals(util.generated_file.getUri().toString(), util.DESTINATION_FILE_PATH);
        assertTrue(command[2].matches("saf:\\d+\\.opus"));
        assertTrue(command[8].matches("saf:\\d+\\.mp3"));
        // The arguments are -y to overwrite, -i for the input, -vn to drop video, libmp3lame at
        // -q:a 2, and the output last; both files are passed as saf: references with a numeric id
        // rather than as URIs.
        assertArrayEquals(new String[]{"-y", "-i", command[2], "-vn", "-c:a", "libmp3lame", "-q:a", "2", command[8]}, command);

        // Without a saved output folder there is nothing to write to.
        PreferenceUtility.saveStringPreference(app, ConvertProcessor.CACHE_SELECTED_OUTPUT_URI, null);
        // With the saved folder URI cleared, getCommand returns null.
        assertNull(new AudioConvertCommandsUtil(app, new RequestInfo(RequestInfo.TYPE.CONVERT, source, RequestInfo.EXTENSION.MP3)).getCommand());
    }

    /**
     * Legacy storage writes into FileHelper.MUSIC by plain path and adds an underscore suffix on a
     * name clash: song.mp3 exists, so the output is song_1.mp3, and no document is created, so
     * generated_file stays null.
     */
    @Test
    public void command_legacy_writesANewFileInTheMusicFolder() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File music = new File(FileHelper.MUSIC);
        music.mkdirs();
        new File(music, "song.mp3").createNewFile();
        AudioConvertCommandsUtil util = new AudioConvertCommandsUtil(app, new RequestInfo(RequestInfo.TYPE.CONVERT, "/sdcard/a/song.opus", RequestInfo.EXTENSION.MP3));
        String[] command = util.getCommand();
        assertEquals("song_1.mp3", util.FILE_NAME);
        assertEquals(new File(music, "song_1.mp3").getAbsolutePath(), util.DESTINATION_FILE_PATH);
        assertNull(util.generated_file);
        // The input path goes into the command unchanged, and the output is the absolute path in
        // the music folder.
        assertArrayEquals(new String[]{"-y", "-i", "/sdcard/a/song.opus", "-vn", "-c:a", "libmp3lame", "-q:a", "2", util.DESTINATION_FILE_PATH}, command);
    }
}
