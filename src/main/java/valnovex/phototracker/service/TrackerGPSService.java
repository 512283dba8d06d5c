package valnovex.phototracker.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.TrackUploadTask;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationDescriptor;
import valnovex.phototracker.notification.TrackerGPSServiceLiveNotification;
import valnovex.phototracker.notification.TrackerGPSServiceNotification;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.GeoTagUtils;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Foreground service that records the current track. GPS fixes arrive at the interval set for the
 * track type, are appended to the track and saved as they come. A live (online) track is also
 * uploaded to the backend on a timer. Stopping sets the end time and saves the track.
 */
public class TrackerGPSService extends Service implements LocationListener {

    private static final String TAG = "TrackerGPSService";

    /**
     * Track.TrackTypes extra: start a new track of this type.
     */
    private static final String EXTRA_TRACK_TYPE = "TrackerGPSService.track_type";
    /**
     * UUID extra: continue this existing track.
     */
    private static final String EXTRA_TRACK_UUID = "TrackerGPSService.track_uuid";

    private final IBinder mBinder = new LocalBinder();

    private Track mCurrentTrack;
    private TrackerGPSServiceNotification mNotification;
    private TrackerGPSServiceLiveNotification mLiveNotification;
    private Timer mLiveTimer;
    private TimerTask mLiveTimerTask;
    private boolean mStopped;

    public class LocalBinder extends Binder {
        public TrackerGPSService getService() {
            // Return this instance so clients can call public methods
            return TrackerGPSService.this;
        }
    }

    /**
     * Plain intent, used to bind to a running service.
     */
    public static Intent newIntent(FragmentActivity activity) {
        return new Intent(activity, TrackerGPSService.class);
    }

    /**
     * Starts recording a new track of the given type.
     */
    public static Intent newIntent(Track.TrackTypes trackType, Activity activity) {
        Intent intent = new Intent(activity, TrackerGPSService.class);
        intent.putExtra(EXTRA_TRACK_TYPE, trackType);
        return intent;
    }

    /**
     * Continues recording an existing track.
     */
    public static Intent newIntent(UUID trackUUID, Activity activity) {
        Intent intent = new Intent(activity, TrackerGPSService.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackUUID);
        return intent;
    }

    /**
     * The track being recorded. The same object is kept for the whole recording, so holders of it
     * (the running map) see new points as they are added.
     */
    public Track getCurrentTrack() {
        return mCurrentTrack;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            // required to avoid Context.startForegroundService() did not then call Service.startForeground() exception
            initNotification();
            startForeground(NotificationDescriptor.GPS_SERVICE.getId(), mNotification.getStubNotification());

            // A second start while recording keeps the current track.
            if (Utils.isNull(mCurrentTrack)) {
                mCurrentTrack = prepareTrack(intent);
                if (Utils.isNull(mCurrentTrack)) {
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
                startLocationUpdates();
                if (mCurrentTrack.isOnline()) {
                    startLive();
                }
                updateNotification();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onStartCommand: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        return Service.START_STICKY;
    }

    /**
     * A type extra creates and inserts a new track, a UUID extra reopens that track. A sticky
     * restart (null intent) reopens the not ended track, if any.
     */
    private Track prepareTrack(Intent intent) {
        Context context = getApplicationContext();
        UUID trackUUID = Utils.isNull(intent) ? null : (UUID) intent.getSerializableExtra(EXTRA_TRACK_UUID);
        Track.TrackTypes trackType = Utils.isNull(intent) ? null : (Track.TrackTypes) intent.getSerializableExtra(EXTRA_TRACK_TYPE);

        Track track = null;
        if (!Utils.isNull(trackUUID)) {
            track = TrackDbHelper.get(context).getTrack(trackUUID);
        } else if (Utils.isNull(trackType)) {
            Track notEnded = TrackDbHelper.get(context).getNotEndedTrack();
            if (!Utils.isNull(notEnded)) {
                track = TrackDbHelper.get(context).getTrack(notEnded.getUUID());
            }
        }

        if (!Utils.isNull(track)) {
            if (Utils.isNull(track.getTrackData())) {
                track.setTrackData(new ArrayList<>());
            }
            if (Utils.isNull(track.getPhotoFiles())) {
                track.setPhotoFiles(new ArrayList<>());
            }
            // The reopened track is not ended any more until this recording stops.
            track.setEndTime(null);
            TrackDbHelper.get(context).update(track, false);
            return track;
        }

        if (Utils.isNull(trackType)) {
            return null;
        }

        track = new Track(UUID.randomUUID());
        User currentUser = CurrentUser.get(context).getCurrentUser();
        track.setUserUUID(Utils.isNull(currentUser) ? null : currentUser.getUUID());
        track.setStartTime(Calendar.getInstance().getTime());
        track.setEndTime(null);
        track.setTrackType(trackType);
        track.setAccessType(Settings.get(context).getTrackAccessTypeDefault());
        track.setTimeZone(TimeZone.getDefault().getID());
        track.setActive(1);
        track.setOnline(0);
        track.setServerTimeStamp(0L);
        track.setTrackData(new ArrayList<>());
        track.setPhotoFiles(new ArrayList<>());
        TrackDbHelper.get(context).insert(track);
        return track;
    }

    /**
     * Fix interval of the track type, in seconds.
     */
    private int getTimerInterval() {
        Settings settings = Settings.get(getApplicationContext());
        if (Utils.isNull(mCurrentTrack) || Utils.isNull(mCurrentTrack.getTrackType())) {
            return settings.getWalkTimerInterval();
        }
        switch (mCurrentTrack.getTrackType()) {
            case RUN_TRACK_TYPE:
                return settings.getRunTimerInterval();
            case BIKE_TRACK_TYPE:
                return settings.getBikeTimerInterval();
            case SKI_TRACK_TYPE:
                return settings.getSkiTimerInterval();
            case CAR_TRACK_TYPE:
                return settings.getCarTimerInterval();
            case TRAIN_TRACK_TYPE:
                return settings.getTrainTimerInterval();
            case OTHER_TRACK_TYPE:
                return settings.getOtherTimerInterval();
            case WALK_TRACK_TYPE:
            default:
                return settings.getWalkTimerInterval();
        }
    }

    private void startLocationUpdates() {
        if (!TrackerLocationServicesHelper.hasLocationPermission(getApplicationContext())) {
            Log.e(TAG, "startLocationUpdates: no location permission");
            return;
        }
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (Utils.isNull(locationManager)) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    getTimerInterval() * 1000L, 0.0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "startLocationUpdates: " + e.getMessage());
        }
    }

