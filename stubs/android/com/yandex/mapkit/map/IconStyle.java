// Stand-in for the Yandex MapKit class com.yandex.mapkit.map.IconStyle, not served here: where a
// placemark's icon sits on its point.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {

    private PointF mAnchor;

    public IconStyle() {
    }

    /** The icon's point that sits on the placemark's position, as fractions of its size. */
    public IconStyle setAnchor(PointF anchor) {
        mAnchor = anchor;
        return this;
    }

    public PointF getAnchor() {
        return mAnchor;
    }
}
