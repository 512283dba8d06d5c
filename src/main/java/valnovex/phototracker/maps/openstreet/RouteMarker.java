/*
 * Marker type for routes that adds nothing to BaseMarker.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

public class RouteMarker extends BaseMarker {

    public RouteMarker(MapView pMapView) {
        super(pMapView);
    }
}
