/*
 * Shows the progress of one VK photo upload as a notification whose maximum is the photo count of
 * the uploaded object, read once when it is constructed. The upload helper calls
 * notify(photoIndex) after each photo to move the bar and set the "index of max" text. Dismissing
 * the notification goes through a pending intent that carries the helper and the notification id.
 * When the notification finishes, the entry under its descriptor id is dropped from the shared
 * tasks holder.
 */
package valnovex.phototracker.vk;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class VKUploadNotification extends BaseNotification {

    VKUploadPhotosHelper mUploadTask;
    private int mMaxProgressValue;

    public VKUploadNotification(UploadTrackPhotoSupport obj, VKUploadPhotosHelper uploadTask, Context context) {
        super(context,
                new NotificationDescriptor(NotificationDescriptor.MAILRU_UPLOAD_TEMPLATE),
                R.string.vk,
                R.string.vk,
                R.mipmap.ic_vk,
                android.R.drawable.stat_sys_upload
        );
        // The total is taken from the list once, so photos added to or removed from the object
        // later do not change the bar's maximum.
        mMaxProgressValue = obj.getPhotoFiles().size();
        mUploadTask = uploadTask;
        // Called last, after mUploadTask and the maximum are assigned, so any overridden hook it
        // reaches already sees them.
        buildNotification();
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected void onNotifyFinish() {
        // Drops the helper registered under this notification's id, so the holder releases it once
        // the upload is over.
        VKUploadNotificationTasksHolder.get().remove(getNotificationDescriptor().getId());
    }

    @Override
    protected void onClear() {
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void assignDismissIntent() {
        getStubNotificationBuilder().setDeleteIntent(
                VKNotificationUploadDismissReceiver.createPendingIntent(
                        getContext(),
                        getNotificationDescriptor().getId(),
                        mUploadTask
                )
        );
    }

    /**
     * For photo 3 of 5, the bar is set to 3 out of 5 (determinate), and the text resource is
     * formatted with 3 and 5.
     */
    public void notify(int photoIndex) {
        if (!isNotificationVisible())
            return;

        getStubNotificationBuilder().setProgress(mMaxProgressValue, photoIndex, false);
        String contentText = getContext().getResources().getString(
                R.string.flickr_upload_process,
                photoIndex,
                mMaxProgressValue
        );
        setNotification(contentText);
    }

}
