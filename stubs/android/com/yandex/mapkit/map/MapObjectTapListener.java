// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.MapObjectTapListener, not served here.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    /** Returns true when the tap is handled, so it goes no further. */
    boolean onMapObjectTap(MapObject mapObject, Point point);
}
