/*
 * Helpers for stored recordings: picking a file name that is not taken yet in a plain directory or
 * a document tree, copying a recording into a tree the user chose, formatting sizes and
 * modification times for display, reversing the media list and passing paths to the media scanner.
 * The methods are independent static calls and share no state. The path-based ones serve legacy
 * devices, and the DocumentFile and Uri ones serve tree-based storage.
 */
package grant.opus.to.mp3.file;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.format.DateFormat;

import androidx.documentfile.provider.DocumentFile;

import grant.opus.to.mp3.core.RequestUtility;
import grant.opus.to.mp3.model.Media;
import grant.opus.to.mp3.utility.FileManager;
import grant.opus.to.mp3.utility.UriToFile;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class FileHelper {

    // The public Music folder.
    public static final String MUSIC = FileManager.HOME;

    public static void addFileToUserGallery(Context context, String path) {
        // No MIME types and no callback are passed, so the scan runs in the background and the
        // caller is never told when the file appears.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * name + ext, or name_1 + ext, name_2 + ext ... whichever does not exist yet in dir.
     */
    public static String generateFileNameLegacy(String dir, String name, String ext) {
        String file_name = name + ext;
        // The counter starts at 1 and climbs only while the candidate exists: with "a.mp3" and
        // "a_1.mp3" present, name "a" and ext ".mp3" give "a_2.mp3". The check and the later write
        // are separate steps, so the name can be taken in between.
        for (int i = 1; new File(dir, file_name).exists(); i++) {
            file_name = name + "_" + i + ext;
        }
        return file_name;
    }

    /**
     * Copies the file at path into the document tree under a name not used there yet. Null on
     * failure.
     */
    public static Uri copyRecordingToDirectory(Context context, String name, String ext, String path, String treeUri) {
        try {
            DocumentFile directory = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
            String file_name = name + ext;
            // Each candidate costs one lookup in the tree. A null tree, or any failure from here
            // on, ends in the catch below and returns null.
            for (int i = 1; directory.findFile(file_name) != null; i++) {
                file_name = name + "_" + i + ext;
            }
            // The MIME type stays the same whatever ext is passed. A null result means the
            // provider would not create the document.
            DocumentFile file = directory.createFile("audio/ogg", file_name);
            if (file == null) return null;
            // try-with-resources closes the output stream even when the copy throws, and the
            // exception still reaches the outer catch.
            try (OutputStream out = context.getContentResolver().openOutputStream(file.getUri())) {
                FileUtils.copyFile(new File(path), out);
            }
            return file.getUri();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFileSize(String path) {
        return RequestUtility.getSize(new File(path).length());
    }

    public static String getFileSize(DocumentFile file) {
        return RequestUtility.getSize(file.length());
    }

    public static String getFormattedDate(Context context, long millis) {
        Date date = new Date(millis);
        // Gives the date, then the time, in the device's locale and 12/24-hour setting, joined by
        // one space.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String getDate(Context context, Uri uri) {
        // Takes the last-modified millis that FileFinder reports for the uri and formats them like
        // getFormattedDate.
        return getFormattedDate(context, FileFinder.getMyFileLastModified(context, uri).FILE_LAST_MODIFIED);
    }

    /**
     * A reversed copy, newest first.
     */
    public static ArrayList<Media> reverseMediaList(Context context, ArrayList<Media> medias) {
        // The list is copied before it is reversed, so the caller's list keeps its order.
        ArrayList<Media> reversed = new ArrayList<>(medias);
        Collections.reverse(reversed);
        return reversed;
    }

    public static void clearUriCache(Activity activity) {
        UriToFile.clearCache(activity);
    }
}
