/*
 * Copies the app's database file into a backup directory on external storage, and copies a chosen
 * backup back over the live database, telling the user the outcome with toasts. getBackupDirectory
 * resolves and, if needed, creates the directory that backupDb writes into and that the restore
 * and listing methods read from, so all callers must pass the same directory name to see the same
 * backups. Backups get a date-and-time name with the bak extension, and only files with that
 * extension are listed. The backup and restore methods catch their own exceptions and show a toast
 * instead of throwing.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.database.DbSchemaHelper;

public class BackupUtils {
    private static final String TAG = "BackupUtils";

    public static final String BACKUP_FILE_EXTENSION = "bak";
    public static final String ZIP_FILE_EXTENSION = "zip";

    /**
     * Returns only the bare name of the new backup file, not its path. It returns null when the
     * context is null, the directory can't be resolved or created, the directory isn't writable,
     * or the copy throws. The success toast comes after try-with-resources has closed both
     * channels.
     */
    public static String backupDb(String backedDirName, Context context)
    {
        String fullBackupFileName = null;
        try {
            if(Utils.isNull(context)) {
                return null;
            }
            File sd = getBackupDirectory(backedDirName, context);
            if(Utils.isNull(sd)) {
                return null;
            }
            // The live database is read where Android keeps it (Context.getDatabasePath), which is
            // /data/data/<package>/databases/ only for a device's first user.
            File data = Environment.getDataDirectory();
            // An unwritable directory skips the copy with no toast, and null is returned.
            if (sd.canWrite()) {
                String fullDatabasePath = getFullDatabasePath(context);
                if(StringUtils.isNullOrBlank(fullDatabasePath)) {
                    return null;
                }
                // The copy reads from the path Android reports for the database name; the
                // getFullDatabasePath string above only serves as a presence check.
                File currentDB = context.getDatabasePath(DbSchemaHelper.DATABASE_NAME);
                String backupDBFileName = getNewBackupFileName();
                File backupDB = new File(sd, backupDBFileName);

                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    // Copies the whole database in one call. Names differ down to the millisecond,
                    // so only two backups made in the same millisecond would share a file.
                    dst.transferFrom(src, 0, src.size());
                }
                fullBackupFileName = backupDBFileName;
                String message = context.getString(R.string.backup_completed, backupDBFileName);
                ToastUtils.showToastLong(message, context);
            }
        }
        catch (Exception e) {
            ToastUtils.showToastLong(context.getString(R.string.backup_failed), context);
        }
        return fullBackupFileName;
    }

    /**
     * Finds the file name inside the named backup directory and passes it to the DocumentFile
     * overload. An unresolvable directory returns with no toast.
     */
    public static void restoreDb(String backupDirectoryName, String backupFileName, Context context) {
        try {
            File backupDir = getBackupDirectory(backupDirectoryName, context);
            if(Utils.isNull(backupDir)) {
                return;
            }
            File backupFile = new File(backupDir, backupFileName);
            restoreDb(DocumentFile.fromFile(backupFile), context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     *
     * @param backupFile backup file
     * @param context context
     */
    public static void restoreDb(DocumentFile backupFile, Context context)
    {
        // Overwrites the live database file by passing the document's URI to saveFileFromUri. A
        // null argument or a document that doesn't exist returns with no toast.
        try {
            if(Utils.isNullVarArgs(backupFile, context)) {
                return;
            }
            if (!backupFile.exists()) {
                return;
            }

            File data = Environment.getDataDirectory();
            String fullDatabasePath = getFullDatabasePath(context);
            if(StringUtils.isNullOrBlank(fullDatabasePath)) {
                return;
            }
            File currentDB = context.getDatabasePath(DbSchemaHelper.DATABASE_NAME);

            FileUtils.OtherFileUtils.saveFileFromUri(context, backupFile.getUri(), currentDB.getPath());

            ToastUtils.showToastLong(R.string.restore_completed, context);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     * Does the same checks and shows the same toasts as the DocumentFile overload, but copies from
     * a plain File with file channels instead of through a URI.
     */
    @Deprecated
    public static void restoreDb(File backupFile, Context context) {
        try {
            if(Utils.isNullVarArgs(backupFile, context)) {
                return;
            }
            if (!backupFile.exists()) {
                return;
            }

            File data = Environment.getDataDirectory();
            String fullDatabasePath = getFullDatabasePath(context);
            if(StringUtils.isNullOrBlank(fullDatabasePath)) {
                return;
            }
            File currentDB = context.getDatabasePath(DbSchemaHelper.DATABASE_NAME);

            try (FileChannel src = new FileInputStream(backupFile).getChannel();
                 FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            ToastUtils.showToastLong(R.string.restore_completed, context);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     * Returns null only for a null context; otherwise it returns a path built from the package
     * name and a fixed file name. The callers in this class use it just to test that a context is
     * present.
     */
    public static String getFullDatabasePath(Context context)
    {
        if(Utils.isNull(context)) {
            return null;
        }

        return "//data//" + context.getPackageName() + "//databases//trackerDatabase.db";
    }

    /**
     * Returns the directory when it already exists or when mkdirs creates it. Returns null when
     * EnvironmentUtils gives no directory or creation fails, and callers treat that null as no
     * storage.
     */
    public static File getBackupDirectory(final String backedDirectoryName, Context context) {
        File backedDir = EnvironmentUtils.getExternalStorageDirectory(backedDirectoryName, context);
        if(Utils.isNull(backedDir)) {
            return null;
        }
        if (backedDir.exists()) {
            return backedDir;
        }
        if(backedDir.mkdirs()) {
            return backedDir;
        }
        return null;
    }

    /**
     * GEt new backup file name to prevent dups.
     * @return new file name date+time based.
     */
    private static String getNewBackupFileName()
    {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January's 0 becomes 01.
        int month = 1 + c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millisecond = c.get(Calendar.MILLISECOND);

        // %02d pads to at least two digits. For 9 h 5 min 7 s 42 ms the time part is _09050742,
        // while 123 ms gives _090507123.
        return String.valueOf(year) +
                String.format(Locale.getDefault(), "%02d", month) +
                String.format(Locale.getDefault(), "%02d", day) +
                "_" +
                String.format(Locale.getDefault(), "%02d", hour) +
                String.format(Locale.getDefault(), "%02d", minute) +
                String.format(Locale.getDefault(), "%02d", second) +
                String.format(Locale.getDefault(), "%02d", millisecond) +
                "." + BACKUP_FILE_EXTENSION;
    }

    /**
     * Gets backup file names in system's backup directory.
     *
     * @return string list of file names.
     */
    public static List<String> getBackupFileNames(final String backedDirectoryName, Context context) {
        // A null from getBackupFiles is passed on as null, while an empty list stays empty, so
        // callers can tell missing storage apart from having no backups.
        List<File> backupFiles = getBackupFiles(backedDirectoryName, context);
        if(Utils.isNull(backupFiles)) {
            return null;
        }

        List<String> backFileNames = new ArrayList<>();
        for(File backupFile: backupFiles) {
            backFileNames.add(backupFile.getName());
        }
        return backFileNames;
    }

    public static List<File> getBackupFiles(final String backedDirectoryName, Context context) {

        File backedDir = getBackupDirectory(backedDirectoryName, context);
        if(Utils.isNull(backedDir)) {
            return null;
        }
        // listFiles returns null when the path can't be read as a directory; that case is reported
        // as null rather than as an empty list.
        File[] files = backedDir.listFiles();
        if(Utils.isNull(files)) {
            return null;
        }

        List<File> backupFiles = new ArrayList<>();

        for (File file : files) {
            // Directories are skipped. Of the other entries, only those whose extension equals bak
            // are kept, in the order listFiles returns them.
            if (!file.isDirectory()) {
                String extension = FileUtils.getFileExtension(file.getName());
                if (extension.equals(BACKUP_FILE_EXTENSION)) {
                    backupFiles.add(file);
                }
            }
        }

        return backupFiles;
    }


}
