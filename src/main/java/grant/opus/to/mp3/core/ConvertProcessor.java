/*
 * Shows a confirmation dialog for the current selection. On yes, it turns each selected entry into
 * a CONVERT request, persists it through RequestManager and starts the service. The selection is
 * copied before the dialog appears, so later changes to the shared list do not change what gets
 * queued. Every way out of the dialog clears the shared selection: queueing, cancelling, backing
 * out, or a failed folder pick. On scoped storage, pickOutputFolder takes its picker from
 * whichever host was set, so one of the two setters must be called first.
 */
package grant.opus.to.mp3.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import grant.opus.to.mp3.FilePickerActivity;
import grant.opus.to.mp3.HomeActivity;
import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.file.FileFolderPicker;
import grant.opus.to.mp3.file.StorageAccess;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.DialogUtility;
import grant.opus.to.mp3.utility.PreferenceUtility;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Confirms converting the files in FileList.selected_files to MP3, queues them and starts
 * RequestService. On scoped storage a writable output folder is picked first when none is saved.
 */
public class ConvertProcessor {
    public static final String CACHE_SELECTED_OUTPUT_URI = "CACHE_SELECTED_OUTPUT_URI";

    /** CLICK: the tapped or opened file(s) just put in the selection; ADAPTER: the ticked selection. */
    public enum FILE_SELECTION {CLICK, ADAPTER}

    /**
     * Used both to build dialogs and strings and as the Context for preferences and requests.
     */
    Activity context;
    HomeActivity homeActivity = null;
    FilePickerActivity filePickerActivity = null;

    public ConvertProcessor(Activity context) {
        this.context = context;
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void setFilePickerActivity(FilePickerActivity filePickerActivity) {
        this.filePickerActivity = filePickerActivity;
    }

    public void convertDialog(FILE_SELECTION fileSelection) {
        final ArrayList<String> files = new ArrayList<>(FileList.instance().selected_files);
        // With nothing selected, or with the activity gone, no dialog is shown and the selection
        // is left as it is.
        if (files.size() == 0 || DeviceInfo.isActivityDestroyed(context)) return;

        // One file shows its name wrapped in doubled single quotes, for example ''song.opus''.
        // Three files show "3 " followed by the files string.
        String target = files.size() == 1 ? "''" + getName(files.get(0)) + "''" : files.size() + " " + context.getString(R.string.files);
        String message = target + "\n\n" + context.getString(R.string.format) + " : " + RequestInfo.EXTENSION.MP3.name();

        new AlertDialog.Builder(context)
                .setTitle(R.string.menu_convert)
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearSelection();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearSelection();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Legacy devices write into the Music folder, so only scoped storage needs
                        // a writable saved tree.
                        if (DeviceInfo.isLegacyDevice() || hasOutputFolder()) {
                            queue(files);
                        } else {
                            pickOutputFolder(files);
                        }
                    }
                })
                .create()
                .show();
    }

    private String getName(String file) {
        // Legacy selections are plain paths and scoped ones are content URI strings, so the
        // display name comes from the path or from the document provider.
        if (DeviceInfo.isLegacyDevice()) return FilenameUtils.getName(file);
        return DocumentFile.fromSingleUri(context, Uri.parse(file)).getName();
    }

    private boolean hasOutputFolder() {
        String folder = PreferenceUtility.getStringPreference(context, CACHE_SELECTED_OUTPUT_URI, null);
        // A saved folder whose grant is lost counts as missing, so the user is asked to pick a
        // folder again.
        return folder != null && StorageAccess.canReadAndWriteUri(context, Uri.parse(folder));
    }

    /**
     * Only a writable tree is kept as the output folder; anything else queues nothing.
     */
    private void pickOutputFolder(final ArrayList<String> files) {
        FileFolderPicker picker = homeActivity != null ? homeActivity.picker : filePickerActivity.picker;
        picker.pickFolder(new FileFolderPicker.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(Uri path) {
                // A null path means the user backed out, which clears the selection silently. A
                // tree that cannot be written also shows a message before the selection is
                // cleared.
                if (path != null && DocumentFile.fromTreeUri(context, path).canWrite()) {
                    PreferenceUtility.saveStringPreference(context, CACHE_SELECTED_OUTPUT_URI, path.toString());
                    queue(files);
                    return;
                }
                if (path != null) {
                    DialogUtility.showDialog(context, context.getString(R.string.app_name) + " " + context.getString(R.string.prompt_cannot_save_to_folder));
                }
                clearSelection();
            }
        });
    }

    private void queue(ArrayList<String> files) {
        for (String file : files) {
            // Each entry becomes its own request, in selection order; an entry listed twice is
            // queued twice.
            RequestManager.addRequest(context, new RequestInfo(RequestInfo.TYPE.CONVERT, file, RequestInfo.EXTENSION.MP3));
        }
        // The service is started only after every request is saved, so a newly started service
        // finds the whole batch in the queue.
        RequestManager.startRequest(context);
        FileList.instance().selected_files.clear();
        if (homeActivity != null) {
            homeActivity.updateListMode();
            homeActivity.openConversions();
        }
        // Both hosts are notified when both are set.
        if (filePickerActivity != null) {
            filePickerActivity.closeAndOpenConversions();
        }
    }

    private void clearSelection() {
        FileList.instance().selected_files.clear();
        if (homeActivity != null) homeActivity.updateListMode();
    }
}
