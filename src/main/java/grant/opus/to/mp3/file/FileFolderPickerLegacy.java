/*
 * Each call to browse builds one AlertDialog for one folder. Entering another folder opens a new
 * dialog, so navigation is a chain of dialogs rather than one list that updates. A non-null file
 * listener selects file mode, which uses a multi-choice list and reports the ticked files of the
 * current folder. Folder mode reports the folder shown in the dialog whose OK was pressed.
 */
package grant.opus.to.mp3.file;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import grant.opus.to.mp3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Legacy pickers: an in-app dialog that browses folders from external storage. Tapping ".." or a
 * folder enters it; files (file mode) are ticked. Cancel answers nothing.
 */
public class FileFolderPickerLegacy {

    public enum FilePickerMode {MULTIPLE}

    public interface OnFileSelectedListener {
        void onFileSelected(List<File> files);
    }

    public interface OnFolderSelectedListener {
        void onFolderSelected(String path);
    }

    public static void pickFile(Activity activity, FilePickerMode mode, OnFileSelectedListener listener) {
        browse(activity, Environment.getExternalStorageDirectory(), listener, null);
    }

    public static void pickFolder(Activity activity, OnFolderSelectedListener listener) {
        browse(activity, Environment.getExternalStorageDirectory(), null, listener);
    }

    private static void browse(final Activity activity, final File dir, final OnFileSelectedListener fileListener,
                               final OnFolderSelectedListener folderListener) {
        File[] children = dir.listFiles();
        // A folder that cannot be read shows only the ".." row.
        if (children == null) children = new File[0];
        // File's natural order compares path strings, so names sort case-sensitively on most
        // platforms.
        Arrays.sort(children);

        // Row 0 is "..", then the folders, then (file mode) the files.
        final List<File> entries = new ArrayList<>();
        // At the filesystem root there is no parent, so ".." reopens the same folder.
        entries.add(dir.getParentFile() != null ? dir.getParentFile() : dir);
        for (File child : children) if (child.isDirectory()) entries.add(child);
        if (fileListener != null) for (File child : children) if (child.isFile()) entries.add(child);

        String[] labels = new String[entries.size()];
        labels[0] = "..";
        // Labels start at 1 because row 0 is fixed; folders get a trailing slash, as in Music/
        // next to a.opus.
        for (int i = 1; i < labels.length; i++) {
            labels[i] = entries.get(i).getName() + (entries.get(i).isDirectory() ? "/" : "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(dir.getAbsolutePath())
                .setNegativeButton(R.string.cancel, null);

        if (fileListener != null) {
            // The dialog writes each tick into this array, and the OK handler reads it.
            final boolean[] checked = new boolean[labels.length];
            builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Tapping a folder opens it in a new dialog and drops the ticks made here, so
                    // all picked files come from one folder.
                    if (entries.get(which).isDirectory()) {
                        dialog.dismiss();
                        browse(activity, entries.get(which), fileListener, null);
                    }
                }
            });
            builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<File> files = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        // Ticked folders and the ".." row are ignored; only ticked files are
                        // reported.
                        if (checked[i] && entries.get(i).isFile()) files.add(entries.get(i));
                    }
                    // Pressing OK with nothing ticked reports an empty list, whereas Cancel
                    // reports nothing at all.
                    fileListener.onFileSelected(files);
                }
            });
        } else {
            // setItems closes the dialog on a tap, and a new dialog opens for the chosen row.
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Row 0 moves up to the parent folder.
                    browse(activity, entries.get(which), null, folderListener);
                }
            });
            builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK reports the folder this dialog shows, not a row that was tapped.
                    folderListener.onFolderSelected(dir.getAbsolutePath());
                }
            });
        }
        builder.show();
    }
}
