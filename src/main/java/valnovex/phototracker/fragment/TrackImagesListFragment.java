/*
 * Shows every photo of one track as a vertical list, each row holding the image, an HTML comment,
 * like and comment counters and a popup menu of photo actions. onCreate loads the track from the
 * local database by the UUID in the arguments. reloadListHolder re-reads it and hands its photo
 * list to the adapter after a comments sync, after an OK return from the comment list, and after a
 * like, comment edit, translation change or delete. The holders read and replace the fragment's
 * shared mTrack and call back into updateTrackPhoto, isCurrentTrackEditable and reloadListHolder.
 * Edits are written to the database first and then reported through setActivityResultOK.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.PhotoInfoActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.backend.GetPhotoLikesTask;
import valnovex.phototracker.backend.PhotoLikeTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateUtils;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * onCreate runs before onCreateView, so mTrack is already loaded when onCreateView first fills the
 * list. Both inner classes are non-static and read the fragment's mTrack directly, so after it is
 * reassigned every holder sees the new object on its next bind or click.
 */
public class TrackImagesListFragment extends BaseFragment {

    // region Fields
    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    /**
     * Argument key for the photo name kept in mPhotoName; reloadListHolder shows all photos of the
     * track whatever its value.
     */
    private static final String EXTRA_PHOTO_NAME = "phototracker.photo_name";

    /**
     * Key under which onSaveInstanceState stores mCurrentTrackUUID.
     */
    private static final String SAVED_PARAM_CURRENT_TRACK_UUID = "PARAM_CURRENT_TRACK_UUID";

    /**
     * Request codes passed to startActivityForResult by the holders; onActivityResult handles
     * REQUEST_COMMENT itself and passes the other codes to super.
     */
    private static final int REQUEST_COMMENT = 22;
    private static final int REQUEST_PHOTO_INFO = 103;
    private static final int REQUEST_CODE_IMAGES_PAGER = 24;

    /**
     * Log tag used when sharing a photo fails.
     */
    private static final String TAG = "PhotoTracker";

    private RecyclerView photos_recycler_view;
    private TrackImagesListAdapter mAdapter;
    /**
     * Re-read from TrackDbHelper by UUID on each reload, so it can become null if the track is no
     * longer in the database; the reload methods check it both before and after reading.
     */
    private Track mTrack;
    private UUID mCurrentTrackUUID;
    private String mPhotoName; // optional photo name from arguments
    private ImageButton refresh_button;
    /**
     * Shared by the refresh button and the swipe gesture; both end in runSyncRefresh.
     */
    private SwipeRefreshLayout swipe_refresh_layout;
    // endregion

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stores the track UUID as a Serializable and the photo name as a string; onCreate reads both
     * back, and Bundle.getString yields null when the name was null.
     */
    public static TrackImagesListFragment newInstance(UUID trackUUID, String photoName) {

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TRACK_UUID, trackUUID);
        args.putString(EXTRA_PHOTO_NAME, photoName);

