/*
 * Downloads the black-list flag from the backend in the background, then tells an optional
 * callback the task is over. The context is held through a WeakReference, so the task does not
 * keep it from being garbage collected. If the context is gone by the time doInBackground runs,
 * the download is skipped.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

public class SyncDownloadAccessDeniedStateTask extends AsyncTaskRunner<Void> {

    public static final String TAG = "SyncAccessDenied";

    private WeakReference<Context> mWeakContext;
    private OnTaskFinished mCallback;

    public SyncDownloadAccessDeniedStateTask(Context context, OnTaskFinished callback) {
        this.mWeakContext = new WeakReference<>(context);
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        if( Utils.isNull(mWeakContext) ) {
            return null;
        }

        Context context = mWeakContext.get();

        if( Utils.isNull(context) ) {
            return null;
        }

        try {
            PhotoTrackerBackend.downloadBlackListFlag(context);
        }
        catch (BackendException accessEx ) {
            // A failure is only logged. onPostExecute still calls onTaskCompleted(null), so the
            // callback cannot tell success, failure and a skipped download apart.
            Log.e(TAG,  accessEx.getMessage() + "\n" + Debug.getStackTrace(accessEx) );
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
        if (!Utils.isNull(mCallback)) {
            mCallback.onTaskCompleted(null);
        }
    }
}
