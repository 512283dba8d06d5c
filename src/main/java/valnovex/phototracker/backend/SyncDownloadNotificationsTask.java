/*
 * Downloads notifications from the backend on a background thread, retrying up to three times
 * while the device stays connected. The context is held through a weak reference, so the task does
 * nothing if the context has already been reclaimed. onPostExecute calls the optional callback
 * whether or not the download succeeded.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.lang.ref.WeakReference;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;

import static valnovex.phototracker.utils.Utils.isNull;

public class SyncDownloadNotificationsTask extends AsyncTaskRunner<Void> {

    public static final String TAG = SyncDownloadNotificationsTask.class.getSimpleName();

    /**
     * Weak so that a queued task does not keep the context alive; both the reference and its
     * target are checked before any work.
     */
    private WeakReference<Context> mWeakContext;
    private OnTaskFinished mCallback;

    private static final int DOWNLOAD_ATTEMPTS_COUNT = 3;

    public SyncDownloadNotificationsTask(Context aContext, OnTaskFinished aCallback) {
        mWeakContext = new WeakReference<>(aContext);
        mCallback = aCallback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        if (isNull(mWeakContext)) {
            return null;
        }
        Context tmpContext = mWeakContext.get();
        if (isNull(tmpContext)) {
            return null;
        }

        int attempts = 0;
        while (attempts < DOWNLOAD_ATTEMPTS_COUNT) {
            try {
                SyncDownloadHelper.downloadNotifications(tmpContext);
                break;
            } catch (BackendException e) {
                // A failure retries only while attempts remain and the device is connected. With
                // three attempts, failures one and two retry if connected. The third failure
                // stops, posting an error notification only if still connected. Any failure while
                // offline stops at once with no notification.
                ++attempts;
                if (attempts < DOWNLOAD_ATTEMPTS_COUNT && ConnectivityStatus.isConnected(tmpContext)) {
                    // try again
                } else {
                    // notify that error happened
                    if (ConnectivityStatus.isConnected(tmpContext)) {
                        ErrorNotification.get(tmpContext).notify(e.getMessage());
                    }
                    break;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (!isNull(mCallback)) {
            mCallback.onTaskCompleted(null);
        }
    }

}
