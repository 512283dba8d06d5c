/*
 * Pulls data from PhotoTrackerBackend and merges it into the local DbHelper tables: friends,
 * tracks, likes, photo likes, comments, users, notifications, messages, avatars with their blobs,
 * and POIs. Most methods fetch a remote list, return without touching the database when that list
 * is null, and then insert each missing row or update each existing one, keeping local-only fields
 * such as translations and the new flag. Tracks and POIs are compared by server timestamp, and
 * unsynced local edits owned by the current user are not overwritten. BackendException and
 * InterruptedException are rethrown as they are; other exceptions are wrapped by ExceptionHelper,
 * except in downloadUserAvatars, which logs them and returns 0.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.blobs.BlobDbHelper;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.user_avatars.UserAvatarDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class SyncDownloadHelper {
    public static final String TAG = "SyncDownloadHelper";

    /**
     * Invoked once per remote track or POI, before that item is merged; throwing
     * InterruptedException stops the loop and propagates to the caller unwrapped.
     */
    public interface OnCallback {
        void onProgress() throws InterruptedException;
    }

    /**
     * Two passes over the friends: first, local friends that Friend.find cannot match in the
     * remote list are deleted; then every remote friend is rewritten by a delete followed by an
     * insert.
     */
    public static void downloadFriends(Context context) throws BackendException {
        try {
            List<Friend> freindsList = PhotoTrackerBackend.getAllFriends(context);
            // A null remote list leaves the local friends table exactly as it is.
            if (Utils.isNull(freindsList)) {
                return;
            }
            List<Friend> dbFriends = FriendDbHelper.get(context).getFriends();
            if(!ListUtils.isEmpty(dbFriends)) {
                for (Friend dbFriend : dbFriends) {
                    if(Utils.isNull(Friend.find(freindsList, dbFriend)))
                        FriendDbHelper.get(context).delete(dbFriend);
                }
            }
            for(Friend friend : freindsList) {
                // Deleting before inserting makes the insert act as a replace, so a friend already
                // stored ends up as one fresh row.
                FriendDbHelper.get(context).delete(friend);
                FriendDbHelper.get(context).insert(friend);
            }
        } catch (BackendException e) {
            // Rethrown unchanged so the generic catch below does not wrap a BackendException a
            // second time.
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download friends", e);
        }
    }

    /**
     * Filters the download by the current user as owner; returns silently when there is no context
     * or no logged-in user.
     */
    public static void downloadMyTracks(boolean fullLoad, Context context, OnCallback callback) throws BackendException, InterruptedException{
        if (Utils.isNull(context))
            return;

        User user = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(user))
            return;

        downloadTracks(user.getUUID(), null, null, fullLoad, context, callback);
    }

    /**
     * Passes the current user's UUID in the friend slot of downloadTracks rather than the owner
     * slot.
     */
    public static void downloadFriendsTracks(boolean fullLoad, Context context, OnCallback callback) throws BackendException, InterruptedException {
        if (Utils.isNull(context))
            return;

        User user = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(user))
            return;

        downloadTracks(null, user.getUUID(), null, fullLoad, context, callback);
    }

    /**
     * Walks the remote short list and, for each entry, either inserts the full track when it is
     * unknown locally, skips it when the server timestamps match or when it is an unsynced local
     * edit of the current user, or replaces the local copy with the full remote track. All three
     * filter UUIDs are forwarded to the backend as they are.
     */
    public static void downloadTracks(UUID userUUID, UUID friendUUID, UUID trackUUID, boolean fullLoad, Context context, OnCallback callback) throws BackendException, InterruptedException{
        try {
            User user = CurrentUser.get(context).getCurrentUser();
            List<Track> remoteTrackList = PhotoTrackerBackend.getRemoteTracksShortInfo(userUUID, friendUUID, trackUUID, fullLoad,  context);
            if(Utils.isNull(remoteTrackList)) {
                return;
            }

            for (Track remoteTrackSI : remoteTrackList) {
                if(!Utils.isNull(callback)) {
                    callback.onProgress();
                }

                Track localTrack = TrackDbHelper.get(context).getTrack(remoteTrackSI.getUUID());
                if(Utils.isNull(localTrack)) {
                    // The short list entry is not stored; the full track is fetched by UUID and
                    // used for the insert.
                    Track remoteTrack = PhotoTrackerBackend.getRemoteTrackWithAttempts(remoteTrackSI.getUUID(), context);
                    // deleteReal clears any stored row with this UUID so that insertSynced leaves
                    // exactly one copy, marked as synced.
                    TrackDbHelper.get(context).deleteReal(remoteTrack);
                    TrackDbHelper.get(context).insertSynced(remoteTrack);
                    continue;
                }
                // Equal server timestamps mean the track has not changed, so the full fetch is
                // skipped. getServerTimeStamp on the remote entry must be non-null, otherwise the
                // resulting exception is wrapped as a BackendException.
                if(remoteTrackSI.getServerTimeStamp().equals(localTrack.getServerTimeStamp()))
                    continue;
                //  track changed locally but not synced yet and it belongs to the current user
                if(localTrack.getSync().equals(DbSchema.NOT_SYNC) && !Utils.isNull(user) && user.getUUID().equals(localTrack.getUserUUID()))
                    continue;

                // From here the full remote track is fetched, but updateSynced below only runs
                // when a user is logged in.
                Track remoteTrack = PhotoTrackerBackend.getRemoteTrackWithAttempts(remoteTrackSI.getUUID(), context);
                if(!Utils.isNull(user)) {
                    //	user is logged in
                    if(!Utils.isNull(localTrack.getUserUUID()) && localTrack.getUserUUID().equals(user.getUUID())) {
                        // Example: if the current user's local track has 120 records and the
                        // remote one has 100, the local track is kept and passed to update; if the
                        // remote one has 120 and the local one 100, the remote track replaces it.
                        if(localTrack.getTrackData().size() > remoteTrack.getTrackData().size()) {
                            Log.i(TAG, String.format(
                                    "Attention! Local track contains: %d records. " +
                                            "Remote track contains: %d records. " +
                                            "Local track marked for force uploading.",
                                    localTrack.getTrackData().size(),
                                    remoteTrack.getTrackData().size()));
                            // Uses update rather than updateSynced; according to the log message,
                            // this flags the local track for forced uploading instead of accepting
                            // the shorter remote copy.
                            TrackDbHelper.get(context).update(localTrack);
                            continue;
                        }
                    }
                    TrackDbHelper.get(context).updateSynced(remoteTrack);
                }
            }
        } catch (BackendException e) {
            throw e;
        } catch (InterruptedException ie) {
            // Kept apart from the generic catch so that a cancellation raised by the callback
            // reaches the caller as an InterruptedException.
            throw ie;
        } catch(Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download tracks", e);
        }
    }

    /**
     * Upserts each remote like by a delete followed by an insert; local likes that are missing
     * from the remote list are left in place.
     */
    public static void downloadLikes(UUID trackUUID, UUID userUUID, Context context) throws BackendException {
        try {
            List<TrackLike> likeList = PhotoTrackerBackend.getLikes(trackUUID, userUUID, context);
            if(Utils.isNull(likeList)) {
                return;
            }

            for(TrackLike like : likeList) {
                LikeDbHelper.get(context).delete(like);
                LikeDbHelper.get(context).insert(like);
            }
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download likes", e);
        }
    }

    /**
     * Same delete-then-insert upsert as downloadLikes, applied to photo likes; local photo likes
     * are never removed here.
     */
    public static void downloadPhotoLikes(UUID trackUUID, UUID userUUID, Context context) throws BackendException {
        try {
            List<TrackPhotoLike> photoLikeList = PhotoTrackerBackend.getPhotoLikes(trackUUID, userUUID, context);
            if(Utils.isNull(photoLikeList)) {
                return;
            }
            for(TrackPhotoLike photoLike : photoLikeList) {
                PhotoLikeDbHelper.get(context).delete(photoLike);
                PhotoLikeDbHelper.get(context).insert(photoLike);
            }
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error occurred when trying downloading photo likes", e);
        }
    }

    /**
     * Inserts comments that are new locally; for existing ones, it copies the stored translation
     * onto the remote object before updateSilent, so a download never erases a translation.
     * Nothing is deleted.
     */
    public static void downloadComments(UUID trackUUID, UUID userUUID, boolean fullLoad, Context context) throws BackendException {
        try {
            List<TrackComment> fullCommentsList = PhotoTrackerBackend.getComments(trackUUID, userUUID, fullLoad, context);
            if(Utils.isNull(fullCommentsList))
                return;
            for(TrackComment fullComment : fullCommentsList) {
                TrackComment trackComment = CommentDbHelper.get(context).getCommentById(fullComment.getUUID());
                if(Utils.isNull(trackComment)) {
                    CommentDbHelper.get(context).insert(fullComment);
                }
                else {
                    fullComment.setCommentTranslated(trackComment.getCommentTranslated());
                    CommentDbHelper.get(context).updateSilent(fullComment);
                }
            }
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download comments", e);
        }
    }

    /**
     * Deletes from the database every comment in remoteTrackComments whose UUID is not in
     * localTrackComments. It then inserts or updates every comment of localTrackComments, taking
     * the translation from its match in remoteTrackComments, and makes sure each comment author
     * exists in the users table.
     */
    public static void syncComments(List<TrackComment> localTrackComments, List<TrackComment> remoteTrackComments, Context context) {
        if(Utils.isNull(localTrackComments))
            return;
        // A null remoteTrackComments skips the deletion pass; a null localTrackComments returns
        // before anything is changed.
        if (!Utils.isNull(remoteTrackComments)) {
            for(TrackComment localComment : remoteTrackComments) {
                TrackComment remoteComment = TrackComment.find(localTrackComments, localComment.getUUID());
                if(Utils.isNull(remoteComment))
                    CommentDbHelper.get(context).delete(localComment);
            }
        }
        for(TrackComment trackComment : localTrackComments) {
            TrackComment localComment = TrackComment.find(remoteTrackComments, trackComment.getUUID());
            if(Utils.isNull(localComment)) {
                CommentDbHelper.get(context).insert(trackComment);
            }
            else {
                trackComment.setCommentTranslated(localComment.getCommentTranslated());
                CommentDbHelper.get(context).updateSilent(trackComment);
            }

            // An author is inserted only when missing; an existing user row is not updated by this
            // pass.
            if(Utils.isNull(UserDbHelper.get(context).getUserById(trackComment.getUser().getUUID())))
                UserDbHelper.get(context).insert(trackComment.getUser());
        }
    }

    /**
     * Upserts every remote user except the current user, choosing insert or update by a lookup on
     * the UUID. Nothing happens when no user is logged in or the backend returns null.
     */
    public static void downloadUsers(Context context) throws BackendException {
        try {
            User currentUser = CurrentUser.get(context).getCurrentUser();
            List<User> users = PhotoTrackerBackend.getRemoteUsersWithAttempts(context);
            if(!Utils.isNull(currentUser) && !Utils.isNull(users)) {
                for(User tempUser : users) {
                    // The current user's own row is never written from the remote user list.
                    if(tempUser.getUUID().equals(currentUser.getUUID()))
                        continue;
                    if(Utils.isNull(UserDbHelper.get(context).getUserById(tempUser.getUUID())))
                        UserDbHelper.get(context).insert(tempUser);
                    else
                        UserDbHelper.get(context).update(tempUser);
                }
            }
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download users", e);
        }
    }

    /**
     * Single-user form of downloadUsers: the same insert-or-update, also skipped when the fetched
     * user is the current user.
     */
    public static void downloadUser(UUID userUUID, Context context) throws BackendException {
        try {
            User currentUser = CurrentUser.get(context).getCurrentUser();
            User user = PhotoTrackerBackend.getRemoteUserWithAttempts(userUUID, context);
            if(!Utils.isNull(currentUser) && !Utils.isNull(user)) {
                if(!user.getUUID().equals(currentUser.getUUID())) {
                    if(Utils.isNull(UserDbHelper.get(context).getUserById(user.getUUID()))) {
                        UserDbHelper.get(context).insert(user);
                    }
                    else {
                        UserDbHelper.get(context).update(user);
                    }
                }
            }
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download user", e);
        }
    }

    /**
     * Insert-only merge: a remote notification is added when Notification.isExist cannot find it
     * in the local list; existing notifications are neither updated nor deleted.
     */
    public static void downloadNotifications(Context context) throws BackendException {
        try {
            List<Notification> notificationRemoteList = PhotoTrackerBackend.getNotifications(context);
            // The local list is read before the null check, so it is fetched even when the remote
            // call returns null.
            List<Notification> notificationLocalList = NotificationDbHelper.get(context).getNotifications();
            if(Utils.isNull(notificationRemoteList))
                return;

            for(Notification notification : notificationRemoteList) {
                if(!Notification.isExist(notificationLocalList, notification))
                    NotificationDbHelper.get(context).insert(notification);
            }
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download notifications", e);
        }
    }

    /**
     * Messages missing locally are written with a delete followed by an insert; existing ones are
     * updated from the remote copy.
     */
    public static void downloadMessages(UUID userUUID, Context context) throws BackendException {
        try {
            List<Message> messageRemoteList = PhotoTrackerBackend.getMessages(userUUID, context);
            if(Utils.isNull(messageRemoteList))
                return;

            for(Message messageRemote : messageRemoteList) {
                Message messageLocal = MessageDbHelper.get(context).getMessage(messageRemote.getUUID());
                if(Utils.isNull(messageLocal)) {
                    MessageDbHelper.get(context).delete(messageRemote);
                    MessageDbHelper.get(context).insert(messageRemote);
                    continue;
                }

                //we must keep local translated message and new flag on the remote object
                messageRemote.setMessageTranslated(messageLocal.getMessageTranslated());
                // Without carrying over the local new flag, every update would reset read state to
                // whatever the server reports.
                messageRemote.setNew(messageLocal.getNew());
                MessageDbHelper.get(context).update(messageRemote);
            }
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download private messages", e);
        }
    }

    /**
     * Builds the set of user UUIDs made of the current user plus every friend stored locally, then
     * downloads each avatar once. Because friends are read from the local table, friends added
     * remotely only count after downloadFriends has run.
     */
    public static void downloadAllSuitableUserAvatars(Context context) throws BackendException {
        try {
            // The HashSet removes duplicates, so a user listed twice causes a single avatar
            // request.
            HashSet<UUID> userToDownloadUuids = new HashSet<>();
            User currentUser = CurrentUser.get(context).getCurrentUser();
            if(Utils.isNull(currentUser))
                return;

            userToDownloadUuids.add(currentUser.getUUID());

            List<Friend> friendList = FriendDbHelper.get(context).getFriends();
            if(!Utils.isNull(friendList)) {
                for(Friend friend : friendList) {
                    userToDownloadUuids.add(friend.getFriendUser().getUUID());
                }
            }

            for(UUID userUUID : userToDownloadUuids) {
                downloadUserAvatarWithBlobById(userUUID, context);
            }

            // force to reload because we may have downloaded new current user avatar
            CurrentUser.get(context).forceToReload();
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download user avatars", e);
        }
    }

    /**
     * Downloads only the avatar of the POI's owner; a null POI returns before any network call.
     */
    public static void downloadAllSuitableUserAvatarsByPOI(POI poi, Context context) throws BackendException {
        if(Utils.isNull(poi))
            return;
        try {
            downloadUserAvatarWithBlobById(poi.getUserUUID(), context);
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download user avatars by POI", e);
        }
    }

    /**
     * Collects the owners, likers, photo likers and commenters of every locally stored feed track
     * for the filter user over all periods. Each avatar is then fetched once; for example, a user
     * who owns one track and comments on two others gets a single download.
     */
    public static void downloadAllSuitableUserAvatarsByFilterUser(UUID filterUserUUID, Context context) throws BackendException {
        try {
            HashSet<UUID> userToDownloadUuids = new HashSet<>();
            List<Track> trackList = TrackDbHelper.get(context).getFeedTracks(filterUserUUID, Settings.TrackPeriodTypes.ALL, null);
            if(! Utils.isNull(trackList)) {
                for(Track track : trackList) {
                    userToDownloadUuids.add(track.getUserUUID());
                    if (!Utils.isNull(track.getTrackLikes())) {
                        for (TrackLike like : track.getTrackLikes()) {
                            userToDownloadUuids.add(like.getUser().getUUID());
                        }
                    }
                    if (!Utils.isNull(track.getTrackPhotoLikes())) {
                        for (TrackPhotoLike photoLike : track.getTrackPhotoLikes()) {
                            userToDownloadUuids.add(photoLike.getUser().getUUID());
                        }
                    }
                    if (!Utils.isNull(track.getTrackComments())) {
                        for (TrackComment trackComment : track.getTrackComments()) {
                            userToDownloadUuids.add(trackComment.getUser().getUUID());
                        }
                    }
                }
            }
            for(UUID userUUID : userToDownloadUuids) {
                downloadUserAvatarWithBlobById(userUUID, context);
            }
            // force to reload because we may have downloaded new current user avatar
            CurrentUser.get(context).forceToReload();
        } catch (BackendException e) {
            throw e;
        }
        catch (Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download user avatars", e);
        }
    }

    /**
     * Uses only the first element of the remote avatar list. When no avatar is stored, the avatar
     * row is written and its blob is always downloaded; otherwise the row is always updated, and
     * the blob is downloaded only when the server timestamps differ.
     */
    public static void downloadUserAvatarWithBlobById(UUID userUUID, Context context) throws BackendException {
        List<UserAvatar> userAvatarRemoteList = PhotoTrackerBackend.getUserAvatar(userUUID, context);
        if(!Utils.isNull(userAvatarRemoteList) && userAvatarRemoteList.size() > 0) {
            UserAvatar userAvatarRemote = userAvatarRemoteList.get(0);
            UserAvatar userAvatarLocal = UserAvatarDbHelper.get(context).getUserAvatar(userUUID);
            if(Utils.isNull(userAvatarLocal)) {
                UserAvatarDbHelper.get(context).delete(userAvatarRemote);
                UserAvatarDbHelper.get(context).insert(userAvatarRemote);
                if(!Utils.isNull(userAvatarRemote.getBlob()))
                    downloadBlobById(userAvatarRemote.getBlob().getUUID(), context);
                return;
            }

            UserAvatarDbHelper.get(context).update(userAvatarRemote);
            // let's check if downloaded remote avatar has the same timestamp
            boolean downloadBlob = !userAvatarRemote.getServerTimeStamp().equals(userAvatarLocal.getServerTimeStamp());
            // if downloaded remote avatar has different timestamp then download the related blob
            if(downloadBlob && !Utils.isNull(userAvatarRemote.getBlob())) {
                downloadBlobById(userAvatarRemote.getBlob().getUUID(), context);
            }
        }
    }

    /**
     * Reads the local blob before fetching the remote one. A null remote blob leaves the database
     * unchanged; otherwise the blob is inserted with a delete first when absent, or updated when
     * present.
     */
    private static void downloadBlobById(UUID blobUUID, Context context) throws BackendException {
        Blob blob = BlobDbHelper.get(context).getBlobById(blobUUID);
        Blob blobRemote = PhotoTrackerBackend.getRemoteBlob(blobUUID, context);
        if(!Utils.isNull(blobRemote)) {
            if(Utils.isNull(blob)) {
                BlobDbHelper.get(context).delete(blobRemote);
                BlobDbHelper.get(context).insert(blobRemote);
            }
            else {
                BlobDbHelper.get(context).update(blobRemote);
            }
        }
    }

    /**
     * Bulk version that fetches all avatars by passing a null user UUID and applies the same
     * avatar and blob rules inline. It returns how many avatars were processed, changed or not,
     * and never throws.
     */
    public static int downloadUserAvatars(Context context) {
        try {
            User currentUser = CurrentUser.get(context).getCurrentUser();
            List<UserAvatar> userAvatarRemoteList = PhotoTrackerBackend.getUserAvatar(null, context);
            if(!Utils.isNull(currentUser) && !Utils.isNull(userAvatarRemoteList)) {
                int count = 0;
                for(UserAvatar userAvatarRemote : userAvatarRemoteList) {
                    boolean downloadBlob = true;
                    UserAvatar userAvatarLocal = UserAvatarDbHelper.get(context).getUserAvatar(userAvatarRemote.getUserUUID());
                    if(Utils.isNull(userAvatarLocal)) {
                        UserAvatarDbHelper.get(context).delete(userAvatarRemote);
                        UserAvatarDbHelper.get(context).insert(userAvatarRemote);
                    }
                    else {
                        UserAvatarDbHelper.get(context).update(userAvatarRemote);
                        // Equal timestamps mean the stored blob is current, so the blob fetch is
                        // skipped for this avatar.
                        if(userAvatarRemote.getServerTimeStamp().equals(userAvatarLocal.getServerTimeStamp())) downloadBlob = false;
                    }
                    if(downloadBlob && !Utils.isNull(userAvatarRemote.getBlob())) {
                        Blob blob = BlobDbHelper.get(context).getBlobById(userAvatarRemote.getBlob().getUUID());
                        Blob blobRemote = PhotoTrackerBackend.getRemoteBlob(userAvatarRemote.getBlob().getUUID(), context);
                        if(!Utils.isNull(blobRemote)) {
                            if(Utils.isNull(blob)) {
                                BlobDbHelper.get(context).delete(blobRemote);
                                BlobDbHelper.get(context).insert(blobRemote);
                            }
                            else
                                BlobDbHelper.get(context).update(blobRemote);
                        }
                    }
                    count++;
                }
                // force to reload because we may have downloaded new current user avatar
                CurrentUser.get(context).forceToReload();
                return count;
            }
        } catch (Exception e) {
            // Any failure is logged with its stack trace and the method falls through to return 0,
            // the same value as when no user is logged in or the list is null.
            Log.e(TAG, "downloadUserAvatars: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        // A zero result does not distinguish an error from an empty or skipped download.
        return 0;
    }

    // *** POIs ***
    public static void downloadMyPOIs(boolean fullLoad, Context context, OnCallback callback) throws BackendException, InterruptedException{
        if (Utils.isNull(context))
            return;

        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser))
            return;
        // The local list is read after the merge, so the POIs that were just inserted are also in
        // the remote list and survive the pruning. Pruning only happens on a full load, because a
        // partial remote list cannot prove that a POI was deleted on the server.
        List<POI> poiListRemote = downloadPOIs(currentUser.getUUID(), null, null, fullLoad, context, callback);
        List<POI> poiListLocal = POIDbHelper.get(context).getMyPOIs();
        if(fullLoad)
            removeLocalPOIsByRemotePOIs(poiListLocal, poiListRemote, context);
    }

    public static void downloadFriendsPOIs(boolean fullLoad, Context context, OnCallback callback) throws BackendException, InterruptedException {
        if (Utils.isNull(context))
            return;

        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser))
            return;
        // Passes the current user's UUID in the friend slot and prunes against the friend POIs
        // stored locally.
        List<POI> poiListRemote = downloadPOIs(null, currentUser.getUUID(), null, fullLoad, context, callback);
        List<POI> poiListLocal = POIDbHelper.get(context).getFriendPOIs();
        if(fullLoad)
            removeLocalPOIsByRemotePOIs(poiListLocal, poiListRemote, context);
    }

    /**
     * Unlike the two methods above, this performs no context or logged-in user check before
     * downloading.
     */
    public static void downloadPOIsByUserUUID(UUID userUUID, boolean fullLoad, Context context, OnCallback callback) throws BackendException, InterruptedException {
        List<POI> poiListRemote = downloadPOIs(userUUID, null, null, fullLoad, context, callback);
        List<POI> poiListLocal = POIDbHelper.get(context).getPOIsByUserUUID(userUUID);
        if(fullLoad)
            removeLocalPOIsByRemotePOIs(poiListLocal, poiListRemote, context);
    }

    /**
     * Deletes local POIs whose UUID is absent from the remote list, but only those marked SYNC;
     * POIs with a different sync state are kept. The method returns early when isNullVarArgs
     * reports a null argument, so a null remote list from downloadPOIs never deletes anything.
     */
    private static void removeLocalPOIsByRemotePOIs(List<POI> poiListLocal, List<POI> poiListRemote, Context context) {
        if(Utils.isNullVarArgs(poiListRemote, poiListLocal, context))
            return;
        for(POI poiLocal : poiListLocal) {
            if(Utils.isNull(poiLocal))
                continue;
            if(Utils.isNull(POI.findPOI(poiListRemote, poiLocal.getUUID()))) {
                //	remote poi is missing
                if(!DbSchema.SYNC.equals(poiLocal.getSync()))
                    continue;
                POIDbHelper.get(context).deleteReal(poiLocal);
            }
        }
    }

    /**
     * Forces a full load filtered by this POI's UUID and returns the first merged POI, or null
     * when the result is empty.
     */
    public static POI downloadPOIByUUID(UUID poiUUID, Context context, OnCallback callback) throws BackendException, InterruptedException {
        List<POI> poiList = downloadPOIs(null, null, poiUUID, true, context, callback);
        if(ListUtils.isEmpty(poiList))
            return  null;
        return poiList.get(0);
    }

    /**
     * Merges the remote POIs the same way tracks are merged, except that each remote list item is
     * stored directly, without a second fetch. It returns the remote list so the callers can
     * prune, or null when the backend returned null.
     */
    private static List<POI> downloadPOIs(UUID userUUID, UUID friendUUID, UUID uuid, boolean fullLoad, Context context, OnCallback callback) throws BackendException, InterruptedException {
        try {
            User user = CurrentUser.get(context).getCurrentUser();
            List<POI> poiListRemote = PhotoTrackerBackend.getPOIs(userUUID, friendUUID, uuid, fullLoad, context);
            if(Utils.isNull(poiListRemote)) {
                return null;
            }
            for (POI remoteUserPOI : poiListRemote) {
                if(!Utils.isNull(callback)) {
                    callback.onProgress();
                }

                POI localPOI = POIDbHelper.get(context).getPOIById(remoteUserPOI.getUUID());
                if(Utils.isNull(localPOI)) {
                    // deleteReal clears any row with this UUID so that insertSynced stores a
                    // single copy, marked as synced.
                    POIDbHelper.get(context).deleteReal(remoteUserPOI);
                    POIDbHelper.get(context).insertSynced(remoteUserPOI);
                    continue;
                }
                if(remoteUserPOI.getServerTimeStamp().equals(localPOI.getServerTimeStamp()))
                    continue;
                //  local POI changed but not synced yet and it belongs to the current user
                if(localPOI.getSync().equals(DbSchema.NOT_SYNC) && !Utils.isNull(user) && user.getUUID().equals(localPOI.getUserUUID()))
                    continue;
                POIDbHelper.get(context).updateSynced(remoteUserPOI);
            }
            return poiListRemote;
        } catch (BackendException e) {
            throw e;
        } catch (InterruptedException ie) {
            throw ie;
        } catch(Exception e) {
            throw ExceptionHelper.getBackendException("Error when try download POIs", e);
        }
    }
}
