/*
 * Requests the storage permissions that suit the device's Android version and checks persisted
 * document-tree grants. Requests go through ResultFragment, whose result code is turned into a
 * boolean for the listener. The listener is answered at once if every permission is already held.
 */
package grant.opus.to.mp3.file;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

public class StorageAccess {

    public interface OnStorageAccessListener {
        void onStorageAccessResult(boolean granted);
    }

    /** Asks for the storage permissions this Android version needs. */
    public static void requestStorageAccess(Activity activity, final OnStorageAccessListener listener) {
        String[] permissions;
        // Below Android 10 both read and write are requested. Android 10 to 12 request read only.
        // From Android 13 the audio media permission replaces the storage ones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.READ_MEDIA_AUDIO};
        }
        ResultFragment.askPermissions(activity, permissions, new ResultFragment.OnResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                listener.onStorageAccessResult(resultCode == Activity.RESULT_OK);
            }
        });
    }

    /** True when a persisted read and write grant is held for exactly this uri. */
    public static boolean canReadAndWriteUri(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Uri.equals compares the whole uri, so a grant on a parent tree or a differently
            // encoded uri does not match. Read and write must both be set on the same grant.
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
