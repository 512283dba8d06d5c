// Stand-in for the Yandex MapKit class com.yandex.mapkit.geometry.Polyline, not served here: a line
// through points.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final List<Point> mPoints;

    public Polyline() {
        mPoints = new ArrayList<>();
    }

    public Polyline(List<Point> points) {
        mPoints = new ArrayList<>(points);
    }

    public List<Point> getPoints() {
        return mPoints;
    }
}
