/*
 * Shows one user's profile, chosen by a UUID in the fragment arguments, and lets the signed-in
 * user edit their own name fields and pick and authorize a photo cloud. reloadUser reads the user
 * from the local database into mUser, and the update methods then repaint the views from that
 * field, so each refresh path reloads first and repaints after. When the user is not stored
 * locally, the first view creation or a swipe refresh fetches it through UserHelper and repaints
 * when that finishes. Results from the avatar dialog, the cloud type picker and the authorization
 * flows arrive in onActivityResult, which writes tokens to the current user, saves and uploads it,
 * and repaints. Menu items and buttons depend on whether the profile is the viewer's own, a
 * friend's or another user's.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.activity.ChangePasswordActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrRunAuthHelper;
import valnovex.phototracker.googlephotos.GooglePhotosAuthTokenTask;
import valnovex.phototracker.googlephotos.GooglePhotosRunAuthHelper;
import valnovex.phototracker.mailru.MailRURunAuthHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.others.GooglePhotosDialogHelper;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.others.UserHelperUI;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKRunAuth;

/**
 * The many callbacks passed to getAvailableActivity receive a FragmentActivity, and most of those
 * that touch views post their work through runOnUiThread before changing anything on screen.
 */
public class UserInfoFragment extends BaseFragment {

    /**
     * View references are assigned only in onCreateView, so the update methods that touch them
     * directly must not run before the view has been created.
     */
    private CircleImageView avatar_image_view;
    private ImageView google_image_view;
    private ImageView has_flickr_image_view;
    private ImageView has_vk_image_view;
    private ImageView has_google_photos_image_view;
    private ImageView has_mailru_image_view;
    private TextView full_name_text;
    private ImageButton full_name_edit_button;
    private ImageButton private_messages_button;
    private TextView name_text;
    private ImageButton name_edit_button;
    private ImageButton password_edit_button;
    private TextView email_text;
    private TextView create_time_stamp_text;
    private TextView password_text;
    private TextView cloud_configured_textview;
    private TextView cloud_not_configured_textview;
    private ViewGroup scroll_sub_frame;
    private ViewGroup user_not_found_frame;
    private TextView title_text_view;
    private TextView private_messages_counter_text_view;
    private RelativeLayout name_frame;
    private RelativeLayout email_frame;
    private RelativeLayout create_time_stamp_frame;
    private RelativeLayout create_time_stamp_stub_frame;
    private ViewGroup google_photos_additional_info_frame;
    private TextView google_photos_additional_info_link_text_view;
    private RelativeLayout password_frame;
    private SwipeRefreshLayout swipe_refresh_layout;

    private ViewGroup photo_cloud_frame;

    private ViewGroup photo_cloud_change_frame;
    private ImageView select_photo_cloud_button;
    private TextView select_photo_cloud_title;

    private ViewGroup photo_cloud_settings_frame;

    private TextView distance_metrics_text;
    private ViewGroup total_count_frame;
    private TextView total_count_text;
    private ViewGroup total_distance_frame;
    private TextView total_distance_text;

    private TextView total_likes_text;
    private TextView total_photo_likes_text;

    private TextView walk_count_text;
    private TextView walk_distance_text;
    private TextView walk_likes_text;
    private TextView walk_photo_likes_text;

    private TextView run_count_text;
    private TextView run_distance_text;
    private TextView run_likes_text;
    private TextView run_photo_likes_text;

    private TextView bike_count_text;
    private TextView bike_distance_text;
    private TextView bike_likes_text;
    private TextView bike_photo_likes_text;

    private TextView ski_count_text;
    private TextView ski_distance_text;
    private TextView ski_likes_text;
    private TextView ski_photo_likes_text;

    private TextView car_count_text;
    private TextView car_distance_text;
    private TextView car_likes_text;
    private TextView car_photo_likes_text;

    private TextView train_count_text;
    private TextView train_distance_text;
    private TextView train_likes_text;
    private TextView train_photo_likes_text;

    private TextView other_count_text;
    private TextView other_distance_text;
    private TextView other_likes_text;
    private TextView other_photo_likes_text;

    /**
     * Kept after the avatar is tapped so that onActivityResult can forward an avatar upload result
     * to the same dialog instance; it stays null until the first tap.
     */
    private AvatarLargeDialogFragment mAvatarLargeDialogFragment;

    /**
     * Assigned in onCreateOptionsMenu, which may run after onCreateView has already called
     * updateControlsUI, so that method runs again once the menu exists.
     */
    private MenuItem menu_share_user_item;
    private MenuItem menu_logoff_user_item;
    private MenuItem menu_add_friend;
    private MenuItem menu_report_user_item;
    private MenuItem menu_delete_current_user;
    private MenuItem menu_delete_friend;

    /**
     * The profile on screen, replaced on each reloadUser call; it is null when the argument UUID
     * has no row in the local user table, and every helper that reads it checks for that first.
     */
    private User mUser;

    /**
     * Argument key under which newInstance stores the profile UUID and getArgumentUserUUID reads
     * it back.
     */
    public final static String EXTRA_USER_UUID = "UserInfoFragment.userUUID";
    /**
     * Result extra key derived from the argument key, giving "UserInfoFragment.userUUID.toRemove";
     * the deleted account's UUID is returned under it when the current user removes their account.
     */
    public final static String EXTRA_USER_UUID_TO_REMOVE = EXTRA_USER_UUID + ".toRemove";
    /**
     * Request codes given to the avatar dialog and the cloud type picker through
     * setTargetFragment, so that onActivityResult can tell their results apart from the other
     * request codes it checks.
     */
    private final static int REQUEST_CODE_AVATAR_CHANGE = 1;
    private final static int REQUEST_PHOTO_CLOUD_TYPE = 2;

    private User getUser() {
        return mUser;
    }
    private void setUser(User user) {
        mUser = user;
    }

