/*
 * Uploads one track comment for the current user to the backend in the background and reports the
 * result to an optional listener. The error description field carries the outcome from
 * doInBackground to onPostExecute. It is set when no access token is stored or the upload throws,
 * and a non-blank value means failure.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;

import static valnovex.phototracker.utils.Utils.isNull;

public class TrackCommentUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "TrackCommentUploadTask";

    private Context mContext;
    private TrackComment mTrackComment;
    private OnFinished mCallback;
    /**
     * Starts as empty, which isErrorHappenned reads as no error.
     */
    private String mErrorDescription = "";

    public TrackCommentUploadTask(TrackComment aTrackComment,
                                  Context aContext, OnFinished aCallback) {
        mTrackComment = aTrackComment;
        mContext = aContext;
        mCallback = aCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) {
            setErrorDescription("No access token");
            return null;
        }
        // Cleared just before the upload, so only a failure from this attempt can mark the task as
        // failed.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            PhotoTrackerBackend.uploadTrackComment(mTrackComment, CurrentUser.get(mContext).getCurrentUser(), mContext);
        } catch (Exception e) {
            // The exception description doubles as the failure flag read in onPostExecute.
            setErrorDescription(StringUtils.coalesce(e.getMessage(), e.toString()));
            // Logged together with the stack trace; the listener only receives the description
            // stored above.
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (isNull(mCallback)) {
            return;
        }
        // An upload counts as failed when no access token was stored or the upload threw.
        // Otherwise onCompleted receives the same comment that was passed in.
        if (isErrorHappenned()) {
            if (!isNull(mCallback)) {
                mCallback.onFailed(getErrorDescription());
            }
        } else {
            if (!isNull(mCallback)) {
                mCallback.onCompleted(mTrackComment);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * A null or blank description means success, so without a missing token or an exception the
     * empty string leads to onCompleted.
     */
    private boolean isErrorHappenned() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String aErrorDescription) {
        mErrorDescription = aErrorDescription;
    }

    public interface OnFinished {
        void onCompleted(TrackComment aTrackComment);
        void onFailed(String aErrorDescription);
    }

}
