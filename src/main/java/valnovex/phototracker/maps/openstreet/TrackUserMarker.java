/*
 * UserMarker subtype whose only member is a constructor passing the map view up.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

public class TrackUserMarker extends UserMarker {
    public TrackUserMarker(MapView mapView) {
        super(mapView);
    }
}
