/*
 * Groups the Google Maps objects drawn for one track so they can be fetched or taken off the map
 * together: its polyline, its start, end and finish-flag markers, and its lists of photo and
 * comment markers.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import valnovex.phototracker.utils.Utils;

public class MapGoogleTrackDescriptor {

    private Polyline mPolyline;
    private Marker mStartMarker;
    private Marker mFinishFlagMarker;
    private Marker mEndMarker;
    private List<Marker> mPhotoMarkers;
    private List<Marker> mCommentsMarkers;

    /**
     * Parameter order is start, end, then finish flag; the lists are stored as given, not copied.
     */
    public MapGoogleTrackDescriptor(Polyline polyline, Marker startMarker, Marker endMarker, Marker finishFlagMarker, List<Marker> photoMarkers, List<Marker> commentsMarkers) {
        mPolyline = polyline;
        mStartMarker = startMarker;
        mFinishFlagMarker = finishFlagMarker;
        mEndMarker = endMarker;
        mPhotoMarkers = photoMarkers;
        mCommentsMarkers = commentsMarkers;
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    public Marker getStartMarker() {
        return mStartMarker;
    }

    public Marker getEndMarker() {
        return mEndMarker;
    }

    public Marker getFinishFlagMarker() {
        return mFinishFlagMarker;
    }

    public List<Marker> getPhotoMarkers() {
        return mPhotoMarkers;
    }

    public List<Marker> getCommentsMarkers() {
        return mCommentsMarkers;
    }

    /**
     * Removes only the polyline and the three single markers, skipping any that are null; markers
     * in the photo and comment lists are not removed by this method.
     */
    public void remove() {
        if( !Utils.isNull(mPolyline) ) {
            mPolyline.remove();
        }
        if( !Utils.isNull(mStartMarker) ) {
            mStartMarker.remove();
        }
        if( !Utils.isNull(mEndMarker) ) {
            mEndMarker.remove();
        }
        if( !Utils.isNull(mFinishFlagMarker) ) {
            mFinishFlagMarker.remove();
        }
    }
}
