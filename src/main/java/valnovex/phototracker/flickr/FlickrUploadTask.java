/*
 * Uploads the photos of one track or POI to Flickr in the background and writes the updated photo
 * list back to the local database. Before uploading, it checks the current user, the Flickr token,
 * pending photos and the active flag. Each qualifying check that fails ends the work early with a
 * group-notification report or a cleared notification. Each pending photo gets up to
 * FLICKR_UPLOAD_ATTEMPS_COUNT tries, and progress goes to the per-task notification. onPostExecute
 * then calls the callback's onFailed only if an error text was recorded, and onCompleted
 * otherwise.
 */
package valnovex.phototracker.flickr;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class FlickrUploadTask extends AsyncTaskRunner<Void> {

    private final static String     TAG                                     = FlickrUploadTask.class.getSimpleName();

    private String                  mErrorDescription;
    private UploadTrackPhotoSupport mObj;
    private Context                 mContext;
    private SyncUploadTask.OnFinished mCallback;

    private FlickrUploadNotification      mFlickrUploadNotification;

    /**
     * Offline, one photo can take 8 attempts with 7 waits of 15000 ms between them, which is about
     * 105 seconds before giving up.
     */
    private static final int        FLICKR_UPLOAD_ATTEMPS_COUNT             = 8;
    private static final int        FLICKR_UPLOAD_ATTEMPT_WAIT_INTERVAL     = 15000; // msec

    public FlickrUploadTask( UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback ) {
        mObj = obj;
        mContext = context;
        mCallback = callback;
        // The notification receives this task, so its dismiss intent can refer back to the running
        // upload.
        mFlickrUploadNotification = new FlickrUploadNotification( mObj, this, mContext );
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows an initial 0 of N progress before the background work starts.
        mFlickrUploadNotification.notify( 0 );
    }

    private boolean hasPhotosToUpload() {

        // An empty list never needs an upload, even when force upload is on.
        boolean isEmptyPhotoList = mObj.getPhotoFiles().isEmpty();
        if( isEmptyPhotoList )
            return false;

        // Force upload counts every photo as pending, even ones that already have a Flickr id.
        if( Settings.get( mContext ).isPhotoForceUpload() )
            return true;

        for( TrackPhoto photo : mObj.getPhotoFiles() ) {
            if( Utils.isNull( photo.getFlickrPhotoid() ) ) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Every early return below leaves mErrorDescription null, so onPostExecute reports
        // onCompleted for these cases.
        User currentUser = CurrentUser.get( mContext ).getCurrentUser();
        if( Utils.isNull( currentUser ) )
            return null;

        // user does not have Flickr granted authority
        if (StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken())) {
            mFlickrUploadNotification.clear();
            // Counts this object as one skipped track with all of its photos.
            FlickrUploadGroupNotification.get( mContext ).notifySkip( 1, mObj.getPhotoFiles().size() );
            return null;
        }

        boolean hasPhotosToUpload = hasPhotosToUpload();
        if( !hasPhotosToUpload ) {
            mFlickrUploadNotification.clear();
            FlickrUploadGroupNotification.get( mContext ).notify( 1, mObj.getPhotoFiles().size() );
            return null;
        }

        // Checked after hasPhotosToUpload, so an inactive object that has nothing pending still
        // reports to the group notification, while an inactive one with pending photos only clears
        // its own notification.
        if( mObj.getActive() != 1 ) {
            // nothing to upload for this object, it is not active
            mFlickrUploadNotification.clear();
            return null;
        }

        Flickr flickr = new Flickr( mContext );
        flickr.setOauth_token( currentUser.getFlickrAccessToken() );
        flickr.setOauth_token_secret( currentUser.getFlickrAccessTokenSecret() );

        // push photos to Flickr service
        int photoProcessed = 0;
        // Reset to empty so isErrorHappened stays false unless the final attempt for some photo
        // fails.
        mErrorDescription = StringUtils.EMPTY_STRING;
        for( TrackPhoto photo : mObj.getPhotoFiles() ) {

            // This is the same pending rule as hasPhotosToUpload. Photos that fail it are not
            // uploaded but are still counted toward progress below.
            if( Settings.get( mContext ).isPhotoForceUpload() || Utils.isNull( photo.getFlickrPhotoid() ) ) {

                for (int i = 0; i < FLICKR_UPLOAD_ATTEMPS_COUNT; i++) {

                    try {
                        // Cancellation is checked before each attempt, so a cancelled task stops
                        // without reporting an error.
                        if( isCancelled() ) {
                            mFlickrUploadNotification.clear();
                            return null;
                        }

                        flickr.upload( photo );

                        // update local DB; the photo is already on Flickr, so a failure here
                        // does not lead to another upload attempt
                        try {
                            if( mObj instanceof Track ) {
                                Track track = TrackDbHelper.get( mContext ).getTrack( mObj.getUUID());
                                // The stored record's photo list is replaced with this object's
                                // in-memory list, so whatever the upload changed on the photo
                                // objects is persisted.
                                track.setPhotoFiles( mObj.getPhotoFiles() );
                                TrackDbHelper.get( mContext ).update( track );
                            }
                            else if ( mObj instanceof POI ) {
                                POI poi = POIDbHelper.get( mContext ).getPOIById( mObj.getUUID());
                                poi.setPhotoFiles( mObj.getPhotoFiles() );
                                POIDbHelper.get( mContext ).update( poi );
                            }
                        } catch (Exception dbEx) {
                            Log.e( TAG, "Local database update failed after photo upload", dbEx );
                        }
                        // Leaves the retry loop after a successful upload, whether or not the
                        // database write succeeded.
                        break;

                    } catch (Exception ex) {

                        // Checked again here, so a failure caused by cancellation is not reported
                        // as an upload error.
                        if( isCancelled() ) {
                            mFlickrUploadNotification.clear();
                            return null;
                        }

                        // if it's a last attempt then close notification and force interrupt
                        if (i + 1 >= FLICKR_UPLOAD_ATTEMPS_COUNT) {
                            mFlickrUploadNotification.clear();
                            setErrorDescription(!ConnectivityStatus.isConnected( mContext )
                                    ? mContext.getResources().getString(R.string.no_connection)
                                    : ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
                            ErrorNotification.get(mContext).notify(
                                    getErrorDescription(),
                                    mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                            return null;
                        } else {
                            // When connected, the next attempt starts immediately; the pause
                            // applies only while offline.
                            if (!ConnectivityStatus.isConnected( mContext )) {
                                // no connection - wait a while before the next attempt
                                try {
                                    // Owning the monitor is required by Object.wait. A notify on
                                    // this task or an interrupt ends the 15 second pause early.
                                    synchronized (this) {
                                        this.wait( FLICKR_UPLOAD_ATTEMPT_WAIT_INTERVAL );
                                    }
                                } catch (InterruptedException wex) {
                                    // breaks by notify();
                                }
                            }
                        }
                    }
                }
            }
            // Counts every photo, uploaded or skipped, so with 5 photos of which 2 already have
            // ids the bar still ends at 5 of 5.
            photoProcessed++;
            mFlickrUploadNotification.notify( photoProcessed );
        }
        // Finishing the notification also removes its entry from
        // FlickrUploadNotificationTasksHolder.
        mFlickrUploadNotification.notifyFinish();
        FlickrUploadGroupNotification.get( mContext ).notify( 1, mObj.getPhotoFiles().size() );

        return null;
    }

    private boolean isErrorHappened() {
        // Both null, from the early returns, and empty, after a full loop, count as no error.
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    @Override
    protected void onPostExecute() {

        if (Utils.isNull(mCallback)) return;

        if (isErrorHappened()) {
            mCallback.onFailed(getErrorDescription());
        } else {
            mCallback.onCompleted( mObj );
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    //**** Setters/Getters ****

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String mErrorDescription) {
        this.mErrorDescription = mErrorDescription;
    }

}
