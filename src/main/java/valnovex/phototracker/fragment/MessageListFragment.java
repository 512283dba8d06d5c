/*
 * Shows the private conversation between the signed-in user and one other user. It lets the user
 * send a message and offers per-message copy, delete and translate actions. The creation arguments
 * pick the other user, who may be replaced by the sender of a notification; the local message
 * database is then read into mMessages, which the fragment and its adapter share by reference.
 * Sending, refreshing, deleting and translating each run an asynchronous task whose callbacks
 * write to the database and then switch to the activity's UI thread to refresh the list. Rows are
 * grouped visually by comparing each message with the previous one in mMessages, so any change to
 * that list must be followed by rebinding the affected rows.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.DeleteMessageTask;
import valnovex.phototracker.backend.GetMessagesTask;
import valnovex.phototracker.backend.MessageTask;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.ControlsHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.OnTaskMessagesFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.simpletooltip.SimpleTooltipUtils;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateUtils;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.SoftKeyboardListener;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * onCreateView resolves the other user and builds every view, calling updateUI once the recycler
 * view exists. Later refreshes go through updateUI or the send flow, and both replace mMessages
 * with a fresh read from the database.
 */
public class MessageListFragment extends BaseFragment {

    private static final String TAG = "PhotoTracker";

    /**
     * Chosen at creation. SERVICE_DESK makes sent messages carry the service desk flag 1; any
     * other value, including a missing mode, sends 0.
     */
    public enum Modes {
        REGULAR,
        SERVICE_DESK
    }

    /**
     * Argument keys for the Bundle built by newInstance and read back in onCreateView; each value
     * is stored as a Serializable.
     */
    private static final String EXTRA_TO_USER_UUID = "MessageListFragment.to_user_uuid";
    private static final String EXTRA_NOTIFICATION_UUID = "MessageListFragment.notificationUUID";
    private static final String EXTRA_MODE = "MessageListFragment.mode";

