/*
 * Reports whether a service class has a running instance by scanning the running-service list from
 * ActivityManager. Every failure path, whether a null argument, no manager or an exception,
 * answers false.
 */
package valnovex.phototracker.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import org.apache.sanselan.util.Debug;

public class ServiceUtils {

    private static final String TAG = "ServiceUtils";

    /**
     * True when a service of this class runs in the app's process. getRunningServices still
     * reports the caller's own services on current Android versions.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // A null context or class answers false without querying the system.
        if (Utils.isNull(context) || Utils.isNull(serviceClass)) {
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Utils.isNull(manager)) {
                return false;
            }
            // Integer.MAX_VALUE asks for the whole list, so no match is cut off by a limit.
            // Matching is by fully qualified class name against the running service's component.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception is logged with its stack trace and falls through to false.
            Log.e(TAG, "isServiceRunning: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return false;
    }
}
