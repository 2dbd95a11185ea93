/*
 * Scans for files with one extension, either in the background through ScanStorage or on the
 * caller's thread through generateDirectoryData; both feed their results to fill. fill replaces
 * FileList's two parallel lists. generateDirectories then rebuilds the directory grouping and
 * writes file_list to preferences as numbered keys plus a count, which getCachedFiles reads back.
 * Legacy devices walk primary storage and every SD card root by path. Newer devices query the
 * media store's audio collection and filter rows by display name. The getMyFile helpers each look
 * up one column for a single content URI.
 */
package grant.opus.to.mp3.file;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import grant.opus.to.mp3.R;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.fragment.FileListFragment;
import grant.opus.to.mp3.model.MyFile;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.Directory;
import grant.opus.to.mp3.utility.PreferenceUtility;
import grant.opus.to.mp3.utility.SdCardUtility;
import grant.opus.to.mp3.utility.SortUtility;
import grant.opus.to.mp3.utility.Sorter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Finds the files of one extension (plain paths before Android 10, the media store after),
 * fills FileList and caches the list in preferences.
 */
public class FileFinder {

    /**
     * Prefix for the numbered cache keys: entry i is stored under this prefix followed by i, so
     * the third file is CACHE_FILE_2.
     */
    private static final String CACHE_FILE = "CACHE_FILE_";
    private static final String CACHE_NUMBER_OF_FILES = "CACHE_NUMBER_OF_FILES";

    // The last sort used by a scan, reused by the synchronous rescan.
    private static Sorter.Sort last_sort = Sorter.Sort.DATE;
    private static Sorter.Order last_order = Sorter.Order.ASCENDING;

    /**
     * The sort is recorded before the task starts, so a later generateDirectoryData uses it even
     * while this scan is still running. The pool executor lets the scan run in parallel instead of
     * waiting behind other AsyncTasks.
     */
    public static ScanStorage scanStorage(FileListFragment fragment, RecyclerView rv, ProgressBar loading, TextView tv, TextView no_media,
                                          String ext, Sorter.Sort sort, Sorter.Order order, int x) {
        last_sort = sort;
        last_order = order;
        ScanStorage task = new ScanStorage(fragment, rv, loading, no_media, ext, sort, order);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The returned task can be cancelled; findFiles and walk check isCancelled between
        // entries.
        return task;
    }

    public static class ScanStorage extends AsyncTask<String, Integer, String> {
        FileListFragment fragment;
        RecyclerView rv;
        ProgressBar loading;
        TextView no_media;
        String ext;
        Sorter.Sort sort;
        Sorter.Order order;
        Context context;
        ArrayList<MyFile> found;

        ScanStorage(FileListFragment fragment, RecyclerView rv, ProgressBar loading, TextView no_media, String ext, Sorter.Sort sort, Sorter.Order order) {
            this.fragment = fragment;
            this.rv = rv;
            this.loading = loading;
            this.no_media = no_media;
            this.ext = ext;
            this.sort = sort;
            this.order = order;
            // Taken from the activity held in HomeActivityContext, so that activity must be set
            // before a scan is constructed.
            this.context = HomeActivityContext.instance().activity.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread and only stores the result; FileList is changed in
            // onPostExecute on the main thread.
            found = findFiles(context, ext, sort, order, this);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // AsyncTask calls onCancelled instead of this method for a cancelled task, so a
            // cancelled scan leaves FileList and the cache as they were.
            fill(context, found);
            loading.setVisibility(View.GONE);
            no_media.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
            // loadCache does nothing for an empty cache, so drop the old rows here.
            if (found.isEmpty()) rv.setAdapter(null);
            // Runs after fill, so the fragment reads the refreshed lists and directory names.
            fragment.loadCache();
            fragment.updateDirectory();
        }
    }

    /**
     * Rescans on the calling thread and refills FileList, its directories and the cache.
     */
    public static void generateDirectoryData(Context context) {
        // A null task turns off the cancellation checks, and the caller's thread blocks until the
        // whole walk or query finishes.
        fill(context, findFiles(context, FileListFragment.FILE_EXTENSION, last_sort, last_order, null));
    }

