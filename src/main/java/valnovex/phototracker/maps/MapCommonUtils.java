/*
 * Picks colours and marker bitmaps for tracks and points of interest according to who owns them,
 * and converts osmdroid points to Google Maps coordinates. Every colour and bitmap method applies
 * the same three-step rule. A private item gets the "my private" style. Otherwise the "my" style
 * is used when there is no current user or when the current user's UUID equals the item's owner
 * UUID, and the "friend" style is used for any other owner. Colours come from Settings and bitmaps
 * from BitmapMarkerHolder by string key, both looked up through the given context on each call.
 */
package valnovex.phototracker.maps;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BitmapMarkerHolder;
import valnovex.phototracker.utils.Utils;

public class MapCommonUtils {

    public static final int SCALE_OTHER_TRACK_MARKER_SIZE = 70;
    public static final int SCALE_OTHER_TRACK_MARKER_PHOTO_SIZE = 50;
    public static final int SCALE_FLICKR_SMALL_SAMPLE_SIZE = 50;
    public static final int SCALE_SMALL_SAMPLE_SIZE = 70;
    public static final int SCALE_LOCATION_COMMENT_SIZE = 60;
    public static final int SCALE_OTHER_TRACK_LOCATION_COMMENT_SIZE = 50;
    /**
     * In dp; MarkerInfoWindow converts it to pixels to size POI photo thumbnails.
     */
    public static final int SCALE_SMALL_SIZE_DP = 60;
    public static final int SCALE_POI_MARKER_SIZE = 90;

    /**
     * Both corners sit at 0,0, so these bounds enclose only that single point.
     */
    public static final LatLngBounds MAP_ZERO_BOUNDS = new LatLngBounds(new LatLng(0.0,0.0), new LatLng(0.0,0.0));
    public static final double MAP_SIZE_DEGREES = 0.03;

    /**
     * The track's access type must be non-null, since equals is called on it. Example: a public
     * track owned by another user while someone is logged in yields the friend tracks colour.
     */
    public static int getTrackColor(Track track, Context context) {
        int trackColor;
        if( track.getAccessType().equals(AccessTypes.PRIVATE_TYPE) ) {
            trackColor = Settings.get(context).getOtherTracksMyPrivateTracksColor();
        }
        else {
            User user = CurrentUser.get(context).getCurrentUser();
            // With no logged-in user, every non-private item is treated as the user's own.
            if( Utils.isNull(user) ) {
                trackColor = Settings.get(context).getOtherTracksMyTracksColor();
            }
            else {
                if( !user.getUUID().equals(track.getUserUUID()) ) {
                    trackColor = Settings.get(context).getOtherTracksFriendTracksColor();
                } else {
                    trackColor = Settings.get(context).getOtherTracksMyTracksColor();
                }
            }
        }
        return trackColor;
    }

    /**
     * Same ownership rule as getTrackColor, mapped to the START_END_* bitmap keys.
     */
    public static Bitmap getStartEndMarkerBitmap(Track track, Context context) {
        Bitmap markerBitmap;
        if( track.getAccessType().equals(AccessTypes.PRIVATE_TYPE) ) {
            markerBitmap = BitmapMarkerHolder.get(context).getBitmap("START_END_MY_PRIVATE_TRACKS");
        }
        else {
            User user = CurrentUser.get(context).getCurrentUser();
            if( Utils.isNull(user) ) {
                markerBitmap = BitmapMarkerHolder.get(context).getBitmap("START_END_MY_TRACKS");
            }
            else {
                if( !user.getUUID().equals(track.getUserUUID()) ) {
                    markerBitmap = BitmapMarkerHolder.get(context).getBitmap("START_END_FRIENDS_TRACKS");
                } else {
                    markerBitmap = BitmapMarkerHolder.get(context).getBitmap("START_END_MY_TRACKS");
                }
            }
        }
        return markerBitmap;
    }

    /**
     * Same ownership rule, mapped to the PHOTO_* bitmap keys.
     */
    public static Bitmap getPhotoMarkerBitmap(Track track, Context context) {
        Bitmap markerBitmap;
        if( track.getAccessType().equals(AccessTypes.PRIVATE_TYPE) ) {
            markerBitmap = BitmapMarkerHolder.get(context).getBitmap("PHOTO_MY_PRIVATE_TRACKS");
        }
        else {
            User user = CurrentUser.get(context).getCurrentUser();
            if( Utils.isNull(user) ) {
                markerBitmap = BitmapMarkerHolder.get(context).getBitmap("PHOTO_MY_TRACKS");
            }
            else {
                if( !user.getUUID().equals(track.getUserUUID()) ) {
                    markerBitmap = BitmapMarkerHolder.get(context).getBitmap("PHOTO_FRIENDS_TRACKS");
                } else {
                    markerBitmap = BitmapMarkerHolder.get(context).getBitmap("PHOTO_MY_TRACKS");
                }
            }
        }
        return markerBitmap;
    }

    /**
     * Never returns null: a null list gives an empty list and null elements are skipped, so the
     * result can be shorter than the input.
     */
    public static List<LatLng> convertGeoPoint2LatLngList(List<GeoPoint> geoPoints) {
        List<LatLng> latLngs = new ArrayList<>();
        if( Utils.isNull(geoPoints) ) return latLngs;
        for(GeoPoint geoPoint : geoPoints) {
            if( Utils.isNull(geoPoint) ) continue;
            latLngs.add(convertGeoPoint2LatLng(geoPoint));
        }
        return latLngs;
    }

    /**
     * Returns null for null input; latitude and longitude are carried over unchanged.
     */
    public static LatLng convertGeoPoint2LatLng(GeoPoint geoPoint) {
        if( Utils.isNull(geoPoint) ) return null;
        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Calling equals on the constant lets a null access type count as non-private instead of
     * throwing. A POI with no current user, or owned by the current user, gets the my tracks
     * colour.
     */
    public static int getPOIColor(POI poi, Context context) {
        int poiColor;
        if( AccessTypes.PRIVATE_TYPE.equals(poi.getAccessType()) ) {
            poiColor = Settings.get(context).getOtherTracksMyPrivateTracksColor();
        }
        else {
            User user = CurrentUser.get(context).getCurrentUser();
            if( Utils.isNull(user) ) {
                poiColor = Settings.get(context).getOtherTracksMyTracksColor();
            }
            else {
                if( !user.getUUID().equals(poi.getUserUUID()) ) {
                    poiColor = Settings.get(context).getOtherTracksFriendTracksColor();
                } else {
                    poiColor = Settings.get(context).getOtherTracksMyTracksColor();
                }
            }
        }
        return poiColor;
    }

    /**
     * Same rule as getPOIColor, mapped to the POI_* bitmap keys.
     */
    public static Bitmap getPOIMarkerBitmap(POI poi, Context context) {
        Bitmap markerBitmap;
        if( AccessTypes.PRIVATE_TYPE.equals(poi.getAccessType()) ) {
            markerBitmap = BitmapMarkerHolder.get(context).getBitmap("POI_MY_PRIVATE");
        }
        else {
            User user = CurrentUser.get(context).getCurrentUser();
            if( Utils.isNull(user) ) {
                markerBitmap = BitmapMarkerHolder.get(context).getBitmap("POI_MY");
            }
            else {
                if( !user.getUUID().equals(poi.getUserUUID()) ) {
                    markerBitmap = BitmapMarkerHolder.get(context).getBitmap("POI_FRIENDS");
                } else {
                    markerBitmap = BitmapMarkerHolder.get(context).getBitmap("POI_MY");
                }
            }
        }
        return markerBitmap;
    }

}
