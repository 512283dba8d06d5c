/*
 * Deprecated holder of a piece of track data as a string, keyed by the owning track's UUID and an
 * index that places it within that track; it has only plain accessors.
 */
package valnovex.phototracker.model;

import java.util.UUID;

@Deprecated
public class TrackData {

    private UUID mTrackUUID;
    private Integer mTrackIndex;
    private String mTrackData;

    public UUID getTrackUUID() {
        return mTrackUUID;
    }

    public void setTrackUUID(UUID trackUUID) {
        mTrackUUID = trackUUID;
    }

    public Integer getTrackIndex() {
        return mTrackIndex;
    }

    public void setTrackIndex(Integer trackIndex) {
        mTrackIndex = trackIndex;
    }

    public String getTrackData() {
        return mTrackData;
    }

    public void setTrackData(String trackData) {
        mTrackData = trackData;
    }

}