    /**
     * Rebuilds directory_data and directory_names (the all-files entry first) from the current
     * lists and saves file_list as the cache.
     */
    public static void generateDirectories(Context context) {
        FileList list = FileList.instance();
        // Legacy grouping works from the paths and scoped grouping from the MyFile entries,
        // matching what each branch of findFiles fills.
        HashMap<String, ArrayList<String>> directories = DeviceInfo.isLegacyDevice()
                ? Directory.categorizeFilesLegacy(list.file_list)
                : Directory.categorizeFiles(list.file_list_data);
        list.directory_data.clear();
        // The map and list are refilled in place, so code holding these same objects sees the new
        // content.
        list.directory_data.putAll(directories);
        list.directory_names.clear();
        // Index 0 is always the all-files label, so each directory from getDirectoryNames sits one
        // position later.
        list.directory_names.add(context.getString(R.string.all_files));
        list.directory_names.addAll(Directory.getDirectoryNames(directories));

        // Null entries are skipped without using an index, so the keys stay contiguous. For [a,
        // null, b], this stores CACHE_FILE_0=a, CACHE_FILE_1=b and a count of 2.
        int count = 0;
        for (String file : list.file_list) {
            if (file == null) continue;
            PreferenceUtility.saveStringPreference(context, CACHE_FILE + count, file);
            count++;
        }
        // Keys above the new count, left from an earlier and longer list, stay in preferences but
        // are never read, because getCachedFiles stops at the count.
        PreferenceUtility.saveIntegerPreference(context, CACHE_NUMBER_OF_FILES, count);
    }

    public static ArrayList<String> getCachedFiles(Context context) {
        ArrayList<String> files = new ArrayList<>();
        // Without a stored count the loop does not run and the result is empty; a missing numbered
        // key is skipped.
        int count = PreferenceUtility.getIntegerPreference(context, CACHE_NUMBER_OF_FILES, 0);
        for (int i = 0; i < count; i++) {
            String file = PreferenceUtility.getStringPreference(context, CACHE_FILE + i, null);
            if (file != null) files.add(file);
        }
        return files;
    }

    private static void fill(Context context, ArrayList<MyFile> files) {
        FileList list = FileList.instance();
        list.file_list.clear();
        list.file_list_data.clear();
        // file_list holds each entry's FILE_URI, which keeps the two lists index-aligned.
        for (MyFile file : files) list.file_list.add(file.FILE_URI);
        list.file_list_data.addAll(files);
        generateDirectories(context);
    }

