/*
 * Builds osmdroid markers in the background for the points of interest inside a bounds box, then
 * reconciles them with the markers already on a MapView. doInBackground reads the POIs for the
 * first bounds and collects a POIMarker for each one in mPOIMarkers. onPostExecute removes stale
 * POIMarker overlays, adds the missing ones, clears the list and asks for a redraw. Context, map
 * and MapSupport are held weakly, and the completion callback fires on both the finished and the
 * cancelled path.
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

import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class POIOpenStreetSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "POIOpenStreetSearchTask";

    private WeakReference<MapSupport> mWeakFragmentCallback;
    private WeakReference<Context> mWeakContext;
    private WeakReference<MapView> mWeakMapView;
    private Marker.OnMarkerClickListener mMarkerClickListener;
    private TaskCompletedOpenStreet mCallback;

    /**
     * Filled in the background and read on completion; clearLists sets it to null after each run.
     */
    private List<POIMarker> mPOIMarkers;

    public POIOpenStreetSearchTask(MapView mapView, MapSupport mapSupport, Context context,
            Marker.OnMarkerClickListener markerClickListener,
            TaskCompletedOpenStreet callback){
        mMarkerClickListener = markerClickListener;
        mWeakFragmentCallback = new WeakReference<>(mapSupport);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<MapView>(mapView);
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground( LatLngBounds... boundsArray) {

        // mapSupport may be null and is passed on unchanged; only a missing context or map stops
        // the run.
        if (!Utils.isNull(mWeakContext) && !Utils.isNull(mWeakMapView) && !Utils.isNull(mWeakFragmentCallback)) {
            Context context = mWeakContext.get();
            MapView mapView = mWeakMapView.get();
            MapSupport mapSupport = mWeakFragmentCallback.get();

            if (Utils.isNull(context) || Utils.isNull(mapView)) {
                return null;
            }

            // A fresh list is made before the empty check, so bounds with no POIs leave an empty
            // list, and the map update then removes every POIMarker from the map.
            initLists();

            // Only the first bounds is used.
            LatLngBounds bounds = boundsArray[0];
            List<POI> items = POIDbHelper.get(context).getPOIsByBounds(bounds);
            if (ListUtils.isEmpty(items)) {
                return null;
            }
            try {
                for (POI poi : items) {
                    // Cancelling stops marker creation but keeps the markers already built.
                    if (isCancelled())
                        break;
                    POIMarker marker = MapOpenStreetUtils.getPOIMarker(mapView, poi, mapSupport, context);
                    if (!Utils.isNull(marker))
                        mPOIMarkers.add(marker);
                }
            } catch (Exception e) {
                // A failure ends the loop but keeps the markers built so far; the error is logged,
                // not rethrown.
                Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
        updateMapWithinNewObjects();
        // The map is updated before the caller is notified.
        mCallback.onTaskCompleted();
    }

    private static <T> boolean isExistsRelatedObject(List<T> itemList, Object equalityObject) {
        return !Utils.isNull(findItemRelatedObject(itemList, equalityObject));
    }

    /**
     * Matches by exact class name first and then by equals on the related objects, so two distinct
     * marker instances match when their related objects are equal; both must be OverlayWithIW
     * subclasses for the casts to succeed.
     */
    private static <T> T findItemRelatedObject(List<T> itemList, Object equalityObject) {

        for (T o : itemList) {
            if (o.getClass().getName().equals(equalityObject.getClass().getName())) {
                OverlayWithIW lEqualityObject = (OverlayWithIW)equalityObject;
                if (((OverlayWithIW)o).getRelatedObject().equals(lEqualityObject.getRelatedObject())) {
                    return o;
                }
            }
        }
        return null;
    }

    private void updateMapWithinNewObjects() {

        if (!isCancelled() && !Utils.isNull(mWeakMapView)) {
            MapView mapView = mWeakMapView.get();
            if (!Utils.isNull(mapView) && !Utils.isNull(mapView.getOverlays())) {
                // in this cycle we are deleting obsolete markers
                for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
                    if (overlay instanceof POIMarker) {
                        POIMarker m = ((POIMarker) overlay);
                        POIMarker found = findItemRelatedObject(mPOIMarkers, m);
                        // A marker is also replaced when its getFakeColor value differs from the
                        // fresh one's. The old marker is removed here, and because nothing related
                        // remains on the map, the add loop below puts the fresh marker in its
                        // place.
                        if (Utils.isNull(found) || found.getFakeColor() != m.getFakeColor()) {
                            mapView.getOverlays().remove(m);
                        }
                    }
                }

                // add new markers which are not on the map yet
                if (!ListUtils.isEmpty(mPOIMarkers)) {
                    for (POIMarker poiMarker : mPOIMarkers) {
                        // Markers whose related object is already on the map are skipped, so
                        // unchanged markers keep their existing overlay instance.
                        if (!isExistsRelatedObject(mapView.getOverlays(), poiMarker)) {
                            mapView.getOverlays().add(poiMarker);
                        }
                    }
                }

                clearLists();
                mapView.postInvalidate();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Cancellation drops the collected markers without touching the map.
        clearLists();
        mCallback.onTaskCompleted();
    }

    private void initLists() {
        mPOIMarkers = new ArrayList<>();
    }

    private void clearLists() {
        if (!Utils.isNull(mPOIMarkers)) mPOIMarkers.clear();
        mPOIMarkers = null;
    }

}
