// Stand-in for the osmbonuspack class org.osmdroid.bonuspack.routing.Road, not served here: a route
// computed by OSRMRoadManager, with the fields the app reads.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * One road (route) between waypoints. A failed request gives a road with an error status whose
 * nodes are the waypoints themselves, so it can still be drawn as straight lines.
 */
public class Road {

    /** The router computed this road. */
    public static final int STATUS_OK = 0;
    /** The request failed or the router found no route. */
    public static final int STATUS_TECHNICAL_ISSUE = 1;

    public int mStatus;
    /** Length in km. */
    public double mLength;
    /** Duration in seconds. */
    public double mDuration;
    /** The road's shape, all its nodes. */
    public ArrayList<GeoPoint> mRouteHigh;
    public BoundingBox mBoundingBox;

    /** An OK road with the given shape; the bounding box is taken from it. */
    public Road(ArrayList<GeoPoint> routeHigh, double lengthKm, double durationSec) {
        mStatus = STATUS_OK;
        mRouteHigh = routeHigh;
        mLength = lengthKm;
        mDuration = durationSec;
        mBoundingBox = boundingBoxOf(routeHigh);
    }

    /** A failed road: straight lines through the waypoints. */
    public Road(ArrayList<GeoPoint> waypoints) {
        mStatus = STATUS_TECHNICAL_ISSUE;
        mRouteHigh = new ArrayList<>(waypoints);
        mLength = 0;
        mDuration = 0;
        mBoundingBox = boundingBoxOf(mRouteHigh);
    }

    private static BoundingBox boundingBoxOf(ArrayList<GeoPoint> points) {
        if (points == null || points.isEmpty())
            return new BoundingBox();
        return BoundingBox.fromGeoPoints(points);
    }
}
