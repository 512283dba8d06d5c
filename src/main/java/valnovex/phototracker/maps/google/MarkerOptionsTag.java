/*
 * Pairs a MarkerOptions with an arbitrary tag object so the tag can be attached to the marker once
 * it is created.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerOptionsTag {

    private MarkerOptions mMarkerOptions;
    private Object mTag;

    public MarkerOptionsTag(Object object) {
        mMarkerOptions = new MarkerOptions();
        mTag = object;
    }

    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * Delegates to the wrapped options and returns them, not this wrapper, so chained calls
     * continue on the MarkerOptions.
     */
    public MarkerOptions position(LatLng position) {
        return mMarkerOptions.position(position);
    }

    public final MarkerOptions icon(BitmapDescriptor icon) {
        return mMarkerOptions.icon(icon);
    }


}
