/*
 * Sends a like or unlike for a track to the backend, with the Activity serving as the context. On
 * success the callback gets the same track back. On a BackendException the error text is shown as
 * a toast and the callback gets onTaskFailed(null), so the error text never reaches it.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.widget.Toast;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;

public class LikeTask extends AsyncTaskRunner<Void> {

    private Track mTrack;
    private Boolean mLike;
    private Activity mActivity;
    OnTaskFinished mCallback;

    public LikeTask(Track track, Boolean like, Activity activity, OnTaskFinished callback) {
        this.mTrack = track;
        this.mLike = like;
        this.mActivity = activity;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            PhotoTrackerBackend.likeTrack( mTrack.getUUID(), mLike, mActivity );

            mCallback.onTaskCompleted(mTrack);
        }
        catch (final BackendException accessEx ) {
            accessEx.printStackTrace();
            // Toasts must be created on the UI thread, so the display is posted through
            // runOnUiThread. The exception is declared final so the anonymous Runnable can read
            // it.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < 2; i++)
                        Toast.makeText(mActivity, accessEx.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            mCallback.onTaskFailed(null);
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
    }
}
