/*
 * Shows the device's Opus files in a list and runs a voice-note recorder dialog, file picking,
 * sorting and search on top of that list. The shared FileList singleton feeds everything:
 * scanStorage or the cache fills it, LoadCache copies it into a new FileListAdapter, and recording
 * or deleting changes it before loadCache rebuilds the view. The recorder dialog is driven by
 * three flags (isRecording, isPlaying, isPause) and a one-second Timer whose ticks update the
 * elapsed-time label on the UI thread. Storage access is always requested before scanning, picking
 * or choosing a folder, and storage access comes before microphone access when recording. Legacy
 * devices work with plain file paths; newer devices record into the app's own external folder and
 * copy the take into a user-chosen document tree.
 */
package grant.opus.to.mp3.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import grant.opus.to.mp3.FilePickerActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.adapter.FileListAdapter;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.core.ConvertProcessor;
import grant.opus.to.mp3.db.MediaDB;
import grant.opus.to.mp3.file.FileFinder;
import grant.opus.to.mp3.file.FileFolderPicker;
import grant.opus.to.mp3.file.FileFolderPickerLegacy;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.file.RecordingAccess;
import grant.opus.to.mp3.file.StorageAccess;
import grant.opus.to.mp3.model.MyFile;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.DialogUtility;
import grant.opus.to.mp3.utility.FileManager;
import grant.opus.to.mp3.utility.MenuOptions;
import grant.opus.to.mp3.utility.PreferenceUtility;
import grant.opus.to.mp3.utility.Sorter;
import grant.opus.to.mp3.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

import top.oply.opuslib.OpusPlayer;
import top.oply.opuslib.OpusRecorder;

/**
 * Every step reaches the host activity through HomeActivityContext rather than getActivity(), so
 * all dialogs, preferences and content-resolver calls go through that shared instance.
 */
public class FileListFragment extends Fragment {
    /**
     * Extension without the dot. It is passed to the storage scan, used to build the recorder's
     * ".opus" suffix, and checked case-insensitively against picked file names.
     */
    public static final String FILE_EXTENSION = "opus";
    /**
     * Preference key for the chosen recording folder. On legacy devices it holds a directory path;
     * otherwise it holds a tree-URI string. Both folder pickers write it and record() reads it
     * back.
     */
    private static final String CACHE_SELECTED_STORAGE_URI = "CACHE_SELECTED_STORAGE_URI";
    public String name = "";
    View view;
    MediaDB db = null;
    RecyclerView rv = null;

    String query = "";
    /**
     * Handle returned by the last storage scan. onPause cancels it, so a scan left running does
     * not outlive the visible fragment.
     */
    FileFinder.ScanStorage sc = null;

    /**
     * Non-null only while a Sort task is running. sortFiles() starts no second task until
     * Sort.onPostExecute clears it.
     */
    Sort sort_handler = null;

    // SORT
    Sorter.Sort sort = Sorter.Sort.DATE;
    Sorter.Order order = Sorter.Order.ASCENDING;

    /**
     * Non-null only while the recorder dialog exists. onDismiss sets it back to null, and the
     * timer ticks and folder pickers check it before touching dialog views.
     */
    Dialog recorder_dialog = null;
    /**
     * Holds at most one running Timer, because startTimer always cancels the previous one first.
     */
    Timer timer = null;

    OpusRecorder recorder = null;
    OpusPlayer player = null;
    /**
     * Both counters count timer ticks. Each tick adds one while the recorder or player reports it
     * is working.
     */
    int recorderSecondsElapsed = 0;
    int playerSecondsElapsed = 0;

    /**
     * Recorder dialog state. isRecording marks a take in progress. isPlaying and isPause choose
     * what the play button does next: pause, resume, or start from the beginning.
     */
    boolean isRecording = false;
    boolean isPlaying = false;
    boolean isPause = false;

    /**
     * FILE_PATH is always built as DESTINATION_FILE_PATH plus FILE_NAME, as returned by
     * generateFileNameLegacy. EXTENSION is passed to that helper rather than appended here.
     */
    String FILE_NAME = null;
    String EXTENSION = null;
    String DESTINATION_FILE_PATH = null;
    String FILE_PATH = null;

    /**
     * URI string of the copy placed in the chosen folder on newer devices. Share and delete use
     * it, and it stays null until the first copy succeeds.
     */
    String FILE_PATH_URI = null;
    /**
     * Static, so the chosen folder and its display name outlive this fragment instance. While the
     * folder is null, the record button refuses to start.
     */
    private static String SELECTED_FOLDER_FOR_RECORDING;
    private static String SELECTED_FOLDER_FOR_RECORDING_NAME;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored in a field because the async tasks and permission callbacks look up
        // the spinner and the empty-state label through it later.
        view = inflater.inflate(R.layout.fragment_file_list, container, false);

        // The database is opened against the shared activity context each time the view is
        // created.
        db = new MediaDB(HomeActivityContext.instance().activity);

        // Only legacy devices get the default folder created here; newer devices write into app
        // storage and document trees instead.
        if (DeviceInfo.isLegacyDevice()) {
            FileManager.createDefaultFolder();
        }
        rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the list
        // itself.
        rv.setHasFixedSize(true);

