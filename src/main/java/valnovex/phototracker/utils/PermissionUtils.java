package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Request code of the permission prompt; the map fragments swallow it in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_APP_PERMISSIONS = 1;

    /**
     * True when every permission is granted. Otherwise, unless silent, the missing ones are
     * requested (only possible from an Activity) and false is returned; the caller checks again
     * later.
     */
    public static boolean checkAppPermissions(String[] permissions, Context context, boolean silent) {
        if (Utils.isNull(context)) {
            return false;
        }
        if (Utils.isNull(permissions) || permissions.length == 0) {
            return true;
        }
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.isEmpty()) {
            return true;
        }
        if (!silent && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    missingPermissions.toArray(new String[0]), REQUEST_APP_PERMISSIONS);
        }
        return false;
    }
}
