/*
 * Uploads one track for the current user on a background task, shows an upload notification, and
 * reports the outcome to an optional callback. onPreExecute starts the notification.
 * doInBackground checks for a stored access token, calls PhotoTrackerBackend.uploadTrack, and
 * writes any failure text into mErrorDescription. onPostExecute reads only that field to choose
 * onFailed or onCompleted, so a blank description means success.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.notification.TrackUploadNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackUploadTask extends AsyncTaskRunner<Void> {

    public interface OnFinished {
        abstract void onCompleted(Track uploadedTrack);
        abstract void onFailed(String errorMessage);
    }

    private static final String TAG = "TrackUploadTask";

    Track mTrack;
    private Context mContext;
    String mErrorDescription = "";
    OnFinished mCallback;

    public TrackUploadTask(Track track, Context context, OnFinished callback) {
        mTrack = track;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        TrackUploadNotification.get(mContext).notify(null);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cleared first so that only a failure from this run makes isErrorHappenned return true.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // Without a stored access token nothing is sent; the description set here makes
            // onPostExecute call onFailed.
            if (StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) {
                setErrorDescription("Access token is missing");
                TrackUploadNotification.get(mContext).notifyFinish();
                return null;
            }
            PhotoTrackerBackend.uploadTrack(mTrack, CurrentUser.get(mContext).getCurrentUser(), mContext);
            TrackUploadNotification.get(mContext).notifyFinish();
        } catch (PhotoTrackerException ex) {
            setErrorDescription(ex.getResponseErrorMessage(mContext));
            ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.backend_upload_error_title));
        } catch (Exception ex) {
            setErrorDescription(ex.toString());
            ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.backend_upload_error_title));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        // With no callback the outcome is simply dropped.
        if (Utils.isNull(mCallback))
            return;
        if (isErrorHappenned())
            mCallback.onFailed(getErrorDescription());
        else
            mCallback.onCompleted(mTrack);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Success is judged only by the description text, so a failure whose message is blank would
     * reach onCompleted.
     */
    private boolean isErrorHappenned() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String value) {
        mErrorDescription = value;
    }

}