        FloatingActionButton file_picker = view.findViewById(R.id.file_picker);
        file_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        pickFile();
                    }
                }, 50);
            }
        });

        FloatingActionButton recorder = view.findViewById(R.id.recorder);
        recorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        requestStorageAccessToRecordAudio();
                    }
                }, 50);
            }
        });

        // An empty in-memory list means nothing was scanned yet, so storage access is requested
        // and a scan follows. Otherwise the existing list is displayed straight away.
        if (FileList.instance().file_list.size() == 0) {
            requestStorageAccessToScanStorage();
        } else {
            loadCache();
        }

        return view;
    }

    /**
     * Called from outside the fragment to redraw rows, so that selection changes made elsewhere
     * show up.
     */
    public void resume() {
        updateSelection();
    }

    /**
     * Storage comes first. On grant, an empty file list is scanned, and only then is microphone
     * access requested through recordAudio(). On denial nothing happens.
     */
    private void requestStorageAccessToRecordAudio() {
        StorageAccess.requestStorageAccess(HomeActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    if (FileList.instance().file_list.size() == 0) {
                        scanStorage();
                    }
                    recordAudio();
                }
            }
        });
    }

    private void recordAudio() {
        // The recorder dialog opens only after microphone access is granted. A refusal leaves the
        // screen unchanged.
        RecordingAccess.requestRecordAccess(HomeActivityContext.instance().activity, new RecordingAccess.OnRecordAccessListener() {
            @Override
            public void onRecordAccessResult(boolean granted) {
                if (granted) {
                    record();
                }
            }
        });
    }

    /**
     * On denial the empty-state label is shown and the directory list is still refreshed, so the
     * UI reflects that nothing could be read.
     */
    private void requestStorageAccessToScanStorage() {
        StorageAccess.requestStorageAccess(HomeActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    scanStorage();
                } else {
                    TextView no_media = view.findViewById(R.id.no_media);
                    no_media.setVisibility(View.VISIBLE);

                    updateDirectory();
                }
            }
        });
    }

    public void scanStorage() {
        // The scan gets the list, the spinner and the empty-state label. The TextView built here
        // is never attached to any layout, so nothing the scan writes into it appears on screen.
        sc = FileFinder.scanStorage(
                this,
                rv,
                view.findViewById(R.id.loading),
                new TextView(HomeActivityContext.instance().activity),
                view.findViewById(R.id.no_media),
                FILE_EXTENSION,
                sort,
                order,
                0
        );
        // The list is rebuilt from the cache right after the scan call returns, not when the scan
        // completes.
        loadCache();
    }

    public void loadCache() {
        // The cached count gates the reload. When the preference is missing or 0, no task starts
        // and the current adapter stays as it is.
        int requested_items = PreferenceUtility.getIntegerPreference(HomeActivityContext.instance().activity, "CACHE_NUMBER_OF_FILES", 0);
        if (requested_items > 0) {
            new LoadCache(view.findViewById(R.id.loading)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // RECORD
    private void record() {
        // Each new dialog starts idle with both counters at zero, whatever state an earlier dialog
        // left behind.
        recorderSecondsElapsed = 0;
        playerSecondsElapsed = 0;
        isRecording = false;
        isPlaying = false;
        isPause = false;

        // The fields are set to null after release when the dialog is dismissed, so fresh
        // singleton instances are fetched here in that case.
        if (recorder == null) {
            recorder = OpusRecorder.getInstance();
        }

        if (player == null) {
            player = OpusPlayer.getInstance();
        }

        FILE_NAME = "record";
        EXTENSION = "." + FILE_EXTENSION;

        // Legacy devices start in the shared Music folder, with a name not yet used there. The
        // record button later moves the target to the selected folder.
        if (DeviceInfo.isLegacyDevice()) {
            DESTINATION_FILE_PATH = FileHelper.MUSIC + File.separator;
            FILE_NAME = FileHelper.generateFileNameLegacy(
                    DESTINATION_FILE_PATH,
                    FILE_NAME,
                    EXTENSION);
        } else {
            // Newer devices record into the first app-specific external directory.
            // insertRecordingsToMediaList then copies the finished take into the chosen document
            // folder.
            File[] files = HomeActivityContext.instance().activity.getExternalFilesDirs(null);
            DESTINATION_FILE_PATH = files[0].getAbsolutePath() + File.separator;

            // A plain record.opus left in the app directory by an earlier session is deleted
            // before a new name is generated.
            FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME + EXTENSION;
            if (new File(FILE_PATH).exists()) {
                new File(FILE_PATH).delete();
            }

            if (files.length > 0) {
                FILE_NAME = FileHelper.generateFileNameLegacy(
                        files[0].getAbsolutePath(),
                        FILE_NAME,
                        EXTENSION);
            }
        }

        // For example, with a destination of "/x/" and a generated name "record.opus", FILE_PATH
        // becomes "/x/record.opus".
        FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME;

        Activity activity = HomeActivityContext.instance().activity;
        // The dialog layout is inflated into a wrapper LinearLayout that becomes the dialog's
        // custom view.
        LinearLayout layout = new LinearLayout(activity);
        View.inflate(activity, R.layout.dialog_record, layout);

        AlertDialog.Builder recorder_holder = new AlertDialog.Builder(activity);
        recorder_holder
                .setView(layout)
                .setTitle(R.string.voice_note_maker)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        recorder_dialog = null;
                        stopTimer();
                        if (recorder != null) {
                            if (isRecording) {
                                try {
                                    recorder.stopRecording();
                                    recorder.release();
                                    recorder = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (player != null) {
                            if (isPlaying) {
                                try {
                                    player.stop();
                                    player.release();
                                    player = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The dialog is only created here, not shown. Its child views can be looked up only after
        // show().
        recorder_dialog = recorder_holder.create();

        // isDestroyed() exists only from API 17, so older versions fall back to isFinishing().
        // Either way, no dialog is shown over a dead activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (HomeActivityContext.instance().activity.isDestroyed()) return;
        } else {
            if (HomeActivityContext.instance().activity.isFinishing()) return;
        }

        recorder_dialog.show();

        // Legacy devices show the full target path. Newer devices show only the name, because the
        // file sits in app-private storage until it is copied.
        if (DeviceInfo.isLegacyDevice()) {
            TextView file_path = recorder_dialog.findViewById(R.id.file_path);
            file_path.setText(FILE_PATH);
        } else {
            TextView file_path = recorder_dialog.findViewById(R.id.file_path);
            file_path.setText(FILE_NAME);
        }

        // The default Music folder is used when it exists, and a saved folder overrides it only if
        // it is still a directory. When neither check passes, the static field keeps the value it
        // already had.
        if (DeviceInfo.isLegacyDevice()) {
            File file = new File(FileHelper.MUSIC);
            if (file.isDirectory()) {
                SELECTED_FOLDER_FOR_RECORDING = FileHelper.MUSIC;
                TextView path = recorder_dialog.findViewById(R.id.selected_picture_path);
                path.setText(SELECTED_FOLDER_FOR_RECORDING);
            }

            String selected_folder = PreferenceUtility.getStringPreference(HomeActivityContext.instance().activity, CACHE_SELECTED_STORAGE_URI, null);
            if (selected_folder != null) {
                File file_ = new File(selected_folder);
                if (file_.isDirectory()) {
                    SELECTED_FOLDER_FOR_RECORDING = selected_folder;
                    TextView path = recorder_dialog.findViewById(R.id.selected_picture_path);
                    path.setText(SELECTED_FOLDER_FOR_RECORDING);
                }
            }
        } else {
            // A saved tree URI is reused only if StorageAccess.canReadAndWriteUri accepts it and
            // the document is a writable directory. The label shows just the folder name, for
            // example ".../Voice/".
            String selected_folder = PreferenceUtility.getStringPreference(HomeActivityContext.instance().activity, CACHE_SELECTED_STORAGE_URI, null);
            if (selected_folder != null) {
                Uri selected_folder_uri = Uri.parse(selected_folder);

                boolean isRWUri = StorageAccess.canReadAndWriteUri(HomeActivityContext.instance().activity, selected_folder_uri);
                if (isRWUri) {
                    DocumentFile documentDirectory = DocumentFile.fromTreeUri(HomeActivityContext.instance().activity, Uri.parse(selected_folder));
                    if (documentDirectory.canWrite() && documentDirectory.isDirectory()) {
                        SELECTED_FOLDER_FOR_RECORDING = documentDirectory.getUri().toString();
                        SELECTED_FOLDER_FOR_RECORDING_NAME = documentDirectory.getName();
                        TextView path = recorder_dialog.findViewById(R.id.selected_picture_path);
                        path.setText(".../" + documentDirectory.getName() + "/");
                    }
                }
            }
        }

        // Folder selection uses a longer 100 ms delay, then asks for storage access before opening
        // a picker.
        TextView select_path = recorder_dialog.findViewById(R.id.select_path);
        select_path.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        selectRecordOutputFolder();
                    }
                }, 100);
            }
        });

        // The record button toggles. When a take is running, it is stopped, the timer is reset and
        // the playback controls are shown. Otherwise a new take starts, provided a folder has been
        // chosen.
        FloatingActionButton rec_main = recorder_dialog.findViewById(R.id.record);
        rec_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        if (SELECTED_FOLDER_FOR_RECORDING == null) {
                            DialogUtility.showDialog(
                                    HomeActivityContext.instance().activity,
                                    HomeActivityContext.instance().activity.getString(R.string.select_output_folder)
                            );
                            return;
                        }

                        // Stopping a take swaps the record button for restart, play, delete and
                        // share. It then hands the file to insertRecordingsToMediaList so the new
                        // recording appears in the list.
                        if (isRecording) {
                            try {
                                recorder.stopRecording();
                                recorder.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isRecording = false;
                            stopTimer();
                            TextView record_timer = recorder_dialog.findViewById(R.id.timer);
                            record_timer.setText("00:00:00");

                            FloatingActionButton rec_main = recorder_dialog.findViewById(R.id.record);
                            rec_main.setImageResource(R.drawable.circle_white);
                            rec_main.setVisibility(View.GONE);

                            FloatingActionButton audio_reset = recorder_dialog.findViewById(R.id.restart);
                            audio_reset.setVisibility(View.VISIBLE);

                            FloatingActionButton audio_play = recorder_dialog.findViewById(R.id.play);
                            audio_play.setVisibility(View.VISIBLE);

                            FloatingActionButton audio_delete = recorder_dialog.findViewById(R.id.delete);
                            audio_delete.setVisibility(View.VISIBLE);

                            FloatingActionButton audio_share = recorder_dialog.findViewById(R.id.share);
                            audio_share.setVisibility(View.VISIBLE);

                            // false marks a completed take, so the file is added to the list (and
                            // copied on newer devices).
                            insertRecordingsToMediaList(false);
                        } else {
                            // Legacy devices record straight into the selected folder, under a
                            // name not used there yet.
                            if (DeviceInfo.isLegacyDevice()) {
                                DESTINATION_FILE_PATH = SELECTED_FOLDER_FOR_RECORDING + File.separator;
                                FILE_NAME = FileHelper.generateFileNameLegacy(DESTINATION_FILE_PATH, "record", EXTENSION);
                                FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME;
                                ((TextView) recorder_dialog.findViewById(R.id.file_path)).setText(FILE_PATH);
                            }
                            // The icon switches to stop before recording starts at FILE_PATH. The
                            // timer starts last, so its first tick already sees isRecording set.
                            FloatingActionButton rec_main = recorder_dialog.findViewById(R.id.record);
                            rec_main.setImageResource(R.drawable.stop_);
                            recorder.startRecording(FILE_PATH);
                            isRecording = true;
                            startTimer();
                        }
                    }
                }, 50);
            }
        });

        // The play button cycles through three states. While playing it pauses, while paused it
        // resumes, and otherwise it plays FILE_PATH from the start.
        FloatingActionButton play = recorder_dialog.findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        // Pausing keeps isPause set, so the next press resumes instead of
                        // restarting. The recorder-side controls stay available.
                        if (isPlaying) {
                            if (player != null) {
                                player.pause();
                            }
                            stopTimer();
                            isPlaying = false;
                            isPause = true;

                            FloatingActionButton play = recorder_dialog.findViewById(R.id.play);
                            play.setImageResource(R.drawable.play);

                            FloatingActionButton rec_main = recorder_dialog.findViewById(R.id.record);
                            rec_main.setVisibility(View.GONE);

                            FloatingActionButton audio_reset = recorder_dialog.findViewById(R.id.restart);
                            audio_reset.setVisibility(View.VISIBLE);

                            FloatingActionButton audio_play = recorder_dialog.findViewById(R.id.play);
                            audio_play.setVisibility(View.VISIBLE);

                            FloatingActionButton audio_share = recorder_dialog.findViewById(R.id.share);
                            audio_share.setVisibility(View.VISIBLE);

                            FloatingActionButton audio_delete = recorder_dialog.findViewById(R.id.delete);
                            audio_delete.setVisibility(View.VISIBLE);
                        } else if (isPause) {
                            player.resume();
                            isPlaying = true;
                            isPause = false;
                            startTimer();

                            FloatingActionButton play = recorder_dialog.findViewById(R.id.play);
                            play.setImageResource(R.drawable.pause_);
                        } else {
                            // isPlaying becomes true even when the file is missing. The next tick
                            // then finds the player not working and resets the label and the play
                            // icon.
                            if (new File(FILE_PATH).exists()) {
                                player.play(FILE_PATH);
                            }
                            isPlaying = true;
                            TextView record_timer = recorder_dialog.findViewById(R.id.timer);
                            record_timer.setText("00:00:00");

                            FloatingActionButton play = recorder_dialog.findViewById(R.id.play);
                            play.setImageResource(R.drawable.pause_);
                            startTimer();
                        }
                    }
                }, 50);
            }
        });

        // Reset discards the current take state and prepares a fresh file name, without deleting
        // the recorded file.
        FloatingActionButton audio_reset = recorder_dialog.findViewById(R.id.restart);
        audio_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        restart();
                    }
                }, 50);
            }
        });

        // Delete opens a confirmation dialog first. The file is removed only if the user confirms.
        FloatingActionButton audio_delete = recorder_dialog.findViewById(R.id.delete);
        audio_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        deleteFileDialog();
                    }
                }, 50);
            }
        });

        // Legacy devices share the recorded path; newer devices share the URI of the copy in the
        // chosen folder.
        FloatingActionButton audio_share = recorder_dialog.findViewById(R.id.share);
        audio_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        if (DeviceInfo.isLegacyDevice()) {
                            MenuOptions.shareFile(HomeActivityContext.instance().activity, FILE_PATH);
                        } else {
                            MenuOptions.shareFile(HomeActivityContext.instance().activity, FILE_PATH_URI);
                        }
                    }
                }, 50);
            }
        });
    }

    /**
     * A true argument does nothing in either branch. A null FILE_PATH means no take was prepared,
     * so it also returns early.
     */
    private void insertRecordingsToMediaList(boolean isCanceledRecording) {
        if (FILE_PATH == null) return;

        if (DeviceInfo.isLegacyDevice()) {
            if (!isCanceledRecording) {
                // Inserting at index 0 puts the newest recording at the top of the in-memory list.
                // The directory list and the displayed list are then rebuilt from it.
                FileList.instance().file_list.add(0, FILE_PATH);
                FileFinder.generateDirectories(HomeActivityContext.instance().activity);
                updateDirectory();
                loadCache();
            }
        } else {
            if (isCanceledRecording) return;

            // The take is copied from app storage into the chosen folder under the base name
            // "record". A null result means the copy failed, and nothing is added to the list.
            Uri copy_file = FileHelper.copyRecordingToDirectory(HomeActivityContext.instance().activity, "record", ".opus", FILE_PATH, SELECTED_FOLDER_FOR_RECORDING);
            if (copy_file != null) {
                FILE_PATH_URI = copy_file.toString();
                DocumentFile source_file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, copy_file);

                // Both the URI list and the metadata list gain an entry, so the list and the
                // directory grouping can see the new file.
                FileList.instance().file_list.add(0, copy_file.toString());

                MyFile myFile = new MyFile();
                myFile.FILE_URI = copy_file.toString();
                myFile.FILE_NAME = source_file.getName();
                myFile.FILE_SIZE = source_file.length();
                myFile.FILE_LAST_MODIFIED = source_file.lastModified();
                // This is a display path built from the folder name, for example "/storage/Voice/"
                // for a folder named Voice.
                myFile.FILE_PATH = "/storage/" + SELECTED_FOLDER_FOR_RECORDING_NAME + "/";
                FileList.instance().file_list_data.add(myFile);

                FileFinder.generateDirectories(HomeActivityContext.instance().activity);
                updateDirectory();
                loadCache();
            }
        }
    }

    /**
     * Storage access is checked before either picker opens. A refusal closes nothing and changes
     * nothing.
     */
    private void selectRecordOutputFolder() {
        StorageAccess.requestStorageAccess(HomeActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    if (DeviceInfo.isLegacyDevice()) {
                        pickRecordFolderLegacy();
                    } else {
                        pickRecordFolder();
                    }
                }
            }
        });
    }

    /**
     * A null URI means the picker was dismissed. Only writable trees are accepted, and the URI
     * string is saved under the preference key so the next dialog restores it.
     */
    private void pickRecordFolder() {
        HomeActivityContext.instance().activity.picker.pickFolder(new FileFolderPicker.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(Uri path) {
                if (path != null) {
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(HomeActivityContext.instance().activity, path);
                    if (pickedDir.canWrite()) {
                        SELECTED_FOLDER_FOR_RECORDING = path.toString();

                        // Update text path on dialog
                        if (recorder_dialog != null) {
                            TextView path_text = recorder_dialog.findViewById(R.id.selected_picture_path);
                            path_text.setText(".../" + pickedDir.getName() + "/");
                        }

                        PreferenceUtility.saveStringPreference(HomeActivityContext.instance().activity, CACHE_SELECTED_STORAGE_URI, SELECTED_FOLDER_FOR_RECORDING);
                    } else {
                        // An unwritable folder leaves the current selection unchanged and shows a
                        // message instead.
                        String prompt_cannot_selected_folder = HomeActivityContext.instance().activity.getString(R.string.prompt_cannot_save_to_folder);
                        DialogUtility.showDialog(
                                HomeActivityContext.instance().activity,
                                HomeActivityContext.instance().activity.getString(R.string.app_name) + " " + prompt_cannot_selected_folder
                        );
                    }
                }
            }
        });
    }

    /**
     * The legacy picker's path is accepted as returned, without any writability check, and is
     * saved for later dialogs.
     */
    private void pickRecordFolderLegacy() {
        FileFolderPickerLegacy.pickFolder(HomeActivityContext.instance().activity, new FileFolderPickerLegacy.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(String path) {
                SELECTED_FOLDER_FOR_RECORDING = path;

                // Update text path on dialog
                if (recorder_dialog != null) {
                    TextView path_text = recorder_dialog.findViewById(R.id.selected_picture_path);
                    path_text.setText(SELECTED_FOLDER_FOR_RECORDING);
                }

                PreferenceUtility.saveStringPreference(HomeActivityContext.instance().activity, CACHE_SELECTED_STORAGE_URI, SELECTED_FOLDER_FOR_RECORDING);
            }
        });
    }

    private void restart() {
        // Playback is stopped and released before the state reset, so no audio keeps playing under
        // the restored controls.
        if (isPlaying) {
            if (player != null) {
                try {
                    player.stop();
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            stopTimer();
        }

        if (recorder == null) {
            recorder = OpusRecorder.getInstance();
        }

        if (player == null) {
            player = OpusPlayer.getInstance();
        }

        // These are the same resets as in record(), so the dialog behaves like a newly opened one.
        recorderSecondsElapsed = 0;
        playerSecondsElapsed = 0;
        isRecording = false;
        isPlaying = false;
        isPause = false;

        FILE_NAME = "record";
        EXTENSION = "." + FILE_EXTENSION;
        DESTINATION_FILE_PATH = FileManager.HOME + File.separator;

        if (DeviceInfo.isLegacyDevice()) {
            // A take has been recorded, so a folder is selected.
            DESTINATION_FILE_PATH = SELECTED_FOLDER_FOR_RECORDING + File.separator;
            FILE_NAME = FileHelper.generateFileNameLegacy(
                    DESTINATION_FILE_PATH,
                    FILE_NAME,
                    EXTENSION);
        } else {
            // The same naming as in record(): any leftover record.opus in app storage is removed
            // and a fresh name is generated there.
            File[] files = HomeActivityContext.instance().activity.getExternalFilesDirs(null);
            DESTINATION_FILE_PATH = files[0].getAbsolutePath() + File.separator;

            FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME + EXTENSION;
            if (new File(FILE_PATH).exists()) {
                new File(FILE_PATH).delete();
            }

            if (files.length > 0) {
                FILE_NAME = FileHelper.generateFileNameLegacy(
                        files[0].getAbsolutePath(),
                        FILE_NAME,
                        EXTENSION);
            }
        }

        FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME;

        // When the dialog is still open, the controls return to the idle layout: the timer is
        // cleared, the record button is visible, and restart, play, delete and share are hidden.
        if (recorder_dialog != null) {
            TextView record_timer = recorder_dialog.findViewById(R.id.timer);
            record_timer.setText("00:00:00");

            if (DeviceInfo.isLegacyDevice()) {
                TextView file_path = recorder_dialog.findViewById(R.id.file_path);
                file_path.setText(FILE_PATH);
            } else {
                TextView file_path = recorder_dialog.findViewById(R.id.file_path);
                file_path.setText(FILE_NAME);
            }

            FloatingActionButton play = recorder_dialog.findViewById(R.id.play);
            play.setImageResource(R.drawable.play);

            FloatingActionButton rec_main = recorder_dialog.findViewById(R.id.record);
            rec_main.setVisibility(View.VISIBLE);

            FloatingActionButton audio_reset = recorder_dialog.findViewById(R.id.restart);
            audio_reset.setVisibility(View.GONE);

            FloatingActionButton audio_play = recorder_dialog.findViewById(R.id.play);
            audio_play.setVisibility(View.GONE);

            FloatingActionButton audio_delete = recorder_dialog.findViewById(R.id.delete);
            audio_delete.setVisibility(View.GONE);

            FloatingActionButton audio_share = recorder_dialog.findViewById(R.id.share);
            audio_share.setVisibility(View.GONE);
        }
    }

    private void startTimer() {
        // Cancelling first keeps at most one timer alive. With a delay of 0 the first tick runs at
        // once, and the following ones come every 1000 ms.
        stopTimer();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        // purge() drops the cancelled task. Setting the field to null lets callers and this check
        // treat the timer as stopped.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    // RECORD TIMER
    private void updateTimer() {
        // Ticks arrive on the Timer's background thread. The work is posted to the UI thread
        // because it reads the flags and updates dialog views.
        HomeActivityContext.instance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recording takes precedence: while isRecording is set, the playback branch is
                // never consulted.
                if (isRecording) {
                    if (recorder != null) {
                        if (recorder.isWorking()) {
                            recorderSecondsElapsed++;
                            if (recorder_dialog != null) {
                                TextView record_timer = recorder_dialog.findViewById(R.id.timer);
                                record_timer.setText(Utility.formatSeconds(recorderSecondsElapsed));
                            }
                        }
                    }
                } else {
                    if (isPlaying) {
                        if (player != null) {
                            if (player.isWorking()) {
                                playerSecondsElapsed++;
                                if (recorder_dialog != null) {
                                    TextView record_timer = recorder_dialog.findViewById(R.id.timer);
                                    record_timer.setText(Utility.formatSeconds(playerSecondsElapsed));
                                }
                            } else {
                                isPlaying = false;
                                playerSecondsElapsed = 0;

                                if (recorder_dialog != null) {
                                    TextView record_timer = recorder_dialog.findViewById(R.id.timer);
                                    record_timer.setText("00:00:00");

                                    FloatingActionButton play = recorder_dialog.findViewById(R.id.play);
                                    play.setImageResource(R.drawable.play);
                                }
                                stopTimer();
                            }
                        }
                    }
                }
            }
        });
    }

    public void deleteFileDialog() {
        // The name in the prompt comes from the path on legacy devices, or from the document
        // behind the copied URI otherwise. Without a path or URI, no dialog opens.
        String file_name_to_delete = null;
        if (DeviceInfo.isLegacyDevice()) {
            if (FILE_PATH == null) return;
            file_name_to_delete = FilenameUtils.getName(FILE_PATH);
        } else {
            if (FILE_PATH_URI == null) return;

            DocumentFile document = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, Uri.parse(FILE_PATH_URI));
            file_name_to_delete  = document.getName();
        }

        String prompt_delete = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file);
        // The name is escaped, inserted into HTML and rendered in bold by Html.fromHtml below.
        // FROM_HTML_MODE_LEGACY exists only from API 24.
        String prompt_file_name = " <b>''" + Html.escapeHtml(String.valueOf(file_name_to_delete)) + "''</b> ?";
        // The warning is added as a separate bold paragraph after the question.
        String prompt_action_irreversible = "<br><br><b>" + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_action_permanent) + "</b>";
        String combined_prompt = prompt_delete + prompt_file_name + prompt_action_irreversible;
        Spanned dialog_message = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dialog_message = Html.fromHtml(combined_prompt, Html.FROM_HTML_MODE_LEGACY);
        } else {
            dialog_message = Html.fromHtml(combined_prompt);
        }

        // The same API 17 split as elsewhere decides whether the activity can still host the
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (HomeActivityContext.instance().activity.isDestroyed()) return;
        } else {
            if (HomeActivityContext.instance().activity.isFinishing()) return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(HomeActivityContext.instance().activity)
                .setCancelable(false)
                .setMessage(dialog_message).setNegativeButton(
                        HomeActivityContext.instance().activity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // JUST CLOSE THE DIALOG
                            }
                        })
                .setPositiveButton(
                        HomeActivityContext.instance().activity.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog closes first. The delete then runs on the path or URI
                                // for the current device type.
                                dialog.dismiss();
                                if (DeviceInfo.isLegacyDevice()) {
                                    deleteFileLegacy(FILE_PATH);
                                } else {
                                    deleteFile(FILE_PATH_URI);
                                }
                            }
                        });
        builder.create().show();
    }

    private void deleteFile(String fullPath) {
        // The name is read before the delete, while the document still exists to be queried.
        Uri FILE_TO_DELETE = Uri.parse(fullPath);

        DocumentFile document = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, FILE_TO_DELETE);
        String file_name = document.getName();

        boolean isSuccess = document.delete();
        if (isSuccess) {

            // Only an exact string match is removed from the in-memory list, and the view is
            // rebuilt only when something was removed.
            if (FileList.instance().file_list.contains(fullPath)) {
                FileList.instance().file_list.remove(fullPath);
                loadCache();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (HomeActivityContext.instance().activity.isDestroyed()) return;
            } else {
                if (HomeActivityContext.instance().activity.isFinishing()) return;
            }

            String to_post = "''" + file_name + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
            Toast.makeText(HomeActivityContext.instance().activity, to_post, Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (HomeActivityContext.instance().activity.isDestroyed()) return;
            } else {
                if (HomeActivityContext.instance().activity.isFinishing()) return;
            }

            String to_post = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + file_name + "''";
            Toast.makeText(HomeActivityContext.instance().activity, to_post, Toast.LENGTH_SHORT).show();
        }

        // restart() runs whether or not the delete succeeded, so the dialog always returns to the
        // idle layout with a fresh file name.
        restart();
    }

    /**
     * This is the plain-file version of deleteFile, matched against list entries by full path. It
     * also ends in restart().
     */
    public void deleteFileLegacy(String fullPath) {
        String file_name = FilenameUtils.getName(fullPath);
        boolean isSuccess = FileManager.deleteFile(fullPath);
        if (isSuccess) {

            if (FileList.instance().file_list.contains(fullPath)) {
                FileList.instance().file_list.remove(fullPath);
                loadCache();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (HomeActivityContext.instance().activity.isDestroyed()) return;
            } else {
                if (HomeActivityContext.instance().activity.isFinishing()) return;
            }

            String to_post = "''" + file_name + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
            Toast.makeText(HomeActivityContext.instance().activity, to_post, Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (HomeActivityContext.instance().activity.isDestroyed()) return;
            } else {
                if (HomeActivityContext.instance().activity.isFinishing()) return;
            }

            String to_post = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + file_name + "''";
            Toast.makeText(HomeActivityContext.instance().activity, to_post, Toast.LENGTH_SHORT).show();
        }

        restart();
    }

    public void pickFile() {
        // After access is granted, the picker opens for the device type, and an empty list also
        // triggers a scan so the main list fills in.
        StorageAccess.requestStorageAccess(HomeActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    if (DeviceInfo.isLegacyDevice()) {
                        pickFilesLegacy();
                    } else {
                        pickFiles();
                    }

                    if (FileList.instance().file_list.size() == 0) {
                        scanStorage();
                    }
                }
            }
        });
    }

    private void pickFilesLegacy() {
        FileFolderPickerLegacy.pickFile(HomeActivityContext.instance().activity, FileFolderPickerLegacy.FilePickerMode.MULTIPLE, new FileFolderPickerLegacy.OnFileSelectedListener() {
            @Override
            public void onFileSelected(List<File> files) {
                // An empty selection returns silently, without the wrong-file prompt.
                if (files.size() == 0) return;

                ArrayList<String> files_list = new ArrayList<>();
                for (File file : files) {
                    // The filter compares the lower-cased path with the dotted extension. For
                    // example, "/x/Song.OPUS" is kept and "/x/a.ogg" is dropped.
                    if (file.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSION)) {
                        files_list.add(file.getAbsolutePath());
                    }
                }

                // Matching absolute paths go to FilePickerActivity under the "FILES" extra. If
                // none matched, a wrong-file message is shown instead.
                if (files_list.size() > 0) {
                    HomeActivityContext.instance().activity.startActivity(
                            new Intent(
                                    HomeActivityContext.instance().activity,
                                    FilePickerActivity.class)
                                    .putExtra("FILES", files_list)
                    );
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (HomeActivityContext.instance().activity.isDestroyed()) return;
                    } else {
                        if (HomeActivityContext.instance().activity.isFinishing()) return;
                    }

                    DialogUtility.showDialog(
                            HomeActivityContext.instance().activity,
                            getString(R.string.prompt_wrong_file)
                    );
                }
            }
        });
    }

    private void pickFiles() {
        // The system picker is limited to the "audio/ogg" MIME type, and more than one file may be
        // chosen.
        HomeActivityContext.instance().activity.picker.pickFile(FileFolderPicker.FilePickerMode.MULTIPLE, "audio/ogg", new FileFolderPicker.OnFileSelectedListener() {
            @Override
            public void onFileSelected(ArrayList<String> files) {
                // A null list means the picker returned nothing, so nothing happens.
                if (files == null) return;

                ArrayList<String> files_list = new ArrayList<>();
                for (String file_path : files) {
                    DocumentFile file = DocumentFile.fromSingleUri(HomeActivityContext.instance().activity, Uri.parse(file_path));
                    // URIs whose documents no longer exist are skipped. A missing display name
                    // becomes "", which never ends in ".opus", so that file is dropped.
                    if (file != null && file.exists()) {
                        String file_name = file.getName();
                        if (file_name == null) {
                            file_name = "";
                        }
                        if (file_name.toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSION)) {
                            files_list.add(file_path);
                        }
                    }
                }

                // The extras here are URI strings, not file paths, matching what the picker
                // returned.
                if (files_list.size() > 0) {
                    HomeActivityContext.instance().activity.startActivity(
                            new Intent(
                                    HomeActivityContext.instance().activity,
                                    FilePickerActivity.class)
                                    .putExtra("FILES", files_list)
                    );
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (HomeActivityContext.instance().activity.isDestroyed()) return;
                    } else {
                        if (HomeActivityContext.instance().activity.isFinishing()) return;
                    }

                    DialogUtility.showDialog(
                            HomeActivityContext.instance().activity,
                            getString(R.string.prompt_wrong_file)
                    );
                }
            }
        });
    }

    /**
     * Adds a path to the shared selection unless it is null or already present, so the list holds
     * no duplicates.
     */
    public void addFile(String path) {
        if (path == null) return;
        if (!FileList.instance().selected_files.contains(path)) {
            FileList.instance().selected_files.add(path);
        }
    }

    /**
     * Null is ignored. remove() drops the first matching entry, which is the only one addFile
     * allows.
     */
    public void removeFile(String path) {
        if (path == null) return;
        if (FileList.instance().selected_files.contains(path)) {
            FileList.instance().selected_files.remove(path);
        }
    }

    public void updateListMode() {
        HomeActivityContext.instance().activity.updateListMode();
    }

    public void updateDirectory() {
        HomeActivityContext.instance().activity.loadDirectories();
    }

    public void convert(ConvertProcessor.FILE_SELECTION fileSelection) {
        HomeActivityContext.instance().activity.convert(fileSelection);
    }

    /**
     * Every row is redrawn, because selection changes can affect any item.
     */
    public void updateSelection() {
        if (rv != null) {
            if (rv.getAdapter() != null) {
                rv.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public boolean getSelectionMode() {
        return HomeActivityContext.instance().activity.getSelectionMode();
    }

    /**
     * A manual refresh goes through the permission request again before scanning.
     */
    public void refresh() {
        requestStorageAccessToScanStorage();
    }

    // SORT
    public void sortDialog() {

        Activity activity = HomeActivityContext.instance().activity;
        LinearLayout layout = new LinearLayout(activity);
        View.inflate(activity, R.layout.dialog_sort_files, layout);

        // The dialog's own variable name shadows the one in the click callbacks, which close the
        // dialog they receive.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.sort_files);
        androidx.appcompat.app.AlertDialog dialog;

        builder.setView(layout)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Sorting starts only when OK is pressed. The key and direction themselves
                        // were already changed by the radio listeners below.
                        sortFiles();
                    }
                });
        dialog = builder.create();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) return;
        } else {
            if (activity.isFinishing()) return;
        }

        // The dialog must be shown before its radio buttons can be found. They are checked before
        // the listeners are attached, so the pre-selection fires no callback.
        dialog.show();

        if (sort == Sorter.Sort.NAME) {
            AppCompatRadioButton s = dialog.findViewById(R.id.name);
            s.setChecked(true);
        }

        if (sort == Sorter.Sort.DATE) {
            AppCompatRadioButton s = dialog.findViewById(R.id.date);
            s.setChecked(true);
        }

        if (sort == Sorter.Sort.SIZE) {
            AppCompatRadioButton s = dialog.findViewById(R.id.size);
            s.setChecked(true);
        }

        if (order == Sorter.Order.ASCENDING) {
            AppCompatRadioButton o = dialog.findViewById(R.id.ascend);
            o.setChecked(true);
        }

        if (order == Sorter.Order.DESCENDING) {
            AppCompatRadioButton o = dialog.findViewById(R.id.descend);
            o.setChecked(true);
        }

        RadioGroup sorts = dialog.findViewById(R.id.sort_states);
        // The listeners write the fields as soon as a button is tapped, so after Cancel the new
        // choices remain in effect for the next sort.
        sorts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.name:
                        sort = Sorter.Sort.NAME;
                        break;
                    case R.id.date:
                        sort = Sorter.Sort.DATE;
                        break;
                    case R.id.size:
                        sort = Sorter.Sort.SIZE;
                        break;
                }
            }
        });

        RadioGroup orders = dialog.findViewById(R.id.orders);
        orders.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.ascend:
                        order = Sorter.Order.ASCENDING;
                        break;
                    case R.id.descend:
                        order = Sorter.Order.DESCENDING;
                        break;
                }
            }
        });
    }

    /**
     * The adapter's current list is sorted, which may be a search result rather than the whole
     * cache. A sort already in progress makes this call do nothing.
     */
    private void sortFiles() {
        if (rv != null) {
            if (rv.getAdapter() != null) {
                FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
                if (adapter != null) {
                    ArrayList<String> adapter_files = adapter.getFiles();
                    if (adapter_files != null) {
                        if (sort_handler == null) {
                            sort_handler = (Sort) new Sort(adapter_files, adapter, view.findViewById(R.id.loading)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorting goes through the activity for newer devices, and by path for legacy devices in
     * sortFilesLegacy. If no key matches, the empty list created first is returned.
     */
    private ArrayList<String> sortFiles(ArrayList<String> allFiles) {
        ArrayList<String> sorted_files = new ArrayList<>();

        if (sort == Sorter.Sort.NAME) {
            sorted_files = Sorter.sortByName(HomeActivityContext.instance().activity, allFiles, order);
        } else if (sort == Sorter.Sort.DATE) {
            sorted_files = Sorter.sortByLastModified(HomeActivityContext.instance().activity, allFiles, order);
        } else if (sort == Sorter.Sort.SIZE) {
            sorted_files = Sorter.sortBySize(HomeActivityContext.instance().activity, allFiles, order);
        }
        return sorted_files;
    }

    private ArrayList<String> sortFilesLegacy(ArrayList<String> allFiles) {
        ArrayList<String> sorted_files = new ArrayList<>();

        if (sort == Sorter.Sort.NAME) {
            sorted_files = Sorter.sortFilesByNameLegacy(allFiles, order);
        } else if (sort == Sorter.Sort.DATE) {
            sorted_files = Sorter.sortFilesByLastModifiedLegacy(allFiles, order);
        } else if (sort == Sorter.Sort.SIZE) {
            sorted_files = Sorter.sortFilesBySizeLegacy(allFiles, order);
        }
        return sorted_files;
    }

    /**
     * A blank or whitespace-only query restores the full cached list instead of searching.
     */
    public void search(String query) {
        if (query.trim().isEmpty()) {
            loadCache();
            return;
        }

        // Each search runs over the whole cached set, not over what is currently shown. A null
        // cache means no search runs.
        ArrayList<String> cached_files = FileFinder.getCachedFiles(HomeActivityContext.instance().activity);
        if (cached_files != null) {
            hideKeyboard();
            new Search(cached_files, query, view.findViewById(R.id.loading)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Each URI's display-name column is queried and matched case-insensitively. For example, the
     * query "REC" matches "record.opus".
     */
    private ArrayList<String> searchFiles(ArrayList<String> fileNames, String query) {
        ArrayList<String> searched_files = new ArrayList<>();

        for (String fileName : fileNames) {
            Cursor cursor = null;

            try {
                cursor = HomeActivityContext.instance().activity.getContentResolver().query(
                        Uri.parse(fileName),
                        new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME},
                        null, null, null);

                // Only the first row is read, since a single document URI describes one file.
                if (cursor != null) {
                    cursor.moveToFirst();
                    String searchable_file_name = cursor.getString(0);

                    if (searchable_file_name != null) {
                        if (searchable_file_name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                            searched_files.add(fileName);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileFinder.closeQuietly(cursor);
            }
        }

        return searched_files;
    }

    /**
     * Only the last path segment is matched. For example, "/Music/rec/a.opus" does not match
     * "rec", because only "a.opus" is compared.
     */
    private ArrayList<String> searchFilesLegacy(ArrayList<String> fileNames, String query) {
        ArrayList<String> searched_files = new ArrayList<>();

        for (String fileName : fileNames) {
            String searchable_file_name = FilenameUtils.getName(fileName);

            if (fileName == null) continue;

            if (searchable_file_name != null) {
                if (searchable_file_name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                    searched_files.add(fileName);
                }
            }
        }
        return searched_files;
    }

    public void hideKeyboard() {
        ProgressBar loading = view.findViewById(R.id.loading);
        // The keyboard is hidden only when the spinner view is found, using the fragment view's
        // window token.
        if (loading != null) {
            InputMethodManager imm = (InputMethodManager) HomeActivityContext.instance().activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Collapses the activity's search action and resets its SearchView to the icon state.
     */
    private void closeSearch() {
        HomeActivityContext.instance().activity.myActionMenuItem.collapseActionView();
        HomeActivityContext.instance().activity.searchView.setIconified(true);
        HomeActivityContext.instance().activity.searchView.onActionViewCollapsed();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sc != null) {
            sc.cancel(true);
            ProgressBar loading = view.findViewById(R.id.loading);
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list off the UI thread from the in-memory list when it has entries, or from
     * FileFinder's cache otherwise. The adapter is then replaced on the UI thread.
     */
    public class LoadCache extends AsyncTask<String, Integer, String> {
        ProgressBar loading;
        ArrayList<String> all_files = new ArrayList<>();

        public LoadCache(ProgressBar loading) {
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // Entries are copied into a new list, so the adapter and later sorts work on their own
            // list rather than FileList's.
            if (FileList.instance().file_list.size() > 0) {
                for (String file_uri : FileList.instance().file_list) {
                    all_files.add(file_uri);
                }
            } else {
                all_files = FileFinder.getCachedFiles(HomeActivityContext.instance().activity);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loading.setVisibility(View.GONE);

            // The empty-state label shows exactly when no files were loaded. The adapter is
            // replaced in both cases.
            if (all_files.size() > 0) {
                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.GONE);
            } else {
                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.VISIBLE);
            }

            rv.setAdapter(new FileListAdapter(FileListFragment.this, all_files, true));
        }
    }

    /**
     * Runs the file-name match for the device type in the background, then shows the matches in a
     * new adapter.
     */
    public class Search extends AsyncTask<String, Integer, String> {
        ProgressBar loading;
        ArrayList<String> files;
        ArrayList<String> filtered_files;
        String query;

        public Search(ArrayList<String> files, String query, ProgressBar loading) {
            this.files = files;
            this.query = query;
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (DeviceInfo.isLegacyDevice()) {
                filtered_files = searchFilesLegacy(files, query);
            } else {
                filtered_files = searchFiles(files, query);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loading.setVisibility(View.GONE);

            // An empty result still replaces the adapter, so the list clears and the empty-state
            // label appears.
            rv.setAdapter(new FileListAdapter(FileListFragment.this, filtered_files, true));

            if (filtered_files.size() > 0) {
                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.GONE);
            } else {
                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sorts the adapter's list in the background, then gives the adapter the sorted list and
     * clears sort_handler so another sort may start.
     */
    public class Sort extends AsyncTask<String, Integer, String> {
        ArrayList<String> sorted_files;
        ArrayList<String> adapter_files;
        FileListAdapter adapter;
        ProgressBar loading;

        public Sort(ArrayList<String> adapter_files, FileListAdapter adapter, ProgressBar loading) {
            this.adapter_files = adapter_files;
            this.adapter = adapter;
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // remove(null) drops only the first null entry before the sorters see the list.
            if (adapter_files.contains(null)) {
                adapter_files.remove(null);
            }

            if (DeviceInfo.isLegacyDevice()) {
                sorted_files = sortFilesLegacy(adapter_files);
            } else {
                sorted_files = sortFiles(adapter_files);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loading.setVisibility(View.GONE);

            if (adapter != null) {
                // The new list replaces the adapter's list, and the whole list is redrawn in the
                // new order.
                adapter.setFiles(sorted_files);
                adapter.notifyDataSetChanged();
            }

            if (sort_handler != null) {
                sort_handler = null;
            }
        }
    }
}
