/*
 * Static entry points that start the app's services from an activity. The online-location and sync
 * starters run a chain of checks, namely activity present, service not already running, network
 * connected, a signed-in user and access not denied, plus enabled location services for the
 * location service, and return silently at the first one that fails. Every path ends in the
 * private startService, which uses startForegroundService on Android 8.0 and later or plain
 * startService below that, and can then open the running-track screen.
 */
package valnovex.phototracker.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.Utils;

public class TrackerGPSServiceHelper {
    /**
     * Starting a new track of the given type always opens the running-track screen.
     */
    public static void startService(Track.TrackTypes type, Activity ownerActivity) {
        startService(TrackerGPSService.newIntent(type, ownerActivity), ownerActivity, true);
    }

    public static void startOnlineLocationService(Activity ownerActivity) {
        if (Utils.isNull(ownerActivity)) {
            return;
        }

        if (!TrackerLocationServicesHelper.checkLocationServices(ownerActivity, false)) {
            return;
        }

        // Skipping an already running service avoids a second onStartCommand, which would clear
        // the server location and restart its timer.
        if (ServiceUtils.isServiceRunning(ownerActivity, MyOnlineLocationService.class)) {
            return;
        }

        User currentUser = CurrentUser.get(ownerActivity).getCurrentUser();

        if (!ConnectivityStatus.isConnected(ownerActivity)) {
            return;
        }

        if (Utils.isNull(currentUser)) {
            return;
        }

        if (Settings.get(ownerActivity).isAccessDenied()) {
            return;
        }

        // The track screen is not opened for the background location service.
        startService(MyOnlineLocationService.newIntent(ownerActivity), ownerActivity, false);
    }

    public static void startSyncService(Activity ownerActivity) {
        startSyncService(false, ownerActivity);
    }

    public static void startSyncService(boolean isForceReload, Activity ownerActivity) {
        if (Utils.isNull(ownerActivity)) {
            return;
        }

        if (ServiceUtils.isServiceRunning(ownerActivity, SyncService.class)) {
            return;
        }

        User currentUser = CurrentUser.get(ownerActivity).getCurrentUser();

        if (!ConnectivityStatus.isConnected(ownerActivity)) {
            return;
        }

        if (Utils.isNull(currentUser)) {
            return;
        }

        if (Settings.get(ownerActivity).isAccessDenied()) {
            return;
        }

        Intent intent = SyncService.newIntent(ownerActivity);
        // SyncService reads this flag in onStartCommand and passes it on to its download task.
        intent.putExtra(SyncService.EXTRA_FORCE_RELOAD, isForceReload);
        startService(intent, ownerActivity, false);
    }

    /**
     * Resuming a track by its UUID opens the track screen by default.
     */
    public static void startService(UUID trackUUID, Activity ownerActivity) {
        startService(trackUUID, ownerActivity, true);
    }

    public static void startService(UUID trackUUID, Activity ownerActivity, boolean startTrackActivity) {
        startService(TrackerGPSService.newIntent(trackUUID, ownerActivity), ownerActivity, startTrackActivity);
    }

    public static void startTrackActivity(Activity ownerActivity) {
        if (Utils.isNull(ownerActivity)) {
            return;
        }

        ownerActivity.startActivity(TrackRunningPagerActivity.newIntent(ownerActivity));
    }

    private static void startService(Intent startIntent, Activity ownerActivity, boolean startTrackActivity) {
        // On Android 8.0 and later a service started this way must call startForeground soon after
        // starting, which the services here do in their start paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ownerActivity.startForegroundService(startIntent);
        } else {
            ownerActivity.startService(startIntent);
        }
        // The activity is launched right after the start request, so the service may not be
        // running yet when the screen opens.
        if (startTrackActivity) {
            startTrackActivity(ownerActivity);
        }
    }

}
