/*
 * Shows the osmdroid info bubble for one point of interest, which is identified by its UUID and
 * read again from the POI database each time the bubble opens. onOpen fills the bubble from that
 * record with a photo thumbnail, the author's avatar and name, the description, date, coordinates
 * and sync flag, and it wires the buttons. Tapping the bubble body opens the POI list, and the
 * edit button passes the UUID to the MapSupport callback. The remove button goes through
 * removePOI, which asks for confirmation before it writes the change. The context is held weakly,
 * so opening does nothing once it has been released.
 */
package valnovex.phototracker.maps.openstreet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.POIUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class POIMarkerInfoWindow extends BasicInfoWindow {

    private static final int COMMENT_MAX_SIZE = 40;

    /**
     * Held weakly so the bubble does not keep the context alive; onOpen returns early once it has
     * been collected.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Receives the edit request and, after a removal, the result and refresh notifications.
     */
    private MapSupport mCallback;
    /**
     * Only the id is kept and the POI is read again on every open, so changes saved in the
     * meantime appear in the bubble.
     */
    private UUID mPoiUUID;

    /**
     * The base class is given the marker_poi layout here; its views are filled only when onOpen
     * runs.
     */
    public POIMarkerInfoWindow(UUID poiUUID, MapView mapView, MapSupport callback, Context context) {
        super(R.layout.marker_poi, mapView);
        mPoiUUID = poiUUID;
        mCallback = callback;
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    public void onOpen(Object item) {

        if (Utils.isNull(mMapView) || Utils.isNull(mWeakContext))
            return;

        final Context context = mWeakContext.get();
        if (Utils.isNull(context))
            return;

        final POI poi = POIDbHelper.get(context).getActivePOIById(mPoiUUID);
        // A missing record leaves the bubble closed, as do the map and context checks above.
        if (Utils.isNull(poi))
            return;

        // Closes every other bubble on this map first, so at most one is open at a time.
        InfoWindow.closeAllInfoWindowsOn(mMapView);

        // The base class places the layout on the map; every view below is looked up in the mView
        // it provides.
        super.onOpen(item);
        // Shared by both frames, so a tap anywhere in the bubble body opens the list for this POI
        // and then closes the bubble.
        final View.OnClickListener infoOpenListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI, poi.getUUID(), context);
                // A result can only be requested from an Activity, using REQUEST_POI_LIST. From any
                // other context the list opens without a result.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, RequestCodes.REQUEST_POI_LIST);
                } else {
                    context.startActivity(intent);
                }

                close();
            }
        };

        ViewGroup vProgressLayout = (ViewGroup) mView.findViewById(R.id.top_frame);
        ViewGroup vDataLayout = (ViewGroup) mView.findViewById(R.id.bottom_frame);
        vProgressLayout.setOnClickListener(infoOpenListener);
        vDataLayout.setOnClickListener(infoOpenListener);

        // Without a main photo the image view keeps its layout default; otherwise a poor-quality
        // thumbnail sized to 60 dp is decoded off the main thread.
        if (!Utils.isNull(poi.getMainPhoto())) {
            ImageView poiImageView = (ImageView) mView.findViewById(R.id.poi_image_view);
            AsyncBitmapLoadAndShowTask asyncTask = new AsyncBitmapLoadAndShowTask(poi.getMainPhoto(),
                    BitmapUtils.BitmapQuality.POOR, poiImageView,
                    DisplayMetricsUtils.convertDpToPixel(60), context, null, null);
            asyncTask.executeAsync();
        }

        // The user may be null: the avatar helper receives it as is, and the name falls back to an
        // empty string.
        User user = UserDbHelper.get(context).getUserById(poi.getUserUUID());
        CircleImageView ivAvatarView = (CircleImageView) mView.findViewById(R.id.avatar_image_view);
        Bitmap avatarImage = UserAvatarHelper.getAvatarImage(user, context);
        // The view is given a copy of the avatar bitmap, not the bitmap the helper returned.
        Bitmap newAvatarImage = BitmapUtils.createCopyBitmap(avatarImage);
        ivAvatarView.setImageBitmap(newAvatarImage);

        TextView tvUserNameView = (TextView) mView.findViewById(R.id.username_text_view);
        // The full name is preferred, and coalesce falls back to the plain name.
        tvUserNameView.setText((!Utils.isNull(user)) ? StringUtils.coalesce(user.getFullName(), user.getName()): StringUtils.EMPTY_STRING);

        ImageView ivSyncFlagView = (ImageView) mView.findViewById(R.id.sync_flag_image_view);
        // The flag shows whenever the sync state is anything other than SYNC, for example
        // NOT_SYNC.
        UIUtils.setVisibility(ivSyncFlagView, !DbSchema.SYNC.equals(poi.getSync()));

        // The remove button starts hidden and is shown only to users who may edit this POI; its
        // listener is attached either way.
        int visibility = View.GONE;
        ImageButton btnRemoveButton = (ImageButton) mView.findViewById(R.id.remove_button);
        btnRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePOI(poi, context);
            }
        });
        if (POIUtils.isCurrentUserCanEditPOI(poi, context))
            visibility = View.VISIBLE;
        btnRemoveButton.setVisibility(visibility);

        TextView tvBubbleTitle = (TextView) mView.findViewById(R.id.bubble_title);
        tvBubbleTitle.setText(poi.getDescription());
        TextView tvBubbleDate = (TextView) mView.findViewById(R.id.create_date_text_view);
        // Date and time are joined by a space, and the time is formatted in the POI's stored time
        // zone.
        tvBubbleDate.setText(String.format("%s %s",
                DateUtils.getShortDateFormatted(poi.getTimeStamp()),
                DateUtils.getTimeFormatted(poi.getTimeStamp(), poi.getTimeZone())));

        final GeoPoint point = new GeoPoint(poi.getLatitude(), poi.getLongitude());

        TextView  tvCurrentLocation = (TextView) mView.findViewById(R.id.current_location_text_view);
        // The share button below sends the same latitude and longitude that this text shows.
        String sLatitudeLongitudeValue = GpsUtils.formatGoogleMap(point.getLatitude(), point.getLongitude(), true);
        tvCurrentLocation.setText(String.format("%s", sLatitudeLongitudeValue));
        ImageButton ibShareCoordinates = (ImageButton) mView.findViewById(R.id.bubble_share_coordinates_button);
        ibShareCoordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.shareGeoLocation(point.getLatitude(), point.getLongitude(), context);
            }
        });

        ViewGroup rlCommentFrame = (ViewGroup) mView.findViewById(R.id.comment_frame_view);
        // The comment frame is always hidden in this bubble.
        UIUtils.setVisibility(rlCommentFrame, false);
        ImageView ivCommentButton = (ImageView) mView.findViewById(R.id.add_comment_button);

        Button btnMoreInfo = (Button) mView.findViewById(R.id.bubble_moreinfo);
        // The moreinfo button is relabelled as an edit button and uses the same permission check
        // as the remove button.
        UIUtils.setText(btnMoreInfo, R.string.edit_poi);

        boolean canViewButton = POIUtils.isCurrentUserCanEditPOI(poi, context);
        UIUtils.setVisibility(btnMoreInfo, canViewButton);
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bubble closes before the edit dialog is requested.
                close();
                mCallback.showEditPOIDialog(mPoiUUID);
            }
        });

    }

    @Override
    public void onClose() {
        // Only delegates to the base class; no extra cleanup happens here.
        super.onClose();
    }

    private void removePOI(POI poi, Context context) {
        // A null POI does nothing; otherwise nothing changes until OK is pressed in the dialog.
        if (Utils.isNull(poi))
            return;

        MessageUtils.showMessageBox(R.string.remove_poi_confirm_title,
                R.string.remove_poi_confirm_message,
                R.string.remove_confirm_button_ok, android.R.string.cancel,
                R.drawable.ic_trash_gray_3,
                context,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        POIMarkerInfoWindow.this.close();
                        // The record is marked unsynced and updated in place rather than deleted
                        // from the database.
                        poi.setSync(DbSchema.NOT_SYNC);
                        // mark as deleted
                        poi.setActive(2);
                        POIDbHelper.get(context).update(poi);
                        // The callback is optional here; when present, the host reports an OK
                        // result and refreshes its other map data.
                        if (!Utils.isNull(mCallback)) {
                            mCallback.setActivityResultOK();
                            mCallback.updateOtherMapDataUI();
                        }
                    }

                    @Override
                    public void onCancelPressed() {
                    }
                });
    }
}
