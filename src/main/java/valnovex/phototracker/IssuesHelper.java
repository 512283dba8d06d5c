/*
 * Checks for device conditions that stop the tracker working: location services off, missing
 * foreground or background location permission, battery optimisation applied to the app, and
 * unused-app permission removal left on. It also opens the matching system settings screens. The
 * async entry point runs the quick checks in order on the calling thread. It calls back at once
 * when any of them fails, and otherwise moves the blocking permission-removal query to a new
 * thread. In every callback, true means an issue exists.
 */
package valnovex.phototracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.PackageManagerCompat;

import com.google.common.util.concurrent.ListenableFuture;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

@SuppressWarnings("ALL")
public class IssuesHelper {

    private static final String TAG = "IssuesHelper";

    /**
     * The callback runs on the caller's thread when a quick check fails, but on a background
     * thread when the permission-removal check is reached.
     */
    public static void startIsIssuesExist(final Context context, final OnCompleted completed) {
        // With a null context or callback, the method returns without ever calling back.
        if (Utils.isNullVarArgs(context, completed)) {
            return;
        }
        // Each check runs only while every earlier one has passed. For example, if location
        // services are off, the permission and battery checks are skipped.
        boolean isCompleted = true;
        // Check location services
        if (isCompleted) {
            isCompleted = TrackerLocationServicesHelper.checkLocationServices(context, true);
        }
        // Check location permissions
        if (isCompleted) {
            isCompleted = PermissionsLocationHelper.checkLocationPermissionsSilent(context) &&
                        PermissionsLocationHelper.checkBackgroundLocationPermissionsSilent(context);
        }
        // Check is Ignoring Battery Optimizations for Android
        if (isCompleted) {
            isCompleted = isIgnoringBatteryOptimizations(context);
        }
        // This flips "all passed" into "issue found". In the example above, false becomes true and
        // the callback gets true immediately.
        isCompleted = !isCompleted;
        if (isCompleted) {
            completed.onCompleted(isCompleted);
        }
        else {
            startIsPermissionRemovalOptionDisabled(context, completed);
        }
    } // startIsIssuesExist

    @Deprecated
    public static boolean isIssuesExist(Context context) {
        if (Utils.isNull(context)) {
            return false;
        }
        // Check location services
        if (! TrackerLocationServicesHelper.checkLocationServices(context, true)) {
            return true;
        }
        // Check location permissions
        if (!PermissionsLocationHelper.checkLocationPermissionsSilent(context) ||
                    !PermissionsLocationHelper.checkBackgroundLocationPermissionsSilent(context)) {
            return true;
        }
        // Check is Ignoring Battery Optimizations for Android
        if (! isIgnoringBatteryOptimizations(context)) {
            return true;
        }
        // Check unused app restrictions (permission removal)
        if (! isPermissionRemovalOptionDisabled(context)) {
            return true;
        }
        return false;
    } // isIssuesExist

    /**
     * A null context counts as not optimised (true), so it is never reported as an issue.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Utils.isNull(context)) {
            return true;
        }
        boolean isIgnoring = true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Below API 23 there is no battery optimisation, so the default true stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return isIgnoring;
    } // isIgnoringBatteryOptimizations

    public static void startIsPermissionRemovalOptionDisabled(final Context context, final OnCompleted completed) {
        if (Utils.isNullVarArgs(context, completed)) {
            return;
        }
        // The status query blocks, so it runs on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is inverted so the callback gets true when the option is still
                // enabled, matching the "issue exists" meaning of startIsIssuesExist.
                completed.onCompleted(! isPermissionRemovalOptionDisabled(context));
            }
        }).start();
    } // startIsPermissionRemovalOptionDisabled

    public static boolean isPermissionRemovalOptionDisabled(Context context) {
        // Starting at false means any exception (interrupted wait, failed query) is treated as the
        // option being enabled, and so as an issue.
        boolean result = false;
        try {
            ListenableFuture<Integer> unusedAppRestrictionsBackportFuture =
                    PackageManagerCompat.getUnusedAppRestrictionsStatus(context);
            // get() blocks the current thread until the status is known.
            Integer appRestrictionsStatus = unusedAppRestrictionsBackportFuture.get();
            // 0 - error, 1 - feature not available, 2 - disabled
            result = ((appRestrictionsStatus == 0)
                    || (appRestrictionsStatus == 1)
                    || (appRestrictionsStatus == 2));
        } catch (Exception ex) {
            Log.e(TAG,  "isPermissionRemovalOptionDisabled: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return result;
    }

    /**
     * opens “Location access” screen of device settings
     */
    public static void startSystemGPSSettingsDialog(Context context) {
        if (Utils.isNull(context)) {
            return;
        }
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        UIUtils.startActivityNewTask(intent, context);
    }

    /**
     * opens app info screen for your app
     */
    public static void startAppSettingsDialog(Context context) {
        if (Utils.isNull(context)) {
            return;
        }
        // The "package" URI points the details screen at this app rather than at the settings
        // list.
        Intent intent =
                new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
        UIUtils.startActivityNewTask(intent, context);
    }

    @SuppressLint("BatteryLife")
    public void startRequestIgnoreBatteryOptimizationDialog(Context context) {
        if (Utils.isNull(context)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        UIUtils.startActivityNewTask(intent, context);
    }

    /**
     * Callback for the async checks. The argument is true when an issue was found.
     */
    public interface OnCompleted {
        public void onCompleted(final boolean isCompleted);
    }

}
