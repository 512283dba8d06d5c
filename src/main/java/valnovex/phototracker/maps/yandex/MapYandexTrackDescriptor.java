/*
 * Holds the map objects that addTrackData creates for one fully drawn track: its polyline and its
 * distance markers. The marker list is null when distance markers are turned off in settings.
 */
package valnovex.phototracker.maps.yandex;

import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;

import java.util.List;

public class MapYandexTrackDescriptor {

    private PolylineMapObject mPolylineMapObject;
    private List<PlacemarkMapObject> mDistanceMarkers;

    public MapYandexTrackDescriptor(PolylineMapObject polylineMapObject, List<PlacemarkMapObject> distanceMarker) {
        super();
        mPolylineMapObject = polylineMapObject;
        mDistanceMarkers = distanceMarker;
    }

    public PolylineMapObject getPolylineMapObject() { return mPolylineMapObject; }

    public List<PlacemarkMapObject> getDistanceMarkers() {
        return mDistanceMarkers;
    }

}
