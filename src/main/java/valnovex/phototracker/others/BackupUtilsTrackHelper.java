/*
 * Backs up, restores and clears the database backups kept in the "Travel tracker" backup folder,
 * driven by user dialogs. backupDb closes the operation database, writes a backup through
 * BackupUtils, and offers the new file to other apps through a share intent carrying a
 * FileProvider URI. restoreDb shows a single-choice list of stored backups plus a Browse button
 * that opens the document picker instead. Picking an entry leads to restoreDbStage2, which asks
 * for confirmation, closes the database, restores the file, runs the callback and refreshes
 * widgets. clearBackupFiles empties the backup folder after confirmation.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.widget.WidgetHelper;

public class BackupUtilsTrackHelper {
    /**
     * Both context and activity must be non-null and storage permission must be granted; otherwise
     * the method returns without any message.
     */
    public static void backupDb(Context context, Activity activity) {
        if( Utils.isNull( context ) || Utils.isNull( activity ) )
            return;
        if( !PermissionsHelper.checkStoragePermissions( activity ) )
            return;
        String folderName = "Travel tracker";
        // The operation database is closed before BackupUtils copies it, so the copy is not taken
        // while this helper's connection is open.
        DbSchemaHelper.get(context).closeOperationDatabase();
        String backupFileName = BackupUtils.backupDb(folderName, context);
        // A null or blank name means no backup file was produced, so no share is offered.
        if( !StringUtils.isNullOrBlank( backupFileName ) ) {
            File backupDirectory = BackupUtils.getBackupDirectory( folderName, context );
            File backupFile = new File(backupDirectory, backupFileName);
            if( backupFile.exists() ) {
                // The authority is the package name plus ".valnovex.phototracker.provider". It
                // must match a FileProvider registered for the app, and the file must sit under
                // one of that provider's paths, or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(
                        context
                        , context.getApplicationContext().getPackageName() + ".valnovex.phototracker.provider"
                        , backupFile );

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.backup_send_title));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("*/*");
                activity.startActivity(intent);
            }
        }
    }

    /**
     * The callback fires only after a listed backup is confirmed and restored. Choosing Browse
     * hands off to the document picker, whose result reaches the activity's onActivityResult with
     * REQUEST_BROWSE_ACTION and never this callback.
     */
    public static void restoreDb( Context context, Activity activity, OnCallback callback ) {
        if( Utils.isNull( context ) || Utils.isNull( activity ) )
            return;
        if( !PermissionsHelper.checkStoragePermissions( activity ) )
            return;
        String folderName = "Travel tracker";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon( R.mipmap.ic_cloud_download );
        builder.setTitle(R.string.restore_select_title);
        builder.setNeutralButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        builder.setPositiveButton(R.string.browse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        // The picker accepts any MIME type and allows several files to be
                        // selected.
                        AttachmentsHelper.browseAllFiles(activity, AttachmentsHelper.REQUEST_BROWSE_ACTION, true);
                    }
                });
        List<String> backupList = BackupUtils.getBackupFileNames(folderName, context);
        // Sorting happens before the items array is built, so each dialog position matches the
        // same index in backupList used by the click handler.
        ListUtils.sortStringList(backupList, false);
        // Starts as an empty array, so the dialog still shows with only its buttons when
        // getBackupFileNames returns null.
        String items[] = {};
        if( !Utils.isNull(backupList) )
            items = backupList.toArray(new String[0]);

        // -1 preselects nothing; the clicked item index is used directly as an index into
        // backupList.
        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,  int item) {
                        // The list dialog is dismissed only inside the completion callback. If the
                        // user cancels the confirmation, the list stays open for another choice.
                        restoreDbStage2(backupList.get(item), context, new OnCallback() {
                            @Override
                            public void OnCompleted() {
                                if( !Utils.isNull( callback ) )
                                    callback.OnCompleted();
                                dialog.dismiss();
                            }
                        });
                    }
                });
        builder.create().show();
    }

    public static void restoreDbStage2(String backupFileName, final Context context, final OnCallback callback) {
        // Nothing changes unless OK is pressed; the confirmation message shows backupFileName
        // through a format argument.
        MessageUtils.showMessageBox(
                context.getString(R.string.menu_restore_db), context.getString(R.string.restore_confirm_message, backupFileName), context.getString(R.string.restore_confirm_ok), context.getString(android.R.string.cancel),
                R.mipmap.ic_exclamation, context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String outParameter) {
                        String folderName = "Travel tracker";
                        // As in backupDb, the operation database is closed before BackupUtils
                        // replaces its file.
                        DbSchemaHelper.get(context).closeOperationDatabase();
                        BackupUtils.restoreDb(folderName, backupFileName, context);
                        // The caller's callback runs right after restoreDb returns and before
                        // widgets are forced to update.
                        if (!Utils.isNull(callback))
                            callback.OnCompleted();

                        // Forces every widget to redraw so it shows data from the restored
                        // database.
                        WidgetHelper.forceUpdateAllWidgets(context);
                    }

                    @Override
                    public void onCancelPressed() {
                        // do nothing
                    }
                });
    }


    /**
     * Unlike backup and restore, this needs only a context and performs no permission check. The
     * folder is emptied only when OK is pressed, and a long toast follows.
     */
    public static void clearBackupFiles(final Context context) {
        if( Utils.isNull( context ) )
            return;

        MessageUtils.showMessageBox(R.string.clear_backup_files_dialog_title, R.string.clear_backup_files_dialog_message, R.string.clear_backup_files_dialog_ok, android.R.string.cancel,
                R.mipmap.ic_clear_backups, context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String outParameter) {
                        String folderName = "Travel tracker";
                        FileUtils.clearDirectory( BackupUtils.getBackupDirectory(folderName, context) );
                        Toast.makeText(context, context.getString(R.string.clear_backup_files_completed), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCancelPressed() {
                        // do nothing
                    }
                });
    }

    /**
     * Signals that a confirmed restore has finished. restoreDb wraps the caller's instance in one
     * of these so it can also dismiss its list dialog.
     */
    public interface OnCallback {
        void OnCompleted();
    }

}
