package valnovex.phototracker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;

/**
 * The app's folders and plain file helpers. Photos live in Pictures/Travel tracker and attachments
 * in Documents/Travel tracker/Attachments (app-specific external storage from Android 10, see
 * EnvironmentUtils). The photo cache (pictures downloaded from photo clouds) and temporary files
 * (GPX exports, logs, copies of picked files) live in the app's cache directory.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String CACHE_PHOTO_DIRECTORY_NAME = "photo_cache";
    private static final String TEMP_DIRECTORY_NAME = "temp";
    private static final int BUFFER_SIZE = 8192;

    //--------------------------------- App folders ---------------------------------

    /**
     * Returns dir after creating it when absent, or null when it can't be created.
     */
    private static File makeDirectory(File dir) {
        if (Utils.isNull(dir)) {
            return null;
        }
        if (dir.exists() || dir.mkdirs()) {
            return dir;
        }
        Log.e(TAG, "makeDirectory: can't create " + dir.getPath());
        return null;
    }

    /**
     * Pictures/Travel tracker; falls back to the app's internal files when external storage is
     * unavailable.
     */
    private static File getPhotoDirectory(Context context) {
        File dir = EnvironmentUtils.getExternalStorageDirectory(Environment.DIRECTORY_PICTURES, Settings.BACKUP_DIRECTORY_NAME, context);
        if (Utils.isNull(dir)) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES + "/" + Settings.BACKUP_DIRECTORY_NAME);
        }
        return makeDirectory(dir);
    }

    /**
     * Documents/Travel tracker/Attachments, beside the backups.
     */
    private static File getAttachmentDirectory(Context context) {
        File dir = EnvironmentUtils.getExternalStorageDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, context);
        if (Utils.isNull(dir)) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOCUMENTS + "/" + Settings.ATTACHMENTS_DIRECTORY_NAME);
        }
        return makeDirectory(dir);
    }

    public static File getCachePhotoDirectory(Context context) {
        if (Utils.isNull(context)) {
            return null;
        }
        return makeDirectory(new File(context.getCacheDir(), CACHE_PHOTO_DIRECTORY_NAME));
    }

    private static File getTempDirectory(Context context) {
        return makeDirectory(new File(context.getCacheDir(), TEMP_DIRECTORY_NAME));
    }

    /**
     * The file for a photo name in the photo folder (it need not exist yet). Null for a blank name,
     * a null context or a folder that can't be created.
     */
    public static File getPhotoFile(String fileName, Context context) {
        if (StringUtils.isNullOrBlank(fileName) || Utils.isNull(context)) {
            return null;
        }
        File dir = getPhotoDirectory(context);
        return Utils.isNull(dir) ? null : new File(dir, fileName);
    }

    public static File getAttachmentFile(String fileName, Context context) {
        if (StringUtils.isNullOrBlank(fileName) || Utils.isNull(context)) {
            return null;
        }
        File dir = getAttachmentDirectory(context);
        return Utils.isNull(dir) ? null : new File(dir, fileName);
    }

    public static File getCachePhotoFile(String fileName, Context context) {
        if (StringUtils.isNullOrBlank(fileName) || Utils.isNull(context)) {
            return null;
        }
        File dir = getCachePhotoDirectory(context);
        return Utils.isNull(dir) ? null : new File(dir, fileName);
    }

    public static File getTempFile(String fileName, Context context) {
        if (StringUtils.isNullOrBlank(fileName) || Utils.isNull(context)) {
            return null;
        }
        File dir = getTempDirectory(context);
        return Utils.isNull(dir) ? null : new File(dir, fileName);
    }

    //--------------------------------- Directories ---------------------------------

    /**
     * Deletes everything inside the directory, sub-folders included; the directory itself stays.
     */
    public static void clearDirectory(File dir) {
        if (Utils.isNull(dir) || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (Utils.isNull(files)) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            if (!file.delete()) {
                Log.e(TAG, "clearDirectory: can't delete " + file.getPath());
            }
        }
    }

    private static long getDirectorySizeBytes(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (Utils.isNull(files)) {
            return 0;
        }
        for (File file : files) {
            size += file.isDirectory() ? getDirectorySizeBytes(file) : file.length();
        }
        return size;
    }

    /**
     * Total size of the files in the directory, formatted for display, e.g. "0 B", "12.3 KB",
     * "4.5 MB".
     */
    public static String getDirectorySize(File dir) {
        long bytes = (Utils.isNull(dir) || !dir.isDirectory()) ? 0 : getDirectorySizeBytes(dir);
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    //--------------------------------- Names and paths ---------------------------------

    /**
     * The text after the last dot of the name, as it is (no case change); empty when there is
     * none. Never null.
     */
    public static String getFileExtension(String fileName) {
        if (StringUtils.isNullOrBlank(fileName)) {
            return StringUtils.EMPTY_STRING;
        }
        String name = new File(fileName).getName();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == name.length() - 1) {
            return StringUtils.EMPTY_STRING;
        }
        return name.substring(dotIndex + 1);
    }

    /**
     * Extension of the file behind the Uri, taken from its display name, or null when the name is
     * unknown or has no extension.
     */
    public static String getFileExtension(Uri uri, Context context) {
        String fileName = OtherFileUtils.getFileName(context, uri);
        String extension = getFileExtension(fileName);
        return StringUtils.isNullOrBlank(extension) ? null : extension;
    }

    /**
     * A readable file path for the Uri: the path of a file: Uri, the media store's data column
     * when it names an existing file, or else a copy of the content in the temp folder. Null when
     * nothing can be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (Utils.isNull(context) || Utils.isNull(uri)) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || Utils.isNull(uri.getScheme())) {
            return uri.getPath();
        }
        String dataPath = getDataColumn(context, uri);
        if (!StringUtils.isNullOrBlank(dataPath) && new File(dataPath).canRead()) {
            return dataPath;
        }
        return getPathFromUriWithForceLocalCache(context, uri);
    }

    /**
     * Always copies the Uri's content to the temp folder (under its own name) and returns the
     * copy's path; a file: Uri is returned as is. Null when the content can't be read.
     */
    public static String getPathFromUriWithForceLocalCache(Context context, Uri uri) {
        if (Utils.isNull(context) || Utils.isNull(uri)) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String fileName = OtherFileUtils.getFileName(context, uri);
        if (!Utils.isNull(fileName)) {
            fileName = new File(fileName).getName();
        }
        if (StringUtils.isNullOrBlank(fileName) || "..".equals(fileName) || ".".equals(fileName)) {
            fileName = UUID.randomUUID().toString();
        }
        File tempFile = getTempFile(fileName, context);
        if (Utils.isNull(tempFile)) {
            return null;
        }
        if (!OtherFileUtils.saveFileFromUri(context, uri, tempFile.getPath())) {
            return null;
        }
        return tempFile.getPath();
    }

    @SuppressWarnings("deprecation")
    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (!Utils.isNull(cursor) && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Providers without a data column throw here; the caller copies the content instead.
        } finally {
            if (!Utils.isNull(cursor)) {
                cursor.close();
            }
        }
        return null;
    }

    //--------------------------------- Copy and close ---------------------------------

    /**
     * Copies src over dst. Note the order: destination first.
     */
    public static void copy(File dst, File src) throws IOException {
        if (Utils.isNull(dst) || Utils.isNull(src)) {
            throw new IOException("copy: no file");
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Closes the stream, ignoring null and any failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (Utils.isNull(closeable)) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "closeQuietly: " + e.getMessage());
        }
    }

    /**
     * Helpers that read through the ContentResolver, for Uris from the document picker or other
     * apps.
     */
    public static class OtherFileUtils {

        /**
         * The display name of the Uri's content, or its last path segment when the provider gives
         * none. Null for a null Uri or context.
         */
        public static String getFileName(Context context, Uri uri) {
            if (Utils.isNull(context) || Utils.isNull(uri)) {
                return null;
            }
            String result = null;
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (!Utils.isNull(cursor) && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) {
                            result = cursor.getString(index);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getFileName: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                } finally {
                    if (!Utils.isNull(cursor)) {
                        cursor.close();
                    }
                }
            }
            if (StringUtils.isNullOrBlank(result)) {
                result = uri.getLastPathSegment();
                if (!Utils.isNull(result)) {
                    int slashIndex = result.lastIndexOf('/');
                    if (slashIndex >= 0) {
                        result = result.substring(slashIndex + 1);
                    }
                }
            }
            return result;
        }

        /**
         * Writes the Uri's content to the file at destinationPath, replacing it. Failures are
         * logged and reported by the result (false).
         */
        public static boolean saveFileFromUri(Context context, Uri uri, String destinationPath) {
            if (Utils.isNull(context) || Utils.isNull(uri) || StringUtils.isNullOrBlank(destinationPath)) {
                return false;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                if (Utils.isNull(in)) {
                    return false;
                }
                out = new FileOutputStream(destinationPath, false);
                copyStream(in, out);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "saveFileFromUri: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
            return false;
        }
    }
}
