/*
 * Shows the current user's notifications from the local notification database in a list, where
 * each row can be marked read, deleted or opened, and the whole list can be marked read or
 * cleared. onCreateView wires the toolbar menu, the mark-all button and pull-to-refresh. onResume
 * calls updateUI, which creates the adapter once; reloadListHolder then re-reads the database and
 * rebinds every row. Bulk actions and single deletes write to the database first and then reload
 * the whole list, while tapping a row's new-marker only restyles that row. Refresh downloads
 * notifications first and, if any are active, runs a full download for them before redrawing. A
 * location picked on a point list is passed back to the host activity as this screen's result.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.List;
import java.util.TimeZone;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.SyncDownloadNotificationsTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class NotificationListFragment extends BaseFragment {
    private static final String TAG = "NotificationListFragment";

    private RecyclerView mNotificationRecyclerView;
    /**
     * Created lazily by the first updateUI call, then reused for every later reload.
     */
    private NotificationListAdapter mAdapter;
    /**
     * Kept as a field because the refresh task callbacks, not the listener that started the
     * refresh, switch the spinner off.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public NotificationListFragment() {
    }

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);

        resetTitleAndAddBackButton(view, R.id.notification_toolbar);

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        UIUtils.setOnClickListener(menuButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getContext() is null once the fragment is detached, so no menu can be built
                // then.
                if (Utils.isNull(getContext())) return;

                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                inflater.inflate(R.menu.menu_ref_list_common, menuBuilder);
                for (MenuItem menuItem : menuBuilder.getVisibleItems()) {
                    if (menuItem.getItemId() == R.id.menu_remove_all_item) {
                        menuItem.setVisible(true);
                    }
                }
                MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
                // Popup menus hide item icons unless forced, so this makes the menu's icons
                // appear.
                optionsMenu.setForceShowIcon(true);

                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                        if (item.getItemId() == R.id.menu_remove_all_item) {
                            removeAllNotifications();
                        }
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });
                optionsMenu.show();
            }
        });

        ImageButton markAllViewedButton = (ImageButton) view.findViewById(R.id.mark_all_viewed_button);
        // The confirmation dialog is shown first; nothing changes unless the user presses OK.
        markAllViewedButton.setOnClickListener(
            (v) -> markAllNotificationsAsRead());

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(mSwipeRefreshLayout);
        // The spinner is only switched off inside the runSyncRefresh completion callbacks.
        mSwipeRefreshLayout.setOnRefreshListener(
            () -> runSyncRefresh());

        mNotificationRecyclerView = (RecyclerView) view
            .findViewById(R.id.notification_recycler_view);
        mNotificationRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    /**
     * On OK, every notification of the current user goes through markNotificationAsRead, which
     * rewrites only those still flagged active, and the list is reloaded once at the end. A null
     * result from the database leaves everything untouched and skips the reload.
     */
    private void markAllNotificationsAsRead() {
        MessageUtils.showMessageBox(R.string.confirm_mark_as_viewed_title, R.string.confirm_mark_as_viewed_message, getContext(), new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(String inputText) {
                List<Notification> notifications = readNotifications();
                if (Utils.isNull(notifications)) {
                    return;
                }
                for(Notification notification: notifications) {
                    markNotificationAsRead(notification);
                }
                reloadListHolder();
            }

            @Override
            public void onCancelPressed() {
            }
        });
    }

    /**
     * On OK, deletes each of the current user's notifications one row at a time, then reloads
     * once. Rows of other users are not touched because readNotifications filters by the current
     * user.
     */
    private void removeAllNotifications() {
        MessageUtils.showMessageBox(R.string.confirm_delete_all_notification_title, R.string.confirm_delete_all_notification_message,
                R.string.confirm_delete_all_notification_ok, android.R.string.cancel,
                R.drawable.ic_trash_gray_3, getContext(), new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(String inputText) {
                List<Notification> notifications = readNotifications();
                if (Utils.isNull(notifications)) {
                    return;
                }
                for(Notification notification: notifications) {
                    NotificationDbHelper.get(getContext()).delete(notification);
                }
                reloadListHolder();
            }

            @Override
            public void onCancelPressed() {
            }
        });
    }

    /**
     * Two chained tasks: the notification download runs first, and its completion callback reads
     * the now-active notifications and starts a FULL download for them. Only completion callbacks
     * do anything; the like, comment and failure callbacks of both tasks are empty.
     */
    private void runSyncRefresh() {
        SyncDownloadNotificationsTask syncUploadTask = new SyncDownloadNotificationsTask(getContext(),
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted( UploadTrackPhotoSupport support ) {
                        List<Notification> activeNotifications = NotificationDbHelper.get(getContext()).getActiveNotifications();
                        // With no active notifications the second task is never started, so the
                        // spinner has to be stopped here or it would keep spinning.
                        if (ListUtils.isEmpty(activeNotifications)) {
                            setRefreshingOnUiThread(mSwipeRefreshLayout, false);
                            return;
                        }
                        SyncDownloadTask syncDownloadTask = new SyncDownloadTask(SyncDownloadTask.DownloadTypes.FULL, getContext(),
                                new OnTaskFinished() {
                                    @Override
                                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> list) {
                                    }

                                    @Override
                                    public void onTaskGetLikesCompleted(List<TrackLike> list) {
                                    }

                                    @Override
                                    public void onTaskGetCommentsCompleted(List<TrackComment> list) {
                                    }

                                    @Override
                                    public void onTaskCompleted( UploadTrackPhotoSupport support ) {
                                        // The list is redrawn only after the second download
                                        // finishes, so new rows appear together with their
                                        // downloaded data.
                                        updateUI();
                                        setRefreshingOnUiThread(mSwipeRefreshLayout, false);
                                    }
                                    @Override
                                    public void onTaskFailed(String errorMessage) {
                                    }
                                },
                                activeNotifications );
                        syncDownloadTask.executeAsync();
                    }

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> list) {
                    }

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> list) {
                    }

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> list) {
                    }

                    @Override
                    public void onTaskFailed(String errorMessage) {
                    }
                });
        syncUploadTask.executeAsync();
    }

    /**
     * Re-reading on every resume picks up changes made in screens opened from a notification, such
     * as rows marked read before leaving.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void updateUI() {
        // Only the first call attaches the adapter; later calls just reload its data.
        if (mAdapter == null) {
            mAdapter = new NotificationListAdapter();
            mNotificationRecyclerView.setAdapter(mAdapter);
        }
        reloadListHolder();
    }

    /**
     * Notifications are scoped to the user CurrentUser reports; the result may be null, which
     * callers and getItemCount handle.
     */
    private List<Notification> readNotifications() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        return NotificationDbHelper.get(getContext()).getNotifications(currentUser);
    }

    /**
     * Requires updateUI to have created mAdapter first. The whole list is replaced and
     * notifyDataSetChanged rebinds every visible row, so no per-item change tracking is needed.
     */
    private void reloadListHolder() {
        List<Notification> notifications = readNotifications();
        mAdapter.setNotifications(notifications);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * An active value of 1 means unread. Only that exact value is changed: active 1 becomes 0 and
     * is written back, while a value of 0, a null flag or a null notification leads to no database
     * write.
     */
    private void markNotificationAsRead(Notification notification) {
        if (Utils.isNull(notification) || Utils.isNull(notification.getActive()) || !notification.getActive().equals(1)) return;
        notification.setActive(0);
        NotificationDbHelper.get(getContext()).update(notification);
    }

    private class NotificationListAdapter extends RecyclerView.Adapter<NotificationListHolder> {
        /**
         * The list passed to setNotifications is kept as given; null until the first reload.
         */
        private List<Notification> mNotifications;

        public NotificationListAdapter() {
        }

        @Override
        public NotificationListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_item_notification, parent, false);
            return new NotificationListHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationListHolder holder, int position) {
            Notification notification = mNotifications.get(position);
            // The adapter is handed to the holder so the row keeps a reference to the adapter that
            // bound it.
            holder.bind(notification, this);
        }

        @Override
        public int getItemCount() {
            // A null list, before the first reload or when the database returns null, shows as an
            // empty list rather than failing.
            if (Utils.isNull(mNotifications)) {
                return 0;
            }
            return mNotifications.size();
        }

        public void setNotifications(List<Notification> notifications) {
            mNotifications = notifications;
        }
   }

    /**
     * Listeners are attached once in the constructor but read mNotification when clicked, so a
     * recycled view acts on whatever notification was bound to it last.
     */
    private class NotificationListHolder extends RecyclerView.ViewHolder
    {
        NotificationListAdapter mNotificationListAdapter;
        Notification     mNotification;

        private TextView   list_item_notification_text_view;
        private TextView   list_item_date_time_text_view;
        private ImageView  list_item_notification_image;
        private ImageView  list_item_new_image;
        private ImageButton list_item_menu_button;
        private CircleImageView list_item_avatar_image_view;

        public NotificationListHolder(View itemView) {
            super(itemView);

            list_item_notification_text_view = (TextView) itemView.findViewById(R.id.list_item_notification_text_view);
            list_item_date_time_text_view = (TextView) itemView.findViewById(R.id.list_item_date_time_text_view);
            list_item_notification_image = (ImageView) itemView.findViewById(R.id.list_item_notification_image);

            list_item_new_image = (ImageView) itemView.findViewById(R.id.list_item_new_image);
            // Marks just this row read and restyles it in place, without reloading the list.
            list_item_new_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markNotificationAsRead(mNotification);
                    updateNewMarkerUI();
                }
            });

            list_item_menu_button = (ImageButton) itemView.findViewById(R.id.list_item_menu_button);
            list_item_avatar_image_view = (CircleImageView) itemView.findViewById(R.id.list_item_avatar_image_view);

            // Marks the notification read, then starts every intent NotificationHelper builds for
            // it. When the helper supplies a request code, each intent is started for a result
            // with that code; otherwise it is started plainly. The row's bold text and marker are
            // refreshed by the reload in onResume.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if (Utils.isNull(mNotification)) return;
                            markNotificationAsRead(mNotification);
                            List<Intent> intents = NotificationHelper.getIntentsByNotification(mNotification, activity);
                            Integer requestCode = NotificationHelper.getRequestCodeByNotification(mNotification);
                            for(Intent intent: intents) {
                                if (!Utils.isNull(requestCode)) {
                                    activity.startActivityForResult( intent, requestCode);
                                } else {
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    });
                }
            });
        }

        /**
         * The listener is replaced on every bind so the menu always acts on the currently bound
         * notification.
         */
        private void updateContextMenu() {
            if (Utils.isNull(list_item_menu_button)) return;

            list_item_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.isNull(getContext())) return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    inflater.inflate(R.menu.menu_ref_list_short, menuBuilder);
                    for (MenuItem menuItem : menuBuilder.getVisibleItems()) {
                        if (menuItem.getItemId() == R.id.menu_remove_item) {
                            menuItem.setVisible(true);
                        }
                    }
                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
                    optionsMenu.setForceShowIcon(true);

                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                            // Deletes only this row's notification, then reloads the whole list so
                            // positions stay consistent with the database.
                            if (item.getItemId() == R.id.menu_remove_item) {
                                NotificationDbHelper.get(getContext()).delete(mNotification);
                                reloadListHolder();
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });
                    optionsMenu.show();
                }
            });
        }

        /**
         * mNotification is assigned before anything else because updateNewMarkerUI and the
         * listeners read it.
         */
        public void bind(Notification notification, NotificationListAdapter notificationListAdapter) {
            mNotification = notification;
            mNotificationListAdapter = notificationListAdapter;

            String text = NotificationHelper.buildMessage(mNotification, getContext());
            list_item_notification_text_view.setText(text);

            // Date and time are formatted separately, the time in the device's default time zone,
            // and joined with one space.
            String dateStr = String.format("%s %s",
                    DateUtils.getShortDateFormatted( mNotification.getTimeStamp() ),
                    DateUtils.getShortTimeFormatted( mNotification.getTimeStamp(), TimeZone.getDefault().getID()) );
            list_item_date_time_text_view.setText(dateStr);

            Integer iconId = NotificationHelper.getIconByNotification(mNotification);
            list_item_notification_image.setImageResource(iconId);

            // The avatar shows the notification's getContragentUser user; tapping it opens that
            // user's info screen.
            Bitmap avatarImage = UserAvatarHelper.getAvatarImage(notification.getContragentUser(), getContext());
            list_item_avatar_image_view.setImageBitmap(avatarImage);
            list_item_avatar_image_view.setOnClickListener(v -> {
                // The tap is ignored when the notification or its user is null.
                if (!(Utils.isNull(notification) || Utils.isNull(notification.getContragentUser()))) {
                    startActivity(UserInfoActivity.newIntent(notification.getContragentUser(), getContext()));
                }});

            updateNewMarkerUI();
            updateContextMenu();
        }

        /**
         * An active value of 1 gives bold text and a visible new-marker; any other value gives
         * normal text and removes the marker from the layout with GONE.
         */
        private void updateNewMarkerUI() {
            if (!Utils.isNull(list_item_notification_text_view)) {
                list_item_notification_text_view.setTypeface(null, mNotification.getActive().equals(1) ? Typeface.BOLD : Typeface.NORMAL);
            }

            if (!Utils.isNull(list_item_new_image)) {
                list_item_new_image.setVisibility(mNotification.getActive().equals(1) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Only successful results are handled. For the point-list request code, each of the two
     * TrackLocation extras is optional, and a value of another type is treated as absent.
     * Whichever locations remain are copied into a fresh intent returned as this screen's OK
     * result; all other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            // map view result: pass the chosen positions back to the caller
            case RequestCodes.REQUEST_POI_LIST:
                TrackLocation trackLocationPos = null;
                if (data.getExtras().containsKey("EXTRA_POS_TRACK_LOCATION")) {
                    Serializable serializableExtra = data.getSerializableExtra("EXTRA_POS_TRACK_LOCATION");
                    if (serializableExtra instanceof TrackLocation) {
                        trackLocationPos = (TrackLocation) serializableExtra;
                    }
                }
                TrackLocation trackLocationTo = null;
                if (data.getExtras().containsKey("EXTRA_ROUTE_TO_TRACK_LOCATION")) {
                    Serializable serializableExtra = data.getSerializableExtra("EXTRA_ROUTE_TO_TRACK_LOCATION");
                    if (serializableExtra instanceof TrackLocation) {
                        trackLocationTo = (TrackLocation) serializableExtra;
                    }
                }
                // With neither location present there is nothing to return, so the screen stays
                // open.
                if (Utils.isNull(trackLocationPos) && Utils.isNull(trackLocationTo)) return;

                Bundle extrasMap = new Bundle();
                if (!Utils.isNull(trackLocationPos)) {
                    extrasMap.putSerializable("EXTRA_POS_TRACK_LOCATION", trackLocationPos);
                }
                if (!Utils.isNull(trackLocationTo)) {
                    extrasMap.putSerializable("EXTRA_ROUTE_TO_TRACK_LOCATION", trackLocationTo);
                }
                Intent intent = new Intent();
                intent.putExtras(extrasMap);
                setActivityResultOKAndClose(intent);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
