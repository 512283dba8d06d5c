/*
 * Fetches the current user's list of UserLocation entries from the backend on a background task
 * and hands it to an optional callback. doInBackground returns early when no access token is
 * stored. Otherwise it asks PhotoTrackerBackend.getRemoteUserLocations for the list and stores it
 * in mUserLocations. A BackendException that reports no access also sets the re-login flag in
 * Settings. onPostExecute chooses onFailed or onCompleted from whether mErrorDescription is blank.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 *  Get user locations from remote site
 */

public class UserLocationsGetTask extends AsyncTaskRunner<Void> {

    public interface OnFinished {
        abstract void onCompleted(List<UserLocation> userLocations);
        abstract void onFailed(String errorDescription);
    }

    private static final String TAG = "UserLocationStopTask";

    private OnFinished mCallback;
    private String mErrorDescription = "";
    private Context mContext;
    /**
     * Set only by a successful fetch; otherwise it stays null.
     */
    private List<UserLocation> mUserLocations;

    public UserLocationsGetTask(Context context, OnFinished callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With no token the fetch is skipped, the description stays empty and onCompleted receives
        // a null list.
        if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken()))
            return null;
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            User user = CurrentUser.get(mContext).getCurrentUser();
            mUserLocations = PhotoTrackerBackend.getRemoteUserLocations(user, mContext);
        } catch (BackendException ex) {
            // A no-access reply marks in Settings that a new login is needed; the error text still
            // reaches onFailed, and this path writes no log entry.
            if (ex.isUserNoAccess())
                Settings.get(mContext).setNeedToReLogin(true);
            setErrorDescription(StringUtils.coalesce(ex.getMessage(), ex.toString()));
        } catch (Exception ex) {
            // Other failures keep their message or toString and are logged with a stack trace.
            setErrorDescription(StringUtils.coalesce(ex.getMessage(), ex.toString()));
            Log.e(TAG, ex.getMessage()+"\n"+ Debug.getStackTrace(ex));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (Utils.isNull(mCallback))
            return;
        // A failed fetch leaves the list null, but onFailed is chosen here, so onCompleted only
        // sees null when the token was missing.
        if (isErrorHappened())
            mCallback.onFailed(getErrorDescription());
        else
            mCallback.onCompleted(mUserLocations);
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
