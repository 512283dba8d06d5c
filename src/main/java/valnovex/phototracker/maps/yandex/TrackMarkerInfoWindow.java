/*
 * Builds one info-window marker for a track and places it on a Yandex MapKit map object
 * collection. The constructors store the track id, the target collection, a display style,
 * optional locations and a weakly held context. showInfoWindow loads the track and its owner from
 * the local databases, inflates a layout and fills it with the avatar, the name, a summary text
 * and the coordinates. It then adds the view as a placemark at the point location. It returns null
 * when the context, the track or the point location is missing.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.runtime.ui_view.ViewProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.Track;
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
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class TrackMarkerInfoWindow {

    /**
     * Passed to StringUtils.left to cap the track comment shown in the summary text.
     */
    private static final int COMMENT_MAX_SIZE = 40;
    private UUID mTrackUUID;
    private MapObjectCollection mInfoWindowCollection;
    /**
     * Where the window is placed; without it showInfoWindow returns null.
     */
    private TrackLocation mPointLocation;
    private TrackMarkerInfoWindowStyleEnum mStyle;
    private WeakReference<Context> mWeakContext;
    private MapSupport mCallback;
    /**
     * Optional; when set, the shown duration runs from the track start to this location's
     * timestamp instead of the track's full duration.
     */
    private TrackLocation mTrackLocation;

    private ImageButton bubble_share_coordinates_button;

    /**
     * No point location is given, so showInfoWindow, once the track is found, clears the
     * collection and then returns null.
     */
    public TrackMarkerInfoWindow(UUID trackUUID, MapObjectCollection infoWindowCollection, TrackMarkerInfoWindowStyleEnum style,
                                 MapSupport callback, Context context) {
        this(trackUUID, null, infoWindowCollection, style, null, callback, context);
    }

    public TrackMarkerInfoWindow(UUID trackUUID, MapObjectCollection infoWindowCollection, TrackMarkerInfoWindowStyleEnum style, TrackLocation pointLocation, MapSupport callback, Context context) {
        this(trackUUID, null, infoWindowCollection, style, pointLocation, callback, context);
    }

    /**
     * Each location is stored as a new TrackLocation built from the argument, or null. The context
     * is held weakly, so this window does not keep it alive.
     */
    public TrackMarkerInfoWindow(UUID trackUUID, TrackLocation trackLocation, MapObjectCollection infoWindowCollection, TrackMarkerInfoWindowStyleEnum style, TrackLocation pointLocation, MapSupport callback, Context context) {
        mTrackUUID = trackUUID;
        mTrackLocation = Utils.isNull(trackLocation) ? null : new TrackLocation(trackLocation);
        mInfoWindowCollection = infoWindowCollection;
        mPointLocation = Utils.isNull(pointLocation) ? null : new TrackLocation(pointLocation);
        mStyle = style;
        mCallback = callback;
        mWeakContext = new WeakReference<>(context);
    }

    /**
     * Removes every map object in the collection, not only windows added by this instance.
     */
    private void closeAllInfoWindows() {
        mInfoWindowCollection.clear();
    }

    public PlacemarkMapObject showInfoWindow(boolean isTrackingMode) {

        // The early returns before closeAllInfoWindows leave the existing windows on the map.
        if (Utils.isNull(mInfoWindowCollection) || Utils.isNull(mWeakContext)) return null;

        final Context context = mWeakContext.get();
        if (Utils.isNull(context)) return null;

        final Track track = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
        if (Utils.isNull(track)) return null;

        // Clearing happens before the point-location check, so a missing location still removes
        // the current window.
        closeAllInfoWindows();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.marker_track_openstreet, null);

        ((ImageView) contentView.findViewById(R.id.marker_image_view)).setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(track.getTrackType()));

        final User user = UserDbHelper.get(context).getUserById(track.getUserUUID());
        ((CircleImageView)contentView.findViewById(R.id.avatar_image_view)).setImageBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, context)));

        final TextView usernameTextView = (TextView)contentView.findViewById(R.id.username_text_view);
        usernameTextView.setText(!Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING);

        // Format arguments in order: start date, short start time, distance, distance unit,
        // duration, and the comment cut to 40 characters. Duration example: a track starting at
        // 10:00 with mTrackLocation at 10:45 passes 2,700,000 ms to the duration formatter.
        final String windowText =
            context.getString(R.string.other_track_marker_format_string, track.getStartDateFormatted(), track.getStartTimeShortFormatted(),
                              TrackUtils.getDistanceFormatted(track, context), MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                              (Utils.isNull(mTrackLocation) ? track.getDurationTimeShortFormatted() : DateUtils.getShortDurationFormatted(mTrackLocation.getTimeStamp().getTime() - track.getStartTime().getTime())),
                              (!Utils.isNull(track.getComment()) ? StringUtils.left(track.getComment(), COMMENT_MAX_SIZE, true) : StringUtils.EMPTY_STRING));
        final TextView bubble_title = (TextView)contentView.findViewById(R.id.bubble_title);
        bubble_title.setText(windowText);

        GeoPoint location = null;
        if (!Utils.isNull(mPointLocation)) {
            location = new GeoPoint(mPointLocation.getLatitude(), mPointLocation.getLongitude());
        }
        if (Utils.isNull(location)) return null;
        
        final TextView currentLocationTextView = (TextView) contentView.findViewById(R.id.current_location_text_view);
        currentLocationTextView.setText(String.format("%s", GpsUtils.formatGoogleMap(location.getLatitude(), location.getLongitude(), true)));

        bubble_share_coordinates_button = (ImageButton)contentView.findViewById(R.id.bubble_share_coordinates_button);
        UIUtils.setVisibility(bubble_share_coordinates_button, false);

        ImageButton addCommentButton = (ImageButton) contentView.findViewById(R.id.add_comment_button);
        addCommentButton.setVisibility(TrackUtils.isCurrentUserCanEditTrack(track, context) ? View.VISIBLE : View.GONE);
        UIUtils.setVisibility(addCommentButton, false);

        final Button moreInfoButton = (Button)contentView.findViewById(R.id.bubble_moreinfo);
        // The more-info button shows only in the OTHER_TRACK style.
        moreInfoButton.setVisibility(mStyle == TrackMarkerInfoWindowStyleEnum.OTHER_TRACK ? View.VISIBLE : View.GONE);

        final ViewProvider viewProvider = new ViewProvider(contentView);
        // The inflated view itself becomes the placemark's icon.
        PlacemarkMapObject markMapObject = mInfoWindowCollection.addPlacemark(new Point(location.getLatitude(),location.getLongitude()), viewProvider);
        // Anchor x 0.5 centers the view horizontally on the point. Anchor y 1 puts its bottom edge
        // on the point, and 1.1 in tracking mode sets the anchor a tenth of the view's height
        // below the edge, which lifts the window slightly.
        markMapObject.setIconStyle(new IconStyle().setAnchor(new android.graphics.PointF(0.5f, isTrackingMode ? 1.1f : 1f)));
        markMapObject.setZIndex(0f);
        return markMapObject;
    }
}
