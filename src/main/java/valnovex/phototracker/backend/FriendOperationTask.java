/*
 * Runs one friend-related backend action, chosen by a Modes value, and reports it to an
 * OnFriendOperationCompleted callback. doInBackground dispatches on the mode to
 * PhotoTrackerBackend or SyncDownloadHelper. It then calls onTaskCompleted if no BackendException
 * was thrown; otherwise it logs the error and calls onTaskFailed. Both callbacks are invoked from
 * doInBackground.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.utils.AsyncTaskRunner;

public class FriendOperationTask extends AsyncTaskRunner<Void> {

    public enum Modes {
        FRIEND_ADD,
        FRIEND_ACCEPT,
        FRIEND_DECLINE,
        FRIEND_SYNC_FRIENDS,
        USER_GET
    }

    public static final String TAG = "FriendOperationTask";

    UUID mFriendUUID;
    Modes mMode;
    private Context mContext;
    OnFriendOperationCompleted mCallback;

    public FriendOperationTask(UUID friendUUID, Modes mode, Context context, OnFriendOperationCompleted callback) {
        this.mFriendUUID = friendUUID;
        this.mMode = mode;
        this.mContext = context;
        this.mCallback = callback;
    }

    /**
     * Leaves the friend UUID null, which suits FRIEND_SYNC_FRIENDS because that mode does not pass
     * the UUID on.
     */
    public FriendOperationTask(Modes mode, Context context, OnFriendOperationCompleted callback) {
        this.mFriendUUID = null;
        this.mMode = mode;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The switch has no default branch. A null mode makes it throw NullPointerException,
            // which is not a BackendException, so the catch below does not handle it.
            switch( mMode ) {
                case FRIEND_ADD:
                    PhotoTrackerBackend.addFriend(mFriendUUID, mContext);
                    break;
                case FRIEND_ACCEPT:
                    PhotoTrackerBackend.acceptFriend(mFriendUUID, mContext);
                    break;
                case FRIEND_DECLINE:
                    PhotoTrackerBackend.declineFriend(mFriendUUID, mContext);
                    break;
                case FRIEND_SYNC_FRIENDS:
                    SyncDownloadHelper.downloadFriends(mContext);
                    break;
                case USER_GET:
                    SyncDownloadHelper.downloadUser(mFriendUUID, mContext);
                    break;
            }

            // Called once for every mode that finishes without throwing.
            mCallback.onTaskCompleted();
        }
        catch (BackendException accessEx ) {
            Log.e(TAG, "doInBackground: " + accessEx.getMessage() + "\n" + Debug.getStackTrace(accessEx) );
            mCallback.onTaskFailed(accessEx.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute() {

    }
}
