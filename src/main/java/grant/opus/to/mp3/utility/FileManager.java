/*
 * Static helpers for the app's storage locations and simple file operations. HOME is the public
 * Music directory. SD_CARD is a removable-card path guessed from a few fixed mount names, or
 * primary external storage when none fits. Both are computed once when the class loads. Most
 * helpers call createDefaultFolder first, so HOME exists before they touch any file.
 */
package grant.opus.to.mp3.utility;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FileManager {

    /**
     * Computed once at class load by probing /mnt.
     */
    public final static String SD_CARD = getExternalSdCardPath();

    public final static String HOME =
            "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();

    /**
     * Creates HOME first if it is missing, so callers get a path that exists.
     */
    public static String getHOME() {
        createDefaultFolder();
        return HOME;
    }

    public static void createDefaultFolder() {

        File default_folder = new File(HOME);

        // mkdirs also creates any missing parent directories.
        if (!default_folder.exists()) {
            default_folder.mkdirs();
        }

    }

    public static boolean doesFileExist(String path) {

        createDefaultFolder();

        File file = new File(path);

        return file.exists();

    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only or unmounted state returns false.
     */
    public static boolean isSDCardAvailable() {

        String s = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(s));

    }

    /**
     * True when renaming file to new_file replaces no other file: the new name is free, or it is
     * the same file's name in other letter case.
     */
    public static boolean isFreeName(File file, File new_file) {
        // Example: "/m/Song.opus" to "/m/song.opus" on case-insensitive storage passes, because
        // the new file exists but its path matches ignoring case.
        return !new_file.exists() || new_file.getPath().equalsIgnoreCase(file.getPath());
    }

    /**
     * Returns true when a delete was attempted without getCanonicalFile throwing; the return value
     * of delete is not checked. A path that does not exist returns false.
     */
    public static boolean deleteFile(String path) {

        createDefaultFolder();

        boolean success = false;

        File file = new File(path);

        if (file.exists()) {

            try {
                file.getCanonicalFile().delete();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return success;

    }

    /**
     * Only schedules deletion for when the JVM shuts down normally, and returns true when that was
     * scheduled for an existing file.
     */
    public static boolean deleteFileOnExit(String path) {

        createDefaultFolder();

        boolean success = false;

        File file = new File(path);

        if (file.exists()) {

            file.deleteOnExit();
            success = true;

        }

        return success;

    }

    public static String getExternalSdCardPath() {

        String path = null;

        File sdCardFile = null;
        List<String> sdCardPossibleNames = Arrays.asList("external_sd", "ext_sd", "external", "extSdCard");

        // The loop does not stop at the first match, so the last writable candidate wins, e.g.
        // both ext_sd and extSdCard gives extSdCard.
        for (String sdCardPossibleName : sdCardPossibleNames) {

            File file = new File("/mnt/", sdCardPossibleName);

            if (file.isDirectory() && file.canWrite())
                path = file.getAbsolutePath();

        }

        // With no candidate found, falls back to the primary external storage directory.
        if (path != null) sdCardFile = new File(path);
        else sdCardFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        return sdCardFile.getAbsolutePath();

    }

}