        TrackImagesListFragment fragment = new TrackImagesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_track_images_list, container, false);

        resetTitleAndAddBackButton(v, R.id.toolbar);

        refresh_button = (ImageButton)v.findViewById(R.id.refresh_button);
        // A swipe gesture shows the spinner on its own, but a button tap does not, so the button
        // switches it on before starting the same sync.
        refresh_button.setOnClickListener((View view) -> {
            setRefreshingOnUiThread(swipe_refresh_layout, true);
            runSyncRefresh();
        });

        swipe_refresh_layout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);

        swipe_refresh_layout.setOnRefreshListener(() -> {
            runSyncRefresh();
        });

        photos_recycler_view = (RecyclerView) v.findViewById(R.id.photos_recycler_view);
        // One photo per row in a vertical list.
        photos_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // First fill of the list; if onCreate found no track, no adapter is set and the list stays
        // empty.
        reloadListHolder();

        return v;
    }

    /**
     * Downloads only the track's comments with SyncDownloadTask and then redraws from the
     * database; without a track it returns at once.
     */
    private void runSyncRefresh() {
        if (Utils.isNull(mTrack)) {
            return;
        }

        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_COMMENTS,
                null, mTrack.getUUID(), getContext(),
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport trackWrapper) {
                        // Redrawing from the database shows the new comment counts; the spinner is
                        // then switched off through setRefreshingOnUiThread, the same helper the
                        // button uses to switch it on.
                        reloadListHolder();
                        setRefreshingOnUiThread(swipe_refresh_layout,false);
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

                    @Override
                    public void onTaskFailed(String msg) {
                    }
                }).executeAsync();
    }

    /**
     * Re-reads the track so that changes written by tasks or other screens appear. The first call
     * creates the adapter and attaches it; later calls swap in the new list and call
     * notifyDataSetChanged, which rebinds every visible holder and so recomputes its likes,
     * comment counter and menu.
     */
    private void reloadListHolder() {
        if (Utils.isNull(mTrack)) {
            return;
        }

        // If the track is gone from the database, mTrack becomes null, the list keeps its previous
        // rows and later reloads stop at the first check.
        mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
        if (Utils.isNull(mTrack)) {
            return;
        }

        List<TrackPhoto> trackPhotos = mTrack.getPhotoFiles();
        if (mAdapter == null) {
            mAdapter = new TrackImagesListAdapter(trackPhotos);
            photos_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setTrackPhotos(trackPhotos);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mTrack stays null, so the list stays empty and refreshes do nothing.
        if (Utils.isNull(getArguments())) {
            return;
        }

        UUID trackUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);

        mTrack = TrackDbHelper.get(getContext()).getTrack(trackUUID);
        mPhotoName = getArguments().getString(EXTRA_PHOTO_NAME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_COMMENT) {
            // The light track only supplies the UUID here; reloadListHolder then loads the full
            // track by it before redrawing, and setActivityResultOK reports the change.
            mTrack = TrackDbHelper.get(getContext()).getTrackLight(mTrack.getUUID());
            reloadListHolder();
            setActivityResultOK();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void scrollListToBottom() {
        if (!Utils.isNull(this.mTrack.getTrackComments(mPhotoName))) {
            if (mAdapter.getItemCount() > 0) {
                photos_recycler_view.post(() -> {
                    if (Utils.isNull(photos_recycler_view.getLayoutManager())) {
                        return;
                    }
                    photos_recycler_view.getLayoutManager().
                            smoothScrollToPosition(photos_recycler_view, null, mAdapter.getItemCount() - 1);
                });
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SAVED_PARAM_CURRENT_TRACK_UUID, mCurrentTrackUUID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Persists a photo's comment and translation. The argument may be an object from an earlier
     * load, so the track is re-read, the photo is matched by name (first match only), its two
     * fields are copied across and the whole track is written back. For example, a holder sets the
     * comment of "a.jpg" to "Lake"; the freshly loaded entry named "a.jpg" receives "Lake" and
     * TrackDbHelper.update saves it. If no name matches, nothing is written, but the list still
     * reloads and the result is set.
     */
    private void updateTrackPhoto(TrackPhoto trackPhoto) {
        if (Utils.isNull(mTrack)) {
            return;
        }
        // Also reached from asynchronous translation callbacks, which may arrive after the
        // fragment has lost its context.
        if (Utils.isNull(getContext())) {
            return;
        }

        mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());

        List<TrackPhoto> trackPhotos = mTrack.getPhotoFiles();
        for (TrackPhoto _trackPhoto: trackPhotos) {
            if (_trackPhoto.getName().equals(trackPhoto.getName())) {
                _trackPhoto.setComment(trackPhoto.getComment());
                _trackPhoto.setCommentTranslated(trackPhoto.getCommentTranslated());
                TrackDbHelper.get(getContext()).update(mTrack);
                break;
            }
        }
        // Reloads only when the track still has a photo list.
        if (!Utils.isNull(mTrack.getPhotoFiles())) {
            reloadListHolder();
        }
        setActivityResultOK();
    }

    /**
     * Owner-only comment editor. It prefills the dialog with the current comment; OK stores the
     * new text on the passed object and persists it through updateTrackPhoto, and Cancel leaves
     * everything unchanged.
     */
    private void editTrackPhotoComment(TrackPhoto trackPhoto) {
        if (Utils.isNull(trackPhoto)) {
            return;
        }
        if (!isCurrentTrackEditable()) {
            return;
        }
        MessageUtils.showInputTextDialog(R.string.input_comment_track_title,
                trackPhoto.getComment(), getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        trackPhoto.setComment(value);
                        updateTrackPhoto(trackPhoto);
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                });
    }

    /**
     * True when there is a logged-in user whose UUID equals the track's user UUID; false when
     * there is no track or no user. It gates photo delete and comment editing, and sets the
     * pager's read-only flag.
     */
    private boolean isCurrentTrackEditable() {
        User user = CurrentUser.get(getContext()).getCurrentUser();

        return (!Utils.isNull(mTrack) && !Utils.isNull(user) &&
                (mTrack.getUserUUID().equals(user.getUUID())));
    }

    // Holder
    private class TrackImagesListHolder extends RecyclerView.ViewHolder {

        /**
         * Replaced on each bind as RecyclerView recycles the holder; the click listeners read it
         * at click time, so they act on the photo currently shown.
         */
        private TrackPhoto mTrackPhoto;
        private TrackImagesListAdapter mTrackImagesListAdapter;

        private ViewGroup track_loading_photo_frame;
        private ImageView track_photo_image;
        private ImageButton menu_button;

        private View photo_like_and_comment;
        private ViewGroup like_and_comment_frame;
        private FlexboxLayout like_frame;

        private ViewGroup comment_frame;
        private TextView comment_text_view;

        private ImageButton like_item_track_button;
        private ProgressBar list_item_like_track_progress_frame;
        private TextView like_item_track_counter_textview;

        private ImageButton comment_item_track_button;
        private TextView comment_item_track_counter_textview;


        /**
         * Looks up the row views and wires their listeners once per holder; what each listener
         * acts on comes from mTrackPhoto and mTrack when it fires.
         */
        public TrackImagesListHolder(View itemView) {
            super(itemView);

            track_loading_photo_frame = (ViewGroup) itemView.findViewById(R.id.track_loading_photo_frame);
            track_photo_image = (ImageView) itemView.findViewById(R.id.track_photo_image);
            track_photo_image.setOnClickListener((View view) -> {
                // Opens the pager with the whole photo list, starting at this photo's file name,
                // in read-only mode unless the current user owns the track; its result goes to
                // super in onActivityResult.
                getAvailableActivity((FragmentActivity activity) -> {
                    activity.startActivityForResult(TrackImagesPagerActivity.newIntent(
                            mTrack.getUUID(),
                            (ArrayList) mTrack.getPhotoFiles(),
                            mTrackPhoto.getPhotoFileName(),
                            !isCurrentTrackEditable(),
                            getContext()), REQUEST_CODE_IMAGES_PAGER);
                });
            });

            comment_frame = (ViewGroup) itemView.findViewById(R.id.comment_frame);
            // Tapping the comment frame or its text opens the editor; editTrackPhotoComment
            // ignores users who do not own the track.
            comment_frame.setOnClickListener((View view) -> {
                editTrackPhotoComment(mTrackPhoto);
            });

            comment_text_view = (TextView) itemView.findViewById(R.id.comment_text_view);
            comment_text_view.setOnClickListener((View view) -> {
                editTrackPhotoComment(mTrackPhoto);
            });

            menu_button = (ImageButton) itemView.findViewById(R.id.menu_button);
            // Sets the menu listener here and again on every bind; each call replaces the previous
            // listener.
            updateContextMenu();

            like_frame = (FlexboxLayout) itemView.findViewById(R.id.like_frame);
            // add one row for photo like and comment
            photo_like_and_comment = getLayoutInflater().inflate(R.layout.photo_like_and_comment, null);
            like_and_comment_frame = (ViewGroup) photo_like_and_comment.findViewById(R.id.like_and_comment_frame);

            like_item_track_button = (ImageButton)photo_like_and_comment.findViewById(R.id.like_item_track_button);
            like_item_track_button.setOnClickListener((View view) -> {
                // updatePhotoLikesUI marks the button selected when the current user has liked the
                // photo, so a tap on a selected button sends false (unlike) and a tap on an
                // unselected one sends true (like).
                likePhoto(!view.isSelected());
            });
            list_item_like_track_progress_frame = (ProgressBar)photo_like_and_comment.findViewById(R.id.list_item_like_track_progress_frame);
            like_item_track_counter_textview = (TextView)photo_like_and_comment.findViewById(R.id.like_item_track_counter_textview);
            comment_item_track_button = (ImageButton)photo_like_and_comment.findViewById(R.id.comment_item_track_button);
            comment_item_track_button.setOnClickListener((View view) -> {
                // Opens the comment list for this photo's name; an OK return makes
                // onActivityResult reload the list under REQUEST_COMMENT.
                getAvailableActivity((FragmentActivity activity) -> {
                    activity.startActivityForResult(CommentListActivity.newIntent(
                            mTrack.getUUID(), mTrackPhoto.getName(), getContext()), REQUEST_COMMENT);
                });
            });
            comment_item_track_counter_textview = (TextView)photo_like_and_comment.findViewById(R.id.comment_item_track_counter_textview);

            // The row is inflated without a parent so it can be attached here by hand.
            // updatePhotoLikesUI removes all children and re-adds this same view first; that works
            // because removeAllViews clears its parent, and adding a view that still has a parent
            // throws IllegalStateException.
            like_frame.addView(photo_like_and_comment);
        }

        /**
         * Swaps the progress bar and the like button so one is shown and the other gone: true
         * shows the spinner, false shows the button. It is posted to the UI thread because task
         * callbacks call it.
         */
        private void updateLikeProgress(boolean inAction) {
            getAvailableActivity((FragmentActivity activity) -> {
                activity.runOnUiThread(() -> {
                    list_item_like_track_progress_frame.setVisibility(inAction ? View.VISIBLE : View.GONE);
                    like_item_track_button.setVisibility(inAction ? View.GONE : View.VISIBLE);
                });
            });
        }

        /**
         * Builds the "like by" label with a 3dp top margin and a 2dp right margin, both converted
         * to pixels; it returns null when the fragment has no context.
         */
        private TextView getTitleView(int textResId) {
            if (Utils.isNull(getContext())) {
                return null;
            }
            TextView likeView = new TextView(getContext());
            likeView.setText(textResId);
            likeView.setTextColor(ContextCompat.getColor(getContext(), R.color.material_drawer_primary_text));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DpToPxAndPxToDpUtils.convertDpToPixel(3), DpToPxAndPxToDpUtils.convertDpToPixel(2), 0);
            likeView.setLayoutParams(params);

            return likeView;
        }

        /**
         * Rebuilds the like row from the active likes that mTrack holds for this photo, on the UI
         * thread.
         */
        private void updatePhotoLikesUI() {
            getAvailableActivity((FragmentActivity activity) -> {
                if (Utils.isNull(mTrack)) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                    // Empty like list gives a single space, otherwise the count; for example three
                    // likes show "3".
                    like_item_track_counter_textview.setText(
                            mTrack.getTrackActivePhotoLikes(mTrackPhoto.getName()).isEmpty() ? StringUtils.ONE_SPACE_STRING :
                                    String.valueOf(mTrack.getTrackActivePhotoLikes(mTrackPhoto.getName()).size()));
                    // Reset before the loop so a recycled holder does not keep the previous
                    // photo's state; it turns true only if one of the likes belongs to the current
                    // user.
                    like_item_track_button.setSelected(false);

                    like_frame.removeAllViews();
                    like_frame.addView(photo_like_and_comment);

                    // The title is added once, before the first avatar. Two likes give four
                    // children: the like/comment row, the title and two avatars; no likes leave
                    // only the row.
                    boolean first = true;
                    for (TrackPhotoLike trackLike : mTrack.getTrackActivePhotoLikes(mTrackPhoto.getName())) {
                        if (first) {
                            like_frame.addView(getTitleView(R.string.like_by));
                            first = false;
                        }
                        if ((!Utils.isNull(currentUser)) &&
                                (currentUser.getUUID().equals(trackLike.getUser().getUUID()))) {
                            like_item_track_button.setSelected(true);
                        }
                        like_frame.addView(
                                UserAvatarHelper.getAvatarWithNameView(trackLike.getUser(), getLayoutInflater(), activity));
                    }
                });
            });
        }

        private void updateAdditionalCommentsUI() {
            if (Utils.isNull(mTrack)) {
                return;
            }

            // Counter and selection are reset before the photo check, so a holder without a photo
            // shows no stale values.
            comment_item_track_counter_textview.setText(StringUtils.EMPTY_STRING);
            comment_item_track_button.setSelected(false);

            if (Utils.isNull(mTrackPhoto)) {
                return;
            }

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            List<TrackComment> trackComments = mTrack.getTrackComments(mTrackPhoto.getName());
            // Uses the same single-space rule as the like counter; the loop stops at the first
            // comment by the current user and marks the button.
            comment_item_track_counter_textview.setText(trackComments.isEmpty() ? StringUtils.ONE_SPACE_STRING :
                    String.valueOf(trackComments.size()));

            for (TrackComment trackComment : trackComments) {
                if ((!Utils.isNull(currentUser)) &&
                        (currentUser.getUUID().equals(trackComment.getUser().getUUID()))) {
                    comment_item_track_button.setSelected(true);
                    break;
                }
            }
        }

        /**
         * Chains two tasks: PhotoLikeTask sends the like (true) or unlike (false), then
         * GetPhotoLikesTask fetches the likes of the whole track. The spinner stays up until the
         * likes are stored or either task fails.
         */
        private void likePhoto(Boolean pLiked) {
            updateLikeProgress(true);
            getAvailableActivity((FragmentActivity activity) -> {
                // On success, the second task is started from the UI thread; a failure at either
                // stage only hides the spinner.
                new PhotoLikeTask(mTrack, mTrackPhoto.getName(), pLiked, activity,
                        new OnTaskFinished() {
                            @Override
                            public void onTaskCompleted(UploadTrackPhotoSupport trackWrapper) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // now getting photo_likes
                                        GetPhotoLikesTask getPhotoLikesTask = new GetPhotoLikesTask(mTrack, activity, new OnTaskFinished() {
                                            @Override
                                            public void onTaskCompleted(UploadTrackPhotoSupport trackWrapper) {
                                            }

                                            // When re-reading the likes fails, the local likes and
                                            // the shown state stay as they were before the tap.
                                            @Override
                                            public void onTaskFailed(final String msg) {
                                                updateLikeProgress(false);
                                            }

                                            @Override
                                            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {

                                            }

                                            @Override
                                            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {

                                            }

                                            @Override
                                            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {
                                                // delete the track's old photo_likes from db, and then insert all received photo_likes
                                                for (TrackPhotoLike trackPhotoLike : PhotoLikeDbHelper.get(activity).getPhotoLikes(mTrack.getUUID())) {
                                                    PhotoLikeDbHelper.get(activity).delete(trackPhotoLike);
                                                }
                                                // A null list from the server leaves the track with
                                                // no stored photo likes after the deletes above.
                                                if (!Utils.isNull(trackPhotoLikes)) {
                                                    for (TrackPhotoLike trackPhotoLike : trackPhotoLikes) {
                                                        PhotoLikeDbHelper.get(activity).insert(trackPhotoLike);
                                                        // insert the user only if not yet in db
                                                        if (Utils.isNull(UserDbHelper.get(activity).getUserById(trackPhotoLike.getUser().getUUID()))) {
                                                            UserDbHelper.get(activity).insert(trackPhotoLike.getUser());
                                                        }
                                                    }
                                                }
                                                // The track is re-read after the table rewrite so
                                                // that updatePhotoLikesUI counts the new likes;
                                                // redrawing before this line would show the old
                                                // ones.
                                                mTrack = TrackDbHelper.get(activity).getTrack(mTrack.getUUID());
                                                updateLikeProgress(false);
                                                updatePhotoLikesUI();
                                                setActivityResultOK();
                                            }
                                        });
                                        getPhotoLikesTask.executeAsync();
                                    }
                                });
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

                            @Override
                            public void onTaskFailed(final String msg) {
                                updateLikeProgress(false);
                            }
                        }).executeAsync();
            });
        }

        /**
         * Builds the popup menu anew on each click, so item visibility reflects the user, comment
         * and translation state at the time of the click.
         */
        private void updateContextMenu() {
            if (Utils.isNull(menu_button)) {
                return;
            }
            menu_button.setOnClickListener((View view) -> {
                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                // Items start from the menu resource; the loop below then sets each one's
                // visibility or enabled state.
                inflater.inflate(R.menu.menu_photo_and_comment, menuBuilder);

                for (MenuItem menuItem : menuBuilder.getVisibleItems()) {

                    // The current user is read again for each item.
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.menu_info_photo_item) {
                        menuItem.setVisible(true);
                    } else if (itemId == R.id.menu_share_photo_item) {
                        menuItem.setVisible(true);
                    } else if (itemId == R.id.menu_delete_photo_item) {
                        // Delete is offered only to the track owner.
                        menuItem.setVisible(isCurrentTrackEditable());
                    } else if (itemId == R.id.menu_edit_item) {
                        // comment is editable only by the track owner (or for anonymous tracks without a user)
                        menuItem.setVisible(false);
                        // Edit is visible when no user is logged in and the track has no owner, or
                        // when the logged-in user is the owner. For example, a logged-out user
                        // sees it on an ownerless track but not on an owned one.
                        if ((Utils.isNull(currentUser)) && (Utils.isNull(mTrack.getUserUUID()))) {
                            menuItem.setVisible(true);
                        } else if ((!Utils.isNull(currentUser)) && (currentUser.getUUID().equals(mTrack.getUserUUID()))) {
                            menuItem.setVisible(true);
                        }
                    } else if (itemId == R.id.menu_remove_item) {
                        // allow remove in case when user is owner of track
                        menuItem.setEnabled((!Utils.isNull(currentUser)) && ((currentUser.getUUID().equals(mTrack.getUser().getUUID())) ||
                                (currentUser.getUUID().equals(mTrack.getUserUUID()))));
                    } else if (itemId == R.id.menu_copy_item) {
                        // Copy is offered only for a non-blank comment.
                        menuItem.setVisible(
                                (!Utils.isNull(mTrackPhoto)) &&
                                        (!StringUtils.isNullOrBlank(mTrackPhoto.getComment())));
                    } else if (itemId == R.id.menu_translate_item) {
                        menuItem.setVisible(false);
                        if (isCommentExists()) {
                            menuItem.setVisible(true);
                            // The title is filled with the emoji for the track's language and the
                            // emoji for the app's current language.
                            menuItem.setTitle(getString(R.string.menu_action_translate,
                                    StringUtils.getEmojiByLanguage(TrackUtils.getTrackLanguage(mTrack, getContext())),
                                    StringUtils.getEmojiByLanguage(LocaleHelper.getCurrentLanguage(getContext()))));
                        }
                    } else if (itemId == R.id.menu_copy_translation_item
                            || itemId == R.id.menu_remove_translation_item) {
                        // Copy and remove translation appear only when a non-blank translated text
                        // exists.
                        menuItem.setVisible(isCommentTranslated());
                    }
                }

                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
                // Shows item icons in the popup.
                menuHelper.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {

                    }

                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        // Each selected item is dispatched to one holder action; the callback
                        // returns false for every item.
                        int itemId = item.getItemId();
                        if (itemId == R.id.menu_info_photo_item) {
                            showCurrentPhotoInfo();
                        } else if (itemId == R.id.menu_share_photo_item) {
                            shareCurrentPhoto();
                        } else if (itemId == R.id.menu_delete_photo_item) {
                            deleteCurrentPhoto();
                        } else if (itemId == R.id.menu_edit_item) {
                            editTrackPhotoComment(mTrackPhoto);
                        } else if (itemId == R.id.menu_copy_item) {
                            if (!Utils.isNull(mTrackPhoto)) {
                                ClipboardUtils.copy(mTrackPhoto.getComment(), getContext());
                            }
                        } else if (itemId == R.id.menu_translate_item) {
                            translate();
                        } else if (itemId == R.id.menu_copy_translation_item) {
                            if ((!Utils.isNull(mTrackPhoto)) && (!Utils.isNull(mTrackPhoto.getCommentTranslated())) &&
                                    (!StringUtils.isNullOrBlank(mTrackPhoto.getCommentTranslated().getText()))) {
                                ClipboardUtils.copy(mTrackPhoto.getCommentTranslated().getText(), getContext());
                            }
                        } else if (itemId == R.id.menu_remove_translation_item) {
                            // Passing null clears the stored translation and saves the track.
                            updateTranslation(null);
                        }
                        return false;
                    }
                });
                menuHelper.show();
            });
        }

        /**
         * True when a photo is bound and its comment is not blank; this controls the translate
         * item.
         */
        private boolean isCommentExists() {
            return ((!Utils.isNull(mTrackPhoto)) && (!StringUtils.isNullOrBlank(mTrackPhoto.getComment())));
        }

        private boolean isCommentTranslatable() {
            // translatable only in case when current user's current language is not same that track's language
            return ((!Utils.isNull(mTrackPhoto)) &&
                    (!StringUtils.isNullOrBlank(mTrackPhoto.getComment())) &&
                    (!LocaleHelper.getCurrentLanguage(getContext()).equals(TrackUtils.getTrackLanguage(mTrack, getContext()))));
        }

        /**
         * True when a photo is bound and its translated text is not blank.
         */
        private boolean isCommentTranslated() {
            return ((!Utils.isNull(mTrackPhoto)) && (!Utils.isNull(mTrackPhoto.getCommentTranslated())) &&
                    (!StringUtils.isNullOrBlank(mTrackPhoto.getCommentTranslated().getText())));
        }

        /**
         * Translates the comment from the track's language into the app's current language; a
         * blank comment starts nothing.
         */
        private void translate() {
            if (Utils.isNull(mTrackPhoto)) {
                return;
            }
            if (!StringUtils.isNullOrBlank(mTrackPhoto.getComment())) {
                String srcLang = TrackUtils.getTrackLanguage(mTrack, getContext());
                String destLang = LocaleHelper.getCurrentLanguage(getContext());
                // The photo translated, as the holder may show another one when the result comes.
                final TrackPhoto trackPhoto = mTrackPhoto;
                TranslateUtils.translate(mTrackPhoto.getComment(), srcLang, destLang, getContext(), new OnTranslateCompleted() {
                    @Override
                    public void onTaskCompleted(final Translation translation) {
                        getAvailableActivity((FragmentActivity activity) -> {
                            activity.runOnUiThread(() -> {
                                // The result is applied on the UI thread to the captured photo and
                                // persisted through updateTrackPhoto; a failed translation leaves
                                // the photo unchanged.
                                trackPhoto.setCommentTranslated(translation);
                                updateTrackPhoto(trackPhoto);
                            });
                        });
                    }

                    @Override
                    public void onTaskFailed(String msg) {
                    }
                });
            }
        }

        /**
         * Sets or clears the translation on the bound photo and persists it; it returns without a
         * photo or a context.
         */
        private void updateTranslation(Translation translation) {
            if (Utils.isNull(mTrackPhoto)) {
                return;
            }
            if (Utils.isNull(getContext())) {
                return;
            }
            mTrackPhoto.setCommentTranslated(translation);
            updateTrackPhoto(mTrackPhoto);
        }

        /**
         * Offered only in the pro version; otherwise it shows the upgrade dialog and returns. It
         * opens PhotoInfoActivity with the track UUID and the photo, and that result goes to
         * super.
         */
        private void showCurrentPhotoInfo() {
            if (Utils.isNull(getContext())) {
                return;
            }

            if (!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            getAvailableActivity((FragmentActivity activity) -> {
                activity.startActivityForResult(
                        PhotoInfoActivity.newIntent(
                                mTrack.getUUID(),
                                mTrackPhoto,
                                getContext()), REQUEST_PHOTO_INFO);
            });
        }

        /**
         * Shares the photo as a content Uri. It uses the local photo file when one exists,
         * otherwise the cached copy, and it is gated by the pro check like photo info.
         */
        private void shareCurrentPhoto() {
            getAvailableActivity((FragmentActivity activity) -> {

                try {
                    if (Utils.isNull(getContext())) {
                        return;
                    }

                    if (Utils.isNull(mTrackPhoto)) {
                        return;
                    }

                    if (!ProtectUtils.isProLegalVersion(getContext())) {
                        GetProVersionHelper.showDialog(getContext());
                        return;
                    }

                    File file = FileUtils.getPhotoFile(mTrackPhoto.getName(), getContext());
                    if (Utils.isNull(file) || !file.exists()) {
                        // photo is not available locally, use the cached one
                        file = FileTrackUtils.getCachePhotoFile(mTrackPhoto, getContext());
                    }

                    // Authority is the package name plus ".valnovex.phototracker.provider", e.g.
                    // "com.example.app.valnovex.phototracker.provider". It must match a
                    // FileProvider declared in the manifest; if it does not, or the file lies
                    // outside the provider's roots, getUriForFile throws and the catch below
                    // handles it.
                    Uri sharedImageUri =
                            FileProvider.getUriForFile(getContext(),
                                    getContext().getApplicationContext().getPackageName() + ".valnovex.phototracker.provider", file);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Lets the share target start in its own task.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
                    // Generic image type, so any app that accepts images can be chosen.
                    shareIntent.setType("image/*");

                    activity.startActivity(shareIntent);
                }catch (Exception e) {
                    // Any exception in the share steps is logged with its stack trace, and the
                    // user sees no message.
                    Log.e(TAG, "shareCurrentPhoto: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            });
        }

        /**
         * Owner-only delete behind a confirmation dialog; it returns without a context, track,
         * photo or ownership.
         */
        private void deleteCurrentPhoto() {
            if (Utils.isNull(getContext())) {
                return;
            }
            if (Utils.isNull(mTrack)) {
                return;
            }
            if (Utils.isNull(mTrackPhoto)) {
                return;
            }

            if (!isCurrentTrackEditable()) {
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setCancelable(true);
            alert.setTitle(R.string.confirm_delete_image_title);
            alert.setMessage(getResources().getString(R.string.confirm_delete_image_message));
            alert.setPositiveButton(R.string.confirm_delete_image_button_ok,
                    (DialogInterface dialogInterface, int i) -> {
                        // The file name is taken before the photo leaves the track's list.
                        String photoFileName = mTrackPhoto.getPhotoFileName();
                        // Removes the photo from the track's list (by equals) and saves the whole
                        // track.
                        mTrack.getPhotoFiles().remove(mTrackPhoto);
                        TrackDbHelper.get(getContext()).update(mTrack);

                        File fp = FileUtils.getPhotoFile(photoFileName, getContext());
                        if (!Utils.isNull(fp) && fp.exists()) {
                            // Deletes the image file and rescans its path so the media store drops
                            // it.
                            fp.delete();
                            MediaScannerUtils.scanFileMedia(fp.getAbsolutePath(), getContext());
                        }

                    // Reloads so the row disappears, then reports the change through
                    // setActivityResultOK.
                    reloadListHolder();
                    setActivityResultOK();
                });
            alert.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int whichButton) -> {
                    // Canceled.
            });

            alert.create().show();
        }

        /**
         * Called from onBindViewHolder for each shown position; it refreshes the image, comment,
         * likes, comment counter and menu for the new photo.
         */
        public void bind(TrackPhoto trackPhoto, TrackImagesListAdapter adapter) {
            mTrackPhoto = trackPhoto;
            mTrackImagesListAdapter = adapter;
            updatePhotoUI();

            // The comment is rendered as HTML; LinkMovementMethod is needed for links in the
            // spanned text to react to taps.
            Spanned spanned = StringUtils.fromHtml(trackPhoto.getComment());
            comment_text_view.setText(spanned);
            comment_text_view.setMovementMethod(LinkMovementMethod.getInstance());

            updatePhotoLikesUI();
            updateAdditionalCommentsUI();
            updateContextMenu();
        }

        /**
         * Loads the image at POOR quality for the screen width in pixels; for example, a
         * 1080-pixel-wide display gives desiredWidth 1080. The loading frame and image view are
         * handed to the task.
         */
        private void updatePhotoUI() {

            getAvailableActivity((FragmentActivity activity) -> {
                Point size = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(size);
                int desiredWidth = size.x;

                if (!Utils.isNull(mTrackPhoto)) {

                    AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(mTrackPhoto,
                            BitmapUtils.BitmapQuality.POOR, track_photo_image, desiredWidth,
                            getContext(), track_loading_photo_frame, null);
                    task.executeAsync();
                }
            });
        }
    }

    // Adapter
    private class TrackImagesListAdapter extends RecyclerView.Adapter<TrackImagesListHolder> {

        /**
         * List reference supplied by reloadListHolder; the adapter keeps no copy.
         */
        private List<TrackPhoto> mTrackPhotos;

        public TrackImagesListAdapter(List<TrackPhoto> trackPhotos) {
            mTrackPhotos = trackPhotos;
        }

        @Override
        public TrackImagesListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater
                    .inflate(R.layout.list_item_track_photo, parent, false);
            return new TrackImagesListHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackImagesListHolder holder, int position) {
            TrackPhoto trackPhoto = mTrackPhotos.get(position);
            holder.bind(trackPhoto, this);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows.
            return Utils.isNull(mTrackPhotos) ? 0 : mTrackPhotos.size();
        }

        /**
         * Does not notify the view; callers must call notifyDataSetChanged, as reloadListHolder
         * does.
         */
        public void setTrackPhotos(List<TrackPhoto> list) {
            mTrackPhotos = list;
        }

        public void removeAt(int position) {
            if (Utils.isNull(mTrackPhotos)) {
                return;
            }
            mTrackPhotos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mTrackPhotos.size());
        }
    }
}
