// Stand-in for the Yandex MapKit class com.yandex.mapkit.map.VisibleRegion, not served here: the area
// the map view shows.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public class VisibleRegion {

    private final Point mBottomLeft;
    private final Point mTopRight;

    public VisibleRegion(Point bottomLeft, Point topRight) {
        mBottomLeft = bottomLeft;
        mTopRight = topRight;
    }

    public Point getBottomLeft() {
        return mBottomLeft;
    }

    public Point getTopRight() {
        return mTopRight;
    }
}
