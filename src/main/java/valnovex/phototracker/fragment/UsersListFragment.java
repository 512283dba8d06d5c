/*
 * Shows one of three lists of users (friends, incoming friend requests, or all users) in a
 * RecyclerView, with per-row actions for opening a profile, opening the user's track feed,
 * chatting, accepting or declining a request, and sending a friend request. The mode and an
 * optional notification UUID arrive in the fragment arguments. loadData reads the mode, picks the
 * matching database query, narrows the result with the saved filter text and hands it to one
 * FriendListAdapter, which binds each row through FriendListHolder. A pull-to-refresh or
 * forceRunSyncRefresh downloads users from the backend and then calls loadData(true) again. Accept
 * and decline also sync the friend list before reloading.
 */
package valnovex.phototracker.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.FriendOperationTask;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.SyncDownloadHelper;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.Utils;

public class UsersListFragment extends BaseFragment {

    public static final String TAG = "UsersListFragment";

    public static final String EXTRA_FRIEND_MODE = "UsersListFragment.mode";
    public static final String EXTRA_TRACK_LIST_NOTIFICATION_UUID = "TrackListFragment.notificationUUID";

    /**
     * Builds the fragment with its mode and an optional notification UUID packed into the
     * arguments; loadData reads the mode from there, so a fragment created without these arguments
     * shows nothing.
     */
    public static UsersListFragment newInstance(Modes mode, UUID notificationUUID) {
        Bundle args = new Bundle();
        UsersListFragment fragment = new UsersListFragment();
        args.putSerializable(EXTRA_FRIEND_MODE, mode);
        args.putSerializable(EXTRA_TRACK_LIST_NOTIFICATION_UUID, notificationUUID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Placeholder frame shown instead of the list when ALL_USERS mode has no rows to show (see
     * updateStubUI).
     */
    private ViewGroup no_users_stub_frame;
    private View search_image_view;
    private RecyclerView friends_recycler_view;
    private ViewGroup top_divider_frame;
    private SwipeRefreshLayout swipe_refresh_layout;
    private SpinnerProgress mSpinnerProgress;
    /**
     * Created once on the first loadData and then reused; later loads only swap its lists and call
     * notifyDataSetChanged.
     */
    private UsersListFragment.FriendListAdapter mAdapter;
    public enum Modes {
        FRIENDS, FRIENDS_REQUESTS, ALL_USERS
    }
    /**
     * Copied from the arguments on every loadData call. Holders read it when they are created and
     * bound, so it is set before the adapter exists.
     */
    Modes mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        // A notification UUID is present when the fragment was opened from a notification;
        // clearing it here removes that notification once the list is shown.
        if (!Utils.isNull(getArguments())) {
            UUID notificationUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_LIST_NOTIFICATION_UUID);
            if (!Utils.isNull(notificationUUID)) {
                NotificationHelper.clearNotification(NotificationDbHelper.get(getContext()).getNotification(notificationUUID), getContext());
            }
        }

        no_users_stub_frame = (ViewGroup)view.findViewById(R.id.no_users_stub_frame);
        // Hidden until updateStubUI decides there is no data, so the placeholder does not flash
        // during the first inflate.
        no_users_stub_frame.setVisibility(View.GONE);

        search_image_view = (View) view.findViewById(R.id.search_image_view);
        search_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search icon opens the search view of the first UsersFragment found among the
                // activity's fragments; if none is found, the click does nothing.
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof UsersFragment) {
                                ((UsersFragment)fragment).openSearchView();
                                break;
                            }
                        }
                    }
                });
            }
        });

        top_divider_frame = (ViewGroup)view.findViewById(R.id.top_divider_frame);

        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        // A pull gesture runs a backend user download; the spinner is cleared in the completion
        // callback of runSyncRefresh, not here.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runSyncRefresh();
            }
        });

        // Colors are set only when a context is available, because ContextCompat.getColor needs
        // one.
        if (!Utils.isNull(getContext())) {
            top_divider_frame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_default));
            swipe_refresh_layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_default));
        }

        friends_recycler_view = (RecyclerView)view.findViewById(R.id.friends_recycler_view);
        friends_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // The first load passes refresh=false, so ALL_USERS mode starts with an empty list and the
        // placeholder until a refresh runs.
        loadData(false);

        return view;
    }

    /**
     * Starts the refresh spinner and the backend download on the UI thread, so callers on any
     * thread can use it. If starting the download throws, the error is logged and the spinner is
     * turned off again, so it does not keep spinning.
     */
    public void forceRunSyncRefresh() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setRefreshingOnUiThread(swipe_refresh_layout, true);
                            runSyncRefresh();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                            setRefreshingOnUiThread(swipe_refresh_layout, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Chooses between a backend download and a local reload. With non-blank filter text, for
     * example "fox", it runs forceRunSyncRefresh so the server's users are fetched before
     * filtering. With blank filter text it only reloads from the local database on the UI thread.
     */
    public void forceRefresh() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (!StringUtils.isNullOrBlank(Settings.get(getContext()).getUsersFilterText())) {
                    forceRunSyncRefresh();
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads only user records through SyncDownloadTask. Once it completes, the list is rebuilt
     * with refresh=true and the pull-to-refresh spinner is stopped. The likes and comments
     * callbacks are left empty because this download type is about users.
     */
    private void runSyncRefresh() {
        SyncDownloadTask syncDownloadTask = new SyncDownloadTask(
                SyncDownloadTask.DownloadTypes.ONLY_USERS, null, null, getContext(),
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport syncUploadTask) {
                        loadData(true);
                        setRefreshingOnUiThread(swipe_refresh_layout, false);
                    }

                    @Override
                    public void onTaskFailed(String errorMessage) {

                    }

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {

                    }

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {

                    }

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {

                    }

                });
        syncDownloadTask.executeAsync();
    }

    /**
     * When no user is signed in, the hosting activity is closed with an OK result each time the
     * fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
            setActivityResultOKAndClose();
        }
    }

    /**
     * Returns early if the view is not yet created or the fragment has no arguments, so calls made
     * before onCreateView or from detached callbacks are ignored.
     */
    public void loadData(boolean refresh) {
        if (Utils.isNull(friends_recycler_view) || Utils.isNull(getArguments())) {
            return;
        }
        mMode = (Modes) getArguments().getSerializable(EXTRA_FRIEND_MODE);
        // friend_users is filled only in ALL_USERS mode; in the other modes it stays null and the
        // adapter gets no list to check friendship against.
        List<User> friends = null, friend_users = null;
        switch (mMode) {
            case FRIENDS:
                friends = FriendDbHelper.get(getContext()).getFriendUsers(true, Settings.get(getContext()).getUsersSortMode());
                break;
            case FRIENDS_REQUESTS:
                friends = FriendDbHelper.get(getContext()).getFriendRequestUsers(Settings.get(getContext()).getUsersSortMode());
                break;
            // All users are loaded only on a refresh with non-blank filter text. Without a filter,
            // or on the first load, both lists stay null and the stub is shown. The result is an
            // empty screen until the user types a search.
            case ALL_USERS:
                if (refresh) {
                    if (!StringUtils.isNullOrBlank(Settings.get(getContext()).getUsersFilterText())) {
                        // The full user table and the friend list are read with the same sort
                        // mode, so the adapter can flag which of the listed users are already
                        // friends.
                        friends = UserDbHelper.get(getContext()).getUsers(Settings.get(getContext()).getUsersSortMode());
                        friend_users = FriendDbHelper.get(getContext()).getFriendUsers(false, Settings.get(getContext()).getUsersSortMode());
                    }
                }
                break;
        }

        // Filtering runs in every mode, so the saved search text also narrows the friends and
        // requests lists.
        friends = applyFilter(friends);

        if (Utils.isNull(mAdapter)) {
            mAdapter = new FriendListAdapter(friends, friend_users);
            friends_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setFriends(friends, friend_users);
            mAdapter.notifyDataSetChanged();
        }
        updateStubUI(friends);
    }

    /**
     * The placeholder appears only in ALL_USERS mode when the list is null or empty. In the two
     * friend modes an empty list simply shows an empty RecyclerView. The placeholder and the list
     * are always shown one at a time.
     */
    private void updateStubUI(List<User> friends) {
        boolean isNoData = (Utils.isNull(friends) || friends.size() == 0) && (mMode == Modes.ALL_USERS);
        no_users_stub_frame.setVisibility(isNoData ? View.VISIBLE : View.GONE);
        friends_recycler_view.setVisibility(isNoData ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps users whose name or full name contains the filter text, ignoring case. For example,
     * the filter "Fox" becomes "fox" and matches the name "blue_fox"; a null name or full name is
     * skipped rather than failing. Blank filter text or a null list returns the input list itself,
     * not a copy.
     */
    private List<User> applyFilter(List<User> items) {
        String filterText = Settings.get(getContext()).getUsersFilterText();
        if (!StringUtils.isNullOrBlank(filterText) && !Utils.isNull(items)) {
            List<User> result = new ArrayList<>();
            for (User item : items) {
                if ((!Utils.isNull(item.getName()) && item.getName().toLowerCase().contains(filterText.toLowerCase())) ||
                  (!Utils.isNull(item.getFullName()) && item.getFullName().toLowerCase().contains(filterText.toLowerCase()))) {
                    result.add(item);
                }
            }
            return result;
        } else {
            return items;
        }
    }

    /**
     * Opens the track feed of the given user; a null user is ignored.
     */
    private void showUserFeed(final User user) {
        if (Utils.isNull(user))
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = TrackListActivity.newIntent(user, getContext());
                activity.startActivity(intent);
            }
        });
    }

    /**
     * One row of the list. It holds the bound user and the views and actions of that row. Because
     * RecyclerView reuses holders, mFriend changes on each bindUser. Click handlers read mFriend
     * when they run, so they always act on the user shown at that moment.
     */
    private class FriendListHolder extends RecyclerView.ViewHolder {

        FriendListAdapter mFriendListAdapter;
        User mFriend;
        private CircleImageView mAvatarImageView;
        private View list_item_avatar_progress_view;
        private TextView mUserNameTextView;
        private LinearLayout mFriendFrame;
        private ImageView mHasFlickrAccessImageView;
        private ImageView mHasVKAccessImageView;
        private ImageView mHasGooglePhotosAccessImageView;
        private ImageView mHasMailRUAccessImageView;
        private ImageView mGoogleImageView;
        private ViewGroup list_item_tracks_count_info_frame;
        private TextView list_item_tracks_count_text_view;
        private ViewGroup list_item_friends_count_info_frame;
        private TextView list_item_friends_count_text_view;
        private ImageButton mUserChatButton;
        private ImageButton mUserAcceptButton;
        private ImageButton mUserDeclineButton;
        private ImageButton mUserAddButton;

        /**
         * Downloads a user's avatar in the background and then shows it in the row. mUser is
         * replaced by the freshly stored record after the download, while mBoundUser keeps the
         * user the task was started for.
         */
        private class LoadUserAvatarTask extends AsyncTaskRunner<Void> {

            private User mUser;
            private final User mBoundUser;
            private Context mContext;

            public LoadUserAvatarTask(User user, Context context) {
                mUser = user;
                mBoundUser = user;
                mContext = context;
            }

            protected void onPreExecute() {
            }


            private void updateUserAvatar() {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the holder was rebound to another user while the download
                                // ran, the result is dropped, so a late avatar does not overwrite
                                // the avatar of a different row's user.
                                if (mFriend != mBoundUser)
                                    return;
                                mAvatarImageView.setImageBitmap(
                                  UserAvatarHelper.getAvatarImage(mUser, mContext)
                                );
                                mAvatarImageView.setVisibility(View.VISIBLE);
                                list_item_avatar_progress_view.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (ConnectivityStatus.isConnected(mContext)) {
                        SyncDownloadHelper.downloadUserAvatarWithBlobById(mUser.getUUID(), mContext);
                        // The user is read again from the database so that getAvatarImage sees the
                        // avatar data the download just stored.
                        mUser = UserDbHelper.get(mContext).getUserById(mUser.getUUID());
                    }
                } catch (Exception e) {
                    Log.e("AsyncTaskRunner", "LoadUserAvatarTask: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
                updateUserAvatar();
                return null;
            }

            @Override
            protected void onPostExecute() {
            }
        }

        /**
         * Opens the profile screen of the bound user; does nothing before the first bind.
         */
        private void showUserInfo() {
            if (Utils.isNull(mFriend))
                return;
            Intent intent = UserInfoActivity.newIntent(mFriend, getContext());
            startActivity(intent);
        }

        private void showUserChat() {
            if (Utils.isNull(mFriend))
                return;
            Intent intent = MessageListActivity.newIntent(mFriend.getUUID(), getContext());
            startActivity(intent);
        }

        /**
         * Finds all row views and wires their clicks once per holder. Button visibility is chosen
         * from the fragment's mode at creation time: chat for FRIENDS, accept and decline for
         * FRIENDS_REQUESTS, add for ALL_USERS. Both the avatar and the whole frame open the
         * profile.
         */
        public FriendListHolder(View itemView) {
            super(itemView);
            mAvatarImageView = (CircleImageView)itemView.findViewById(R.id.list_item_avatar_image_view);
            list_item_avatar_progress_view = itemView.findViewById(R.id.list_item_avatar_progress_view);
            mAvatarImageView.setVisibility(View.VISIBLE);
            list_item_avatar_progress_view.setVisibility(View.GONE);
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                showUserInfo();
                }
            });
            mUserNameTextView = (TextView)itemView.findViewById(R.id.list_item_username_text_view);
            mFriendFrame = (LinearLayout)itemView.findViewById(R.id.friend_frame);
            mFriendFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });
            // The account icons only explain themselves with a toast; they do not open anything.
            mGoogleImageView = (ImageView)itemView.findViewById(R.id.list_item_google_image_view);
            mGoogleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), R.string.google_account_hint, Toast.LENGTH_SHORT).show();
                }
            });
            mHasFlickrAccessImageView = (ImageView)itemView.findViewById(R.id.list_item_has_flickr_image_view);
            mHasFlickrAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.flickr_hint, getContext());
                }
            });
            mHasVKAccessImageView = (ImageView)itemView.findViewById(R.id.list_item_has_vk_image_view);
            mHasVKAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.vk_hint, getContext());
                }
            });
            mHasGooglePhotosAccessImageView = (ImageView)itemView.findViewById(R.id.list_item_has_google_photos_image_view);
            mHasGooglePhotosAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.google_photos_hint, getContext());
                }
            });
            mHasMailRUAccessImageView = (ImageView)itemView.findViewById(R.id.list_item_has_mailru_image_view);
            mHasMailRUAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.mailru_hint, getContext());
                }
            });
            // Tapping the track count opens that user's track feed.
            list_item_tracks_count_info_frame = (ViewGroup)itemView.findViewById(R.id.list_item_tracks_count_info_frame);
            list_item_tracks_count_info_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserFeed(mFriend);
                }
            });
            list_item_tracks_count_text_view = (TextView)itemView.findViewById(R.id.list_item_tracks_count_text_view);
            list_item_friends_count_info_frame = (ViewGroup)itemView.findViewById(R.id.list_item_friends_count_info_frame);
            list_item_friends_count_text_view = (TextView)itemView.findViewById(R.id.list_item_friends_count_text_view);
            mUserChatButton = (ImageButton)itemView.findViewById(R.id.list_item_chat_button);
            mUserChatButton.setVisibility(mMode == Modes.FRIENDS ? View.VISIBLE : View.GONE);
            mUserChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserChat();
                }
            });
            mUserAcceptButton = (ImageButton)itemView.findViewById(R.id.list_item_accept_button);
            mUserAcceptButton.setVisibility(mMode == Modes.FRIENDS_REQUESTS ? View.VISIBLE : View.GONE);
            // Accepting shows a blocking progress spinner and sends FRIEND_ACCEPT. On success, the
            // friend list is synced before the list is reloaded, and syncFriendsAndRefreshUI stops
            // the spinner. On failure, the spinner is stopped with the backend's error message.
            mUserAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(final FragmentActivity activity) {
                            mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                            new FriendOperationTask(mFriend.getUUID(), FriendOperationTask.Modes.FRIEND_ACCEPT, activity, new OnFriendOperationCompleted() {
                                @Override
                                public void onTaskCompleted() {
                                    syncFriendsAndRefreshUI();
                                }

                                @Override
                                public void onTaskFailed(String errorMessage) {
                                    mSpinnerProgress.stop(errorMessage);
                                }
                            }).executeAsync();
                        }
                    });
                }
            });
            mUserDeclineButton = (ImageButton)itemView.findViewById(R.id.list_item_decline_button);
            mUserDeclineButton.setVisibility(mMode == Modes.FRIENDS_REQUESTS ? View.VISIBLE : View.GONE);
            // Declining asks for confirmation first. The dialog message ends with the user's full
            // name, or with the plain name when the full name is missing.
            mUserDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setTitle(R.string.decline_friend_request_confirm_title);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.decline_friend_request_confirm_message)
                      + "\n\n" + StringUtils.coalesce(mFriend.getFullName(), mFriend.getName()));
                    // On confirmation, the same spinner and sync sequence as accept runs, but with
                    // FRIEND_DECLINE.
                    alertDialogBuilder.setPositiveButton(
                      R.string.decline_friend_confirm_button_ok,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(final DialogInterface dialogInterface, int i) {
                              getAvailableActivity(new ActivityEnabledListener() {
                                  @Override
                                  public void onActivityEnabled(final FragmentActivity activity) {
                                      mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                                      new FriendOperationTask(mFriend.getUUID(), FriendOperationTask.Modes.FRIEND_DECLINE, activity, new OnFriendOperationCompleted() {
                                          @Override
                                          public void onTaskCompleted() {
                                              syncFriendsAndRefreshUI();
                                          }

                                          @Override
                                          public void onTaskFailed(String errorMessage) {
                                              mSpinnerProgress.stop(errorMessage);
                                          }
                                      }).executeAsync();
                                  }
                              });
                          }
                      });
                    alertDialogBuilder.setNegativeButton(
                      android.R.string.cancel,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                              // do nothing
                          }
                      });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
            mUserAddButton = (ImageButton)itemView.findViewById(R.id.list_item_add_button);
            mUserAddButton.setVisibility(mMode == Modes.ALL_USERS ? View.VISIBLE : View.GONE);
            // Sending the friend request is left to UserHelper. The list is not reloaded here, so
            // the add button stays visible until the next refresh.
            mUserAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(final FragmentActivity activity) {
                            UserHelper.sendFriendRequest(mFriend, activity);
                        }
                    });
                }
            });
        }

        /**
         * Downloads the friend list again after an accept or decline, then reloads the rows on the
         * UI thread so that the handled request disappears. The shared fragment spinner is stopped
         * on both outcomes, and the error message is passed along on failure.
         */
        private void syncFriendsAndRefreshUI() {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(final FragmentActivity activity) {
                    new FriendOperationTask(FriendOperationTask.Modes.FRIEND_SYNC_FRIENDS, activity, new OnFriendOperationCompleted() {
                        @Override
                        public void onTaskCompleted() {
                            if (Utils.isNull(activity))
                                return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadData(true);
                                }
                            });
                            if (!Utils.isNull(mSpinnerProgress)) {
                                mSpinnerProgress.stop();
                            }
                        }

                        @Override
                        public void onTaskFailed(String errorMessage) {
                            if (!Utils.isNull(mSpinnerProgress)) {
                                mSpinnerProgress.stop(errorMessage);
                            }
                        }
                    }).executeAsync();
                }
            });
        }

        /**
         * Fills the row for one user; a null user leaves the row unchanged. The cached avatar is
         * set at once, and in ALL_USERS mode a fresh download follows. isFriend comes from the
         * adapter's friendship check and affects only the add button.
         */
        public void bindUser(User user, boolean isFriend, FriendListAdapter friendListAdapter) {
            if (Utils.isNull(user))
                return;

            mFriend = user;
            mFriendListAdapter = friendListAdapter;

            Bitmap avatarImage = UserAvatarHelper.getAvatarImage(mFriend, getContext());
            mAvatarImageView.setImageBitmap(avatarImage);

            mUserNameTextView.setText(StringUtils.coalesce(mFriend.getFullName(), mFriend.getName()));
            // The name is shown enabled only when getActive() equals 1; null or any other value
            // greys it out.
            mUserNameTextView.setEnabled(!Utils.isNull(mFriend.getActive()) && mFriend.getActive().equals(Integer.valueOf(1)));
            // Each account icon is shown only when its flag is non-null and true, or, for Google,
            // when a non-blank Google id exists.
            mGoogleImageView.setVisibility(!StringUtils.isNullOrBlank(mFriend.getGoogleId()) ? View.VISIBLE : View.GONE);
            mHasFlickrAccessImageView.setVisibility(!Utils.isNull(mFriend.getHasFlickrAccess()) && mFriend.getHasFlickrAccess() ? View.VISIBLE : View.GONE);
            mHasVKAccessImageView.setVisibility(!Utils.isNull(mFriend.getHasVKAccess()) && mFriend.getHasVKAccess() ? View.VISIBLE : View.GONE);
            mHasGooglePhotosAccessImageView.setVisibility(!Utils.isNull(mFriend.getHasGooglePhotosAccess()) && mFriend.getHasGooglePhotosAccess() ? View.VISIBLE : View.GONE);
            mHasMailRUAccessImageView.setVisibility(!Utils.isNull(mFriend.getHasMailRUAccess()) && mFriend.getHasMailRUAccess() ? View.VISIBLE : View.GONE);
            if (!Utils.isNull(list_item_tracks_count_info_frame)) {
                // The count frames are hidden when the extra info reports the count as empty.
                // Otherwise the number is printed with "%d" in the default locale, for example 12
                // as "12".
                list_item_tracks_count_info_frame.setVisibility(!mFriend.getAddInfo().isTotalTracksCountEmpty() ? View.VISIBLE : View.GONE);
            }
            if (!Utils.isNull(list_item_tracks_count_text_view)) {
                list_item_tracks_count_text_view.setText(
                  !mFriend.getAddInfo().isTotalTracksCountEmpty() ? String.format(Locale.getDefault(), "%d", mFriend.getAddInfo().getTotalTracksCount()) : StringUtils.EMPTY_STRING
                );
            }
            if (!Utils.isNull(list_item_friends_count_info_frame)) {
                list_item_friends_count_info_frame.setVisibility(!mFriend.getAddInfo().isTotalFriendsCountEmpty() ? View.VISIBLE : View.GONE);
            }
            if (!Utils.isNull(list_item_tracks_count_text_view)) {
                list_item_friends_count_text_view.setText(
                  !mFriend.getAddInfo().isTotalFriendsCountEmpty() ? String.format(Locale.getDefault(), "%d", mFriend.getAddInfo().getTotalFriendsCount()) : StringUtils.EMPTY_STRING
                );
            }

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            // The add button needs all four conditions: ALL_USERS mode, a user other than the
            // signed-in one, active equal to 1, and not already a friend. For example, an active
            // stranger in the all-users search gets the button, while the signed-in user's own row
            // never does.
            mUserAddButton.setVisibility(
              mMode == Modes.ALL_USERS &&
                      !currentUser.getUUID().equals(mFriend.getUUID()) &&
                      !Utils.isNull(mFriend.getActive()) && mFriend.getActive().equals(Integer.valueOf(1)) &&
                      !isFriend
                    ? View.VISIBLE : View.GONE);

            startDownloadAvatar(user);
        }

        /**
         * Avatar downloads run only in ALL_USERS mode. The friend modes rely on the cached image.
         * While the download runs, the image is hidden and the progress view is shown until
         * LoadUserAvatarTask swaps them back.
         */
        private void startDownloadAvatar(User mUser) {
            if (Utils.isNull(mUser) || mMode != Modes.ALL_USERS)
                return;
            mAvatarImageView.setVisibility(View.GONE);
            list_item_avatar_progress_view.setVisibility(View.VISIBLE);
            LoadUserAvatarTask loadUserAvatarTask = new LoadUserAvatarTask(mUser, getContext());
            loadUserAvatarTask.executeAsync();
        }
    }

    /**
     * Holds the rows to show (mFriends) and, in ALL_USERS mode, the current friends
     * (mFriendUsers), which are used to flag rows that are already friends. Either list may be
     * null.
     */
    private class FriendListAdapter extends RecyclerView.Adapter<FriendListHolder> {

        private List<User> mFriends;
        private List<User> mFriendUsers;

        public FriendListAdapter(List<User> mFriends, List<User> mFriendUsers) {
            this.mFriends = mFriends;
            this.mFriendUsers = mFriendUsers;
        }

        @Override
        public FriendListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_friend, parent, false);
            return new FriendListHolder(view);
        }

        @Override
        public void onBindViewHolder(FriendListHolder holder, int position) {
            // A null entry leaves the recycled holder showing whatever it was bound to before.
            User user = mFriends.get(position);
            if (!Utils.isNull(user)) {
                holder.bindUser(user, User.isExist(mFriendUsers, user), this);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, which is how ALL_USERS mode shows an empty list
            // before a search.
            return Utils.isNull(mFriends) ? 0 : mFriends.size();
        }

        /**
         * Only swaps the references; the caller must call notifyDataSetChanged afterwards, as
         * loadData does.
         */
        public void setFriends(List<User> friends, List<User> friendUsers) {
            mFriends = friends;
            mFriendUsers = friendUsers;
        }

        /**
         * Removes one row and announces both the removal and the shift of the rows after it. For
         * example, removing position 2 from 5 rows leaves 4, then rows from 2 onward are marked
         * changed.
         */
        public void removeAt(int position) {
            mFriends.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mFriends.size());
        }
    }
}
