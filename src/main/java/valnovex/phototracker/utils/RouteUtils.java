package valnovex.phototracker.utils;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;

import valnovex.phototracker.model.Track;

/**
 * Routes are planned on foot, by bike or by car (the three route types of the route menu).
 */
public class RouteUtils {

    /**
     * The route type closest to a track type: walk for walking, running, skiing and other tracks,
     * bike for bike tracks, car for car and train tracks. A null type gives walk.
     */
    public static Track.TrackTypes getRouteTypeByTrackType(Track.TrackTypes trackType) {
        if (Utils.isNull(trackType)) {
            return Track.TrackTypes.WALK_TRACK_TYPE;
        }
        switch (trackType) {
            case BIKE_TRACK_TYPE:
                return Track.TrackTypes.BIKE_TRACK_TYPE;
            case CAR_TRACK_TYPE:
            case TRAIN_TRACK_TYPE:
                return Track.TrackTypes.CAR_TRACK_TYPE;
            case WALK_TRACK_TYPE:
            case RUN_TRACK_TYPE:
            case SKI_TRACK_TYPE:
            case OTHER_TRACK_TYPE:
            default:
                return Track.TrackTypes.WALK_TRACK_TYPE;
        }
    }

    /**
     * The OSRM mean ("routed-foot", "routed-bike" or "routed-car") for the route type of a track
     * type.
     */
    public static String getRouteMeanByTrackType(Track.TrackTypes trackType) {
        switch (getRouteTypeByTrackType(trackType)) {
            case BIKE_TRACK_TYPE:
                return OSRMRoadManager.MEAN_BY_BIKE;
            case CAR_TRACK_TYPE:
                return OSRMRoadManager.MEAN_BY_CAR;
            default:
                return OSRMRoadManager.MEAN_BY_FOOT;
        }
    }
}
