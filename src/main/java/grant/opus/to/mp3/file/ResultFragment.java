package grant.opus.to.mp3.file;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Headless fragment that asks for runtime permissions or starts an activity for a result, answers
 * its listener once and removes itself. The activities do not override the result callbacks.
 */
public class ResultFragment extends Fragment {

    public interface OnResult {
        void onResult(int resultCode, Intent data);
    }

    private String[] permissions;
    private Intent intent;
    private OnResult listener;

    /** Answers RESULT_OK at once when every permission is held, else after the user's choice. */
    static void askPermissions(Activity activity, String[] permissions, OnResult listener) {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            listener.onResult(Activity.RESULT_OK, null);
        } else {
            add(activity, permissions, null, listener);
        }
    }

    static void startForResult(Activity activity, Intent intent, OnResult listener) {
        add(activity, null, intent, listener);
    }

    private static void add(Activity activity, String[] permissions, Intent intent, OnResult listener) {
        ResultFragment fragment = new ResultFragment();
        fragment.permissions = permissions;
        fragment.intent = intent;
        fragment.listener = listener;
        // Added asynchronously: callers may be inside a running fragment transaction (onCreateView).
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            // Restored by the system after recreation: nobody waits for it any more.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else if (permissions != null) {
            requestPermissions(permissions, 1);
        } else {
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        answer(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        answer(resultCode, data);
    }

    private void answer(int resultCode, Intent data) {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        listener.onResult(resultCode, data);
    }
}
