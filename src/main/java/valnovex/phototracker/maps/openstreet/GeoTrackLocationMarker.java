/*
 * BaseMarker subtype with no behaviour of its own beyond the parent's.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

public class GeoTrackLocationMarker extends BaseMarker {

    public GeoTrackLocationMarker(MapView mapView) {
        super(mapView);
    }

}
