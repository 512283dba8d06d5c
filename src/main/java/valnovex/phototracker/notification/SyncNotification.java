/*
 * Shows sync progress with a stop action. appendBuilder attaches a broadcast PendingIntent
 * carrying STOP_ACTION, used both for tapping the notification and for its button. onAfterNotify
 * registers a non-exported receiver for that action, and mReceiverRegistered keeps it from being
 * registered twice. The receiver cancels all notifications, then binds to SyncService; the
 * connection callback stops the service and unbinds. resetProgress and incProgress move a progress
 * bar toward MAX_PROGRESS, and onClear or onNotifyFinish unregister the receiver.
 */
package valnovex.phototracker.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.service.SyncService;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SyncNotification extends BaseNotification {

    /**
     * The PendingIntent and the IntentFilter use the same action string; if they differ, the stop
     * request never reaches the receiver.
     */
    private static final String STOP_ACTION = "STOP_ACTION";

    /**
     * Maximum of the progress bar: twelve calls to incProgress fill it, and further calls leave it
     * at 12.
     */
    private static final int MAX_PROGRESS = 12;

    private int mProgress;

    /**
     * Keeps register and unregister paired, because unregistering a receiver that is not
     * registered makes Android throw IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    public SyncNotification(Context context) {
        super(context, NotificationDescriptor.SYNC_SERVICE,
                StringUtils.EMPTY_STRING, StringUtils.EMPTY_STRING,
                R.mipmap.ic_launcher_notification, android.R.drawable.stat_sys_download, true);
    }

    /**
     * Allow customize notification
     * @param builder
     */
    @Override
    protected NotificationCompat.Builder appendBuilder(NotificationCompat.Builder builder) {
        // The intent carries only an action and names no component. It reaches mBroadcastReceiver
        // through the filter registered in onAfterNotify.
        Intent stopIntent = new Intent();
        stopIntent.setAction(STOP_ACTION);
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(),
                1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.addAction(0, getContext().getString(R.string.sync_service_stop_action), pendingIntent);

        return builder;
    }

    @Override
    protected void onAfterNotify() {
        super.onAfterNotify();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STOP_ACTION);
        // The filter is built on every notify, but registration happens only the first time.
        if (!mReceiverRegistered) {
            ContextCompat.registerReceiver(getContext(), mBroadcastReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            mReceiverRegistered = true;
        }
    }

    @Override
    protected void onClear() {
        unregisterStopReceiver();
    }

    @Override
    protected void onNotifyFinish() {
        unregisterStopReceiver();
    }

    private void unregisterStopReceiver() {
        if (mReceiverRegistered) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected List<Intent> getIntents() {
        return ListUtils.createSingeObjectList(StartScreenActivity.newIntent(getContext()));
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly to SyncService.LocalBinder.
            SyncService.LocalBinder binder = (SyncService.LocalBinder) service;
            SyncService syncService = binder.getService();
            syncService.stopService();
            getContext().unbindService(mServiceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification of the app is cancelled, not only this one, and this happens
            // before the action is checked.
            notificationManager.cancelAll();

            if (STOP_ACTION.equals(intent.getAction())) {
                Intent i = SyncService.newIntent(getContext());
                // A flags value of 0 means the bind does not create SyncService. If the service is
                // not running, onServiceConnected is not called, so nothing is stopped.
                getContext().bindService(i, mServiceConnection, 0);
            }
        }
    };

    public void resetProgress() {
        // Sets the bar back to 0 and redraws it with no step message.
        mProgress = 0;

        updateProgress(null);
    }

    public void incProgress(Integer progressMessageId) {
        // The count stops at the maximum: 11 becomes 12, and 12 stays 12.
        mProgress = (mProgress < MAX_PROGRESS ? mProgress + 1 : MAX_PROGRESS);

        updateProgress(progressMessageId);

    }

    protected void updateProgress(Integer progressMessageId) {
        if (!isNotificationVisible()) return;

        // The bar is set on the stub builder as determinate before setNotification is called with
        // the formatted text.
        getStubNotificationBuilder().setProgress(MAX_PROGRESS, mProgress, false);
        // A null progressMessageId leaves the step part of the sync_service_progress string empty.
        setNotification(getContext().getString(R.string.sync_service_progress,
                (Utils.isNull(progressMessageId) ? StringUtils.EMPTY_STRING : getContext().getString(progressMessageId))));

    }

    @Override
    protected boolean isNotificationVisible() { return true; }

}
