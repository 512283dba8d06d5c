/*
 * Pairs the start and end markers of one track so they can be returned together. The no-argument
 * constructor leaves both null.
 */
package valnovex.phototracker.maps.openstreet;

public class MarkersHolder {

    private OtherTrackUserMarker mStartMarker;
    private OtherTrackUserMarker mEndMarker;

    public MarkersHolder() {

    }

    public MarkersHolder(OtherTrackUserMarker startMarker, OtherTrackUserMarker endMarker) {
        this.mStartMarker = startMarker;
        this.mEndMarker = endMarker;
    }

    public OtherTrackUserMarker getStartMarker() {
        return mStartMarker;
    }

    public OtherTrackUserMarker getEndMarker() {
        return mEndMarker;
    }

}
