/*
 * Shows the progress notification for one MailRU upload and ties it to its MailRUUploadTask, so
 * that dismissing the notification cancels the task. The progress maximum is the photo count at
 * construction. assignDismissIntent registers the task in MailRUUploadNotificationTasksHolder
 * under this notification's id, and onNotifyFinish removes that entry.
 */
package valnovex.phototracker.mailru;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class MailRUUploadNotification extends BaseNotification {

    private int mMaxProgressValue;
    MailRUUploadTask mMailRUUploadTask;

    public MailRUUploadNotification(UploadTrackPhotoSupport obj, MailRUUploadTask mailRUUploadTask, Context context) {
        super(context, new NotificationDescriptor(NotificationDescriptor.MAILRU_UPLOAD_TEMPLATE),
                R.string.mailru, R.string.mailru, R.mipmap.ic_mailru, android.R.drawable.stat_sys_upload);
        // Set once here, so photos added to the list later do not raise the maximum.
        mMaxProgressValue = obj.getPhotoFiles().size();
        mMailRUUploadTask = mailRUUploadTask;

        buildNotification();
    }

    @Override
    protected void onNotifyFinish() {
        MailRUUploadNotificationTasksHolder.get().remove(getNotificationDescriptor().getId());
    }

    @Override
    protected void assignDismissIntent() {
        int notificationId = getNotificationDescriptor().getId();
        PendingIntent pendingIntent = MailRUNotificationUploadDismissReceiver.createPendingIntent(getContext(), notificationId, mMailRUUploadTask);
        // Android fires the delete intent when the user dismisses the notification.
        getStubNotificationBuilder().setDeleteIntent(pendingIntent);
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void onClear() {

    }

    public void notify(int uploadedCount) {
        if( !isNotificationVisible() ) {
            return;
        }
        // Determinate bar: with 10 photos and an uploadedCount of 3 it shows 3 of 10, and the text
        // carries the same pair of numbers.
        getStubNotificationBuilder().setProgress(mMaxProgressValue, uploadedCount, false);
        setNotification(getContext().getResources().getString(R.string.flickr_upload_process, uploadedCount, mMaxProgressValue));
    }
}
