/*
 * A started service that reports the device's position for the current user to a backend at a
 * configured interval. On start it first asks the backend to clear the user's previous location;
 * only when that stop task calls back, whether it completes or fails, does the service go
 * foreground and schedule its timer. Each timer tick averages several GPS fixes, uploads the
 * result unless an upload was sent within the interval, and refreshes the live notification.
 * Location-change callbacks can also upload when a setting allows, sharing the same throttle
 * timestamp. Stopping or destroying the service cancels the timer and clears the server-side
 * location again.
 */
package valnovex.phototracker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.UserLocationStopTask;
import valnovex.phototracker.backend.UserLocationUploadTask;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.notification.NotificationDescriptor;
import valnovex.phototracker.notification.OnlineLocationNotification;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.Utils;

public class MyOnlineLocationService extends Service implements LocationListener {

    private static final String TAG = "MyOnlineLocationService";

    /**
     * Number of fixes read per timer tick and also the divisor of their sum in getAverageLocation.
     */
    private static final int GET_LOCATION_COUNT = 3; // average on the few location points

    private final IBinder mBinder = new LocalBinder();

    private OnlineLocationNotification mOnlineLocationNotification;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Copy of the last location the backend accepted, written only from the upload task's success
     * callback.
     */
    private TrackLocation mLastUploadTrackLocation;
    /**
     * Throttle shared by the timer path and onLocationChanged; it is set when a request is sent,
     * not when it succeeds.
     */
    private Date mLastUploadTimeStamp;


    public class LocalBinder extends Binder {
        public MyOnlineLocationService getService() {
            // Return this instance so clients can call public methods
            return MyOnlineLocationService.this;
        }
    }

    public Date getLastUploadTimeStamp() {
        return mLastUploadTimeStamp;
    }

