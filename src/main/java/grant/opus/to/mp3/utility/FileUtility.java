/*
 * Formats a file's modification time with FileHelper's locale date and time. A missing file
 * reports 0, so it shows the epoch in local time.
 */
package grant.opus.to.mp3.utility;

import android.content.Context;

import grant.opus.to.mp3.file.FileHelper;

import java.io.File;

public class FileUtility {

    public static String getFileDate(Context context, String path) {
        return FileHelper.getFormattedDate(context, new File(path).lastModified());
    }
}
