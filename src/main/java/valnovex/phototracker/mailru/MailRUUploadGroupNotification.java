/*
 * Keeps one shared notification that sums tracks and photos across finished or skipped MailRU
 * uploads and shows the totals in one message. get creates the instance on first use with the
 * context it is given and ignores later contexts. notify and notifySkip add to the counters, which
 * keep growing until onClear sets them to zero. Because isNotificationVisible returns false, both
 * methods return before touching the counters or the notification.
 */
package valnovex.phototracker.mailru;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

@Deprecated
public class MailRUUploadGroupNotification extends BaseNotification {

    private static MailRUUploadGroupNotification mUploadGroupNotification;

    public static MailRUUploadGroupNotification get(Context context) {
        if(mUploadGroupNotification == null) {
            mUploadGroupNotification = new MailRUUploadGroupNotification(context);
        }
        return mUploadGroupNotification;
    }

    private int mPhotosCount;
    private int mTracksCount;

    public MailRUUploadGroupNotification(Context context) {
        super(context, NotificationDescriptor.MAILRU_UPLOAD_GROUP,
                R.string.mailru,
                R.string.mailru,
                R.mipmap.ic_mailru,
                R.mipmap.ic_cloud_upload);
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    public void notify(int tracksCount, int photosCount) {
        if( !isNotificationVisible() ) {
            return;
        }
        addTracksCount(tracksCount);
        addPhotosCount(photosCount);
        getStubNotificationBuilder()
                .setContentTitle(getContext().getResources().getString(R.string.mailru_upload_group_finished_title));
        // If visible, the totals build up across calls: after notify(1, 4) and notify(1, 3) the
        // text is built from 2 tracks and 7 photos.
        setNotification(getContext().getResources().getString(R.string.upload_group_finished,
                getTracksCount(),
                getPhotosCount()));
    }

    public void notifySkip(int tracksCount, int photosCount) {
        if( !isNotificationVisible() ) {
            return;
        }
        addTracksCount(tracksCount);
        addPhotosCount(photosCount);
        // Unlike notify, this keeps the existing title and shows a fixed skipped text with no
        // totals.
        setNotification(getContext().getResources().getString(R.string.upload_group_skipped));
    }

    @Override
    protected boolean isNotificationVisible() {
        return false;
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected void onClear() {
        setTracksCount(0);
        setPhotosCount(0);
    }

    private void addPhotosCount(int photosCount) {
        // Plain int addition, so the counts only grow until onClear.
        mPhotosCount = mPhotosCount + photosCount;
    }

    private void addTracksCount(int tracksCount) {
        mTracksCount = mTracksCount + tracksCount;
    }

    public int getPhotosCount() {
        return mPhotosCount;
    }

    public void setPhotosCount(int mPhotosCount) {
        this.mPhotosCount = mPhotosCount;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    public void setTracksCount(int mTracksCount) {
        this.mTracksCount = mTracksCount;
    }
}
