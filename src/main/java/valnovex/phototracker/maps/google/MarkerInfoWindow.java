/*
 * Supplies the content of Google Maps info windows for track, track-comment and POI markers,
 * choosing what to show from the type of the marker's tag. getInfoWindow returns null, so the map
 * keeps its default frame and asks getInfoContents for the inner view. That method inflates a new
 * layout on each call, stores its child views in fields, then fills them. updateUIByTrack writes
 * into those same fields, so it works only after they are bound. The activity is held through a
 * weak reference; once it is gone, no content view is returned.
 */
package valnovex.phototracker.maps.google;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MarkerInfoWindow implements GoogleMap.InfoWindowAdapter {

    /**
     * Longest track comment, in characters, kept in the track title.
     */
    private static final int COMMENT_MAX_SIZE = 40;
    private final WeakReference<Activity> mWeakActivity;

    public MarkerInfoWindow(Activity context) {
        mWeakActivity = new WeakReference<Activity>(context);
    }

    private View view;
    private TextView bubble_title;
    private ImageView marker_image_view;
    private CircleImageView avatar_image_view;
    private TextView username_text_view;
    private TextView current_location_text_view;
    private Button bubble_moreinfo;
    private ImageButton bubble_share_coordinates_button;
    private ImageButton add_comment_button;

    @Override
    public View getInfoContents(Marker marker) {
        Activity context = mWeakActivity.get();
        // Returning null here leaves the map to show its default contents.
        if( Utils.isNull(context) ) return null;

        view = context.getLayoutInflater().inflate(R.layout.marker_track_google, null);
        
        bubble_title = view.findViewById(R.id.bubble_title);
        marker_image_view = view.findViewById(R.id.marker_image_view);
        avatar_image_view = view.findViewById(R.id.avatar_image_view);
        username_text_view = view.findViewById(R.id.username_text_view);
        current_location_text_view = view.findViewById(R.id.current_location_text_view);
        bubble_moreinfo = view.findViewById(R.id.bubble_moreinfo);
        bubble_share_coordinates_button = view.findViewById(R.id.bubble_share_coordinates_button);
        add_comment_button = view.findViewById(R.id.add_comment_button);

        // Default title; each tag branch below may overwrite it.
        bubble_title.setText(marker.getTitle());

        Object obj = marker.getTag();
        GeoPoint geoPoint = null;
        // For track markers, the coordinates shown are the marker's own position.
        if( obj instanceof TrackMarkerTag) {
            TrackMarkerTag tag = (TrackMarkerTag) marker.getTag();
            Track track = !Utils.isNull(tag) ? tag.getTrack() : null;
            geoPoint = new GeoPoint(marker.getPosition().latitude,marker.getPosition().longitude);
            // Start and end markers get no more-info button.
            if( TrackMarkerTag.TrackMarkerTypes.START_MARKER.equals(tag.getMarkerType()) ||
                    TrackMarkerTag.TrackMarkerTypes.END_MARKER.equals(tag.getMarkerType()) ) {
                UIUtils.setVisibility(bubble_moreinfo, false);
            }
            updateUIByTrack(track, context);
        }
        else if( obj instanceof TrackComment ) {
            TrackComment tag = (TrackComment) marker.getTag();

            if( !Utils.isNull(tag) ) {
                geoPoint = new GeoPoint(tag.getLatitude(), tag.getLongitude());
                // The comment stores only its track's UUID, so the track is loaded from the
                // database; if none is found, updateUIByTrack does nothing.
                Track track = TrackDbHelper.get(context).getTrack(tag.getTrackUUID());
                updateUIByTrack(track, context);
                // Set after updateUIByTrack, which writes the track summary into the title, so the
                // comment text is what remains.
                bubble_title.setText(tag.getComment());
            }
        }
        else if( obj instanceof POI ) {
            POI tag = (POI) marker.getTag();
            geoPoint = !Utils.isNull(tag) ? new GeoPoint(tag.getLatitude(), tag.getLongitude()) : null;
            UIUtils.setImageResource(marker_image_view, R.mipmap.ic_info);

            // Shows the POI owner's avatar and name; with no matching user the name is left empty.
            User user = UserDbHelper.get(context).getUserById(tag.getUserUUID());
            avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(user, context) );

            username_text_view.setText( !Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING );

            bubble_title.setText(tag.getDescription());

            // A main photo replaces the info icon asynchronously. It is loaded at poor quality and
            // sized to SCALE_SMALL_SIZE_DP (60 dp) converted to pixels.
            if( !Utils.isNull(tag.getMainPhoto()) ) {
                AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(tag.getMainPhoto(), BitmapUtils.BitmapQuality.POOR, marker_image_view,
                        DisplayMetricsUtils.convertDpToPixel(MapCommonUtils.SCALE_SMALL_SIZE_DP), context, null, null);
                task.executeAsync();
            }
        }

        // Coordinates are shown only when a branch above found a position, formatted by GpsUtils.
        if( !Utils.isNull(geoPoint) ) {
            String latlong = String.format("%s",
                    GpsUtils.formatGoogleMap(geoPoint.getLatitude(), geoPoint.getLongitude(), true));
            current_location_text_view.setText(latlong);
        }

        // The share-coordinates and add-comment buttons are hidden for every marker type.
        UIUtils.setVisibility( bubble_share_coordinates_button, false);
        UIUtils.setVisibility( add_comment_button, false);

        return view;
    }

    /**
     * Fills icon, avatar, owner name and title from a track; a null track leaves the views as
     * inflated.
     */
    private void updateUIByTrack(Track track, Context context ) {
        if( Utils.isNull(track) ) return;

        marker_image_view.setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(track.getTrackType()));

        User user = UserDbHelper.get(context).getUserById(track.getUserUUID());
        avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(user, context));

        username_text_view.setText( !Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING );

        // The title is formatted from the start date, short start time, distance with its mile or
        // metric unit, and short duration. It ends with the comment cut to COMMENT_MAX_SIZE
        // characters, or an empty string when there is no comment.
        String title = context.getString(R.string.other_track_marker_format_string,
                track.getStartDateFormatted(), track.getStartTimeShortFormatted(),
                TrackUtils.getDistanceFormatted(track, context), MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                track.getDurationTimeShortFormatted(), !Utils.isNull(track.getComment()) ? StringUtils.left(track.getComment(), COMMENT_MAX_SIZE, true) : StringUtils.EMPTY_STRING);

        bubble_title.setText(title);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

}
