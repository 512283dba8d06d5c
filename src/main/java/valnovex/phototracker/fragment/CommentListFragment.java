/*
 * Shows the comments of one track, optionally narrowed to a photo name or to a single comment and
 * its replies, and lets the user write replies and translate, copy, report or remove comments.
 * Rows are read from the local track and comment databases into CommentListAdapter. A new or
 * removed comment is written to the database first, then sent through SyncUploadHelper when
 * online, and the list is reloaded from the database afterwards. mParentComment is the reply
 * target shared by the reply bar, the send button and each row's Reply link, and setParentComment
 * keeps the reply frame in step with it. Pull-to-refresh and the refresh button download comments
 * with SyncDownloadTask, and the unsent draft is kept in Settings across pauses.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.ControlsHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.TrackCommentHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateUtils;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.SoftKeyboardListener;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

@SuppressWarnings({"deprecation", "Convert2Lambda", "unused"})
public class CommentListFragment extends BaseFragment {

    private static final String TAG = "PhotoTracker";
    // Argument keys written by newInstance and read back in onCreate.
    private static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    private static final String EXTRA_TRACK_COMMENT_UUID = "EXTRA_TRACK_COMMENT_UUID";
    private static final String EXTRA_PHOTO_NAME = "EXTRA_PHOTO_NAME";
    private static final String SAVED_PARAM_CURRENT_TRACK_UUID = "PARAM_CURRENT_TRACK_UUID";

    // Loaded in onCreate and re-read from the database on every reloadListHolder call. Once it is
    // null, reloading and refreshing do nothing.
    private Track mTrack;
    // When set, the screen shows only this comment with its children. New comments copy its photo
    // name and coordinates, and it becomes the reply target when the view is created.
    private TrackComment mTrackMainComment;

    private RecyclerView comment_recycler_view;

    private SwipeRefreshLayout swipe_refresh_layout;
    private ImageButton refresh_button;

    private CommentListAdapter mAdapter;

    private RelativeLayout parent_comment_frame;
    private TextView reply_username_text_view;
    private TextView reply_message_text_view;
    private ImageButton delete_parent_comment_button;

    // Comment being replied to, or null for a top-level comment. Change it through
    // setParentComment so the reply frame is redrawn.
    TrackComment mParentComment = null;

    private CircleImageView avatar_image_view;

    private ImageButton send_button;
    private EditText comment_text;

    private UUID mCurrentTrackUUID;
    // Photo filter taken from the arguments. The value "COMMENT_LOCATION" makes a reply target
    // mandatory before sending.
    private String mPhotoName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // comment_uuid may be null to show the whole track or photo list rather than one thread. Both
    // UUIDs are stored as Serializable, which UUID implements.
    public static CommentListFragment newInstance(UUID uuid, UUID comment_uuid, String photo_name) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TRACK_UUID, uuid);
        args.putSerializable(EXTRA_TRACK_COMMENT_UUID, comment_uuid);
        args.putString(EXTRA_PHOTO_NAME, photo_name);
        CommentListFragment fragment = new CommentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Without arguments, mTrack and mPhotoName stay null, so reloadListHolder and
        // runSyncRefresh return early.
        if (Utils.isNull(getArguments())) return;

        UUID track_uuid = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);
        mTrack = TrackDbHelper.get(getContext()).getTrack(track_uuid);
        mTrackMainComment = null;
        // The main comment is reset first, so an absent comment UUID always means full-list mode.
        UUID trackCommentUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_COMMENT_UUID);
        if (!Utils.isNull(trackCommentUUID)) {
            mTrackMainComment = CommentDbHelper.get(getContext()).getCommentById(trackCommentUUID);
        }

        mPhotoName = getArguments().getString(EXTRA_PHOTO_NAME);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedState) {

        View view = inflater.inflate(R.layout.fragment_comment_list, parent, false);

        resetTitleAndAddBackButton(view, R.id.comments_toolbar);

        refresh_button = (ImageButton) view.findViewById(R.id.refresh_button);
        // The lambda reads swipe_refresh_layout only when clicked, which is after it is assigned
        // below. The button shows the indicator by hand because only a swipe starts it on its own.
        refresh_button.setOnClickListener(v -> {
            setRefreshingOnUiThread(swipe_refresh_layout, true);
            runSyncRefresh();
        });

        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        // Both refresh paths end in runSyncRefresh, which reloads the list once the download
        // completes.
        swipe_refresh_layout.setOnRefreshListener(this::runSyncRefresh);

        comment_recycler_view = (RecyclerView) view.findViewById(R.id.comment_recycler_view);
        comment_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        parent_comment_frame = (RelativeLayout) view.findViewById(R.id.parent_comment_frame);
        reply_username_text_view = (TextView) view.findViewById(R.id.reply_username_text_view);
        reply_message_text_view = (TextView) view.findViewById(R.id.reply_message_text_view);

        delete_parent_comment_button = (ImageButton) view.findViewById(R.id.delete_parent_comment_button);
        delete_parent_comment_button.setOnClickListener(view1 -> setParentComment(null));
        // The clear-reply button is shown only in full-list mode. In thread mode the main comment
        // stays the reply target and cannot be removed.
        delete_parent_comment_button.setVisibility(Utils.isNull(mTrackMainComment) ? View.VISIBLE : View.GONE);

        // Needs the recycler view and its layout manager set up above, because the first call
        // creates the adapter and attaches it there.
        reloadListHolder();

        avatar_image_view = (CircleImageView) view.findViewById(R.id.avatar_image_view);
        // Shows the signed-in user's avatar next to the input. Tapping it opens that user's
        // profile, and does nothing when no user is signed in.
        avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(CurrentUser.get(getContext()).getCurrentUser(), getContext()));
        avatar_image_view.setOnClickListener(view1 -> {
            User current_user = CurrentUser.get(getContext()).getCurrentUser();
            if (Utils.isNull(current_user)) {
                return;
            }

            Intent i = UserInfoActivity.newIntent(current_user, getContext());
            startActivity(i);
        });

        // Shows or hides the reply frame to match the current mParentComment before the input is
        // wired up.
        updateCommentFrameUI();

        comment_text = (EditText) view.findViewById(R.id.comment_text);
        // Restores the draft saved in onPause or left behind by an earlier screen.
        comment_text.setText(Settings.get(getContext()).getLastCommentInputText());

        // Scrolls to the last comment whenever the keyboard opens or closes, so the newest comment
        // stays visible above it.
        getAvailableActivity(activity -> SoftKeyboardListener.setKeyboardListener(activity, isOpen ->
                scrollCommentListToBottom()));

        send_button = (ImageButton) view.findViewById(R.id.send_button);
        send_button.setOnClickListener(v -> {
            // Blank input is ignored without any message.
            if (StringUtils.isNullOrBlank(comment_text.getText().toString())) return;

            // On the location-comment list a comment must be a reply. Without a reply target an
            // error box is shown and nothing is saved.
            if ("COMMENT_LOCATION".equals(mPhotoName)) {
                if (Utils.isNull(mParentComment)) {
                    MessageUtils.showMessageBox(R.string.app_error_title, R.string.location_comment_error_message, R.mipmap.ic_error, getContext());
                    return;
                }
            }

            TrackComment tc;
            // In thread mode the new comment takes the main comment's photo name and coordinates.
            // Otherwise it takes mPhotoName and the reply target's coordinates, or 0.0/0.0 with no
            // target. bindComment hides the location frame for 0.0/0.0, so a plain top-level
            // comment shows no location.
            if (!Utils.isNull(mTrackMainComment)) {
                tc = TrackCommentHelper.createCommentObject(
                        mTrack.getUUID(), comment_text.getText().toString(),
                        mTrackMainComment.getPhotoName(), mTrackMainComment.getLatitude(), mTrackMainComment.getLongitude(),
                        getContext());
            } else {
                tc = TrackCommentHelper.createCommentObject(
                        mTrack.getUUID(), comment_text.getText().toString(),
                        mPhotoName, !Utils.isNull(mParentComment) ? mParentComment.getLatitude() : 0.0, !Utils.isNull(mParentComment) ? mParentComment.getLongitude() : 0.0,
                        getContext());
            }
            // A null result from the helper aborts sending before anything is written.
            if (Utils.isNull(tc)) {
                return;
            }

            if (!Utils.isNull(mParentComment)) {
                tc.setParentCommentUUID(mParentComment.getUUID());
            }

            // Saved locally before the upload, so the comment is kept and listed even when offline
            // or when the upload fails.
            CommentDbHelper.get(getContext()).insert(tc);

            setActivityResultOK();

            // Both outcomes clear the input and reload, because the comment is already in the
            // database either way.
            startUploadCommentToTravelTracker(tc, new SyncUploadHelper.OnFinished() {
                @Override
                public void onCompleted(TrackComment trackComment) {
                    clearTextAndReload();
                }

                @Override
                public void onFailed(String error) {
                    clearTextAndReload();
                }
            });
        });

        // Runs after every view is bound, so updateCommentFrameUI can fill the reply frame with
        // the main comment.
        if (!Utils.isNull(mTrackMainComment)) {
            setParentComment(mTrackMainComment);
        }

        return view;
    }

    // Does nothing for a null comment or a detached fragment, and the callback is then never
    // called. When offline or no user is signed in, it clears the input and reloads directly, also
    // without calling the callback. The callback therefore runs only after an actual upload
    // attempt.
    private void startUploadCommentToTravelTracker(TrackComment trackComment, SyncUploadHelper.OnFinished callback) {
        if (Utils.isNull(trackComment)) {
            return;
        }
        if (Utils.isNull(getContext())) {
            return;
        }
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if (!ConnectivityStatus.isConnected(getContext()) || Utils.isNull(currentUser)) {
            clearTextAndReload();
            return;
        }
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // A progress spinner covers the upload. It is stopped in both outcomes before the
                // caller's callback is forwarded.
                SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                // The uploader takes a list, so the single comment is wrapped in a one-element
                // list.
                SyncUploadHelper.startUploadCommentsToTravelTracker(ListUtils.createSingeObjectArrayList(trackComment), getContext(), new SyncUploadHelper.OnFinished() {
                    @Override
                    public void onCompleted(TrackComment trackComment) {
                        SpinnerProgress.stopSpinner(spinnerProgress);
                        if (!Utils.isNull(callback)) {
                            callback.onCompleted(trackComment);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        SpinnerProgress.stopSpinner(spinnerProgress);
                        if (!Utils.isNull(callback)) {
                            callback.onFailed(error);
                        }
                    }
                });
            }
        });
    }

    // Posts the work to the UI thread because it is called from upload callbacks. Clearing the
    // stored draft as well keeps a sent text from being restored if the view is recreated before
    // the next pause.
    private void clearTextAndReload() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        comment_text.setText(StringUtils.EMPTY_STRING);
                        Settings.get(getContext()).setLastCommentInputText(StringUtils.EMPTY_STRING);
                        reloadListHolder();
                    }
                });
            }
        });
    }

    // Downloads only the comments of this track. The results reach the screen through the database
    // in onTaskCompleted's reload, so the per-type callbacks are left empty.
    private void runSyncRefresh() {
        if (Utils.isNull(mTrack)) {
            return;
        }

        SyncDownloadTask downloadTask = new SyncDownloadTask(
                SyncDownloadTask.DownloadTypes.ONLY_COMMENTS,
                null,
                mTrack.getUUID(),
                getContext(),
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport result) {
                        reloadListHolder();
                        setRefreshingOnUiThread(swipe_refresh_layout, false);
                    }

                    @Override
                    public void onTaskFailed(String error) {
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
                }
        );
        downloadTask.executeAsync();
    }

    // Single entry point for changing the reply target. It always redraws the reply frame
    // afterwards.
    private void setParentComment(TrackComment parent_comment) {
        mParentComment = parent_comment;
        updateCommentFrameUI();
    }

    // Hides and blanks the reply frame first, then fills it only when a reply target exists.
    // Clearing the target therefore leaves no stale name or text.
    private void updateCommentFrameUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parent_comment_frame.setVisibility(View.GONE);
                        reply_username_text_view.setText(StringUtils.EMPTY_STRING);
                        reply_message_text_view.setText(StringUtils.EMPTY_STRING);
                        if (!Utils.isNull(mParentComment)) {
                            parent_comment_frame.setVisibility(View.VISIBLE);
                            reply_username_text_view.setText(mParentComment.getUser().getFullName());
                            reply_message_text_view.setText(mParentComment.getComment());
                        }
                        scrollCommentListToBottom();
                    }
                });
            }
        });
    }

    // Re-reads the track so its comments reflect the latest database state. In thread mode the
    // comment helper returns the main comment with its children; otherwise the track's comments
    // for mPhotoName are used.
    private void reloadListHolder() {
        if (Utils.isNull(mTrack)) return;
        mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
        if (Utils.isNull(mTrack)) {
            return;
        }

        List<TrackComment> mTrackComments;
        if (!Utils.isNull(mTrackMainComment)) {
            mTrackComments = CommentDbHelper.get(getContext()).getActiveCommentWithChildsById(
                    mTrack.getUUID(),
                    mTrackMainComment.getUUID());
        } else {
            mTrackComments = mTrack.getTrackComments(mPhotoName);
        }

        // The adapter is created once. Later loads swap its list and redraw every row, then scroll
        // to the newest comment.
        if (mAdapter == null) {
            mAdapter = new CommentListAdapter(mTrackComments);
            comment_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setTrackComments(mTrackComments);
            mAdapter.notifyDataSetChanged();
        }
        scrollCommentListToBottom();
    }

    // One comment row. The listeners are created once in the constructor, but they read
    // mTrackComment only at click time, so they always act on whichever comment the recycled row
    // is bound to.
    private class CommentListHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mCommentFrame;
        private CircleImageView mAvatarImageView;
        private TextView mUserNameTextView;
        private TextView mCommentTextView;
        private ViewGroup location_frame;
        private TextView location_text_view;
        private ImageButton location_share_button;
        private TextView mTimeStampTextView;
        private TextView mReplyTextView;
        private ImageButton comment_menu_button;
        private ImageButton sync_flag_button;
        private ImageButton translate_button;
        private ViewGroup translate_frame;
        private TextView translate_title_text_view;
        private TextView translate_text_view;
        private TextView translate_yandex_text_view;

        TrackComment mTrackComment;
        CommentListAdapter mCommentListAdapter;

        /**
         * Opens the comment author's profile, and does nothing before the first bind or when the
         * comment has no user.
         */
        private void showUserInfo() {
            if (Utils.isNull(mTrackComment)) {
                return;
            }
            if (Utils.isNull(mTrackComment.getUser())) {
                return;
            }
            Intent i = UserInfoActivity.newIntent(mTrackComment.getUser(), getContext());
            startActivity(i);
        }

        public CommentListHolder(View itemView) {
            super(itemView);

            mCommentFrame = (RelativeLayout) itemView.findViewById(R.id.comment_frame);

            mAvatarImageView = itemView.findViewById(R.id.list_item_avatar_image_view);
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserInfo();
                }
            });

            mUserNameTextView = itemView.findViewById(R.id.list_item_username_text_view);
            mUserNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserInfo();
                }
            });

            mCommentTextView = itemView.findViewById(R.id.list_item_comment_text_view);
            // Lets the user select and copy parts of the comment text directly.
            mCommentTextView.setTextIsSelectable(true);

            location_frame = itemView.findViewById(R.id.location_frame);

            location_text_view = itemView.findViewById(R.id.location_text_view);

            location_share_button = itemView.findViewById(R.id.location_share_button);
            location_share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackUtils.shareLocation(mTrackComment, getContext());
                }
            });

            mTimeStampTextView = itemView.findViewById(R.id.list_item_timestamp_text_view);

            mReplyTextView = itemView.findViewById(R.id.list_item_reply_text_view);
            mReplyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Makes this row's comment the reply target and shows it in the reply frame
                    // above the input.
                    setParentComment(mTrackComment);
                }
            });

            comment_menu_button = itemView.findViewById(R.id.comment_menu_button);
            // Called here while mTrackComment is still null. This is harmless because the listener
            // reads the comment only when the button is tapped.
            updateCommentContextMenu();

            sync_flag_button = (ImageButton) itemView.findViewById(R.id.sync_flag_button);
            sync_flag_button.setOnClickListener(v -> {
                runSync();
            });

            translate_button = (ImageButton) itemView.findViewById(R.id.translate_button);
            translate_button.setOnClickListener(v -> {
                translate();
            });

            translate_frame = (ViewGroup) itemView.findViewById(R.id.translate_frame);
            translate_frame.setVisibility(View.GONE);
            translate_title_text_view = (TextView) itemView.findViewById(R.id.translate_title_text_view);
            translate_text_view = (TextView) itemView.findViewById(R.id.translate_text_view);
            translate_text_view.setOnCreateContextMenuListener(ControlsHelperUI.createContextMenuListener(translate_text_view, getContext()));

            translate_yandex_text_view = (TextView) itemView.findViewById(R.id.translate_yandex_text_view);

            // Makes links in the translation attribution text clickable.
            translate_yandex_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Triggered by the not-synced flag. After confirmation the comment is uploaded, and the
         * list is reloaded in both outcomes so the flag reflects the stored sync state.
         */
        private void runSync() {
            MessageUtils.showMessageBox(
                    R.string.not_synced_toast_title,
                    R.string.not_synced_toast_message,
                    R.string.mark_for_upload_ok,
                    R.string.mark_for_upload_cancel,
                    getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String enteredText) {
                            startUploadCommentToTravelTracker(mTrackComment, new SyncUploadHelper.OnFinished() {
                                @Override
                                public void onCompleted(TrackComment trackComments) {
                                    clearTextAndReload();
                                }

                                @Override
                                public void onFailed(String error) {
                                    clearTextAndReload();
                                }
                            });
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        /**
         * Translates from the comment's detected language into the app's current language. Blank
         * comments and unbound rows are skipped.
         */
        private void translate() {
            if (Utils.isNull(mTrackComment)) {
                return;
            }
            if (StringUtils.isNullOrBlank(mTrackComment.getComment())) {
                return;
            }
            String languageFrom = TrackUtils.getTrackCommentLanguage(mTrackComment, getContext());
            String languageTo = LocaleHelper.getCurrentLanguage(getContext());
            // Captured because the row may be rebound to another comment before the asynchronous
            // translation returns.
            final TrackComment translatedComment = mTrackComment;
            TranslateUtils.translate(
                    mTrackComment.getComment(),
                    languageFrom,
                    languageTo,
                    getContext(),
                    new OnTranslateCompleted() {
                        @Override
                        public void onTaskCompleted(Translation translation) {
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: the row shows comment A, a translation is
                                            // requested, and the list scrolls so the row now shows
                                            // B. Then translatedComment (A) differs from
                                            // mTrackComment (B), so A's translation is only
                                            // stored, and B's row is left untouched.
                                            if (translatedComment != mTrackComment) {
                                                if (Utils.isNull(getContext())) return;
                                                translatedComment.setCommentTranslated(translation);
                                                CommentDbHelper.get(getContext()).updateSilent(translatedComment);
                                                return;
                                            }
                                            updateTranslation(translation);
                                        }
                                    });
                                }
                            });
                        }

                        // A failed translation is silently ignored, and the row stays unchanged.
                        @Override
                        public void onTaskFailed(String error) {

                        }
                    }
            );
        }

        /**
         * Stores the translation on the bound comment and in the database, then redraws this row
         * through the adapter. Passing null clears a translation, which is how the
         * remove-translation menu item works.
         */
        private void updateTranslation(Translation translation) {
            if (Utils.isNull(mTrackComment)) {
                return;
            }
            if (Utils.isNull(getContext())) {
                return;
            }
            mTrackComment.setCommentTranslated(translation);
            CommentDbHelper.get(getContext()).updateSilent(mTrackComment);

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // updateAt ignores NO_POSITION, which getAdapterPosition returns while
                            // the row is detached or being removed.
                            mCommentListAdapter.updateAt(getAdapterPosition(), mTrackComment);
                        }
                    });
                }
            });
        }

        /**
         * The popup menu is built fresh on every tap, so item visibility reflects the signed-in
         * user and the comment's translation state at that moment.
         */
        private void updateCommentContextMenu() {
            if (Utils.isNull(comment_menu_button)) {
                return;
            }
            comment_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (Utils.isNull(getContext())) {
                        return;
                    }

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_common, menuBuilder);
                    User current_user = CurrentUser.get(getContext()).getCurrentUser();
                    for (MenuItem item : menuBuilder.getVisibleItems()) {
                        int id = item.getItemId();
                        // Editing comments is not offered, so the item is always hidden.
                        if (id == R.id.menu_edit_item) {
                            item.setVisible(false);
                        } else if (id == R.id.menu_remove_item) {
                            boolean enabled = false;
                            if (!Utils.isNull(current_user)) {
                                if (current_user.getUUID().equals(mTrackComment.getUser().getUUID()) || current_user.getUUID().equals(mTrack.getUserUUID())) {
                                    enabled = true;
                                }
                            }
                            item.setEnabled(enabled);
                        } else if (id == R.id.menu_copy_item) {
                            item.setVisible(!StringUtils.isNullOrBlank(mTrackComment.getComment()));
                        } else if (id == R.id.menu_translate_item) {
                            item.setVisible(false);
                            // The title shows the track's language and the app language as emoji,
                            // for example track language to current language.
                            if (isCommentExists()) {
                                item.setVisible(true);
                                String textLang1 = StringUtils.getEmojiByLanguage(TrackUtils.getTrackLanguage(mTrack, getContext()));
                                String textLang2 = StringUtils.getEmojiByLanguage(LocaleHelper.getCurrentLanguage(getContext()));
                                item.setTitle(getString(R.string.menu_action_translate, textLang1, textLang2));
                            }
                        } else if ((id == R.id.menu_copy_translation_item) || (id == R.id.menu_remove_translation_item)) {
                            // Copy and remove translation are both shown only when a non-blank
                            // translated text exists.
                            item.setVisible(isCommentTranslated());
                        } else if (id == R.id.menu_report_item) {
                            item.setVisible(!StringUtils.isNullOrBlank(mTrackComment.getComment()));
                        }
                    }

                    MenuPopupHelper optionsMenuPopupHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
                    // Forces item icons to appear in the popup, which the popup helper does not do
                    // by default.
                    optionsMenuPopupHelper.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.menu_edit_item) { // edit item is hidden, nothing to do
                            } else if (id == R.id.menu_remove_item) {
                                removeComment();
                            } else if (id == R.id.menu_copy_item) {
                                if (!Utils.isNull(mTrackComment)) {
                                    ClipboardUtils.copy(mTrackComment.getComment(), getContext());
                                }
                            } else if (id == R.id.menu_translate_item) {
                                translate();
                            } else if (id == R.id.menu_copy_translation_item) {
                                if (!Utils.isNull(mTrackComment) && !Utils.isNull(mTrackComment.getCommentTranslated())) {
                                    if (!StringUtils.isNullOrBlank(mTrackComment.getCommentTranslated().getText())) {
                                        ClipboardUtils.copy(mTrackComment.getCommentTranslated().getText(), getContext());
                                    }
                                }
                            } else if (id == R.id.menu_remove_translation_item) {
                                updateTranslation(null);
                            } else if (id == R.id.menu_report_item) {
                                ReportViolationHelper.reportTrackComment(mTrackComment, getContext());
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });
                    optionsMenuPopupHelper.show();
                }
            });
        }

        /**
         * True when a comment is bound and its text is not blank.
         */
        private boolean isCommentExists() {
            return !Utils.isNull(mTrackComment) && !StringUtils.isNullOrBlank(mTrackComment.getComment());
        }

        /**
         * Like isCommentExists, but also requires the app language to differ from the comment's
         * detected language.
         */
        private boolean isCommentTranslatable() {
            return
                    !Utils.isNull(mTrackComment)
                    && !StringUtils.isNullOrBlank(mTrackComment.getComment())
                    && !LocaleHelper.getCurrentLanguage(getContext()).equals(TrackUtils.getTrackCommentLanguage(mTrackComment, getContext()))
                    ;
        }

        /**
         * True only when a translation object exists and its text is not blank.
         */
        private boolean isCommentTranslated() {
            return !Utils.isNull(mTrackComment) && !Utils.isNull(mTrackComment.getCommentTranslated()) && !StringUtils.isNullOrBlank(mTrackComment.getCommentTranslated().getText());
        }

        /**
         * After confirmation the comment is marked with active state 2 and NOT_SYNC and updated
         * locally, so the removal is kept for a later upload if this one does not happen.
         */
        private void removeComment() {
            MessageUtils.showMessageBox(
                    R.string.remove_comment_confirm_title,
                    R.string.remove_comment_confirm_message,
                    R.string.remove_confirm_button_ok,
                    android.R.string.cancel,
                    R.drawable.ic_trash_gray_3,
                    getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String enteredText) {
                            mTrackComment.setActive(2);
                            mTrackComment.setSync(DbSchema.NOT_SYNC); // non synced
                            CommentDbHelper.get(getContext()).update(mTrackComment);

                            // A removed comment must not stay the reply target, otherwise the next
                            // reply would point at it.
                            if (mTrackComment.equals(mParentComment)) { // if comment is the parent, reset parent
                                setParentComment(null);
                            }

                            setActivityResultOK();

                            startUploadCommentToTravelTracker(mTrackComment, new SyncUploadHelper.OnFinished() {
                                @Override
                                public void onCompleted(TrackComment trackComment) {
                                    // The row is removed at its current position after the upload
                                    // attempt. On the offline path the list is reloaded from the
                                    // database instead.
                                    mAdapter.removeAt(getAdapterPosition());
                                }

                                @Override
                                public void onFailed(String error) {
                                    mAdapter.removeAt(getAdapterPosition());
                                }
                            });
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        /**
         * Called by the adapter on every bind. It sets every view explicitly, because recycled
         * rows still hold the previous comment's state.
         */
        public void bindComment(TrackComment trackComment, CommentListAdapter commentListAdapter) {
            mTrackComment = trackComment;
            mCommentListAdapter = commentListAdapter;

            float scale = getResources().getDisplayMetrics().density;
            // Indents replies by 20dp per nesting level, converted to pixels and rounded. Example:
            // level 2 at density 3.0 gives 20*2*3+0.5 = 120.5, so 120 px; level 0 gives no indent.
            int paddingLength = (int) (20L * trackComment.getLevel() * scale + 0.5f);
            mCommentFrame.setPadding(paddingLength, 0, 0, 0);

            mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(mTrackComment.getUser(), getContext()));
            // StringUtils.coalesce picks between the user's full name and plain name for display.
            mUserNameTextView.setText(StringUtils.coalesce(mTrackComment.getUser().getFullName(), mTrackComment.getUser().getName()));
            // The comment is rendered as HTML, and the movement method makes any links in it
            // clickable.
            Spanned comment = StringUtils.fromHtml(mTrackComment.getComment());
            mCommentTextView.setText(comment);
            mCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The sync flag appears only for comments not yet synced, and tapping it offers to
            // upload them.
            sync_flag_button.setVisibility(!mTrackComment.isSynced() ? View.VISIBLE : View.GONE);

            // Hidden first so a recycled row never shows the previous comment's translation.
            translate_frame.setVisibility(View.GONE);
            if (!Utils.isNull(mTrackComment.getCommentTranslated())) {
                translate_frame.setVisibility(View.VISIBLE);
                translate_text_view.setText(mTrackComment.getCommentTranslated().getText());
                translate_title_text_view.setText(getString(R.string.translate_action_title,
                        StringUtils.getEmojiByLanguage(mTrackComment.getCommentTranslated().getLanguageFrom()),
                        StringUtils.getEmojiByLanguage(mTrackComment.getCommentTranslated().getLanguageTo())));
            }
            // The inline translate button is offered only when translation makes sense and none is
            // stored yet.
            translate_button.setVisibility(isCommentTranslatable() && !isCommentTranslated() ? View.VISIBLE : View.GONE);

            // Location is shown when either coordinate is non-zero. A comment at exactly 0.0/0.0
            // shows none, although the text below is still set.
            location_frame.setVisibility(((mTrackComment.getLatitude() != 0) || (mTrackComment.getLongitude() != 0)) ? View.VISIBLE : View.GONE);
            location_text_view.setText(String.format("%s", GpsUtils.formatGoogleMap(trackComment.getLatitude(), trackComment.getLongitude(), true)));

            // The date and time are shown using the comment's own stored time zone.
            mTimeStampTextView.setText(String.format("%s %s", DateUtils.getDateFormatted(trackComment.getTimeStamp()), DateUtils.getTimeFormatted(trackComment.getTimeStamp(), trackComment.getTimeZone())));

            // Reattaches the menu listener on each bind so it follows the newly bound comment.
            updateCommentContextMenu();
        }
    }

    // Keeps the list reference passed in by reloadListHolder, so removeAt and updateAt change that
    // same list.
    private class CommentListAdapter extends RecyclerView.Adapter<CommentListHolder> {
        private List<TrackComment> mTrackComments;

        public CommentListAdapter(List<TrackComment> trackComments) {
            mTrackComments = trackComments;
        }

        @Override
        public CommentListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_comment, parent, false);
            return new CommentListHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentListHolder holder, int position) {
            TrackComment trackComment = mTrackComments.get(position);
            holder.bindComment(trackComment, this);
        }

        @Override
        public int getItemCount() {
            return mTrackComments.size();
        }

        public void setTrackComments(List<TrackComment> trackComments) {
            mTrackComments = trackComments;
        }

        public List<TrackComment> getTrackComments() {
            return mTrackComments;
        }

        /**
         * notifyItemRemoved animates the removed row. The range notification then rebinds the
         * following rows, whose positions have shifted down by one.
         */
        public void removeAt(int position) {
            ListUtils.remove(mTrackComments, position);

            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mTrackComments.size());
        }

        public void updateAt(int position, TrackComment trackComment) {
            // NO_POSITION means the row is no longer in the adapter, so there is nothing to
            // replace.
            if (position == RecyclerView.NO_POSITION) return;

            mTrackComments.set(position, trackComment);
            notifyItemRangeChanged(position, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are forwarded to the base class; all others are dropped here.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Does nothing when there are no rows. The scroll is posted so it runs after the recycler has
    // laid out any new data, and it targets the last item.
    private void scrollCommentListToBottom() {
        if (Utils.isNull(mAdapter) || Utils.isNull(mAdapter.getTrackComments()) || (mAdapter.getItemCount() <= 0)) {
            return;
        }
        comment_recycler_view.post(new Runnable() {
            @Override
            public void run() {
                if (Utils.isNull(comment_recycler_view) || Utils.isNull(comment_recycler_view.getLayoutManager())) {
                    return;
                }
                comment_recycler_view.getLayoutManager().smoothScrollToPosition(comment_recycler_view, null, mAdapter.getItemCount() - 1);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putSerializable(SAVED_PARAM_CURRENT_TRACK_UUID, mCurrentTrackUUID);
        super.onSaveInstanceState(savedState);
    }

    // Saves the draft so it is restored by onCreateView the next time the screen opens.
    @Override
    public void onPause() {
        if (!Utils.isNull(comment_text)) {
            Settings.get(getContext()).setLastCommentInputText(comment_text.getText().toString());
        }
        super.onPause();
    }

}
