/*
 * Loads the tracks inside the given map bounds off the main thread, filters them by the current
 * user's favorites or hidden tracks, and draws up to a set share of them on a GoogleMap.
 * doInBackground reads tracks and their locations from the databases, then posts each track's
 * drawing work to the main looper. Those posted runnables fill mOtherTracksDescriptors, which
 * onPostExecute passes to the callback. A track that the old descriptor list already shows has its
 * freshly drawn objects removed again instead of being kept. On cancellation the kept descriptors
 * are removed from the map and the callback gets null.
 */
package valnovex.phototracker.maps.google;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

/**
 * Background task whose only parameter is the LatLngBounds of the area to search; only the first
 * bounds passed is used.
 */
public class OtherTracksGoogleSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "OtherGoogleSearchTask";

    private WeakReference<Context> mWeakContext;
    // we use a WeakReference sometimes so as not to leak our Context

    private OtherTracksSearchTaskCompletedGoogle mCallback;
    // and a reference to callback to call when task completed

    private WeakReference<Track> mWeakCurrentTrack;
    /**
     * Descriptors the caller already shows; they are read only to decide whether a newly drawn
     * track is a duplicate.
     */
    private WeakReference<List<MapGoogleTrackDescriptor>> mWeakOtherTracksDescriptorsOld;
    private WeakReference<PageItemContent> mWeakCurrentPageItemContent;

    /**
     * Appended to only from the runnables posted to the main thread, never from the background
     * thread itself.
     */
    private List<MapGoogleTrackDescriptor> mOtherTracksDescriptors = new ArrayList<MapGoogleTrackDescriptor>();
    // we use this list to add all objects returned from search

    private GoogleMap mMapView;

    public OtherTracksGoogleSearchTask(GoogleMap mapView, Track currentTrack,
                                       List<MapGoogleTrackDescriptor> otherTracksDescriptorsOld,
                                       PageItemContent currentPageItemContent,
                                       Context context, OtherTracksSearchTaskCompletedGoogle callback) {
        super();
        mCallback = callback;
        mMapView = mapView;
        mWeakContext = new WeakReference<Context>(context);
        mWeakCurrentTrack = new WeakReference<Track>(currentTrack);
        mWeakOtherTracksDescriptorsOld = new WeakReference<List<MapGoogleTrackDescriptor>>(otherTracksDescriptorsOld);
        mWeakCurrentPageItemContent = new WeakReference<PageItemContent>(currentPageItemContent);
    }

    /**
     * Guard used just before each add, so the list exists even if it was nulled.
     */
    private void initOtherTracksDescriptors() {
        if (null == mOtherTracksDescriptors)
            mOtherTracksDescriptors = new ArrayList<MapGoogleTrackDescriptor>(); // create a list object is case if it is null
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... boundsParameters) {
        // An early return draws nothing, and the callback later receives the still-empty list. A
        // cleared current track is allowed here and means no track is skipped below.
        if ((null == mWeakContext) || (null == mMapView) || (null == mWeakCurrentTrack)) return null;
        Context context = mWeakContext.get();
        Track currentTrack = mWeakCurrentTrack.get();
        if (null == context)
            return null;

        LatLngBounds bounds = boundsParameters[0];

        TrackDbHelper trackDB = TrackDbHelper.get(context);
        final List<Track> tracks = trackDB.getTracksByBounds(
                Settings.get(context).getCurrentTrackPeriodType(),
                mWeakCurrentPageItemContent.get(),
                bounds);
        User user = CurrentUser.get(context).getCurrentUser();
        List<Track> processedTracks = null;
        // With a signed-in user, the favorites period keeps only favorite tracks and any other
        // period drops hidden ones; with no user every found track is used.
        if (!Utils.isNull(user)) {
            boolean isOtherTracksPeriodFavorite = Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES);
            if (isOtherTracksPeriodFavorite)
                processedTracks = user.processFavorites(tracks);
            else
                processedTracks = user.processHideTracks(tracks);
        } else {
            processedTracks = tracks;
        }

        double percent = Settings.get(context).getOtherTracksPercent();
        // maxCount is at least 1 and scales with the list size. For example, with 11 tracks and 50
        // percent, (10 * 50 / 100) + 1 = 6, and with 1 track it is 0 + 1 = 1.
        int maxCount = (int)( ((processedTracks.size() - 1) * percent / 100) ) + 1;
        int count = 0;

        TrackLocationsDbHelper trackLocDB;

        try {
            for (final Track track : processedTracks) {
                // Cancellation and the limit are checked before each track, so at most maxCount
                // draw jobs are posted.
                if (isCancelled() || (count >= maxCount))
                    break;
                // The track being viewed is skipped by UUID, since it is drawn elsewhere and must
                // not be drawn twice.
                if (Utils.isNull(currentTrack) || !track.getUUID().equals(currentTrack.getUUID())) {
                    trackLocDB = TrackLocationsDbHelper.get(context);
                    // The settings choose between the short preview and the full list of
                    // locations.
                    TrackLocationsDbHelper.DataViewTypes viewType = Settings.get(context).isOtherTracksMapShortPreview() ? TrackLocationsDbHelper.DataViewTypes.PREVIEW : TrackLocationsDbHelper.DataViewTypes.FULL;
                    final List trackLocations = trackLocDB.getTrackLocations(track.getUUID(), viewType);
                    synchronized (Thread.currentThread()) {
                        // map objects must be created on the main thread
                        Handler mainHandler = new Handler(context.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing from this track is kept unless both the polyline and its
                                // start and end markers were created.
                                Polyline polyline = MapGoogleUtils.getLightTrackData(mMapView, track, trackLocations, context);
                                MarkersHolder markerHolder = MapGoogleUtils.getLightTrackStartEndMarkers(mMapView, track, trackLocations, polyline, context);
                                if ((null != polyline) && (null != markerHolder)) {
                                    boolean isPhotoByDefaultVisible = Settings.get(context).isOtherTracksShowPhotos();
                                    List<Marker> photoMarkers;
                                    if (isPhotoByDefaultVisible) {
                                        // When the track has no photo files, null is passed on as
                                        // the media list.
                                        ArrayList mediaFiles = null;
                                        if (!Utils.isNull(track.getPhotoFiles())) // only photo
                                            mediaFiles = new ArrayList<>(track.getPhotoFiles());
                                        photoMarkers = MapGoogleUtils.getLightTrackPhotoMarkers(mMapView, track, mediaFiles, context);
                                    } else
                                        photoMarkers = null;

                                    List<Marker> commentsMarkers = MapGoogleUtils.getLightTrackCommentsMarkers(mMapView, track, context);

                                    // A track already shown by the old descriptors has its
                                    // just-drawn line and markers removed again; otherwise the
                                    // new descriptor is kept for the callback.
                                    if (Utils.isNull(mWeakOtherTracksDescriptorsOld) || isExists(mWeakOtherTracksDescriptorsOld.get(), polyline)) {
                                        polyline.remove();
                                        markerHolder.getStartMarker().remove();
                                        markerHolder.getEndMarker().remove();
                                        if (null != photoMarkers)
                                            for (Marker marker : photoMarkers) marker.remove();
                                        if (null != commentsMarkers)
                                            for (Marker marker : commentsMarkers) marker.remove();
                                    } else {
                                        initOtherTracksDescriptors();
                                        mOtherTracksDescriptors.add(new MapGoogleTrackDescriptor(polyline, markerHolder.getStartMarker(), markerHolder.getEndMarker(), null, photoMarkers, commentsMarkers));
                                    }
                                }
                            }
                        });
                        // Counted once the job is posted, whether or not the runnable later keeps
                        // or draws anything.
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop; jobs already posted still run on the main thread.
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        mCallback.onTaskCompleted(mOtherTracksDescriptors);
    }

    /**
     * Two tags match only if both are Tracks with equal UUIDs; a null tag or a tag of another type
     * never matches.
     */
    private static boolean isEqual(Object o1, Object o2) {
        if (!(o1 instanceof Track) || !(o2 instanceof Track)) {
            return false;
        }
        Track t1 = (Track)o1;
        Track t2 = (Track)o2;
        return t1.getUUID().equals(t2.getUUID());
    }

    /**
     * Compares polyline tags, so a track counts as already shown when any old descriptor's
     * polyline carries a Track with the same UUID.
     */
    private static <T> boolean isExists(List<MapGoogleTrackDescriptor> otherTracksDescriptorsOld, Polyline newPolyline) {
        if (Utils.isNull(otherTracksDescriptorsOld))
            return false;
        for(MapGoogleTrackDescriptor trackDescriptor : otherTracksDescriptorsOld) {
            if (!Utils.isNull(trackDescriptor.getPolyline()) && isEqual(trackDescriptor.getPolyline().getTag(), newPolyline.getTag()))
                return true;
        }
        return false;
    }

    /**
     * Removes each kept descriptor's map objects through the descriptor.
     */
    private void clearData() {
        for(MapGoogleTrackDescriptor trackDescriptor : mOtherTracksDescriptors) {
            trackDescriptor.remove();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Objects drawn by this run are removed first, so a cancelled search leaves nothing behind
        // on the map.
        clearData();
        mCallback.onTaskCompleted(null); // null means results are invalid
    }

}
