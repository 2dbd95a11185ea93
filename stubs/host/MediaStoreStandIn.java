// Stand-in for the system media store (MediaStore, authority "media"): the external audio
// collection over the real files under Environment.getExternalStorageDirectory(). It lists audio
// files, answers one item (also the columns androidx DocumentFile asks), renames, deletes and opens one.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {

    static final String[] COLUMNS = {"_id", "_display_name", "_size", "date_modified", "_data", "mime_type"};
    // A file's id is its position here plus one; a rename keeps the id.
    static final ArrayList<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** MIME type by extension; shared with DocumentsStandIn. */
    public static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".opus") || n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/x-wav";
        return "application/octet-stream";
    }

    static synchronized long idOf(File file) {
        int i = paths.indexOf(file.getAbsolutePath());
        if (i < 0) {
            paths.add(file.getAbsolutePath());
            i = paths.size() - 1;
        }
        return i + 1;
    }

    // The file of content://media/external/audio/media/<id>, or null for the collection or an unknown id.
    static synchronized File fileOf(Uri uri) {
        if (uri.getPathSegments().size() < 4) return null;
        int i = Integer.parseInt(uri.getLastPathSegment()) - 1;
        return i >= 0 && i < paths.size() ? new File(paths.get(i)) : null;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, out);
            else if (!mimeOf(child.getName()).equals("application/octet-stream")) out.add(child);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) projection = COLUMNS;
        List<File> files = new ArrayList<>();
        File one = fileOf(uri);
        if (uri.getPathSegments().size() < 4) collect(Environment.getExternalStorageDirectory(), files);
        else if (one != null && one.isFile()) files.add(one);

        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = value(file, projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(File file, String column) {
        switch (column) {
            case "_id": return idOf(file);
            case "document_id": return String.valueOf(idOf(file));
            case "_display_name": return file.getName();
            case "_size": return file.length();
            case "date_modified": return file.lastModified() / 1000;
            case "last_modified": return file.lastModified();
            case "_data": return file.getAbsolutePath();
            case "mime_type": return mimeOf(file.getName());
            case "flags": return 0;
            default: return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        File file = fileOf(uri);
        return file == null ? "vnd.android.cursor.dir/audio" : mimeOf(file.getName());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        File file = fileOf(uri);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (file == null || name == null) return 0;
        File renamed = new File(file.getParentFile(), name);
        if (renamed.exists() || !file.renameTo(renamed)) return 0;
        synchronized (MediaStoreStandIn.class) {
            paths.set((int) idOf(file) - 1, renamed.getAbsolutePath());
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = fileOf(uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
