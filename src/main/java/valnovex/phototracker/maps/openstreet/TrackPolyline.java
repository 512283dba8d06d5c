/*
 * Polyline subtype whose constructor is package-private, so only classes in this package can
 * create one.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.overlay.Polyline;

public class TrackPolyline extends Polyline {
    /* package */ TrackPolyline() {
    }
}
