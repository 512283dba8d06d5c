// Stand-in for the Yandex MapKit class com.yandex.mapkit.geometry.BoundingBox, not served here: a
// box given by two opposite corners.
package com.yandex.mapkit.geometry;

public class BoundingBox {

    private final Point mSouthWest;
    private final Point mNorthEast;

    /** The corners may come in either order; they are sorted into south-west and north-east. */
    public BoundingBox(Point southWest, Point northEast) {
        mSouthWest = new Point(Math.min(southWest.getLatitude(), northEast.getLatitude()),
                Math.min(southWest.getLongitude(), northEast.getLongitude()));
        mNorthEast = new Point(Math.max(southWest.getLatitude(), northEast.getLatitude()),
                Math.max(southWest.getLongitude(), northEast.getLongitude()));
    }

    public Point getSouthWest() {
        return mSouthWest;
    }

    public Point getNorthEast() {
        return mNorthEast;
    }
}
