/*
 * Progress notification for one Google Photos upload task. The maximum is the object's photo
 * count, fixed at construction, and notify sets a determinate bar with a progress-of-maximum text.
 * Dismissing it fires an intent that cancels the task through the shared tasks holder, and
 * finishing removes that holder entry.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class GooglePhotosUploadNotification extends BaseNotification {


    private int mMaxProgressValue;
    GooglePhotosUploadTask mUploadTask;

    public GooglePhotosUploadNotification(UploadTrackPhotoSupport obj,
                                          GooglePhotosUploadTask uploadTask,
                                          Context context) {
        super(context,
                new NotificationDescriptor(NotificationDescriptor.GOOGLE_PHOTOS_UPLOAD_TEMPLATE),
                R.string.google_photos,
                R.string.google_photos,
                R.mipmap.ic_google_photos,
                android.R.drawable.stat_sys_upload);
        // Photos added to the object after construction do not raise the maximum.
        this.mMaxProgressValue = obj.getPhotoFiles().size();
        this.mUploadTask = uploadTask;
        buildNotification();
    }

    @Override
    protected void onNotifyFinish() {
        // Removing the entry drops the holder's reference to the finished task, so a later dismiss
        // finds nothing to cancel.
        GooglePhotosUploadNotificationTasksHolder.get().remove(getNotificationDescriptor().getId());
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected void onClear() {
        // Clearing is handled as finishing, so the holder entry is also removed on clear.
        notifyFinish();
    }

    @Override
    protected void assignDismissIntent() {
        // mUploadTask must already be set when this runs, or the holder would store null under
        // this id.
        getStubNotificationBuilder().setDeleteIntent(
                GooglePhotosNotificationUploadDismissReceiver.createPendingIntent(getContext(),
                        getNotificationDescriptor().getId(), mUploadTask));
    }

    public void notify(int progress) {
        if (!isNotificationVisible()) {
            return;
        }
        getStubNotificationBuilder().setProgress(this.mMaxProgressValue, progress, false);
        setNotification(getContext().getResources()
                .getString(R.string.flickr_upload_process, progress, this.mMaxProgressValue));
    }


}
