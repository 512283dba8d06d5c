/*
 * Sends a text message to another user through the backend and reports the result to an
 * OnTaskMessagesFinished callback. Unlike the sibling tasks, doInBackground only records a failure
 * in mErrorDescription. onPostExecute then reads that field to choose onTaskFailed or
 * onTaskCompleted, so the callback runs after the background work is done.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskMessagesFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MessageTask extends AsyncTaskRunner<Void> {

    private User mContragentUser;
    private String mMessage;
    private TrackComment mParent;
    private Integer mServiceDesk;
    private Context mContext;
    OnTaskMessagesFinished mCallback;
    /**
     * Null until a BackendException sets it; onPostExecute treats a null or blank value as
     * success.
     */
    private String mErrorDescription;

    public MessageTask(User contragentUser, String message, Integer serviceDesk, Context context, OnTaskMessagesFinished callback) {
        this.mContragentUser = contragentUser;
        this.mMessage = message;
        this.mServiceDesk = serviceDesk;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            PhotoTrackerBackend.sendMessage( mContragentUser.getUUID(), mMessage, mServiceDesk, mContext );
        }
        catch (BackendException accessEx) {
            // An access-denied error also sets the need-to-re-login flag in Settings, on top of
            // being reported as a failure.
            if( accessEx.isUserNoAccess() ) {
                Settings.get(mContext).setNeedToReLogin(true);
            }
            // The stored text is the only failure marker. A null or blank exception message is
            // replaced by the exception's own description.
            setErrorDescription(StringUtils.coalesce(accessEx.getMessage(), accessEx.toString()));
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
        // Without a callback the outcome is dropped.
        if( Utils.isNull(mCallback) ) {
            return;
        }

        // For example, if sendMessage throws with message "timeout", the field holds "timeout" and
        // onTaskFailed("timeout") is called.
        if( isErrorHappenned() ) {
            mCallback.onTaskFailed(getErrorDescription());
        }
        else {
            mCallback.onTaskCompleted(null);
        }
    }

    private boolean isErrorHappenned() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String mErrorDescription) {
        this.mErrorDescription = mErrorDescription;
    }
}
