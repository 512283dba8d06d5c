/*
 * Uploads the current user, unsynced comments, tracks and POIs, then starts the sync service once
 * uploading is over. Tracks and POIs are counted, then each is sent through the user's photo cloud
 * helper, whose onFinished continues with the server upload, or straight to the server when no
 * cloud is set. Each server result and each photo failure decrements the counter. At zero, the
 * upload notifications finish and startDownloadTask starts the service at most once. The progress
 * dialog is dismissed in onPostExecute while the asynchronous uploads may still be running.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.googlephotos.GooglePhotosHelper;
import valnovex.phototracker.mailru.MailRUHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.POIUploadNotification;
import valnovex.phototracker.notification.TrackUploadNotification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.service.TrackerGPSServiceHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.vk.VKHelper;

import static valnovex.phototracker.utils.Utils.isNull;

public class SyncUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "SyncUploadTask";

    private Context mContext;

    private boolean mForceReload;
    private ProgressDialog mSpinner;
    /**
     * Tracks and POIs whose upload has not ended yet. It is atomic because several upload
     * callbacks decrement it.
     */
    AtomicInteger mSyncObjectsRestCounter;
    OnTaskFinished mCallback;

    /**
     * Makes the sync service start at most once per run; doWork resets it before uploading.
     */
    boolean mDownloadStarted;

    public SyncUploadTask(boolean aForceReload,
                          Context aContext, OnTaskFinished aCallback) {
        mForceReload = aForceReload;
        mContext = aContext;
        mCallback = aCallback;
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        doWork();
        return null;
    }

    @Override
    protected void onPreExecute() {
        mSpinner = UIUtils.showProgressDialog(R.string.sync_upload_progress_message, getContext());
    }

    @Override
    protected void onPostExecute() {
        UIUtils.dismissProgressDialog(mSpinner);
    }

    private void doWork() {
        mDownloadStarted = false;
        upload();
    }

    /**
     * Synchronized together with the flag, so the empty-queue check and the last upload callback
     * cannot both start the service.
     */
    private synchronized void startDownloadTask() {
        if (mDownloadStarted) {
            return;
        }
        mDownloadStarted = true;
        // Only an Activity can start the service; with any other context the flag is still set and
        // nothing starts.
        if (getContext() instanceof Activity) {
            TrackerGPSServiceHelper.startSyncService(mForceReload, (Activity)getContext());
        }
    }

    private void upload() {
        try {
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            // Without a logged-in user nothing is uploaded and the service is not started.
            if (isNull(currentUser)) {
                return;
            }
            // first upload current user
            CurrentUser.get(getContext()).uploadCurrentUser();

            // Comment uploads run as their own tasks with no callback and are not part of the
            // counter, so the download step does not wait for them.
            uploadComments();

            // collecting all tracks and pois and uploading
            List<UploadTrackPhotoSupport> uploadOjects = new ArrayList<UploadTrackPhotoSupport>();
            List<Track> notSyncTracks = TrackDbHelper.get(getContext()).getNotSyncTracks();
            if (!ListUtils.isEmpty(notSyncTracks)) {
                uploadOjects.addAll(notSyncTracks);
            }
            List<POI> notSyncPOIs = POIDbHelper.get(getContext()).getNotSyncPOIs();
            if (!ListUtils.isEmpty(notSyncPOIs)) {
                uploadOjects.addAll(notSyncPOIs);
            }

            // Set before any upload starts, so an early callback cannot bring it to zero too soon.
            // For example, two tracks and one POI give 3.
            mSyncObjectsRestCounter = new AtomicInteger(ListUtils.size(uploadOjects));

            for(UploadTrackPhotoSupport uploadObject : uploadOjects) {

                // Each cloud helper gets onFinished, so a finished photo upload continues with
                // startUploadObjectToServer for the same object.
                switch (currentUser.getPhotoCloudType()) {
                    case VK:
                        VKHelper.startUpload(uploadObject, getContext(), onFinished);
                        break;
                    case FLICKR:
                        FlickrHelper.startUpload(uploadObject, getContext(), onFinished);
                        break;
                    case GOOGLE_PHOTOS:
                        GooglePhotosHelper.startUpload(uploadObject, getContext(), onFinished);
                        break;
                    case MAIL_RU:
                        MailRUHelper.startUpload(uploadObject, getContext(), onFinished);
                        break;
                    case NONE: // no photo cloud: upload the object directly
                        startUploadObjectToServer(uploadObject);
                        break;
                }

            }
            // if the upload queue is empty
            if (mSyncObjectsRestCounter.get() <= 0) {
                // Reached when there was nothing to upload: zero unsynced tracks and POIs give a
                // counter of 0, so the service starts right away. Otherwise the last upload to
                // finish starts it through checkForEndUploading.
                startDownloadTask();
            }
        } catch (Exception e) {
            // Any exception during collection or dispatch is only logged; no notification or
            // callback follows.
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    private void uploadComments() {
        List<TrackComment> trackComments = CommentDbHelper.get(getContext()).getNotSyncTrackComments();
        if (isNull(trackComments)) {
            return;
        }
        SyncUploadHelper.startUploadCommentsToTravelTracker(trackComments, getContext(), null);
    }

    private void startUploadObjectToServer(UploadTrackPhotoSupport aUploadObject) {
        // Objects that are neither a Track nor a POI are not uploaded.
        if (aUploadObject instanceof Track) {
            startUploadTrackToServer((Track) aUploadObject);
        } else
        if (aUploadObject instanceof POI) {
            startUploadPOIToServer((POI) aUploadObject);
        }
    }

    private void startUploadTrackToServer(Track aTrack) {
        // Without a PhotoTracker access token no server upload task is created.
        if (StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoTrackerAccessToken())) {
            return;
        }
        new TrackUploadTask(aTrack, getContext(), new TrackUploadTask.OnFinished() {
            @Override
            public void onCompleted(Track aTrack) {
                // The track is marked synced before the caller is told; mCallback is called once
                // per uploaded object, not once for the whole task.
                TrackDbHelper.get(getContext()).updateSynced(aTrack);
                if (!isNull(mCallback)) {
                    mCallback.onTaskCompleted(aTrack);
                }
                checkForEndUploading();
            }

            @Override
            public void onFailed(String aErrorDescription) {
                checkForEndUploading();
            }
        }).executeAsync();
    }

    private void startUploadPOIToServer(POI aPOI) {
        if (StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoTrackerAccessToken())) {
            return;
        }
        new POIUploadTask(aPOI, getContext(), new POIUploadTask.OnFinished() {
            @Override
            public void onCompleted(POI aPOI) {
                // Mirrors the track path: the POI is marked synced, the caller is told, and then
                // the counter is decremented.
                POIDbHelper.get(getContext()).updateSynced(aPOI);
                if (!isNull(mCallback)) {
                    mCallback.onTaskCompleted(aPOI);
                }
                checkForEndUploading();
            }

            @Override
            public void onFailed(String aErrorDescription) {
                checkForEndUploading();
            }
        }).executeAsync();
    }

    private void checkForEndUploading() {
        // The decrement and the read happen in one atomic step. With 3 objects, the third to
        // finish, whether it succeeded or failed, ends the upload; the flag in startDownloadTask
        // stops a second start.
        if (mSyncObjectsRestCounter.addAndGet(-1) <= 0) {
            TrackUploadNotification.get(getContext()).notifyFinish();
            POIUploadNotification.get(getContext()).notifyFinish();
            startDownloadTask();
        }
    }

    /**
     * Receives photo cloud results. Success sends the object on to the server, which decrements
     * the counter later; failure counts the object as finished without a server upload.
     */
    private final OnFinished onFinished = new OnFinished() {

        public void onCompleted(UploadTrackPhotoSupport aUploadObject) {
            startUploadObjectToServer(aUploadObject);
        }

        public void onFailed(String aErrorDescription) {
            Log.e(TAG, "Failed photo uploading:\n" + aErrorDescription);
            checkForEndUploading();
        }
    };

    public interface OnFinished {
        void onCompleted(UploadTrackPhotoSupport aUploadObject);
        void onFailed(String aErrorDescription);
    }

}
