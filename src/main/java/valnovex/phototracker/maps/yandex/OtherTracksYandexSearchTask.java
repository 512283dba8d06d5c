/*
 * Finds stored tracks inside the visible map bounds on a worker thread and draws a share of them
 * on a Yandex map as light tracks with start and end markers, comment markers and, if enabled,
 * photo markers. All map changes are posted to the main looper: first one runnable that removes
 * buffered objects of tracks no longer found, then one runnable per track that draws it unless it
 * is already buffered. The caller-owned buffer list records every object this task adds, so it
 * must be reused between runs for duplicate checks and cleanup to work. The completion callback
 * fires both after a normal finish and after cancellation.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.mapview.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MapUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class OtherTracksYandexSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "OtherTracksYandexSearch";

    /**
     * Every collaborator is held weakly so a running search does not keep the map view, its
     * collections, the context or the listeners alive; each is read once at the start of
     * doInBackground and may then be null.
     */
    private final WeakReference<SearchTaskCompletedYandex> mWeakCallback;
    private final WeakReference<PageItemContent> mWeakCurrentPageItemContent;
    private final WeakReference<MapSupport> mWeakFragmentCallback;
    private final WeakReference<Context> mWeakContext;
    private final WeakReference<MapView> mWeakMapView;
    private final WeakReference<MapObjectCollection> mWeakOtherTracksCollection;
    private final WeakReference<MapObjectCollection> mWeakInfoWindowCollection;
    private final WeakReference<Track> mWeakCurrentTrack;
    /**
     * Objects this task has put on the map, shared with the caller; it is changed only inside
     * runnables posted to the main looper.
     */
    private final WeakReference<List<MapObject>> mWeakBufferMapObjects;
    /**
     * This listener goes to the track line and start/end markers, while the listener in the next
     * field goes only to photo markers.
     */
    private final WeakReference<MapObjectTapListener> mWeakMapObjectOtherTrackTapListener;
    private final WeakReference<MapObjectTapListener> mWeakMapObjectTapListener;

    public OtherTracksYandexSearchTask(MapView mapView,
                                       MapObjectCollection otherTracksCollection,
                                       MapObjectCollection infoWindowCollection,
                                       List<MapObject> bufferMapObjects,
                                       Track currentTrack,
                                       MapSupport fragmentCallback,
                                       PageItemContent currentPageItemContent,
                                       Context context,
                                       MapObjectTapListener mapObjectTapListener,
                                       MapObjectTapListener mapObjectOtherTrackTapListener,
                                       SearchTaskCompletedYandex callback
                                       ) {
        mWeakMapObjectTapListener = new WeakReference<>(mapObjectTapListener);
        mWeakMapObjectOtherTrackTapListener = new WeakReference<>(mapObjectOtherTrackTapListener);
        mWeakCallback = new WeakReference<>(callback);
        mWeakCurrentTrack = new WeakReference<>(currentTrack);
        mWeakFragmentCallback = new WeakReference<>(fragmentCallback);
        mWeakCurrentPageItemContent = new WeakReference<>(currentPageItemContent);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
        mWeakOtherTracksCollection = new WeakReference<>(otherTracksCollection);
        mWeakInfoWindowCollection = new WeakReference<>(infoWindowCollection);
        mWeakBufferMapObjects = new WeakReference<>(bufferMapObjects);
    }

    // can use UI thread here
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // automatically done on worker thread (separate from UI thread)
    @Override
    protected Void doInBackground(LatLngBounds... boundsList) {
        Context context = mWeakContext.get();
        MapView mapView = mWeakMapView.get();
        MapObjectCollection otherTracksCollection = mWeakOtherTracksCollection.get();
        MapObjectCollection infoWindowCollection = mWeakInfoWindowCollection.get();
        Track currentTrack = mWeakCurrentTrack.get();
        MapObjectTapListener mapObjectOtherTrackTapListener = mWeakMapObjectOtherTrackTapListener.get();
        MapSupport fragmentCallback = mWeakFragmentCallback.get();
        List<MapObject> bufferMapObjects = mWeakBufferMapObjects.get();

        // Only the context, map view and track collection stop the search; a missing current track
        // just means no track is skipped below.
        if (Utils.isNullVarArgs(context, mapView, otherTracksCollection)) {
            return null;
        }
        initLists();
        LatLngBounds bounds = boundsList[0];

        TrackDbHelper trackDbHelper = TrackDbHelper.get(context);
        TrackLocationsDbHelper trackLocationsDbHelper = TrackLocationsDbHelper.get(context);

        // The query is narrowed by the current period type and page content before any per-user
        // filtering.
        List<Track> tracks = trackDbHelper.getTracksByBounds(Settings.get(context).getCurrentTrackPeriodType(), mWeakCurrentPageItemContent.get(), bounds);
        User currentUser = CurrentUser.get(context).getCurrentUser();
        // Without a current user the raw result is drawn; with one, the favorites period keeps
        // what processFavorites returns and every other period uses what processHideTracks
        // returns.
        if (!Utils.isNull(currentUser)) {
            List<Track> tracksCalculated;
            if (Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES)) {
                tracksCalculated = currentUser.processFavorites(tracks);
            } else {
                tracksCalculated = currentUser.processHideTracks(tracks);
            }
            tracks = tracksCalculated;
        }
        try {
            // number of tracks to show, as a percentage of the found ones (at least one)
            int maxTracks = (int)( (double)(tracks.size() - 1) * Settings.get(context).getOtherTracksPercent() / 100) + 1;

            synchronized (Thread.currentThread()) {

                final MapObjectCollection fMapViewCollection = otherTracksCollection;
                final List<MapObject> fBufferMapObjects = bufferMapObjects;
                final List<Track> fTracks = tracks;

                Handler handler = new Handler(context.getMainLooper());

                // Posted before any drawing runnable, and the main looper runs plain posts in
                // order, so objects of tracks that left the result are removed before new ones are
                // added; it gets the whole filtered list, so tracks beyond maxTracks keep their
                // objects.
                handler.post(new Runnable() {
                    public void run() {
                        clearNotNeededMapObjects(fMapViewCollection, fBufferMapObjects, fTracks);
                    }
                });

            }

            int i = 0;
            // The counter i rises only when a track is posted, so skipping the current track does
            // not use up a slot of maxTracks.
            for (final Track track : tracks) {

                // Cancellation is checked once per track; runnables already posted still run.
                if (this.isCancelled()) {
                    return null;
                }
                if (i >= maxTracks) {
                    break;
                }
                if (!Utils.isNull(currentTrack)) {
                    if (track.getUUID().equals(currentTrack.getUUID())) {
                        // skip current track, because it shown as main
                        continue;
                    }
                }

                // Locations are loaded here on the worker thread, as a preview or in full per
                // settings, and optionally smoothed for the line; the start and end markers below
                // still use the unsmoothed locations.
                TrackLocationsDbHelper.DataViewTypes dataViewType = (Settings.get(context).isOtherTracksMapShortPreview()) ?
                        TrackLocationsDbHelper.DataViewTypes.PREVIEW : TrackLocationsDbHelper.DataViewTypes.FULL;
                final List<TrackLocation> trackLocations = trackLocationsDbHelper.getTrackLocations(track.getUUID(), dataViewType);

                final List<LatLng> trackPoints = TrackUtils.getTrackDataAsLatLng(
                        (Settings.get(context).isOtherTracksMapSmoothTrack()) ? MapUtils.smoothTrack(trackLocations) : trackLocations
                        );
                // The runnable gets a copy of the photo list, so later changes to the track's own
                // list do not affect drawing; it is null when the track has no photo list.
                final List<TrackPhoto> trackPhotos = (!Utils.isNull(track.getPhotoFiles())) ?
                        new ArrayList<>(track.getPhotoFiles()) : null;

                synchronized (Thread.currentThread()) {

                    final MapObjectCollection fMapViewCollection = otherTracksCollection;
                    final MapView fMapView = mapView;
                    final List<TrackPhoto> fTrackPhotos = trackPhotos;
                    final List<MapObject> fBufferMapObjects = bufferMapObjects;

                    Handler handler = new Handler(context.getMainLooper());

                    handler.post(new Runnable() {
                        public void run() {
                            // This check runs when the runnable executes on the main thread; a
                            // track with any buffered object whose descriptor carries its UUID is
                            // skipped, so repeated searches over the same area do not stack
                            // duplicates.
                            if (isExistsUserData(fBufferMapObjects, track.getUUID())) {
                                return;
                            }
                            // Each object created for the track goes into the buffer so later runs
                            // can find and remove it.
                            MapObject mapObjectMarker = MapYandexUtils.getLightTrackData(fMapView, fMapViewCollection, track, trackPoints, mapObjectOtherTrackTapListener, fragmentCallback, context);
                            fBufferMapObjects.add(mapObjectMarker);

                            List<MapObject> listMapObjectMarker = MapYandexUtils.getLightTrackStartEndMarkers(fMapView, fMapViewCollection, infoWindowCollection, track, trackLocations, mapObjectOtherTrackTapListener, fragmentCallback, context);
                            fBufferMapObjects.addAll(listMapObjectMarker);

                            // Photo markers depend on the setting; comment markers below are drawn
                            // regardless.
                            if (Settings.get(context).isOtherTracksShowPhotos()) {
                                List<MapObject> mapObjectListMarker = MapYandexUtils.getLightTrackPhotoMarkers(
                                        fMapView, fMapViewCollection, track, fTrackPhotos, context, mWeakMapObjectTapListener.get());
                                fBufferMapObjects.addAll(mapObjectListMarker);
                            }
                            List<MapObject> mapObjectsfromPhotos = MapYandexUtils.getLightTrackCommentsMarkers(
                                    track, fMapView, fMapViewCollection, fragmentCallback, context);
                            fBufferMapObjects.addAll(mapObjectsfromPhotos);

                        }
                    });
                    i++;
                }
            }
        } catch(Exception ex) {
            // Any exception ends the loop and is only logged; tracks posted before it stay drawn
            // and the method returns as on success.
            Log.e(TAG, "doInBackground: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Runs on the main thread and removes each stale object from both the map collection and the
     * buffer. The candidates are copied first because with an empty track list
     * getMapObjectsToRemove returns the buffer itself, and removing from that list while iterating
     * it would throw ConcurrentModificationException.
     */
    private void clearNotNeededMapObjects(final MapObjectCollection fMapViewCollection, final List<MapObject> fBufferMapObjects, final List<Track> tracks) {
        List<MapObject> listToRemove = getMapObjectsToRemove(mWeakBufferMapObjects.get(), tracks);
        List<MapObject> fListToRemove = new ArrayList<>(listToRemove);
        for (MapObject mapObject : fListToRemove) {
            fMapViewCollection.remove(mapObject);
            fBufferMapObjects.remove(mapObject);
        }
        fListToRemove.clear();
    }

    /**
     * Selects buffered objects whose track UUID, read from a descriptor, a bare UUID or a
     * photo-and-track holder in the user data, matches no listed track; objects with null or other
     * user data are kept. An empty track list selects the whole buffer. Example: objects for
     * tracks A and B with tracks [B, C] yields only A's objects.
     */
    private List<MapObject> getMapObjectsToRemove(List<MapObject> bufferMapObjects, List<Track> tracks) {
        if (ListUtils.isEmpty(tracks)) {
            return bufferMapObjects;
        }
        List<MapObject> result = new ArrayList<>();

        if (ListUtils.isEmpty(bufferMapObjects)) {
            return result;
        }
        for(MapObject mapObject: bufferMapObjects) {

            if (Utils.isNull(mapObject) || Utils.isNull(mapObject.getUserData()))
                continue;
            if (mapObject.getUserData() instanceof MapYandexMapObjectDescriptor) {
                if (!isExistsTrack(tracks, ((MapYandexMapObjectDescriptor)mapObject.getUserData()).getTrackUUID())) {
                    result.add(mapObject);
                }
            } else if (mapObject.getUserData() instanceof UUID) {
                if (!isExistsTrack(tracks, (UUID)mapObject.getUserData())) {
                    result.add(mapObject);
                }
            } else if (mapObject.getUserData() instanceof TrackPhotoAndTrackUUID) {
                if (!isExistsTrack(tracks, ((TrackPhotoAndTrackUUID)mapObject.getUserData()).getTrackUUID())) {
                    result.add(mapObject);
                }
            }

        }

        return result;
    }

    private void initLists() {
    }

    private void clearLists() {
    }

    private boolean isExistsUserData(List<MapObject> bufferMapObjects,  UUID trackUUID) {
        MapObject mapObject = findItemUserData(bufferMapObjects, trackUUID);
        return !Utils.isNull(mapObject);
    }

    /**
     * A null UUID matches nothing, and only objects whose user data is a
     * MapYandexMapObjectDescriptor can match; bare UUIDs and photo holders are ignored here,
     * unlike in getMapObjectsToRemove.
     */
    private MapObject findItemUserData(List<MapObject> bufferMapObjects, UUID trackUUID) {
        if (Utils.isNull(trackUUID))
            return null;
        for(MapObject mapObject: bufferMapObjects) {
            if (Utils.isNull(mapObject) || Utils.isNull(mapObject.getUserData()))
                continue;

            if (mapObject.getUserData() instanceof MapYandexMapObjectDescriptor) {

                MapYandexMapObjectDescriptor descriptor = (MapYandexMapObjectDescriptor)mapObject.getUserData();
                if (trackUUID.equals(descriptor.getTrackUUID())) {
                    return mapObject;
                }
            }
        }
        return null;
    }

    private boolean isExistsTrack(List<Track> tracks, UUID trackUUID) {
        Track track = findItemTrack(tracks, trackUUID);
        return !Utils.isNull(track);
    }

    /**
     * Linear scan; null tracks and tracks without a UUID are skipped.
     */
    private Track findItemTrack(List<Track> tracks, UUID trackUUID) {
        for(Track track: tracks) {
            if (Utils.isNull(track) || Utils.isNull(track.getUUID()))
                continue;
            if (track.getUUID().equals(trackUUID)) {
                return track;
            }
        }
        return null;
    }

    // can use UI thread here
    @Override
    protected void onPostExecute() {
        SearchTaskCompletedYandex callback = mWeakCallback.get();
        if (Utils.isNull(callback))
            return;
        callback.onTaskCompleted();
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports completion through the same callback as a normal finish.
        super.onCancelled();
        clearLists();
        SearchTaskCompletedYandex callback = mWeakCallback.get();
        if (Utils.isNull(callback))
            return;
        callback.onTaskCompleted();
    }

}