    public void setLastUploadTimeStamp(Date timeDate) {
        mLastUploadTimeStamp = timeDate;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            // Clears the previous server-side location first. The timer, and with it
            // startForeground, starts from the callback of this stop task, whether it completes or fails.
            clearUserLocation(new UserLocationStopTask.OnFinished() {
                @Override
                public void onCompleted() {
                    startTimer();
                }

                @Override
                public void onFailed(String message) {
                    startTimer();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "onStartCommand: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        // If the system kills the service, it may recreate it and run onStartCommand again, which
        // repeats the clear-then-start sequence.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, MyOnlineLocationService.class);
    }

    /**
     * Any earlier timer is cancelled first so a repeated start never leaves two timers uploading
     * in parallel.
     */
    private void startTimer() {
        if (!Utils.isNull(mTimer)) {
            mTimer.cancel();
        }

        //set a new Timer
        mTimer = new Timer();

        // initialize the TimerTask's job
        initializeTimerTask();

        // First tick runs after one second, then repeats with the interval in milliseconds as a
        // fixed delay between runs.
        mTimer.schedule(mTimerTask, 1000, getUploadLocationTimerInterval());
    }

    private long getUploadLocationTimerInterval() {
        // The setting is in minutes: a value of 2 gives 2 * 60000 = 120000 ms, and any fractional
        // millisecond is dropped by the cast to long.
        return (long)(Settings.get(getApplicationContext()).getOnlineUserLocationUploadInterval() * 60000.0D); // * 60 * 1000
    }

    /**
     * Runs on every startTimer call, so each start builds a fresh notification and calls
     * startForeground again before the task is created.
     */
    private void initializeTimerTask() {
        // required to avoid Context.startForegroundService() did not then call Service.startForeground() exception
        initLiveNotification();
        startForeground(NotificationDescriptor.GPS_CURRENT_LOCATION_SERVICE_LIVE.getId(),
                mOnlineLocationNotification.getStubNotification());

        mTimerTask = new TimerTask() {
            public void run() {
                try {
                    TrackLocation trackLocation = getAverageLocation();
                    uploadMyUserLocation(trackLocation);
                }
                catch (Exception ex) {
                    // Failures are logged and also stored in Settings as the last error, so one
                    // bad tick does not end the timer.
                    Log.e(TAG, "TimerTask: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    Settings.get(getApplicationContext()).setLastErrorException(
                            ExceptionHelper.getBackendException("Online location error:\n", ex));
                }

                // Runs whether or not the upload step threw.
                updateLiveNotification();
            }
        };
    }

    /**
     * Returns without sending when there is no location, when less than one interval has passed
     * since the last recorded upload, or when no user is signed in.
     */
    private void uploadMyUserLocation(TrackLocation trackLocation) {
        if (Utils.isNull(trackLocation)) {
            return;
        }

        Date currentTimeDate = Calendar.getInstance().getTime();
        if (!Utils.isNull(getLastUploadTimeStamp())) {
            // Example: with a 60000 ms interval and the last upload at t = 0, a call at t = 30000
            // returns here, while one at t = 60000 proceeds.
            if ((currentTimeDate.getTime() - getLastUploadTimeStamp().getTime()) < getUploadLocationTimerInterval()) {
                return;
            }
        }

        User currentUser = CurrentUser.get(getApplicationContext()).getCurrentUser();

        if (Utils.isNull(currentUser)) {
            return;
        }

        // Recorded before the async request, so a failed upload still holds off the next attempt
        // for a full interval.
        setLastUploadTimeStamp(currentTimeDate);
        UserLocationUploadTask task = new UserLocationUploadTask(
                trackLocation.toUserLocation(currentUser.getUUID()),
                getApplicationContext(),
                new UserLocationUploadTask.OnFinished() {
                    @Override
                    public void onCompleted(UserLocation userOnlineLocation) {
                        // The captured location is cloned so later changes to that object do not
                        // alter the stored copy.
                        mLastUploadTrackLocation = trackLocation.clone();
                    }

                    @Override
                    public void onFailed(String message) {

                    }
                });
        task.executeAsync();
    }

    /**
     * Reads the current GPS location several times, passing this service as the listener, and
     * returns the arithmetic mean; if any read yields no location the whole tick returns null and
     * nothing is uploaded.
     */
    private TrackLocation getAverageLocation() {
        double lon = 0.0D, lat = 0.0D, alt = 0.0D;
        for (int i = 0; i < GET_LOCATION_COUNT; ++i) {
            Location location = TrackerLocationServicesHelper.getCurrentGPSLocation(getApplicationContext(), this);
            if (Utils.isNull(location)) {
                return null;
            }

            lon = lon + location.getLongitude();
            lat = lat + location.getLatitude();
            alt = alt + location.getAltitude();

            location.getAccuracy();
        }
        // Example: latitudes 10.0, 10.2 and 10.4 sum to 30.6 and divide to 10.2.
        lon = lon / GET_LOCATION_COUNT;
        lat = lat / GET_LOCATION_COUNT;
        alt = alt / GET_LOCATION_COUNT;

        // The timestamp is taken after all reads finish, not at the first fix.
        TrackLocation trackLocation = new TrackLocation(lon, lat, alt, Calendar.getInstance().getTime());

        return trackLocation;
    }

    /**
     * Creates a new notification object each time; startForeground then reads its stub
     * notification, so this must run first.
     */
    private void initLiveNotification() {
        mOnlineLocationNotification = new OnlineLocationNotification(this);

        // call notify() right after init otherwise notify would be called only in timer task
        updateLiveNotification();
    }

    private void updateLiveNotification() {
        if (Utils.isNull(mOnlineLocationNotification)) {
            return;
        }

        mOnlineLocationNotification.notify(getApplicationContext().getResources().getString(R.string.online_location_process_title_text));
    }

    /**
     * Uploads a single raw fix, without averaging, and only when the isOnLocationChanged setting
     * is on; it goes through the same throttle as the timer.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            if (Utils.isNull(location)) {
                return;
            }

            if (!Settings.get(getApplicationContext()).isOnLocationChanged()) {
                return;
            }

            uploadMyUserLocation(new TrackLocation(location, Calendar.getInstance().getTime()));
        }
        catch (Exception ex) {
            Log.e(TAG, "onLocationChanged: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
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
        // stub here
    }

    /**
     * onDestroy, which follows stopSelf, also cancels the timer and issues a clear request.
     */
    public void stopService() {
        preStopService();
        this.stopSelf();
    }

    private void preStopService() {
        if (!Utils.isNull(mTimer)) {
            mTimer.cancel();
        }

        // Passing no callback means the timer is not restarted after this clear.
        clearUserLocation(null);
    }

    @Override
    public void onDestroy() {
        if (!Utils.isNull(mTimer)) {
            mTimer.cancel();
        }

        clearUserLocation(null);

        super.onDestroy();
    }


    /**
     * With no signed-in user no stop task is created and the callback is never invoked, so from
     * onStartCommand neither startTimer nor startForeground is reached.
     */
    private void clearUserLocation(final UserLocationStopTask.OnFinished callback) {
        final User currentUser = CurrentUser.get(getApplicationContext()).getCurrentUser();

        if (Utils.isNull(currentUser)) {
            return;
        }

        new UserLocationStopTask(getApplicationContext(), callback).executeAsync();
    }
}
