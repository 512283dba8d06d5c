/*
 * Shows an osmdroid info bubble for a whole track, loaded by UUID from the local database on each
 * open. onOpen fills in the track type icon, the owner, and a summary line with start, distance,
 * duration and a shortened comment. It also shows a coordinate taken either from an explicit
 * current location or from the clicked Polyline or UserMarker. Buttons share that coordinate, open
 * the track list for other users' tracks, or let editors add a location comment; addNewMarker then
 * places the new comment's marker according to the style. As in the comment window, the context is
 * held weakly and other bubbles are closed before opening.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class TrackMarkerInfoWindow extends BasicInfoWindow {
    /**
     * Length passed to StringUtils.left when the track comment is put into the summary line.
     */
    private final static int COMMENT_MAX_SIZE = 40;
    private WeakReference<Context> mWeakContext;
    private UUID mTrackUUID;
    /**
     * Optional point on the track. When it and both timestamps are present, the duration shown is
     * the time from track start to this point instead of the whole track's.
     */
    private TrackLocation mTrackLocation;
    /**
     * Optional. When set, it overrides the position taken from the clicked item, and it is the
     * only case in which the add-comment button does anything.
     */
    private TrackLocation mCurrentLocation;
    private TrackMarkerInfoWindowStyleEnum mStyle;
    private MapSupport mCallback;

    public TrackMarkerInfoWindow(UUID trackUUID, MapView mapView, TrackMarkerInfoWindowStyleEnum markerInfoStyle, MapSupport callback, Context context) {
        // Convenience form with neither a track point nor a current location.
        this(trackUUID, null, mapView, markerInfoStyle, null, callback, context);
    }

    /**
     * Convenience form with a current location but no track point.
     */
    public TrackMarkerInfoWindow(UUID trackUUID, MapView mapView, TrackMarkerInfoWindowStyleEnum markerInfoStyle, TrackLocation currentLocation, MapSupport callback, Context context) {
        this(trackUUID, null, mapView, markerInfoStyle, currentLocation, callback, context);
    }

    public TrackMarkerInfoWindow(UUID trackUUID, TrackLocation trackLocation, MapView mapView, TrackMarkerInfoWindowStyleEnum style, TrackLocation currentLocation, MapSupport callback, Context context) {
        super(R.layout.marker_track_openstreet, mapView);
        mTrackUUID = trackUUID;
        // Null arguments stay null; otherwise a new TrackLocation is built from the argument.
        mTrackLocation = Utils.isNull(trackLocation) ? null : new TrackLocation(trackLocation);
        mCurrentLocation = Utils.isNull(currentLocation) ? null : new TrackLocation(currentLocation);
        mStyle = style;
        mCallback = callback;
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    public void onOpen(final Object item) {
        if (Utils.isNull(mMapView)) {
            return;
        }
        if (Utils.isNull(mWeakContext)) {
            return;
        }
        Context context = mWeakContext.get();
        if (Utils.isNull(context)) {
            return;
        }

        final Track track = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
        if (Utils.isNull(track)) {
            return;
        }

        // Close other InfoWindows:
        InfoWindow.closeAllInfoWindowsOn(mMapView);

        // Open:
        super.onOpen(item);

        ((ImageView)mView.findViewById(R.id.marker_image_view)).setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(track.getTrackType()));

        User user = UserDbHelper.get(context).getUserById(track.getUserUUID());
        CircleImageView avatarImageView = (CircleImageView) mView.findViewById(R.id.avatar_image_view);
        avatarImageView.setImageBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, context)));
        TextView userNameTextView = (TextView) mView.findViewById(R.id.username_text_view);
        userNameTextView.setText(!Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING);

        // Duration example: a point stamped 10:30 on a track started at 10:00 gives 1,800,000 ms
        // to getShortDurationFormatted; without the point or either time, the track's full
        // duration is shown.
        String trackDescription = context.getString(R.string.other_track_marker_format_string,
                            track.getStartDateFormatted(),
                track.getStartTimeShortFormatted(),
                TrackUtils.getDistanceFormatted(track, context), MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                (!Utils.isNull(mTrackLocation)) && (!Utils.isNull(mTrackLocation.getTimeStamp())) && (!Utils.isNull(track.getStartTime())) ?
                DateUtils.getShortDurationFormatted(mTrackLocation.getTimeStamp().getTime() - track.getStartTime().getTime()) :
                track.getDurationTimeShortFormatted(),
                !Utils.isNull(track.getComment()) ? StringUtils.left(track.getComment(), COMMENT_MAX_SIZE, true) : StringUtils.EMPTY_STRING);
        ((TextView) mView.findViewById(R.id.bubble_title)).setText(trackDescription);

        // The explicit current location wins. Otherwise the position comes from the clicked item,
        // which can be null for item types other than Polyline or UserMarker.
        final GeoPoint point = !Utils.isNull(mCurrentLocation) ? new GeoPoint(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()) : getCurrentPoint(item);
        // Returning here leaves the location text and the share, add-comment and moreinfo buttons
        // unset.
        if (Utils.isNull(point)) {
            return;
        }

        ((TextView) mView.findViewById(R.id.current_location_text_view)).
                setText(String.format("%s",
                        GpsUtils.formatGoogleMap(point.getLatitude(), point.getLongitude(), true
                ))
        );

        ImageButton shareLocationButton = (ImageButton)mView.findViewById(R.id.bubble_share_coordinates_button);
        shareLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TrackUtils.shareGeoLocation(point.getLatitude(), point.getLongitude(), context);
            }
        });

        // Visible only to users who may edit the track.
        ImageButton addCommentButton = (ImageButton)mView.findViewById(R.id.add_comment_button);
        addCommentButton.setVisibility(TrackUtils.isCurrentUserCanEditTrack(track, context) ? View.VISIBLE : View.GONE);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without an explicit current location the click is ignored, even though the
                // button may be visible.
                if (Utils.isNull(mCurrentLocation)) {
                    return;
                }
                close();

                // The comment is created at the shown point. Only on success is a marker added and
                // the callback told the result is OK; failure does nothing here.
                TrackUtils.addLocationComment(track, point.getLatitude(), point.getLongitude(), context, new SyncUploadHelper.OnFinished() {
                    @Override
                    public void onCompleted(TrackComment trackComment) {
                        addNewMarker(trackComment);
                        if (!Utils.isNull(mCallback)) {
                            mCallback.setActivityResultOK();
                        }
                    }
                    @Override
                    public void onFailed(String text) {
                    }
                });
            }
        });

        // Button:moreinfo
        Button btn = (Button)mView.findViewById(R.id.bubble_moreinfo);
        // The track-list button is shown only for the OTHER_TRACK style.
        btn.setVisibility(mStyle == TrackMarkerInfoWindowStyleEnum.OTHER_TRACK ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                close();
                if (Utils.isNull(track)) {
                    return;
                }
                // open tracks
                Intent intent = TrackListActivity.newIntent(track.getUUID(), context);
                context.startActivity(intent);
            }
        });
    }

    /**
     * A TrackUserMarker also matches the UserMarker branch. Any other item type yields null.
     */
    private GeoPoint getCurrentPoint(Object item) {
        if (item instanceof Polyline) {
            return ((Polyline)item).getInfoWindowLocation();
        } else if (item instanceof UserMarker) {
            return ((UserMarker) item).getPosition();
        }
        return null;
    }

    /**
     * Adds a marker for a newly created comment, reloading the track because the click may come
     * long after onOpen.
     */
    private void addNewMarker(TrackComment comment) {
        if (Utils.isNull(mMapView)) {
            return;
        }
        if (Utils.isNull(mWeakContext)) {
            return;
        }
        Context context = mWeakContext.get();
        if (Utils.isNull(context)) {
            return;
        }
        Track track = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
        if (Utils.isNull(track)) {
            return;
        }
        // The marker factory depends on the style; a style other than REGULAR_TRACK or OTHER_TRACK
        // adds no marker.
        if (mStyle == TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK) {
            getMapView().getOverlays().add(
                    MapOpenStreetUtils.createCommentMarker(track,
                            comment, getMapView(), mCallback, context));
        } else if (mStyle == TrackMarkerInfoWindowStyleEnum.OTHER_TRACK) {
            getMapView().getOverlays().add(
                    MapOpenStreetUtils.createOtherTrackCommentMarker(track,
                            comment, getMapView(), mCallback, context));
        }
    }

    @Override
    public void onClose() {
        super.onClose();
    }

}
