/*
 * Shows an osmdroid info bubble for one comment on a track, loading the track and the comment from
 * the local database by their UUIDs each time it opens. onOpen fills the layout with the author's
 * avatar and name, the text, date, location and reply count. It also wires buttons that share the
 * location, open the comment list or track list, offer a manual sync, or delete the comment.
 * Deletion marks the comment in the database, uploads it when possible, and then removes the
 * marker overlay from the map. The context is held weakly and re-checked at each entry point, and
 * the MapSupport callback, when set, is told the result is OK after changes or navigation.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.TrackCommentHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class TrackMarkerCommentInfoWindow extends BasicInfoWindow {
    /**
     * A weak reference keeps the window from holding the context alive; each method re-reads it
     * and stops once it has been cleared.
     */
    private WeakReference<Context> mWeakContext;
    private UUID mTrackUUID;
    private UUID mTrackCommentUUID;
    /**
     * Decides whether the moreinfo button that opens the track list is shown.
     */
    private boolean mShowGoButton;
    /**
     * May be null; every use checks it before calling setActivityResultOK.
     */
    private MapSupport mCallback;

    public TrackMarkerCommentInfoWindow(UUID trackUUID, UUID trackCommentUUID, MapView mapView, boolean showGoButton, MapSupport callback, Context context) {
        super(R.layout.marker_track_comment_openstreet, mapView);
        mTrackUUID = trackUUID;
        mTrackCommentUUID = trackCommentUUID;
        mShowGoButton = showGoButton;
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

        // The track supplies the edit-permission check for the trash button and the UUID for both
        // intents; without it the window does not open.
        final Track track = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
        if (Utils.isNull(track)) {
            return;
        }
        final TrackComment trackComment = CommentDbHelper.get(context).getCommentById(mTrackCommentUUID);
        if (Utils.isNull(trackComment)) {
            return;
        }

        // Other bubbles are closed first so only this one stays open on the map view; a missing
        // track or comment returns before anything is closed or filled.
        InfoWindow.closeAllInfoWindowsOn(mMapView);

        super.onOpen(item);

        CircleImageView avatarImageView = (CircleImageView) mView.findViewById(R.id.avatar_image_view);
        User user = null;
        if (!Utils.isNull(trackComment.getUser())) {
            // The author is reloaded from the database by UUID. If the comment has no user, user
            // stays null, the avatar helper receives null, and the name shows as an empty string.
            user = UserDbHelper.get(context).getUserById(trackComment.getUser().getUUID());
        }
        avatarImageView.setImageBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, context)));
        TextView userNameTextView = (TextView) mView.findViewById(R.id.username_text_view);
        userNameTextView.setText(!Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING);

        ImageView syncFlag = (ImageView) mView.findViewById(R.id.sync_flag_image_view);
        // The flag appears whenever the sync state is anything other than DbSchema.SYNC, including
        // the NOT_SYNC state that a removal sets. Tapping it offers a manual sync.
        syncFlag.setVisibility(!trackComment.getSync().equals(DbSchema.SYNC) ? View.VISIBLE : View.GONE);
        syncFlag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                runSync(item, trackComment);
            }
        });

        ImageButton trashButton = (ImageButton) mView.findViewById(R.id.remove_button);
        trashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                removeComment(trackComment, item, context);
            }
        });
        // Only users who may edit the track see the trash button; the removal dialog does not
        // check this again.
        trashButton.setVisibility(TrackUtils.isCurrentUserCanEditTrack(track, context) ? View.VISIBLE : View.GONE);

        ((TextView) mView.findViewById(R.id.bubble_title)).setText(trackComment.getComment());
                ((TextView) mView.findViewById(R.id.create_date_text_view)).
                        setText(
                                String.format("%s %s", DateUtils.getShortDateFormatted(trackComment.getTimeStamp()),
                                        DateUtils.getTimeFormatted(trackComment.getTimeStamp(), trackComment.getTimeZone()))
        );

        // Zero on both axes counts as no location. (0, 0) skips the location text, share button,
        // frame click and reply count, while (0, 12.5) still enters because only one coordinate
        // must be non-zero.
        if ((trackComment.getLatitude() != 0) || (trackComment.getLongitude() != 0)) {
            ((TextView) mView.findViewById(R.id.current_location_text_view)).
                    setText(String.format("%s", GpsUtils.formatGoogleMap(trackComment.getLatitude(), trackComment.getLongitude(), true)));

            ImageButton shareLocationButton = (ImageButton) mView.findViewById(R.id.bubble_share_coordinates_button);
            shareLocationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    TrackUtils.shareLocation(trackComment, context);
                }
            });

            ViewGroup commentFrameView = (ViewGroup) mView.findViewById(R.id.comment_frame_view);
            commentFrameView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    close();
                    if (!Utils.isNull(mCallback)) {
                        mCallback.setActivityResultOK();
                    }
                    // Opens the comment list for this track, focused on this comment through the
                    // "COMMENT_LOCATION" tag and the comment UUID.
                    Intent intent = CommentListActivity.newIntent(track.getUUID(), "COMMENT_LOCATION", trackComment.getUUID(), context);
                    context.startActivity(intent);
                }
            });

            CommentDbHelper commentDb = CommentDbHelper.get(context);
            // Replies to this comment drive two things: their count goes into the counter, and the
            // add-comment icon is selected when the current user is among their authors.
            List<TrackComment> comments = commentDb.getChildComments(track.getUUID(), trackComment);
            ((ImageView) mView.findViewById(R.id.add_comment_button)).setSelected(TrackCommentHelper.isCurrentUserCommented(comments, context));
            ((TextView) mView.findViewById(R.id.sub_comment_count_text_view)).setText(String.format(Locale.getDefault(), "%d", comments.size()));

        }

        // Button:moreinfo
        Button btn = (Button)mView.findViewById(R.id.bubble_moreinfo);
        btn.setVisibility(!mShowGoButton ? View.GONE : View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The bubble is closed through its owning overlay only when the item is an
                // OverlayWithIW; otherwise nothing is closed before the track list starts.
                if ((!Utils.isNull(item)) && (item instanceof OverlayWithIW)) {
                    ((OverlayWithIW) item).closeInfoWindow();
                }
                // open tracks
                Intent intent = TrackListActivity.newIntent(track.getUUID(), context);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Asks for confirmation first; nothing changes on cancel.
     */
    private void removeComment(final TrackComment trackComment, final Object marker, final Context context) {
        if (Utils.isNull(trackComment)) {
            return;
        }
        MessageUtils.showMessageBox(
                R.string.remove_comment_confirm_title, R.string.remove_comment_confirm_message, R.string.remove_confirm_button_ok, android.R.string.cancel,
                R.drawable.ic_trash_gray_3,
                context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        close();
                        // mark comment as removed and upload to server
                        trackComment.setSync(DbSchema.NOT_SYNC);
                        trackComment.setActive(2);
                        CommentDbHelper.get(context).update(trackComment);
                        if (!Utils.isNull(mCallback)) {
                            mCallback.setActivityResultOK();
                        }

                        // Runs only after the database update, so the upload reads the changed
                        // record.
                        startUploadCommentToTravelTracker(trackComment, marker, context);
                    }
                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    /**
     * Removes the overlay from the map's list; this does nothing if the map view is null or the
     * item is not in the list.
     */
    private void removeMarker(Object item) {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.getOverlays().remove(item);
    }

    /**
     * Sends the changed comment to the server and takes its marker off the map.
     */
    private void startUploadCommentToTravelTracker(final TrackComment comment, final Object marker, final Context context) {
        if ((Utils.isNull(comment)) || (Utils.isNull(context))) {
            return;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        // With no connection or no signed-in user, the marker is removed at once and the record
        // stays NOT_SYNC in the database.
        if ((!ConnectivityStatus.isConnected(context)) || (Utils.isNull(currentUser))) {
            removeMarker(marker);
            return;
        }

        // The upload takes a one-element list. Both success and failure remove the marker, so the
        // map shows the removal whatever the server answers.
        SyncUploadHelper.startUploadCommentsToTravelTracker(ListUtils.createSingeObjectArrayList(comment), context, new SyncUploadHelper.OnFinished() {
            @Override
            public void onCompleted(TrackComment trackComment) {
                removeMarker(marker);
            }
            @Override
            public void onFailed(String text) {
                removeMarker(marker);
            }
        });
    }

    /**
     * Offers to start a full Sync after a confirmation dialog; the context is re-read because this
     * runs from a click, later than onOpen.
     */
    private void runSync(final Object item, final TrackComment trackComment) {
        if (Utils.isNull(mWeakContext)) {
            return;
        }
        final Context context = mWeakContext.get();
        if (Utils.isNull(context)) {
            return;
        }
        MessageUtils.showMessageBox(
                R.string.not_synced_toast_title, R.string.not_synced_toast_message, R.string.mark_for_upload_ok, R.string.mark_for_upload_cancel,
                context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        close();
                        // The window is closed before the sync starts, and the listener's
                        // callbacks take no further action on their results, so the sync flag is
                        // not refreshed here.
                        Sync sync = new Sync(context, new OnTaskFinished() {
                            @Override
                            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                                Utils.isNull(trackComment);
                            }
                            @Override
                            public void onTaskFailed(String errorMessage) {
                            }

                            @Override
                            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {
                            }

                            @Override
                            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {
                            }

                            @Override
                            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {
                            }
                        });
                        sync.run();
                    }
                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    /**
     * Defers entirely to the base close handling.
     */
    @Override
    public void onClose() {
        super.onClose();
    }

}
