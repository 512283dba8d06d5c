// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.MapObjectCollection, not served here:
// a group of map objects (placemarks, polylines, nested collections).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapObjectCollection extends MapObject {

    private final List<MapObject> mChildren = new CopyOnWriteArrayList<>();

    MapObjectCollection(MapObjectCollection parent) {
        super(parent);
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(this, point, image, null));
    }

    public PlacemarkMapObject addPlacemark(Point point, ViewProvider view) {
        return add(new PlacemarkMapObject(this, point, null, view));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(this, polyline));
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection(this));
    }

    public void remove(MapObject mapObject) {
        if (mapObject != null && mChildren.remove(mapObject))
            mapObject.mParent = null;
    }

    public void clear() {
        for (MapObject child : mChildren)
            child.mParent = null;
        mChildren.clear();
    }

    private <T extends MapObject> T add(T mapObject) {
        mChildren.add(mapObject);
        return mapObject;
    }

    /**
     * The visible leaf object under the screen point: highest z-index first, then the nearest,
     * then the last added.
     */
    MapObject findHit(MapWindow window, float x, float y) {
        MapObject best = null;
        float bestDistance = 0;
        for (MapObject child : mChildren) {
            if (!child.isVisible())
                continue;
            MapObject hit;
            float distance;
            if (child instanceof MapObjectCollection) {
                hit = ((MapObjectCollection) child).findHit(window, x, y);
                distance = hit == null ? -1 : hit.hitDistance(window, x, y);
            } else {
                hit = child;
                distance = child.hitDistance(window, x, y);
            }
            if (hit == null || distance < 0)
                continue;
            if (best == null || hit.getZIndex() > best.getZIndex()
                    || (hit.getZIndex() == best.getZIndex() && distance <= bestDistance)) {
                best = hit;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    float hitDistance(MapWindow window, float x, float y) {
        MapObject hit = findHit(window, x, y);
        return hit == null ? -1 : hit.hitDistance(window, x, y);
    }
}