    /**
     * Finds and sorts the files; FILE_URI is the listed entry (a path on legacy devices).
     */
    private static ArrayList<MyFile> findFiles(Context context, String ext, Sorter.Sort sort, Sorter.Order order, AsyncTask<?, ?, ?> task) {
        // The match is case-insensitive on the end of the name: ext "OPUS" gives ".opus", which
        // matches Song.Opus.
        String suffix = "." + ext.toLowerCase(Locale.ROOT);
        ArrayList<MyFile> files = new ArrayList<>();

        if (DeviceInfo.isLegacyDevice()) {
            ArrayList<String> paths = new ArrayList<>();
            // Primary storage is walked first and then each SD card root, all into one list.
            walk(Environment.getExternalStorageDirectory(), suffix, paths, task);
            for (String root : SdCardUtility.getSdCardPaths(context)) {
                walk(new File(root), suffix, paths, task);
            }
            paths = SortUtility.filterFiles(paths);
            // Any sort other than NAME or SIZE, including DATE, falls back to last-modified order.
            if (sort == Sorter.Sort.NAME) paths = Sorter.sortFilesByNameLegacy(paths, order);
            else if (sort == Sorter.Sort.SIZE) paths = Sorter.sortFilesBySizeLegacy(paths, order);
            else paths = Sorter.sortFilesByLastModifiedLegacy(paths, order);

            for (String path : paths) {
                File file = new File(path);
                MyFile myFile = new MyFile();
                // On legacy devices the listed entry and the path are the same string.
                myFile.FILE_URI = path;
                myFile.FILE_PATH = path;
                myFile.FILE_NAME = file.getName();
                myFile.FILE_SIZE = file.length();
                myFile.FILE_LAST_MODIFIED = file.lastModified();
                files.add(myFile);
            }
            return files;
        }

        // Only the audio collection is queried, without a selection, so the extension filter runs
        // row by row below.
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATA
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(collection, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // A cancel ends the loop, and the rows gathered so far are still sorted and
                // returned.
                if (task != null && task.isCancelled()) break;
                String name = cursor.getString(1);
                if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(suffix)) continue;
                MyFile myFile = new MyFile();
                // Each entry becomes the collection URI with the row id appended.
                myFile.FILE_URI = ContentUris.withAppendedId(collection, cursor.getLong(0)).toString();
                myFile.FILE_NAME = name;
                myFile.FILE_SIZE = cursor.getLong(2);
                // DATE_MODIFIED is in seconds and is multiplied by 1000 for milliseconds, so 60
                // becomes 60000.
                myFile.FILE_LAST_MODIFIED = cursor.getLong(3) * 1000;
                myFile.FILE_PATH = cursor.getString(4);
                files.add(myFile);
            }
        } finally {
            // Closing in finally releases the cursor even when the query or a row read throws.
            closeQuietly(cursor);
        }

        List<MyFile> sorted_files = files;
        if (sort == Sorter.Sort.NAME) sorted_files = Sorter.sortByName(sorted_files, order);
        else if (sort == Sorter.Sort.SIZE) sorted_files = Sorter.sortBySize(sorted_files, order);
        else sorted_files = Sorter.sortByLastModified(sorted_files, order);
        // Copied into a new ArrayList because the sorters return a List.
        return new ArrayList<>(sorted_files);
    }

    private static void walk(File dir, String suffix, ArrayList<String> paths, AsyncTask<?, ?, ?> task) {
        // listFiles gives null for a folder that cannot be read or a path that is not a folder,
        // which ends that branch.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Checked before each entry. After a cancel, the innermost level returns, and each
            // enclosing level returns at its next iteration.
            if (task != null && task.isCancelled()) return;
            if (child.isDirectory()) {
                // Every subdirectory is followed, with no depth limit.
                walk(child, suffix, paths, task);
            } else if (child.getName().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                paths.add(child.getAbsolutePath());
            }
        }
    }

    public static MyFile getMyFileName(Context context, Uri uri) {
        // Only FILE_URI is set at first; the name stays unset when the lookup finds no row.
        MyFile file = newFile(uri);
        Cursor cursor = query(context, uri, MediaStore.MediaColumns.DISPLAY_NAME);
        if (cursor != null) file.FILE_NAME = cursor.getString(0);
        closeQuietly(cursor);
        return file;
    }

    /**
     * Media-store rows hold seconds; documents hold milliseconds.
     */
    public static MyFile getMyFileLastModified(Context context, Uri uri) {
        MyFile file = newFile(uri);
        // Media-store URIs are recognized by their authority; any other URI is queried as a
        // document.
        boolean media = MediaStore.AUTHORITY.equals(uri.getAuthority());
        Cursor cursor = query(context, uri, media ? MediaStore.MediaColumns.DATE_MODIFIED : DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        // A media-store value of 60 becomes 60000 ms; a document value of 60000 stays 60000.
        if (cursor != null) file.FILE_LAST_MODIFIED = cursor.getLong(0) * (media ? 1000 : 1);
        closeQuietly(cursor);
        return file;
    }

    public static MyFile getMyFileSize(Context context, Uri uri) {
        MyFile file = newFile(uri);
        Cursor cursor = query(context, uri, MediaStore.MediaColumns.SIZE);
        if (cursor != null) file.FILE_SIZE = cursor.getLong(0);
        closeQuietly(cursor);
        return file;
    }

    private static MyFile newFile(Uri uri) {
        MyFile file = new MyFile();
        file.FILE_URI = uri.toString();
        return file;
    }

    /**
     * The cursor on its first row, or null when the uri has no row or cannot be read.
     */
    private static Cursor query(Context context, Uri uri, String column) {
        // Resolver exceptions, such as a missing permission or an unknown column, are printed and
        // answered with null.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the query threw or the cursor has no first row; the cursor is closed before
        // null is returned.
        closeQuietly(cursor);
        return null;
    }

    /**
     * Accepts null, so a failed query result can be passed straight in.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor == null) return;
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
