/*
 * Toggles a polyline's stroke width: 10 when highlighted, 5 otherwise.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Polyline;

public class OtherTrackPolyline {

    public static void highLight(Polyline polyline) {
        polyline.setWidth(10);
    }

    public static void unHighLight(Polyline polyline) {
        polyline.setWidth(5);
    }

}
