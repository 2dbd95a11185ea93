/*
 * Turns one queued request into an FFmpeg argument array that re-encodes the source's audio as MP3
 * and drops any video stream. The constructor only records the source. getCommand chooses and
 * creates the output, fills the public name and destination fields, and must run before a caller
 * reads them. The legacy branch passes plain file paths. The scoped branch creates the output
 * document first and hands FFmpegKit SAF parameters for both the input and the output.
 */
package grant.opus.to.mp3.core;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.FileManager;
import grant.opus.to.mp3.utility.PreferenceUtility;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Builds the FFmpeg arguments that turn one request's source into an MP3. Legacy devices write a
 * new file in the Music folder; scoped storage writes a new document in the saved output folder.
 */
public class AudioConvertCommandsUtil {
    public String SRC_FILE_PATH = "";
    public String DESTINATION_FILE_PATH = "";
    public String FILE_NAME = "";
    public String OUTPUT_EXTENSION = ".mp3";
    /**
     * Set only by the scoped-storage branch; on legacy devices it stays null.
     */
    public DocumentFile generated_file = null;

    Context context;

    public AudioConvertCommandsUtil(Context context, RequestInfo info) {
        this.context = context;
        SRC_FILE_PATH = info.SRC_FILE_PATH;
    }

    /**
     * Returns null when no output can be created, which RequestService reports as failed.
     */
    public String[] getCommand() {
        String input, output;
        if (DeviceInfo.isLegacyDevice()) {
            FileManager.createDefaultFolder();
            FILE_NAME = FileHelper.generateFileNameLegacy(FileHelper.MUSIC, FilenameUtils.getBaseName(SRC_FILE_PATH), OUTPUT_EXTENSION);
            DESTINATION_FILE_PATH = new File(FileHelper.MUSIC, FILE_NAME).getAbsolutePath();
            input = SRC_FILE_PATH;
            output = DESTINATION_FILE_PATH;
        } else {
            String folder = PreferenceUtility.getStringPreference(context, ConvertProcessor.CACHE_SELECTED_OUTPUT_URI, null);
            // No output folder has been saved yet, so there is nowhere to create the document.
            if (folder == null) return null;
            Uri source = Uri.parse(SRC_FILE_PATH);
            // The new document takes the source's base name, so a source named voice.opus is
            // requested as voice.mp3. The provider may adjust that name, so FILE_NAME is read back
            // from the created document.
            String name = FilenameUtils.getBaseName(DocumentFile.fromSingleUri(context, source).getName());
            generated_file = DocumentFile.fromTreeUri(context, Uri.parse(folder)).createFile("audio/mpeg", name + OUTPUT_EXTENSION);
            if (generated_file == null) return null;
            FILE_NAME = generated_file.getName();
            DESTINATION_FILE_PATH = generated_file.getUri().toString();
            input = FFmpegKitConfig.getSafParameterForRead(context, source);
            output = FFmpegKitConfig.getSafParameterForWrite(context, generated_file.getUri());
        }
        // -y overwrites an existing output, -vn drops video, and -q:a 2 selects LAME's
        // variable-bitrate quality level 2.
        return new String[]{"-y", "-i", input, "-vn", "-c:a", "libmp3lame", "-q:a", "2", output};
    }
}
