// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.PolylineMapObject, not served here: a
// line on the map with its stroke.
package com.yandex.mapkit.map;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;

import java.util.List;

public class PolylineMapObject extends MapObject {

    /** Least tap distance from the line, in dp. */
    private static final float TAP_TOLERANCE_DP = 12f;

    private Polyline mGeometry;
    private int mStrokeColor;
    private float mStrokeWidth = 5f;
    private float mDashLength;
    private float mDashOffset;

    PolylineMapObject(MapObjectCollection parent, Polyline polyline) {
        super(parent);
        mGeometry = polyline != null ? polyline : new Polyline();
    }

    public Polyline getGeometry() {
        return mGeometry;
    }

    /**
     * The stroke and dash setters only store their values; this stub draws no line, while MapKit
     * renders the polyline with them.
     */
    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public void setDashLength(float dashLength) {
        mDashLength = dashLength;
    }

    public void setDashOffset(float dashOffset) {
        mDashOffset = dashOffset;
    }

    @Override
    float hitDistance(MapWindow window, float x, float y) {
        float tolerance = Math.max(mStrokeWidth * window.getDensity(), TAP_TOLERANCE_DP * window.getDensity());
        List<Point> points = mGeometry.getPoints();
        float best = -1;
        ScreenPoint prev = null;
        for (Point point : points) {
            if (point == null)
                continue;
            ScreenPoint cur = window.worldToScreen(point);
            float d = prev == null ? (float) Math.hypot(x - cur.getX(), y - cur.getY())
                    : segmentDistance(x, y, prev, cur);
            if (d <= tolerance && (best < 0 || d < best))
                best = d;
            prev = cur;
        }
        return best;
    }

    private static float segmentDistance(float x, float y, ScreenPoint a, ScreenPoint b) {
        float dx = b.getX() - a.getX();
        float dy = b.getY() - a.getY();
        float len2 = dx * dx + dy * dy;
        float t = len2 == 0 ? 0 : ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return (float) Math.hypot(x - (a.getX() + t * dx), y - (a.getY() + t * dy));
    }
}
