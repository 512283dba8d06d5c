/*
 * Deprecated singleton notification that keeps running totals of uploaded tracks and photos for a
 * group summary. get creates one shared instance with the first context passed. notify and
 * notifySkip add to the totals and set the text, and onClear resets both totals to zero. Because
 * isNotificationVisible returns false, both notify methods return at once and the totals stay at
 * zero.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

@Deprecated
public class GooglePhotosUploadGroupNotification extends BaseNotification {

    private static GooglePhotosUploadGroupNotification mGooglePhotosUploadGroupNotification;
    private int mTracksCount;
    private int mPhotosCount;

    /**
     * Later calls return the existing instance and ignore their context.
     */
    public static GooglePhotosUploadGroupNotification get(Context context) {
        if (mGooglePhotosUploadGroupNotification == null) {
            mGooglePhotosUploadGroupNotification = new GooglePhotosUploadGroupNotification(context);
        }
        return mGooglePhotosUploadGroupNotification;
    }

    public GooglePhotosUploadGroupNotification(Context context) {
        super(context,
                NotificationDescriptor.GOOGLE_PHOTOS_UPLOAD_GROUP,
                R.string.google_photos,
                R.string.google_photos,
                R.mipmap.ic_google_photos,
                R.mipmap.ic_cloud_upload);
    }

    /**
     * Totals accumulate across calls until onClear. For example, calls with (1, 4) and then (2, 3)
     * would display 3 tracks and 7 photos.
     */
    public void notify(int tracksUploaded, int filesUploaded) {
        if (!isNotificationVisible()) {
            return;
        }

        addTracksCount(tracksUploaded);
        addPhotosCount(filesUploaded);
        getStubNotificationBuilder()
                .setContentTitle(getContext().getResources().
                        getString(R.string.google_photos_upload_group_finished_title));
        setNotification(getContext().getResources().getString(R.string.upload_group_finished,
                getTracksCount(), getPhotosCount()));
    }

    /**
     * Adds skipped uploads to the same totals, but shows a fixed skipped text without the numbers.
     */
    public void notifySkip(int tracksUploaded, int filesUploaded) {
        if (!isNotificationVisible()) {
            return;
        }

        addTracksCount(tracksUploaded);
        addPhotosCount(filesUploaded);
        setNotification(getContext().getResources().getString(R.string.upload_group_skipped));
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected void onClear() {
        setTracksCount(0);
        setPhotosCount(0);
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return false;
    }

    private void addPhotosCount(int photosCount) {
        this.mPhotosCount += photosCount;
    }

    private void addTracksCount(int tracksCount) {
        this.mTracksCount += tracksCount;
    }

    public int getPhotosCount() {
        return mPhotosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.mPhotosCount = photosCount;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    public void setTracksCount(int tracksCount) {
        this.mTracksCount = tracksCount;
    }
}
