/*
 * Uploads the photos of one track or POI to a VK album and stores the returned photo ids back in
 * the database. start() first checks for a VK access token, photos still to send and an active
 * object. It then finds the album by name, creating it if it is missing or the lookup fails, and
 * fetches an upload server. uploadTrackPhotos then sends each photo and saves it into the album.
 * Every photo, whether skipped, uploaded, failed or missing, moves a shared counter by one, and
 * when the counter reaches the photo count the helper finishes. It reports failure to the callback
 * if an error description was recorded, and completion otherwise.
 */
package valnovex.phototracker.vk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;

import java.io.File;

import org.apache.sanselan.util.Debug;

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
import valnovex.phototracker.others.GenericFileProvider;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.IntHolder;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class VKUploadPhotosHelper  {
    private static final String TAG = "VKUploadPhotosHelper";
    /**
     * The object whose photo list is iterated; the same TrackPhoto instances are given their VK
     * ids and then written back to the database.
     */
    private UploadTrackPhotoSupport mObj;

    /**
     * A non-blank value marks the run as failed; each new error overwrites the previous one.
     */
    private String mErrorDescription;
    private VKUploadNotification mUploadNotification;
    private SyncUploadTask.OnFinished mCallback;
    private Context mContext;
    /**
     * Set only by cancel(). It is read before each photo is started, so requests already sent
     * still run to completion.
     */
    private boolean mCancelled;

    public VKUploadPhotosHelper(
            UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback
    ) {
        mObj = obj;
        mContext = context;
        mCallback = callback;

        // The notification is given this helper so that its dismiss intent can refer back to the
        // running upload.
        mUploadNotification = new VKUploadNotification(obj, VKUploadPhotosHelper.this, mContext);

        setCancelled(false);
    }

    /**
     * Empty list gives false. With force upload on, any photo gives true. Otherwise the answer is
     * true only if some photo has a blank VK id. For example, three photos where two have ids and
     * one is blank gives true.
     */
    private boolean hasPhotosToUpload() {
        if (mObj.getPhotoFiles().isEmpty()) {
            return false;
        }

        if (Settings.get(mContext).isPhotoForceUpload()) {
            return true;
        }

        boolean hasPhotoToUpload = false;
        for (TrackPhoto trackPhoto : mObj.getPhotoFiles()) {
            if (StringUtils.isNullOrBlank(trackPhoto.getVKPhotoid())) {
                hasPhotoToUpload = true;
                break;
            }
        }
        return hasPhotoToUpload;
    }

    /**
     * Each early exit still calls notifyUploadingFinish, so the callback fires with onCompleted,
     * because no error description has been set at that point.
     */
    void start() {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (
                Utils.isNull(user)
                ||
                (StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(user)))
        ) {
            notifyUploadingFinish();
            return;
        }
        if (!hasPhotosToUpload()) {
            notifyUploadingFinish();
            return;
        }

        // Only an active flag of exactly 1 lets the upload proceed.
        if (mObj.getActive() != 1) {
            notifyUploadingFinish();
            return;
        }

        // Shows an empty bar before any network call is made.
        mUploadNotification.notify(0);

        final Integer albumId = -1;

        // Looks up the album by the name VKUtils builds for this object. A result of
        // ALBUM_ID_NOT_DEFINED leads to creating the album, and any other id is used directly.
        VK.execute(new VKGetAlbumIdRequest(VKUtils.getAlbumName(mObj), VK.getApiVersion()), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer albumId) {
                if (albumId == VKUtils.ALBUM_ID_NOT_DEFINED) {
                    VK.execute(new VKCreateAlbumRequest(mObj, VK.getApiVersion()), new VKApiCallback<Integer>() {
                        @Override
                        public void success(Integer albumId) {
                            VK.execute(new VKGetUploadServerRequest(albumId, VK.getApiVersion()), new VKApiCallback<String>() {
                                @Override
                                public void success(String uploadServer) {
                                    uploadTrackPhotos(uploadServer, albumId);
                                }

                                @Override
                                public void fail(Exception e) {
                                    finishWithError(e);
                                }
                            });
                        }

                        @Override
                        public void fail(Exception e) {
                            finishWithError(e);
                        }
                    });
                } else {
                    VK.execute(new VKGetUploadServerRequest(albumId, VK.getApiVersion()), new VKApiCallback<String>() {
                        @Override
                        public void success(String uploadServer) {
                            uploadTrackPhotos(uploadServer, albumId);
                        }

                        @Override
                        public void fail(Exception e) {
                            finishWithError(e);
                        }
                    });
                }
            }

            @Override
            public void fail(Exception e) {
                // A failed lookup does not end the upload; it falls through to creating a new
                // album with the same chain as the not-found case.
                VK.execute(new VKCreateAlbumRequest(mObj, VK.getApiVersion()), new VKApiCallback<Integer>() {
                    @Override
                    public void success(Integer albumId) {
                        VK.execute(new VKGetUploadServerRequest(albumId, VK.getApiVersion()), new VKApiCallback<String>() {
                            @Override
                            public void success(String uploadServer) {
                                uploadTrackPhotos(uploadServer, albumId);
                            }

                            @Override
                            public void fail(Exception e) {
                                finishWithError(e);
                            }
                        });
                    }

                    @Override
                    public void fail(Exception e) {
                        finishWithError(e);
                    }
                });
            }
        });
    }

    /**
     * When the device is offline, the no-connection text replaces the exception text, so the
     * callback gets a readable reason. Otherwise it gets the message followed by the stack trace.
     */
    private void finishWithError(Exception e) {
        Log.e(TAG, "start: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        setErrorDescription(
                !ConnectivityStatus.isConnected(mContext) ? mContext.getResources().getString(R.string.no_connection) : (e.getMessage() + "\n" + Debug.getStackTrace(e))
        );
        notifyUploadingFinish();
    }

    /**
     * Closes this upload's notification and updates the group notification with 1 and the photo
     * count. With a null callback it stops there; otherwise isErrorHappened picks onFailed or
     * onCompleted.
     */
    private void notifyUploadingFinish() {
        mUploadNotification.notifyFinish();
        VKUploadGroupNotification.get(mContext).notify(1, mObj.getPhotoFiles().size());
        if (Utils.isNull(mCallback))
            return;
        if (isErrorHappened()) {
            mCallback.onFailed(getErrorDescription());
        } else {
            mCallback.onCompleted(mObj);
        }
    }

    /**
     * With 4 photos, indices 1 to 3 only move the bar, and index 4 reaches the count and finishes
     * the upload.
     */
    private void notifyUploadProgress(int photoIndex, int photoCount) {
        mUploadNotification.notify(photoIndex);
        if (photoIndex >= photoCount) {
            notifyUploadingFinish();
        }
    }

    /**
     * The loop only sends requests and does not wait for them; results arrive later in the
     * callbacks. The method returns false only on cancellation, and true once every photo has been
     * sent or counted.
     */
    private boolean uploadTrackPhotos(String uploadServer, Integer albumId) {
        // A mutable holder, because the anonymous callbacks can only capture effectively final
        // locals; all of them share this one counter.
        IntHolder photoIndex = new IntHolder(0);
        // Clears any earlier error, since an empty string counts as no error in isErrorHappened.
        mErrorDescription = StringUtils.EMPTY_STRING;
        for (final TrackPhoto trackPhoto: mObj.getPhotoFiles()) {
            // Photos that already have a VK id are skipped unless force upload is on, but they
            // still count, so the counter can reach the total.
            if (
                (!Settings.get(mContext).isPhotoForceUpload())
                &&
                (!StringUtils.isNullOrBlank(trackPhoto.getVKPhotoid()))
            ) {
                photoIndex.increment();
                notifyUploadProgress(photoIndex.getValue(), mObj.getPhotoFiles().size());
            } else {
                try {
                    // Checked before each photo; on cancellation the upload finishes at once, even
                    // though photos sent earlier may still report back.
                    if (isCancelled()) {
                        notifyUploadingFinish();
                        return false;
                    }
                    // Looks for the photo file first, then its cached copy.
                    File photoFile = FileUtils.getPhotoFile(trackPhoto.getPhotoFileName(), mContext);
                    if ((Utils.isNull(photoFile)) || (!photoFile.exists())) {
                        photoFile = FileTrackUtils.getCachePhotoFile(trackPhoto, mContext);
                    }
                    if ((!Utils.isNull(photoFile)) && (photoFile.exists())) {

                        // Gives the upload a content Uri; the provider authority is the package
                        // name plus a fixed suffix.
                        Uri photoUri = GenericFileProvider.getUriForFile(
                                mContext,
                                mContext.getPackageName() + ".valnovex.phototracker.provider",
                                photoFile
                        );
                        final String photoFileName = trackPhoto.getPhotoFileName();
                        VK.execute(new VKPhotoUploadCommand(uploadServer, photoUri, photoFileName), new VKApiCallback<VKPhotoUploadCommand.UploadResult>() {

                            @Override
                            public void success(VKPhotoUploadCommand.UploadResult uploadResult) {
                                // The second step of each photo saves the uploaded file into the
                                // album and returns the photo id and the photo data.
                                VK.execute(new VKSavePhotoToAlbumRequest(albumId, uploadResult, VK.getApiVersion()), new VKApiCallback<VKSavePhotoToAlbumRequest.UploadFinishResult>() {
                                    @Override
                                    public void success(VKSavePhotoToAlbumRequest.UploadFinishResult uploadFinishResult) {
                                        // Locks on the class, so callbacks for different photos
                                        // update the counter and the database one at a time; the
                                        // lock is shared by every helper instance.
                                        synchronized (VKUploadPhotosHelper.class) {
                                            trackPhoto.setVKPhotoid(uploadFinishResult.mVKPhotoid);
                                            trackPhoto.setVKPhotos(uploadFinishResult.getVKPhotos());
                                            // Reloads the stored track by UUID and gives it the
                                            // in-memory photo list that now holds the new id. POIs
                                            // do the same through their own helper, and other
                                            // types are not saved.
                                            if (mObj instanceof Track) {
                                                Track track = TrackDbHelper.get(mContext).getTrack(mObj.getUUID());
                                                track.setPhotoFiles(mObj.getPhotoFiles());
                                                TrackDbHelper.get(mContext).update(track);
                                            } else {
                                                if (mObj instanceof POI) {
                                                    POI poi = POIDbHelper.get(mContext).getPOIById(mObj.getUUID());
                                                    poi.setPhotoFiles(mObj.getPhotoFiles());
                                                    POIDbHelper.get(mContext).update(poi);
                                                }
                                            }
                                            photoIndex.increment();
                                            notifyUploadProgress(photoIndex.getValue(), mObj.getPhotoFiles().size());
                                        }
                                    }

                                    @Override
                                    public void fail(Exception e) {
                                        Log.e(TAG, "VKSavePhotoToAlbumRequest: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                                        // Recording the error makes the final callback report
                                        // failure; the photo is still counted so the run can
                                        // finish.
                                        setErrorDescription(
                                                !ConnectivityStatus.isConnected(mContext) ? mContext.getResources().getString(R.string.no_connection) : (e.getMessage() + "\n" + Debug.getStackTrace(e))
                                        );
                                        ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                                        synchronized (VKUploadPhotosHelper.class) {
                                            photoIndex.increment();
                                            notifyUploadProgress(photoIndex.getValue(), mObj.getPhotoFiles().size());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void fail(Exception e) {
                                Log.e(TAG, "VKPhotoUploadCommand: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                                setErrorDescription(
                                        !ConnectivityStatus.isConnected(mContext) ? mContext.getResources().getString(R.string.no_connection) : (e.getMessage() + "\n" + Debug.getStackTrace(e))
                                );
                                ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                                synchronized (VKUploadPhotosHelper.class) {
                                    photoIndex.increment();
                                    notifyUploadProgress(photoIndex.getValue(), mObj.getPhotoFiles().size());
                                }
                            }
                        });
                    } else {
                        // A photo found neither on disk nor in the cache is counted without an
                        // error, so it does not cause onFailed.
                        photoIndex.increment();
                        notifyUploadProgress(photoIndex.getValue(), mObj.getPhotoFiles().size());
                    }
                } catch (Exception ex) {
                    // An exception for one photo is logged, recorded as an error and counted, and
                    // the loop moves on to the next photo, unless the upload was cancelled.
                    Log.e(TAG, "uploadTrackPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    if (isCancelled()) {
                        notifyUploadingFinish();
                        return false;
                    }
                    // Unlike the network failures, this path stores the exception text without
                    // checking connectivity.
                    setErrorDescription(ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    photoIndex.increment();
                    notifyUploadProgress(photoIndex.getValue(), mObj.getPhotoFiles().size());
                }
            }
        }
        return true;
    }

    private void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Only stops photos that have not been started yet; it does not finish the upload by itself.
     */
    public void cancel() {
        setCancelled(true);
    }


// ===================== UTILS ======= BEGIN
    private boolean isErrorHappened() {
        // Null or blank means success, so an error description of only whitespace is not treated
        // as an error.
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }
// ===================== UTILS ======= END

}
