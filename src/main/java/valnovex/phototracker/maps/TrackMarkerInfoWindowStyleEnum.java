/*
 * Two info-window styles: one for regular tracks, one for other tracks.
 */
package valnovex.phototracker.maps;

public enum TrackMarkerInfoWindowStyleEnum {

    REGULAR_TRACK,
    OTHER_TRACK

}
