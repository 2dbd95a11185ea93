/*
 * Copies the content behind a URI into a "uri" folder in the primary app-specific external
 * directory and returns the copy's absolute path. It returns null for a null URI, a name that
 * resolves outside that folder, or a failure. clearCache empties that folder.
 */
package grant.opus.to.mp3.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UriToFile {

	public static final String URI = "uri";

	public static String copy(Context context, Uri uriFile, String filename){

		if(uriFile == null){
			return null;
		}

		File[] dirs = context.getExternalFilesDirs(null);
		if(dirs.length > 0) {
			File root = new File(dirs[0].getAbsolutePath() + File.separator + URI);
			if (!root.exists()) root.mkdirs();
			File uriProof = new File(root.getAbsolutePath() + File.separator + filename);

			try {
				String rootPath = root.getCanonicalPath() + File.separator;
				// Canonical paths resolve "..", so a filename such as "../x.opus" lands outside
				// root and is refused.
				if (!uriProof.getCanonicalPath().startsWith(rootPath)) {
					return null;
				}
				// An existing copy with the same name is overwritten. Both streams close on any
				// failure too.
				try (InputStream fis = context.getContentResolver().openInputStream(uriFile);
					 FileOutputStream fos = new FileOutputStream(uriProof)) {
					byte[] buf = new byte[1024];
					int n;
					while ((n = fis.read(buf)) != -1)
						fos.write(buf, 0, n);
				}
				return uriProof.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;

	}

	public static void clearCache(Activity activity){

		File[] dirs = activity.getExternalFilesDirs(null);
		if (dirs.length > 0) {
			File root = new File(dirs[0].getAbsolutePath() + File.separator + URI);
			if(root.exists()){
				File[] files = root.listFiles();
				// Only direct files are removed; a subfolder that still holds files fails to
				// delete.
				for(File file : files){
					file.delete();
				}
			}
		}

	}

}
