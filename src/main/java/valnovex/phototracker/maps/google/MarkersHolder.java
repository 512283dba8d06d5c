/*
 * Holds a track's start and end markers, set only at construction; the no-argument constructor
 * leaves both null.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;

public class MarkersHolder {

    private Marker mStartMarker;
    private Marker mEndMarker;

    public MarkersHolder() {

    }

    public MarkersHolder(Marker startMarker, Marker endMarker) {
        this.mStartMarker = startMarker;
        this.mEndMarker = endMarker;
    }

    public Marker getStartMarker() {
        return mStartMarker;
    }

    public Marker getEndMarker() {
        return mEndMarker;
    }

}
