package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Wrapper over UserMarker class in order to have functionality of storing fake color
 */
public class POIMarker extends UserMarker {

    /**
     * Stored only so callers can compare it. Nothing in this class draws with it.
     */
    private int mFakeColor;

    public POIMarker(MapView mapView, int aFakeColor) {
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
