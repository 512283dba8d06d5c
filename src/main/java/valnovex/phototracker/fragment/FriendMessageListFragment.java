/*
 * Shows the signed-in user's friends as a list; each row has an avatar, a name, account badges and
 * private-message counters, and a tap opens the conversation with that friend. reloadListHolder
 * reads the friends from FriendDbHelper and reorders them with UserSort. onCreateView calls it
 * once the RecyclerView exists, and the sync callback calls it again after each refresh. A refresh
 * starts from either the swipe gesture or the toolbar button and downloads only private messages
 * through SyncDownloadTask. Message counts are never cached: every bind of a row queries
 * MessageDbHelper, so notifyDataSetChanged is enough to bring them up to date.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserSort;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.Utils;

public class FriendMessageListFragment extends BaseFragment {

    private RecyclerView friends_recycler_view;
    /**
     * Created on the first reloadListHolder call and kept afterwards; later reloads swap the list
     * inside it rather than building a new adapter.
     */
    private FriendListAdapter mAdapter;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ImageButton refresh_button;

    /**
     * Request code for the conversation screen; onActivityResult matches it to redraw the rows and
     * their counters.
     */
    private final static int REQUEST_SHOW_USER_MESSAGES = 1;

    public static FriendMessageListFragment newInstance() {
        FriendMessageListFragment result = new FriendMessageListFragment();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_friend_messages, container, false);

        resetTitleAndAddBackButton(mainView, R.id.top_toolbar);

        refresh_button = (ImageButton) mainView.findViewById(R.id.refresh_button);
        // The button has no pull gesture of its own, so it turns the spinner on explicitly before
        // syncing.
        refresh_button.setOnClickListener(v -> {
            setRefreshingOnUiThread(swipe_refresh_layout, true);
            runSyncRefresh();
        });

        swipe_refresh_layout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_refresh_layout);

        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);

        // Only the sync is started here, because SwipeRefreshLayout already shows its indicator
        // when the user pulls down.
        swipe_refresh_layout.setOnRefreshListener(
                () -> {
                    runSyncRefresh();
                }
        );

        friends_recycler_view = (RecyclerView) mainView.findViewById(R.id.friends_recycler_view);
        friends_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Must run after friends_recycler_view is assigned, since reloadListHolder returns early
        // while it is still null.
        reloadListHolder();

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // bindUser reads the current user's UUID for its counters; when no user is signed in, the
        // screen closes with RESULT_OK instead.
        if( Utils.isNull( CurrentUser.get(getContext()).getCurrentUser() ) ) {
            setActivityResultOKAndClose();
        }

    }

    /**
     * On completion the friend list is reloaded from the local database and the spinner is
     * stopped. The comment, like and photo-like callbacks do nothing here.
     */
    private void runSyncRefresh() {
        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_PRIVATE_MESSAGES, null,
                null, getContext(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                reloadListHolder();
                setRefreshingOnUiThread(swipe_refresh_layout, false);
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> foreignObjectsList) {
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> foreignTrackLikeList) {
            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> foreignTrackPhotoLikeList) {
            }

            @Override
            public void onTaskFailed(String message) {
            }
        } ).executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, including results for request codes this
        // fragment does not handle.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SHOW_USER_MESSAGES:
                // Rebinding every row re-runs bindUser, which queries MessageDbHelper again, so
                // the counters reflect changes made in the conversation screen.
                mAdapter.notifyDataSetChanged();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds the rows from local data: friends come from FriendDbHelper with the timestamp sort
     * mode, then UserSort.sort reorders them. Returns without effect while the view has not been
     * created.
     */
    public void reloadListHolder() {
        if( Utils.isNull( friends_recycler_view ) ) {
            return;
        }

        List<User> friendList = FriendDbHelper.get(getContext()).getFriendUsers(true, Settings.SortModes.SORT_TIMESTAMP);
        // The sorted result replaces the list, so the adapter receives the reordered list rather
        // than the one returned by the database.
        friendList = UserSort.sort(friendList, getContext());

        if( null == mAdapter ) {
            mAdapter = new FriendListAdapter(friendList);
            friends_recycler_view.setAdapter(mAdapter);
        } else {
            // setFriends only swaps the reference, so the notify call is what makes the
            // RecyclerView redraw.
            mAdapter.setFriends(friendList);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one friend row. The constructor wires the click handlers once per inflated view, and
     * bindUser fills the row each time the adapter reuses it for a position.
     */
    private class FriendListHolder extends RecyclerView.ViewHolder {

        /**
         * Set by bindUser and read by the click handlers, so a tap acts on whichever friend the
         * row showed at its last bind.
         */
        User mFriend;

        private RelativeLayout mFrameView;
        private CircleImageView mAvatarImageView;
        private TextView mUserNameTextView;
        private ImageView mGoogleAccountImageView;
        private ImageView mHasFlickrAccessImageView;
        private ImageView mHasVKAccessImageView;
        private ImageView mHasGooglePhotosAccessImageView;
        private ImageView mHasMailRUAccessImageView;
        private TextView mNewCounterTextView;
        private TextView mCounterTextView;
        FriendListAdapter mFriendListAdapter;

        public FriendListHolder(View itemView) {
            super(itemView);

            mFrameView = (RelativeLayout) itemView.findViewById(R.id.list_item_frame);
            // A tap on the row opens the conversation. The avatar gets its own listener in
            // bindUser, which opens the friend's profile instead.
            mFrameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrivateMessagesByUser();
                }
            });

            mAvatarImageView = (CircleImageView) itemView.findViewById(R.id.list_item_avatar_image_view);
            mUserNameTextView = (TextView) itemView.findViewById(R.id.list_item_username_text_view);

            mGoogleAccountImageView = (ImageView) itemView.findViewById(R.id.list_item_google_image_view);
            // Each badge icon only explains itself with a toast: the Google badge uses a short
            // platform toast, and the others go through ToastUtils.showToastLong.
            mGoogleAccountImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), R.string.google_account_hint, Toast.LENGTH_SHORT).show();
                }
            });

            mHasFlickrAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_flickr_image_view);
            mHasFlickrAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong( R.string.flickr_hint, getContext());
                }
            });

            mHasVKAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_vk_image_view);
            mHasVKAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong( R.string.vk_hint, getContext());
                }
            });

            mHasGooglePhotosAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_google_photos_image_view);
            mHasGooglePhotosAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong( R.string.google_photos_hint, getContext());
                }
            });

            mHasMailRUAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_mailru_image_view);
            mHasMailRUAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong( R.string.mailru_hint, getContext());
                }
            });

            mNewCounterTextView = (TextView) itemView.findViewById(R.id.private_messages_new_counter_textview);
            mCounterTextView = (TextView) itemView.findViewById(R.id.private_messages_counter_textview);

        }

        /**
         * Starts MessageListActivity for this friend's UUID with REQUEST_SHOW_USER_MESSAGES, using
         * the FragmentActivity that getAvailableActivity passes to the listener.
         */
        private void showPrivateMessagesByUser() {
            getAvailableActivity( new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    Intent intent = MessageListActivity.newIntent(mFriend.getUUID(), getContext());
                    activity.startActivityForResult(intent, REQUEST_SHOW_USER_MESSAGES);
                }
            });
        }

        /**
         * Does nothing until the holder has been bound to a friend.
         */
        private void showUserInfo() {
            if( Utils.isNull(mFriend) ) {
                return;
            }

            Intent intent = UserInfoActivity.newIntent(mFriend, getContext());
            startActivity(intent);

        }

        /**
         * A null friend leaves the row as it was. The name falls back from the full name to the
         * plain name through StringUtils.coalesce. It appears enabled only when the active flag is
         * non-null and equals 1.
         */
        public void bindUser(User friend, FriendListAdapter friendListAdapter) {

            if( Utils.isNull(friend) ) {
                return;
            }

            mFriend = friend;
            mFriendListAdapter = friendListAdapter;

            mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(mFriend, getContext()));
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });

            mUserNameTextView.setText(StringUtils.coalesce(mFriend.getFullName(), mFriend.getName()));
            mUserNameTextView.setEnabled( !Utils.isNull(mFriend.getActive()) && mFriend.getActive().equals(1) );

            mGoogleAccountImageView.setVisibility( mFriend.isGoogleAccount() ? View.VISIBLE : View.GONE );

            // Each service badge is shown only when its flag is non-null and true; a null flag
            // counts as no access and hides the icon.
            mHasFlickrAccessImageView.setVisibility( !Utils.isNull(mFriend.getHasFlickrAccess()) && mFriend.getHasFlickrAccess() ? View.VISIBLE : View.GONE );
            mHasVKAccessImageView.setVisibility( !Utils.isNull(mFriend.getHasVKAccess()) && mFriend.getHasVKAccess() ? View.VISIBLE : View.GONE );
            mHasGooglePhotosAccessImageView.setVisibility( !Utils.isNull(mFriend.getHasGooglePhotosAccess()) && mFriend.getHasGooglePhotosAccess() ? View.VISIBLE : View.GONE );
            mHasMailRUAccessImageView.setVisibility( !Utils.isNull(mFriend.getHasMailRUAccess()) && mFriend.getHasMailRUAccess() ? View.VISIBLE : View.GONE );

            // Both counts are queried on every bind for the pair of current user and friend, with
            // 0L as the third argument.
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            long newMessagesCount = MessageDbHelper.get(getContext()).getNewMessagesCount(currentUser.getUUID(),
                    mFriend.getUUID(), 0L);

            long messagesCount = MessageDbHelper.get(getContext()).getActiveMessagesCount(currentUser.getUUID(),
                    mFriend.getUUID(), 0L);

            // Only one counter is visible at a time. With 3 new out of 10 messages, the new
            // counter shows 3 and the total is hidden. With 0 new out of 10, the total shows 10.
            // With no messages at all, the total stays visible but its text is empty.
            mNewCounterTextView.setText(String.valueOf(newMessagesCount));
            mNewCounterTextView.setVisibility(newMessagesCount > 0 ? View.VISIBLE : View.GONE);

            mCounterTextView.setText( messagesCount > 0 ? String.valueOf(messagesCount) : StringUtils.EMPTY_STRING );
            mCounterTextView.setVisibility(newMessagesCount > 0 ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Holds the friend list by reference; a null list counts as empty and gives zero rows.
     */
    private class FriendListAdapter extends RecyclerView.Adapter<FriendListHolder> {

        private List<User> mFriends;

        public FriendListAdapter(List<User> friends) {
            mFriends = friends;
        }

        @Override
        public FriendListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_item_friend_message, parent, false);

            return new FriendListHolder(view);
        }

        @Override
        public void onBindViewHolder(FriendListHolder holder, int position) {
            if( Utils.isNull(mFriends) ) {
                return;
            }
            User friend = mFriends.get(position);
            holder.bindUser(friend, this);
        }

        @Override
        public int getItemCount() {
            if( Utils.isNull(mFriends) ) {
                return 0;
            }
            return mFriends.size();
        }

        public void setFriends(List<User> friends) {
            mFriends = friends;
        }

        /**
         * Removes the row from the backing list and animates it out; the range change then rebinds
         * the rows after it, because their positions shift down by one.
         */
        public void removeAt(int position) {
            if( Utils.isNull(mFriends) ) {
                return;
            }

            mFriends.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mFriends.size());
        }

    }
}