    private ImageButton mRefreshButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mMessageRecyclerView;
    private MessageListAdapter mAdapter;
    private RelativeLayout mAddMessageFrame;
    private CircleImageView mAvatarImageView;
    private CircleImageView mTitleAvatarImageView;
    private EditText mMessageText;
    private ImageButton mSendButton;
    /**
     * The other participant. It stays null when the argument UUID matches no stored user, and then
     * loading, refreshing and the input frame are skipped or hidden.
     */
    private User mContragentUser = null;
    private ProgressDialog mSpinner;
    private TextView mTitleTextView;
    /**
     * Null when the fragment was built with the two-argument newInstance.
     */
    private Modes mMode;
    /**
     * Replaced as a whole by reloadMessagesList rather than edited in place. The adapter is given
     * this same list object, so removals made through the adapter also change this list.
     */
    private List<Message> mMessages = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stores the mode and both UUIDs in the arguments so they survive re-creation of the fragment;
     * notificationUuid may be null when the screen is not opened from a notification.
     */
    public static MessageListFragment newInstance(Modes mode, UUID contragentUserUuid, UUID notificationUuid) {
        Bundle args = new Bundle();
        MessageListFragment fragment = new MessageListFragment();
        args.putSerializable(EXTRA_MODE, mode);
        args.putSerializable(EXTRA_TO_USER_UUID, contragentUserUuid);
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUuid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves out the mode key, so onCreateView reads null into mMode and messages are sent with
     * the service desk flag 0.
     */
    public static MessageListFragment newInstance(UUID contragentUserUuid, UUID notificationUuid) {
        Bundle args = new Bundle();
        MessageListFragment fragment = new MessageListFragment();
        args.putSerializable(EXTRA_TO_USER_UUID, contragentUserUuid);
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped here and never reach the base class.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Loads the active messages between the current user and mContragentUser into mMessages and
     * writes every unread one back as read. It returns without touching mMessages when the
     * context, the current user or the other user is missing, so the previous list stays in place.
     */
    private void reloadMessagesList() {
        Context context = getContext();
        if (Utils.isNull(context)) {
            return;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser) || Utils.isNull(mContragentUser)) {
            return;
        }
        // Assigns a new list object, so any caller that already gave the old list to the adapter
        // must pass this one with setMessages.
        mMessages = MessageDbHelper.get(context).getActiveMessages(currentUser.getUUID(), mContragentUser.getUUID());

        // Each message with new equal to 1 is written back with new 0 through a clone, and the
        // activity result is set to OK for it; finding any unread message therefore makes the
        // result OK.
        for (Message comment : mMessages) {
            if (comment.getNew().equals(1)) {
                Message newComment = comment.clone();
                newComment.setNew(0);
                MessageDbHelper.get(context).update(newComment);
                setActivityResultOK();
            }
        }
    }
    /**
     * Opens the profile of the other participant, not of the message author; it does nothing while
     * mContragentUser is null.
     */
    private void showUserInfo()
    {
        if (Utils.isNull(mContragentUser)) {
            return;
        }
        startActivity(UserInfoActivity.newIntent(mContragentUser, getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);

        // Arguments are only set by newInstance, so getArguments is expected to be non-null here.
        mMode = (Modes)getArguments().getSerializable(EXTRA_MODE);
        UUID contragentUserUuid = (UUID)getArguments().getSerializable(EXTRA_TO_USER_UUID);
        // The user is looked up locally by UUID, and a UUID missing from the user table leaves
        // mContragentUser null.
        mContragentUser = UserDbHelper.get(getContext()).getUserById(contragentUserUuid);
        UUID notificationUuid = (UUID)getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
        // When the screen is opened from a notification, that notification is cleared, and if it
        // names a contragent user that user replaces the one from the arguments. Example: the
        // arguments name user A but the notification came from user B, so the conversation with B
        // is shown.
        if (!Utils.isNull(notificationUuid)) {
            Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUuid);
            NotificationHelper.clearNotification(notification, getContext());
            if (!Utils.isNull(notification)) {
                if (!Utils.isNull(notification.getContragentUser())) {
                    mContragentUser = UserDbHelper.get(getContext()).getUserById(notification.getContragentUser().getUUID());
                }
            }
        }

        final Toolbar toolbar = (Toolbar)view.findViewById(R.id.top_toolbar);
        // Once an activity is available, the toolbar becomes the support action bar. The title is
        // left empty because the name and avatar have their own views, and the up arrow finishes
        // the activity.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.setSupportActionBar(toolbar);
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                appCompatActivity.getSupportActionBar().setTitle(StringUtils.EMPTY_STRING);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            }
        });

        // Both the title avatar and the title text open the other user's profile.
        mTitleAvatarImageView = (CircleImageView) view.findViewById(R.id.title_avatar_image_view);
        mTitleAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(mContragentUser, getContext()));
        mTitleAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserInfo();
            }
        });
        mTitleTextView = (TextView)view.findViewById(R.id.title_text_view);
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserInfo();
            }
        });
        // Prefers the full name and falls back to the short name through coalesce.
        if (!Utils.isNull(mContragentUser))
            mTitleTextView.setText(StringUtils.coalesce(mContragentUser.getFullName(), mContragentUser.getName()));

        mRefreshButton = (ImageButton)view.findViewById(R.id.refresh_button);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button switches the indicator on by itself, while the swipe gesture below
                // gets it from the layout; in both cases a successful runSyncRefresh switches it
                // off.
                setRefreshingOnUiThread(mSwipeRefreshLayout, true);
                runSyncRefresh();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                runSyncRefresh();
            }
        });

        mMessageRecyclerView = (RecyclerView)view
                .findViewById(R.id.message_recycler_view);
        mMessageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Must run after the recycler view is found, because updateUI sets or refreshes its
        // adapter. It also runs before the keyboard listener below is registered, so mAdapter is
        // already set by the time that listener can scroll.
        updateUI();

        mAvatarImageView = (CircleImageView)view.findViewById(R.id.avatar_image_view);
        mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(CurrentUser.get(getContext()).getCurrentUser(), getContext()));
        mAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                if (Utils.isNull(currentUser)) {
                    return;
                }

                startActivity(UserInfoActivity.newIntent(currentUser, getContext()));
            }
        });
        mAddMessageFrame = (RelativeLayout) view.findViewById(R.id.add_message_frame);
        // The input frame is shown only when the other user exists and has active equal to 1;
        // otherwise the conversation is read-only.
        mAddMessageFrame.setVisibility(Utils.isNull(mContragentUser) || !mContragentUser.getActive().equals(1) ? View.GONE : View.VISIBLE);
        mMessageText = (EditText) view.findViewById(R.id.message_text);
        // Each keyboard open or close scrolls to the newest message so it stays in view.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                SoftKeyboardListener.setKeyboardListener(activity, new SoftKeyboardListener.OnKeyboardVisibilityListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        scrollMessageListToBottom();
                    }
                });
            }
        });

        mSendButton = (ImageButton)view.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text sends nothing and shows no spinner.
                if (StringUtils.isNullOrBlank(mMessageText.getText().toString())) {
                    return;
                }
                // This modal spinner covers the two-step send and is dismissed in the success and
                // failure callbacks of both tasks below.
                mSpinner = new ProgressDialog(getContext());
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(
                        getContext().getResources().getString(R.string.backend_progress_message));
                mSpinner.show();

                // Step one posts the text; its result list is not used, because step two fetches
                // the whole conversation again from the server.
                MessageTask messageTask = new MessageTask(mContragentUser, mMessageText.getText().toString()
                        , (mMode == Modes.SERVICE_DESK ? 1 : 0)
                        , getContext(), new OnTaskMessagesFinished() {
                    @Override
                    public void onTaskCompleted(List<Message> serverMessages) {
                        // Step two starts only after the send succeeded.
                        GetMessagesTask getMessagesTask = new GetMessagesTask(mContragentUser, getContext(), new OnTaskMessagesFinished() {
                            @Override
                            public void onTaskCompleted(List<Message> serverMessages) {
                                // Bring the local messages in line with the server list, keeping local translations
                                User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                                List<Message> localMessages = MessageDbHelper.get(getContext())
                                        .getMessages(currentUser.getUUID(), mContragentUser.getUUID());
                                // The reconciliation runs against every stored message for the
                                // pair, not only the active ones. Example: with local A and B and
                                // server B and C, A is deleted, C is inserted, and B is
                                // overwritten with the server copy while keeping its local
                                // translation.
                                for (Message localMessage : localMessages) {
                                    Message existingLocalMessage = Message.find(serverMessages, localMessage.getUUID());
                                    if (Utils.isNull(existingLocalMessage))
                                        MessageDbHelper.get(getContext()).delete(localMessage);
                                }
                                for (Message serverMessage : serverMessages) {
                                    Message existingLocalMessage = Message.find(localMessages, serverMessage.getUUID());
                                    if (Utils.isNull(existingLocalMessage)) {
                                        MessageDbHelper.get(getContext()).insert(serverMessage);
                                    }
                                    else {
                                        // Translations exist only locally, so the server copy
                                        // takes the stored translation before it replaces the row.
                                        serverMessage.setMessageTranslated(existingLocalMessage.getMessageTranslated());
                                        MessageDbHelper.get(getContext()).updateSilent(serverMessage);
                                    }
                                }
                                // Refills mMessages after the database changes; the new list
                                // reaches the adapter only through setMessages in the UI-thread
                                // block below.
                                reloadMessagesList();
                                // The UI block is skipped when the fragment has no context, but
                                // the database work above has already been done.
                                if (!Utils.isNull(getContext()))
                                    getAvailableActivity(new ActivityEnabledListener() {
                                        @Override
                                        public void onActivityEnabled(FragmentActivity activity) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mMessageText.setText(StringUtils.EMPTY_STRING);
                                                    // The order is: swap the list, schedule the scroll,
                                                    // then notify. The scroll is posted to the recycler
                                                    // view, so it runs after this block has finished.
                                                    mAdapter.setMessages(mMessages);
                                                    scrollMessageListToBottom();
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    });

                                // The spinner is dismissed and the result set to OK whether or not
                                // the UI block was queued.
                                mSpinner.dismiss();
                                setActivityResultOK();
                            }
                            @Override
                            public void onTaskFailed(String errorDescription) {
                                // A failed fetch only dismisses the spinner; the text stays in the
                                // input and the list is not reloaded.
                                mSpinner.dismiss();
                            }
                        });
                        getMessagesTask.executeAsync();
                    }
                    @Override
                    public void onTaskFailed(String errorDescription) {
                        // With no connectivity, a generic no-connection text replaces the task's
                        // error description.
                        ErrorNotification.get(getContext())
                                .notify(
                                        !ConnectivityStatus.isConnected(getContext()) ?
                                                getContext().getResources().getString(R.string.no_connection) :
                                                errorDescription
                                );

                        if (!Utils.isNull(mSpinner)) {
                            mSpinner.dismiss();
                        }
                        // When the settings call for a new login, the user is logged in again, and
                        // on success the activity is closed with result OK; a failed re-login does
                        // nothing here.
                        if (Settings.get(getContext()).isNeedToReLogin()) {
                            UserHelper.reLogin(getContext(), new OnUserOperationCompleted() {
                                @Override
                                public void onTaskCompleted(User user) {
                                    setActivityResultOKAndClose();
                                }

                                @Override
                                public void onTaskFailed(String errorDescription) {

                                }
                            });
                        }
                    }
                });

                messageTask.executeAsync();
            }
        });


        return view;
    }

    /**
     * Downloads only the private messages with the other user, then rebuilds the list from the
     * database through updateUI. Nothing starts when mContragentUser is null.
     */
    private void runSyncRefresh() {
        if (Utils.isNull(mContragentUser)) {
            return;
        }
        SyncDownloadTask limitedSyncDownloadTask = new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_PRIVATE_MESSAGES, mContragentUser.getUUID(), null, getContext(),
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport object) {
                        // updateUI reads the database that the download has just filled, and then
                        // the swipe indicator is switched off on the UI thread.
                        updateUI();
                        setRefreshingOnUiThread(mSwipeRefreshLayout, false);
                    }

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> object) {

                    }

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> object) {

                    }

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> object) {

                    }

                    // A failed download does nothing here, so the list and the indicator keep
                    // their current state.
                    @Override
                    public void onTaskFailed(String errorDescription) {

                    }
                });
        limitedSyncDownloadTask.executeAsync();
    }

    /**
     * Requests the bottom scroll again through the activity's UI thread, in addition to the direct
     * request that updateUI makes.
     */
    private void updateMessageFrameUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollMessageListToBottom();
                    }
                });
            }
        });
    }

    @Override
    public void updateUI() {

        // Always reads the database first, so every updateUI call also marks unread messages as
        // read.
        reloadMessagesList();

        // The first call creates the adapter around mMessages; later calls pass the new list,
        // because reloadMessagesList has replaced the object.
        if (mAdapter == null) {
            mAdapter = new MessageListAdapter(mMessages);
            mMessageRecyclerView.setAdapter(mAdapter);
        }
        else {
            mAdapter.setMessages(mMessages);
            mAdapter.notifyDataSetChanged();
        }

        scrollMessageListToBottom();
        updateMessageFrameUI();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Scrolls to the last row later on the UI thread, because posting to the view runs after the
     * adapter change just made. It requires mAdapter to be set. Example: with 5 rows it scrolls to
     * position 4; with no rows it does nothing.
     */
    private void scrollMessageListToBottom() {
        if (!Utils.isNull(mMessages) && mAdapter.getItemCount() > 0)
            mMessageRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mMessageRecyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
                }
            });
    }
    /**
     * The row view for one message. It keeps the bound Message and the adapter, so menu actions
     * that fire later act on whichever message the row shows at that moment.
     */
    private class MessageListHolder
            extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener, PopupMenu.OnMenuItemClickListener {
        private ViewGroup mMessageFrame;
        private ViewGroup mMessageBodyCoverFrame;
        private CircleImageView mAvatarListItemImageView;
        private TextView mMessageTextView;
        private ViewGroup mMessageBodyFrame;
        private TextView mTimeStampTextView;
        private ImageView mNewMessageImageView;
        private ImageView mServiceDeskImageView;
        private ViewGroup translate_frame;
        private ViewGroup translate_divider_frame;
        private TextView translate_text_view;
        private TextView translate_title_text_view;
        private TextView translate_yandex_text_view;
        private Message mMessage;
        private MessageListAdapter mMessageListAdapter;
        private ImageButton menu_button;

        /**
         * Opens the short text popup whose copy action is handled by onMenuItemClick below.
         */
        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            PopupMenu popup = new PopupMenu(v.getContext(), v, 5);
            popup.getMenuInflater().inflate(R.menu.menu_text, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            if (Utils.isNull(getContext())) {
                return false;
            }
            switch (item.getItemId()) {
                case R.id.menu_copy_item:
                    ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the text view's content, which is the message as rendered from HTML
                    // rather than the raw stored text.
                    ClipData clip = ClipData.newPlainText("text", mMessageTextView.getText());
                    clipboard.setPrimaryClip(clip);
                    break;
            }
            // Returning false leaves the click unconsumed.
            return false;
        }

        /**
         * Looks up every row view once. Holders are reused across messages, so everything that
         * depends on the message is set in bindMessage.
         */
        public MessageListHolder(View itemView) {
            super(itemView);
            mMessageFrame = (RelativeLayout)itemView.findViewById(R.id.message_frame);
            mMessageBodyCoverFrame = (RelativeLayout) itemView.findViewById(R.id.message_body_cover_frame);
            mAvatarListItemImageView = (CircleImageView)itemView.findViewById(R.id.list_item_avatar_image_view);
            // The row avatar opens the profile of the other participant, who is the only user
            // whose avatar rows display.
            mAvatarListItemImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });
            mServiceDeskImageView = (ImageView) itemView.findViewById(R.id.list_item_service_desk_image_view);
            // The service desk icon explains itself with a tooltip that hides on its own.
            mServiceDeskImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleTooltipUtils.showAutoHide(R.string.service_question_hint, v, getContext(), null);
                }
            });
            mMessageBodyFrame = (RelativeLayout)itemView.findViewById(R.id.message_body_frame);
            mMessageTextView = (TextView)itemView.findViewById(R.id.list_item_message_text_view);
            // Selectable text lets the user copy part of a message without opening the menu.
            mMessageTextView.setTextIsSelectable(true);
            mTimeStampTextView = (TextView)itemView.findViewById(R.id.list_item_timestamp_text_view);
            mNewMessageImageView = (ImageView)itemView.findViewById(R.id.list_item_new_message_image_view);

            menu_button = (ImageButton)itemView.findViewById(R.id.menu_button);
            // The listener is installed while mMessage is still null; it reads mMessage only when
            // the button is tapped, after bindMessage has set it.
            updateContextMenu();

            translate_divider_frame = (ViewGroup)itemView.findViewById(R.id.translate_divider_frame);
            translate_frame = (ViewGroup)itemView.findViewById(R.id.translate_frame);
            // Hidden until bindMessage finds a translation.
            translate_frame.setVisibility(View.GONE);
            translate_title_text_view = (TextView)itemView.findViewById(R.id.translate_title_text_view);
            translate_text_view = (TextView)itemView.findViewById(R.id.translate_text_view);
            translate_text_view.setOnCreateContextMenuListener(ControlsHelperUI.createContextMenuListener(translate_text_view, getContext()));
            translate_yandex_text_view = (TextView) itemView.findViewById(R.id.translate_yandex_text_view);
            // The link movement method makes links in that text view clickable.
            translate_yandex_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Builds the row's overflow menu on each tap, so which items are visible follows the
         * message and translation state at that moment.
         */
        private void updateContextMenu() {

            if (Utils.isNull(menu_button))
                return;

            menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A MenuBuilder shown through MenuPopupHelper is used so that item icons can
                    // be forced visible.
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater menuInflater = new MenuInflater(getContext());
                    menuInflater.inflate(R.menu.menu_common, menuBuilder);
                    for (MenuItem item : menuBuilder.getVisibleItems()) {
                        switch (item.getItemId()) {
                            case R.id.menu_edit_item:
                                item.setVisible(false);
                                break;
                            case R.id.menu_remove_item:
                                // Deleting is offered only for the current user's own messages.
                                item.setVisible(isMessageOfCurrentUser(mMessage));
                                break;
                            case R.id.menu_copy_item:
                                // Copying needs message text that is not blank.
                                item.setVisible(!StringUtils.isNullOrBlank(mMessage.getMessage()));
                                break;
                            // Translate appears whenever the message has text, even when both
                            // languages match. Its title shows the emoji for the message language
                            // and the emoji for the app language.
                            case R.id.menu_translate_item:
                                item.setVisible(false);
                                if (isMessageExists()) {
                                    item.setVisible(true);
                                    item.setTitle(getString(R.string.menu_action_translate, StringUtils.getEmojiByLanguage(TrackUtils.getMessageLanguage(mMessage, getContext())), StringUtils.getEmojiByLanguage(LocaleHelper.getCurrentLanguage(getContext()))));
                                }
                                break;
                            // Copying or removing a translation needs a stored translation whose
                            // text is not blank.
                            case R.id.menu_copy_translation_item:
                            case R.id.menu_remove_translation_item:
                                item.setVisible(isMessageTranslated());
                                break;
                        }
                    }
                    MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, v);
                    menuHelper.setForceShowIcon(true);

                    // Every action returns false, so the selection is left unconsumed.
                    MenuBuilder.Callback menuCallBack = new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit_item:
                                    break;
                                case R.id.menu_remove_item:
                                    removeMessage();
                                    break;
                                case R.id.menu_copy_item:
                                    if (Utils.isNull(mMessage)) {
                                        break;
                                    }
                                    ClipboardUtils.copy(mMessage.getMessage(), getContext());
                                    break;
                                case R.id.menu_translate_item:
                                    translate();
                                    break;
                                case R.id.menu_copy_translation_item:
                                    // Checked again at selection time, so a missing or blank
                                    // translation copies nothing.
                                    if (Utils.isNull(mMessage) || Utils.isNull(mMessage.getMessageTranslated()) || StringUtils.isNullOrBlank(mMessage.getMessageTranslated().getText())) {
                                        break;
                                    }
                                    ClipboardUtils.copy(mMessage.getMessageTranslated().getText(), getContext());
                                    break;
                                case R.id.menu_remove_translation_item:
                                    // Passing null clears the stored translation and redraws this
                                    // row without it.
                                    updateTranslation(null);
                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {

                        }
                    };
                    menuBuilder.setCallback(menuCallBack);

                    menuHelper.show();
                }
            });
        }

        /**
         * True when a message is bound and its text is not blank; this gates the translate item.
         */
        private boolean isMessageExists() {
            return !Utils.isNull(mMessage) && !StringUtils.isNullOrBlank(mMessage.getMessage());
        }
        /**
         * Like isMessageExists, but also false when the app language equals the language
         * TrackUtils reports for the message. Example: with matching languages, even non-blank
         * text gives false.
         */
        private boolean isMessageTranslatable() {
            return !Utils.isNull(mMessage) && !StringUtils.isNullOrBlank(mMessage.getMessage())
                    && !LocaleHelper.getCurrentLanguage(getContext()).equals(TrackUtils.getMessageLanguage(mMessage, getContext()));
        }
        /**
         * True only for a stored translation whose text is not blank; a Translation with blank
         * text counts as not translated.
         */
        private boolean isMessageTranslated() {
            return !Utils.isNull(mMessage) && !Utils.isNull(mMessage.getMessageTranslated()) && !StringUtils.isNullOrBlank(mMessage.getMessageTranslated().getText());
        }
        /**
         * Asks for confirmation first; the cancel button only closes the dialog.
         */
        private void removeMessage() {
            if (Utils.isNull(getContext())) {
                return;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setCancelable(true);
            alertDialog.setTitle(R.string.remove_message_confirm_title);
            alertDialog.setMessage(getResources().getString(R.string.remove_message_confirm_message));
            alertDialog.setPositiveButton(R.string.remove_confirm_button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The message is captured when OK is pressed, because the row may be
                            // rebound to another message before the delete task finishes.
                            final Message message = mMessage;
                            DeleteMessageTask deleteMessageTask = new DeleteMessageTask(message, getContext(), new OnTaskMessagesFinished() {
                                @Override
                                public void onTaskCompleted(List<Message> object) {
                                    // The local row is deleted only after the server delete
                                    // succeeds; on failure the database and the list stay
                                    // unchanged.
                                    MessageDbHelper.get(getContext()).delete(message);
                                    getAvailableActivity(new ActivityEnabledListener() {
                                        @Override
                                        public void onActivityEnabled(FragmentActivity activity) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Finds the row with indexOf in the adapter's list
                                                    // rather than by this holder's position, and skips
                                                    // the removal when the message is already gone
                                                    // (index -1).
                                                    int position = mAdapter.mMessages.indexOf(message);
                                                    if (position != -1) {
                                                        mAdapter.removeAt(position);
                                                    }

                                                }
                                            });
                                        }
                                    });
                                    setActivityResultOK();
                                }

                                @Override
                                public void onTaskFailed(final String errorDescription) {
                                    getAvailableActivity(new ActivityEnabledListener() {
                                        @Override
                                        public void onActivityEnabled(FragmentActivity activity) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The error box is shown from the UI thread with a
                                                    // fixed title.
                                                    MessageUtils.showMessageBox("Error", errorDescription, getContext());
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            deleteMessageTask.executeAsync();
                        }
                    });
            alertDialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }

        /**
         * Translates the bound message from its own language into the app's current language; no
         * request is made for a missing or blank message.
         */
        private void translate() {
            if (Utils.isNull(mMessage) || StringUtils.isNullOrBlank(mMessage.getMessage())) {
                return;
            }

            // Captured so that the result lands on the message that was translated, even if the
            // row shows another message by then.
            final Message message = mMessage;
            String languageFrom = TrackUtils.getMessageLanguage(mMessage, getContext());
            String languageTo = LocaleHelper.getCurrentLanguage(getContext());

            TranslateUtils.translate(mMessage.getMessage(), languageFrom, languageTo, getContext(), new OnTranslateCompleted() {
                @Override
                public void onTaskCompleted(Translation translation) {
                    // The result is applied from the UI thread, and updateTranslation then
                    // schedules its own redraw on the UI thread.
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity mActivity) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTranslation(message, translation);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onTaskFailed(String errorDescription) {
                    if (Utils.isNull(getContext())) {
                        return;
                    }
                    // Failures are reported like send errors, with the no-connection text when
                    // offline; nothing is shown without a context.
                    ErrorNotification.get(getContext())
                            .notify(
                                    !ConnectivityStatus.isConnected(getContext()) ?
                                            getContext().getResources().getString(R.string.no_connection) :
                                            errorDescription
                            );
                }
            });
        }
        /**
         * Stores the translation on the given message, persists it, and redraws the row where that
         * message now sits. The position comes from indexOf in the adapter's list, and updateAt
         * ignores -1 when the message has since been removed.
         */
        private void updateTranslation(final Message message, Translation translation)
        {
            if (Utils.isNull(message) || Utils.isNull(getContext())) {
                return;
            }
            message.setMessageTranslated(translation);
            MessageDbHelper.get(getContext()).updateSilent(message);
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity mActivity) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMessageListAdapter.updateAt(mMessageListAdapter.mMessages.indexOf(message), message);
                        }
                    });
                }
            });
        }
        /**
         * Works like the method above but on the currently bound message, redrawing by this
         * holder's adapter position; a null translation removes the stored one.
         */
        private void updateTranslation(Translation translation)
        {
            if (Utils.isNull(mMessage) || Utils.isNull(getContext())) {
                return;
            }
            mMessage.setMessageTranslated(translation);
            MessageDbHelper.get(getContext()).updateSilent(mMessage);
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity mActivity) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getAdapterPosition returns -1 for a row that is no longer in the
                            // adapter, and updateAt ignores that value.
                            mMessageListAdapter.updateAt(getAdapterPosition(), mMessage);

                        }
                    });
                }
            });
        }

        /**
         * Returns false when no user is signed in; otherwise it compares the author's UUID with
         * the current user's UUID.
         */
        private boolean isMessageOfCurrentUser(Message message) {
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            return !Utils.isNull(currentUser) && message.getFromUser().getUUID().equals(currentUser.getUUID());
        }

        /**
         * Aligns a view to the end edge for the user's own messages and to the start edge for
         * others. Both rules are removed first because holders are reused, and a recycled row
         * would otherwise keep the old alignment as well. The params object is changed in place
         * and returned, and null passes through unchanged.
         */
        private RelativeLayout.LayoutParams modifyLayoutParams(RelativeLayout.LayoutParams params) {
            if (Utils.isNull(params))
                return null;

            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(!isMessageOfCurrentUser(mMessage) ?
                    RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_END);
            return params;
        }

        /**
         * Builds the header text. Messages from other users start with the author's full name and
         * a space, while own messages start directly with date and time. The date comes from
         * DateUtils.coalesce of the message timestamp and the server creation timestamp, and the
         * time part is formatted in the message's time zone.
         */
        private String getSenderText(Message message) {
            return
                    (!isMessageOfCurrentUser(message) ?
                            message.getFromUser().getFullName() + " " : StringUtils.EMPTY_STRING) +
                            String.format(
                                    "%s %s",
                                    DateUtils.getShortDateFormatted(DateUtils.coalesce(message.getTimeStamp(), new Date(message.getCreatedServerTimeStamp()))),
                                    DateUtils.getShortTimeFormatted(DateUtils.coalesce(message.getTimeStamp(), new Date(message.getCreatedServerTimeStamp())), message.getTimeZone()))
                    ;
        }

        /**
         * Fills the row for one message and decides which parts repeat the row above. The previous
         * message is looked up in the fragment's mMessages, the same list the adapter holds, so
         * removing through the adapter must be followed by rebinding the rows after it.
         */
        public void bindMessage(Message message, MessageListAdapter messageListAdapter) {
            mMessage = message;
            mMessageListAdapter = messageListAdapter;
            final boolean isMessageOfCurrentUser = isMessageOfCurrentUser(mMessage);

            // The stored text is treated as HTML, and the link movement method makes its links
            // clickable.
            Spanned formattedMessage = StringUtils.fromHtml(mMessage.getMessage());
            mMessageTextView.setText(formattedMessage);
            mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The service desk icon shows only for messages whose service desk flag is 1;
            // bringToFront keeps it drawn above overlapping siblings.
            mServiceDeskImageView.setVisibility(mMessage.getServiceDesk().equals(1) ? View.VISIBLE : View.GONE);
            mServiceDeskImageView.bringToFront();

            // Own messages sit at the end edge and other users' messages at the start edge, for
            // both the bubble and the header.
            mMessageBodyCoverFrame.setLayoutParams(modifyLayoutParams((RelativeLayout.LayoutParams) mMessageBodyCoverFrame.getLayoutParams()));
            mTimeStampTextView.setLayoutParams(modifyLayoutParams((RelativeLayout.LayoutParams) mTimeStampTextView.getLayoutParams()));

            // The unread marker shows only on the other user's messages with new equal to 1; own
            // messages never show it.
            mNewMessageImageView.setVisibility(!isMessageOfCurrentUser && mMessage.getNew().equals(1) ?
                    View.VISIBLE : View.GONE);

            // The background is checked in this order: own message, then unread message from the
            // other user, then read message from the other user.
            mMessageBodyFrame.setBackgroundResource(isMessageOfCurrentUser ? R.drawable.message_current_user_border :
                    mMessage.getNew().equals(1) ? R.drawable.message_new_border : R.drawable.message_border);

            String senderText = getSenderText(mMessage);

            // Sender line and avatar are shown only when they differ from the previous message
            String previousSenderText = StringUtils.EMPTY_STRING;
            User previousUser = null;
            // An index of 0 or below leaves no previous message, so the header is shown and the
            // avatar rule treats the row as the start of a run. Example: rows 0 and 1 are from the
            // same user with identical header text, so row 1 hides its header; if the formatted
            // time differs, the header shows.
            int index = ListUtils.getIndex(mMessages, message);
            if (index > 0) {
                Message previousMessage = mMessages.get(index-1);
                previousSenderText = getSenderText(previousMessage);
                previousUser = previousMessage.getFromUser();
            }
            if (!senderText.equals(previousSenderText)) {
                mTimeStampTextView.setVisibility(View.VISIBLE);
                mTimeStampTextView.setText(senderText);
            } else {
                mTimeStampTextView.setVisibility(View.GONE);
            }
            // Reset because holders are reused. The avatar shows only on another user's message
            // that starts a run, meaning the first row or a row after a message by someone else,
            // and it always shows mContragentUser's avatar.
            mAvatarListItemImageView.setVisibility(View.GONE);
            if (!isMessageOfCurrentUser) {
                if (Utils.isNull(previousUser) || !previousUser.getUUID().equals(mMessage.getFromUser().getUUID())) {
                    mAvatarListItemImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(mContragentUser, getContext()));
                    mAvatarListItemImageView.setVisibility(View.VISIBLE);
                }
            }

            // Both translation views are reset on each bind so that a recycled row never shows
            // another message's translation.
            translate_divider_frame.setVisibility(View.GONE);
            translate_frame.setVisibility(View.GONE);
            if (!Utils.isNull(mMessage) && !Utils.isNull(mMessage.getMessageTranslated())) {
                translate_divider_frame.setVisibility(View.VISIBLE);
                translate_frame.setVisibility(View.VISIBLE);
                translate_text_view.setText(mMessage.getMessageTranslated().getText());
                translate_title_text_view.setText(getString(R.string.translate_action_title, StringUtils.getEmojiByLanguage(mMessage.getMessageTranslated().getLanguageFrom()), StringUtils.getEmojiByLanguage(mMessage.getMessageTranslated().getLanguageTo())));
            }

            // Installs the menu listener again; the listener still reads mMessage when tapped.
            updateContextMenu();
        }
    }

    /**
     * An adapter over a list that it does not copy. setMessages swaps the reference without
     * notifying, so callers follow it with notifyDataSetChanged.
     */
    private class MessageListAdapter
            extends RecyclerView.Adapter<MessageListHolder> {

        private List<Message> mMessages;

        public MessageListAdapter(List<Message> messages) {
            mMessages = messages;
        }

        @Override
        public MessageListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(
                    R.layout.list_item_message, parent, false);
            return new MessageListHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageListHolder holder, int position) {
            // Each bind passes this adapter so the row's later actions can update or remove items
            // through it.
            Message message = mMessages.get(position);
            holder.bindMessage(message, this);
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }

        public void setMessages(List<Message> messages) {
            mMessages = messages;
        }

        /**
         * Removes a row and marks the rows from that position onward as changed, so the following
         * rows rebind and recompute their header and avatar against their new predecessor.
         * Example: removing position 2 of 5 rows leaves 4, and the rows from position 2 onward
         * rebind.
         */
        public void removeAt(int position) {
            mMessages.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mMessages.size());
        }

        /**
         * Replaces the message at a position and rebinds only that row; -1 means the message was
         * not found, and nothing happens.
         */
        public void updateAt(int position, Message message) {
            if (position == -1) {
                return;
            }
            mMessages.set(position, message);
            notifyItemRangeChanged(position, 1);
        }
    }
}
