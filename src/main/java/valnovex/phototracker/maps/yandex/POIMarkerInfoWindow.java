/*
 * Builds a popup for one point of interest and places it on a Yandex map as a placemark drawn from
 * an inflated view. showInfoWindow reads the active POI by its UUID, clears the shared info-window
 * collection so only this popup remains, fills the view with the photo, author avatar and name,
 * description, date and coordinates, and returns the new placemark. The context is held weakly,
 * while the collection and callback are held strongly for the life of the object.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.POIUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class POIMarkerInfoWindow {

    private static final int COMMENT_MAX_SIZE = 40;

    private ImageButton bubble_share_coordinates_button;

    private WeakReference<Context> mWeakContext;

    /**
     * The POI is looked up again on each show, so the popup reflects the stored record at that
     * moment.
     */
    private UUID mPOIUUID;
    private MapObjectCollection mInfoWindowCollection;
    private MapSupport mCallback;

    public POIMarkerInfoWindow(UUID poiUUID, MapObjectCollection infoWindowCollection, MapSupport callback, Context context) {
        this.mPOIUUID = poiUUID;
        this.mInfoWindowCollection = infoWindowCollection;
        this.mCallback = callback;
        mWeakContext = new WeakReference<>(context);
    }

    /**
     * Clears the whole collection, so any other placemark added to it goes too, not only popups
     * built by this class.
     */
    private void closeAllInfoWindows() {
        mInfoWindowCollection.clear();
    }

    // my marker layout
    public PlacemarkMapObject showInfoWindow(boolean shiftAnchor) {
        // Returns null without touching the map when the collection or context is missing or no
        // active POI has this UUID; the previous popup then stays shown.
        if (Utils.isNull(mInfoWindowCollection) || Utils.isNull(mWeakContext)) {
            return null;
        }
        Context context = mWeakContext.get();
        if (Utils.isNull(context)) return null;

        final POI poi = POIDbHelper.get(context).getActivePOIById(mPOIUUID);
        if (Utils.isNull(poi)) return null;

        closeAllInfoWindows();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.marker_poi, null);

        if (!Utils.isNull(poi.getMainPhoto())) {
            ImageView poiImageView = view.findViewById(R.id.poi_image_view);
            // The photo loads in the background at a 60 dp target height; this method does not
            // wait for it before returning the placemark.
            int desiredHeight = DisplayMetricsUtils.convertDpToPixel(60);
            new AsyncBitmapLoadAndShowTask(
                    poi.getMainPhoto(),
                    BitmapUtils.BitmapQuality.POOR,
                    poiImageView,
                    desiredHeight,
                    context, null, null)
                    .executeAsync();
        }

        User user = UserDbHelper.get(context).getUserById(poi.getUserUUID());
        CircleImageView avatarImageView = view.findViewById(R.id.avatar_image_view);
        // An unknown author still goes through the avatar helper and leaves the name text empty.
        Bitmap avatarBmp = BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, context));
        avatarImageView.setImageBitmap(avatarBmp);

        TextView userNameTextView = view.findViewById(R.id.username_text_view);
        userNameTextView.setText((!Utils.isNull(user)) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING);
        ImageView syncFlagImageView = view.findViewById(R.id.sync_flag_image_view);
        // The sync flag shows for any record whose sync value is not equal to DbSchema.SYNC.
        UIUtils.setVisibility(syncFlagImageView, !DbSchema.SYNC.equals(poi.getSync()));
        // Remove, share and comment controls are always hidden in this popup; only the edit button
        // can appear, and only when the current user may edit the POI.
        ImageButton removeButton = view.findViewById(R.id.remove_button);
        UIUtils.setVisibility(removeButton, false);

        TextView desctiptionTextView = view.findViewById(R.id.bubble_title);
        desctiptionTextView.setText(poi.getDescription());

        TextView createDateTextView = view.findViewById(R.id.create_date_text_view);
        // Date and time come from the same timestamp; only the time part uses the POI's stored
        // time zone.
        createDateTextView.setText(String.format("%s %s",
                DateUtils.getShortDateFormatted(poi.getTimeStamp()),
                DateUtils.getTimeFormatted(poi.getTimeStamp(), poi.getTimeZone())));

        GeoPoint poiPoint = new GeoPoint(poi.getLatitude(), poi.getLongitude());

        TextView currentLocationTextView = view.findViewById(R.id.current_location_text_view);
        currentLocationTextView.setText(String.format("%s", GpsUtils.formatGoogleMap(poiPoint.getLatitude(), poiPoint.getLongitude(), true)));

        ImageButton bubble_share_coordinates_button = view.findViewById(R.id.bubble_share_coordinates_button);
        UIUtils.setVisibility(bubble_share_coordinates_button, false);

        ViewGroup comment_frame_layout = view.findViewById(R.id.comment_frame_view);
        UIUtils.setVisibility(comment_frame_layout, false);

        ImageView addCommentButton = view.findViewById(R.id.add_comment_button);
        Button bubble_moreinfo = view.findViewById(R.id.bubble_moreinfo);
        UIUtils.setText(bubble_moreinfo, R.string.edit_poi);
        UIUtils.setVisibility(bubble_moreinfo, POIUtils.isCurrentUserCanEditPOI(poi, context));

        ViewProvider vp = new ViewProvider(view);
        PlacemarkMapObject placemarkMapObject = mInfoWindowCollection.addPlacemark(new Point(poiPoint.getLatitude(), poiPoint.getLongitude()), vp);
        // Anchor (0.5, 1) puts the bottom centre of the view on the POI; with shiftAnchor, y = 1.2
        // raises the view by a fifth of its height.
        placemarkMapObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, shiftAnchor ? 1.2f : 1f)));
        float zIndex = 0f;
        placemarkMapObject.setZIndex(zIndex);

        return placemarkMapObject;
    }

}
