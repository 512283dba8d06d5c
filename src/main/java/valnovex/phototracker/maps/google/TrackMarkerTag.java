/*
 * Pairs a Track with the kind of map object it marks, so a marker's tag leads back to both its
 * track and its role.
 */
package valnovex.phototracker.maps.google;

import valnovex.phototracker.model.Track;

public class TrackMarkerTag {

    private Track mTrack;

    TrackMarkerTypes mMarkerType;

    public TrackMarkerTag(Track track, TrackMarkerTypes markerType) {
        mTrack = track;
        mMarkerType = markerType;
    }

    public Track getTrack() {
        return mTrack;
    }

    public TrackMarkerTypes getMarkerType() {
        return mMarkerType;
    }

    /**
     * Start and end markers have separate kinds for other tracks, so the tag alone tells them
     * apart from markers of the viewed track.
     */
    public static enum TrackMarkerTypes {
        START_MARKER,
        START_OTHER_TRACK_MARKER,
        END_MARKER,
        END_OTHER_TRACK_MARKER,
        POLYLINE_MARKER;
    }

}
