/*
 * Sends one UserLocation for the current user to the backend on a background task and reports the
 * outcome to an optional callback. doInBackground returns early when no access token is stored.
 * Otherwise it calls PhotoTrackerBackend.uploadUserLocation and stores any exception's text in
 * mErrorDescription. onPostExecute picks onFailed when that text is non-blank; otherwise it calls
 * onCompleted with the same location object that was passed in.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 *  Upload user location to remote site
 */

public class UserLocationUploadTask extends AsyncTaskRunner<Void> {

    public interface OnFinished {
        abstract void onCompleted(UserLocation uploadedLocation);
        abstract void onFailed(String errorDescription);
    }

    private static final String TAG = "UserLocationUploadTask";

    /**
     * Handed back unchanged to onCompleted; the task never replaces it with a server result.
     */
    private UserLocation mUserLocation;
    private OnFinished mCallback;
    private String mErrorDescription = "";
    private Context mContext;

    public UserLocationUploadTask(UserLocation userLocation, Context context, OnFinished callback) {
        mUserLocation = userLocation;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A missing token skips the upload, but since the description stays empty the callback
        // still gets onCompleted with the unsent location.
        if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken()))
            return null;
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            User user = CurrentUser.get(mContext).getCurrentUser();
            PhotoTrackerBackend.uploadUserLocation(mUserLocation, user, mContext);
        } catch (Exception ex) {
            // The exception's message is preferred, with toString as the fallback; both message
            // and stack trace are logged as errors.
            setErrorDescription(StringUtils.coalesce(ex.getMessage(), ex.toString()));
            Log.e(TAG, ex.getMessage()+"\n"+ Debug.getStackTrace(ex));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (Utils.isNull(mCallback))
            return;
        // Any non-blank description routes to onFailed; with no callback nothing is reported.
        if (isErrorHappened())
            mCallback.onFailed(getErrorDescription());
        else
            mCallback.onCompleted(mUserLocation);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String value) {
        mErrorDescription = value;
    }
}
