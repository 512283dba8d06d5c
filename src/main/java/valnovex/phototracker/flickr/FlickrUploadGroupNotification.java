/*
 * Collects track and photo totals across several uploads into one shared summary notification.
 * get() lazily creates the single instance. notify and notifySkip add to the running totals, and
 * onClear resets both to zero. Because isNotificationVisible returns false, both notify methods
 * return at their first check, so in practice the totals change only through the public setters.
 */
package valnovex.phototracker.flickr;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

@Deprecated
public class FlickrUploadGroupNotification extends BaseNotification {

    private int mPhotosCount;
    private int mTracksCount;

    /**
     * Created on the first get() call; any context passed to later calls is ignored.
     */
    private static FlickrUploadGroupNotification mFlickrUploadGroupNotification;

    public static FlickrUploadGroupNotification get(Context context) {
        if( mFlickrUploadGroupNotification == null )
            mFlickrUploadGroupNotification = new FlickrUploadGroupNotification( context );
        return mFlickrUploadGroupNotification;
    }

    /**
     * The constructor is public, so instances separate from the one returned by get() can also be
     * made.
     */
    public FlickrUploadGroupNotification(Context context) {
        super(context,
                NotificationDescriptor.FLICKR_UPLOAD_GROUP, R.string.flickr, R.string.flickr,
                R.mipmap.ic_flickr, R.mipmap.ic_cloud_upload );
    }

    public void notify(int tracksCount, int photosCount) {

        if( !isNotificationVisible() )
            return;

        // The totals accumulate across calls. For example, notify(1, 3) followed by notify(1, 2)
        // leaves 2 tracks and 5 photos, and those running totals fill the message text.
        addTracksCount( tracksCount );
        addPhotosCount( photosCount );

        getStubNotificationBuilder().setContentTitle( getContext().getResources().getString(R.string.flickr_upload_group_finished_title ) );
        setNotification( getContext().getResources().getString( R.string.upload_group_finished, getTracksCount(), getPhotosCount() ) );
    }

    public void notifySkip(int tracksCount, int photosCount) {

        if( !isNotificationVisible() )
            return;

        addTracksCount( tracksCount );
        addPhotosCount( photosCount );

        // The counts are still added on a skip, but only the skipped text is shown and the title
        // is left as it was.
        setNotification( getContext().getResources().getString( R.string.upload_group_skipped ) );
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected void onClear() {

        // Resetting both totals here makes the next batch start counting from zero.
        setTracksCount( 0 );
        setPhotosCount( 0 );
    }

    //**** regularly called ****

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return false;
    }

    //**** helpers ****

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
