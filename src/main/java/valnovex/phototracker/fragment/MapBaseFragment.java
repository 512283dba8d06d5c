/*
 * Abstract base for the map screens. It holds the current track, POI, page content and map bounds,
 * and reads the map mode stored in its arguments to pick which Settings values apply for
 * follow-me, saved bounds, photo display and other tracks. Two java.util.Timer loops drive
 * refreshes: a UI timer that runs only between onResume and onPause and calls updateMapDataUI, and
 * a live-track timer, started by subclasses and stopped in onDestroy, that downloads an online
 * track, stores it and sets it again. TimerTask bodies run on the Timer's own thread, so subclass
 * implementations of updateMapDataUI and updateLiveProgressUI are also called off the main thread.
 */
package valnovex.phototracker.fragment;

import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncDownloadLiveTrackTask;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.SoundUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public abstract class MapBaseFragment extends BaseFragment
        implements LocationListener, MapSupport {
    /**
     * Key under which newInstance stores the MapModes value that getMapMode reads back.
     */
    private static final String EXTRA_MODE = "phototracker.mode";

    protected static final String EXTRA_TRACK_UUID = "MapBaseFragment.track_uuid";
    protected static final String EXTRA_READONLY_MODE = "MapBaseFragment.read_only"; // true/false

    /**
     * Period of the UI refresh timer started by startTrackTimerUI.
     */
    protected static final int UPDATE_INTERVAL_UI = 10000; // in milliseconds

    protected static final int AVATAR_ON_MAP_SIZE_DP = 40;

    private Track mTrack = null;
    private PageItemContent mCurrentPageItemContent = null;

    /**
     * Bitmap cache keyed by string and exposed to subclasses through getBitmapHashMap.
     */
    private final HashMap<String, Bitmap> mBitmapHashMap = new HashMap<>();

    private Timer mLiveTrackTimer;
    private TimerTask mLiveTrackTimerTask;

    private Timer mTrackTimerUI;
    private TimerTask mTrackTimerTaskUI;

    /**
     * Null until bounds are restored from Settings or computed; posMapToCurrentGPSLocation only
     * acts while it is null.
     */
    private LatLngBounds mCurrentBounds = null;

    /**
     * Point count of the track seen by the previous playSoundIfNeed call, used to detect new
     * points.
     */
    private long trackDataOldSize = 0;

    private POI mPOI = null;

    @Override
    public void setTrack(Track track) {
        mTrack = track;
        updateMoveCameraButtonState();
    }

    public Track getTrack() {
        return mTrack;
    }

    @Override
    public void setPOI(POI poi) {
        mPOI = poi;
        updateMoveCameraButtonState();
    }

    public POI getPOI() {
        return mPOI;
    }

    @Nullable
    public PageItemContent getCurrentPageItemContent() {
        return mCurrentPageItemContent;
    }

    @Override
    public void setCurrentPageItemContent(PageItemContent currentPageItemContent) {
        this.mCurrentPageItemContent = currentPageItemContent;
    }

    /**
     * Creates no fragment; it only writes the mode into the bundle the caller then sets as the
     * fragment's arguments.
     */
    public static void newInstance(Bundle args, MapModes mapMode) {
        args.putSerializable(EXTRA_MODE, mapMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tying the UI timer to onResume/onPause keeps it from refreshing the map while the screen
        // is not visible.
        startTrackTimerUIIfNeed();
    }

    @Override
    public void onPause() {
        stopTrackTimerUI();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The live-track timer is stopped only here, so downloads keep running while the fragment
        // is paused.
        stopLiveTrackTimer();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the bounds saved for this mode; setCurrentBounds then writes the same value
        // back to Settings, null included.
        setCurrentBounds(readCurrentMapBounds());
    }

    @Override
    public void onLocationChanged(final Location location) {
        updateCurrentLocationMarker(location);
    }

    protected abstract void updateCurrentLocationMarker(final Location location);

    protected abstract void updateMapDataUI();

    protected abstract void updateLiveProgressUI(final boolean bVisible);

    protected HashMap<String, Bitmap> getBitmapHashMap() {
        return mBitmapHashMap;
    }

    protected void setCurrentBounds(LatLngBounds bounds) {
        // The field must be set before saving, because saveCurrentMapBounds reads mCurrentBounds.
        mCurrentBounds = bounds;
        saveCurrentMapBounds(bounds);
    }

    protected LatLngBounds getCurrentBounds() {
        return mCurrentBounds;
    }

    protected MapModes getMapMode() {
        // Returns null when no mode was stored in the arguments.
        return (MapModes)getArguments().getSerializable(EXTRA_MODE);
    }

    protected GeoPoint getCurrentLocation() {
        return TrackUtils.getCurrentLocation(getContext());
    }

    /**
     * A missing or unlisted mode falls back to the start screen follow-me setting.
     */
    protected boolean isFollowMeMap() {
        boolean result = false;

        MapModes mode = getMapMode();
        if (Utils.isNull(mode)) {
            result = Settings.get(getContext()).isFollowMeStartScreenMap();
        } else {
            switch (mode) {
                case START_SCREEN:
                    result = Settings.get(getContext()).isFollowMeStartScreenMap();
                    break;
                case TRACK_VIEW:
                    result = Settings.get(getContext()).isFollowMeMyTracksAndFeedMap();
                    break;
                case TRACK_RECORD:
                    result = Settings.get(getContext()).isFollowMeRecordingTrackMap();
                    break;
                default:
                    result = Settings.get(getContext()).isFollowMeStartScreenMap();
                    break;
            }
        }
        return result;
    }

    /**
     * Unlike isFollowMeMap, a missing mode stores nothing instead of falling back to the start
     * screen setting.
     */
    protected void setFollowMeMap(boolean value) {
        MapModes mode = getMapMode();
        if (Utils.isNull(mode)) {
            return;
        }
        switch (mode) {
            case START_SCREEN:
                Settings.get(getContext()).setFollowMeStartScreenMap(value);
                break;
            case TRACK_VIEW:
                Settings.get(getContext()).setFollowMeMyTracksAndFeedMap(value);
                break;
            case TRACK_RECORD:
                Settings.get(getContext()).setFollowMeRecordingTrackMap(value);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when no bounds exist yet, so a saved or earlier view is not replaced.
     */
    protected void posMapToCurrentGPSLocation() {
        if (!Utils.isNull(getCurrentBounds())) {
            return;
        }

        if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), true)) {
            return;
        }

        Location curentLocation = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
        if (!Utils.isNull(curentLocation)) {
            // Builds a box 0.015 degrees on each side: a location at 50.000, 30.000 gives
            // latitudes 49.985 to 50.015 and longitudes 29.985 to 30.015.
            LatLng southWest = new LatLng(curentLocation.getLatitude() - 0.015, curentLocation.getLongitude() - 0.015);
            LatLng northEast = new LatLng(curentLocation.getLatitude() + 0.015, curentLocation.getLongitude() + 0.015);
            setCurrentBounds(new LatLngBounds.Builder().include(southWest).include(northEast).build());
        }
    }

    /**
     * Writes mCurrentBounds for the current mode; without arguments or a mode nothing is
     * persisted.
     */
    private void saveCurrentMapBounds(LatLngBounds bounds) {
        if (Utils.isNull(getArguments())) {
            return;
        }
        MapModes mode = getMapMode();
        if (Utils.isNull(mode)) {
            return;
        }
        switch (mode) {
            case START_SCREEN:
                Settings.get(getContext()).setCurrentMapStartScreenBounds(mCurrentBounds);
                break;
            case TRACK_VIEW:
                Settings.get(getContext()).setCurrentMapMyTracksAndFeedBounds(mCurrentBounds);
                break;
            case TRACK_RECORD:
                Settings.get(getContext()).setCurrentMapRecordingTrackBounds(mCurrentBounds);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null without arguments or a mode, which leaves the bounds unset so
     * posMapToCurrentGPSLocation can compute them.
     */
    private LatLngBounds readCurrentMapBounds() {
        if (Utils.isNull(getArguments())) {
            return null;
        }
        MapModes mode = getMapMode();
        if (Utils.isNull(mode)) {
            return null;
        }
        switch (mode) {
            case START_SCREEN:
                return Settings.get(getContext()).getCurrentMapStartScreenBounds();
            case TRACK_VIEW:
                return Settings.get(getContext()).getCurrentMapMyTracksAndFeedBounds();
            case TRACK_RECORD:
                return Settings.get(getContext()).getCurrentMapRecordingTrackBounds();
            default:
                return null;
        }
    }

    /**
     * Defaults to false when there are no arguments, no mode or an unlisted mode;
     * isShowOtherTracks follows the same rule.
     */
    protected boolean isFlickrShowPhotos() {
        boolean result = false;
        if (Utils.isNull(getArguments())) {
            return false;
        }
        MapModes mode = getMapMode();
        if (Utils.isNull(mode)) {
            return false;
        }
        switch (mode) {
            case START_SCREEN:
                result = Settings.get(getContext()).isFlickrStartScreenPhotos();
                break;
            case TRACK_VIEW:
                result = Settings.get(getContext()).isFlickrMyTracksFeedPhotos();
                break;
            case TRACK_RECORD:
                result = Settings.get(getContext()).isFlickrRecordingTrackPhotos();
                break;
            default:
                break;
        }
        return result;
    }

    protected boolean isShowOtherTracks() {
        boolean result = false;
        if (Utils.isNull(getArguments())) {
            return false;
        }
        MapModes mode = getMapMode();
        if (Utils.isNull(mode)) {
            return false;
        }
        switch (mode) {
            case START_SCREEN:
                result = Settings.get(getContext()).isOtherTracksStartScreen();
                break;
            case TRACK_VIEW:
                result = Settings.get(getContext()).isOtherTracksMyTracksFeed();
                break;
            case TRACK_RECORD:
                result = Settings.get(getContext()).isOtherTracksRecordingTrack();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Plays a sound only for an online track shown in TRACK_VIEW with map sound enabled, and only
     * when its point count differs from the previous call. For example, 10 points then 12 plays; a
     * later call with 12 stays silent. Since the stored count starts at 0, the first call with a
     * non-empty track plays.
     */
    protected void playSoundIfNeed(final Track track) {
        if (Utils.isNull(track) || Utils.isNull(track.getTrackData())) {
            return;
        }

        if (getMapMode() == MapModes.TRACK_VIEW && track.isOnline() && Settings.get(getContext()).isSoundOnMap()) {
            if (track.getTrackData().size() != trackDataOldSize) {
                SoundUtils.playSound(getPlaySoundResId(track), getContext());
            }
        }
        // The count is stored on every call, whatever the mode, so the next comparison is always
        // against the latest track seen.
        trackDataOldSize = track.getTrackData().size();
    }

    /**
     * Walk and any unlisted track type map to the steps sound; bike and car have their own sounds.
     */
    private Integer getPlaySoundResId(final Track track) {
        Integer raw = R.raw.steps_sound;
        switch (track.getTrackType()) {
            case WALK_TRACK_TYPE:
                raw = R.raw.steps_sound;
                break;
            case BIKE_TRACK_TYPE:
                raw = R.raw.bicycle_sound;
                break;
            case CAR_TRACK_TYPE:
                raw = R.raw.car_sound;
                break;
            default:
                raw = R.raw.steps_sound;
                break;
        }
        return raw;
    }

    /**
     * START_SCREEN uses the given location, TRACK_VIEW ignores it and uses the track's last point,
     * and TRACK_RECORD prefers the location and falls back to the last point. Returns null when
     * neither source is available.
     */
    protected TrackLocation getTrackLocationByLocation(Location location) {
        TrackLocation trackLocation = null;
        switch (getMapMode()) {
            case START_SCREEN:
                if (!Utils.isNull(location)) {
                    trackLocation = new TrackLocation(
                            location.getLongitude(),
                            location.getLatitude()
                    );
                }
                break;
            case TRACK_VIEW:
                if (!Utils.isNull(getTrack())) {
                    trackLocation = getTrack().getLastTrackItem();
                }
                break;
            case TRACK_RECORD:
                if (!Utils.isNull(location)) {
                    trackLocation = new TrackLocation(
                            location.getLongitude(),
                            location.getLatitude()
                    );
                }
                if (Utils.isNull(trackLocation)) {
                    if (!Utils.isNull(getTrack())) {
                        trackLocation = getTrack().getLastTrackItem();
                    }
                }
                break;
            default:
                break;
        }
        return trackLocation;
    }

    protected void startLiveTrackTimerIfNeed() {
        // Stopping first means repeated calls never leave two timers downloading the same track.
        stopLiveTrackTimer();
        if (!Utils.isNull(getTrack()) && getTrack().isOnline() && MapModes.TRACK_VIEW.equals(getMapMode())) {
            startLiveTrackTimer();
        }
    }

    private void startLiveTrackTimer() {
        mLiveTrackTimer = new Timer();
        mLiveTrackTimerTask = new TimerTask() {
            @Override
            public void run() {
                updateLiveProgressUI(true);
                // The track UUID is read from getTrack() on each run, so a replaced track is
                // followed automatically.
                new SyncDownloadLiveTrackTask(getTrack().getUUID(), getContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(Track result) {
                        if (!Utils.isNull(result)) {
                            // The mode is rechecked before the downloaded track is stored and set
                            // as the current track.
                            if (getMapMode() == MapModes.TRACK_VIEW) {
                                TrackDbHelper.get(getContext()).updateLiveTrack(result);
                                setTrack(TrackDbHelper.get(getContext()).getTrack(result.getUUID()));
                            }
                        }
                        updateLiveProgressUI(false);
                    }

                    @Override
                    public void onTaskFailed(String message) {
                        // On failure the map is redrawn from the data already held.
                        updateMapDataUI();
                    }
                }).executeAsync();
            }
        };
        // run a first time after 1 second and every X min (converted to milliseconds) after that
        mLiveTrackTimer.schedule(mLiveTrackTimerTask, 1000, (long) (Settings.get(getContext()).getDownloadOnlineInterval() * 60 * 1000D));
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the reference is cleared and
     * startLiveTrackTimer always creates a new one.
     */
    private void stopLiveTrackTimer() {
        if (!Utils.isNull(mLiveTrackTimerTask)) {
            mLiveTrackTimerTask.cancel();
        }
        if (!Utils.isNull(mLiveTrackTimer)) {
            mLiveTrackTimer.cancel();
            mLiveTrackTimer = null;
        }
    }

    private void startTrackTimerUIIfNeed() {
        stopTrackTimerUI();
        // The UI timer runs for every recording map, and in view mode only for online tracks,
        // whose data changes while shown.
        if (getMapMode() == MapModes.TRACK_RECORD || (!Utils.isNull(getTrack()) && getTrack().isOnline() && getMapMode() == MapModes.TRACK_VIEW)) {
            startTrackTimerUI();
        }
    }

    private void startTrackTimerUI() {
        mTrackTimerUI = new Timer();
        mTrackTimerTaskUI = new TimerTask() {
            @Override
            public void run() {
                // Skips the refresh until a track has been set.
                if (Utils.isNull(getTrack())) {
                    return;
                }
                updateMapDataUI();
            }
        };
        // run a first time after 1 second and every UPDATE_INTERVAL_UI milliseconds after that
        mTrackTimerUI.schedule(mTrackTimerTaskUI, 1000, UPDATE_INTERVAL_UI);
    }

    private void stopTrackTimerUI() {
        if (!Utils.isNull(mTrackTimerTaskUI)) {
            mTrackTimerTaskUI.cancel();
        }
        if (!Utils.isNull(mTrackTimerUI)) {
            mTrackTimerUI.cancel();
            mTrackTimerUI = null;
        }
    }

    /**
     * Uses the same 0.015-degree box as posMapToCurrentGPSLocation, but replaces any existing
     * bounds instead of only filling empty ones.
     */
    protected void buildCurrentBoundsByLocation(TrackLocation trackLocation) {
        if (Utils.isNull(trackLocation)) {
            return;
        }
        LatLng southWest = new LatLng(trackLocation.getLatitude() - 0.015, trackLocation.getLongitude() - 0.015);
        LatLng northEast = new LatLng(trackLocation.getLatitude() + 0.015, trackLocation.getLongitude() + 0.015);
        setCurrentBounds(new LatLngBounds.Builder().include(southWest).include(northEast).build());
    }

    /**
     * These LocationListener callbacks do nothing; only the single-location onLocationChanged
     * updates the map marker.
     */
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
    public void onLocationChanged(List<Location> locations) {
    }

    @Override
    public void onFlushComplete(int requestCode) {

    }
}
