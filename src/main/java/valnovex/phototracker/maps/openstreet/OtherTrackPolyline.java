package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.overlay.Polyline;

/**
 * Wrapper over osmdroid Polyline class in order to have functionality of highlighting track
 */
public class OtherTrackPolyline extends Polyline {

    OtherTrackPolyline() {

    }

    /**
     * Width goes from 5 to 10 while highlighted, and unHighLight restores 5.
     */
    void highLight() {
        setWidth((float) 10.0);       // to highlight track
    }

    void unHighLight() {
        setWidth((float) 5.0);
    }

}
