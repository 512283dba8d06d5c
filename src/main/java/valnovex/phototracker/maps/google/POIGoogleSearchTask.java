/*
 * Finds the POIs in the given map bounds off the main thread and reconciles them with the markers
 * already on a GoogleMap. The database query runs in doInBackground, and then a single runnable
 * posted to the main looper does the work on the map. For each POI it reuses an old marker whose
 * POI UUID matches and creates a marker for the rest, then removes old POI markers whose POI is no
 * longer found. mPOIMarkers collects the reused and new markers for the callback in onPostExecute.
 * On cancellation those markers are removed and the callback gets null.
 */
package valnovex.phototracker.maps.google;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class POIGoogleSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "POIGoogleSearchTask";

    private final GoogleMap mMapView;
    private final WeakReference<Context> mWeakContext; // we use a WeakReference so as not to leak our Context
    private final POISearchTaskCompletedGoogle mCallback;
    private final WeakReference<MapSupport> mWeakFragmentCallback;
    /**
     * Holds both the reused old markers and the newly created ones.
     */
    private List<Marker> mPOIMarkers = new ArrayList<Marker>(); // we use this list to add all objects returned from search
    /**
     * The caller's own list: clearNotNeededMapObjects removes stale markers from it in place
     * through its iterator.
     */
    final private WeakReference<List<Marker>> mWeakPOIMarkersOld;

    public POIGoogleSearchTask(GoogleMap mapView, List<Marker> poiMarkersOld, MapSupport fragment,
                               Context context, POISearchTaskCompletedGoogle callback) {
        super();
        mMapView = mapView;
        mWeakFragmentCallback = new WeakReference<MapSupport>(fragment);
        mWeakContext = new WeakReference<Context>(context);
        mWeakPOIMarkersOld = new WeakReference<List<Marker>>(poiMarkersOld);
        mCallback = callback;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... boundsParameters) {

        if ((null == mMapView))
            return null;

        Context context = mWeakContext.get();
        if (null == context)
            return null;

        final MapSupport fragmentCallback = mWeakFragmentCallback.get();
        final List<Marker> poiMarkersOld = mWeakPOIMarkersOld.get();
        initListIfNeed();

        // Only the first bounds passed is searched.
        LatLngBounds bounds = boundsParameters[0];

        POIDbHelper poiDb = POIDbHelper.get(context);
        List<POI> foundPOIs = poiDb.getPOIsByBounds(bounds);
        // With no POIs found an empty list is still posted, so the old POI markers are removed.
        final List<POI> POIs = foundPOIs != null ? foundPOIs : new ArrayList<POI>();

        try {
            synchronized (Thread.currentThread()) {
                // map objects must be created on the main thread
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (POI poi : POIs) {
                            // Cancellation is checked per POI; returning here also skips the
                            // stale-marker cleanup, so old markers stay on the map.
                            if (isCancelled()) {
                                return;
                            }
                            // Reusing the existing marker avoids drawing a second marker for a POI
                            // that is still in view.
                            Marker poiMarker = findMarker(poiMarkersOld, poi);
                            if (!Utils.isNull(poiMarker)) {
                                mPOIMarkers.add(poiMarker);
                            } else {
                                poiMarker = MapGoogleUtils.getPOIMarker(mMapView, poi, fragmentCallback, context);
                                if (!Utils.isNull(poiMarker))
                                    mPOIMarkers.add(poiMarker);
                            }
                        }
                        // Runs after the loop. Reused markers belong to POIs in the result, so
                        // only markers for POIs that dropped out of the bounds are removed.
                        clearNotNeededMapObjects(poiMarkersOld, POIs);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (!Utils.isNull(mCallback))
            mCallback.onTaskCompleted(mPOIMarkers);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Removes the markers gathered so far and sets the list to null.
        clearLists();
        if (!Utils.isNull(mCallback))
            mCallback.onTaskCompleted(null); // null means results are invalid
    }

    private void initListIfNeed() {
        if (!Utils.isNull(mPOIMarkers))
            mPOIMarkers =  new ArrayList<Marker>();
    }

    private void clearLists() {
        if (ListUtils.isEmpty(mPOIMarkers))
            return;
        for(Marker marker : mPOIMarkers) {
            if (Utils.isNull(marker))
                continue;
            marker.remove();
        }
        mPOIMarkers = null;
    }

    /**
     * Returns the first old marker whose tag is a POI with the same UUID; null entries and markers
     * with other tags are skipped.
     */
    private static Marker findMarker(List<Marker> poiMarkersOld, POI poi) {
        if (Utils.isNull(poiMarkersOld))
            return null;
        for(Marker marker : poiMarkersOld) {
            if (Utils.isNull(marker))
                continue;
            if ( (marker.getTag() instanceof POI) && ((POI)marker.getTag()).getUUID().equals(poi.getUUID()))
                return marker;
        }
        return null;
    }

    /**
     * Markers whose tag is not a POI are left untouched; a POI marker absent from POIs is removed
     * from the map and from the caller's list.
     */
    private void clearNotNeededMapObjects(List<Marker> poiMarkersOld, List<POI> POIs) {
        if (Utils.isNull(poiMarkersOld))
            return;
        for(Iterator<Marker> iterator = poiMarkersOld.iterator(); iterator.hasNext(); ) {
            Marker marker = iterator.next();
            if (!(marker.getTag() instanceof POI))
                continue;
            POI poi = POI.findPOI(POIs, ((POI) marker.getTag()).getUUID());
            if (Utils.isNull(poi)) {
                marker.remove();
                iterator.remove();
            }
        }
    }
}
