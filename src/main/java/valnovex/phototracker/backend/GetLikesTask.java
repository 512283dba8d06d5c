/*
 * Fetches the like records of one track from the backend and hands the list to an OnTaskFinished
 * callback through onTaskGetLikesCompleted. The lookup and both callback calls happen inside
 * doInBackground; a BackendException becomes onTaskFailed with the exception message.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;

public class GetLikesTask extends AsyncTaskRunner<Void> {

    private Track mTrack;
    private Context mContext;
    OnTaskFinished mCallback;

    public GetLikesTask(Track track, Context context, OnTaskFinished callback) {
        this.mTrack = track;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // Only the track's UUID identifies what to load; the first argument to getLikes is
            // passed as null.
            List<TrackLike> trackLikes = PhotoTrackerBackend.getLikes(null, mTrack.getUUID(), mContext );

            mCallback.onTaskGetLikesCompleted(trackLikes);
        }
        catch (BackendException accessEx ) {
            // On a BackendException the trace is printed and the callback is told of the failure.
            accessEx.printStackTrace();
            mCallback.onTaskFailed(accessEx.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute() {

    }
}
