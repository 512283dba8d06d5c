/*
 * Uploads the photos of one track or POI to MailRU, retrying each photo and saving the updated
 * photo list to the local database. It reports progress through MailRUUploadNotification.
 * setClientId must supply the session key before the task runs, because doInBackground hands it to
 * MailRU as the session. Failures leave a text in mErrorDescription; onPostExecute turns a
 * non-blank text into onFailed and anything else into onCompleted. isCancelled is checked before
 * each attempt and after each failure, and in either case the notification is cleared and the task
 * returns.
 */
package valnovex.phototracker.mailru;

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
import valnovex.phototracker.flickr.FlickrUploadGroupNotification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MailRUUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = MailRUUploadTask.class.getSimpleName();

    /**
     * Each photo gets at most 8 tries, and the eighth failure stops the whole task.
     */
    private final static int UPLOAD_ATTEMPTS_COUNT = 8;
    /**
     * Milliseconds to wait between tries, used only while there is no connection.
     */
    private final static int UPLOAD_ATTEMPT_WAIT_INTERVAL = 15000;

    private UploadTrackPhotoSupport mObj;
    private SyncUploadTask.OnFinished mCallback;
    private String mErrorDescription;
    private MailRUUploadNotification mMailRUUploadNotification;
    private Context mContext;
    /**
     * Session key from MailRUAuthTokenTask; null until setClientId is called.
     */
    private String mClientId;

    public MailRUUploadTask(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        mObj = obj;
        mClientId = null;
        mContext = context;
        mCallback = callback;
        mMailRUUploadNotification = new MailRUUploadNotification(mObj, this, mContext);
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mMailRUUploadNotification.notify(0);
    }

    /**
     * Example: three photos, one without a MailRU id, with force upload off, gives true. All three
     * with ids gives false. An empty list gives false even with force upload on.
     */
    private boolean hasPhotosToUpload() {
        if( mObj.getPhotoFiles().isEmpty() ) {
            return false;
        }
        else if( Settings.get(mContext).isPhotoForceUpload() ) {
            return true;
        }
        else {
            for (TrackPhoto photo : mObj.getPhotoFiles()) {
                if( StringUtils.isNullOrBlank(photo.getMailRUPhotoid()) ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {

        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if( Utils.isNull(currentUser) ) {
            // With no current user the task returns without clearing the progress notification or
            // setting an error text.
            return null;
        }

        // Without a refresh token nothing is sent, and the group notification counts this as one
        // skipped track with all its photos.
        if( StringUtils.isNullOrBlank(currentUser.getMailRURefreshToken()) ) {
            mMailRUUploadNotification.clear();
            MailRUUploadGroupNotification.get(mContext).notifySkip(1, mObj.getPhotoFiles().size());
            return null;
        }
        // Nothing left to upload counts as a finished upload of one track in the group
        // notification.
        if( !hasPhotosToUpload() ) {
            mMailRUUploadNotification.clear();
            MailRUUploadGroupNotification.get(mContext).notify(1, mObj.getPhotoFiles().size());
            return null;
        }
        // Only objects whose active flag is 1 are uploaded; others end with no group notification.
        if( mObj.getActive() != 1 ) {
            mMailRUUploadNotification.clear();
            return null;
        }

        MailRU mailru = new MailRU(mContext);
        mailru.setSessionKey(mClientId);
        mailru.setUid(currentUser.getMailRUUid());
        try {
            // The album is looked up, and created if missing, before any photo goes up. Any
            // exception here stops the task with an error notification, and onPostExecute then
            // reports onFailed.
            if( !mailru.existsAlbum(mObj) ) {
                mailru.createAlbum(mObj);
            }
        }
        catch(Exception ex) {
            setErrorDescription(ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
            ErrorNotification.get(mContext).notify(getErrorDescription(), "Can not create Album");
            return null;
        }

        // Clears the error text, so a run that gets this far counts as success unless a photo
        // finally fails.
        setErrorDescription(StringUtils.EMPTY_STRING);

        // upload
        int progressIndex = 0;
        for (TrackPhoto photo : mObj.getPhotoFiles()) {

            // Photos that already have a MailRU id are skipped unless force upload is on, but they
            // still advance the progress.
            if (Settings.get(mContext).isPhotoForceUpload() || (StringUtils.isNullOrBlank(photo.getMailRUPhotoid()))) {

                int index = 0;
                // Retry trace: each failure raises index. At the eighth failure index reaches 8
                // and the task gives up; before that the loop tries the same photo again.
                while ((index < UPLOAD_ATTEMPTS_COUNT)) {
                    try {
                        if (isCancelled()) {
                            mMailRUUploadNotification.clear();
                            return null;
                        }
                        mailru.upload(mObj, photo);

                        // The stored track or POI gets the current photo list after every
                        // successful upload, so photos done before a later failure stay saved.
                        // the photo is already uploaded, so a failure here does not lead to another upload attempt
                        try {
                            if (mObj instanceof Track) {
                                Track track = TrackDbHelper.get(mContext).getTrack(mObj.getUUID());
                                track.setPhotoFiles(mObj.getPhotoFiles());
                                TrackDbHelper.get(mContext).update(track);
                            } else if (mObj instanceof POI) {
                                POI poi = POIDbHelper.get(mContext).getPOIById(mObj.getUUID());
                                poi.setPhotoFiles(mObj.getPhotoFiles());
                                POIDbHelper.get(mContext).update(poi);
                            }
                        } catch (Exception dbEx) {
                            Log.e(TAG, "Local database update failed after photo upload", dbEx);
                        }
                        break;
                    } catch (Exception ex) {
                        if (isCancelled()) {
                            mMailRUUploadNotification.clear();
                            return null;
                        }
                        index++;
                        if (index >= UPLOAD_ATTEMPTS_COUNT) {
                            mMailRUUploadNotification.clear();
                            // With no connection the error text is the no-connection message;
                            // otherwise it is the exception message plus the stack trace.
                            setErrorDescription(!ConnectivityStatus.isConnected(mContext)
                                    ? mContext.getResources().getString(R.string.no_connection)
                                    : (ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace())));
                            ErrorNotification.get(mContext).notify(getErrorDescription(),
                                    mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                            return null;
                        }
                        // Waits up to 15 seconds only when offline; while connected, the next try
                        // follows at once. Nothing in this class notifies this monitor, so the
                        // wait ends on timeout or interrupt, and an interrupt just moves on to the
                        // next try.
                        if (!ConnectivityStatus.isConnected(mContext)) {
                            try {
                                synchronized (this) {
                                    this.wait(UPLOAD_ATTEMPT_WAIT_INTERVAL);
                                }
                            } catch (InterruptedException iex) {
                            }
                        }
                    }
                }
            }
            // Example: five photos, two already uploaded and force off, give three uploads, yet
            // the progress still goes 1 to 5.
            progressIndex++;
            mMailRUUploadNotification.notify(progressIndex);
        }
        mMailRUUploadNotification.notifyFinish();

        // Reaching here means every photo was either skipped or uploaded, so the group
        // notification counts the full list.
        MailRUUploadGroupNotification.get(mContext).notify(1, mObj.getPhotoFiles().size());
        return null;
    }

    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    @Override
    protected void onPostExecute() {
        if( Utils.isNull(mCallback) ) {
            return;
        }
        // A blank error text, as set after album creation, means success.
        if( isErrorHappened() ) {
            mCallback.onFailed(getErrorDescription());
        }
        else {
            mCallback.onCompleted(mObj);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String errorDescription) {
        this.mErrorDescription = errorDescription;
    }

}
