/*
 * Finds other tracks inside given map bounds and draws them as lightweight polylines and markers
 * on an osmdroid map. doInBackground reads tracks from the database, filters them for the current
 * user, keeps a settings-defined share of them and builds overlays into two lists. onPostExecute
 * then reconciles the map's overlays against those lists, while onCancelled discards them. Both
 * end paths call the TaskCompletedOpenStreet callback. Map, context, track and fragment are held
 * through WeakReference, so each is re-read and null-checked before use.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

public class OtherTracksOpenStreetSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public final static String TAG = "OtherOSMSearchTask";

    /**
     * Weak references let these objects be collected while the task runs, so get may then return
     * null.
     */
    private WeakReference<Context> mWeakContext;
    private WeakReference<MapView> mWeakMapView;
    private WeakReference<Track> mWeakCurrentTrack;
    private Marker.OnMarkerClickListener mMarkerClickListener;
    private TaskCompletedOpenStreet mCallback;
    private WeakReference<MapSupport> mWeakFragmentCallback;
    private WeakReference<PageItemContent> mWeakCurrentPageItemContent;
    /**
     * Result lists live only from initLists in doInBackground until clearLists, which runs after
     * the overlays are applied or the task is cancelled.
     */
    private List<OtherTrackPolyline> mOtherTracks;
    private List<OtherTrackUserMarker> mOtherTrackMarkers;

    public OtherTracksOpenStreetSearchTask(MapView mapView, Track currentTrack,
                                           MapSupport fragmentCallback,
                                           PageItemContent currentPageItemContent,
                                           Context context, Marker.OnMarkerClickListener markerClickListener, TaskCompletedOpenStreet callback) {
        mMarkerClickListener = markerClickListener;
        mCallback = callback;
        mWeakCurrentTrack = new WeakReference<>(currentTrack);
        mWeakFragmentCallback = new WeakReference<>(fragmentCallback);
        mWeakCurrentPageItemContent = new WeakReference<>(currentPageItemContent);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... bounds) {

        if (Utils.isNull(mWeakContext) || Utils.isNull(mWeakMapView) || Utils.isNull(mWeakCurrentTrack) || Utils.isNull(mWeakFragmentCallback))
            return null;

        Context context = mWeakContext.get();
        MapView mapView = mWeakMapView.get();
        Track currentTrack = mWeakCurrentTrack.get();
        MapSupport fragmentCallback = mWeakFragmentCallback.get();
        // The current track and fragment may still be null here. A null current track simply means
        // no track is excluded below.
        if (Utils.isNull(context) || Utils.isNull(mapView))
            return null;

        initLists();

        // Only the first bounds argument is used.
        LatLngBounds latLngBounds = bounds[0];
        List<Track> othersTracks = TrackDbHelper.get(context).getTracksByBounds(Settings.get(context).getCurrentTrackPeriodType(),
                mWeakCurrentPageItemContent.get(), latLngBounds);

        // Filter list of tracks by favorites or hidden tracks of the current user
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (!Utils.isNull(currentUser)) {
            // In favourites mode only the user's favourites are kept. In every other mode the
            // user's hidden tracks are removed.
            if (Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES))
                othersTracks = currentUser.processFavorites(othersTracks);
            else
                othersTracks = currentUser.processHideTracks(othersTracks);
        }

        // Example: 11 tracks at 50% give (10*50)/100 = 5.0, so indexes 0..5, six tracks, are
        // drawn. With one track, or at 0%, the limit is 0.0 and one track is still drawn.
        double showingOtherTracksLimit = (double)(othersTracks.size() - 1) * Settings.get(context).getOtherTracksPercent()/100.0;   // take account zero index in the list (-1)
        // Any exception ends the loop. Overlays built before it stay in the lists and are still
        // applied in onPostExecute.
        try {
            int indexOtherTrack = 0;
            // Tracks beyond the limit are still iterated but skipped. Cancellation stops the loop
            // early.
            for (Track otherTrack : othersTracks) {
                if (isCancelled())
                    break;

                if (indexOtherTrack < (int)showingOtherTracksLimit + 1) {   // at least one track is shown
                    // The current track is never redrawn as an other track. Because
                    // indexOtherTrack only advances for drawn tracks, the current track does not
                    // use up a slot.
                    if (Utils.isNull(currentTrack) || !otherTrack.getUUID().equals(currentTrack.getUUID())) {
                        // The preview setting chooses between the short and the full location
                        // list. The same list feeds the polyline and the start/end markers.
                        List<TrackLocation> trackLocations = TrackLocationsDbHelper.get(context).getTrackLocations(otherTrack.getUUID(), Settings.get(context).isOtherTracksMapShortPreview() ? TrackLocationsDbHelper.DataViewTypes.PREVIEW : TrackLocationsDbHelper.DataViewTypes.FULL);
                        OtherTrackPolyline otherTrackPolyline = MapOpenStreetUtils.getLightTrackData(mapView, otherTrack, trackLocations, fragmentCallback, context);
                        if (!Utils.isNull(otherTrackPolyline))
                            mOtherTracks.add(otherTrackPolyline);
                        MarkersHolder markersHolder = MapOpenStreetUtils.getLightTrackStartEndMarkers(mapView, otherTrack, trackLocations, otherTrackPolyline, fragmentCallback, context);
                        if (!Utils.isNull(markersHolder)) {
                            mOtherTrackMarkers.add(markersHolder.getStartMarker());
                            mOtherTrackMarkers.add(markersHolder.getEndMarker());
                        }
                        if (Settings.get(context).isOtherTracksShowPhotos()) {
                            // The track's photo files are copied into a new list before they are
                            // passed on.
                            List<OtherTrackUserMarker> markers = MapOpenStreetUtils.getLightTrackPhotoMarkers(mapView, otherTrack, !Utils.isNull(otherTrack.getPhotoFiles()) ? new ArrayList<>(otherTrack.getPhotoFiles()) : null, context, mMarkerClickListener);
                            if (!Utils.isNull(markers))
                                mOtherTrackMarkers.addAll(markers);
                        }
                        List<OtherTrackUserMarker> markers = MapOpenStreetUtils.getLightTrackCommentsMarkers(otherTrack, mapView, fragmentCallback, context);
                        if (!Utils.isNull(markers) && markers.size() != 0) {
                            mOtherTrackMarkers.addAll(markers);
                        }
                        indexOtherTrack ++;
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;

    }

    @Override
    protected void onPostExecute() {

        updateMapWithinNewObjects();
        // Completion is reported after the map update, including when the update returned early.
        mCallback.onTaskCompleted();
    }

    private static <T> boolean isExistsRelatedObject(List<T> list, Object item) {
        return !Utils.isNull(findItemRelatedObject(list, item));
    }

    /**
     * A match needs the same concrete class name and an equal related object, with equals called
     * on the list item's related object; the first match wins. Overlays of other classes in the
     * map's list are skipped before the cast.
     */
    private static <T> T findItemRelatedObject(List<T> list, Object item) {
        for (T listItem : list) {

            if (listItem.getClass().getName().equals(item.getClass().getName())) {
                OverlayWithIW itemOverlay = (OverlayWithIW)item;
                OverlayWithIW listItemOverlay = (OverlayWithIW)listItem;
                Object listItemRelatedObject = listItemOverlay.getRelatedObject();
                Object relatedObject = itemOverlay.getRelatedObject();
                if (listItemRelatedObject.equals(relatedObject)) {
                    return listItem;
                }
            }
        }

        return null;
    }

    private void updateMapWithinNewObjects() {

        // A cancelled task applies nothing to the map.
        if (isCancelled() || Utils.isNull(mWeakMapView))
            return;

        MapView mapView = mWeakMapView.get();
        if (Utils.isNull(mapView) || Utils.isNull(mapView.getOverlays())) {
            return;
        }

        // 1. Erasing possibly added before objects
        for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
            if (overlay instanceof OtherTrackPolyline) {
                OtherTrackPolyline polyLine = (OtherTrackPolyline)overlay;
                OtherTrackPolyline foundOverlay = findItemRelatedObject(mOtherTracks, polyLine);
                // A polyline is removed when its track is no longer in the result or its colour
                // changed. Unchanged ones stay, so step 2 finds them and adds no duplicates.
                if (Utils.isNull(foundOverlay) || (foundOverlay.getColor() != polyLine.getColor())) {
                    mapView.getOverlays().remove(polyLine);
                }
            }
            if (overlay instanceof OtherTrackUserMarker) {
                OtherTrackUserMarker marker = (OtherTrackUserMarker)overlay;
                OtherTrackUserMarker foundOverlay = findItemRelatedObject(mOtherTrackMarkers, marker);
                // Markers use their stored fake colour for the same test.
                if (Utils.isNull(foundOverlay) || (foundOverlay.getFakeColor() != marker.getFakeColor())) {
                    mapView.getOverlays().remove(marker);
                }
            }
        }

        // 2. Add polylines
        if (!Utils.isNull(mOtherTracks)) {
            for (OtherTrackPolyline otherTrackPolyLine : mOtherTracks) {
                // A polyline removed in step 1 because its colour changed is absent now, so its
                // new version is added.
                if (!isExistsRelatedObject(mapView.getOverlays(), otherTrackPolyLine)) {
                    mapView.getOverlays().add(otherTrackPolyLine);
                }
            }
        }

        // 3. Add markers
        if (!Utils.isNull(mOtherTrackMarkers)) {
            for (OtherTrackUserMarker otherTrackUserMarker : mOtherTrackMarkers) {
                if (!isExistsRelatedObject(mapView.getOverlays(), otherTrackUserMarker)) {
                    mapView.getOverlays().add(otherTrackUserMarker);
                }
            }
        }

        // Lists are emptied and dropped once applied, so the next run starts again from initLists.
        clearLists();

        mapView.postInvalidate();

    }

    /**
     * Cancellation discards the collected overlays without touching the map, but still signals
     * completion, as onPostExecute does.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        clearLists();

        mCallback.onTaskCompleted();
    }

    private void initLists() {
        mOtherTracks = new ArrayList<>();
        mOtherTrackMarkers = new ArrayList<>();
    }

    private void clearLists() {
        if (!Utils.isNull(mOtherTracks))
            mOtherTracks.clear();
        if (!Utils.isNull(mOtherTrackMarkers))
            mOtherTrackMarkers.clear();
        mOtherTracks = null;
        mOtherTrackMarkers = null;
    }

}
