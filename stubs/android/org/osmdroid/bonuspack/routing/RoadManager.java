// Stand-in for the osmbonuspack class org.osmdroid.bonuspack.routing.RoadManager, not served here: the
// base of road managers and the builder of a road's osmdroid overlay.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    /** Blocks on the network; returns at least one road (an error road on failure). */
    public abstract Road[] getRoads(ArrayList<GeoPoint> waypoints);

    /** An osmdroid polyline through the road's nodes. */
    public static Polyline buildRoadOverlay(Road road) {
        Polyline polyline = new Polyline();
        if (road != null && road.mRouteHigh != null)
            polyline.setPoints(road.mRouteHigh);
        return polyline;
    }
}
