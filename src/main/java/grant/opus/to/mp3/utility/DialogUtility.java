/*
 * Shows a message dialog whose only button closes it. It does nothing when the activity is null,
 * finishing or destroyed, so no window is opened for an activity that is going away.
 */
package grant.opus.to.mp3.utility;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import grant.opus.to.mp3.R;

public class DialogUtility {

    public static void showDialog(Activity activity, String message) {
        if (DeviceInfo.isActivityDestroyed(activity)) return;
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.okay, null)
                .create()
                .show();
    }
}
