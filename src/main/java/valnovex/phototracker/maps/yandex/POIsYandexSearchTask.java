/*
 * Loads points of interest inside the given map bounds on a worker thread and brings their markers
 * on a Yandex map in line with that result. A single runnable posted to the main looper adds a
 * marker for each found POI not yet in the shared buffer, then removes buffered POI markers whose
 * POI is no longer found. The caller-owned buffer list carries markers between runs, so repeated
 * searches over overlapping areas neither duplicate nor leave stale markers. The callback is
 * notified after a normal finish and after cancellation.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.mapview.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class POIsYandexSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "POIOpenStreetSearchTask";

    private final WeakReference<SearchTaskCompletedYandex> mWeakCallback;
    private final WeakReference<MapSupport> mWeakFragmentCallback;
    private final WeakReference<MapView> mWeakMapView;
    private final WeakReference<MapObjectCollection> mWeakPOIsCollection;
    private final WeakReference<MapObjectCollection> mWeakInfoWindowCollection;
    private final WeakReference<Context> mWeakContext;
    /**
     * Markers this task has added, shared with the caller and changed only inside the posted
     * runnable.
     */
    private final WeakReference<List<MapObject>> mWeakBufferMapObjects;
    private final WeakReference<MapObjectTapListener> mWeakMapObjectPOITapListener;

    public POIsYandexSearchTask(MapView mapView,
                                MapObjectCollection poisCollection,
                                MapObjectCollection fInfoWindowCollection,
                                List<MapObject> bufferMapObjects,
                                MapSupport fragmentCallback,
                                Context context,
                                MapObjectTapListener mapObjectPOITapListener,
                                SearchTaskCompletedYandex callback
                               ) {
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
        mWeakPOIsCollection = new WeakReference<>(poisCollection);
        mWeakInfoWindowCollection = new WeakReference<>(fInfoWindowCollection);
        mWeakFragmentCallback = new WeakReference<>(fragmentCallback);
        mWeakMapObjectPOITapListener = new WeakReference<>(mapObjectPOITapListener);
        mWeakCallback = new WeakReference<>(callback);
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
        MapObjectCollection poisMapCollection = mWeakPOIsCollection.get();
        MapSupport fragmentCallback = mWeakFragmentCallback.get();
        List<MapObject> bufferMapObjects= mWeakBufferMapObjects.get();

        if (Utils.isNull(context) || Utils.isNull(mapView)) {
            return null;
        }
        // Only the first bounds value is used; the database query runs here, off the main thread.
        LatLngBounds bounds = boundsList[0];

        List<POI> foundPOIs = POIDbHelper.get(context).getPOIsByBounds(bounds);
        // With no POIs found an empty list is still posted, so markers from earlier runs are
        // removed from the map.
        final List<POI> POIs = foundPOIs != null ? foundPOIs : new ArrayList<POI>();

        try {
            synchronized (Thread.currentThread()) {

                Handler handler = new Handler(context.getMainLooper());

                // All map work happens in one main-thread runnable, adding first and removing
                // second; markers added in this pass are not removed because their POIs are in the
                // list. Example: buffered markers for A and B with a result of B and C add C, keep
                // B and remove A.
                handler.post(new Runnable() {
                    public void run() {
                        for (POI poi : POIs) {
                            // Cancellation is checked per POI on the main thread; returning here
                            // also skips the removal step, so stale markers stay until a later
                            // run.
                            if (isCancelled()) {
                                return;
                            }
                            // A POI counts as drawn when any buffered marker holds a POI with the
                            // same UUID as user data.
                            if (isExistsUserData(bufferMapObjects, poi)) {
                                continue;
                            }
                            MapObject poiMarker = MapYandexUtils.getPOIMarker(mapView, poisMapCollection, poi, mWeakMapObjectPOITapListener.get(), context);
                            // A null marker is not buffered, so that POI is tried again on the
                            // next run.
                            if (!Utils.isNull(poiMarker)) {
                                bufferMapObjects.add(poiMarker);
                            }
                        }
                        POIsYandexSearchTask.this.clearNotNeededMapObjects(poisMapCollection, bufferMapObjects, POIs);
                    }
                });

            }
        } catch(Exception ex) {
            Log.e(TAG, "doInBackground: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        return null;
    }

    /**
     * Removes each stale marker from both the map collection and the buffer. The candidates are
     * copied first because for an empty POI list the buffer itself is returned, and removing from
     * it while iterating would throw ConcurrentModificationException.
     */
    private void clearNotNeededMapObjects(final MapObjectCollection fMapViewCollection, final List<MapObject> fBufferMapObjects, final List<POI> POIs) {
        List<MapObject> listToRemove = getMapObjectsToRemove(fBufferMapObjects, POIs);
        List<MapObject> fListToRemove = new ArrayList<>(listToRemove);
        for (MapObject mapObject : fListToRemove) {
            fMapViewCollection.remove(mapObject);
            fBufferMapObjects.remove(mapObject);
        }
        fListToRemove.clear();
    }

    /**
     * Selects buffered markers whose POI user data has a UUID absent from POIs; markers with other
     * user data are kept, and an empty POI list selects the whole buffer.
     */
    private List<MapObject> getMapObjectsToRemove(List<MapObject> bufferMapObjects, List<POI> POIs) {
        if (ListUtils.isEmpty(POIs)) {
            return bufferMapObjects;
        }
        List<MapObject> result = new ArrayList<>();
        for(MapObject mapObject: bufferMapObjects) {

            if (!(mapObject.getUserData() instanceof POI))
                continue;

            POI poi = POI.findPOI(POIs, ((POI)mapObject.getUserData()).getUUID());
            if (Utils.isNull(poi)) {
                result.add(mapObject);
            }

        }

        return result;
    }

    private boolean isExistsUserData(List<MapObject> bufferMapObjects, POI poi) {
        MapObject mapObject = findItemUserData(bufferMapObjects, poi);
        return !Utils.isNull(mapObject);
    }

    /**
     * Linear search by UUID; null markers and markers without user data are skipped.
     */
    private MapObject findItemUserData(List<MapObject> bufferMapObjects, POI poi) {
        for(MapObject mapObject: bufferMapObjects) {
            if (Utils.isNull(mapObject) || Utils.isNull(mapObject.getUserData()))
                continue;
            if (mapObject.getUserData() instanceof POI) {
                POI buffPOI = (POI)mapObject.getUserData();
                if (buffPOI.getUUID().equals(poi.getUUID())) {
                    return mapObject;
                }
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
        super.onCancelled();
        // Cancellation reports completion through the same callback as a normal finish.
        SearchTaskCompletedYandex callback = mWeakCallback.get();
        if (Utils.isNull(callback))
            return;
        callback.onTaskCompleted();
    }

}
