/*
 * BaseMarker subtype that adds no behaviour beyond its parent's.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

public class CurrentLocationMarker extends BaseMarker {

    public CurrentLocationMarker(MapView mapView) {
        super(mapView);
    }

}
