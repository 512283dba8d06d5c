/*
 * Starts background synchronisation with the backend for the current user. requestUpdates
 * downloads notifications first and, only if the database then holds active ones, runs a full
 * download with them. requestAccessDeniedState downloads the access-denied state. Both return
 * without action when offline or when no user is signed in. Both start their tasks with
 * executeAsync, so they return before any network work finishes.
 */
package valnovex.phototracker;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.backend.SyncDownloadAccessDeniedStateTask;
import valnovex.phototracker.backend.SyncDownloadNotificationsTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.Utils;

public class RequestBackendHelper {

    /**
     * Also skipped while Settings marks access as denied. The caller's callback is passed only to
     * the full download, so it is never called when the notification task fails or leaves no
     * active notifications.
     */
    public static void requestUpdates(Context context, final OnTaskFinished taskFinishedCallback) {
        User curUser = CurrentUser.get(context).getCurrentUser();

        if( !ConnectivityStatus.isConnected(context) || Utils.isNull(curUser) || Settings.get(context).isAccessDenied() ) {
            return;
        }

        new SyncDownloadNotificationsTask(context, new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                // Read only after the notification task completes, so the list includes what that
                // task stored.
                List<Notification> notifications = NotificationDbHelper.get(context).getActiveNotifications();
                if (notifications.size() > 0) {
                    SyncDownloadTask task = new SyncDownloadTask(SyncDownloadTask.DownloadTypes.FULL, context, taskFinishedCallback, notifications);
                    task.executeAsync();
                }
            }

            @Override
            public void onTaskFailed(String message) {
                // ignore
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> likes) {
                // ignore
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> comments) {
                // ignore
            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> likes) {
                // ignore
            }
        }
        ).executeAsync();
    }

    /**
     * Unlike requestUpdates, this does not look at isAccessDenied, so it runs whatever that flag
     * holds.
     */
    public static void requestAccessDeniedState(Context context, final OnTaskFinished taskFinishedCallback) {
        User curUser = CurrentUser.get(context).getCurrentUser();

        if( !ConnectivityStatus.isConnected(context) || Utils.isNull(curUser) )
            return;

        SyncDownloadAccessDeniedStateTask task = new SyncDownloadAccessDeniedStateTask(context, taskFinishedCallback);
        task.executeAsync();
    }

}
