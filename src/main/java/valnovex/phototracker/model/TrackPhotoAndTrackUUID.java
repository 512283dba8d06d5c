/*
 * Pairs a track photo with the UUID of its track; both are set once in the constructor and can
 * only be read afterwards.
 */
package valnovex.phototracker.model;

import java.util.UUID;

public class TrackPhotoAndTrackUUID {
    private UUID mTrackUUID;
    private TrackPhoto mTrackPhoto;

    public TrackPhotoAndTrackUUID(TrackPhoto trackPhoto, UUID trackUUID) {
        mTrackPhoto = trackPhoto;
        mTrackUUID = trackUUID;
    }

    public TrackPhoto getTrackPhoto() {
        return mTrackPhoto;
    }

    public UUID getTrackUUID() {
        return mTrackUUID;
    }
}
