package grant.opus.to.mp3.utility;

import android.app.Activity;
import android.os.Build;

public class DeviceInfo {

    /**
     * Before Android 10 files are plain paths; from Android 10 on, scoped storage gives content URIs.
     */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
