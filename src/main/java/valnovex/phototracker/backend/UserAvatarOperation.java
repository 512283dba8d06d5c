/*
 * Uploads a user avatar on a background task and reports to an OnUserOperationCompleted callback.
 * change() starts a new AsyncUserAvatarUpload. Its onPreExecute may show a spinner on the
 * activity, doInBackground sends the avatar through doWork, and onPostExecute stops the spinner
 * and calls onTaskCompleted or onTaskFailed. The inner task's mErrorMessage is the only state
 * carried from the background step to the UI step.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserAvatarOperation {

    public static final String TAG = "UserAvatarOperation";

    private UserAvatar mUserAvatar;
    private Context mContext;
    private OnUserOperationCompleted mCallback;
    private Activity mActivity;
    /**
     * When true, no spinner is shown even if an activity is given.
     */
    private boolean mSilentMode;

    public UserAvatarOperation(UserAvatar userAvatar, boolean silentMode, Context context, Activity activity, OnUserOperationCompleted callback) {
        mUserAvatar = userAvatar;
        mSilentMode = silentMode;
        mContext = context;
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Each call creates and starts a new inner task, so its error message and spinner start fresh.
     */
    public void change() {
        runTask();
    }

    private void runTask() {
        new AsyncUserAvatarUpload().executeAsync();
    }


    private class AsyncUserAvatarUpload extends AsyncTaskRunner<Void> {

        private String mErrorMessage;
        private SpinnerProgress mSpinnerProgress;

        @Override
        protected Void doInBackground(Void... params) {
           doWork(mUserAvatar);
           return null;
        }

        @Override
        protected void onPreExecute() {
            mErrorMessage = null;
            // The spinner starts only when not silent and an activity exists; onPostExecute checks
            // the same condition before stopping it.
            if (!mSilentMode && !Utils.isNull(mActivity)) {
                mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, mActivity);
            }
        }

        @Override
        protected void onPostExecute() {
            // Any error while stopping the spinner is swallowed so the callback is still reached.
            try {
                if (!mSilentMode && !Utils.isNull(mActivity)) {
                    mSpinnerProgress.stop();
                }
            } catch (Exception ex) {
                // can ignore this
            }
            if (StringUtils.isNullOrBlank(mErrorMessage)) {
                // On success the callback receives the user re-read from CurrentUser, not data
                // returned by the upload.
                mCallback.onTaskCompleted(CurrentUser.get(mContext).getCurrentUser());
            } else {
                mCallback.onTaskFailed(mErrorMessage);
            }
        }

        /**
         * Send user avatar uploading to web service.
         */
        private boolean doWork(UserAvatar userAvatar) {
            try {
                PhotoTrackerBackend.uploadUserAvatar(userAvatar, CurrentUser.get(mContext).getCurrentUser(), mContext);
                return true;
            } catch (Exception ex) {
                // Keeps a failure text taken from the exception's message or its toString form;
                // onPostExecute treats any non-blank value as failure.
                mErrorMessage = StringUtils.coalesce(ex.getMessage(), ex.toString());
                return false;
            }
        }

    }

}
