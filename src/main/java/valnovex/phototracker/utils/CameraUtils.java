/*
 * Lists the activities that can take a photo for the app. It first asks the package manager for
 * every activity handling ACTION_IMAGE_CAPTURE. On API 30 and later it then queries each package
 * from a fixed list on its own and appends what it finds.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {

    /**
     * Package names queried one at a time on API 30 and later.
     */
    static final String[] CAMERA_SPECIFIC_APPS = {
            "best.camera",
            "net.sourceforge.opencamera",
            "com.google.android.GoogleCamera",
            "tools.photo.hd.camera"
    };

    /**
     * Returns an empty list for a null context. The explicit per-package results are appended
     * without removing duplicates, so an activity found by both queries appears twice.
     */
    public static List<ResolveInfo> getCameraAppsResolveInfo(Context context) {
        List<ResolveInfo> appsInfo = new ArrayList<>();

        if (Utils.isNull(context)) {
            return appsInfo;
        }

        // camera apps will be found
        Intent intent = new android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        appsInfo = context.getPackageManager().queryIntentActivities(intent,0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List<ResolveInfo> specificAppsInfo = getCameraSpecificAppsInfo(context);
            appsInfo.addAll(specificAppsInfo);
        }
        return appsInfo;
    }

    // todo: this is workaround for Android API 30
    private static List<ResolveInfo> getCameraSpecificAppsInfo(Context context) {
        List<ResolveInfo> appsInfo = new ArrayList<>();

        if (Utils.isNull(context)) {
            return appsInfo;
        }

        PackageManager pm = context.getPackageManager();
        for (String appPackage : CAMERA_SPECIFIC_APPS) {
            List<ResolveInfo> infos = getCameraSpecificAppInfo(appPackage, pm);
            appsInfo.addAll(infos);
        }
        return appsInfo;
    }

    /**
     * Restricting the capture intent to one package returns only that package's matching
     * activities, or an empty list if it is not installed or not visible.
     */
    private static List<ResolveInfo> getCameraSpecificAppInfo(String appPackage, PackageManager pm) {
        // todo: put composing the Intent to separate function
        Intent intent = new android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setPackage(appPackage);
        List<ResolveInfo> appsInfo = pm.queryIntentActivities(intent, 0);
        return appsInfo;
    }

}
