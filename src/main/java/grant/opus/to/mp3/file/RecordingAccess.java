/*
 * Asks for the microphone permission through ResultFragment and turns the result code into a
 * boolean for the listener. The answer comes at once when the permission is already held, or later
 * after the user chooses.
 */
package grant.opus.to.mp3.file;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

public class RecordingAccess {

    public interface OnRecordAccessListener {
        void onRecordAccessResult(boolean granted);
    }

    public static void requestRecordAccess(Activity activity, final OnRecordAccessListener listener) {
        ResultFragment.askPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, new ResultFragment.OnResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                listener.onRecordAccessResult(resultCode == Activity.RESULT_OK);
            }
        });
    }
}
