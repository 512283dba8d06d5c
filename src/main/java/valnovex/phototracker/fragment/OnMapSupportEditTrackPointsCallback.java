/*
 * Callback for entering track-point move mode and receiving a changed Track.
 */
package valnovex.phototracker.fragment;

import valnovex.phototracker.model.Track;

public interface OnMapSupportEditTrackPointsCallback {
    void onEnterMoveTrackPointMode();
    void onTrackChanged(Track track);
}
