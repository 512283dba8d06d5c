/*
 * Uploads one POI for the current user to the backend, keeps an upload notification up to date,
 * and reports the result to an optional OnFinished callback. onPreExecute shows the progress
 * notification. doInBackground performs the upload and stores any failure as text in
 * mErrorDescription. onPostExecute maps a non-blank description to onFailed and a blank one to
 * onCompleted. Every failure path also raises an error notification titled with the upload-error
 * string.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.notification.POIUploadNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class POIUploadTask extends AsyncTaskRunner<Void> {

    public interface OnFinished {
        void onCompleted(POI poi);
        void onFailed(String errorDescription);
    }

    private static final String TAG = "POIUploadTask";

    private Context mContext;
    OnFinished mCallback;
    POI mPOI;
    /**
     * Blank means success. It is reset to empty at the start of doInBackground, so only a failure
     * in the current run can make onPostExecute report onFailed.
     */
    String mErrorDescription = "";

    public POIUploadTask(POI poi, Context context, OnFinished callback) {
        this.mPOI = poi;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        POIUploadNotification.get(mContext).notify(null);
    }

    @Override
    protected Void doInBackground(Void... params) {

        mErrorDescription = StringUtils.EMPTY_STRING;

        try {
            // Without an access token, the upload is skipped. The task then ends as a failure with
            // an error notification.
            if( !StringUtils.isNullOrBlank(Settings.get(mContext).getPhotoTrackerAccessToken())) {
                PhotoTrackerBackend.uploadPOI( mPOI, CurrentUser.get(mContext).getCurrentUser(), mContext );

                POIUploadNotification.get(mContext).notifyFinish();
            }
            else {
                POIUploadNotification.get(mContext).notifyFinish();
                setErrorDescription(mContext.getResources().getString(R.string.backend_upload_error_title));

                ErrorNotification.get(mContext).notify(getErrorDescription(),
                        mContext.getResources().getString(R.string.backend_upload_error_title));
            }
        }
        catch (PhotoTrackerException ptEx ) {
            // A PhotoTrackerException is described by getResponseErrorMessage, which gives its
            // localized code and description text.
            setErrorDescription(ptEx.getResponseErrorMessage(mContext));

            ErrorNotification.get(mContext).notify(getErrorDescription(),
                    mContext.getResources().getString(R.string.backend_upload_error_title));
        }
        catch( Exception ex ) {
            // Any other exception, including runtime ones, is recorded with toString. That text is
            // never blank, so the run always counts as failed.
            setErrorDescription(ex.toString());

            ErrorNotification.get(mContext).notify(getErrorDescription(),
                    mContext.getResources().getString(R.string.backend_upload_error_title));
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
        if( Utils.isNull(mCallback) ) {
            return;
        }

        if( isErrorHappenned() ) {
            mCallback.onFailed(getErrorDescription());
        }
        else {
            // On success the callback receives the same POI object the task was created with.
            mCallback.onCompleted(mPOI);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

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
