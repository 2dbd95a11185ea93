/*
 * Wrappers that check, start or stop a service named by its class.
 */
package grant.opus.to.mp3.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/*
 * Class For Managing Services
 */

public class ServiceUtility {

	// Check If Service Is Running
	public static boolean isServiceRunning(Context context, Class<?> service_class) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches by fully qualified class name; on Android 8.0 and later getRunningServices
	    // reports only the caller's own services, which covers this app's services.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (service_class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	// Start Service
	public static void startService(Context context, Class<?> service_class){
		// On API 26 and later this calls startForegroundService, so the service must call
		// startForeground within a few seconds.
		ContextCompat.startForegroundService(context, new Intent(context, service_class));
	}

	// Stop Service
	public static void stopService(Context context, Class<?> service_class){
		context.stopService(new Intent(context, service_class));
	}

}
