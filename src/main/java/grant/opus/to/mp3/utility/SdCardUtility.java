/*
 * Lists removable storage roots by cutting each app-specific external files directory at
 * "/Android/data" and dropping the primary storage root; before API 19 it returns an empty list.
 */
package grant.opus.to.mp3.utility;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class SdCardUtility {

	private SdCardUtility(){}

	public static ArrayList<String> getSdCardPaths(Context context) {

		ArrayList<String> paths = new ArrayList<>();

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return paths;
		}

		try {
			for (File file : context.getExternalFilesDirs(null)) {
				if (file != null) {
					String path = file.toString();
					if (path.contains("/Android/data")) {
						// For example "/storage/ABCD-1234/Android/data/pkg/files" becomes
						// "/storage/ABCD-1234".
						String sdCardPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data"));
						if (!sdCardPath.equals(Environment.getExternalStorageDirectory().toString())) {
							paths.add(sdCardPath);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return paths;
	}

}
