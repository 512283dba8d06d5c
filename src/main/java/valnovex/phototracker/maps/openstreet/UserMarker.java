/*
 * BaseMarker subtype whose only member is a constructor passing the map view to BaseMarker.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

public class UserMarker extends BaseMarker {
    public UserMarker(MapView mapView) {
        super(mapView);
    }
}