    /**
     * Stores the UUID in the arguments Bundle rather than a field, because Android keeps fragment
     * arguments when it recreates the fragment, so reloadUser can find the same user again.
     */
    public static UserInfoFragment newInstance(UUID userId) {
        Bundle args = new Bundle();
        UserInfoFragment fragment = new UserInfoFragment();
        args.putSerializable(EXTRA_USER_UUID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only when both the shown user and the signed-in user exist and their UUIDs are equal;
     * if either is null it returns false, so nobody who is signed out sees the own-profile
     * controls.
     */
    private boolean isCurrentUserMode() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if (Utils.isNull(getUser()) || Utils.isNull(currentUser))
            return false;
        return getUser().getUUID().equals(currentUser.getUUID());
    }
    /**
     * A non-blank Google id marks the account as linked; onCreateView uses this to hide the email
     * and password rows for such accounts.
     */
    private boolean isUserGoogleAccount() {
        if (Utils.isNull(getUser()))
            return false;
        return !StringUtils.isNullOrBlank(getUser().getGoogleId());
    }
    /**
     * Reads the friend list from the local database on every call, sorted by timestamp, and tests
     * whether mUser is in it with User.isExist; updateControlsUI calls this up to three times per
     * pass.
     */
    private boolean isUserIsFriendOfCurrentUser() {
        CurrentUser.get(getContext()).getCurrentUser();
        List<User> users = FriendDbHelper.get(getContext()).getFriendUsers(true, Settings.SortModes.SORT_TIMESTAMP);
        return User.isExist(users, mUser);
    }
    /**
     * Sets the visibility of the menu items and the messages button from the loaded user. For an
     * active stranger, share, add friend and report are shown, while logoff, account deletion,
     * delete friend and the messages button are hidden; on the viewer's own profile only share,
     * logoff and account deletion remain.
     */
    private void updateControlsUI() {
        UIUtils.setVisibility(menu_share_user_item, !Utils.isNull(getUser()));
        UIUtils.setVisibility(menu_logoff_user_item, !Utils.isNull(getUser()) && isCurrentUserMode());
        UIUtils.setVisibility(menu_delete_current_user, !Utils.isNull(getUser()) && isCurrentUserMode());
        // Add friend also needs getActive() to be non-null and equal to 1, so a user whose active
        // flag is missing or any other value cannot be sent a request from here.
        UIUtils.setVisibility(menu_add_friend, !Utils.isNull(getUser()) && !isCurrentUserMode() && !isUserIsFriendOfCurrentUser() && !Utils.isNull(getUser().getActive()) && getUser().getActive().equals(1));
        UIUtils.setVisibility(menu_delete_friend, !Utils.isNull(getUser()) && !isCurrentUserMode() && isUserIsFriendOfCurrentUser());
        UIUtils.setVisibility(private_messages_button, !Utils.isNull(getUser()) && !isCurrentUserMode() && isUserIsFriendOfCurrentUser());
        UIUtils.setVisibility(menu_report_user_item, !Utils.isNull(getUser()) && !isCurrentUserMode());
    }

    /**
     * Repaints the photo cloud section, which is visible only on the viewer's own profile. Both
     * status labels are hidden first so that each branch of the switch below ends with at most one
     * of them showing, and with neither when no user is loaded.
     */
    private void updatePhotoCloudTypeControlsUI() {
        photo_cloud_frame.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        select_photo_cloud_button.setImageResource(UserHelperUI.getPhotoCloudTypeImage(getUser()));
        select_photo_cloud_title.setText(UserHelperUI.getPhotoCloudTypeTitleResId(getUser()));
        cloud_configured_textview.setVisibility(View.GONE);
        cloud_not_configured_textview.setVisibility(View.GONE);
        if (Utils.isNull(getUser())) return;
        // Each service badge shows only when its access flag is Boolean true; a null flag is
        // treated like false and hides the badge.
        has_flickr_image_view.setVisibility(!Utils.isNull(getUser().getHasFlickrAccess()) && getUser().getHasFlickrAccess() ? View.VISIBLE : View.GONE);
        has_vk_image_view.setVisibility(!Utils.isNull(getUser().getHasVKAccess()) && getUser().getHasVKAccess() ? View.VISIBLE : View.GONE);
        has_google_photos_image_view.setVisibility(!Utils.isNull(getUser().getHasGooglePhotosAccess()) && getUser().getHasGooglePhotosAccess() ? View.VISIBLE : View.GONE);
        has_mailru_image_view.setVisibility(!Utils.isNull(getUser().getHasMailRUAccess()) && getUser().getHasMailRUAccess() ? View.VISIBLE : View.GONE);
        google_photos_additional_info_frame.setVisibility(View.GONE);
        // NONE always shows the not-configured label; the other four types show configured only
        // when their stored token is non-blank, so FLICKR with a blank access token shows not
        // configured. GOOGLE_PHOTOS also reveals the extra information frame, which was hidden
        // just above for the other types.
        switch (getUser().getPhotoCloudType()) {
            case NONE:
                cloud_not_configured_textview.setVisibility(View.VISIBLE);
                break;
            case FLICKR:
                updatePhotoCloudTypeTextViewUI(!StringUtils.isNullOrBlank(getUser().getFlickrAccessToken()));
                break;
            case MAIL_RU:
                updatePhotoCloudTypeTextViewUI(!StringUtils.isNullOrBlank(getUser().getMailRURefreshToken()));
                break;
            case VK:
                updatePhotoCloudTypeTextViewUI(!StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(getUser())));
                break;
            case GOOGLE_PHOTOS:
                updatePhotoCloudTypeTextViewUI( !StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(getUser())) );
                google_photos_additional_info_frame.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows exactly one of the two status labels: configured when the flag is true, otherwise not
     * configured.
     */
    private void updatePhotoCloudTypeTextViewUI(boolean isConfigured) {
        cloud_configured_textview.setVisibility( isConfigured ? View.VISIBLE : View.GONE);
        cloud_not_configured_textview.setVisibility( isConfigured ? View.GONE : View.VISIBLE);
    }

    /**
     * Counts unread messages from the shown user in the local message table and shows the badge
     * only for a count above zero, so zero or a negative count hides it whatever text was set.
     */
    private void updatePrivateMessagesCounterUI() {
        long newMessagesCount = MessageDbHelper.get(getContext()).getNewMessagesCount(mUser, 0L);
        private_messages_counter_text_view.setText(getBadgeHolderString(newMessagesCount));
        private_messages_counter_text_view.setVisibility(newMessagesCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A count of 3 gives " +3 " with a space padded on each side; a count of 0 gives
     * StringUtils.EMPTY_STRING.
     */
    private String getBadgeHolderString(long count) {
        return (count == 0) ? StringUtils.EMPTY_STRING : " +" + String.valueOf(count) + " ";
    }

    /**
     * The order matters: the user is loaded before the title and the visibility choices that read
     * it, and each update call runs only after the views it touches have been bound.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Without this the fragment would not take part in the options menu, so
        // onCreateOptionsMenu and onOptionsItemSelected would never be called.
        setHasOptionsMenu(true);
        final View view = layoutInflater.inflate(R.layout.fragment_user_info, parent, false);
        resetTitleAndAddBackButton(view, R.id.top_toolbar);
        // Must come before the title and the visibility decisions below, which all read getUser().
        reloadUser();
        swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        // A pull gesture fetches the user again from the backend through startRefreshing.
        swipe_refresh_layout.setOnRefreshListener(this::startRefreshing);
        scroll_sub_frame = view.findViewById(R.id.scroll_sub_frame);
        user_not_found_frame = view.findViewById(R.id.user_not_found_frame);
        title_text_view = view.findViewById(R.id.title_text_view);
        // With no local user yet, the generic profile title is shown; startRefreshing does not
        // reset the title after a later fetch.
        title_text_view.setText(Utils.isNull(getUser()) ? getString(R.string.user_info_title) : StringUtils.coalesce(getUser().getFullName(), getUser().getName()));
        private_messages_button = view.findViewById(R.id.private_messages_button);
        // The click handler checks own mode and friendship again on its own, so a stale visible
        // button cannot open a conversation with someone who is no longer a friend.
        private_messages_button.setOnClickListener((View clickedView) -> {
            if (isCurrentUserMode() || !isUserIsFriendOfCurrentUser())
                return;
            Intent messageListActivityIntent = MessageListActivity.newIntent(mUser.getUUID(), getContext());
            startActivity(messageListActivityIntent);
        });

        private_messages_counter_text_view = view.findViewById(R.id.private_messages_counter_text_view);
        // Needs private_messages_button, bound just above; the menu items may not exist yet at
        // this point and are set again when onCreateOptionsMenu runs.
        updateControlsUI();
        updatePrivateMessagesCounterUI();
        avatar_image_view = view.findViewById(R.id.avatar_image_view);
        // Opens the large avatar dialog with this fragment as target and
        // REQUEST_CODE_AVATAR_CHANGE, so an OK result from it lands in onActivityResult and
        // repaints the avatar; the instance is kept for forwarding upload results.
        avatar_image_view.setOnClickListener((View clickedView) -> {
            if (Utils.isNull(getUser()))
                return;
            mAvatarLargeDialogFragment = AvatarLargeDialogFragment.newInstance(getUser().getUUID());
            mAvatarLargeDialogFragment.setTargetFragment(UserInfoFragment.this, REQUEST_CODE_AVATAR_CHANGE);
            mAvatarLargeDialogFragment.show(getParentFragmentManager(), "AvatarLarge");
        });

        // Tapping the Google mark or any service badge only shows a long toast explaining that
        // mark; none of them changes anything.
        google_image_view = view.findViewById(R.id.google_image_view);
        google_image_view.setOnClickListener((View clickedView) -> {
            ToastUtils.showToastLong(R.string.google_account_hint, getContext());
        });
        has_flickr_image_view = view.findViewById(R.id.has_flickr_image_view);
        has_flickr_image_view.setOnClickListener((View clickedView) -> {
            ToastUtils.showToastLong(R.string.flickr_hint, getContext());
        });
        has_vk_image_view = view.findViewById(R.id.has_vk_image_view);
        has_vk_image_view.setOnClickListener((View clickedView) -> {
            ToastUtils.showToastLong(R.string.vk_hint, getContext());
        });
        has_google_photos_image_view = view.findViewById(R.id.has_google_photos_image_view);
        has_google_photos_image_view.setOnClickListener((View clickedView) -> {
            ToastUtils.showToastLong(R.string.google_photos_hint, getContext());
        });
        has_mailru_image_view = view.findViewById(R.id.has_mailru_image_view);
        has_mailru_image_view.setOnClickListener((View clickedView) -> {
            ToastUtils.showToastLong(R.string.mailru_hint, getContext());
        });

        // The login name row appears only on the viewer's own profile; both the text and the
        // button go to inputValue, which also refuses to run outside own mode.
        name_frame = view.findViewById(R.id.name_frame);
        name_frame.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        name_text = view.findViewById(R.id.name_text);
        name_text.setOnClickListener((View clickedView) -> inputValue(ChangeTypes.LOGIN_NAME));
        name_edit_button = view.findViewById(R.id.name_edit_button);
        name_edit_button.setOnClickListener((View clickedView) -> inputValue(ChangeTypes.LOGIN_NAME));
        email_frame = view.findViewById(R.id.email_frame);
        // The email row is shown only for the viewer's own profile when it is not Google-linked;
        // tapping it only explains that the email cannot be changed.
        email_frame.setVisibility(isCurrentUserMode() && !isUserGoogleAccount() ? View.VISIBLE : View.GONE);
        email_text = view.findViewById(R.id.email_text);
        email_text.setOnClickListener((View clickedView) -> Toast.makeText(getContext(), R.string.cant_change_email, Toast.LENGTH_LONG).show());
        create_time_stamp_frame = view.findViewById(R.id.create_time_stamp_frame);
        create_time_stamp_stub_frame = view.findViewById(R.id.create_time_stamp_stub_frame);
        // Only the stub frame's visibility is set here; create_time_stamp_frame itself keeps its
        // layout visibility.
        create_time_stamp_stub_frame.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        create_time_stamp_text = view.findViewById(R.id.create_time_stamp_text);
        create_time_stamp_text.setOnClickListener((View clickedView) -> Toast.makeText(getContext(), R.string.create_time_stamp_hint, Toast.LENGTH_LONG).show());
        full_name_text = view.findViewById(R.id.full_name_text);
        // Full name text is selectable only on other users' profiles, where tapping does nothing
        // because inputValue returns early, so copying is offered only where tapping does not open
        // the editor.
        full_name_text.setTextIsSelectable(!Utils.isNull(getUser()) && !isCurrentUserMode());
        full_name_text.setOnClickListener((View clickedView) -> inputValue(ChangeTypes.FULL_NAME));
        full_name_edit_button = view.findViewById(R.id.full_name_edit_button);
        full_name_edit_button.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        full_name_edit_button.setOnClickListener((View clickedView) -> inputValue(ChangeTypes.FULL_NAME));
        password_frame = view.findViewById(R.id.password_frame);
        // Hidden on other users' profiles and on Google-linked accounts; otherwise both the text
        // and the edit button open the password change screen.
        password_frame.setVisibility(!isCurrentUserMode() || isUserGoogleAccount() ? View.GONE : View.VISIBLE);
        password_text = view.findViewById(R.id.password_text);
        password_text.setOnClickListener((View clickedView) -> {
            Intent changePasswordActivityIntent = ChangePasswordActivity.newIntent(getContext());
            startActivity(changePasswordActivityIntent);
        });
        password_edit_button = view.findViewById(R.id.password_edit_button);
        password_edit_button.setOnClickListener((View clickedView) -> {
            Intent changePasswordActivityIntent = ChangePasswordActivity.newIntent(getContext());
            startActivity(changePasswordActivityIntent);
        });

        photo_cloud_frame = view.findViewById(R.id.photo_cloud_frame);
        photo_cloud_change_frame = view.findViewById(R.id.photo_cloud_change_frame);
        // The change frame opens the cloud type picker, while the settings frame below runs
        // authorization for the type already chosen; both do nothing until a user is loaded.
        photo_cloud_change_frame.setOnClickListener((View clickedView) -> {
            if (Utils.isNull(getUser()))
                return;
            changePhotoCloudType();
        });
        select_photo_cloud_button = view.findViewById(R.id.select_photo_cloud_button);
        select_photo_cloud_title = view.findViewById(R.id.select_photo_cloud_title);

        photo_cloud_settings_frame = view.findViewById(R.id.photo_cloud_settings_frame);
        photo_cloud_settings_frame.setOnClickListener((View clickedView) -> {
            if (Utils.isNull(getUser()))
                return;
            configureCurrentPhotoCloud();
        });
        cloud_configured_textview = view.findViewById(R.id.cloud_configured_textview);
        cloud_not_configured_textview = view.findViewById(R.id.cloud_not_configured_textview);

        google_photos_additional_info_frame = view.findViewById(R.id.google_photos_additional_info_frame);

        google_photos_additional_info_link_text_view = view.findViewById(R.id.google_photos_additional_info_link_text_view);
        // LinkMovementMethod makes links inside the text clickable instead of plain styled text.
        google_photos_additional_info_link_text_view.setMovementMethod(LinkMovementMethod.getInstance());

        distance_metrics_text = view.findViewById(R.id.distance_metrics_text);
        total_count_frame = view.findViewById(R.id.total_count_frame);
        total_count_text = view.findViewById(R.id.total_count_text);
        total_distance_frame = view.findViewById(R.id.total_distance_frame);
        total_distance_text = view.findViewById(R.id.total_distance_text);

        total_likes_text = view.findViewById(R.id.total_likes_text);
        total_photo_likes_text = view.findViewById(R.id.total_photo_likes_text);

        walk_count_text = view.findViewById(R.id.walk_count_text);
        walk_distance_text = view.findViewById(R.id.walk_distance_text);
        walk_likes_text = view.findViewById(R.id.walk_likes_text);
        walk_photo_likes_text = view.findViewById(R.id.walk_photo_likes_text);

        run_count_text = view.findViewById(R.id.run_count_text);
        run_distance_text = view.findViewById(R.id.run_distance_text);
        run_likes_text = view.findViewById(R.id.run_likes_text);
        run_photo_likes_text = view.findViewById(R.id.run_photo_likes_text);

        bike_count_text = view.findViewById(R.id.bike_count_text);
        bike_distance_text = view.findViewById(R.id.bike_distance_text);
        bike_likes_text = view.findViewById(R.id.bike_likes_text);
        bike_photo_likes_text = view.findViewById(R.id.bike_photo_likes_text);

        ski_count_text = view.findViewById(R.id.ski_count_text);
        ski_distance_text = view.findViewById(R.id.ski_distance_text);
        ski_likes_text = view.findViewById(R.id.ski_likes_text);
        ski_photo_likes_text = view.findViewById(R.id.ski_photo_likes_text);

        car_count_text = view.findViewById(R.id.car_count_text);
        car_distance_text = view.findViewById(R.id.car_distance_text);
        car_likes_text = view.findViewById(R.id.car_likes_text);
        car_photo_likes_text = view.findViewById(R.id.car_photo_likes_text);

        train_count_text = view.findViewById(R.id.train_count_text);
        train_distance_text = view.findViewById(R.id.train_distance_text);
        train_likes_text = view.findViewById(R.id.train_likes_text);
        train_photo_likes_text = view.findViewById(R.id.train_photo_likes_text);

        other_count_text = view.findViewById(R.id.other_count_text);
        other_distance_text = view.findViewById(R.id.other_distance_text);
        other_likes_text = view.findViewById(R.id.other_likes_text);
        other_photo_likes_text = view.findViewById(R.id.other_photo_likes_text);

        // Tapping the track count or the total distance opens the shown user's track list.
        total_count_frame.setOnClickListener((View clickedView) -> showUserFeed());
        total_distance_frame.setOnClickListener((View clickedView) -> showUserFeed());
        // Paints either the profile or the not-found frame; when nothing is stored locally a
        // backend fetch starts at once, without waiting for a swipe.
        updateUserInfo();
        if (Utils.isNull(getUser()))
            startRefreshing();

        // Registers the login callbacks before any VK launch can happen from the settings frame.
        initVKAuth();

        return view;
    }

    /**
     * Turns the spinner on and asks UserHelper to fetch the user by the argument UUID. On success
     * it stops the spinner, reads the user again from the local database and repaints the details;
     * on failure it only stops the spinner and leaves the screen as it was.
     */
    private void startRefreshing() {
        setRefreshingOnUiThread (swipe_refresh_layout, true);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                UUID uuid = getArgumentUserUUID();
                if (Utils.isNull(uuid))
                    return;
                UserHelper.getUser(uuid, activity, new OnFriendOperationCompleted() {
                    @Override
                    public void onTaskCompleted() {
                        setRefreshingOnUiThread (swipe_refresh_layout, false);
                        reloadUser();
                        updateUserInfo();
                    }
                    @Override
                    public void onTaskFailed(String errorMessage) {
                        setRefreshingOnUiThread (swipe_refresh_layout, false);
                    }
                });
            }
        });
    }

