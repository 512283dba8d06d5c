/*
 * A started service that runs one full sync download in the foreground and then stops itself.
 * onStartCommand first creates the notification, then startSync promotes the service to foreground
 * with that notification's stub and launches a SyncDownloadTask that receives the same
 * notification. Whether the task reports completion or failure, the service cancels the task if it
 * is not already cancelled and stops; onDestroy clears the notification. Clients can bind to reach
 * the running instance through LocalBinder.
 */
package valnovex.phototracker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.notification.NotificationDescriptor;
import valnovex.phototracker.notification.SyncNotification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SyncService extends Service {
    /**
     * Intent extra read as a boolean and passed to the download task as its forceReload flag; a
     * missing extra means false.
     */
    public static final String EXTRA_FORCE_RELOAD = "EXTRA_FORCE_RELOAD";

    private static final String TAG = "SyncService";

    private final IBinder mBinder = new LocalBinder();

    /**
     * Created in initNotification; startSync, updateNotification and onDestroy all read it.
     */
    private SyncNotification mSyncNotification;
    /**
     * Held so stopService can cancel a download still in progress.
     */
    private SyncDownloadTask mSyncDownloadTask;


    public class LocalBinder extends Binder {
        public SyncService getService() {
            // Return this instance so clients can call public methods
            return SyncService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            // Must run before startSync, which reads the stub notification from mSyncNotification.
            // On a sticky restart the intent can be null; getBooleanExtra then throws, the error
            // is logged, no sync starts, and the service stops itself.
            initNotification();

            startSync(intent.getBooleanExtra(EXTRA_FORCE_RELOAD, false));
        } catch (Exception ex) {
            Log.e(TAG, "onStartCommand: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            stopService();
        }

        return Service.START_STICKY;
    }

    private void startSync(boolean forceReload) {
        // required to avoid Context.startForegroundService() did not then call Service.startForeground() exception
        startForeground(NotificationDescriptor.SYNC_SERVICE.getId(),
                mSyncNotification.getStubNotification());

        // The FULL download type is used with both of the two nullable arguments empty; the like,
        // comment and photo-like results are ignored here.
        mSyncDownloadTask = new SyncDownloadTask(SyncDownloadTask.DownloadTypes.FULL, null, null, forceReload, mSyncNotification, getApplicationContext(), new OnTaskFinished() {
            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> result) {

            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> result) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> result) {

            }

            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport task) {
                // Both outcomes end the service, so each start command runs at most one download.
                stopService();
            }

            @Override
            public void onTaskFailed(String message) {
                stopService();
            }
        });
        mSyncDownloadTask.executeAsync();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, SyncService.class);
    }

    private void initNotification() {
        mSyncNotification = new SyncNotification(this);

        // call notify() right after init
        updateNotification();
    }

    private void updateNotification() {
        if (Utils.isNull(mSyncNotification)) {
            return;
        }

        // The progress text is formatted with an empty argument, giving the initial message shown
        // before any progress.
        mSyncNotification.notify(getApplicationContext().getResources().getString(R.string.sync_service_progress, StringUtils.EMPTY_STRING));
    }

    public void stopService() {
        preStopService();

        this.stopSelf();
    }

    /**
     * Nothing to cancel when startSync was never reached, for example when the start intent was
     * null.
     */
    private void preStopService() {
        if (Utils.isNull(mSyncDownloadTask)) {
            return;
        }

        // The task is cancelled only when it has not been cancelled already.
        if (!mSyncDownloadTask.isCancelled()) {
            mSyncDownloadTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The notification may be null if the service is destroyed before initNotification ran.
        if (!Utils.isNull(mSyncNotification)) {
            mSyncNotification.clear();
        }
    }
}
