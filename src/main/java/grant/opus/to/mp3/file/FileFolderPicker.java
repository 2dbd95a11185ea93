package grant.opus.to.mp3.file;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Scoped-storage pickers: the system's document picker for several files or a folder tree. The
 * app keeps read/write access to what was picked.
 */
public class FileFolderPicker {

    public enum FilePickerMode {MULTIPLE}

    public interface OnFileSelectedListener {
        void onFileSelected(ArrayList<String> files);
    }

    public interface OnFolderSelectedListener {
        void onFolderSelected(Uri path);
    }

    private final Activity activity;

    public FileFolderPicker(Activity activity) {
        this.activity = activity;
    }

    /** Answers the picked URI strings, or null when the user backs out. */
    public void pickFile(FilePickerMode mode, String mime, final OnFileSelectedListener listener) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == FilePickerMode.MULTIPLE);
        ResultFragment.startForResult(activity, intent, new ResultFragment.OnResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                ArrayList<String> files = new ArrayList<>();
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            if (uri != null) files.add(keep(uri).toString());
                        }
                    } else if (data.getData() != null) {
                        files.add(keep(data.getData()).toString());
                    }
                }
                listener.onFileSelected(files.isEmpty() ? null : files);
            }
        });
    }

    /** Answers the picked tree Uri, or null when the user backs out. */
    public void pickFolder(final OnFolderSelectedListener listener) {
        ResultFragment.startForResult(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), new ResultFragment.OnResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                Uri tree = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
                listener.onFolderSelected(tree == null ? null : keep(tree));
            }
        });
    }

    private Uri keep(Uri uri) {
        try {
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // The picker gave no persistable grant: access lasts while the activity lives.
        }
        return uri;
    }
}
