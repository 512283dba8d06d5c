/*
 * Opens the system document picker filtered to one MIME type, so the user can pick one or more
 * files. The selection comes back to the activity's onActivityResult under the caller's request
 * code. The four public browse methods only fix the MIME filter and hand off to browseFiles.
 * browseFiles checks for a null activity and for storage permission before launching, and it logs
 * any failure instead of throwing.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

public class AttachmentsHelper {
    private static final String TAG = "AttachmentsHelper";

    /**
     * Request codes that let onActivityResult tell attach results from browse results; the backup
     * restore dialog passes REQUEST_BROWSE_ACTION.
     */
    public static final int REQUEST_ATTACH_ACTION = 101;
    public static final int REQUEST_BROWSE_ACTION = 102;

    public static void browseAllFiles(Activity activity, int requestCode, boolean allowMultiple) {
        browseFiles(activity, requestCode, allowMultiple, "*/*");
    }

    public static void browseImageFiles(Activity activity, int requestCode, boolean allowMultiple) {
        browseFiles(activity, requestCode, allowMultiple, "image/*");
    }

    public static void browseZIPFiles(Activity activity, int requestCode, boolean allowMultiple) {
        browseFiles(activity, requestCode, allowMultiple, "application/zip");
    }

    public static void browseGPXFiles(Activity activity, int requestCode, boolean allowMultiple) {
        browseFiles(activity, requestCode, allowMultiple, "application/gpx+xml");
    }

    private static void browseFiles(Activity activity, int requestCode, boolean allowMultiple, String MIMEType) {
        if(Utils.isNull(activity))
            return;

        // Without storage permission the method returns silently: no picker opens and no message
        // is shown.
        if(!PermissionsHelper.checkStoragePermissions(activity))
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

            intent.setType(MIMEType);

            // On API 30 and later the picker is started without resolving it first, because
            // package visibility filtering there can make resolveActivity return null even when a
            // picker exists. Older versions check for a handler and show the no-file-explorer
            // message when none is found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                if (!Utils.isNull(intent.resolveActivity(activity.getPackageManager()))) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    MessageUtils.showMessageBox(R.string.no_file_explorer_title, R.string.no_file_explorer_message, R.mipmap.ic_attach, activity);
                }
            }
        } catch (Exception ex){
            // Any exception, such as ActivityNotFoundException when no picker exists on API 30+,
            // is logged with its stack trace and swallowed, so the caller receives no result.
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

}
