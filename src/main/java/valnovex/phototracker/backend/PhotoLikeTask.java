/*
 * Sends a like or unlike for a single named photo of a track to the backend, with the Activity as
 * the context. The callback is called from doInBackground: on success with the track, and on a
 * BackendException with null through onTaskFailed. An error toast appears only while the device
 * reports a connection, so offline failures reach the callback with no message on screen.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.widget.Toast;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;

public class PhotoLikeTask extends AsyncTaskRunner<Void> {

    private Track mTrack;
    private String mPhotoName;
    private Boolean mLike;
    private Activity mActivity;
    OnTaskFinished mCallback;

    public PhotoLikeTask(Track track, String photoName,
            Boolean like, Activity activity, OnTaskFinished callback) {
        this.mTrack = track;
        this.mPhotoName = photoName;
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
            PhotoTrackerBackend.likePhoto( mTrack.getUUID(), mPhotoName, mLike, mActivity );

            mCallback.onTaskCompleted(mTrack);
        }
        catch (final BackendException accessEx ) {
            if( ConnectivityStatus.isConnected(mActivity) ) {
                accessEx.printStackTrace();
                // The toast is posted to the UI thread through runOnUiThread, and the same long
                // toast is shown twice in a row.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < 2; i++)
                            Toast.makeText(mActivity, accessEx.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            mCallback.onTaskFailed(null);
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
    }
}
