/*
 * Background task that fetches a single track by UUID with retries and passes it to the callback's
 * onTaskCompleted after execution. On a BackendException it posts an error notification and the
 * callback receives null; onTaskFailed is not called by this class.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.UUID;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

// Download updated live track from server
public class SyncDownloadLiveTrackTask extends AsyncTaskRunner<Void> {
    UUID mTrackUUID;
    OnTaskFinished mCallback;
    /**
     * Written by doWork on the background thread and read by onPostExecute.
     */
    Track mTrackResult;
    private Context mContext;

    public SyncDownloadLiveTrackTask(UUID trackUUID, Context context, OnTaskFinished callback){
        mTrackUUID = trackUUID;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        doWork();
        return null;
    }

    @Override
    protected void onPostExecute() {
        if(!Utils.isNull(mCallback))
            mCallback.onTaskCompleted(mTrackResult);
    }

    private void doWork() {
        // Resetting to null means an early return or a failure reports null rather than a track
        // from an earlier run.
        mTrackResult = null;
        if (Utils.isNull(mContext))
            return;
        User currUser = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(currUser))
            return;

        try {
            mTrackResult = PhotoTrackerBackend.getRemoteTrackWithAttempts(mTrackUUID, mContext);
        } catch (BackendException e) {
            // While offline, the notification shows the no-connection string instead of the
            // exception message.
            ErrorNotification.get(mContext).notify(!ConnectivityStatus.isConnected(mContext) ? mContext.getResources().getString(R.string.no_connection) : e.getMessage());
        }
    }

    public interface OnTaskFinished {
        void onTaskFailed(String message);
        void onTaskCompleted(Track resultTrack);
    }
}
