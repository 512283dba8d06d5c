/*
 * Uploads the photos of one track or POI to a Google Photos album in the background, shows
 * per-photo progress in a notification and reports the outcome to a SyncUploadTask callback.
 * doInBackground first checks that a refresh token exists, that some photo needs uploading and
 * that the object is active. It then fetches an access token and finds, creates and shares the
 * album. Each pending photo gets up to eight upload attempts, after which its share token is
 * stored and the owning track or POI row is rewritten. The error description set along the way
 * decides whether onPostExecute calls onFailed or onCompleted.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;
import android.util.Log;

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
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = GooglePhotosUploadTask.class.getSimpleName();

    /**
     * Each photo gets at most 8 attempts. The last failure ends the whole run, and later photos
     * are not processed.
     */
    private static final int UPLOAD_ATTEMPTS_COUNT = 8;
    /**
     * Milliseconds to wait between attempts, used only while there is no connectivity. With a
     * connection, the next attempt starts at once.
     */
    private static final int UPLOAD_ATTEMPT_WAIT_INTERVAL = 15000;


    /**
     * Null until a failure sets it or the loop resets it to empty. onPostExecute treats any
     * non-blank value as failure.
     */
    private String mErrorDescription;
    private UploadTrackPhotoSupport mObj;
    private Context mContext;
    private GooglePhotosUploadNotification mUploadNotification;
    private SyncUploadTask.OnFinished mCallback;

    public GooglePhotosUploadTask(UploadTrackPhotoSupport obj, Context context,
                                  SyncUploadTask.OnFinished callback) {
        mObj = obj;
        mContext = context;
        mCallback = callback;
        // The notification keeps a reference back to this task, so its dismiss intent can cancel
        // the upload.
        mUploadNotification = new GooglePhotosUploadNotification(mObj, this, mContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The initial 0 progress is shown only when something will actually be sent, using the
        // same test that doInBackground repeats.
        if (hasPhotosToUpload()) {
            mUploadNotification.notify(0);
        }
    }

    /**
     * An empty list gives false. With force upload every photo counts; otherwise a photo is
     * pending only while its Google Photos id is null or blank. For example, ids "a" and ""
     * without force upload return true at the second photo.
     */
    private boolean hasPhotosToUpload() {
        if (mObj.getPhotoFiles().isEmpty()) {
            return false;
        } else {
            if (Settings.get(mContext).isPhotoForceUpload()) {
                return true;
            }
            for (TrackPhoto photo : mObj.getPhotoFiles()) {
                if (StringUtils.isNullOrBlank(photo.getGooglePhotosPhotoid())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Uploading needs a logged-in user with a non-blank refresh token. A null user or a blank
        // token both leave the flag true.
        boolean doNotUploadGooglePhotos = true;
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (!Utils.isNull(currentUser)) {
            if (!StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser))) {
                doNotUploadGooglePhotos = false;
            }
        }
        if (doNotUploadGooglePhotos) {
            mUploadNotification.notifyFinish();
            return null;
        }
        // Each skip path finishes the notification but sets no error, so onPostExecute reports
        // onCompleted for it.
        if (!hasPhotosToUpload()) {
            mUploadNotification.notifyFinish();
            return null;
        }

        // Only objects whose active value is exactly 1 are uploaded.
        if (mObj.getActive() != 1) {
            mUploadNotification.notifyFinish();
            return null;
        }

        GooglePhotos googlePhotos = new GooglePhotos(mContext);
        googlePhotos.setRefreshToken(UserHelper.getGooglePhotosRefreshToken(currentUser));
        // Without an access token no later API call can work, so the run stops here and leaves an
        // error for onPostExecute.
        if (!googlePhotos.getRemoteAccessToken()) {
            setErrorDescription("Can not get access token from Google");
            ErrorNotification.get(mContext).notify(getErrorDescription(), "Can not get access token from Google");
            mUploadNotification.notifyFinish();
            return null;
        }

        GooglePhotosAlbum album = null;
        String albumId = null;
        String shareToken = null;

        try {
            // An existing album for this object is reused, and one is created only when none is
            // found. A missing share token triggers sharing. Any failure, including the explicit
            // throws below, lands in the catch, where ex.toString() prefixes the exception class
            // name to the message.
            album = googlePhotos.getAlbum(mObj);
            if (Utils.isNull(album)) {
                album = googlePhotos.createAlbum(mObj);
            }
            if (!Utils.isNull(album)) {
                albumId = album.getId();
                if (StringUtils.isNullOrBlank(albumId)) {
                    throw new Exception("Can not create Google Photos album. Album id is empty. Re login into Google Photos and try again");
                }
                if (Utils.isNull(album.getShareInfo()) || Utils.isNull(album.getShareInfo().getShareToken())) {
                    shareToken = googlePhotos.shareAlbum(albumId);
                } else {
                    shareToken = album.getShareInfo().getShareToken();
                }
                if (StringUtils.isNullOrBlank(shareToken)) {
                    throw new Exception("Can not share Google Photos album. Re login into Google Photos and try again");
                }
            } else {
                throw new Exception("Can not create Google Photos album. Re login into Google Photos and try again");
            }
        } catch (Exception ex) {
            mUploadNotification.clear();
            setErrorDescription(ex.toString());
            ErrorNotification.get(mContext).notify(getErrorDescription(), "Can not read or create Album");
            return null;
        }

        // Clears the error, so a run that reaches the loop reports success unless a later upload
        // uses up its attempts.
        mErrorDescription = StringUtils.EMPTY_STRING;
        // Counts every photo visited, whether uploaded or skipped. With 3 photos where the second
        // already has an id, the notification shows 1, 2, 3 against a maximum of 3.
        int progress = 0;
        for (TrackPhoto photo : mObj.getPhotoFiles()) {
            // Same pending test as hasPhotosToUpload. Force upload re-sends photos that already
            // have an id.
            if (      Settings.get(mContext).isPhotoForceUpload()
                    ||StringUtils.isNullOrBlank(photo.getGooglePhotosPhotoid())) {
                for (int i = 0; i < UPLOAD_ATTEMPTS_COUNT; i++) {
                    try {
                        // Checked before each attempt, so a dismissed notification stops the run
                        // between photos and between attempts. Cancellation clears the
                        // notification and sets no error.
                        if (isCancelled()) {
                            mUploadNotification.clear();
                            return null;
                        }
                        googlePhotos.upload(photo, albumId);
                        // The share token is set on the in-memory photo inside mObj, whose photo
                        // list is written back below.
                        photo.setGooglePhotosShareToken(shareToken);
                        // the photo is already uploaded, so a failure here does not lead to another upload attempt
                        try {
                            // The stored row is reloaded by UUID and given mObj's photo list, so
                            // each uploaded photo is saved at once and survives a later failure. A
                            // missing row throws, and the exception is only logged.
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
                        // Leaves the retry loop after the first successful upload.
                        break;
                    }
                    catch (Exception ex) {
                        if (isCancelled()) {
                            mUploadNotification.clear();
                            return null;
                        }
                        // Before the last attempt a failure only waits, and only while offline.
                        // Online failures retry immediately, so 8 online failures can happen in
                        // quick succession.
                        if (i < UPLOAD_ATTEMPTS_COUNT - 1 /*not last iteration*/) {
                            if (!ConnectivityStatus.isConnected(mContext)) {
                                // wait for the connection before the next attempt
                                try {
                                    synchronized (this) {
                                        // A timed wait of up to 15 seconds on this task's monitor.
                                        // An interrupt just ends it early, and the cancellation
                                        // check at the top of the next attempt runs next.
                                        this.wait(UPLOAD_ATTEMPT_WAIT_INTERVAL);
                                    }
                                } catch (InterruptedException ex2) {
                                }
                            }
                        } else { //last iteration
                            String errorMessage;
                            // On the last failure the message is the localized no-connection text
                            // when offline, and otherwise the exception message followed by its
                            // stack trace.
                            if (!ConnectivityStatus.isConnected(mContext)) {
                                errorMessage = mContext.getResources().getString(R.string.no_connection);
                            } else {
                                errorMessage = ex.getMessage() + "\n" + Log.getStackTraceString(ex);
                            }
                            mUploadNotification.clear();
                            setErrorDescription(errorMessage);
                            ErrorNotification.get(mContext).notify(getErrorDescription(),
                                    (mContext.getResources().getString(R.string.photo_cloud_upload_error_title)) );
                            return null;
                        }
                    }
                }
            }
            progress++;
            mUploadNotification.notify(progress);
        }

        mUploadNotification.notifyFinish();
        return null;
    }

    /**
     * True for any non-blank description; null and empty both mean no error.
     */
    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    @Override
    protected void onPostExecute() {
        if (Utils.isNull(mCallback)) {
            return;
        }
        // Exactly one of onFailed and onCompleted is called, chosen by the error description that
        // doInBackground left behind.
        if (isErrorHappened()) {
            mCallback.onFailed(getErrorDescription());
        } else {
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
        mErrorDescription = errorDescription;
    }

}