    private void stopLocationUpdates() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (Utils.isNull(locationManager)) {
            return;
        }
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            Log.e(TAG, "stopLocationUpdates: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (Utils.isNull(location) || Utils.isNull(mCurrentTrack) || mStopped) {
            return;
        }
        try {
            addTrackLocation(new TrackLocation(location, Calendar.getInstance().getTime()));
        } catch (Exception ex) {
            Log.e(TAG, "onLocationChanged: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            Settings.get(getApplicationContext()).setLastErrorException(
                    ExceptionHelper.getBackendException("Track recording error:\n", ex));
        }
    }

    /**
     * The point list is replaced by a copy with the new point, so readers iterating the old list
     * on other threads are not disturbed. Only the new point is written to the database.
     */
    private void addTrackLocation(TrackLocation trackLocation) {
        List<TrackLocation> trackData = new ArrayList<>();
        if (!Utils.isNull(mCurrentTrack.getTrackData())) {
            trackData.addAll(mCurrentTrack.getTrackData());
        }
        trackData.add(trackLocation);
        mCurrentTrack.setTrackData(trackData);
        mCurrentTrack.recalculateTotals();
        saveTrack();
        updateNotification();
    }

    /**
     * Saves the track row and appends the points not saved yet. The points are then flagged as
     * saved, because the insert does not flag them and they would be appended again.
     */
    private void saveTrack() {
        TrackDbHelper.get(getApplicationContext()).update(mCurrentTrack, false);
        for (TrackLocation trackLocation : mCurrentTrack.getTrackData()) {
            if (!Utils.isNull(trackLocation)) {
                trackLocation.setSaved(true);
            }
        }
    }

    /**
     * Adds a photo file already written to the photo folder (e.g. by the camera) to the track, at
     * the last recorded point unless the photo carries its own geotag, and saves the track.
     */
    public void addPhoto(String photoFileName) {
        if (Utils.isNull(mCurrentTrack) || Utils.isNull(photoFileName)) {
            return;
        }
        Context context = getApplicationContext();
        File photoFile = FileUtils.getPhotoFile(photoFileName, context);
        if (Utils.isNull(photoFile) || !photoFile.exists()) {
            return;
        }
        TrackLocation photoLocation = mCurrentTrack.getLastTrackItem();
        try {
            TrackLocation geoTag = GeoTagUtils.getGeoTag(photoFile, context);
            if (Utils.isNull(geoTag) || geoTag.isErrorLocation()) {
                if (!Utils.isNull(photoLocation)) {
                    GeoTagUtils.setGeoTag(photoFile, photoLocation);
                }
            } else {
                photoLocation = geoTag;
            }
        } catch (Exception e) {
            Log.e(TAG, "addPhoto: " + e.getMessage());
        }
        mCurrentTrack.getPhotoFiles().add(new TrackPhoto(photoFileName, photoLocation));
        saveTrack();
        MediaScannerUtils.scanFileMedia(photoFile.getAbsolutePath(), context);
    }

    /**
     * Switches the live (online) mode of the track being recorded. A live track is uploaded at
     * once and then at the live upload interval.
     */
    public void setOnline(boolean online) {
        if (Utils.isNull(mCurrentTrack) || mStopped) {
            return;
        }
        mCurrentTrack.setOnline(online ? 1 : 0);
        saveTrack();
        if (online) {
            startLive();
        } else {
            stopLive();
        }
    }

    private void startLive() {
        stopLive();
        mLiveNotification = new TrackerGPSServiceLiveNotification(this);
        mLiveNotification.notify(getApplicationContext().getResources().getString(R.string.live_process_hint));

        mLiveTimer = new Timer();
        mLiveTimerTask = new TimerTask() {
            @Override
            public void run() {
                uploadTrack();
            }
        };
        // The setting is in minutes.
        long interval = (long) (Settings.get(getApplicationContext()).getUploadOnlineInterval() * 60000.0D);
        mLiveTimer.schedule(mLiveTimerTask, 1000L, interval);
    }

    private void stopLive() {
        if (!Utils.isNull(mLiveTimerTask)) {
            mLiveTimerTask.cancel();
            mLiveTimerTask = null;
        }
        if (!Utils.isNull(mLiveTimer)) {
            mLiveTimer.cancel();
            mLiveTimer = null;
        }
        if (!Utils.isNull(mLiveNotification)) {
            mLiveNotification.clear();
            mLiveNotification = null;
        }
    }

    /**
     * Uploads the current track; the task is started on the main thread.
     */
    private void uploadTrack() {
        final Track track = mCurrentTrack;
        if (Utils.isNull(track)) {
            return;
        }
        if (Utils.isNull(CurrentUser.get(getApplicationContext()).getCurrentUser())) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                new TrackUploadTask(track, getApplicationContext(), new TrackUploadTask.OnFinished() {
                    @Override
                    public void onCompleted(Track uploadedTrack) {
                        if (!Utils.isNull(mLiveNotification)) {
                            mLiveNotification.notify(getApplicationContext().getResources().getString(R.string.live_process_hint)
                                    + " " + DateUtils.getShortTimeFormatted(Calendar.getInstance().getTime(), TimeZone.getDefault().getID()));
                        }
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        Log.e(TAG, "uploadTrack: " + errorMessage);
                    }
                }).executeAsync());
    }

    private void initNotification() {
        if (Utils.isNull(mNotification)) {
            mNotification = new TrackerGPSServiceNotification(this);
        }
    }

    /**
     * The notification text shows the distance and the duration so far.
     */
    private void updateNotification() {
        if (Utils.isNullVarArgs(mNotification, mCurrentTrack)) {
            return;
        }
        Context context = getApplicationContext();
        mNotification.notify(TrackUtils.getDistanceFormatted(mCurrentTrack, context) + " "
                + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context) + ", "
                + DateUtils.getShortDurationFormatted(mCurrentTrack.getDurationTimeStillRunning()));
    }

    /**
     * Ends the recording: the end time is set and the track saved; then the service stops.
     */
    public void stopService() {
        finishTrack();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Runs once. A live track is switched off and uploaded a last time with its end time.
     */
    private void finishTrack() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        stopLocationUpdates();

        boolean wasOnline = !Utils.isNull(mCurrentTrack) && mCurrentTrack.isOnline();
        stopLive();

        if (Utils.isNull(mCurrentTrack)) {
            return;
        }
        try {
            mCurrentTrack.setEndTime(Calendar.getInstance().getTime());
            mCurrentTrack.setOnline(0);
            mCurrentTrack.recalculateTotals();
            saveTrack();
            TrackUtils.updateTrackListCounterSetting(getApplicationContext());
            if (wasOnline) {
                uploadTrack();
            }
        } catch (Exception ex) {
            Log.e(TAG, "finishTrack: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        if (!Utils.isNull(mNotification)) {
            mNotification.clear();
        }
    }

    @Override
    public void onDestroy() {
        finishTrack();
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onFlushComplete(int requestCode) {
        // stub here
    }

    @Override
    public void onLocationChanged(List<Location> locations) {
        if (Utils.isNull(locations)) {
            return;
        }
        for (Location location : locations) {
            onLocationChanged(location);
        }
    }
}
