/*
 * Checks groups of Android runtime permissions through PermissionUtils and returns its result.
 * Where the platform changed which permissions exist, the permission list is chosen by API level.
 * Each check passes false as the third argument, unlike the silent location checks, which pass
 * true. A permission that does not exist below a given API level is reported as granted there.
 */
package valnovex.phototracker;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import valnovex.phototracker.utils.PermissionUtils;

public class PermissionsHelper {

    /**
     * Android 13 replaced the broad external-storage read with per-media-type permissions, so this
     * set is used from TIRAMISU onward.
     */
    private static final String[] STORAGE_PERMISSIONS_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.ACCESS_MEDIA_LOCATION
    };

    /**
     * Used from Q (API 29) up to Android 12: the older read/write pair plus ACCESS_MEDIA_LOCATION,
     * which Q introduced.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION
    };

    private static final String[] STORAGE_PERMISSIONS_OLD = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String[] FINGERPRINT_PERMISSIONS = {
            Manifest.permission.USE_FINGERPRINT
    };

    public static String[] SMS_PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS
    };

    public static String[] RECORD_AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    private static final String[] NOTIFICATION_PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS
    };


    public static boolean checkStoragePermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // android 13
            return PermissionUtils.checkAppPermissions(STORAGE_PERMISSIONS_33, context, false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PermissionUtils.checkAppPermissions(STORAGE_PERMISSIONS, context, false);
        }

        return PermissionUtils.checkAppPermissions(STORAGE_PERMISSIONS_OLD, context, false);
    }

    /**
     * Returns true below Marshmallow, where permissions are granted at install time and there is
     * no runtime check.
     */
    public static boolean checkFingerPrintPermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
            return PermissionUtils.checkAppPermissions(FINGERPRINT_PERMISSIONS, context, false);
        }
        else
            return true;
    }

    public static boolean checkSmsPermissions(Activity context) {
        return PermissionUtils.checkAppPermissions(SMS_PERMISSIONS, context, false);
    }

    public static boolean checkRecordAudioPermissions(Activity context) {
        return PermissionUtils.checkAppPermissions(RECORD_AUDIO_PERMISSIONS, context, false);
    }

    /**
     * POST_NOTIFICATIONS only exists from Android 13, so earlier versions report true.
     */
    public static boolean checkNotificationPermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // android 13
            return PermissionUtils.checkAppPermissions(NOTIFICATION_PERMISSIONS, context, false);
        }
        else
            return true;
    }
}
