package valnovex.phototracker.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.TravelTrackerHelper;

/**
 * Licence and store checks. This is the free build: isProVersion() is false, so every check that
 * needs the pro version fails and the callers show the get-pro offer.
 */
public class ProtectUtils {

    private static final String TAG = "ProtectUtils";

    /**
     * Fixed per build. The free build is never pro.
     */
    private static final boolean PRO_VERSION = false;

    private static final String INSTALLER_HUAWEI = "com.huawei.appmarket";
    private static final String INSTALLER_RUSTORE = "ru.vk.store";
    private static final String INSTALLER_NASHSTORE_PART = "nashstore";
    private static final String INSTALLER_AMAZON = "com.amazon.venezia";

    private static final String AMAZON_APP_LINK = "amzn://apps/android?p=";
    private static final String AMAZON_WEB_LINK = "https://www.amazon.com/gp/mas/dl/android?p=";

    private static final String META_DATA_SPLITS_REQUIRED = "com.android.vending.splits.required";

    public static boolean isProVersion() {
        return PRO_VERSION;
    }

    /**
     * A pro build that runs under the pro package name. Always false in the free build.
     */
    public static boolean isProLegalVersion(Context context) {
        if (!isProVersion() || Utils.isNull(context)) {
            return false;
        }
        return TravelTrackerHelper.PACKAGE_NAME_PRO.equals(getApplicationPackageName(context));
    }

    public static String getApplicationPackageName(Context context) {
        if (Utils.isNull(context)) {
            return StringUtils.EMPTY_STRING;
        }
        return context.getPackageName();
    }

    /**
     * The package that installed the app (a store), or null when it was installed otherwise
     * (adb, a file) or can't be read.
     */
    @SuppressWarnings("deprecation")
    public static String getInstallerPackageName(Context context) {
        if (Utils.isNull(context)) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "getInstallerPackageName: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    /**
     * True when the app declares that it needs split APKs (Play meta-data) but none are
     * installed, i.e. only the base APK was side-loaded.
     */
    public static Boolean isMissingRequiredSplits(Context context) {
        if (Utils.isNull(context)) {
            return false;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            boolean splitsRequired = !Utils.isNull(metaData) && metaData.getBoolean(META_DATA_SPLITS_REQUIRED, false);
            if (!splitsRequired) {
                return false;
            }
            return Utils.isNull(applicationInfo.splitSourceDirs) || applicationInfo.splitSourceDirs.length == 0;
        } catch (Exception e) {
            Log.e(TAG, "isMissingRequiredSplits: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return false;
    }

    public static boolean isHuaweiVersion(Context context) {
        return INSTALLER_HUAWEI.equals(getInstallerPackageName(context));
    }

    public static boolean isRUStoreVersion(Context context) {
        return INSTALLER_RUSTORE.equals(getInstallerPackageName(context));
    }

    public static boolean isNashStoreVersion(Context context) {
        String installer = getInstallerPackageName(context);
        return !StringUtils.isNullOrBlank(installer) && installer.toLowerCase().contains(INSTALLER_NASHSTORE_PART);
    }

    public static boolean isAmazonVersion(Context context) {
        return INSTALLER_AMAZON.equals(getInstallerPackageName(context));
    }

    /**
     * Opens the link in a browser; a missing browser or a bad link is only logged.
     */
    public static void startWebLinkNoException(String url, Context context) {
        if (StringUtils.isNullOrBlank(url) || Utils.isNull(context)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "startWebLinkNoException: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Opens the package's page in the Amazon Appstore app, or on the Amazon web site when the app
     * is not installed.
     */
    public static void startAmazonLink(String packageName, FragmentActivity activity) {
        if (StringUtils.isNullOrBlank(packageName) || Utils.isNull(activity)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AMAZON_APP_LINK + packageName)));
        } catch (ActivityNotFoundException e) {
            startWebLinkNoException(AMAZON_WEB_LINK + packageName, activity);
        } catch (Exception e) {
            Log.e(TAG, "startAmazonLink: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }
}
