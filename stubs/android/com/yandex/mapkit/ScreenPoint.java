// Stand-in for the Yandex MapKit class com.yandex.mapkit.ScreenPoint, not served here: a point on the
// map view in pixels.
package com.yandex.mapkit;

public class ScreenPoint {

    private final float mX;
    private final float mY;

    public ScreenPoint(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
