/*
 * Thins out numbered distance markers as the map zooms out.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;

public class DistanceMarker {

    /**
     * The marker's tag must be a boxed long. The marker is shown when the tag is a multiple of a
     * step that grows as zoom drops: every marker at zoom 12 and above, then every 2nd, 5th, 10th,
     * 20th, 50th, 100th, 200th and 500th down to [4,5), and none below 4. Example: at zoom 10.5,
     * tag 15 is shown and tag 12 is hidden.
     */
    public static void updateVisible(Marker marker, double cameraZoom) {
        long tag = (long) marker.getTag();
        boolean visible;

        if( cameraZoom >= 12.0 ) {
            visible = true;
        }
        else if( cameraZoom >= 11.0 && cameraZoom < 12.0 ) {
            visible = (tag % 2 == 0);
        }
        else if( cameraZoom >= 10.0 && cameraZoom < 11.0 ) {
            visible = (tag % 5 == 0);
        }
        else if( cameraZoom >= 9.0 && cameraZoom < 10.0 ) {
            visible = (tag % 10 == 0);
        }
        else if( cameraZoom >= 8.0 && cameraZoom < 9.0 ) {
            visible = (tag % 20 == 0);
        }
        else if( cameraZoom >= 7.0 && cameraZoom < 8.0 ) {
            visible = (tag % 50 == 0);
        }
        else if( cameraZoom >= 6.0 && cameraZoom < 7.0 ) {
            visible = (tag % 100 == 0);
        }
        else if( cameraZoom >= 5.0 && cameraZoom < 6.0 ) {
            visible = (tag % 200 == 0);
        }
        else if( cameraZoom >= 4.0 && cameraZoom < 5.0 ) {
            visible = (tag % 500 == 0);
        }
        else {
            visible = false;
        }
        marker.setVisible(visible);
    }

}
