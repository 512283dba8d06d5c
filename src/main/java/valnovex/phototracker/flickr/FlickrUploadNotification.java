/*
 * Shows one notification per upload task, with a progress bar sized to the number of photos in the
 * object being uploaded. The upload task calls notify with a processed count after each photo. The
 * dismiss action is built from this notification's descriptor id together with the task. When the
 * notification finishes, its id is removed from FlickrUploadNotificationTasksHolder.
 */
package valnovex.phototracker.flickr;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class FlickrUploadNotification extends BaseNotification {

    private int             mMaxProgressValue;

    FlickrUploadTask        mFlickrUploadTask;

    public FlickrUploadNotification(
            UploadTrackPhotoSupport obj,
            FlickrUploadTask flickrUploadTask,
            Context context ) {

        super(context,
                new NotificationDescriptor( NotificationDescriptor.FLICKR_UPLOAD_TEMPLATE ),
                R.string.flickr, R.string.flickr,
                R.mipmap.ic_flickr, android.R.drawable.stat_sys_upload );

        // The progress maximum is fixed at construction. It counts every photo, including ones
        // that will be skipped because they already have a Flickr id.
        mMaxProgressValue = obj.getPhotoFiles().size();

        mFlickrUploadTask = flickrUploadTask;

        // Both fields are assigned before the build, so the build, and any override it calls, sees
        // the final maximum and task instead of default values.
        buildNotification();
    }

    @Override
    protected void onNotifyFinish() {
        // Removing the id drops the holder's reference to the finished task.
        FlickrUploadNotificationTasksHolder.get().remove( getNotificationDescriptor().getId() );
    }

    @Override
    protected void onClear() {
    }

    //**** regularly called ****

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void assignDismissIntent() {

        getStubNotificationBuilder().setDeleteIntent(
                FlickrNotificationUploadDismissReceiver.createPendingIntent(
                getContext(),
                getNotificationDescriptor().getId(),
                mFlickrUploadTask ) );
    }

    // *****

    public void notify(int flickrTasksCount) {

        if( !isNotificationVisible() )
            return;

        // With 5 photos, notify(3) shows a bar at 3 of 5 and a message formatted with 3 and 5; the
        // bar is determinate because the last argument is false.
        getStubNotificationBuilder().setProgress( mMaxProgressValue, flickrTasksCount, false);
        setNotification(getContext().getResources().getString(R.string.flickr_upload_process, flickrTasksCount, mMaxProgressValue ) );
    }
}