    /**
     * Runs authorization for the cloud type already chosen, and NONE opens the type picker
     * instead. For FLICKR, MAIL_RU and VK, a stored token first raises a confirmation dialog,
     * because going on clears that token before the new authorization starts; with no token the
     * authorization starts at once. GOOGLE_PHOTOS leaves the confirmation to
     * GooglePhotosDialogHelper.
     */
    private void configureCurrentPhotoCloud() {
        switch (getUser().getPhotoCloudType()) {
            case NONE:
                changePhotoCloudType();
                break;
            case FLICKR:
                if (!StringUtils.isNullOrBlank(getUser().getFlickrAccessToken())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setIcon(R.mipmap.ic_flickr_round);
                    builder.setTitle(R.string.flickr_already_configured_title);
                    builder.setMessage(getResources().getString(R.string.flickr_already_configured_message));
                    builder.setPositiveButton(R.string.flickr_configure_button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clears the token and secret on the signed-in user, saves
                                    // locally and uploads before launching authorization, so if
                                    // the new flow is abandoned the account shows as not
                                    // configured, not as using the old token.
                                    User user = CurrentUser.get(getContext()).getCurrentUser();
                                    if (!Utils.isNull(user)) {
                                        user.setFlickrAccessToken(StringUtils.EMPTY_STRING);
                                        user.setFlickrAccessTokenSecret(StringUtils.EMPTY_STRING);
                                        UserDbHelper.get(getContext()).update(user);
                                        CurrentUser.get(getContext()).uploadCurrentUser();
                                        getAvailableActivity(new ActivityEnabledListener() {
                                            @Override
                                            public void onActivityEnabled(FragmentActivity activity) {
                                                FlickrRunAuthHelper.run(activity);
                                            }
                                        });
                                    }
                                }
                            });

                    // The cancel buttons do nothing in their handlers; the dialog closes and the
                    // stored token stays as it was.
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                } else {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            FlickrRunAuthHelper.run(activity);
                        }
                    });
                }
                break;
            case MAIL_RU:
                if (!StringUtils.isNullOrBlank(getUser().getMailRURefreshToken())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setIcon(R.mipmap.ic_mailru);
                    builder.setTitle(R.string.mailru_already_configured_title);
                    builder.setMessage(getResources().getString(R.string.mailru_already_configured_message));
                    builder.setPositiveButton(R.string.mailru_configure_button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Same sequence as the FLICKR branch: refresh token and uid
                                    // are blanked, saved, uploaded, then authorization runs, and
                                    // the new token arrives in onActivityResult.
                                    User user = CurrentUser.get(getContext()).getCurrentUser();
                                    if (!Utils.isNull(user)) {
                                        user.setMailRURefreshToken(StringUtils.EMPTY_STRING);
                                        user.setMailRUUid(StringUtils.EMPTY_STRING);
                                        UserDbHelper.get(getContext()).update(user);
                                        CurrentUser.get(getContext()).uploadCurrentUser();
                                        getAvailableActivity(new ActivityEnabledListener() {
                                            @Override
                                            public void onActivityEnabled(FragmentActivity activity) {
                                                MailRURunAuthHelper.run(activity);
                                            }
                                        });
                                    }
                                }
                            });

                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                } else {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            MailRURunAuthHelper.run(activity);
                        }
                    });
                }
                break;
            case VK:
                if (!StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(getUser()))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setIcon(R.mipmap.ic_vk);
                    builder.setTitle(R.string.vk_already_configured_title);
                    builder.setMessage(getResources().getString(R.string.vk_already_configured_message));
                    builder.setPositiveButton(R.string.vk_configure_button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // This branch saves through CurrentUser.saveCurrentUser, not
                                    // UserDbHelper, and its new token comes through the callbacks
                                    // registered in initVKAuth, since onActivityResult has no VK
                                    // case.
                                    User user = CurrentUser.get(getContext()).getCurrentUser();
                                    if (Utils.isNull(user)) return;
                                    UserHelper.setVKAccessToken(user, StringUtils.EMPTY_STRING);
                                    CurrentUser.get(getContext()).saveCurrentUser(user);
                                    CurrentUser.get(getContext()).uploadCurrentUser();
                                    VKRunAuth.get().launch();
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                } else {
                    VKRunAuth.get().launch();
                }
                break;
            case GOOGLE_PHOTOS:
                // Authorization starts only when GooglePhotosDialogHelper reports completion; the
                // code it returns is handled in the GOOGLE_PHOTOS branch of onActivityResult.
                GooglePhotosDialogHelper.showConfirmDialog(getUser(), getContext(), new GooglePhotosDialogHelper.OnFinished() {
                    @Override
                    public void onCompleted() {
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                GooglePhotosRunAuthHelper.run(activity);
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Enables group dividers and, only when the menu is a MenuBuilder, turns on icons in the
     * overflow list through that restricted API. The items are then cached and updateControlsUI
     * applies the same visibility rules used elsewhere.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        menuInflater.inflate(R.menu.menu_user, menu);
        if (menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            //noinspection RestrictedApi
            m.setOptionalIconsVisible(true);
        }

        menu_share_user_item = menu.findItem(R.id.menu_share_user_item);
        menu_logoff_user_item = menu.findItem(R.id.menu_logoff_user_item);
        menu_delete_current_user = menu.findItem(R.id.menu_delete_current_user);
        menu_add_friend = menu.findItem(R.id.menu_add_friend);
        menu_delete_friend = menu.findItem(R.id.menu_delete_friend);
        menu_report_user_item = menu.findItem(R.id.menu_report_item);
        updateControlsUI();
    }
    /**
     * Each handled item returns true to consume the selection; the rest fall through to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_add_friend: {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Sends the request only; the menu is not refreshed here, so add friend
                        // stays visible until a later repaint.
                        UserHelper.sendFriendRequest(mUser, activity);
                    }
                });
                return true;
            }
            case R.id.menu_delete_current_user: {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Own mode is checked again when the callback runs, since the user may
                        // have been reloaded after the item was shown.
                        if (!isCurrentUserMode()) {
                            return;
                        }
                        UserHelper.deleteCurrentUser(getContext(), activity, new OnUserOperationCompleted() {
                            @Override
                            public void onTaskCompleted(User resultUser) {
                                // On success the user is logged off locally, and the deleted UUID
                                // is returned under EXTRA_USER_UUID_TO_REMOVE before the screen
                                // closes; mUser still holds the deleted user, so getUser() is not
                                // null here.
                                CurrentUser.get(getContext()).logOffUser();
                                Intent data = new Intent();
                                data.putExtra(EXTRA_USER_UUID_TO_REMOVE, getUser().getUUID());
                                setActivityResultOKAndClose(data);
                            }
                            @Override
                            public void onTaskFailed(String errorMessage) {
                            }
                        });
                    }
                });
                return true;
            }
            case R.id.menu_delete_friend: {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        UserHelper.deleteFriend(mUser, activity, new OnFriendOperationCompleted() {
                            @Override
                            public void onTaskCompleted() {
                                // Work is posted to the UI thread before views change: the user is
                                // reloaded, the controls switch to the non-friend state, and an OK
                                // result lets the caller notice the change.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadUser();
                                        updateControlsUI();
                                        setActivityResultOK();
                                    }
                                });
                            }
                            @Override
                            public void onTaskFailed(String errorMessage) {
                            }
                        });
                    }
                });
                return true;
            }
            case R.id.menu_logoff_user_item: {
                logoff();
                return true;
            }
            case R.id.menu_report_item: {
                ReportViolationHelper.reportUser(getUser(), getContext());
                return true;
            }
            case R.id.menu_share_user_item: {
                TrackUtils.shareUser(getUser(), getContext());
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Closes the screen with an OK result once logoff succeeds; a failure leaves the screen open
     * without any message.
     */
    private void logoff() {
        UserHelper.logOffCurrentUser(getContext(), new OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User resultUser) {
                setActivityResultOKAndClose();
            }
            @Override
            public void onTaskFailed(String errorMessage) {
            }
        });
    }
    /**
     * Opens the track list for the shown user; it does nothing when no user is loaded.
     */
    private void showUserFeed() {
        if (Utils.isNull(getUser()))
            return;
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent trackListActivityIntent = TrackListActivity.newIntent(getUser(), getContext());
                activity.startActivity(trackListActivityIntent);
            }
        });
    }

    /**
     * Any result other than RESULT_OK is ignored, including cancelled authorizations. The rest are
     * sent on by request code; OK codes not listed here go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_AVATAR_CHANGE) {
            updateAvatarUI();
        } else if (requestCode == REQUEST_PHOTO_CLOUD_TYPE) {
            if (Utils.isNull(data)) return;
            // Only an intent with a "PhotoCloudType" extra changes anything. The picker is reached
            // from the cloud frame, shown only in own mode, so mUser is the current user; it is
            // saved locally, CurrentUser is told to reload and then upload, and the screen
            // repaints.
            if (data.getExtras().containsKey("PhotoCloudType")) {
                if (Utils.isNull(getUser())) return;
                User.PhotoCloudTypes photoCloudType = (User.PhotoCloudTypes) data.getExtras().getSerializable("PhotoCloudType");
                getUser().setPhotoCloudType(photoCloudType);
                UserDbHelper.get(getContext()).update(getUser());
                CurrentUser.get(getContext()).forceToReload();
                CurrentUser.get(getContext()).uploadCurrentUser();
                updateUI();
            }
        } else if (requestCode == AvatarLargeDialogFragment.REQUEST_CODE_UPLOAD_NEW_AVATAR) {
            // The upload result arrives at this fragment, so it is handed to the avatar dialog
            // that started it, and the OK result tells the caller the avatar changed.
            if (Utils.isNull(mAvatarLargeDialogFragment)) return;
            mAvatarLargeDialogFragment.onActivityResult(requestCode, resultCode, data);
            setActivityResultOK();
        } else if (requestCode == RequestCodes.REQUEST_CODE_FLICKR_AUTH) {
            // Reads the token and secret under the extra keys as spelled; a blank token means
            // nothing is saved and the screen is not repainted.
            String flickr_accces_token = (String) data.getStringExtra("phototracker.flickr.accces_token");
            String flickr_accces_token_secret = (String) data.getStringExtra("phototracker.flickr.accces_token_secret");
            if (!StringUtils.isNullOrBlank(flickr_accces_token)) {
                User user = CurrentUser.get(getContext()).getCurrentUser();
                if (!Utils.isNull(user)) {
                    user.setFlickrAccessToken(flickr_accces_token);
                    user.setFlickrAccessTokenSecret(flickr_accces_token_secret);
                    UserDbHelper.get(getContext()).update(user);
                    CurrentUser.get(getContext()).uploadCurrentUser();
                    updateUI();
                }
            }
        } else if (requestCode == GooglePhotosRunAuthHelper.REQUEST_CODE_GOOGLE_PHOTOS_AUTH) {
            // A blank "google_photos.code" extra shows an error box with the description from the
            // intent; otherwise GooglePhotosAuthTokenTask runs in the background with that code.
            String refresh_token = data.getStringExtra("google_photos.code");
            if (StringUtils.isNullOrBlank(refresh_token)) {
                MessageUtils.showMessageBox(getString(R.string.app_error_title),
                        getString(R.string.google_photos_invalid_refresh_token)
                                + '\n'
                                + data.getStringExtra("google_photos.error_description"),
                        R.mipmap.ic_error, getContext());
            } else {
                User user = CurrentUser.get(getContext()).getCurrentUser();
                // The signed-in user is only checked for existence here; the completion callback
                // reads it again, because it may have changed while the task ran.
                if (Utils.isNull(user)) return;
                GooglePhotosAuthTokenTask googlePhotosAuthTokenTask = new GooglePhotosAuthTokenTask(refresh_token, getContext(), new GooglePhotosAuthTokenTask.OnAuthCompleted() {
                    @Override
                    public void onCompleted(String tokenType) {
                        // A blank value passed to onCompleted leaves the account as it was; a
                        // non-blank one is stored with setGooglePhotosRefreshToken, saved,
                        // uploaded and shown.
                        if (!StringUtils.isNullOrBlank(tokenType)) {
                            User user = CurrentUser.get(getContext()).getCurrentUser();
                            if (!Utils.isNull(user)) {
                                UserHelper.setGooglePhotosRefreshToken(user, tokenType);
                                UserDbHelper.get(getContext()).update(user);
                                CurrentUser.get(getContext()).uploadCurrentUser();
                                updateUI();
                            }
                        }
                    }

                    @Override
                    public void onFailed(final String errorDesription) {
                        // Failures may be reported off the main thread, so the error box is posted
                        // to the UI thread.
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageUtils.showMessageBox(getString(R.string.app_error_title),
                                                errorDesription,
                                                R.mipmap.ic_error, getContext());
                                    }
                                });
                            }
                        });
                    }
                });
                googlePhotosAuthTokenTask.executeAsync();
            }
        } else if (requestCode == MailRURunAuthHelper.REQUEST_CODE_MAILRU_AUTH) {
            // Stores both the refresh token and uid, but only when the token is non-blank; the uid
            // is saved as delivered.
            String refresh_token = (String) data.getStringExtra("refresh_token");
            String uid = (String) data.getStringExtra("uid");
            if (!StringUtils.isNullOrBlank(refresh_token)) {
                User user = CurrentUser.get(getContext()).getCurrentUser();
                if (!Utils.isNull(user)) {
                    user.setMailRURefreshToken(refresh_token);
                    user.setMailRUUid(uid);
                    UserDbHelper.get(getContext()).update(user);
                    CurrentUser.get(getContext()).uploadCurrentUser();
                    updateUI();
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Repaints every time the screen returns, for example from the message list or password
     * screen, so the unread counter and controls match the database.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Reloads the user first, then repaints the avatar, controls, cloud section and message
     * counter on the UI thread; the text fields and statistics are repainted only by
     * updateUserInfo.
     */
    @Override
    public void updateUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadUser();
                        updateAvatarUI();
                        updateControlsUI();
                        updatePhotoCloudTypeControlsUI();
                        updatePrivateMessagesCounterUI();
                    }
                });
            }
        });
    }

    /**
     * Returns null when the fragment has no arguments or the key is missing.
     */
    private UUID getArgumentUserUUID() {
        if (Utils.isNull(getArguments())) return null;
        UUID uuid = (UUID)getArguments().getSerializable(EXTRA_USER_UUID);
        if (Utils.isNull(uuid)) return null;
        return uuid;
    }

    /**
     * Replaces mUser with whatever the database holds now, so after a deletion it becomes null and
     * later repaints fall back to their empty-user paths.
     */
    private void reloadUser() {
        mUser = UserDbHelper.get(getContext()).getUserById(getArgumentUserUUID());
    }

    /**
     * Decodes the stored avatar and falls back to the default avatar icon when BitmapUtils returns
     * null; with no user the previous image stays.
     */
    private void updateAvatarUI() {
        if (Utils.isNull(getUser()))
            return;
        Bitmap bitmap = BitmapUtils.getBitmap(getUser().getAvatarBitmap());
        if (!Utils.isNull(bitmap))
            avatar_image_view.setImageBitmap(bitmap);
        else
            avatar_image_view.setImageResource(R.mipmap.ic_avatar);
    }

    /**
     * Sets the not-found state first and switches to the details only when a user exists, so a
     * user who has vanished since the last paint drops back to the not-found frame.
     */
    private void updateUserInfo() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(scroll_sub_frame, false);
                        UIUtils.setVisibility(user_not_found_frame, true);
                        UIUtils.setVisibility(private_messages_button, false);
                        if (Utils.isNull(getUser()))
                            return;
                        UIUtils.setVisibility(scroll_sub_frame, true);
                        UIUtils.setVisibility(user_not_found_frame, false);
                        // The messages button is shown unconditionally here, and updateControlsUI
                        // at the end then applies the friend rule, so that call must stay last.
                        UIUtils.setVisibility(private_messages_button, true);
                        updateAvatarUI();
                        google_image_view.setVisibility(StringUtils.isNullOrBlank(getUser().getGoogleId()) ? View.GONE : View.VISIBLE);
                        name_text.setText(getUser().getName());
                        email_text.setText(getUser().getEmail());
                        create_time_stamp_text.setText(DateUtils.getDateFormatted(getUser().getCreateTimeStamp()));
                        // On the own profile the raw full name is shown, matching what the editor
                        // is prefilled with; other users' profiles pass the login name to
                        // StringUtils.coalesce as the alternative.
                        full_name_text.setText(isCurrentUserMode() ? getUser().getFullName() : StringUtils.coalesce(getUser().getFullName(), getUser().getName()));
                        updatePhotoCloudTypeControlsUI();
                        String sMiles = MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext());
                        distance_metrics_text.setText(sMiles);
                        UserAddInfo addInfo = getUser().getAddInfo();
                        // With no extra info, the statistics views keep whatever text they had
                        // before.
                        if (!Utils.isNull(addInfo)) {
                            total_count_text.setText(String.valueOf(addInfo.getTotalTracksCount()));
                            // longValue drops the fractional part of the converted distance, so
                            // 12.9 becomes 12; the unit label above comes from the same
                            // MetricsUtils settings.
                            total_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalDistance(), getContext()).longValue()));

                            total_likes_text.setText(String.valueOf(addInfo.getTotalLikesCount()));
                            total_photo_likes_text.setText(String.valueOf(addInfo.getTotalPhotoLikesCount()));

                            walk_count_text.setText(String.valueOf(addInfo.getTotalWalkCount()));
                            walk_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalWalkDistance(), getContext()).longValue()));
                            walk_likes_text.setText(String.valueOf(addInfo.getTotalWalkLikesCount()));
                            walk_photo_likes_text.setText(String.valueOf(addInfo.getTotalWalkPhotoLikesCount()));

                            run_count_text.setText(String.valueOf(addInfo.getTotalRunCount()));
                            run_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalRunDistance(), getContext()).longValue()));
                            run_likes_text.setText(String.valueOf(addInfo.getTotalRunLikesCount()));
                            run_photo_likes_text.setText(String.valueOf(addInfo.getTotalRunPhotoLikesCount()));

                            bike_count_text.setText(String.valueOf(addInfo.getTotalBikeCount()));
                            bike_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalBikeDistance(), getContext()).longValue()));
                            bike_likes_text.setText(String.valueOf(addInfo.getTotalBikeLikesCount()));
                            bike_photo_likes_text.setText(String.valueOf(addInfo.getTotalBikePhotoLikesCount()));

                            ski_count_text.setText(String.valueOf(addInfo.getTotalSkiCount()));
                            ski_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalSkiDistance(), getContext()).longValue()));
                            ski_likes_text.setText(String.valueOf(addInfo.getTotalSkiLikesCount()));
                            ski_photo_likes_text.setText(String.valueOf(addInfo.getTotalSkiPhotoLikesCount()));

                            car_count_text.setText(String.valueOf(addInfo.getTotalCarCount()));
                            car_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalCarDistance(), getContext()).longValue()));
                            car_likes_text.setText(String.valueOf(addInfo.getTotalCarLikesCount()));
                            car_photo_likes_text.setText(String.valueOf(addInfo.getTotalCarPhotoLikesCount()));

                            train_count_text.setText(String.valueOf(addInfo.getTotalTrainCount()));
                            train_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalTrainDistance(), getContext()).longValue()));
                            train_likes_text.setText(String.valueOf(addInfo.getTotalTrainLikesCount()));
                            train_photo_likes_text.setText(String.valueOf(addInfo.getTotalTrainPhotoLikesCount()));

                            other_count_text.setText(String.valueOf(addInfo.getTotalOtherCount()));
                            other_distance_text.setText(String.valueOf(MetricsUtils.toMiles(addInfo.getTotalOtherDistance(), getContext()).longValue()));
                            other_likes_text.setText(String.valueOf(addInfo.getTotalOtherLikesCount()));
                            other_photo_likes_text.setText(String.valueOf(addInfo.getTotalOtherPhotoLikesCount()));
                        }
                        updateControlsUI();
                    }
                });
            }
        });
    }

    /**
     * Chooses which field inputValue edits and which text view it repaints afterwards.
     */
    private enum ChangeTypes
    {
        LOGIN_NAME,
        FULL_NAME,
    }

    /**
     * Only works on the viewer's own profile with a user loaded. The dialog title and prefilled
     * text come from the chosen field; on OK the value is set on mUser as the dialog returned it,
     * saved locally, CurrentUser reloads and uploads, and only the matching text view is updated.
     */
    private void inputValue(ChangeTypes changeType){
        if (Utils.isNull(getUser()) || !isCurrentUserMode())
            return;
        MessageUtils.showInputTextDialog(
                changeType == ChangeTypes.LOGIN_NAME ? R.string.name_title : R.string.full_name_title,
                changeType == ChangeTypes.LOGIN_NAME ? getUser().getName() : getUser().getFullName(), getContext(), new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(final String value) {
                        // mUser is checked again because a reload may have replaced it while the
                        // dialog was open.
                        if (Utils.isNull(getUser())) return;
                        switch (changeType) {
                            case LOGIN_NAME:
                                getUser().setName(value);
                                break;
                            case FULL_NAME:
                                getUser().setFullName(value);
                                break;
                        }
                        UserDbHelper.get(getContext()).update(getUser());
                        CurrentUser.get(getContext()).forceToReload();
                        CurrentUser.get(getContext()).uploadCurrentUser();

                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        switch (changeType) {
                                            case LOGIN_NAME:
                                                name_text.setText(value);
                                                break;
                                            case FULL_NAME:
                                                full_name_text.setText(value);
                                                break;
                                        }
                                    }
                                });
                            }
                        });
                    }
                    @Override
                    public void onCancelPressed() {
                    }
                });
    }


    /**
     * Shows the cloud type picker with this fragment as target, so its choice comes back to
     * onActivityResult under REQUEST_PHOTO_CLOUD_TYPE.
     */
    private void changePhotoCloudType() {
        if (Utils.isNull(getUser())) return;
        PhotoCloudTypesDialogFragment photoCloudTypesDialogFragment = new PhotoCloudTypesDialogFragment();
        photoCloudTypesDialogFragment.setTargetFragment(UserInfoFragment.this, REQUEST_PHOTO_CLOUD_TYPE);
        photoCloudTypesDialogFragment.show(getFragmentManager(), "PhotoCloudType");

    }

    /**
     * Registers login callbacks with VKRunAuth for this activity: a successful login stores the
     * token through TravelTrackerApplication and repaints, and a failed one stores
     * StringUtils.EMPTY_STRING as the token without repainting.
     */
    private void initVKAuth() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                VKRunAuth.get().init(activity, new VKRunAuth.onCallback() {
                    @Override
                    public void onLogin(String token) {
                        TravelTrackerApplication.updateVKAccessToken(token, getContext());
                        updateUI();
                    }
                    @Override
                    public void onLoginFailed() {
                        TravelTrackerApplication.updateVKAccessToken(StringUtils.EMPTY_STRING, getContext());
                    }
                });
            }
        });
    }
}
