package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Wrapper over UserMarker class in order to have functionality of storing fake color
 */
public class OtherTrackUserMarker extends UserMarker {

    /**
     * The search task compares this value and replaces the marker on the map when it differs.
     */
    private int mFakeColor;

    OtherTrackUserMarker(MapView mapView, int aFakeColor) {
        super(mapView);
        setFakeColor(aFakeColor);
    }

    private void setFakeColor(int aFakeColor) {
        mFakeColor = aFakeColor;
    }

    public int getFakeColor() {
        return mFakeColor;
    }

}
