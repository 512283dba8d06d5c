/*
 * Maps track types and access types to icon resources: drawable icons in getTrackTypeImage and
 * mipmap icons in the day-theme variant. Walk and internet are the fallbacks for any value that is
 * not listed.
 */
package valnovex.phototracker.others;

import valnovex.phototracker.R;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.Utils;

public class TrackHelperUI {
    /**
     * A null track yields the mipmap walk icon; otherwise the call goes to the enum overload.
     */
    public static int getTrackTypeImage(Track track) {
        if (Utils.isNull(track)) {
            return R.mipmap.ic_walk;
        }
        return getTrackTypeImage(track.getTrackType());
    }

    /**
     * WALK_TRACK_TYPE and any unlisted value fall to the walk drawable; a null trackType makes the
     * switch throw NullPointerException.
     */
    public static int getTrackTypeImage(Track.TrackTypes trackType) {
        int resource;
        switch (trackType) {
            case RUN_TRACK_TYPE:
                resource = R.drawable.ic_run;
                break;
            case BIKE_TRACK_TYPE:
                resource = R.drawable.ic_bike;
                break;
            case SKI_TRACK_TYPE:
                resource = R.drawable.ic_ski;
                break;
            case CAR_TRACK_TYPE:
                resource = R.drawable.ic_car;
                break;
            case TRAIN_TRACK_TYPE:
                resource = R.drawable.ic_train;
                break;
            case OTHER_TRACK_TYPE:
                resource = R.drawable.ic_other;
                break;
            default :
                resource = R.drawable.ic_walk;
                break;
        }
        return resource;
    }

    /**
     * Same mapping as getTrackTypeImage but with mipmap resources, using the black variants for
     * walk, bike and car.
     */
    public static int getTrackTypeImageDayTheme(Track.TrackTypes trackType) {
        int resource;
        switch (trackType) {
            case RUN_TRACK_TYPE:
                resource = R.mipmap.ic_run;
                break;
            case BIKE_TRACK_TYPE:
                resource = R.mipmap.ic_bike_black;
                break;
            case SKI_TRACK_TYPE:
                resource = R.mipmap.ic_ski;
                break;
            case CAR_TRACK_TYPE:
                resource = R.mipmap.ic_car_black;
                break;
            case TRAIN_TRACK_TYPE:
                resource = R.mipmap.ic_train;
                break;
            case OTHER_TRACK_TYPE:
                resource = R.mipmap.ic_other;
                break;
            default :
                resource = R.mipmap.ic_walk_black;
                break;
        }
        return resource;
    }

    /**
     * Only PRIVATE_TYPE gets the lock icon; every other access type gets the internet icon, and
     * null throws from the switch.
     */
    public static int getTrackAccessTypeImage(AccessTypes accessType) {
        int resource;
        switch(accessType) {
            case PRIVATE_TYPE:
                resource = R.drawable.ic_lock;
                break;
            default :
                resource = R.drawable.ic_internet;
                break;
        }
        return resource;
    }
}
