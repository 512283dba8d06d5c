/*
 * Runs the app's start screen: a map fragment chosen by the map-engine setting, a bottom toolbar,
 * a navigation drawer with counter badges, and panels for the recording track, routes and online
 * user locations. onCreateView builds views, drawer and map, then opens login or the policy
 * dialogs; onResume re-reads state, registers a network receiver, restarts two timers and handles
 * geo, deep-link, shared-GPX and notification input, while onPause stops them. Timer work runs off
 * the UI thread, so view updates go through getAvailableActivity and runOnUiThread, and each tick
 * binds to the three services only while they run. Activity results return through
 * onActivityResult by RequestCodes.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.EMailTrackHelper;
import valnovex.phototracker.IssuesHelper;
import valnovex.phototracker.NetworkStateReceiver;
import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PageItemsHolder;
import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerHelper;
import valnovex.phototracker.activity.AboutDialogActivity;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.activity.FriendMessagesActivity;
import valnovex.phototracker.activity.IssuesActivity;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.NotificationListActivity;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.RestoreHideTracksListActivity;
import valnovex.phototracker.activity.SearchMapPlacesListActivity;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.SupportDevelopmentActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.backend.UserLocationsGetTask;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.user_locations.UserLocationDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.BackupUtilsTrackHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.MenuHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.PrivacyPolicyHelperUI;
import valnovex.phototracker.others.ShowcaseHelper;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.TrackPeriodTypeHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.service.MyOnlineLocationService;
import valnovex.phototracker.service.SyncService;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.service.TrackerGPSServiceHelper;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DatePickerDialogUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DecimalUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.GPXUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MenuErrorLogFixer;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ThemeHelper;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.utils.VibroUtils;
import valnovex.phototracker.widget.WidgetHelper;

public class StartScreenFragment extends BaseFragment
        {

    private static final String TAG = "StartScreenFragment";

    /**
     * Argument keys read back from getArguments() by processNotification and
     * processOnlineNotification; each value is a UUID that is looked up in the local notification
     * table before the notification is cleared.
     */
    public static final String EXTRA_NOTIFICATION_UUID                  = "EXTRA_NOTIFICATION_UUID";
    public static final String EXTRA_USER_LOCATION_NOTIFICATION_UUID   = "EXTRA_USER_LOCATION_NOTIFICATION_UUID";

    /**
     * Page of tracks the map currently shows. Every write goes through setCurrentPageItem, so
     * Settings always holds the same value and a recreated screen starts on the same page.
     */
    private PageItemContent mCurrentPageItem;
    /**
     * Separate timer for downloading online user locations, kept apart from mTimerUI because its
     * period follows the download-interval setting; both timers are stopped in onPause and started
     * again in onResume.
     */
    private Timer mOnlineUserLocationsTimer;
    private TimerTask mOnlineUserLocationsTimerTask;

    private PageItemContent getCurrentPageItem() {
        return mCurrentPageItem;
    }

    /**
     * Writing to Settings as well keeps the choice across recreation; loadPageItems reads it back
     * and falls back to the last page when the saved one is gone. Storing alone does not reach the
     * map, so callers follow with updateCurrentPageItemContent.
     */
    private void setCurrentPageItem(PageItemContent currentPageItem) {
        mCurrentPageItem = currentPageItem;
        Settings.get(getContext()).setCurrentPageItemContent(mCurrentPageItem);
    }

    /**
     * Route callbacks may arrive on any thread, so the spinner change is posted to the UI thread;
     * when no activity is available the call does nothing at all.
     */
    private void setRouteProgressVisibility(final boolean bVisible) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(route_progress_frame, bVisible);
                    }
                });
            }
        });
    }

    private static final String SAVED_PARAM_CURRENT_TRACK_TYPE = "PARAM_CURRENT_TRACK_TYPE";

    /**
     * Drawer item identifiers. onItemClick switches on them and updateMainMenuUI removes and
     * re-adds items by them, so every value in this list must stay distinct.
     */
    private static final int MENU_ITEM_START_TRACK = 1;
    private static final int MENU_ITEM_TRACK_LIST = 2;
    private static final int MENU_ITEM_CREATE_FROM_GPX = 3;
    private static final int MENU_ITEM_MY_POIS_LIST = 4;
    private static final int MENU_ITEM_SETTINGS = 5;
    private static final int MENU_ITEM_ABOUT = 6;
    private static final int MENU_ITEM_LOGIN = 7;
    private static final int MENU_ITEM_LOGOFF = 8;
    private static final int MENU_ITEM_SYNC = 9;
    private static final int MENU_ITEM_FRIENDS = 10;
    private static final int MENU_ITEM_PRIVATE_MESSAGES = 11;
    private static final int MENU_ITEM_FEED = 12;
    private static final int MENU_ITEM_NOTIFICATIONS = 13;
    private static final int MENU_ITEM_LOGIN_DIVIDER = 15;
    private static final int MENU_ITEM_LOGIN_DIVIDER_2 = 16;
    private static final int MENU_ITEM_ASK_QUESTION = 17;
    private static final int MENU_ITEM_BACKUP_DB = 18;
    private static final int MENU_ITEM_RESTORE_DB = 19;
    private static final int MENU_ITEM_CLEAR_BACKUPS = 20;
    private static final int MENU_ITEM_RESTORE_HIDE_TRACKS = 21;
    private static final int MENU_ITEM_SUPPORT_DEVELOPMENT = 22;
    private static final int MENU_ITEM_ISSUE_FINDER_ASSISTANT = 23;
    private static final int MENU_ITEM_FRIEND_POIS_LIST = 24;
    /**
     * Listed out of order but still distinct: 14 is used by no other item here, so the switch in
     * onItemClick stays unambiguous.
     */
    private static final int MENU_ITEM_SHARE_APP = 14;
    private static final int MENU_ITEM_SEARCH_MAP_PLACES = 25;


    /**
     * Milliseconds between ticks of mTimerUI; startTimerUI waits 1000 ms for the first tick, then
     * one every 5 seconds.
     */
    private static final int UPDATE_INTERVAL_UI = 5000;

    private Timer mTimerUI;
    private TimerTask mTimerTaskUI;

    private Toolbar mTopToolbar;

    /**
     * Built in initNavigationDrawer. updateMainMenuUI and the badge methods use it without
     * checking for null, so they may run only after the drawer has been built.
     */
    Drawer mMenu;
    /**
     * This flag stops login from starting LoginActivity twice. It also keeps the tutorial and the
     * issues banner away while the login screen is expected. It is reset by onCreateView and by
     * any answer on REQUEST_LOGIN_USER.
     */
    private boolean mLoginActivityStarted;

    private TextView mMyTracksCounterTextView;
    private TextView mNotificationsCounterTextView;
    private TextView mFeedCounterTextView;
    private TextView mPrivateMessagesCounterTextView;

    private CircleImageView mAvatarImageView;
    private TextView mHeaderTextView;

    private ImageButton mLoginButton;
    private ImageButton mLogOffButton;

    /**
     * Set by checkNotEndedTrackAndResume to the track the database reports as not ended; such a
     * track is restarted right away instead of being offered on the resume button.
     */
    private Track mTrackToResume;
    private ImageButton mTrackLastResumeButton;
    private TextView mTrackResumeTextView;

    private RelativeLayout mContainerFrame;
    private ImageView private_messages_button;
    private TextView notifications_text_view;
    private TextView feed_text_view;
    private TextView my_tracks_text_view;
    private TextView sync_text_view;
    private ImageView sync_button;
    private ImageView notifications_button;
    private ImageView my_tracks_button;
    private ImageView feed_button;
    private TextView track_start_text_view;
    private ImageView track_start_button;

    private TextView sync_counter_textview;

    private ViewGroup my_tracks_frame;
    private ViewGroup sync_frame;
    private ViewGroup notifications_frame;
    private ViewGroup feed_frame;
    private ProgressBar online_my_user_progress_view;
    private CircleImageView online_my_user_avatar_image_view;


    /**
     * Guard flags for unbinding: each doUnbind method calls unbindService only when its flag is
     * set and then clears it, so the repeated calls from the timer never unbind the same
     * connection twice.
     */
    private boolean mIsBound = false;
    private boolean mMyOnlineIsBound = false;
    private boolean mSyncIsBound = false;

    private ServiceConnection mConnection;
    private ServiceConnection mMyOnlineConnection;
    private ServiceConnection mSyncConnection;

    /**
     * Service instances handed over by the ServiceConnections built in onCreate; null until
     * connected and reset to null on disconnect. The matching update methods return early while
     * their field is null.
     */
    private TrackerGPSService mService;
    private MyOnlineLocationService mMyOnlineService;
    private SyncService mSyncService;


    private ViewGroup track_recording_frame;
    private TextView distance_text_view;
    private TextView distance_metrics_text_view;
    private TextView duration_text_view;
    private TextView title_text_view;

    /**
     * Track type for the next recording; set from the start menu, saved in onSaveInstanceState and
     * restored in onCreate, and WALK_TRACK_TYPE until a choice is made.
     */
    private Track.TrackTypes mTrackType = Track.TrackTypes.WALK_TRACK_TYPE;
    private ViewGroup map_route_layout_id;
    private TextView route_distance_text_view;
    private TextView route_distance_metrics_text_view;
    private TextView route_duration_text_view;
    private TextView route_current_text_view;
    private TextView route_count_text_view;

    private ViewGroup arrow_right_large_frame;
    private ViewGroup arrow_left_large_frame;

    private ViewGroup track_resume_frame;
    private ViewGroup route_roads_frame_view;

    private ViewGroup sync_running_progress_frame;
    private ViewGroup route_progress_frame;
    private ViewGroup bottom_toolbar;

    private ViewGroup period_navigation_frame;
    private ViewGroup track_start_frame;
    private ViewGroup private_messages_frame;
    private ImageButton route_menu_button;
    private ImageButton route_type_button;
    private ViewGroup online_users_scroll_frame;
    private ViewGroup online_users_frame_view;
    private ViewGroup online_my_frame_view;
    private TextView online_my_user_text_vew;
    private TextView total_climb_text_view;
    private TextView total_climb_metrics_text_view;
    private TextView total_climb_up_text_view;
    private TextView total_climb_up_metrics_text_view;
    private TextView total_climb_down_text_view;
    private TextView total_climb_down_metrics_text_view;
    private TextView max_climb_text_view;
    private TextView max_climb_metrics_text_view;
    private ImageView app_pro_image;
    private ImageButton period_type_mode_button;

    private ImageButton open_track_activity_button;
    private ViewGroup issues_banner_frame;
    private ImageButton issues_banner_close_button;


    //Callbacks for network changes
    NetworkStateReceiver mNetworkStateReceiver = null;
    private ShowcaseHelper mShowcaseHelper;

    public static StartScreenFragment newInstance() {
        return new StartScreenFragment();
    }

    /**
     * Read by showTutorial and updateIssuesBannerUI, which stay quiet while the login screen is
     * expected so nothing is drawn over it.
     */
    public boolean isLoginActivityStarted() {
        return mLoginActivityStarted;
    }

    public void setLoginActivityStarted(boolean loginActivityStarted) {
        mLoginActivityStarted = loginActivityStarted;
    }

    /**
     * Re-reads the page list, then chooses the page: the one saved in Settings if it is still in
     * the list, otherwise the last page, and finally hands it to the map. The period-type menu,
     * the GPX import and the track-list result run this whenever the set of pages may differ from
     * before.
     */
    private void loadPageItems() {
        PageItemsHolder.get(getContext()).readPageItems();
        PageItemContent pai = Settings.get(getContext()).getCurrentPageItemContent();
        if(!ListUtils.isExists(PageItemsHolder.get(getContext()).getPageItems(), pai)) {
            setCurrentPageItem(ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems()));
        } else {
            setCurrentPageItem(pai);
        }
        updateCurrentPageItemContent();
    }

    private void updateCurrentPageItemContent() {
        // Each of these map helpers casts to MapSupport and silently does nothing while no map
        // fragment is attached.
        if (Utils.isNull(mMapContainerFragment)) return;
        ((MapSupport) mMapContainerFragment).setCurrentPageItemContent(getCurrentPageItem());
    }

    private void centerMapOnCurrentLocation() {
        if (Utils.isNull(mMapContainerFragment)) return;
        ((MapSupport) mMapContainerFragment).centerMapOnCurrentLocation();
    }

    /**
     * Centers without a marker; processResultIntentData uses the two-argument form with true to
     * place a marker at the chosen location.
     */
    private void centerMapOnLocation(TrackLocation trackLocation) {
        centerMapOnLocation(trackLocation, false);
    }

    private void centerMapOnLocation(TrackLocation trackLocation, boolean setMarker) {
        if (Utils.isNull(mMapContainerFragment)) return;
        ((MapSupport) mMapContainerFragment).posMapToTrackLocation(trackLocation, setMarker);
    }

    /**
     * updateOnlineUserLocationsUI calls this with an empty list too, so the map always receives
     * the current set of stored locations, including none.
     */
    private void updateUserLocationMarkers(List<UserLocation> userLocations) {
        if (Utils.isNull(mMapContainerFragment)) return;
        ((MapSupport) mMapContainerFragment).updateUserLocationMarkers(userLocations);
    }

    /**
     * Creates a new Timer on each call, so onResume runs stopTimerUI first to keep a single timer.
     * java.util.Timer runs the task on its own background thread, which is why every step below
     * posts its view work to the UI thread. Each tick refreshes the resume frame and badges, then
     * for the GPS, online-location and sync services binds or unbinds according to whether the
     * service runs and updates that service's panel.
     */
    public void startTimerUI() {
        mTimerUI = new Timer();
        mTimerTaskUI = new TimerTask() {
            public void run() {
                updateTimerUI();
                // Binding comes before each service's panel update so a service that has just
                // started gets connected; the connection arrives asynchronously, so its panel
                // usually changes on a later tick.
                bindServiceIfRunning();
                updateGPSServiceUI();
                bindMyOnlineServiceIfRunning();
                updateMyOnlineServiceUI();

                bindSyncServiceIfRunning();
                updateSyncServiceUI();
            }
        };
        // First run after 1000 ms, then every UPDATE_INTERVAL_UI ms. schedule uses fixed delay
        // rather than fixed rate, so a slow tick pushes the following ones back instead of
        // bunching them up.
        mTimerUI.schedule(mTimerTaskUI, 1000L, UPDATE_INTERVAL_UI);
    }

    /**
     * Does nothing for fields that are still null. Both task and timer are cancelled and the timer
     * nulled, because a cancelled Timer cannot schedule again and startTimerUI must build a fresh
     * one.
     */
    private void stopTimerUI() {
        if (!Utils.isNull(mTimerTaskUI)) mTimerTaskUI.cancel();
        if (!Utils.isNull(mTimerUI)) {
            mTimerUI.cancel();
            mTimerUI = null;
        }
    }

    /**
     * The download period is the interval setting times 60000 ms, e.g. 2.5 gives 150000 ms.
     * Timer.schedule throws IllegalArgumentException for a period of zero or less, so the setting
     * must be positive. Like the UI timer, the first run comes after one second.
     */
    private void startOnlineUserLocationsTimer() {
        mOnlineUserLocationsTimer = new Timer();
        mOnlineUserLocationsTimerTask = new TimerTask() {
            public void run() {
                startDownloadingUserLocations();
            }
        };
        // interval setting is in minutes
        mOnlineUserLocationsTimer.schedule(mOnlineUserLocationsTimerTask, 1000L,
                (long) (Settings.get(getContext()).getOnlineUserLocationDownloadInterval() * 60000.0));
    }

    private void stopOnlineUserLocationsTimerUI() {
        if (!Utils.isNull(mOnlineUserLocationsTimerTask)) mOnlineUserLocationsTimerTask.cancel();
        if (!Utils.isNull(mOnlineUserLocationsTimer)) {
            mOnlineUserLocationsTimer.cancel();
            mOnlineUserLocationsTimer = null;
        }
    }

    /**
     * Runs on the timer thread. Nothing happens when logged out or offline; otherwise the sync
     * spinner shows and an asynchronous download starts. On success the stored locations are
     * replaced as a whole and the list and map markers redrawn. On failure only the spinner is
     * hidden, and when Settings says a new login is needed a silent re-login is tried, followed by
     * checkNeedToReLogin.
     */
    private void startDownloadingUserLocations() {
        if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) return;
        if (!ConnectivityStatus.isConnected(getContext())) return;
        showSyncProgressBar(true);
        UserLocationsGetTask userLocationsGetTask = new UserLocationsGetTask(getContext(), new UserLocationsGetTask.OnFinished() {
            @Override
            public void onCompleted(List<UserLocation> userLocations) {
                // Every stored row is deleted before the answer is inserted, so users missing from
                // the answer disappear, and a null or empty answer leaves the table empty.
                for (UserLocation userLocation : UserLocationDbHelper.get(getContext()).getUserLocations()) {
                    UserLocationDbHelper.get(getContext()).delete(userLocation);
                }

                if (!ListUtils.isEmpty(userLocations)) {
                    for (UserLocation userLocation : userLocations) {
                        UserLocationDbHelper.get(getContext()).insert(userLocation);
                    }
                }

                updateOnlineUserLocationsUI();
                showSyncProgressBar(false);
            }

            @Override
            public void onFailed(String error) {
                showSyncProgressBar(false);
                // After a successful re-login, checkNeedToReLogin opens the login screen only if
                // the flag in Settings is still set; a failed re-login does nothing here.
                if (Settings.get(getContext()).isNeedToReLogin())
                    UserHelper.reLogin(getContext(), new OnUserOperationCompleted() {
                        @Override
                        public void onTaskCompleted(User user) {
                            checkNeedToReLogin();
                        }

                        @Override
                        public void onTaskFailed(String error) {
                        }
                    });
            }
        });
        userLocationsGetTask.executeAsync();
    }

    /**
     * Callers include timer and network callbacks, so the change is posted to the UI thread. One
     * view serves manual sync, the location download and the sync-service check, so whichever call
     * comes last decides its visibility.
     */
    private void showSyncProgressBar(final boolean bVisibility) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(sync_running_progress_frame, bVisibility);
                    }
                });
            }
        });
    }

    /**
     * Called from the timer thread and directly; both paths post the resume-frame and badge
     * refresh to the UI thread.
     */
    public void updateTimerUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        updateResumeTrackUI();
                        updateMenuCountersUI();
                    }
                });
            }
        });
    }

    /**
     * Disabled buttons are dimmed rather than hidden: image alpha 75 of 255, about 29 percent, and
     * text alpha 0.3. Either view may be null, as for the messages button, which has no title
     * view.
     */
    private void setToolbarButtonEnabled(boolean enabled, ImageView imageView, TextView textView) {
        if (!Utils.isNull(imageView)) {
            imageView.setEnabled(enabled);
            imageView.setImageAlpha(enabled ? 255 : 75);
        }
        if (!Utils.isNull(textView)) {
            textView.setEnabled(enabled);
            textView.setAlpha(enabled ? 1.0f : 0.3f);
        }
    }

    /**
     * map support
     */
    Fragment mMapContainerFragment = null;

    /**
     * Picks the map implementation from the map-engine setting; all three engines are created with
     * the same arguments in START_SCREEN mode. An engine value that matches no case leaves the
     * result null.
     */
    private Fragment createMapFragment() {
        Fragment resultFragment = null;
        switch (Settings.get(getContext()).getMapEngine()) {
            case OPEN_STREET_MAP:
                resultFragment = MapOpenStreetSupportFragment.newInstance(null, true, MapModes.START_SCREEN);
                break;
            case GOOGLE_MAP:
                resultFragment = MapGoogleSupportFragment.newInstance(null, true, MapModes.START_SCREEN);
                break;
            case YANDEX_MAP:
                resultFragment = MapYandexSupportFragment.newInstance(null, true, MapModes.START_SCREEN);
                break;
        }
        return resultFragment;
    }

    private StartScreenFragment mThisForCallback = this;

    /**
     * Any fragment already in map_container, for instance one restored by the FragmentManager
     * after recreation, is removed in the same transaction that adds the new one, so the container
     * holds one map. The field is assigned before commit, so code right after onCreateView's call
     * already reaches the new instance even though the transaction runs later. The route listener
     * is set at once so rebuilds started by the map report here.
     */
    private void reCreateAndAttachMapFragment() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                FragmentManager fm = activity.getSupportFragmentManager();
                mMapContainerFragment = fm.findFragmentById(R.id.map_container);
                FragmentTransaction ft = fm.beginTransaction();
                if (!Utils.isNull(mMapContainerFragment)) ft.remove(mMapContainerFragment);

                mMapContainerFragment = createMapFragment();

                if (mMapContainerFragment instanceof MapRouteSupport)
                    ((MapRouteSupport) mMapContainerFragment).setOnRebuildRoutesCallback(mOnRebuildRoute);

                ft.add(R.id.map_container, mMapContainerFragment);
                ft.commit();
            }
        });
    }

    /**
     * Listener handed to the map before each route request. Start shows the route spinner;
     * completion refreshes the road switcher, has the map draw or skip roads as drawRoads says,
     * shows the current road's distance and duration, then hides the spinner.
     */
    private final MapRouteSupport.OnRebuildRoute mOnRebuildRoute = new MapRouteSupport.OnRebuildRoute() {
        @Override
        public void onRebuildStarting() {
            setRouteProgressVisibility(true);
        }

        @Override
        public void onRebuildComplete(boolean routeBuilt, boolean drawRoads) {
            updateRoadsUIControls();
            if (!(mMapContainerFragment instanceof MapSupport)) return;
            (((MapSupport) mMapContainerFragment)).drawRoadUI(drawRoads);
            updateCurrentRouteRoadUI();
            setRouteProgressVisibility(false);
        }
    };

    /**
     * The menu sits 5 dp from the edge, plus the bottom toolbar's width in landscape, where that
     * toolbar is at the side. The picked position becomes a period type through
     * TrackPeriodTypes.fromInteger, so the menu order must match that mapping.
     */
    private void changeTrackPeriodType() {
        getAvailableActivity(activity -> {
            MenuHelperUI.showChangeTrackPeriodTypeMenu(activity,
                    DpToPxAndPxToDpUtils.convertDpToPixel(5) +
                            (UIUtils.isLandscapeScreenOrientation(activity) ? bottom_toolbar.getWidth() : 0),
                    (view, position, enabled) -> {
                        // Clearing the saved page before storing the new period type keeps
                        // loadPageItems from holding on to a page of the old type; with nothing
                        // valid saved it takes the last page of the freshly read list.
                        setCurrentPageItem(null);
                        Settings.get(getContext()).setCurrentTrackPeriodType(Settings.TrackPeriodTypes.fromInteger(position));
                        updateTrackPeriodTypeUI();
                        loadPageItems();
                        updateUI();
                    });

        });
    }

    /**
     * The title shows the app name when there is no page or the period is ALL or FAVORITES, else
     * the page's own period title. The arrows are disabled at the ends: on the first page only the
     * right one works, on the last only the left.
     */
    private void updateTitleControlsUI() {
        UIUtils.setText(title_text_view, Utils.isNull(getCurrentPageItem())
                || getCurrentPageItem().getPeriodTitleType() == Settings.TrackPeriodTypes.ALL
                || getCurrentPageItem().getPeriodTitleType() == Settings.TrackPeriodTypes.FAVORITES
                ? getString(R.string.app_name)
                : getCurrentPageItem().getPeriodTitle());
        UIUtils.setEnabled(arrow_left_large_frame, !PageItemsHolder.get(getContext()).isFirstItem(getCurrentPageItem()));
        UIUtils.setEnabled(arrow_right_large_frame, !PageItemsHolder.get(getContext()).isLastItem(getCurrentPageItem()));
    }

    /**
     * Refreshes title and arrows, nudges the map camera when a map is attached, then runs the base
     * class update.
     */
    @Override
    public void updateUI() {
        updateTitleControlsUI();
        if (!Utils.isNull(mMapContainerFragment)) ((MapSupport) mMapContainerFragment).forceCameraMoveUI();
        super.updateUI();
    }

    /**
     * The mode button's icon follows the saved period type; the previous/next frame is hidden for
     * ALL and FAVORITES, the same two types for which the title shows the app name.
     */
    private void updateTrackPeriodTypeUI() {
        Settings.TrackPeriodTypes selectedPeriod = Settings.get(getContext()).getCurrentTrackPeriodType();
        period_type_mode_button.setImageResource(TrackPeriodTypeHelperUI.getPeriodTypeImage(selectedPeriod));
        UIUtils.setVisibility(period_navigation_frame,
                !(selectedPeriod == Settings.TrackPeriodTypes.ALL || selectedPeriod == Settings.TrackPeriodTypes.FAVORITES));
    }

    /**
     * Order matters: the map is attached first so loadPageItems can hand it the first page;
     * title_text_view is found inside initNavigationDrawer, so updateTitleControlsUI runs after
     * the drawer; and the login decision comes last, after its flag is reset. With no user, login
     * opens unless the user chose not to be asked again; then, as for a logged-in user, the
     * privacy and terms dialogs show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_start_screen, container, false);

        reCreateAndAttachMapFragment();

        mContainerFrame = (RelativeLayout) v.findViewById(R.id.container_frame);

        period_navigation_frame = (ViewGroup) v.findViewById(R.id.period_navigation_frame);
        arrow_left_large_frame = v.findViewById(R.id.arrow_left_large_frame);
        // A click steps one page back; a long click jumps to the first page with a short
        // vibration. Both save the choice, hand it to the map and refresh the title and arrows.
        UIUtils.setOnClickListener(arrow_left_large_frame, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPageItem(PageItemsHolder.get(getContext()).getPrevPageItem(getCurrentPageItem()));
                updateCurrentPageItemContent();
                updateUI();
            }
        });
        UIUtils.setOnLongClickListener(arrow_left_large_frame, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                VibroUtils.vibroShort(getContext());
                setCurrentPageItem(ListUtils.getFirst(PageItemsHolder.get(getContext()).getPageItems()));
                updateCurrentPageItemContent();
                updateUI();
                return true;
            }
        });

        arrow_right_large_frame = v.findViewById(R.id.arrow_right_large_frame);
        // Mirror of the left arrow: a click steps one page forward, a long click jumps to the last
        // page of the list.
        UIUtils.setOnClickListener(arrow_right_large_frame, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPageItem(PageItemsHolder.get(getContext()).getNextPageItem(getCurrentPageItem()));
                updateCurrentPageItemContent();
                updateUI();
            }
        });
        UIUtils.setOnLongClickListener(arrow_right_large_frame, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                VibroUtils.vibroShort(getContext());
                setCurrentPageItem(ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems()));
                updateCurrentPageItemContent();
                updateUI();
                return true;
            }
        });

        period_type_mode_button = v.findViewById(R.id.period_type_mode_button);
        period_type_mode_button.setOnClickListener(view -> changeTrackPeriodType());
        // The period icon and the arrow frame are set before the pages load, so both agree with
        // the period type the pages are read for.
        updateTrackPeriodTypeUI();
        loadPageItems();

        private_messages_frame = (ViewGroup) v.findViewById(R.id.private_messages_frame);
        private_messages_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateMessages();
            }
        });
        private_messages_button = (ImageView) v.findViewById(R.id.private_messages_button);

        // Tapping the banner opens the issues screen; the close button only hides it until the
        // next onResume, where updateIssuesBannerUI checks again.
        issues_banner_frame = v.findViewById(R.id.issues_banner_frame);
        UIUtils.setOnClickListener(issues_banner_frame, view -> UIUtils.startActivity(IssuesActivity.newIntent(getContext()), false, getContext()));
        issues_banner_close_button = v.findViewById(R.id.issues_banner_close_button);
        UIUtils.setOnClickListener(issues_banner_close_button, view -> UIUtils.setVisibility(issues_banner_frame, false));

        // The route summary panel starts hidden; updateRoadsUIControls and
        // updateCurrentRouteRoadUI show it once a route with roads exists.
        map_route_layout_id = (ViewGroup) v.findViewById(R.id.map_route_layout_id);
        UIUtils.setVisibility(map_route_layout_id, false);

        route_distance_text_view = (TextView) v.findViewById(R.id.route_distance_text_view);
        route_distance_metrics_text_view = (TextView) v.findViewById(R.id.route_distance_metrics_text_view);
        route_duration_text_view = (TextView) v.findViewById(R.id.route_duration_text_view);
        route_roads_frame_view = (ViewGroup) v.findViewById(R.id.route_roads_frame_view);
        // Switches to the next alternative road of the route when the map supports routes, then
        // refreshes the road counter and the distance and duration shown.
        route_roads_frame_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
                    ((MapRouteSupport) mMapContainerFragment).nextRoad();
                    updateRoadsUIControls();
                    updateCurrentRouteRoadUI();
                }
            }
        });
        route_current_text_view = (TextView) v.findViewById(R.id.route_current_text_view);
        route_count_text_view = (TextView) v.findViewById(R.id.route_count_text_view);

        route_type_button = (ImageButton) v.findViewById(R.id.route_type_button);
        route_type_button.setOnClickListener(view -> {
            getAvailableActivity(activity -> {
                // Popup offsets: in portrait x is -4 dp + 44 dp = 40 dp and y is the bottom
                // toolbar height plus the route panel height; in landscape the toolbar sits at the
                // side, so x adds its width and y holds only the route panel height.
                int offsetX = (UIUtils.isLandscapeScreenOrientation(activity) ? bottom_toolbar.getWidth() :
                        DpToPxAndPxToDpUtils.convertDpToPixel(-4)) +
                        DpToPxAndPxToDpUtils.convertDpToPixel(44);
                int offsetY = (UIUtils.isLandscapeScreenOrientation(activity) ? 0 : bottom_toolbar.getHeight()) +
                        map_route_layout_id.getHeight();
                MenuHelperUI.showChangeRouteTypeMenu(activity, route_type_button,
                        true, offsetX, offsetY,
                        (menuView, index, isChecked) -> {
                            // The picked type is saved, the icon refreshed and the routes rebuilt
                            // with it; the listener is set again so the rebuild reports back to
                            // this screen.
                            Settings.get(getContext()).setCurrentRouteType(MenuHelperUI.menuIndexToRouteType(index));
                            updateCurrentRouteTypeUI();
                            if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
                                ((MapRouteSupport) mMapContainerFragment).setOnRebuildRoutesCallback(mOnRebuildRoute);
                                ((MapRouteSupport) mMapContainerFragment).rebuildRoutes();
                            }
                        });
            });
        });
        route_menu_button = v.findViewById(R.id.route_menu_button);
        // Attaches the route popup to its button now; the method returns early if the button is
        // missing from the layout.
        updateRouteContextMenu();

        bottom_toolbar = v.findViewById(R.id.bottom_toolbar);

        my_tracks_frame = v.findViewById(R.id.my_tracks_frame);
        // Toolbar frames react to the whole frame, not only the icon, so a tap on the title text
        // also works.
        my_tracks_frame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTrackList();
            }
        });
        my_tracks_button = (ImageView) v.findViewById(R.id.my_tracks_button);

        feed_frame = v.findViewById(R.id.feed_frame);
        feed_frame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showFeedList();
            }
        });
        feed_button = (ImageView) v.findViewById(R.id.feed_button);

        track_start_frame = v.findViewById(R.id.track_start_frame);
        track_start_frame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startNewTrack();
            }
        });
        track_start_button = (ImageView) v.findViewById(R.id.track_start_button);

        notifications_frame = v.findViewById(R.id.notifications_frame);
        notifications_frame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showNotificationsList();
            }
        });
        notifications_button = (ImageView) v.findViewById(R.id.notifications_button);

        sync_frame = v.findViewById(R.id.sync_frame);
        UIUtils.setOnClickListener(sync_frame, new View.OnClickListener() {
            public void onClick(View view) {
                sync();
            }
        });
        // A long press asks before a forced sync with sync(true), while a plain tap runs
        // sync(false) at once without a dialog.
        UIUtils.setOnLongClickListener(sync_frame, new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                VibroUtils.vibroMedium(getContext());
                getAvailableActivity(activity -> {
                    activity.runOnUiThread(() -> MessageUtils.showMessageBox(
                            R.string.re_sync_title,
                            R.string.re_sync_message,
                            R.string.synchronize_button_ok,
                            android.R.string.cancel,
                            R.mipmap.ic_sync_black,
                            activity,
                            new MessageUtils.onDialogFinished() {
                                @Override
                                public void onOKPressed(String tag) {
                                    sync(true);
                                }

                                @Override
                                public void onCancelPressed() {
                                }
                            }));
                });
                return true;
            }
        });
        sync_button = (ImageView) v.findViewById(R.id.sync_button);

        my_tracks_text_view = (TextView) v.findViewById(R.id.my_tracks_text_view);
        feed_text_view = (TextView) v.findViewById(R.id.feed_text_view);
        track_start_text_view = (TextView) v.findViewById(R.id.track_start_text_view);
        notifications_text_view = (TextView) v.findViewById(R.id.notifications_text_view);
        sync_text_view = (TextView) v.findViewById(R.id.sync_text_view);


        // Badge views start hidden; updateMenuCountersUI shows each only when it has something new
        // to report.
        mMyTracksCounterTextView = (TextView) v.findViewById(R.id.my_tracks_counter_textview);
        mMyTracksCounterTextView.setVisibility(View.GONE);

        mFeedCounterTextView = (TextView) v.findViewById(R.id.feed_counter_textview);
        mFeedCounterTextView.setVisibility(View.GONE);

        mPrivateMessagesCounterTextView = (TextView) v.findViewById(R.id.private_messages_counter_text_view);
        mPrivateMessagesCounterTextView.setVisibility(View.GONE);

        mNotificationsCounterTextView = (TextView) v.findViewById(R.id.notification_counter_textview);
        mNotificationsCounterTextView.setVisibility(View.GONE);
        sync_counter_textview = (TextView) v.findViewById(R.id.sync_counter_textview);
        UIUtils.setVisibility(sync_counter_textview, false);

        // The drawer needs an activity to attach to; mTopToolbar and title_text_view are also set
        // inside initNavigationDrawer.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                initNavigationDrawer(v, activity);
            }
        });

        updateTitleControlsUI();

        route_progress_frame = v.findViewById(R.id.route_progress_frame);
        UIUtils.setVisibility(route_progress_frame, false);

        sync_running_progress_frame = v.findViewById(R.id.sync_running_progress_frame);
        // The sync spinner frame must be found before this call, because showSyncProgressBar sets
        // that view's visibility.
        showSyncProgressBar(false);

        online_users_scroll_frame = v.findViewById(R.id.online_users_scroll_frame);
        online_users_frame_view = v.findViewById(R.id.online_users_frame_view);
        online_my_frame_view = v.findViewById(R.id.online_my_frame_view);
        // The own-user chip reuses the ids of the online user row layout; tapping it asks to start
        // or stop sharing the user's own location.
        online_my_user_text_vew = online_my_frame_view.findViewById(R.id.online_user_text_vew);
        online_my_user_progress_view = online_my_frame_view.findViewById(R.id.online_user_progress_view);
        online_my_user_avatar_image_view = online_my_frame_view.findViewById(R.id.online_user_avatar_image_view);
        UIUtils.setOnClickListener(online_my_frame_view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrStopMyOnlineLocationService();
            }
        });

        track_resume_frame = v.findViewById(R.id.track_resume_frame);
        UIUtils.setVisibility(track_resume_frame, false);
        mTrackLastResumeButton = (ImageButton) v.findViewById(R.id.track_resume_button);
        // Asks before resuming the last recent track, showing its start date and time, distance
        // with unit, duration and, when present, its comment on a new line; OK resumes it with
        // recording on. mTrackLast is checked again in the OK handler because onResume or a
        // finished sync can reassign it while the dialog is open.
        mTrackLastResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utils.isNull(getContext()) || Utils.isNull(mTrackLast)) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.continue_track_confirm_title);
                String mess = getResources().getString(
                        R.string.continue_track_confirm_message) + "\n\n";
                mess = mess + mTrackLast.getStartDateFormatted() + " "
                        + mTrackLast.getStartTimeFormatted() + "\n";
                mess = mess + TrackUtils.getDistanceFormatted(mTrackLast,getContext()) + " "
                        + MetricsUtils.getStringMetrics(
                        R.string.distance_miles, R.string.distance_metrics, getContext()) + ". ";
                mess = mess + mTrackLast.getDurationTimeFormatted() + " "
                        + getResources().getString(R.string.duration) + ".";
                mess = mess + (mTrackLast.getComment() != null ? "\n"
                        + mTrackLast.getComment() : "");
                builder.setMessage(mess);
                builder.setPositiveButton(R.string.continue_track_confirm_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (!Utils.isNull(mTrackLast)) {
                                    continueTrack(mTrackLast.getUUID(), true);
                                }
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
        mTrackResumeTextView = (TextView) v.findViewById(R.id.track_resume_text_view);

        // The recording panel starts hidden; updateGPSServiceUI shows it only while the GPS
        // service runs with a current track.
        track_recording_frame = v.findViewById(R.id.track_recording_frame);
        UIUtils.setVisibility(track_recording_frame, false);
        distance_text_view = (TextView) v.findViewById(R.id.distance_text_view);
        distance_metrics_text_view = (TextView) v.findViewById(R.id.distance_metrics_text_view);
        duration_text_view = (TextView) v.findViewById(R.id.duration_text_view);
        total_climb_text_view = (TextView) v.findViewById(R.id.total_climb_text_view);
        total_climb_up_text_view = (TextView) v.findViewById(R.id.total_climb_up_text_view);
        total_climb_down_text_view = (TextView) v.findViewById(R.id.total_climb_down_text_view);
        total_climb_metrics_text_view = (TextView) v.findViewById(R.id.total_climb_metrics_text_view);
        total_climb_up_metrics_text_view = (TextView) v.findViewById(R.id.total_climb_up_metrics_text_view);
        total_climb_down_metrics_text_view = (TextView) v.findViewById(R.id.total_climb_down_metrics_text_view);
        max_climb_text_view = (TextView) v.findViewById(R.id.max_climb_text_view);
        max_climb_metrics_text_view = (TextView) v.findViewById(R.id.max_climb_metrics_text_view);

        open_track_activity_button = (ImageButton) v.findViewById(R.id.open_track_activity_button);
        // Opens the screen of the track being recorded through TrackerGPSServiceHelper, passing
        // the available activity.
        open_track_activity_button.setOnClickListener(view -> getAvailableActivity(TrackerGPSServiceHelper::startTrackActivity));

        // The flag is cleared for every new view before the login decision, so a login started by
        // an earlier view does not block this one.
        setLoginActivityStarted(false);
        if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
            if (!Settings.get(getContext()).isDontAskLoginAgain()) login();
            else {
                showBothUserPolicyDialogs();
            }
        } else showBothUserPolicyDialogs();

        // The notification permission check runs on every view creation; startNewTrack checks it
        // again before recording.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                PermissionsHelper.checkNotificationPermissions(activity);
            }
        });

        ThemeHelper.updateApplicationTheme(getContext());

        return v;
    }

    /**
     * Shows the privacy policy dialog and then the terms of service dialog, both with true as
     * first argument. OK does nothing more, while cancelling either calls
     * setActivityResultOKAndClose. Used after a declined or finished login and when no login is
     * asked for.
     */
    private void showBothUserPolicyDialogs() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                PrivacyPolicyHelperUI.showPrivacyPolicyDialog(true,
                        activity,
                        new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String tag) {

                            }

                            @Override
                            public void onCancelPressed() {
                                setActivityResultOKAndClose();
                            }
                        });
                PrivacyPolicyHelperUI.showTermsOfServiceDialog(true,
                        activity,
                        new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String tag) {

                            }

                            @Override
                            public void onCancelPressed() {
                                setActivityResultOKAndClose();
                            }
                        });
            }
        });
    }

    /**
     * Hidden first so a logged-out user sees nothing. Otherwise the user's name and avatar show in
     * the inactive look, grayed with no spinner; updateMyOnlineServiceUI switches to the active
     * look on the next tick when the online-location service runs.
     */
    private void updateOnlineMyFrameUI() {
        UIUtils.setVisibility(online_my_frame_view, false);
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if (Utils.isNull(currentUser)) return;

        UIUtils.setText(online_my_user_text_vew, currentUser.getNameCoalesce());

        TravelTrackerHelper.updateCurrentUserAvatar(online_my_user_avatar_image_view, getContext());

        UIUtils.setVisibility(online_my_frame_view, true);
        UIUtils.setVisibility(online_my_user_progress_view, false);
        UIUtils.setImageViewGrayed(online_my_user_avatar_image_view, true);
    }

    /**
     * Reads the stored locations on the calling thread, often the timer or download thread, and
     * builds the list on the UI thread. The list is emptied first, so every call redraws it from
     * scratch. Locations whose user is not in the local user table get no row but still go to the
     * map. Any exception is logged and the list is left as far as it was built.
     */
    private void updateOnlineUserLocationsUI() {
        if (Utils.isNull(getContext())) return;
        final List<UserLocation> userLocations = UserLocationDbHelper.get(getContext()).getUserLocations();
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            online_users_frame_view.removeAllViews();
                            if (ListUtils.isEmpty(userLocations)) {
                                updateUserLocationMarkers(userLocations);
                                return;
                            }
                            LayoutInflater inflater = LayoutInflater.from(activity);
                            for (UserLocation userLocation : userLocations) {
                                User user = UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID());
                                if (Utils.isNull(user)) continue;

                                View userLocationListItem = inflater.inflate(R.layout.list_item_online_user, online_users_frame_view, false);
                                ImageView online_user_avatar_image_view = userLocationListItem.findViewById(R.id.online_user_avatar_image_view);
                                TextView online_user_text_vew = userLocationListItem.findViewById(R.id.online_user_text_vew);
                                TextView online_user_last_timestamp_textview = userLocationListItem.findViewById(R.id.online_user_last_timestamp_textview);
                                ImageButton menu_button = (ImageButton) userLocationListItem.findViewById(R.id.menu_button);

                                online_user_avatar_image_view.setImageBitmap(BitmapUtils.createCopyBitmap(
                                        UserAvatarHelper.getAvatarImage(user, getContext())));

                                UIUtils.setText(online_user_text_vew, user.getNameCoalesce());
                                // Age in whole minutes, truncated by the int cast: a timestamp
                                // 150000 ms old gives 150 s, 2.5 minutes, shown as 2.
                                long diff = Calendar.getInstance().getTime().getTime() - userLocation.getTimeStamp().getTime();
                                UIUtils.setText(online_user_last_timestamp_textview,
                                        getString(R.string.track_online_last_timestamp, (int) (((double) diff / 1000) / 60)));

                                userLocationListItem.setTag(userLocation);
                                // A tap centers the map on that user; the row's menu button and a
                                // long press on the row open the same route menu, anchored to the
                                // button or the row.
                                UIUtils.setOnClickListener(userLocationListItem, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        centerMapOnLocation(userLocation.toTrackLocation());
                                    }
                                });
                                UIUtils.setOnClickListener(menu_button, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        runRouteOnlineUserContextMenu(menu_button, userLocation);
                                    }
                                });
                                UIUtils.setOnLongClickListener(userLocationListItem, new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        runRouteOnlineUserContextMenu(userLocationListItem, userLocation);
                                        return true;
                                    }
                                });
                                online_users_frame_view.addView(userLocationListItem);
                            }

                            updateUserLocationMarkers(userLocations);
                        } catch (Exception e) {
                            Log.e(TAG, "updateOnlineUserLocationsUI.run: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a popup from menu_route_online_user anchored to the given view. Only the three
     * handled items are forced visible; any other item keeps its inflated visibility. Profile
     * opens the user screen, the route item routes from the current position to the user, and
     * hiding deletes the stored location and redraws the list until the next successful download
     * rewrites the table.
     */
    private void runRouteOnlineUserContextMenu(final View anchor, final UserLocation userLocation) {
        if (Utils.isNull(getContext())) return;
        final MenuBuilder menu = new MenuBuilder(getContext());
        final MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.menu_route_online_user, menu);

        for (MenuItem menuItem : menu.getVisibleItems()) {
            final int itemId = menuItem.getItemId();
            if (!(itemId == R.id.open_profile_item
                    || itemId == R.id.menu_to_item
                    || itemId == R.id.menu_hide_route_item
            )) {
                continue;
            } else {
                menuItem.setVisible(true);
            }
        }

        final MenuPopupHelper popup = new MenuPopupHelper(getContext(), menu, anchor);
        // Icons are forced on because a popup built from MenuBuilder hides item icons by default.
        popup.setForceShowIcon(true);

        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                final int itemId = item.getItemId();
                if (itemId == R.id.open_profile_item) {
                    getAvailableActivity(activity -> activity.startActivity(UserInfoActivity.newIntent(userLocation.getUserUUID(), getContext())));
                } else if (itemId == R.id.menu_to_item) {
                    buildRouteToUserLocation(userLocation);
                } else if (itemId == R.id.menu_hide_route_item) {
                    UserLocationDbHelper.get(getContext()).delete(userLocation);
                    updateOnlineUserLocationsUI();
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        UIUtils.showPopup(popup);
    }

    /**
     * The menu is rebuilt on every tap from menu_route, forcing visible the rebuild, reverse and
     * clear items. Rebuild and reverse go straight to the map, while clear asks for confirmation
     * first.
     */
    private void updateRouteContextMenu() {
        if (Utils.isNull(route_menu_button)) return;
        route_menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View anchor) {
                if (Utils.isNull(getContext())) return;
                final MenuBuilder menu = new MenuBuilder(getContext());
                final MenuInflater inflater = new MenuInflater(getContext());
                MenuCompat.setGroupDividerEnabled(menu, true);
                inflater.inflate(R.menu.menu_route, menu);

                for (MenuItem menuItem : menu.getVisibleItems()) {
                    final int itemId = menuItem.getItemId();
                    if (!(itemId == R.id.menu_rebuild_route_item
                            || itemId == R.id.menu_reverse_route_item
                            || itemId == R.id.menu_clear_route_item
                    )) {
                        continue;
                    } else {
                        menuItem.setVisible(true);
                    }
                }

                final MenuPopupHelper popup = new MenuPopupHelper(getContext(), menu, anchor);
                popup.setForceShowIcon(true);

                menu.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        final int itemId = item.getItemId();
                        if (itemId == R.id.menu_rebuild_route_item) {
                            rebuildRoute();
                        } else if (itemId == R.id.menu_reverse_route_item) {
                            reverseRoute();
                        } else if (itemId == R.id.menu_clear_route_item) {
                            removeRoute();
                        }
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });

                popup.show();
            }

        });
    }

    private void buildRouteToUserLocation(UserLocation userLocation) {
        if (Utils.isNull(userLocation)) return;
        buildRouteToLocation(userLocation.toTrackLocation());
    }

    /**
     * Needs a known current position; without one, or without a route-capable map, nothing
     * happens. The route runs from the current position to the target, and rebuildRoutes then
     * reports through mOnRebuildRoute.
     */
    private void buildRouteToLocation(TrackLocation trackLocation) {
        if (Utils.isNull(trackLocation)) return;
        GeoPoint currentGeo = TrackUtils.getCurrentLocation(getContext());
        if (Utils.isNull(currentGeo)) return;
        if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
            (((MapRouteSupport) mMapContainerFragment)).setOnRebuildRoutesCallback(mOnRebuildRoute);
            ((MapRouteSupport) mMapContainerFragment).setRouteFromPoint(currentGeo);
            ((MapRouteSupport) mMapContainerFragment).setRouteToPoint(new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude()));
            (((MapRouteSupport) mMapContainerFragment)).rebuildRoutes();
        }
    }

    /**
     * The listener is attached again before each rebuild so the result reaches this screen even
     * after the map was replaced.
     */
    private void rebuildRoute() {
        if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
            (((MapRouteSupport) mMapContainerFragment)).setOnRebuildRoutesCallback(mOnRebuildRoute);
            (((MapRouteSupport) mMapContainerFragment)).rebuildRoutes();
        }
    }

    /**
     * Asks the map to reverse the current route; the listener is attached first so the spinner and
     * road panel follow the outcome.
     */
    private void reverseRoute() {
        if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
            (((MapRouteSupport) mMapContainerFragment)).setOnRebuildRoutesCallback(mOnRebuildRoute);
            (((MapRouteSupport) mMapContainerFragment)).reverseRoute();
        }
    }

    /**
     * Clearing also stores a null route in Settings; otherwise onResume, which reloads the route
     * from Settings into the map, would bring it back.
     */
    private void removeRoute() {
        MessageUtils.showMessageBox(R.string.route_title, R.string.ask_remove_route_message,
                R.string.clear_button_ok, android.R.string.cancel,
                R.drawable.ic_trash_gray_3, getContext(), new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String tag) {
                        if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
                            (((MapRouteSupport) mMapContainerFragment)).clearRoutes();
                            Settings.get(getContext()).setCurrentRoute(null);
                            updateRoadsUIControls();
                        }
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                });
    }

    /**
     * Icon of the route's own type, falling back to the route type saved in Settings when there is
     * no route or the route has no type.
     */
    private void updateCurrentRouteTypeUI() {
        if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
            Route route = (((MapRouteSupport) mMapContainerFragment)).getRoute();
            route_type_button.setImageResource(
                    TrackHelperUI.getTrackTypeImage(Utils.isNull(route) || Utils.isNull(route.getRouteType()) ?
                            Settings.get(getContext()).getCurrentRouteType() : route.getRouteType()));
        }
    }

    /**
     * Hides the panel when there is no route or no current road. Otherwise shows the road length
     * formatted for the distance unit and its duration in seconds rounded to a whole number, e.g.
     * 754.6 s becomes 755.
     */
    private void updateCurrentRouteRoadUI() {
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
                    Route route = (((MapRouteSupport) mMapContainerFragment)).getRoute();
                    if (Utils.isNull(route)) {
                        UIUtils.setVisibility(map_route_layout_id, false);
                        return;
                    }
                    Road road = route.getCurrentRoad();
                    if (Utils.isNull(road)) {
                        UIUtils.setVisibility(map_route_layout_id, false);
                        return;
                    }
                    UIUtils.setVisibility(map_route_layout_id, true);
                    route_distance_text_view.setText(TrackUtils.getDistanceFormatted(road.mLength, getContext()));
                    route_distance_metrics_text_view.setText(MetricsUtils.getStringMetrics(
                            R.string.miles_title, R.string.metrics_title, getContext()));
                    route_duration_text_view.setText(DateUtils.getShortDurationSecondsFormatted(Math.round(road.mDuration)));
                }
            });
        });
    }

    /**
     * The panel is visible only when the route has roads, the road switcher only for two or more
     * roads, showing a 1-based position: index 1 of 3 roads reads 2 and 3. Also refreshes the type
     * icon and the map's camera button; without a route-capable map the panel is hidden.
     */
    private void updateRoadsUIControls() {
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                if (!Utils.isNull(mMapContainerFragment) && (mMapContainerFragment instanceof MapRouteSupport)) {
                    Route route = (((MapRouteSupport) mMapContainerFragment)).getRoute();
                    if (Utils.isNull(route)) {
                        UIUtils.setVisibility(map_route_layout_id, false);
                        return;
                    }
                    UIUtils.setVisibility(map_route_layout_id, route.isRoadsExists());
                    UIUtils.setVisibility(route_roads_frame_view, false);
                    if (route.getRoadsCount() > 1) {
                        UIUtils.setVisibility(route_roads_frame_view, true);
                        route_current_text_view.setText(DecimalUtils.formatInteger(route.getCurrentRoadIndex() + 1));
                        route_count_text_view.setText(DecimalUtils.formatInteger(route.getRoadsCount()));
                    }
                    updateCurrentRouteTypeUI();
                    if (!(mMapContainerFragment instanceof MapSupport)) return;
                    (((MapSupport) mMapContainerFragment)).updateMoveCameraButtonState();
                    return;
                }
                UIUtils.setVisibility(map_route_layout_id, false);
            });
        });
    }


    private void testErrorActivityScrolling() {
        startActivity(ErrorActivity.newIntent(getContext(), "dfjksdjf fk jsld fjsld f",
                " mTrackContinueButton = (Button) view.findViewById(R.id.track_continue);\n" +
                        "        mTrackContinueButton.setOnClickListener(new View.OnClickListener() {\n" +
                        "            @Override\n" +
                        "            public void onClick(View view) {\n" +
                        "                if (!Utils.isNull(mTrackToResume)) {\n" +
                        "                    continueTrack(mTrackToResume.getUUID());\n" +
                        "                }\n" +
                        "            }\n" +
                        "        });\n" +
                        "            public void onClick(View view) {\n" +
                        "                if (!Utils.isNull(mTrackToResume)) {\n" +
                        "                    continueTrack(mTrackToResume.getUUID());\n" +
                        "                }\n" +
                        "            }\n" +
                        "        });\n" +
                        "\n" +
                        "        });"));
    }

    private void recalcDistanceTracks() {
        User user = CurrentUser.get(getContext()).getCurrentUser();
        for (Track track : TrackDbHelper.get(getContext()).getAllTracks()) {
            if (track.getUserUUID().equals(user.getUUID())
                    && track.getActive().equals(1)) {
                track.recalculateTotals();
                TrackDbHelper.get(getContext()).update(track);
            }
        }
        clearTracks();
    }

    private void updateTracks() {
        User user = CurrentUser.get(getContext()).getCurrentUser();
        for (Track track : TrackDbHelper.get(getContext()).getAllTracks()) {
            track.setUserUUID(user.getUUID());
            TrackDbHelper.get(getContext()).update(track);
        }
        clearTracks();
    }

    private void clearTracks() {
        for (Track track : TrackDbHelper.get(getContext()).getAllTracks()) {
            if (!track.getActive().equals(1)) {
                TrackDbHelper.get(getContext()).deleteReal(track);
            }
        }
    }

    /**
     * Flag 0 leaves out BIND_AUTO_CREATE, so binding only connects to a service that already runs
     * and never starts one; bindServiceIfRunning checks that first. The flag is set when
     * bindService is called, before the connection arrives.
     */
    private void doBindService() {
        getAvailableActivity(activity -> {
            activity.bindService(TrackerGPSService.newIntent(activity), mConnection, 0);
            mIsBound = true;
        });
    }

    /**
     * Unbinds only when the flag says a bind was made, then clears it, so calls for a service
     * never bound do nothing.
     */
    private void doUnbindService() {
        getAvailableActivity(activity -> {
            if (mIsBound) {
                activity.unbindService(mConnection);
                mIsBound = false;
            }
        });
    }

    /**
     * Same bind pattern as doBindService, for the online-location service; flag 0 again only
     * attaches to a running service.
     */
    private void doBindMyOnlineService() {
        getAvailableActivity(activity -> {
            activity.bindService(MyOnlineLocationService.newIntent(activity), mMyOnlineConnection, 0);
            mMyOnlineIsBound = true;
        });
    }

    private void doUnbindMyOnlineService() {
        getAvailableActivity(activity -> {
            if (mMyOnlineIsBound) {
                activity.unbindService(mMyOnlineConnection);
                mMyOnlineIsBound = false;
            }
        });
    }

    /**
     * Same bind pattern for the sync service, which updateSyncServiceUI needs before it shows the
     * spinner.
     */
    private void doBindSyncService() {
        getAvailableActivity(activity -> {
            activity.bindService(SyncService.newIntent(activity), mSyncConnection, 0);
            mSyncIsBound = true;
        });
    }

    private void doUnbindSyncService() {
        getAvailableActivity(activity -> {
            if (mSyncIsBound) {
                activity.unbindService(mSyncConnection);
                mSyncIsBound = false;
            }
        });
    }

    /**
     * Unbinds all three services when the fragment is destroyed; each unbind runs only when its
     * flag is set and an activity is still available.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
        doUnbindMyOnlineService();
        doUnbindSyncService();
    }

    /**
     * Called on every timer tick and from onResume, so the binding follows the service's life:
     * bound while it runs, unbound once it has stopped.
     */
    private void bindServiceIfRunning() {
        if (Utils.isNull(getContext())) return;
        if (ServiceUtils.isServiceRunning(getContext(), TrackerGPSService.class)) {
            doBindService();
        } else {
            doUnbindService();
        }
    }

    private void bindMyOnlineServiceIfRunning() {
        if (Utils.isNull(getContext())) return;
        if (ServiceUtils.isServiceRunning(getContext(), MyOnlineLocationService.class)) {
            doBindMyOnlineService();
        } else {
            doUnbindMyOnlineService();
        }
    }

    private void bindSyncServiceIfRunning() {
        if (Utils.isNull(getContext())) return;
        if (ServiceUtils.isServiceRunning(getContext(), SyncService.class)) {
            doBindSyncService();
        } else {
            doUnbindSyncService();
        }
    }

    /**
     * Hides the recording panel and enables the start button again, undoing what
     * updateGPSServiceUI does while recording.
     */
    private void hideRecordingFrameUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            UIUtils.setVisibility(track_recording_frame, false);
            setToolbarButtonEnabled(true, track_start_button, track_start_text_view);
        }));
    }

    /**
     * The panel is hidden when there is no context, no bound service, the service has stopped, or
     * it has no current track. Otherwise distance, duration and climb figures are shown, the
     * resume frame hidden and the start button disabled, so a second recording cannot start from
     * the toolbar while one runs.
     */
    private void updateGPSServiceUI() {
        if (Utils.isNull(getContext())) {
            hideRecordingFrameUI();
            return;
        }

        if (Utils.isNull(mService)) {
            hideRecordingFrameUI();
            return;
        }

        if (!ServiceUtils.isServiceRunning(getContext(), TrackerGPSService.class)) {
            hideRecordingFrameUI();
            return;
        }

        Track track = mService.getCurrentTrack();
        if (Utils.isNull(track)) {
            hideRecordingFrameUI();
            return;
        }
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                if (Utils.isNull(getContext())) {
                    return;
                }
                UIUtils.setVisibility(track_recording_frame, true);
                UIUtils.setVisibility(track_resume_frame, false);
                setToolbarButtonEnabled(false, track_start_button, track_start_text_view);

                distance_text_view.setText(TrackUtils.getDistanceFormatted(track, getContext()));
                distance_metrics_text_view.setText(MetricsUtils.getStringMetrics(R.string.miles_title, R.string.metrics_title, getContext()));

                duration_text_view.setText(DateUtils.getShortDurationFormatted(track.getDurationTimeStillRunning()));

                // Climb values pass through MetricsUtils.toFeet with the context, then longValue
                // cuts them to whole numbers: 123.7 shows as 123.
                total_climb_text_view.setText(String.format(Locale.getDefault(), "%d",
                        MetricsUtils.toFeet(track.getTotalClimb(), getContext()).longValue()));
                total_climb_up_text_view.setText(String.format(Locale.getDefault(), "%d",
                        MetricsUtils.toFeet(track.getTotalClimbUp(), getContext()).longValue()));
                total_climb_down_text_view.setText(String.format(Locale.getDefault(), "%d",
                        MetricsUtils.toFeet(track.getTotalClimbDown(), getContext()).longValue()));

                // One label is built and used for total, up and down climb, and built again the
                // same way for max climb.
                String strClimbMetrics = getResources().getString(R.string.total_climb,
                        MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext()));

                total_climb_metrics_text_view.setText(strClimbMetrics);
                total_climb_up_metrics_text_view.setText(strClimbMetrics);
                total_climb_down_metrics_text_view.setText(strClimbMetrics);

                max_climb_text_view.setText(String.format(Locale.getDefault(), "%d",
                        MetricsUtils.toFeet(track.getMaxClimb(), getContext()).longValue()));
                max_climb_metrics_text_view.setText(getResources().getString(R.string.total_climb,
                        MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext())));
            });
        });
    }

    /**
     * Only switches the own-user chip to the active look, spinner on and avatar in color; the
     * inactive look comes from updateOnlineMyFrameUI and stopMyOnlineLocationService.
     */
    private void updateMyOnlineServiceUI() {
        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNull(mMyOnlineService)) {
            return;
        }

        if (!ServiceUtils.isServiceRunning(getContext(), MyOnlineLocationService.class)) {
            return;
        }
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                if (Utils.isNull(getContext())) {
                    return;
                }
                UIUtils.setVisibility(online_my_user_progress_view, true);
                UIUtils.setImageViewGrayed(online_my_user_avatar_image_view, false);
            });
        });
    }

    /**
     * Needs a bound sync service; a bound but stopped service hides the spinner, a running one
     * shows it.
     */
    private void updateSyncServiceUI() {
        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNull(mSyncService)) {
            return;
        }

        if (!ServiceUtils.isServiceRunning(getContext(), SyncService.class)) {
            showSyncProgressBar(false);
            return;
        }

        showSyncProgressBar(true);
    }

    /**
     * The flag is cleared before login starts, so the login screen opens once per request even
     * though onResume calls this on every resume.
     */
    private void checkNeedToReLogin() {
        if (Settings.get(getContext()).isNeedToReLogin()) {
            Settings.get(getContext()).setNeedToReLogin(false);
            login();
        }
    }

    /**
     * Order of work: resume any unfinished track, refresh panels and bindings, register the
     * network receiver, refresh drawer and badges, restart both timers, show the tutorial, handle
     * geo, deep-link and shared-GPX intents, restore the saved route, process notifications and
     * the issues banner, and finally request a new login when flagged.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkNotEndedTrackAndResume();

        updateResumeTrackUI();
        bindServiceIfRunning();
        bindMyOnlineServiceIfRunning();

        // A new receiver every resume, unregistered and dropped in onPause; when its task
        // completes, the badges are refreshed so counts follow network changes.
        mNetworkStateReceiver = new NetworkStateReceiver();
        mNetworkStateReceiver.setCallBack(new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                updateMenuCountersUI();
            }

            @Override
            public void onTaskFailed(String error) {
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> result) {
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> result) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> result) {

            }
        });
        // Registered for CONNECTIVITY_ACTION with the fragment's context, and only when a context
        // exists.
        if (!Utils.isNull(getContext()))
            getContext().registerReceiver(mNetworkStateReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateMainMenuUI();
        updateMenuCountersUI();
        updateTrackPeriodTypeUI();


        if (!Utils.isNull(mMapContainerFragment)) ((MapSupport) mMapContainerFragment).forceCameraMoveUI();

        updateCurrentUserAvatar();
        updateOnlineMyFrameUI();
        updateOnlineUserLocationsUI();

        // Each timer is stopped before it starts, so repeated resumes never leave two timers
        // running.
        stopTimerUI();
        startTimerUI();
        stopOnlineUserLocationsTimerUI();
        startOnlineUserLocationsTimer();

        showTutorial();

        processGeoIntent();
        processDeepLinkingIntent();
        processExternalGPXFile();

        // The route saved in Settings goes to the map; the camera moves to it only when no
        // start-screen map bounds are saved, so a saved map view takes precedence over the route.
        if (mMapContainerFragment instanceof MapRouteSupport) {
            ((MapRouteSupport) mMapContainerFragment).setRoute(Settings.get(getContext()).getCurrentRoute());
            if (Utils.isNull(Settings.get(getContext()).getCurrentMapStartScreenBounds())) {
                (((MapRouteSupport) mMapContainerFragment)).moveCameraToRouteRoadUI();
            }
        }
        updateRoadsUIControls();

        processOnlineNotification();
        processNotification();
        updateIssuesBannerUI();

        checkNeedToReLogin();
    }

    /**
     * Hidden first; the check is skipped while login is pending or the issue assistant is off. The
     * check runs asynchronously and its callback reads the setting again, so turning the assistant
     * off meanwhile keeps the banner hidden. A shown banner is brought in front of the map.
     */
    private void updateIssuesBannerUI() {
        UIUtils.setVisibility(issues_banner_frame, false);
        if (isLoginActivityStarted()) {
            return;
        }
        if (!Settings.get(getContext()).isIssueAssistant()) {
            return;
        }
        IssuesHelper.startIsIssuesExist(getContext(),
                bIssueExists -> getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.setVisibility(issues_banner_frame, bIssueExists && Settings.get(getContext()).isIssueAssistant());
                                if (bIssueExists) {
                                    UIUtils.bringToFront(issues_banner_frame);
                                }
                            }
                        });
                    }
                }));
    }

    /**
     * Handles a geo: intent whose query holds q=lat,lon: the query q=48.85,2.35 gives latitude
     * 48.85 and longitude 2.35. The location is stored as the marked place and the camera moved to
     * it, and the intent data is cleared so later resumes skip it. A query lacking q= or a comma
     * throws, and the error is logged.
     */
    private void processGeoIntent() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (Utils.isNull(activity.getIntent())) return;
                if (!"geo".equals(activity.getIntent().getScheme())) return;
                if (Utils.isNull(activity.getIntent().getData()) || Utils.isNull(activity.getIntent().getData().getQuery()))
                    return;
                try {
                    String query = activity.getIntent().getData().getQuery();
                    String sLatLon = query.split("q=")[1];
                    String[] latLon = sLatLon.split(",");
                    // Both parts are prepared for parsing in any locale; if either comes back
                    // blank, nothing is marked.
                    String latitudeStr = DecimalUtils.prepareForParseDoubleFromAnyLocale(latLon[0], 15);
                    String longitudeStr = DecimalUtils.prepareForParseDoubleFromAnyLocale(latLon[1], 15);
                    if (StringUtils.isNullOrBlank(latitudeStr, longitudeStr)) return;
                    // TrackLocation takes longitude first, then latitude, which is why the order
                    // here is the reverse of the query.
                    TrackLocation trackLocation = new TrackLocation(
                            DecimalUtils.parseDouble(longitudeStr),
                            DecimalUtils.parseDouble(latitudeStr));
                    Settings.get(getContext()).setGeoMarkedLocation(trackLocation);
                    if (mMapContainerFragment instanceof MapSupport) ((MapSupport) mMapContainerFragment).moveCameraToGeoTrackLocation();
                    activity.getIntent().setData(null); //Reset
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "\n" + activity.getIntent().getData().getQuery() + "\n" + Debug.getStackTrace(e));
                }
            }
        });
    }

    /**
     * A VIEW intent with a poi_uuid query parameter opens that POI. The data is cleared before the
     * list starts so it is not reopened on the next resume. The result comes back on
     * REQUEST_POI_LIST.
     */
    private void processDeepLinkingIntent() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (Utils.isNull(activity)) return;
                if (Utils.isNull(activity.getIntent())) return;
                if (!Intent.ACTION_VIEW.equals(activity.getIntent().getAction())) return;
                if (Utils.isNull(activity.getIntent().getData())) return;
                String poiUUIDStr = null;
                try {
                    poiUUIDStr = activity.getIntent().getData().getQueryParameter("poi_uuid");
                    if (StringUtils.isNullOrBlank(poiUUIDStr)) return;
                    activity.getIntent().setData(null); //Reset
                    // A poi_uuid that is not a valid UUID makes UUID.fromString throw; the error
                    // is logged, and since the data was already cleared the link is not tried
                    // again.
                    activity.startActivityForResult(POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI, UUID.fromString(poiUUIDStr), getContext()), RequestCodes.REQUEST_POI_LIST);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "\n" + poiUUIDStr + "\n" + Debug.getStackTrace(e));
                }
            }
        });
    }

    /**
     * Handles a file shared to the app with ACTION_SEND and an EXTRA_STREAM URI. The extra is
     * removed before import so a later resume with the same intent does not import the file twice.
     */
    private void processExternalGPXFile() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                final Intent data = activity.getIntent();
                if (Utils.isNull(data)) return;
                if (!Intent.ACTION_SEND.equals(data.getAction())) return;
                final Uri uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
                if (Utils.isNull(uri)) return;
                data.removeExtra(Intent.EXTRA_STREAM); // reset...
                confirmCreateTrackFromGPX(uri);
            }
        });
    }

    /**
     * Returns null when no such button exists; mTopToolbar must already be set by
     * initNavigationDrawer. An id of -1 is View.NO_ID.
     */
    private View findMainMenuButton() {
        View resultView = null;
        // the drawer toggle is the toolbar image button without id
        for (int i = 0; i < mTopToolbar.getChildCount(); i++) {
            final View child = mTopToolbar.getChildAt(i);
            if (child instanceof AppCompatImageButton) {
                if (((AppCompatImageButton) child).getId() == -1) {
                    resultView = child;
                    break;
                }
            }
        }
        return resultView;
    }

    /**
     * Registers the tutorial steps in display order, each with its view, text and key; the
     * main-menu and messages steps use Gravity.BOTTOM.
     */
    private void initTutorial() {
        getAvailableActivity(activity -> {
            mShowcaseHelper = new ShowcaseHelper(activity);
            mShowcaseHelper.add(findMainMenuButton(), R.string.tutorial_main_menu, "tutorial_main_menu", Gravity.BOTTOM);
            mShowcaseHelper.add(track_start_button, R.string.tutorial_start_record, "tutorial_start_record");
            mShowcaseHelper.add(my_tracks_button, R.string.tutorial_my_records, "tutorial_my_records");
            mShowcaseHelper.add(sync_button, R.string.tutorial_sync, "tutorial_sync");
            mShowcaseHelper.add(feed_button, R.string.tutorial_feed, "tutorial_feed");
            mShowcaseHelper.add(notifications_button, R.string.tutorial_notifications, "tutorial_notifications");
            mShowcaseHelper.add(private_messages_button, R.string.tutorial_messages, "tutorial_messages", Gravity.BOTTOM);
        });
    }

    /**
     * Skipped while login is pending; the helper is created on first use, its counter cleared and
     * the next step shown, once per resume.
     */
    private void showTutorial() {
        if (isLoginActivityStarted()) return;
        if (Utils.isNull(mShowcaseHelper)) initTutorial();
        mShowcaseHelper.clearTooltipsCounter();
        mShowcaseHelper.showNext();
    }

    private void updateCurrentUserAvatar() {
        TravelTrackerHelper.updateCurrentUserAvatar(mAvatarImageView, getContext());
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * hence the empty catch. Both timers stop so no download or UI tick runs while the screen is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!Utils.isNull(mNetworkStateReceiver)) {
            try {
                getContext().unregisterReceiver(mNetworkStateReceiver);
            } catch (Exception e) {
            }
            mNetworkStateReceiver = null;
        }
        stopTimerUI();
        stopOnlineUserLocationsTimerUI();
    }

    /**
     * Rebuilds the account-dependent drawer items on each call. All of them are removed first, so
     * repeated calls add no duplicates; they are then inserted at fixed positions 6 to 12 and 17,
     * which assume the base order from initNavigationDrawer. Without a user, a login item and
     * divider go to positions 1 and 2 and the account items are removed again. Header text,
     * buttons and pro badge follow the same state.
     */
    private void updateMainMenuUI() {
        if (Utils.isNull(getContext())) return;
        mMenu.removeItem(MENU_ITEM_LOGIN);
        mMenu.removeItem(MENU_ITEM_LOGIN_DIVIDER);
        mMenu.removeItems(MENU_ITEM_LOGIN_DIVIDER_2, MENU_ITEM_FEED, MENU_ITEM_FRIEND_POIS_LIST, MENU_ITEM_PRIVATE_MESSAGES,
                MENU_ITEM_NOTIFICATIONS, MENU_ITEM_FRIENDS, MENU_ITEM_SYNC, MENU_ITEM_ASK_QUESTION);
        mMenu.addItemAtPosition(new DividerDrawerItem().withIdentifier(MENU_ITEM_LOGIN_DIVIDER_2), 6);

        mMenu.addItemAtPosition(
                new PrimaryDrawerItem().withName(R.string.menu_feed).withIcon(R.mipmap.ic_feed)
                        .withSelectable(false).withIdentifier(MENU_ITEM_FEED), 7);
        mMenu.addItemAtPosition(
                new PrimaryDrawerItem().withName(R.string.menu_friend_pois).withIcon(R.mipmap.ic_feed_poi)
                        .withSelectable(false).withIdentifier(MENU_ITEM_FRIEND_POIS_LIST), 8);
        mMenu.addItemAtPosition(
                new PrimaryDrawerItem().withName(R.string.menu_private_messages).withIcon(R.drawable.ic_chat)
                        .withSelectable(false).withIdentifier(MENU_ITEM_PRIVATE_MESSAGES), 9);
        mMenu.addItemAtPosition(
                new PrimaryDrawerItem().withName(R.string.menu_notifications).withIcon(R.mipmap.ic_notification)
                        .withSelectable(false).withIdentifier(MENU_ITEM_NOTIFICATIONS), 10);
        mMenu.addItemAtPosition(
                new PrimaryDrawerItem().withName(R.string.menu_friends).withIcon(R.mipmap.ic_friends_dark)
                        .withSelectable(false).withIdentifier(MENU_ITEM_FRIENDS), 11);
        mMenu.addItemAtPosition(
                new PrimaryDrawerItem().withName(R.string.menu_sync).withIcon(R.mipmap.ic_sync_black)
                        .withSelectable(false).withIdentifier(MENU_ITEM_SYNC), 12);
        mMenu.addItemAtPosition(
                new PrimaryDrawerItem().withName(R.string.menu_ask_questions).withIcon(R.mipmap.ic_question_black)
                        .withSelectable(false).withIdentifier(MENU_ITEM_ASK_QUESTION), 17);

        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if (Utils.isNull(currentUser)) {
            mMenu.addItemAtPosition(
                    new PrimaryDrawerItem().withName(R.string.menu_login).withIcon(R.mipmap.ic_login)
                            .withSelectable(false).withIdentifier(MENU_ITEM_LOGIN), 1);
            mMenu.addItemAtPosition(new DividerDrawerItem().withIdentifier(MENU_ITEM_LOGIN_DIVIDER), 2);
            // hide
            mMenu.removeItem(MENU_ITEM_LOGIN_DIVIDER_2);
            mMenu.removeItem(MENU_ITEM_FEED);
            mMenu.removeItem(MENU_ITEM_FRIEND_POIS_LIST);
            mMenu.removeItem(MENU_ITEM_PRIVATE_MESSAGES);
            mMenu.removeItem(MENU_ITEM_NOTIFICATIONS);
            mMenu.removeItem(MENU_ITEM_FRIENDS);
            mMenu.removeItem(MENU_ITEM_SYNC);
            mMenu.removeItem(MENU_ITEM_ASK_QUESTION);
        }

        View menuItemImage = (View) mMenu.getHeader().findViewById(R.id.avatar_image_frame);
        // The header avatar frame opens login when logged out and the profile screen otherwise,
        // like the avatar image set up in initNavigationDrawer.
        menuItemImage.setOnClickListener(view -> {
            if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
                login();
            } else {
                showCurrentUseInfo();
            }
        });

        mHeaderTextView = (TextView) mMenu.getHeader().findViewById(R.id.start_screen_menu_title_text_view);
        // Header title: the app name when logged out, else the first non-empty of full name, name
        // and email, using the Google email for Google accounts.
        mHeaderTextView.setText(Utils.isNull(currentUser) ? getContext().
                getResources().getString(R.string.app_name) : StringUtils.coalesce(
                StringUtils.noNullStr(currentUser.getFullName()),
                StringUtils.noNullStr(currentUser.getName()),
                currentUser.isGoogleAccount() ? StringUtils.noNullStr(
                        currentUser.getGoogleEmail()) : StringUtils.noNullStr(currentUser.getEmail())));

        mLogOffButton = (ImageButton) mMenu.getHeader().findViewById(R.id.logoff_button);
        mLogOffButton.setVisibility(!Utils.isNull(currentUser) ? View.VISIBLE : View.GONE);
        mLogOffButton.setOnClickListener(view -> logOff());

        ImageView infoButton = (ImageView) mMenu.getHeader().findViewById(R.id.info_button);
        infoButton.setVisibility(!Utils.isNull(currentUser) ? View.VISIBLE : View.GONE);

        mLoginButton = (ImageButton) mMenu.getHeader().findViewById(R.id.login_button);
        mLoginButton.setVisibility(Utils.isNull(currentUser) ? View.VISIBLE : View.GONE);
        mLoginButton.setOnClickListener(view -> login());

        app_pro_image = (ImageView) mMenu.getHeader().findViewById(R.id.app_pro_image);
        // The pro badge in the header shows only in the pro version.
        app_pro_image.setVisibility(!ProtectUtils.isProVersion() ? View.GONE : View.VISIBLE);

        updateToolbarButtonsUI();

        updateMenuCountersUI();
    }

    /**
     * Feed, notifications, sync and messages need an account, so they are dimmed and disabled when
     * logged out. With button titles on, titles show and the buttons use the normal size; with
     * titles off, titles are gone and the larger size applies, set on the five toolbar buttons
     * through their layout params.
     */
    private void updateToolbarButtonsUI() {
        boolean enabled = !Utils.isNull(CurrentUser.get(getContext()).getCurrentUser());
        setToolbarButtonEnabled(enabled, feed_button, feed_text_view);
        setToolbarButtonEnabled(enabled, notifications_button, notifications_text_view);
        setToolbarButtonEnabled(enabled, sync_button, sync_text_view);
        setToolbarButtonEnabled(enabled, private_messages_button, null);

        boolean isButtonTitle = Settings.get(getContext()).isButtonTitle();
        int visibilityState = isButtonTitle ? View.VISIBLE : View.GONE;

        int resId = isButtonTitle ? R.dimen.start_screen_button_size :
                R.dimen.start_screen_button_large_size;
        int size = getResources().getDimensionPixelSize(resId);

        my_tracks_text_view.setVisibility(visibilityState);
        feed_text_view.setVisibility(visibilityState);
        track_start_text_view.setVisibility(visibilityState);

        notifications_text_view.setVisibility(visibilityState);
        sync_text_view.setVisibility(visibilityState);
        my_tracks_button.getLayoutParams().width = size;
        my_tracks_button.getLayoutParams().height = size;
        feed_button.getLayoutParams().width = size;
        feed_button.getLayoutParams().height = size;
        track_start_button.getLayoutParams().width = size;
        track_start_button.getLayoutParams().height = size;
        notifications_button.getLayoutParams().width = size;
        notifications_button.getLayoutParams().height = size;
        sync_button.getLayoutParams().width = size;
        sync_button.getLayoutParams().height = size;
    }


    /**
     * Returns if either argument is null. A drawer that already exists is closed before a new one
     * is built. Only the base items are added here; the login entry and account items come from
     * updateMainMenuUI, whose fixed insert positions depend on the order below.
     */
    private void initNavigationDrawer(final View view, FragmentActivity activity) {
        if (Utils.isNullVarArgs(view, activity)) return;
        if (!Utils.isNull(mMenu)) mMenu.closeDrawer();
        mTopToolbar = (Toolbar) view.findViewById(R.id.top_toolbar);
        resetTitleAndAddBackButton(view, R.id.top_toolbar);
        title_text_view = view.findViewById(R.id.title_text_view);
        // A tap on the title opens the page list dialog; a long press opens the date picker that
        // jumps to the page nearest the chosen date.
        title_text_view.setOnClickListener(v -> selectPeriodDialog());
        title_text_view.setOnLongClickListener(v -> {
            selectPeriodDateDialog();
            return true;
        });

        final DrawerBuilder builder = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(mTopToolbar)
                .withActionBarDrawerToggle(true)
                .withTranslucentStatusBar(false)
                .withHeader(R.layout.drawer_header);
        builder.addDrawerItems(
                new PrimaryDrawerItem().withName(R.string.menu_start).withIcon(R.mipmap.ic_record).withSelectable(false).withIdentifier(MENU_ITEM_START_TRACK),
                new PrimaryDrawerItem().withName(R.string.menu_track_list).withIcon(R.drawable.ic_route).withSelectable(false).withIdentifier(MENU_ITEM_TRACK_LIST),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.menu_poi_list).withIcon(R.drawable.ic_location_2).withSelectable(false).withIdentifier(MENU_ITEM_MY_POIS_LIST),
                new PrimaryDrawerItem().withName(R.string.menu_search_map_places).withIcon(R.drawable.ic_search).withSelectable(false).withIdentifier(MENU_ITEM_SEARCH_MAP_PLACES)
        );

        builder.addDrawerItems(
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.menu_settings).withIcon(R.drawable.ic_settings).withSelectable(false).withIdentifier(MENU_ITEM_SETTINGS),
                new ExpandableDrawerItem().withName(R.string.setting_service_functions).withIcon(R.drawable.ic_service).withSelectable(false).withSubItems(
                        new SecondaryDrawerItem().withName(R.string.menu_read_from_gpx).withIcon(R.drawable.ic_gpx).withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_CREATE_FROM_GPX),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.menu_backup_db).withIcon(R.mipmap.ic_cloud_upload).withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_BACKUP_DB),
                        new SecondaryDrawerItem().withName(R.string.menu_restore_db).withIcon(R.mipmap.ic_cloud_download).withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_RESTORE_DB),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.setting_restore_hide_tracks).withIcon(R.mipmap.ic_eye).withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_RESTORE_HIDE_TRACKS),
                        new SecondaryDrawerItem().withName(R.string.setting_clear_backup_data).withIcon(R.mipmap.ic_clear_backups).withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_CLEAR_BACKUPS),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.menu_troubleshooting_assistant).withIcon(R.mipmap.ic_alert_gray).withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_ISSUE_FINDER_ASSISTANT)
                ),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.menu_share_app).withIcon(R.drawable.ic_share).withSelectable(false).withIdentifier(MENU_ITEM_SHARE_APP),
                new PrimaryDrawerItem().withName(R.string.app_support_development_title).withIcon(R.mipmap.ic_donate2).withSelectable(false).withIdentifier(MENU_ITEM_SUPPORT_DEVELOPMENT),
                new PrimaryDrawerItem().withName(R.string.menu_about).withIcon(R.mipmap.ic_launcher_notification).withSelectable(false).withIdentifier(MENU_ITEM_ABOUT)
        );


        builder.withOnDrawerListener(new Drawer.OnDrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                // Counters are refreshed each time the drawer opens, so badges show current counts
                // even between timer ticks.
                updateMenuCountersUI();
            }

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerSlide(View view, float v) {
            }
        }).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                // Identifiers are longs in the drawer library and cast to int for the switch;
                // items without a listed id, such as dividers, do nothing.
                switch ((int) drawerItem.getIdentifier()) {
                    case MENU_ITEM_START_TRACK:
                        startNewTrack();
                        break;
                    case MENU_ITEM_TRACK_LIST:
                        showTrackList();
                        break;
                    case MENU_ITEM_MY_POIS_LIST:
                        showPOIList();
                        break;
                    case MENU_ITEM_CREATE_FROM_GPX:
                        readTrackFromGPX();
                        break;
                    case MENU_ITEM_SETTINGS:
                        showSettingsDialog();
                        break;
                    case MENU_ITEM_ABOUT:
                        showAboutDialog();
                        break;
                    case MENU_ITEM_LOGIN:
                        login();
                        break;
                    case MENU_ITEM_LOGOFF:
                        logOff();
                        break;
                    case MENU_ITEM_SYNC:
                        sync();
                        break;
                    case MENU_ITEM_FRIENDS:
                        friends();
                        break;
                    case MENU_ITEM_PRIVATE_MESSAGES:
                        privateMessages();
                        break;
                    case MENU_ITEM_FEED:
                        showFeedList();
                        break;
                    case MENU_ITEM_NOTIFICATIONS:
                        showNotificationsList();
                        break;
                    case MENU_ITEM_ASK_QUESTION:
                        EMailTrackHelper.sendEMail(getContext());
                        break;
                    case MENU_ITEM_BACKUP_DB:
                        getAvailableActivity(activity -> BackupUtilsTrackHelper.backupDb(getContext(), activity));
                        break;
                    case MENU_ITEM_RESTORE_DB:
                        getAvailableActivity(activity ->
                                BackupUtilsTrackHelper.restoreDb(getContext(), activity, () -> updateUI()));
                        break;
                    case MENU_ITEM_CLEAR_BACKUPS:
                        BackupUtilsTrackHelper.clearBackupFiles(getContext());
                        break;
                    case MENU_ITEM_RESTORE_HIDE_TRACKS:
                        restoreHideTracks();
                        break;
                    case MENU_ITEM_SUPPORT_DEVELOPMENT:
                        showSupportDevelopmentActivity();
                        break;
                    case MENU_ITEM_SHARE_APP:
                        shareApp();
                        break;
                    case MENU_ITEM_ISSUE_FINDER_ASSISTANT:
                        UIUtils.startActivity(IssuesActivity.newIntent(getContext()), false, getContext());
                        break;
                    case MENU_ITEM_FRIEND_POIS_LIST:
                        showFriendPOIList();
                        break;
                    case MENU_ITEM_SEARCH_MAP_PLACES:
                        showSearchMapPlacesList();
                        break;
                }

                // Returning false does not consume the click, leaving the drawer library's own
                // handling in place.
                return false;
            }
        });
        builder.withSelectedItem(-1); // do not highlight any menu item in main menu at startup
        mMenu = builder.build();

        MenuErrorLogFixer.fix(mMenu);

        // The avatar image opens login when logged out and the profile screen otherwise.
        mAvatarImageView = (CircleImageView) mMenu.getHeader().findViewById(R.id.avatar_image_view);
        mAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
                    login();
                } else {
                    showCurrentUseInfo();
                }
            }
        });

        //there first time init
        updateMainMenuUI();
        updateMenuCountersUI();
    }

    /**
     * This is available only in the legal pro version and needs storage permission. The picked
     * file returns on REQUEST_BROWSE_GPX_FILE.
     */
    private void readTrackFromGPX() {
        if (Utils.isNull(getContext())) return;

        if (!ProtectUtils.isProLegalVersion(getContext())) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }

        getAvailableActivity(activity -> {
            // Stops when storage permission is not granted; otherwise the file browser returns its
            // pick on REQUEST_BROWSE_GPX_FILE.
            if (!PermissionsHelper.checkStoragePermissions(activity)) return;

            AttachmentsHelper.browseAllFiles(activity, RequestCodes.REQUEST_BROWSE_GPX_FILE, false);
        });
    }

    private void restoreHideTracks() {
        getAvailableActivity(activity -> activity.startActivity(RestoreHideTracksListActivity.newIntent(getContext())));
    }

    /**
     * Runs every badge update only when an activity is available; each reads counts from the local
     * database and Settings. Callers include the timer via updateTimerUI on the UI thread,
     * onResume, drawer opening, sync completion and GPX import.
     */
    private void updateMenuCountersUI() {
        getAvailableActivity(activity -> {
            updateTrackListCounterUI();
            updateMyPOIsCounterUI();
            updateFriendPOIsCounterUI();
            updateFeedCounterUI();
            updateFriendsCounterUI();
            updateNotSyncedObjectsListCounterUI();
            updateNotificationsCounterUI();
            updatePrivateMessagesCounterUI();
        });
    }

    /**
     * This opens login on REQUEST_LOGIN_USER and marks it started so a second call is ignored.
     */
    private void login() {
        if (isLoginActivityStarted()) return;
        setLoginActivityStarted(true);
        getAvailableActivity(activity -> activity.startActivityForResult(LoginActivity.newIntent(getContext()), RequestCodes.REQUEST_LOGIN_USER));
    }

    /**
     * On success the drawer and avatar switch to the logged-out state; a failure leaves the screen
     * as it was.
     */
    private void logOff() {
        UserHelper.logOffCurrentUser(getContext(), new OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User user) {
                updateMainMenuUI();
                updateCurrentUserAvatar();
            }

            @Override
            public void onTaskFailed(String error) {

            }
        });

    }

    /**
     * Opens on REQUEST_USER_INFO_DIALOG, whose result may name a user that was removed.
     */
    private void showCurrentUseInfo() {
        // Does nothing when logged out; otherwise opens the profile on REQUEST_USER_INFO_DIALOG
        // and closes the drawer.
        getAvailableActivity(activity -> {
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if (Utils.isNull(currentUser)) return;
            activity.startActivityForResult(UserInfoActivity.newIntent(currentUser, getContext()), RequestCodes.REQUEST_USER_INFO_DIALOG);
            closeMainMenu();
        });
    }

    private void closeMainMenu() {
        if (!Utils.isNull(mMenu)) mMenu.closeDrawer();
    }

    private void sync() {
        sync(false);
    }

    /**
     * Only for a logged-in user. Shows the sync spinner and runs Sync with the force flag. On
     * success, if the fragment is still added, it re-checks for an unfinished track and refreshes
     * the resume frame and badges before hiding the spinner; on failure the spinner is hidden.
     */
    private void sync(boolean bForce) {
        getAvailableActivity(activity -> {
            if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) return;
            showSyncProgressBar(true);
            Sync sync = new Sync(activity, bForce, new OnTaskFinished() {
                public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                    getAvailableActivity(activity1 -> {
                        // The completion can arrive after the fragment is detached; isAdded keeps
                        // the UI work from running then.
                        if (isAdded()) {
                            activity1.runOnUiThread(new Runnable() {
                                public void run() {
                                    checkNotEndedTrackAndResume();
                                    updateResumeTrackUI();
                                    updateMenuCountersUI();
                                    hideFragmentProgressFrame();
                                }
                            });
                        }
                    });
                }

                public void onTaskFailed(String error) {
                    hideFragmentProgressFrame();
                }

                private void hideFragmentProgressFrame() {
                    showSyncProgressBar(false);
                }

                @Override
                public void onTaskGetCommentsCompleted(List<TrackComment> result) {

                }

                @Override
                public void onTaskGetLikesCompleted(List<TrackLike> result) {

                }

                @Override
                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> result) {

                }
            });
            sync.run();
        });
    }

    @Deprecated
    private void askQuestion() {
        startActivity(MessageListActivity.newIntentForAskQuestion(UUID.fromString("d2ace4e6-d92e-42bc-9578-26ab00af25b4"), getContext()));
    }


    private void friends() {
        getAvailableActivity(activity -> activity.startActivity(UsersActivity.newIntent(activity)));
    }

    private void privateMessages() {
        startActivity(FriendMessagesActivity.newIntent(getContext()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Non-OK results stop here. Only a cancelled login, REQUEST_LOGIN_USER, still shows the
        // policy dialogs.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == RequestCodes.REQUEST_LOGIN_USER) {
                setLoginActivityStarted(false);
                showBothUserPolicyDialogs();
            }
            return;
        }

        switch (requestCode) {
            // results handled by the map fragment
            case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP:
            case RequestCodes.REQUEST_BROWSE_ZIP_FILES:
            case RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER:
            case RequestCodes.REQUEST_PHOTO:
            case RequestCodes.REQUEST_ATTACH_PHOTO:
                // Forwarded only when a map fragment exists; otherwise the result is dropped.
                if (Utils.isNull(mMapContainerFragment)) return;
                mMapContainerFragment.onActivityResult(requestCode, resultCode, data);
                return;

            case RequestCodes.REQUEST_LOGIN_USER:
                updateMainMenuUI();
                updateCurrentUserAvatar();
                setLoginActivityStarted(false);
                // An NEED_RUN_SYNC_PROCESS extra, whatever its value, leads to the sync offer;
                // without it the privacy and terms dialogs show.
                if (Utils.isNull(data)
                        || Utils.isNull(data.getExtras())
                        || !data.getExtras().containsKey("NEED_RUN_SYNC_PROCESS")) {
                    showBothUserPolicyDialogs();
                } else {
                    runSyncWithConfirmDialog();
                }
                break;
            case RequestCodes.REQUEST_SETTINGS:
                // Only an ACTIVITY_NEED_RECREATE extra recreates the activity; other settings
                // results change nothing here.
                if (Utils.isNull(data)
                        || Utils.isNull(data.getExtras())
                        || !data.getExtras().containsKey("ACTIVITY_NEED_RECREATE")
                ) break;
                getAvailableActivity(activity -> activity.recreate());
                break;

            case RequestCodes.REQUEST_BROWSE_GPX_FILE:
                // Needs returned data with a URI and a live context before the import confirmation
                // starts.
                if (!Utils.isNull(data) && !Utils.isNull(data.getData())
                        && !Utils.isNull(getContext()))
                    confirmCreateTrackFromGPX(data.getData());
                break;

            case RequestCodes.REQUEST_USER_INFO_DIALOG:
                updateMainMenuUI();
                updateCurrentUserAvatar();
                // The profile screen reports a removed account under this extra; if that user is
                // still in the local table, a message matching a Google or a normal account is
                // shown.
                UUID removedUserUUID = (UUID) data.getSerializableExtra("UserInfoFragment.userUUID.toRemove");
                if (Utils.isNull(removedUserUUID)) {
                    break;
                }

                final User deletedUser = UserDbHelper.get(getContext()).getUserById(removedUserUUID);
                if (Utils.isNull(deletedUser)) {
                    break;
                }

                if (deletedUser.isGoogleAccount()) {
                    MessageUtils.showMessageBox(R.string.delete_current_google_user_completed_title,
                            R.string.delete_current_google_user_completed_message, getContext());
                } else {
                    MessageUtils.showMessageBox(R.string.delete_current_user_completed_title,
                            R.string.delete_current_user_completed_message, getContext());
                }
                break;
            case RequestCodes.REQUEST_TRACK_LIST:
                // Without EXTRA_PAGE_ITEM nothing changes. Pages are reloaded before the returned
                // page is checked against them; it becomes current only if it still exists,
                // otherwise loadPageItems' own choice stays.
                if (Utils.isNull(data) || Utils.isNull(data.getExtras()) || !data.getExtras().containsKey("EXTRA_PAGE_ITEM")) {
                    break;
                }
                loadPageItems();

                PageItemContent pai = (PageItemContent) data.getSerializableExtra("EXTRA_PAGE_ITEM");
                if (PageItemsHolder.get(getContext()).isExists(pai)) {
                    setCurrentPageItem(pai);
                    updateCurrentPageItemContent();
                }
                updateUI();
                break;
            // POI, notification and place-search results share one handler that can mark a place
            // or build a route.
            case RequestCodes.REQUEST_POI_LIST:
            case RequestCodes.REQUEST_NOTIFICATION_LIST:
            case RequestCodes.REQUEST_SEARCH_MAP_PLACES_LIST:
                processResultIntentData(data);
                break;
            case RequestCodes.REQUEST_BROWSE_BACKUP:
                // The picked URI is turned into a path; a missing URI or blank path stops.
                // restoreDbStage2 then runs the callback, which closes the operation database,
                // restores from the file, refreshes the screen and forces all widgets to update;
                // nothing is restored when the path is missing or is a directory.
                if (Utils.isNull(data) || Utils.isNull(data.getData())) break;
                String path = FileUtils.getPathFromUri(getContext(), data.getData());
                if (StringUtils.isNullOrBlank(path)) {
                    break;
                }

                BackupUtilsTrackHelper.restoreDbStage2(path, getContext(), () -> {
                    File backupFile = new File(path);
                    if (backupFile.exists() && !backupFile.isDirectory()) {
                        DbSchemaHelper.get(getContext()).closeOperationDatabase();
                        BackupUtils.restoreDb(backupFile, getContext());
                        updateUI();
                        WidgetHelper.forceUpdateAllWidgets(getContext());
                    }
                });
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Two independent extras: EXTRA_POS_TRACK_LOCATION marks the place in Settings and centers the
     * map with a marker; EXTRA_ROUTE_TO_TRACK_LOCATION centers on the current position and builds
     * a route there. Values of another type are ignored, and one result may carry both.
     */
    private void processResultIntentData(Intent data) {
        if (Utils.isNull(data) || Utils.isNull(data.getExtras())) return;
        if (data.getExtras().containsKey("EXTRA_POS_TRACK_LOCATION")) {
            if (data.getSerializableExtra("EXTRA_POS_TRACK_LOCATION") instanceof TrackLocation) {
                TrackLocation trackLocation = (TrackLocation) data.getSerializableExtra("EXTRA_POS_TRACK_LOCATION");
                Settings.get(getContext()).setGeoMarkedLocation(trackLocation);
                centerMapOnLocation(trackLocation, true);
            }
        }
        if (data.getExtras().containsKey("EXTRA_ROUTE_TO_TRACK_LOCATION")) {
            if (data.getSerializableExtra("EXTRA_ROUTE_TO_TRACK_LOCATION") instanceof TrackLocation) {
                centerMapOnCurrentLocation();
                buildRouteToLocation((TrackLocation) data.getSerializableExtra("EXTRA_ROUTE_TO_TRACK_LOCATION"));
            }
        }
    }

    /**
     * Checks storage permission, then the extension: a gpx file in any case, e.g. TRACK.GPX,
     * imports at once, while any other or unknown extension, e.g. route.xml, asks first and names
     * the file.
     */
    private void confirmCreateTrackFromGPX(final Uri fileUri) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (Utils.isNull(fileUri) || Utils.isNull(getContext())) return;

                if (!PermissionsHelper.checkStoragePermissions(activity)) return;

                final String extension = FileUtils.getFileExtension(fileUri, getContext());
                if (Utils.isNull(extension) || !"gpx".equalsIgnoreCase(extension)) {
                    MessageUtils.showMessageBox(
                            getString(R.string.confirm_gpx_file_title),
                            getString(R.string.confirm_gpx_file_message, FileUtils.OtherFileUtils.getFileName(getContext(), fileUri)),
                            getString(R.string.dialog_button_ok),
                            getString(R.string.dialog_button_cancel),
                            R.drawable.ic_gpx, getContext(),
                            new MessageUtils.onDialogFinished() {
                                @Override
                                public void onOKPressed(String tag) {
                                    createTrackFromGPX(fileUri);
                                }

                                @Override
                                public void onCancelPressed() {
                                }
                            }
                    );
                } else {
                    createTrackFromGPX(fileUri);
                }
            }
        });
    }

    /**
     * The URI is copied to a local path first; a blank path stops, and a null parse result shows
     * an error. The track gets the default access type and, when logged in, the user as owner;
     * totals are recalculated before insert. Comments with text are stored, a notification
     * recorded, pages and badges refreshed, and the track list opens on the new track. Any
     * exception is only logged.
     */
    private void createTrackFromGPX(Uri fileUri) {
        try {
            if (Utils.isNull(getContext())) return;
            String path = FileUtils.getPathFromUriWithForceLocalCache(getContext(), fileUri);
            if (StringUtils.isNullOrBlank(path)) {
                return;
            }
            File gpxFile = new File(path);

            Track track = GPXUtils.createTrackFromGPX(gpxFile, getContext());
            if (Utils.isNull(track)) {
                MessageUtils.showMessageBox(R.string.app_error_title, R.string.gpx_not_uploaded,
                        R.mipmap.ic_error, getContext());
                return;
            }

            track.setAccessType(Settings.get(getContext()).getTrackAccessTypeDefault());
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if (!Utils.isNull(currentUser)) track.setUserUUID(currentUser.getUUID());

            track.recalculateTotals();
            TrackDbHelper.get(getContext()).insert(track);

            if (!ListUtils.isEmpty(track.getTrackComments())) {
                for (TrackComment trackComment : track.getTrackComments()) {
                    // Comments whose text is null or blank are skipped, so only real comments are
                    // stored with the track.
                    if (!StringUtils.isNullOrBlank(trackComment.getComment()))
                        CommentDbHelper.get(getContext()).insert(trackComment);
                }
            }

            // The user is read again and passed twice to Notification.createNotification together
            // with the new track.
            currentUser = CurrentUser.get(getContext()).getCurrentUser();
            Notification notification = Notification.createNotification(
                    12,
                    track,
                    currentUser,
                    currentUser);
            NotificationDbHelper.get(getContext()).insert(notification);

            loadPageItems();
            updateUI();

            updateMenuCountersUI();

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    // The list opens on the new track with REQUEST_TRACK_LIST, so its page becomes
                    // current on return.
                    activity.startActivityForResult(TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, track.getUUID(), getContext()), RequestCodes.REQUEST_TRACK_LIST);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "createTrackFromGPX: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Offered after login when the login screen asks for a sync; OK runs a normal sync, cancel
     * does nothing.
     */
    private void runSyncWithConfirmDialog() {
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                MessageUtils.showMessageBox(R.string.backend_login_finish_title, R.string.backend_login_finish_message,
                        R.string.synchronize_button_ok, R.string.synchronize_button_cancel,
                        R.mipmap.ic_launcher, activity,
                        new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String tag) {
                                sync();
                            }

                            @Override
                            public void onCancelPressed() {

                            }
                        });
            });
        });
    }

    /**
     * Shares a text link chosen by pro or free version through the system chooser; any failure is
     * logged.
     */
    private void shareApp() {
        if (Utils.isNull(getContext())) return;
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(
                    ProtectUtils.isProVersion() ? R.string.app_play_market_link_pro : R.string.app_play_market_link_free));
            startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.share_app_title)));

        } catch (Exception e) {
            Log.e(TAG, "shareApp: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Highlighted style for badges with news; without a context it returns the default style.
     */
    private BadgeStyle getHighLightBadgeStyle() {
        Context ctx = getContext();
        if (Utils.isNull(ctx)) {
            return new BadgeStyle();
        }
        return new BadgeStyle()
                .withBadgeBackground(ContextCompat.getDrawable(ctx, R.drawable.counter_menu))
                .withTextColor(ContextCompat.getColor(ctx, R.color.menu_new_text));
    }


    /**
     * 0 gives an empty string and 3 gives " +3 ". Callers passing a difference show the view only
     * when that difference is positive.
     */
    private String getBadgeHolderString(long count) {
        if (count == 0) return StringUtils.EMPTY_STRING;
        return " +" + String.valueOf(count) + " ";
    }

    /**
     * Compares the current count with the count saved in Settings. With 10 saved and 13 now, the
     * drawer badge reads " +3 " highlighted and the toolbar badge shows; with 13 and 13 the drawer
     * shows a plain "13" and the toolbar badge is hidden; with no tracks the drawer badge is
     * empty.
     */
    private void updateTrackListCounterUI() {
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_TRACK_LIST);
        long oldTracksCounter = Settings.get(getContext()).getBadgeTracksCounter();
        long newTracksCounter = TrackDbHelper.get(getContext()).getTracksCount(null, oldTracksCounter);

        if (!Utils.isNull(item)) {
            item.withBadgeStyle(newTracksCounter > oldTracksCounter ?
                    getHighLightBadgeStyle() : new BadgeStyle());
            item.withBadge(StringUtils.EMPTY_STRING);
            if (newTracksCounter > 0) {
                String newTracksCounterStr = newTracksCounter > oldTracksCounter ? getBadgeHolderString(newTracksCounter - oldTracksCounter) :
                        String.valueOf(newTracksCounter);
                item.withBadge(newTracksCounterStr);
            }
            mMenu.updateItem(item);
        }

        if (!Utils.isNull(mMyTracksCounterTextView)) {
            mMyTracksCounterTextView.setText(getBadgeHolderString(newTracksCounter - oldTracksCounter));
            mMyTracksCounterTextView.setVisibility(newTracksCounter > oldTracksCounter ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same new-against-saved scheme as the track badge, for the user's own POIs, with no toolbar
     * badge.
     */
    private void updateMyPOIsCounterUI() {
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_MY_POIS_LIST);
        long oldMyPOIsCounter = Settings.get(getContext()).getBadgeMyPOIsCounter();
        long newMyPOIsCounter = POIDbHelper.get(getContext()).getMyPOIsCount(0L);

        if (!Utils.isNull(item)) {
            item.withBadgeStyle(newMyPOIsCounter > oldMyPOIsCounter ?
                    getHighLightBadgeStyle() : new BadgeStyle());
            item.withBadge(StringUtils.EMPTY_STRING);
            if (newMyPOIsCounter > 0) {
                String newMyPOIsCounterStr = newMyPOIsCounter > oldMyPOIsCounter ?
                        getBadgeHolderString(newMyPOIsCounter - oldMyPOIsCounter) :
                        String.valueOf(newMyPOIsCounter);
                item.withBadge(newMyPOIsCounterStr);
            }
            mMenu.updateItem(item);
        }
    }


    /**
     * Same scheme again for friends' POIs; the item is absent when logged out, so only the null
     * check applies then.
     */
    private void updateFriendPOIsCounterUI() {
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_FRIEND_POIS_LIST);
        long oldFriendPOIsCounter = Settings.get(getContext()).getBadgeFriendPOIsCounter();
        long newFriendPOIsCounter = POIDbHelper.get(getContext()).getFriendPOIsCount(0L);

        if (!Utils.isNull(item)) {
            item.withBadgeStyle(newFriendPOIsCounter > oldFriendPOIsCounter ?
                    getHighLightBadgeStyle() : new BadgeStyle());
            item.withBadge(StringUtils.EMPTY_STRING);
            if (newFriendPOIsCounter > 0) {
                String newFriendPOIsCounterStr = newFriendPOIsCounter > oldFriendPOIsCounter ?
                        getBadgeHolderString(newFriendPOIsCounter - oldFriendPOIsCounter) :
                        String.valueOf(newFriendPOIsCounter);
                item.withBadge(newFriendPOIsCounterStr);
            }
            mMenu.updateItem(item);
        }
    }

    /**
     * Same scheme as the track badge, and the feed item is disabled while the feed count is zero.
     */
    private void updateFeedCounterUI() {
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_FEED);
        long oldFeedCounter = Settings.get(getContext()).getBadgeFeedCounter();
        long newFeedCounter = TrackDbHelper.get(getContext()).getFeedCount(oldFeedCounter);

        if (!Utils.isNull(item)) {
            item.withEnabled(newFeedCounter > 0);
            item.withBadgeStyle(newFeedCounter > oldFeedCounter ?
                    getHighLightBadgeStyle() : new BadgeStyle());
            item.withBadge(StringUtils.EMPTY_STRING);
            if (newFeedCounter > 0) {
                String feedCounterStr = newFeedCounter > oldFeedCounter ?
                        getBadgeHolderString(newFeedCounter - oldFeedCounter) :
                        String.valueOf(newFeedCounter);
                item.withBadge(feedCounterStr);
            }
            mMenu.updateItem(item);
        }

        if (!Utils.isNull(mFeedCounterTextView)) {
            mFeedCounterTextView.setText(getBadgeHolderString(newFeedCounter - oldFeedCounter));
            mFeedCounterTextView.setVisibility(newFeedCounter > oldFeedCounter ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns when the item is absent, as after updateMainMenuUI removed it for a logged-out user.
     * Friends and friend requests each use the new-against-saved scheme and are joined: 5 friends
     * unchanged and requests up from 0 to 2 give "5 ( +2 )"; without requests only the friends
     * part shows.
     */
    private void updateFriendsCounterUI() {
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_FRIENDS);
        if (Utils.isNull(item)) return;

        long oldFriendsCounter = Settings.get(getContext()).getBadgeFriendsCounter();
        long newFriendsCounter = FriendDbHelper.get(getContext()).getFriendsCount(oldFriendsCounter);

        long oldFriendRequestsCounter = Settings.get(getContext()).getBadgeFriendRequestsCounter();
        long newFriendRequestsCounter = FriendDbHelper.get(getContext()).getFriendRequestsCount(oldFriendRequestsCounter);

        item.withBadgeStyle(newFriendsCounter > oldFriendsCounter || newFriendRequestsCounter > oldFriendRequestsCounter
                ? getHighLightBadgeStyle() : new BadgeStyle());
        item.withBadge(StringUtils.EMPTY_STRING);

        String friendsCounterStr = StringUtils.EMPTY_STRING;
        String requestsCounterStr = StringUtils.EMPTY_STRING;

        if (newFriendsCounter > 0) {
            friendsCounterStr = newFriendsCounter > oldFriendsCounter ?
                    getBadgeHolderString(newFriendsCounter - oldFriendsCounter) :
                    String.valueOf(newFriendsCounter);
        }

        if (newFriendRequestsCounter > 0) {
            requestsCounterStr = newFriendRequestsCounter > oldFriendRequestsCounter ?
                    getBadgeHolderString(newFriendRequestsCounter - oldFriendRequestsCounter) :
                    String.valueOf(newFriendRequestsCounter);
        }

        item.withBadge(friendsCounterStr +
                (requestsCounterStr == StringUtils.EMPTY_STRING ? StringUtils.EMPTY_STRING :
                        (" (" + requestsCounterStr + ")")));
        mMenu.updateItem(item);
    }

    /**
     * Adds tracks and POIs not yet synced: 2 and 3 give a highlighted " +5 " in the drawer and on
     * the sync button; 0 empties the drawer badge and hides the toolbar badge.
     */
    private void updateNotSyncedObjectsListCounterUI() {
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_SYNC);
        long tracksNotSyncedCounter = TrackDbHelper.get(getContext()).getNotSyncedTracksCount(0L);
        long POINotSyncedCounter = POIDbHelper.get(getContext()).getNotSyncedPOIsCount(0L);
        long newTracksNotSyncedCounter = tracksNotSyncedCounter + POINotSyncedCounter;

        if (!Utils.isNull(item)) {
            item.withBadge(newTracksNotSyncedCounter > 0 ?
                    getBadgeHolderString(newTracksNotSyncedCounter) :
                    StringUtils.EMPTY_STRING);
            item.withBadgeStyle(newTracksNotSyncedCounter > 0 ?
                    getHighLightBadgeStyle() : new BadgeStyle());
            mMenu.updateItem(item);
        }

        if (!Utils.isNull(sync_counter_textview)) {
            UIUtils.setText(sync_counter_textview, getBadgeHolderString(newTracksNotSyncedCounter));
            UIUtils.setVisibility(sync_counter_textview, newTracksNotSyncedCounter > 0);
        }
    }

    /**
     * No saved baseline here: with new messages the drawer shows " +N " highlighted, with none new
     * it shows the plain total, and with no messages at all nothing. The toolbar badge shows only
     * new messages.
     */
    private void updatePrivateMessagesCounterUI() {
        User user = CurrentUser.get(getContext()).getCurrentUser();
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_PRIVATE_MESSAGES);
        long oldPrivateMessagesCounter = 0;
        long newPrivateMessagesCounter = MessageDbHelper.get(getContext()).getNewMessagesCount(user, oldPrivateMessagesCounter);
        long totalMessages = MessageDbHelper.get(getContext()).getMessagesCount(user, 0L);

        if (!Utils.isNull(item)) {
            item.withBadgeStyle(newPrivateMessagesCounter > 0 ?
                    getHighLightBadgeStyle() : new BadgeStyle());
            item.withBadge(StringUtils.EMPTY_STRING);
            String totalMessagesStr = totalMessages > 0 ? String.valueOf(totalMessages) : StringUtils.EMPTY_STRING;
            item.withBadge(newPrivateMessagesCounter > 0 ? getBadgeHolderString(newPrivateMessagesCounter) :
                    totalMessagesStr);
            mMenu.updateItem(item);
        }

        if (!Utils.isNull(mPrivateMessagesCounterTextView)) {
            mPrivateMessagesCounterTextView.setText(getBadgeHolderString(newPrivateMessagesCounter));
            mPrivateMessagesCounterTextView.setVisibility(newPrivateMessagesCounter > 0 ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Same scheme as private messages, with active notifications as the new count and all
     * notifications as the total.
     */
    private void updateNotificationsCounterUI() {
        User user = CurrentUser.get(getContext()).getCurrentUser();
        PrimaryDrawerItem item = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_NOTIFICATIONS);
        long oldNotificationsCounter = 0;
        long newNotificationsCounter = NotificationDbHelper.get(getContext()).getActiveNotificationsCount(user, oldNotificationsCounter);
        long totalNotifications = NotificationDbHelper.get(getContext()).getNotificationsCount(user, 0L);

        if (!Utils.isNull(item)) {
            item.withBadgeStyle(newNotificationsCounter > 0 ?
                    getHighLightBadgeStyle() : new BadgeStyle());
            item.withBadge(StringUtils.EMPTY_STRING);
            String totalNotificationsStr = totalNotifications > 0 ? String.valueOf(totalNotifications) : StringUtils.EMPTY_STRING;
            item.withBadge(newNotificationsCounter > 0 ? getBadgeHolderString(newNotificationsCounter) :
                    totalNotificationsStr);
            mMenu.updateItem(item);
        }

        if (!Utils.isNull(mNotificationsCounterTextView)) {
            mNotificationsCounterTextView.setText(getBadgeHolderString(newNotificationsCounter));
            mNotificationsCounterTextView.setVisibility(newNotificationsCounter > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Last recent track offered on the resume button; set only when there is no unfinished track
     * and left unchanged otherwise.
     */
    private Track mTrackLast;

    /**
     * An unfinished track is restarted at once with trackRecording false; with none, the last
     * recent track is looked up for the resume button instead.
     */
    private void checkNotEndedTrackAndResume() {
        mTrackToResume = TrackDbHelper.get(getContext()).getNotEndedTrack();
        if (!Utils.isNull(mTrackToResume)) {
            continueTrack(mTrackToResume.getUUID(), false);
        } else {
            mTrackLast = TrackDbHelper.get(getContext()).getLastNotVeryOldTrack();
        }
    }

    /**
     * Shows the frame only when mTrackLast exists, with text like "<resume label>: <start time>
     * <distance> <unit>"; the text is set only while the fragment is added, since getResources
     * throws on a detached fragment.
     */
    private void updateResumeTrackUI() {
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                UIUtils.setVisibility(track_resume_frame, false);
                if (!Utils.isNull(mTrackLast)) {
                    UIUtils.setVisibility(track_resume_frame, true);
                    if (isAdded()) {
                        mTrackResumeTextView.setText(
                                String.format("%s: %s %s %s",
                                        getResources().getText(R.string.menu_resume),
                                        DateUtils.getShortTimeFormatted(mTrackLast.getStartTime(), mTrackLast.getTimeZone()),
                                        TrackUtils.getDistanceShortFormatted(mTrackLast,getContext()),
                                        MetricsUtils.getStringMetrics(
                                                R.string.distance_miles, R.string.distance_metrics, getContext())
                                )
                        );
                    }
                }
            });
        });
    }


    private void sendFeedback() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources()
                .getString(R.string.app_feedback_email_text)});
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                R.string.app_feedback_email_title));
        try {
            startActivity(Intent.createChooser(i, getResources().getString(
                    R.string.app_feedback_send_title)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(
                            R.string.app_feedback_send_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result comes back on REQUEST_SETTINGS.
     */
    private void showSettingsDialog() {
        getAvailableActivity(activity -> {
            activity.startActivityForResult(SettingsActivity.newIntent(getContext()), RequestCodes.REQUEST_SETTINGS);
        });
    }

    /**
     * Needs the legal pro version, else the pro dialog shows; without a connection nothing opens.
     */
    private void showSupportDevelopmentActivity() {
        if (!ProtectUtils.isProLegalVersion(getContext())) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }
        if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
            return;
        }
        startActivity(SupportDevelopmentActivity.newIntent(getContext()));
    }

    private void showAboutDialog() {
        startActivity(AboutDialogActivity.newIntent(getActivity()));
    }


    /**
     * Opens the list in MY_TRACKS mode on the current page; a page picked there comes back on
     * REQUEST_TRACK_LIST and becomes current.
     */
    private void showTrackList() {
        getAvailableActivity(activity -> activity.startActivityForResult(TrackListActivity.newIntent(TrackListFragment.Modes.MY_TRACKS, getCurrentPageItem(), getContext()), RequestCodes.REQUEST_TRACK_LIST));
    }

    private void showSearchMapPlacesList() {
        getAvailableActivity(activity -> activity.startActivityForResult(SearchMapPlacesListActivity.newIntent("", getContext()), RequestCodes.REQUEST_SEARCH_MAP_PLACES_LIST));
    }

    private void showPOIList() {
        getAvailableActivity(activity -> activity.startActivityForResult(POIListActivity.newIntent(POIListFragment.Modes.MY_POIS, getContext()), RequestCodes.REQUEST_POI_LIST));
    }


    /**
     * Same list in FEED mode; its result also arrives on REQUEST_TRACK_LIST.
     */
    private void showFeedList() {
        getAvailableActivity(activity -> activity.startActivityForResult(TrackListActivity.newIntent(TrackListFragment.Modes.FEED, getCurrentPageItem(), getContext()), RequestCodes.REQUEST_TRACK_LIST));
    }

    private void showFriendPOIList() {
        getAvailableActivity(activity -> activity.startActivityForResult(POIListActivity.newIntent(POIListFragment.Modes.FRIEND_POIS, getContext()), RequestCodes.REQUEST_POI_LIST));
    }

    private void showNotificationsList() {
        getAvailableActivity(activity -> activity.startActivityForResult(NotificationListActivity.newIntent(getContext()), RequestCodes.REQUEST_NOTIFICATION_LIST));
    }

    /**
     * Checks in order location services, foreground and background location permission,
     * notification permission and that no recording runs; any failure stops here. The type menu is
     * placed with offsets of -2 dp and, in landscape, the toolbar width plus 5 dp (0 in portrait).
     */
    private void startNewTrack() {
        if (Utils.isNull(getContext())) return;
        if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)) {
            return;
        }

        getAvailableActivity(activity -> {
            if (!PermissionsLocationHelper.checkLocationPermissions(activity)) return;
            if (!PermissionsLocationHelper.checkBackgroundLocationPermissions(activity)) return;
            if (!PermissionsHelper.checkNotificationPermissions(activity)) return;

            if (ServiceUtils.isServiceRunning(activity, TrackerGPSService.class)) return;

            MenuHelperUI.showChangeTrackTypeMenu(
                    activity,
                    track_start_frame,
                    !UIUtils.isLandscapeScreenOrientation(activity),
                    UIUtils.isLandscapeScreenOrientation(activity),
                    !UIUtils.isLandscapeScreenOrientation(activity),
                    DpToPxAndPxToDpUtils.convertDpToPixel(-2),
                    (UIUtils.isLandscapeScreenOrientation(activity) ? bottom_toolbar.getWidth() +
                            DpToPxAndPxToDpUtils.convertDpToPixel(5) : 0),
                    (menu, index, isIndexed) -> {
                        // The picked type is kept in mTrackType, which onSaveInstanceState saves
                        // across recreation.
                        mTrackType = MenuHelperUI.menuIndexToTrackType(index);
                        startNewTrackPhase2();
                    });
        });
    }

    /**
     * Location services are checked again after the menu choice, then the GPS service starts with
     * the chosen type.
     */
    private void startNewTrackPhase2() {
        if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)) {
            return;
        }
        getAvailableActivity(activity -> TrackerGPSServiceHelper.startService(mTrackType, (FragmentActivity) activity));
    }


    /**
     * When the service runs, asks to stop it; otherwise asks to start it. Both paths need a
     * context and a confirmation.
     */
    private void startOrStopMyOnlineLocationService() {
        if (Utils.isNull(getContext())) return;

        if (ServiceUtils.isServiceRunning(getContext(), MyOnlineLocationService.class)) {
            MessageUtils.showMessageBox(R.string.stop_my_online_service_confirm_title,
                    R.string.stop_my_online_service_confirm_message, R.string.stop_my_online_service_confirm_button_ok,
                    android.R.string.cancel, R.drawable.ic_start_online_location, getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String tag) {
                            stopMyOnlineLocationService();
                        }

                        @Override
                        public void onCancelPressed() {

                        }
                    });
            return;
        }
        MessageUtils.showMessageBox(R.string.to_online_location_title, R.string.to_online_location_message,
                R.string.to_online_ok, R.string.dialog_button_cancel, R.drawable.ic_start_online, getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String tag) {
                        startMyOnlineLocationService();
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                });
    }

    /**
     * The spinner shows at once and the map centers on the current position; the new service is
     * bound on the next timer tick.
     */
    private void startMyOnlineLocationService() {
        getAvailableActivity(TrackerGPSServiceHelper::startOnlineLocationService);
        UIUtils.setVisibility(online_my_user_progress_view, true);
        centerMapOnCurrentLocation();
    }

    /**
     * Needs the bound service; without a binding nothing stops and the chip stays unchanged.
     */
    private void stopMyOnlineLocationService() {
        if (Utils.isNull(mMyOnlineService)) return;
        mMyOnlineService.stopService();
        UIUtils.setVisibility(online_my_user_progress_view, false);
        UIUtils.setImageViewGrayed(online_my_user_avatar_image_view, true);
    }

    private void stopSyncService() {
        if (Utils.isNull(mSyncService)) return;
        mSyncService.stopService();
    }


    /**
     * Does nothing without a context or id, with location services off, or while the GPS service
     * already runs. The start is posted to a Handler on the current thread's looper, so it runs
     * after the current message finishes; trackRecording is passed through unchanged.
     */
    private void continueTrack(final UUID idTrack, final boolean trackRecording) {
        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNull(idTrack)) {
            return;
        }

        if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)) {
            return;
        }
        // Dont start service if Track Recording in progress
        if (ServiceUtils.isServiceRunning(getContext(), TrackerGPSService.class)) {
            return;
        }
        getAvailableActivity(activity -> {
            new Handler().post(() -> TrackerGPSServiceHelper.startService(
                    idTrack,
                    (FragmentActivity) activity,
                    trackRecording));
        });
    }

    /**
     * Restores the track type chosen before recreation. The three connections store the service on
     * connect and drop it on disconnect; every update method for a service returns early while its
     * field is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mTrackType = (Track.TrackTypes) savedInstanceState.getSerializable(
                    SAVED_PARAM_CURRENT_TRACK_TYPE);
        }
        // bind routines
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mService = ((TrackerGPSService.LocalBinder) service).getService();
                doBindService();
            }

            public void onServiceDisconnected(ComponentName className) {
                doUnbindService();
                mService = null;
            }
        };
        mMyOnlineConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mMyOnlineService = ((MyOnlineLocationService.LocalBinder) service).getService();
                doBindMyOnlineService();
            }

            public void onServiceDisconnected(ComponentName className) {
                doUnbindMyOnlineService();
                mMyOnlineService = null;
            }
        };
        mSyncConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mSyncService = ((SyncService.LocalBinder) service).getService();
                doBindSyncService();
            }

            public void onServiceDisconnected(ComponentName className) {
                doUnbindSyncService();
                mSyncService = null;
            }
        };
    }

    /**
     * Clears the notification whose id came in EXTRA_USER_LOCATION_NOTIFICATION_UUID; with no
     * arguments or no id nothing happens.
     */
    private void processOnlineNotification() {
        final UUID notificationUUID = Utils.isNull(getArguments()) ? null : (UUID) getArguments().getSerializable(EXTRA_USER_LOCATION_NOTIFICATION_UUID);
        if (Utils.isNull(notificationUUID)) return;
        final Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUUID);
        NotificationHelper.clearNotification(notification, getContext());
    }

    /**
     * The notification is cleared, and for the two POI types listed the POI opens on
     * REQUEST_POI_LIST.
     */
    private void processNotification() {
        final UUID notificationUUID = Utils.isNull(getArguments()) ? null : (UUID) getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
        if (Utils.isNull(notificationUUID)) return;
        final Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUUID);
        if (Utils.isNull(notification)) return;

        NotificationHelper.clearNotification(notification, getContext());

        // friend POI notifications open the POI
        if (notification.getNotificationType().intValue() == 14
                || notification.getNotificationType().intValue() == 15) {
            getAvailableActivity(activity -> activity.startActivityForResult(POIListActivity
                    .newIntent(POIListFragment.Modes.CUSTOM_POI,
                            notification.getUUID(), getContext()), RequestCodes.REQUEST_POI_LIST));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores mTrackType for onCreate to restore after recreation.
        outState.putSerializable(SAVED_PARAM_CURRENT_TRACK_TYPE, mTrackType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Lets the user pick a page from a dialog built around the current one; the pick is saved,
     * handed to the map and the title refreshed.
     */
    private void selectPeriodDialog() {
        TrackPeriodTypeHelperUI.selectPeriodDialog(getCurrentPageItem(), getContext(), pageItemContent -> {
            setCurrentPageItem(pageItemContent);
            updateCurrentPageItemContent();
            updateUI();
        });
    }

    /**
     * Date picker starting at the current page's start date, with 1 passed as given. The chosen
     * date maps to an approximate page index and that page becomes current; without a current page
     * nothing opens.
     */
    private void selectPeriodDateDialog() {
        if (Utils.isNull(getCurrentPageItem())) {
            return;
        }
        DatePickerDialogUtils.showDateDialog(getCurrentPageItem().getDateFrom(), 1,
                getContext(), dateSelected -> {
                    int index = PageItemsHolder.get(getContext()).getApproxPageIndexByDate(dateSelected);
                    PageItemContent foundPageItemContent = PageItemsHolder.get(getContext()).getPageItems().get(index);
                    if (!Utils.isNull(foundPageItemContent)) {
                        setCurrentPageItem(foundPageItemContent);
                        updateCurrentPageItemContent();
                        updateUI();
                    }
                });
    }
}
