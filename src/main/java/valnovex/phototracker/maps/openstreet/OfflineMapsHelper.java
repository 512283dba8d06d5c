/*
 * Lets the user pick an offline map and add new map archives to the app's files/osmdroid
 * directory. showOfflineMapSelectDialog lists the entries found inside every zip file there and
 * reports the tapped name through OnCallback. Its load-more button opens a ZIP picker with
 * REQUEST_BROWSE_ZIP_FILES. loadOfflineMaps takes the Intent a picker returns, copies each chosen
 * file into the same directory and recreates the activity. Both paths go through
 * getFullOsmdroidDirectory and give up if that directory does not already exist.
 */
package valnovex.phototracker.maps.openstreet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.utils.ZipUtils;

public class OfflineMapsHelper {

    private static final String TAG = "OfflineMapsHelper";
    public static void showOfflineMapSelectDialog(final Context context, final Activity activity, final OnCallback callback) {
        if (Utils.isNull(context) || Utils.isNull(activity)) {
            return;
        }

        // Non-pro users get the upgrade dialog instead. When storage permission is missing, the
        // method just returns without showing a dialog.
        if (!ProtectUtils.isProLegalVersion(context)) {
            GetProVersionHelper.showDialog(context);
            return;
        }

        if (!PermissionsHelper.checkStoragePermissions(activity)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_openstreet_mapnik_black);
        builder.setTitle(R.string.current_offline_map_title);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.load_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                AttachmentsHelper.browseZIPFiles(activity, RequestCodes.REQUEST_BROWSE_ZIP_FILES, true);

            }
        });

        final List<String> mapList = getOfflineMapNames(context);
        // The preselected row is the index of the saved current map in the list. A missing list
        // shows an empty choice list. Picking a row only calls the callback and leaves the dialog
        // open.
        builder.setSingleChoiceItems(!Utils.isNull(mapList)?(CharSequence[])mapList.toArray(new String[]{}) : new String[]{}, ListUtils.getIndex(mapList, Settings.get(context).getOpenStreetOfflineCurrentMap()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNull(mapList))
                    return;

                String mapName = mapList.get(which);
                if (StringUtils.isNullOrBlank(mapName))
                    return;

                callback.OnCompleted(mapName);

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * The method returns map names found
     */
    private static List<String> getOfflineMapNames(Context context) {

        File fullOsmdroidDirectory = getFullOsmdroidDirectory(context);
        if (Utils.isNull(fullOsmdroidDirectory) || !fullOsmdroidDirectory.exists()) {
            Log.e(TAG, "getOfflineMapNames: Can't find files/osmdroid directory");
            // Null rather than an empty list, so the dialog falls back to showing no items.
            return null;
        }

        File[] zipFiles = fullOsmdroidDirectory.listFiles();
        if (Utils.isNull(zipFiles))
            return null;

        List<String> mapNames = new ArrayList<>();
        for (File zipFile : zipFiles) {

            // Only plain files whose extension is zip are read. Each contributes the names
            // ZipUtils.unzipDirectoryList returns, so one archive may add several entries or none.
            if (!zipFile.isDirectory() && FileUtils.getFileExtension(zipFile.getName()).equals("zip")) {
                List<String> zipNames = ZipUtils.unzipDirectoryList(zipFile);
                if (!Utils.isNull(zipNames))
                    mapNames.addAll(zipNames);
            }

        }

        return mapNames;
    }

    private static File getFullOsmdroidDirectory(Context context) {
        if (Utils.isNull(context))
            return null;

        File filesDirectory = context.getFilesDir();
        if (Utils.isNull(filesDirectory) || !filesDirectory.exists()) {
            return null;
        }

        // The directory is only located here, never created.
        File fullOsmdroidDirectory = new File(filesDirectory.getPath() + "/osmdroid");
        return fullOsmdroidDirectory;
    }

    public static void loadOfflineMaps(Context context, Intent data, Activity activity) {
        if (Utils.isNull(context) || Utils.isNull(data))
            return;

        List<Uri> files = new ArrayList<>();
        // A single pick arrives in getData. Multi-select results arrive as ClipData items, each
        // contributing one Uri.
        if (!Utils.isNull(data.getData())) {
            files.add(data.getData());
        } else {
            if (Utils.isNull(data.getClipData())) {
                return;
            }
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                files.add(data.getClipData().getItemAt(i).getUri());
            }
        }

        if (ListUtils.isEmpty(files)) {
            return;
        }

        File fullOsmdroidDirectory = getFullOsmdroidDirectory(context);
        if (Utils.isNull(fullOsmdroidDirectory) || !fullOsmdroidDirectory.exists())
            return;

        for (Uri file : files) {
            // Only the last part of the provider's name, so the copy stays in files/osmdroid.
            String fileName = FileUtils.OtherFileUtils.getFileName(context, file);
            // If the display name is null, string concatenation makes the target path end in a
            // file called null.
            FileUtils.OtherFileUtils.saveFileFromUri(context, file, fullOsmdroidDirectory.getAbsolutePath() + "/" + (Utils.isNull(fileName) ? null : new File(fileName).getName()));
        }

        // Recreation happens once, after all copies, and is skipped when no activity is passed.
        if (!Utils.isNull(activity))
            activity.recreate();

    }

    /**
     * Receives the map entry name the user tapped in the selection dialog.
     */
    public static interface OnCallback {
        void OnCompleted(String offlineMapName);
    }

}
