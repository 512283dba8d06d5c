/*
 * Pairs a track UUID with an optional track location. Placemarks and polylines store it as user
 * data, so a tap listener can tell which track was hit and, for start and end markers, which
 * point.
 */
package valnovex.phototracker.maps.yandex;

import java.util.UUID;

import valnovex.phototracker.model.TrackLocation;

public class MapYandexMapObjectDescriptor {

    private UUID mTrackUUID;
    private TrackLocation mTrackLocation; // only for light tracks

    public MapYandexMapObjectDescriptor(UUID trackUUID, TrackLocation trackLocation) {
        super();
        mTrackUUID = trackUUID;
        mTrackLocation = trackLocation;
    }

    public UUID getTrackUUID() {
        return mTrackUUID;
    }

    public TrackLocation getTrackLocation() {
        return mTrackLocation;
    }

}
