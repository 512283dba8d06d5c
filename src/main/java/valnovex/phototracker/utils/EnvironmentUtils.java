/*
 * Resolves an external-storage folder for backups and reads the installed app's version name. The
 * two-argument overload defaults the parent folder to the Documents directory and passes it to the
 * three-argument one. That overload picks the app-specific external files directory from the
 * Context on Android 10 (Q) and later, and a subfolder of the shared public directory on older
 * releases. Nothing is cached, so each call rebuilds the path.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.sanselan.util.Debug;

public class EnvironmentUtils {

    private static final String TAG = "EnvironmentUtils";

    public static File getExternalStorageDirectory(String backup, Context context) {

        String environmentDir = Environment.DIRECTORY_DOCUMENTS;
        return getExternalStorageDirectory(environmentDir, backup, context);
    }

    public static File getExternalStorageDirectory(String environmentDir, String backup, Context context) {

        // Android 10 and later: use the app-specific external files directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            return getExternalFilesDir(environmentDir, backup, context);
        } else {
            return getExternalStoragePublicDirectoryBeforeQ(environmentDir, backup);
        }

    }


    private static File getExternalFilesDir(String dirName, String backup, Context context) {

        // Joins the two names with a slash, so Documents and "backup" become "Documents/backup"
        // under the app's external files root.
        String fullDirName = dirName + "/" + backup;

        return context.getExternalFilesDir(fullDirName);

    }

    private static File getExternalStoragePublicDirectoryBeforeQ(String dirName, String backup) {

        // Only builds the File, so callers must check that the folder exists before writing to it.
        return new File(Environment.getExternalStoragePublicDirectory(dirName), backup);
    }



    public static String getAppVersion(Context context) {

        // A null context gives the empty string, and so does a failed package lookup, which is
        // also logged with its stack trace.
        if( Utils.isNull(context))
            return StringUtils.EMPTY_STRING;

        String version = StringUtils.EMPTY_STRING;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return version;
    }

}
