/*
 * Checks foreground and background location permissions, either silently or with an explanatory
 * dialog shown before the system request. The Silent variants pass true to PermissionUtils and
 * never show a dialog. The others go through one shared helper that shows a message box first when
 * permission is missing. Background location only exists from Android Q, so earlier versions
 * report it as granted.
 */
package valnovex.phototracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.PermissionUtils;
import valnovex.phototracker.utils.Utils;

public class PermissionsLocationHelper {

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    private static final String[] BACKGROUND_LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION };

    public static boolean checkLocationPermissionsSilent(Context activity) {
        return PermissionUtils.checkAppPermissions(LOCATION_PERMISSIONS, activity, true);
    }

    public static boolean checkLocationPermissions(Activity activity) {
        return checkLocationPermissionsWithAdditionalPromptMessage(LOCATION_PERMISSIONS, activity);
    }

    public static boolean checkBackgroundLocationPermissionsSilent(Context activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return PermissionUtils.checkAppPermissions(BACKGROUND_LOCATION_PERMISSIONS, activity, true);
    }

    public static boolean checkBackgroundLocationPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return checkLocationPermissionsWithAdditionalPromptMessage(BACKGROUND_LOCATION_PERMISSIONS, activity);
    }

    /**
     * Returns false for a null or finishing activity, since no dialog can be shown. When
     * permission is missing it shows the dialog and returns false at once. The actual request only
     * runs later, after OK is pressed, so callers must check again to learn the outcome; Cancel
     * does nothing.
     */
    private static boolean checkLocationPermissionsWithAdditionalPromptMessage(final String[] permissions, final Activity activity) {
        if( Utils.isNull(activity) || activity.isFinishing() ) {
            return false;
        }

        if( PermissionUtils.checkAppPermissions(permissions, activity, true) ) {
            return true;
        }
        else {
            MessageUtils.showMessageBox(R.string.google_shit_policy_title, R.string.google_shit_policy_message, R.string.google_shit_policy_ok, android.R.string.cancel, R.drawable.ic_location, activity, new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String inputText) {
                    PermissionUtils.checkAppPermissions(permissions, activity, false);
                }

                @Override
                public void onCancelPressed() {
                }
            });
            return false;
        }
    }
}
