/*
 * Runs one of several download plans in the background, chosen by a DownloadTypes value, and
 * stores the results through SyncDownloadHelper. FULL steps through every data kind and advances
 * an optional SyncNotification before each step. The other plans use the user, track or POI UUIDs
 * given at construction. Interruption, checked between FULL steps and through the progress
 * callback, ends the run quietly; other exceptions become an error notification only when
 * connected. onPostExecute then shows the passed notifications that are still active and calls the
 * completion callback.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.BackendNotification;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.notification.SyncNotification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;

import static valnovex.phototracker.utils.Utils.isNull;

public class SyncDownloadTask extends AsyncTaskRunner<Void> {

    public static final String TAG = "SyncDownloadTask";

    /**
     * Set only by the first constructor. After the download each entry is looked up again in the
     * database by UUID before being shown.
     */
    List<Notification> mNotificationsToShow;

    private DownloadTypes mDownloadType;

    private UUID mFilterUserUUID;
    private UUID mFilterTrackUUID;
    private UUID mFilterPOIUUID;
    private boolean mForceReload;
    private SyncNotification mSyncNotification;
    private Context mContext;
    OnTaskFinished mCallback;

    /**
     * Handed to the long track and POI downloads so they can call checkInterrupted while they run
     * and stop with InterruptedException, which doWork catches.
     */
    SyncDownloadHelper.OnCallback mProgressCallback = new SyncDownloadHelper.OnCallback() {
        @Override
        public void onProgress() throws InterruptedException {
            checkInterrupted();
        }
    };

    public enum DownloadTypes {
        FULL,
        FULL_FILTER_USER,
        ONLY_USERS,
        ONLY_PRIVATE_MESSAGES,
        ONLY_COMMENTS,
        CUSTOM_TRACK,
        POIS,
        CUSTOM_POI,
    }

    /**
     * Uses no filters, no forced reload and no progress notification; this is the only constructor
     * that records notifications to show after the run.
     */
    public SyncDownloadTask(DownloadTypes aDownloadType, Context aContext, OnTaskFinished aCallback,
                            List<Notification> aNotificationsToShow) {
        this(aDownloadType, null, null, false, null, aContext, aCallback);
        mNotificationsToShow = aNotificationsToShow;
    }
    public SyncDownloadTask(DownloadTypes aDownloadType, UUID aFilterUserUUID, UUID aFilterTrackUUID,
                            Context aContext, OnTaskFinished aCallback) {
        this(aDownloadType, aFilterUserUUID, aFilterTrackUUID, false, null, aContext, aCallback);
    }
    public SyncDownloadTask(DownloadTypes aDownloadType, UUID aFilterUserUUID, UUID aFilterTrackUUID,
                            boolean aForceReload, Context aContext, OnTaskFinished aCallback) {
        this(aDownloadType, aFilterUserUUID, aFilterTrackUUID, aForceReload, null, aContext, aCallback);
    }
    public SyncDownloadTask(DownloadTypes aDownloadType, UUID aFilterUserUUID, UUID aFilterTrackUUID,
                            boolean aForceReload, SyncNotification aSyncNotification,
                            Context aContext, OnTaskFinished aCallback) {
        this(aDownloadType, aFilterUserUUID, aFilterTrackUUID, null, aForceReload,
                           aSyncNotification, aContext, aCallback);
    }
    /**
     * Every other constructor ends up here, passing null for the filters and the notification they
     * don't take.
     */
    public SyncDownloadTask(DownloadTypes aDownloadType, UUID aFilterUserUUID, UUID aFilterTrackUUID,
                            UUID aFilterPOIUUID, boolean aForceReload, SyncNotification aSyncNotification,
                            Context aContext, OnTaskFinished aCallback) {
        mDownloadType = aDownloadType;
        mFilterUserUUID = aFilterUserUUID;
        mFilterTrackUUID = aFilterTrackUUID;
        mFilterPOIUUID = aFilterPOIUUID;
        mForceReload = aForceReload;
        mSyncNotification = aSyncNotification;
        mContext = aContext;
        mCallback = aCallback;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Lets a progress notification be attached after construction; FULL only reports progress if
     * it is set before doWork runs.
     */
    public void setSyncNotification(SyncNotification aSyncNotification) {
        mSyncNotification = aSyncNotification;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) throws InterruptedException {
        doWork();
        return null;
    }

    @Override
    protected void onPostExecute() {
        // Notifications are posted before the callback runs, so the caller is told of completion
        // only after they appear.
        showNotifications();
        if (!isNull(mCallback)) {
            mCallback.onTaskCompleted(null);
        }
    }

    private void showNotifications() {
        if (isNull(mNotificationsToShow)) {
            return;
        }
        for (Notification notification : mNotificationsToShow) {
            Notification notificationFromDb = NotificationDbHelper.get(mContext).getNotification(notification.getUUID());
            // getActive() is compared with Integer 1, so a missing row, a null flag or any other
            // value means the notification is not shown.
            if (!isNull(notificationFromDb) && !isNull(notificationFromDb.getActive()) && notificationFromDb.getActive().equals(1)) {
                new BackendNotification(notificationFromDb, mContext).notify(null);
            }
        }
    }

    private void resetProgress() {
        if (isNull(mSyncNotification)) {
            return;
        }
        mSyncNotification.resetProgress();
    }

    private void progress(Integer aStepMessageID) throws InterruptedException {
        // The interruption check runs before the notification check, so a cancelled FULL sync
        // stops at the next step even with no notification attached.
        checkInterrupted();

        if (isNull(mSyncNotification)) {
            return;
        }

        mSyncNotification.incProgress(aStepMessageID);
    }

    private void doWork() throws InterruptedException {
        // With no context nothing is downloaded, but onPostExecute still runs the callback.
        if (isNull(getContext())) {
            return;
        }

        User tmpCurrentUser = CurrentUser.get(getContext()).getCurrentUser();
        // Without a logged-in user every plan is skipped, and so is the later user info update.
        if (isNull(tmpCurrentUser)) {
            Log.e(TAG, "You need to be logged in to perform downloading operation");
            return;
        }

        try {
            switch (mDownloadType) {
                case FULL:
                    // FULL resets the progress and makes eleven progress steps in a fixed order:
                    // users, friends, likes, photo likes, comments, messages, own tracks, own
                    // POIs, friends' tracks, friends' POIs and avatars last.
                    resetProgress();

                    progress(R.string.users_title);
                    SyncDownloadHelper.downloadUsers(getContext());

                    progress(R.string.friends_title);
                    SyncDownloadHelper.downloadFriends(getContext());

                    progress(R.string.likes_title);
                    SyncDownloadHelper.downloadLikes(null, null, getContext());

                    progress(R.string.photo_likes_title);
                    SyncDownloadHelper.downloadPhotoLikes(null, null, getContext());

                    progress(R.string.comments_title);
                    SyncDownloadHelper.downloadComments(null, null, mForceReload, getContext());

                    progress(R.string.messages_title);
                    SyncDownloadHelper.downloadMessages(null, getContext());

                    progress(R.string.my_tracks_title);
                    SyncDownloadHelper.downloadMyTracks(mForceReload, getContext(), mProgressCallback);

                    progress(R.string.my_pois_title);
                    SyncDownloadHelper.downloadMyPOIs(mForceReload, getContext(), mProgressCallback);

                    progress(R.string.friend_tracks_title);
                    SyncDownloadHelper.downloadFriendsTracks(mForceReload, getContext(), mProgressCallback);

                    progress(R.string.friend_pois_title);
                    SyncDownloadHelper.downloadFriendsPOIs(mForceReload, getContext(), mProgressCallback);

                    progress(R.string.user_avatars_title);
                    SyncDownloadHelper.downloadAllSuitableUserAvatars(getContext());

                    break;

                // Scopes likes, comments, tracks, POIs and avatars to mFilterUserUUID and reports
                // no progress. POIs get a literal true in the argument the POIS case fills with
                // mForceReload, so mForceReload does not affect them here.
                case FULL_FILTER_USER:
                    SyncDownloadHelper.downloadUsers(getContext());
                    SyncDownloadHelper.downloadLikes(mFilterUserUUID, null, getContext());
                    SyncDownloadHelper.downloadPhotoLikes(mFilterUserUUID, null, getContext());
                    SyncDownloadHelper.downloadComments(mFilterUserUUID, null, mForceReload, getContext());
                    SyncDownloadHelper.downloadTracks(mFilterUserUUID, null, null, true, getContext(), mProgressCallback);
                    SyncDownloadHelper.downloadPOIsByUserUUID(mFilterUserUUID, true, getContext(), mProgressCallback);
                    SyncDownloadHelper.downloadAllSuitableUserAvatarsByFilterUser(mFilterUserUUID, getContext());
                    break;

                case ONLY_USERS:
                    SyncDownloadHelper.downloadUsers(getContext());
                    SyncDownloadHelper.downloadFriends(getContext());
                    break;

                case ONLY_PRIVATE_MESSAGES:
                    // The user UUID is the only filter used here; a null filter is passed on as it
                    // is.
                    SyncDownloadHelper.downloadMessages(mFilterUserUUID, getContext());
                    break;

                case ONLY_COMMENTS:
                    SyncDownloadHelper.downloadComments(mFilterUserUUID, mFilterTrackUUID, mForceReload, getContext());
                    break;

                // Downloads everything tied to one track, using both the user and the track
                // filter.
                case CUSTOM_TRACK:
                    SyncDownloadHelper.downloadUsers(getContext());
                    SyncDownloadHelper.downloadLikes(mFilterUserUUID, mFilterTrackUUID, getContext());
                    SyncDownloadHelper.downloadPhotoLikes(mFilterUserUUID, mFilterTrackUUID, getContext());
                    SyncDownloadHelper.downloadComments(mFilterUserUUID, mFilterTrackUUID, mForceReload, getContext());
                    SyncDownloadHelper.downloadTracks(mFilterUserUUID, null, mFilterTrackUUID, true, getContext(), mProgressCallback);

                    // The track is read back from the local database after downloadTracks so that
                    // its owner's avatars can be fetched. If no row exists, for example because
                    // mFilterTrackUUID is unknown, the avatar download is skipped.
                    Track track = TrackDbHelper.get(getContext()).getTrack(mFilterTrackUUID);
                    if (!isNull(track)) {
                        SyncDownloadHelper.downloadAllSuitableUserAvatarsByFilterUser(track.getUserUUID(), getContext());
                    }
                    break;

                case POIS:
                    SyncDownloadHelper.downloadUsers(getContext());
                    // With a user filter only that user's POIs are fetched; otherwise friends'
                    // POIs are. The avatar call below gets the same filter, which may be null.
                    if (!isNull(mFilterUserUUID)) {
                        SyncDownloadHelper.downloadPOIsByUserUUID(mFilterUserUUID, mForceReload, getContext(), mProgressCallback);
                    } else {
                        SyncDownloadHelper.downloadFriendsPOIs(mForceReload, getContext(), mProgressCallback);
                    }
                    SyncDownloadHelper.downloadAllSuitableUserAvatarsByFilterUser(mFilterUserUUID, getContext());
                    break;

                case CUSTOM_POI:
                    SyncDownloadHelper.downloadUsers(getContext());
                    // The POI returned by the download goes straight to the avatar download, with
                    // no database lookup in between.
                    POI tmpPOI = SyncDownloadHelper.downloadPOIByUUID(mFilterPOIUUID, getContext(), mProgressCallback);
                    SyncDownloadHelper.downloadAllSuitableUserAvatarsByPOI(tmpPOI, getContext());
                    break;

                default:
                    break;
            }

            // Runs only when the chosen plan finished without an exception, and reads the current
            // user again rather than reusing tmpCurrentUser.
            UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());

        } catch (InterruptedException ex) {
            // task was interrupted
        } catch (BackendException e) {
            // Backend failures are reported only while connected. When an HTTP response exists,
            // its additional error info is appended on a new line; failures while offline are
            // dropped.
            if (ConnectivityStatus.isConnected(getContext())) {
                ErrorNotification.get(getContext()).notify(
                        e.getMessage() + "\n" + (!isNull(e.getHttpResponse())
                                ? e.getHttpResponse().getAdditionalErrorInfo()
                                : StringUtils.EMPTY_STRING));
            }
        } catch (Exception e) {
            // Any other exception reports only its message, and again only while connected.
            if (ConnectivityStatus.isConnected(getContext())) {
                ErrorNotification.get(getContext()).notify(e.getMessage());
            }
        }
    }

}
