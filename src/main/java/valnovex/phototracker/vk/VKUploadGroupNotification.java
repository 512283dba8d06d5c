/*
 * Accumulates track and photo counts across uploads for a summary notification built on
 * BaseNotification. notify and notifySkip add to the counters and set the message text, onClear
 * resets both counters, and get hands out one shared instance. Because isNotificationVisible
 * returns false here, notify and notifySkip return before changing the counts or the notification.
 */
package valnovex.phototracker.vk;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

@Deprecated
public class VKUploadGroupNotification extends BaseNotification {

    private int mTracksCount;
    private int mPhotosCount;


    private static VKUploadGroupNotification mUploadGroupNotification;
    /**
     * Lazily creates the shared instance from the first Context passed; later contexts are
     * ignored.
     */
    public static VKUploadGroupNotification get(Context context) {
        if (mUploadGroupNotification == null)
            mUploadGroupNotification = new VKUploadGroupNotification(context);
        return mUploadGroupNotification;
    }

    public VKUploadGroupNotification(Context context) {
        super(context, NotificationDescriptor.VK_UPLOAD_GROUP,
                R.string.flickr, R.string.vk,
                R.mipmap.ic_vk, R.mipmap.ic_cloud_upload);
    }

    @Override
    protected boolean isNotificationVisible() {
        return false;
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected void onNotifyFinish() {
        // nothing to do here
    }

    @Override
    protected void onClear() {
        setTracksCount(0);
        setPhotosCount(0);
    }
    /**
     * When visible, the counts are added before the message is built, so it shows running totals:
     * from zero, notify(1, 5) then notify(2, 3) shows 3 tracks and 8 photos.
     */
    public void notify(int tracksCount, int photosCount) {
        if (! isNotificationVisible() )
            return;

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);

        // titles
        getStubNotificationBuilder().setContentTitle(getContext().getResources().getString(R.string.vk_upload_group_finished_title));

        // message
        setNotification(
                getContext().getResources()
                        .getString(R.string.upload_group_finished, getTracksCount(), getPhotosCount()));
    }

    /**
     * Unlike notify, it leaves the title unchanged and shows a fixed skipped message, while still
     * adding to the totals.
     */
    public void notifySkip(int tracksCount, int photosCount) {
        if (! isNotificationVisible() )
            return;

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);

        // message
        setNotification(
                getContext().getResources()
                        .getString(R.string.upload_group_skipped));
    }

    private void addPhotosCount(int photosCount) {
        mPhotosCount += photosCount;
    }

    private void addTracksCount(int tracksCount) {
        mTracksCount += tracksCount;
    }

    public int getPhotosCount() {
        return mPhotosCount;
    }

    public void setPhotosCount(int photosCount) {
        mPhotosCount = photosCount;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    public void setTracksCount(int tracksCount) {
        mTracksCount = tracksCount;
    }
}
