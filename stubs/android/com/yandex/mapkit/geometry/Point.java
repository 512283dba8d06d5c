// Stand-in for the Yandex MapKit class com.yandex.mapkit.geometry.Point, not served here: a WGS84
// position, latitude first.
package com.yandex.mapkit.geometry;

public class Point {

    private final double mLatitude;
    private final double mLongitude;

    public Point(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
