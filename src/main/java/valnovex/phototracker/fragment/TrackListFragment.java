/*
 * Shows a scrollable list of tracks in one of three modes: the signed-in user's own tracks, a feed
 * of tracks, or one chosen track. onCreateView turns the fragment arguments into the mode and the
 * user and track filters. reloadListHolder then reads tracks from TrackDbHelper for the current
 * period page and hands them to TrackListAdapter, whose TrackListHolder rows draw a Track and run
 * the per-row actions. Arrows, swipes and dialogs move the shared page state in mCurrentPageItem
 * through updateCurrentPageItem. Screens opened from a row report back through onActivityResult,
 * which mostly ends in another reload. Live tracks refresh their own rows through two timers per
 * row, which are cancelled when the row is recycled or rebound.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PageItemsHolder;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.TrackChartActivity;
import valnovex.phototracker.activity.TrackEditMapActivity;
import valnovex.phototracker.activity.TrackImagesListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.SyncDownloadLiveTrackTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.contextmenu.OnMenuItemClickListener;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.export.RunKeeperExport;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrRunAuthHelper;
import valnovex.phototracker.flickr.FlickrUploadGroupNotification;
import valnovex.phototracker.googlephotos.GooglePhotosAuthTokenTask;
import valnovex.phototracker.googlephotos.GooglePhotosRunAuthHelper;
import valnovex.phototracker.mailru.MailRURunAuthHelper;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.ControlsHelperUI;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.GooglePhotosDialogHelper;
import valnovex.phototracker.others.MenuHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.TrackPeriodTypeHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.others.UserHelperUI;
import valnovex.phototracker.service.TrackerGPSServiceHelper;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.simpletooltip.SimpleTooltipUtils;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateUtils;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DatePickerDialogUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.GPXUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.OnSwipeTouchHorizontalListener;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.RouteUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKRunAuth;

/**
 * Work that needs a hosting activity, such as starting screens or posting to the UI thread, is
 * wrapped in getAvailableActivity callbacks rather than calling getActivity directly.
 */
public class TrackListFragment extends BaseFragment {
    /**
     * Bundle keys for the arguments that newInstance writes and onCreate and onCreateView read.
     * EXTRA_PAGE_ITEM is also the key under which setActivityResultOK returns the current page to
     * the caller.
     */
    private static final String EXTRA_NOTIFICATION_UUID = "EXTRA_NOTIFICATION_UUID";
    private static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    private static final String EXTRA_USER_UUID = "EXTRA_USER_UUID";
    private static final String EXTRA_TRACK_LIST_MODE = "EXTRA_TRACK_LIST_MODE";
    private static final String EXTRA_PAGE_ITEM = "EXTRA_PAGE_ITEM";
    private static final String TAG = "TrackListFragment";

    /**
     * MY_TRACKS makes every row editable and filters by the signed-in user. FEED lists feed
     * tracks, optionally narrowed to one user, and drops tracks the user has hidden. CUSTOM_TRACK
     * lists zero or one track, the one named by a notification or a track argument.
     */
    public enum Modes {
        MY_TRACKS, FEED, CUSTOM_TRACK
    }
    /**
     * Period of the per-row UI timer, one minute. Each tick redraws a live row, so its "minutes
     * since last point" text keeps advancing even when no new data has been downloaded.
     */
    private static final int UPDATE_LIVE_TRACK_INTERVAL_UI = 60000; // milliseconds

    private CircleImageView title_avatar_image_view;
    private TextView title_text_view;
    private ViewGroup arrow_right_large_frame;
    private ViewGroup arrow_left_large_frame;
    private ViewGroup bottom_totals_frame;
    private TextView count_text_view;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SearchView mSearchView;
    /**
     * Package-private so the row holders can read it. Menu visibility, edit rights and the map
     * screen's flag all depend on it.
     */
    Modes mMode;
    private TrackListAdapter mAdapter;
    private RecyclerView recycler_view;
    private ViewGroup container_frame;
    private ImageView period_types_image_view;
    private Toolbar top_toolbar;
    /**
     * Track the user last acted on. It is set before the photo picker, the access and type menus
     * and the sync dialogs open, so their later callbacks know which track to change. It is saved
     * in onSaveInstanceState so a pending picker result still finds its track after recreation.
     */
    private UUID mCurrentTrackUUID = null;
    /**
     * Track the list should scroll to. posListHolderToCurrentTrack reads it. The photo-load
     * callbacks in updatePhotoUI clear it once every pending load has finished, so later loads
     * stop pulling the list back.
     */
    private UUID mScrollToTrackUUID = null;
    /**
     * User whose tracks are listed. In MY_TRACKS updateTitleUI sets it to the signed-in user. In
     * FEED and CUSTOM_TRACK it comes from the user argument or from the owner of the shown track.
     * startRefreshing also uses it to pick the download type.
     */
    private UUID mFilterUserUUID = null;
    /**
     * Track shown and downloaded in CUSTOM_TRACK mode. It comes from a notification or from the
     * track argument.
     */
    private UUID mFilterTrackUUID = null;
    /**
     * Number of row cover-photo loads started but not yet finished. When it drops to zero or
     * below, the pending scroll target is cleared. onCreateView resets it to 0 for each new view.
     */
    private int mFirstUpdateCounter = 0;

    /**
     * Period page whose tracks are listed. null means no page, and that null is passed on to
     * TrackDbHelper as is. It is restored from the arguments in onCreate, replaced by
     * updateCurrentPageItem, and cleared and then reset by changeTrackPeriodType.
     */
    private PageItemContent mCurrentPageItem = null;
    private ViewGroup navigation_frame;

    private static final String SAVED_PARAM_CURRENT_TRACK_UUID = "PARAM_CURRENT_TRACK_UUID";

    private Callbacks mCallbacks;
    /**
     * Required interface for hosting activities.
     */
    public interface Callbacks {
        void onTrackSelected(Track track);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // Recycles every row so that live-track timers stop together with the view.
        if(!Utils.isNull(recycler_view)) {
            recycler_view.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;

        // A search view left expanded would keep its query after detaching, so it is collapsed
        // here.
        closeSearchView();
    }

    /**
     * Does nothing when onCreateOptionsMenu never created a search view, or when the view is
     * already collapsed.
     */
    private void closeSearchView() {
        if(Utils.isNull(mSearchView))
            return;

        if(!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        }
    }

    /**
     * Every value may be null. onCreateView treats a null mode as MY_TRACKS, and null UUIDs leave
     * the matching filter unset. onCreateView reads the track and user UUIDs straight from
     * getArguments(), so the fragment needs the bundle built here.
     */
    public static TrackListFragment newInstance(Modes mode, UUID notificationUUID, UUID trackUUID, UUID userUUID, PageItemContent pageItem) {
        Bundle args = new Bundle();
        TrackListFragment fragment = new TrackListFragment();
        args.putSerializable(EXTRA_TRACK_LIST_MODE, mode);
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUUID);
        args.putSerializable(EXTRA_TRACK_UUID, trackUUID);
        args.putSerializable(EXTRA_USER_UUID, userUUID);
        args.putSerializable(EXTRA_PAGE_ITEM, pageItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Re-reads the page list, which depends on the current period type, and selects its last page.
     * changeTrackPeriodType calls it after switching types so the pages match the new type.
     */
    private void loadPageItems() {
        PageItemsHolder.get(getContext()).readPageItems();
        mCurrentPageItem = ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the track remembered before recreation. A notification or track argument read
        // later in onCreateView takes precedence over it.
        if (savedInstanceState != null) {
            mCurrentTrackUUID = (UUID) savedInstanceState.getSerializable(SAVED_PARAM_CURRENT_TRACK_UUID);
        }

        // The page passed by the caller, possibly null. onCreateView keeps it, so the list opens
        // on the same period the caller was showing.
        if(!Utils.isNull(getArguments())){
            mCurrentPageItem = (PageItemContent) getArguments().getSerializable(EXTRA_PAGE_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and builds the search view.
        setHasOptionsMenu(true);

        final View view = inflater.inflate(R.layout.fragment_track_list, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        top_toolbar = (Toolbar) view.findViewById(R.id.top_toolbar);
        // Horizontal swipes on the toolbar, and on the bottom totals bar further down, page
        // between periods through the shared mOnSwipeTouchHorizontalListener.
        top_toolbar.setOnTouchListener(mOnSwipeTouchHorizontalListener);

        title_avatar_image_view = (CircleImageView) view.findViewById(R.id.title_avatar_image_view);
        title_text_view = (TextView) view.findViewById(R.id.title_text_view);

        // A tap on the title opens the period list. A long press opens a date picker that jumps to
        // the page covering the picked date.
        title_text_view.setOnClickListener(v -> selectPeriodDialog());
        title_text_view.setOnLongClickListener(v -> {
            selectPeriodDateDialog();
            return true;
        });

        navigation_frame = (ViewGroup) view.findViewById(R.id.route_frame);

        arrow_left_large_frame = (ViewGroup) view.findViewById(R.id.arrow_left_large_frame);
        // A tap steps one page back or forward. A long press jumps to the first or last page.
        // updateTitleControlsUI disables the arrow that points past either end.
        UIUtils.setOnClickListener(arrow_left_large_frame, v -> updateCurrentPageItem(PageItemsHolder.get(getContext()).getPrevPageItem(mCurrentPageItem)));
        UIUtils.setOnLongClickListener(arrow_left_large_frame, (v) -> {
                updateCurrentPageItem(ListUtils.getFirst(PageItemsHolder.get(getContext()).getPageItems()));
                return true;
        });

        arrow_right_large_frame = (ViewGroup) view.findViewById(R.id.arrow_right_large_frame);
        UIUtils.setOnClickListener(arrow_right_large_frame, v -> updateCurrentPageItem(PageItemsHolder.get(getContext()).getNextPageItem(mCurrentPageItem)));
        UIUtils.setOnLongClickListener(arrow_right_large_frame, v -> {
                updateCurrentPageItem(ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems()));
                return true;
        });

        period_types_image_view = (ImageView) view.findViewById(R.id.period_types_image_view);
        // Tapping the period icon opens the period-type menu. See changeTrackPeriodType.
        UIUtils.setOnClickListener(period_types_image_view, v -> changeTrackPeriodType());

        // Sets the icon for the stored period type and hides page navigation for ALL and
        // FAVORITES, which have no pages to step through.
        updateTrackPeriodTypeUI();

        // Counts only the photo loads started for this view.
        mFirstUpdateCounter = 0;
        if(!Utils.isNull(getArguments())) {
            mMode = (Modes) getArguments().getSerializable(EXTRA_TRACK_LIST_MODE);
        }
        // A missing or null mode argument falls back to MY_TRACKS.
        if(Utils.isNull(mMode)) {
            mMode = Modes.MY_TRACKS;
        }

        // Opening a mode updates that mode's counter setting in TrackUtils. CUSTOM_TRACK updates
        // none.
        if(Modes.FEED.equals(mMode)) {
            TrackUtils.updateFeedCounterSetting(getContext());
        } else
        if(Modes.MY_TRACKS.equals(mMode)) {
            TrackUtils.updateTrackListCounterSetting(getContext());
        }

        UUID notificationUUID = null;
        if(!Utils.isNull(getArguments())) {
            notificationUUID = (UUID) getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
        }

        // When the list is opened from a notification, the notification is cleared. If it points
        // at a track, that track becomes both the current track and the CUSTOM_TRACK filter.
        if(!Utils.isNull(notificationUUID)) {
            Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUUID);
            NotificationHelper.clearNotification(notification, getContext());

            if (!Utils.isNull(notification.getTrackUUID())) {
                mCurrentTrackUUID = mFilterTrackUUID = notification.getTrackUUID();
            }
        }

        // Read after the notification, so a track argument overrides the notification's track when
        // both are given.
        UUID trackUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);
        if(!Utils.isNull(trackUUID)) {
            mCurrentTrackUUID = mFilterTrackUUID = trackUUID;
        }

        // The list scrolls to the current track, whether it came from saved state, a notification
        // or the argument.
        mScrollToTrackUUID = mCurrentTrackUUID;

        // A user argument filters by that user. Without one, a CUSTOM_TRACK takes the owner of the
        // track's local copy, so the title can show that owner. In MY_TRACKS, updateTitleUI below
        // replaces the value with the signed-in user.
        mFilterUserUUID = null;
        UUID userUUID = (UUID) getArguments().getSerializable(EXTRA_USER_UUID);
        if(!Utils.isNull(userUUID)) {
            mFilterUserUUID = userUUID;
        }
        else
        if(Modes.CUSTOM_TRACK.equals(mMode) && !Utils.isNull(mScrollToTrackUUID)) {
            Track track = TrackDbHelper.get(getContext()).getTrack(mScrollToTrackUUID);
            if(!Utils.isNull(track)) {
                mFilterUserUUID = track.getUserUUID();
            }
        }

        // Must run after the filters are set, because the title and avatar are chosen from mMode
        // and mFilterUserUUID.
        updateTitleUI();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(mSwipeRefreshLayout);
        // Pull-to-refresh runs a download through startRefreshing, and its completion reloads the
        // list.
        mSwipeRefreshLayout.setOnRefreshListener(this::startRefreshing);

        recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        getAvailableActivity(activity -> recycler_view.setLayoutManager(new LinearLayoutManager(activity)));
        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        bottom_totals_frame = (ViewGroup) view.findViewById(R.id.bottom_totals_frame);
        bottom_totals_frame.setOnTouchListener(mOnSwipeTouchHorizontalListener);
        count_text_view = (TextView) view.findViewById(R.id.count_text_view);

        // The adapter is created once per fragment instance and kept across reloads and view
        // creations. Reloads replace its track lists instead.
        if(Utils.isNull(mAdapter)) {
            mAdapter = new TrackListAdapter();
        }
        // The view is new on each creation, so the kept adapter is attached again here.
        recycler_view.setAdapter(mAdapter);

        // Only this first load passes true, which lets a CUSTOM_TRACK missing from the local
        // database start a download. The reload after that download passes false, so a track that
        // is still missing does not start another download.
        reloadListHolder(true);

        // The position is looked up now. If the track is not in the adapter yet, the lookup gives
        // 0. The photo-load callbacks in updatePhotoUI call this again as rows finish loading.
        posListHolderToCurrentTrack();

        container_frame = (ViewGroup) view.findViewById(R.id.container_frame);

        // Registers the VK sign-in callbacks with the activity, so a sign-in started from a row
        // can report back.
        initVKAuth();

        return view;
    }

    /**
     * Downloads tracks for the current mode, then reloads from the database and stops the spinner.
     * CUSTOM_TRACK downloads only mFilterTrackUUID. Otherwise FULL_FILTER_USER is used when a user
     * filter is set, else FULL. For example, MY_TRACKS with a signed-in user has mFilterUserUUID
     * set by updateTitleUI, so it downloads with FULL_FILTER_USER for that user.
     */
    private void startRefreshing() {
        // The spinner is turned on only when pull-to-refresh has not already turned it on, for
        // example when a missing CUSTOM_TRACK starts the download from reloadListHolder.
        if(!Utils.isNull(mSwipeRefreshLayout) && !mSwipeRefreshLayout.isRefreshing()) {
            setRefreshingOnUiThread(mSwipeRefreshLayout, true);
        }

        SyncDownloadTask syncDownloadTask = new SyncDownloadTask(
                (Modes.CUSTOM_TRACK.equals(mMode) ? SyncDownloadTask.DownloadTypes.CUSTOM_TRACK
                        : (!Utils.isNull(mFilterUserUUID) ? SyncDownloadTask.DownloadTypes.FULL_FILTER_USER : SyncDownloadTask.DownloadTypes.FULL)),
                mFilterUserUUID,
                Modes.CUSTOM_TRACK.equals(mMode) ? mFilterTrackUUID : null, true,
                getContext(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport upload) {
                // Reloads without a download flag, so a track that is still missing does not loop
                // back into startRefreshing.
                reloadListHolder();
                if(!Utils.isNull(mSwipeRefreshLayout)) {
                    setRefreshingOnUiThread(mSwipeRefreshLayout, false);
                }
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> likes) {

            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> comments) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {

            }

            @Override
            public void onTaskFailed(String message) {

            }
        });
        syncDownloadTask.executeAsync();
    }

    /**
     * In MY_TRACKS the title is the track-list label, the avatar is the signed-in user, and the
     * user filter becomes that user. In FEED and CUSTOM_TRACK the title is the feed label and the
     * avatar stays hidden. When the filtered user is in the local database, their name and avatar
     * replace these. mFilterFriendUser is cleared first so a user from an earlier call is never
     * reused.
     */
    private void updateTitleUI() {
        User currentUser = null;
        mFilterFriendUser = null;
        if (!Modes.FEED.equals(mMode) && !Modes.CUSTOM_TRACK.equals(mMode)) {
            title_text_view.setText(R.string.menu_track_list);
            currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if(!Utils.isNull(currentUser))
                mFilterUserUUID = currentUser.getUUID();
            title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(currentUser, getContext()));
            title_avatar_image_view.setVisibility(View.VISIBLE);
            // Copied into a final local because the click lambda captures it.
            final User finalCurrentUser = currentUser;
            title_avatar_image_view.setOnClickListener(view -> {
                if (Utils.isNull(finalCurrentUser)) return;
                getAvailableActivity(activity -> activity.startActivity(UserInfoActivity.newIntent(finalCurrentUser, getContext())));
            });
        } else {
            // feed
            title_text_view.setText(R.string.menu_feed);
            title_avatar_image_view.setVisibility(View.GONE);

            // With no user filter, or a user missing from the local database, the feed label stays
            // and no avatar is shown.
            if (!Utils.isNull(mFilterUserUUID)) {
                mFilterFriendUser = UserDbHelper.get(getContext()).getUserById(mFilterUserUUID);
                if (!Utils.isNull(mFilterFriendUser)) {
                    // Shows the full name, falling back to the plain name.
                    title_text_view.setText(StringUtils.coalesce(mFilterFriendUser.getFullName(), mFilterFriendUser.getName()));
                    title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(mFilterFriendUser, getContext()));
                    title_avatar_image_view.setVisibility(View.VISIBLE);
                    title_avatar_image_view.setOnClickListener(view -> {
                        if (Utils.isNull(mFilterFriendUser)) return;
                        getAvailableActivity(activity -> activity.startActivity(UserInfoActivity.newIntent(mFilterFriendUser, getContext())));
                    });
                }
            }
        }

        // Runs last, so a dated page's title replaces the label set above and the arrows reflect
        // the current page.
        updateTitleControlsUI();
    }

    /**
     * User shown in the title in FEED and CUSTOM_TRACK modes. It is null in MY_TRACKS or when the
     * filtered user is unknown.
     */
    private User mFilterFriendUser;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Any failure while wiring the search view is logged and swallowed, so the screen still
        // opens without search.
        try {
            inflater.inflate(R.menu.menu_filter, menu);

            // The menu is already inflated at this point, so an early return leaves the search
            // item present but not connected to the adapter.
            if(Utils.isNull(getContext()) || !isAdded())
                return;

            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);

            mSearchView = (SearchView) searchItem.getActionView();
            getAvailableActivity(activity -> mSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName())));

            // The toolbar width is read in a posted runnable because it may not be laid out yet.
            // Once known, the expanded search view can span the whole toolbar.
            top_toolbar.post(new Runnable() {
                @Override
                public void run() {
                    if(Utils.isNull(mSearchView))
                        return;

                    mSearchView.setMaxWidth(top_toolbar.getWidth());
                }
            });
            // Both submitting and every keystroke run the adapter's comment filter. Returning
            // false leaves SearchView's own handling in place.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    mAdapter.getFilter().filter(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    mAdapter.getFilter().filter(query);
                    return false;
                }
            });

            // Setting an empty query without submitting fires onQueryTextChange with "", which
            // restores the full list before the view collapses.
            ImageView close_button = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
            close_button.setOnClickListener(view -> {
                 mSearchView.setQuery("", false);
                 mSearchView.onActionViewCollapsed();
            });
        }
        catch (Exception e) {
            Log.e(TAG, "onCreateOptionsMenu: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item expands its own action view, so the click is consumed here.
        if (item.getItemId() == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the chosen period type, then rebuilds the pages and tries to stay near the old
     * position. The old page's end date is looked up in the new page list. For example, leaving a
     * month page for weeks lands on the week near that month's end. If no page matches, the list
     * shows the last page chosen by loadPageItems.
     */
    private void changeTrackPeriodType() {
        getAvailableActivity(activity -> MenuHelperUI.showChangeTrackPeriodTypeMenu(activity, DpToPxAndPxToDpUtils.convertDpToPixel(36), new OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(View view, int result, boolean asDefault) {
                Settings.get(getContext()).setCurrentTrackPeriodType(Settings.TrackPeriodTypes.fromInteger(result));

                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Captured before mCurrentPageItem is cleared below. It stays null when no
                        // page was shown, and getApproxPageByDate then receives null.
                        Date currentDate = null;
                        if(!Utils.isNull(mCurrentPageItem)) {
                            currentDate = mCurrentPageItem.getDateTo();
                        }
                        activity.invalidateOptionsMenu();
                        // Cleared so loadPageItems can set the last page of the new type. The old
                        // page belongs to the previous type's page list.
                        mCurrentPageItem = null;
                        updateTrackPeriodTypeUI();
                        loadPageItems();

                        PageItemContent pageItem = PageItemsHolder.get(getContext()).getApproxPageByDate(currentDate);
                        if(!Utils.isNull(pageItem)) {
                            updateCurrentPageItem(pageItem);
                        } else {
                            reloadListHolder();
                            updateUI();
                        }
                    }
                });
            }
        }));
    }

    /**
     * Only dated period types put the page title in the toolbar. For ALL and FAVORITES the label
     * from updateTitleUI stays. Each arrow is disabled when the current page is the first or last
     * one in PageItemsHolder.
     */
    private void updateTitleControlsUI() {
        if(!Utils.isNull(mCurrentPageItem)) {
            if(mCurrentPageItem.getPeriodTitleType() != Settings.TrackPeriodTypes.ALL &&
               mCurrentPageItem.getPeriodTitleType() != Settings.TrackPeriodTypes.FAVORITES) {
                UIUtils.setText(title_text_view, mCurrentPageItem.getPeriodTitle());
            }
        }
        UIUtils.setEnabled(arrow_left_large_frame, !PageItemsHolder.get(getContext()).isFirstItem(mCurrentPageItem));
        UIUtils.setEnabled(arrow_right_large_frame, !PageItemsHolder.get(getContext()).isLastItem(mCurrentPageItem));
    }

    @Override
    public void updateUI() {
        updateTitleUI();
        super.updateUI();
    }

    /**
     * Returns when the view has not been created yet.
     */
    private void updateTrackPeriodTypeUI() {
        if(Utils.isNull(period_types_image_view))
            return;

        Settings.TrackPeriodTypes type = Settings.get(getContext()).getCurrentTrackPeriodType();
        period_types_image_view.setImageResource(TrackPeriodTypeHelperUI.getPeriodTypeImage(type));

        // ALL and FAVORITES show all matching tracks at once, so the page arrows are hidden for
        // them.
        UIUtils.setVisibility(navigation_frame, !(type == Settings.TrackPeriodTypes.ALL ||
                type == Settings.TrackPeriodTypes.FAVORITES));
    }

    /**
     * A blank token ends the export before anything is sent. runRunkeeperUpload shows the "not set
     * up" dialog for that case before this is reached.
     */
    private void exportRunKeeper(Track track, String runkeeperAccessToken) {
        if (StringUtils.isNullOrBlank(runkeeperAccessToken)) {
            return;
        }

        RunKeeperExport runKeeperExport = new RunKeeperExport(track, getContext());
        runKeeperExport.setAccessToken(runkeeperAccessToken);
        runKeeperExport.export();
    }

    /**
     * Any result other than RESULT_OK is ignored, including for codes handled by the superclass.
     * REQUEST_CODE_MAP_PAGER, REQUEST_COMMENT, REQUEST_CODE_IMAGES_PAGER and
     * REQUEST_CODE_EDIT_TRACK come from the map, comment, image and edit screens and only reload
     * the list. Credential results update the current user, save the user locally and upload it
     * before the list reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_OK)
            return;

        // Branches that only need a reload set this flag, so the list is reloaded once at the end.
        // The asynchronous Google Photos branch reloads inside its own callback instead.
        boolean bNeedToReload = false;
        if (requestCode == RequestCodes.REQUEST_CODE_MAP_PAGER || requestCode == RequestCodes.REQUEST_COMMENT) {
            bNeedToReload = true;
        }
        else
        if(requestCode == RequestCodes.REQUEST_ATTACH_PHOTO) { // get photo files
            // mCurrentTrackUUID was set by attachPhotos just before the picker opened. Without it,
            // or without the track in the database, the picked files are dropped.
            if(Utils.isNull(data) || Utils.isNull(mCurrentTrackUUID)) {
                return;
            }

            Track track = TrackDbHelper.get(getContext()).getTrack(mCurrentTrackUUID);
            if(Utils.isNull(track)) {
                return;
            }

            // A multi-select result arrives as ClipData, and each item is attached. getData is
            // used only when there is no ClipData, so no file is attached twice.
            if(!Utils.isNull(data.getClipData())) {
                for(int i = 0; i < data.getClipData().getItemCount(); i++) {
                    if(Utils.isNull(data.getClipData().getItemAt(i))) {
                        continue;
                    }
                    TrackUtils.attachPhotoFile(track, data.getClipData().getItemAt(i).getUri(), getContext());
                }
            } else
            if(!Utils.isNull(data.getData())) {
                TrackUtils.attachPhotoFile(track, data.getData(), getContext());
            }

            bNeedToReload = true;
        }
        else
        if(requestCode == MailRURunAuthHelper.REQUEST_CODE_MAILRU_AUTH) {
            // Only a non-blank refresh token is stored. The uid is stored alongside it as
            // received. The user is saved locally and uploaded before the list reloads.
            String refreshToken = data.getStringExtra("refresh_token");
            String mailRUUId = data.getStringExtra("uid");
            if (!StringUtils.isNullOrBlank(refreshToken)) {
                User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                if (Utils.isNull(currentUser)) {
                    return;
                }

                currentUser.setMailRURefreshToken(refreshToken);
                currentUser.setMailRUUid(mailRUUId);
                UserDbHelper.get(getContext()).update(currentUser);
                CurrentUser.get(getContext()).uploadCurrentUser();

                bNeedToReload = true;
            }
        }
        else
        if(requestCode == GooglePhotosRunAuthHelper.REQUEST_CODE_GOOGLE_PHOTOS_AUTH) {
            // The value under "google_photos.code" is not stored directly.
            // GooglePhotosAuthTokenTask exchanges it, and onCompleted stores the string it
            // returns. A blank value shows an error that appends the returned error description.
            String refreshToken = data.getStringExtra("google_photos.code");
            if (StringUtils.isNullOrBlank(refreshToken)) {
                MessageUtils.showMessageBox(getString(R.string.app_error_title),
                        getString(R.string.google_photos_invalid_refresh_token) + "\n"
                                + data.getStringExtra("google_photos.error_description"),
                        R.mipmap.ic_error, getContext());
            } else {
                GooglePhotosAuthTokenTask googlePhotosAuthTokenTask = new GooglePhotosAuthTokenTask(refreshToken, getContext(), new GooglePhotosAuthTokenTask.OnAuthCompleted() {
                    @Override
                    public void onCompleted(String refreshToken) {
                        if (!StringUtils.isNullOrBlank(refreshToken)) {
                            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                            if (Utils.isNull(currentUser)) {
                                return;
                            }

                            UserHelper.setGooglePhotosRefreshToken(currentUser, refreshToken);
                            UserDbHelper.get(getContext()).update(currentUser);
                            CurrentUser.get(getContext()).uploadCurrentUser();

                            // The task finishes after this method has returned, so the reload
                            // happens here rather than through bNeedToReload.
                            reloadListHolder();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        // The failure may be reported off the UI thread, so the message box is
                        // posted to it. A null message falls back to the generic invalid-token
                        // text.
                        getAvailableActivity(activity -> activity.runOnUiThread(() -> MessageUtils.showMessageBox(getString(R.string.app_error_title),
                                StringUtils.coalesce(message, getString(R.string.google_photos_invalid_refresh_token)),
                                R.mipmap.ic_error, activity)));
                    }
                });
                googlePhotosAuthTokenTask.executeAsync();
            }
        }
        else
        if(requestCode == RequestCodes.REQUEST_CODE_IMAGES_PAGER) {
           bNeedToReload = true;
        }
        else if(requestCode == RequestCodes.REQUEST_PHOTO_CLOUD_TYPE) {
            // A result without extras, or without the "PhotoCloudType" key, changes nothing.
            if(Utils.isNull(data) || Utils.isNull(data.getExtras())) {
                return;
            }

            getAvailableActivity(activity -> {
                if(data.getExtras().containsKey("PhotoCloudType")) {
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                    if (Utils.isNull(currentUser)) {
                        return;
                    }

                    currentUser.setPhotoCloudType((User.PhotoCloudTypes) data.getExtras().getSerializable("PhotoCloudType"));
                    UserDbHelper.get(getContext()).update(currentUser);
                    // The cached current user is reloaded so later reads see the new cloud type
                    // before the upload finishes.
                    CurrentUser.get(getContext()).forceToReload();
                    CurrentUser.get(getContext()).uploadCurrentUser();

                    // Starts sign-in for the chosen cloud. A type with no case here, such as NONE,
                    // stores the choice and starts no sign-in.
                    switch(currentUser.getPhotoCloudType()) {
                        case FLICKR:
                            FlickrRunAuthHelper.run(activity);
                            break;
                        case MAIL_RU:
                            MailRURunAuthHelper.run(activity);
                            break;
                        case VK:
                            VKRunAuth.get().launch();
                            break;
                        case GOOGLE_PHOTOS:
                            GooglePhotosRunAuthHelper.run(activity);
                            break;
                    }
                }
            });
        }
        else if(requestCode == RequestCodes.REQUEST_CODE_EDIT_TRACK) {
            bNeedToReload = true;
        }
        else if(requestCode == RequestCodes.REQUEST_CODE_FLICKR_AUTH) { // Flickr auth completed
            // A blank access token stops here. The secret is stored as received next to a
            // non-blank token.
            String accessToken = data.getStringExtra("phototracker.flickr.accces_token");
            String accessTokenSecret = data.getStringExtra("phototracker.flickr.accces_token_secret");
            if (StringUtils.isNullOrBlank(accessToken)) {
                return;
            }

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if (Utils.isNull(currentUser)) {
                return;
            }

            currentUser.setFlickrAccessToken(accessToken);
            currentUser.setFlickrAccessTokenSecret(accessTokenSecret);
            UserDbHelper.get(getContext()).update(currentUser);
            CurrentUser.get(getContext()).uploadCurrentUser();

            bNeedToReload = true;
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if(bNeedToReload) {
            reloadListHolder();
        }
    }

    /**
     * A plain reload that never starts a download for a missing CUSTOM_TRACK.
     */
    private void reloadListHolder() {
        reloadListHolder(false);
    }

    /**
     * Builds the adapter's list on the UI thread from the local database, then re-applies any
     * search query, scrolls to the top and updates the count. bDownloadIfNotExists only matters in
     * CUSTOM_TRACK, when the track is not stored locally.
     */
    private void reloadListHolder(boolean bDownloadIfNotExists) {
        // mMode is set in onCreateView. An earlier call, for example from onActivityResult before
        // the view exists, does nothing.
        if(Utils.isNull(mMode))
            return;

        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            List<Track> tracks = null;

            switch (mMode) {
                case MY_TRACKS: {
                    // The current user's tracks for the stored period type and the shown page.
                    tracks = TrackDbHelper.get(getContext()).getTracks(Settings.get(getContext()).getCurrentTrackPeriodType(), mCurrentPageItem);
                    break;
                }

                // Feed tracks for the user filter, if any, minus the tracks the current user has
                // hidden. Without a signed-in user nothing is removed.
                case FEED: {
                    tracks = TrackDbHelper.get(getContext()).getFeedTracks(mFilterUserUUID, Settings.get(getContext()).getCurrentTrackPeriodType(), mCurrentPageItem);
                    if (!Utils.isNull(currentUser)) {
                        tracks = currentUser.processHideTracks(tracks);
                    }
                    break;
                }
                // The list starts empty, so a track missing from the database shows an empty list
                // instead of keeping old rows.
                case CUSTOM_TRACK: {
                    tracks = new ArrayList<Track>();

                    // A null result leaves the list empty. When the flag is set, it also starts a
                    // download whose completion reloads again without the flag.
                    Track track = TrackDbHelper.get(getContext()).getActiveTrack(mFilterTrackUUID);
                    if (Utils.isNull(track)) {
                        if(bDownloadIfNotExists) {
                            startRefreshing();
                        }
                    } else {
                        tracks = ListUtils.createSingeObjectList(track);
                    }

                    if (!Utils.isNull(currentUser)) {
                        tracks = currentUser.processHideTracks(tracks);
                    }
                    break;
                }
            }

            // Applied after the mode branch, so the FAVORITES period narrows any mode's list, via
            // processFavorites on the current user.
            if(Settings.get(getContext()).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES) && !Utils.isNull(currentUser)) {
               tracks = currentUser.processFavorites(tracks);
            }

            // Both the source list and the displayed list become this same list, which clears any
            // earlier filter result.
            mAdapter.setTracks(tracks);
            // A non-blank query is re-run on the new list. The filter publishes asynchronously and
            // then notifies the adapter and updates the count itself.
            if(!Utils.isNull(mSearchView) && !Utils.isNull(mSearchView.getQuery()) && !StringUtils.isNullOrBlank(mSearchView.getQuery().toString())) {
                 mAdapter.getFilter().filter(mSearchView.getQuery());
            }
            else {
                mAdapter.notifyDataSetChanged();
            }
            // Every reload returns to the top. A specific track is brought back into view by
            // posListHolderToCurrentTrack, for example after a sync.
            recycler_view.smoothScrollToPosition(0);

            // Counts the unfiltered list. When a query is active, publishResults updates the count
            // again with the filtered size.
            updateTotalsUI();
        }));
    }

    /**
     * Shows how many rows are displayed, so with a search query it counts only the matching
     * tracks.
     */
    private void updateTotalsUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> UIUtils.setText(count_text_view, String.valueOf(ListUtils.size(mAdapter.getTracks())))));
    }

    /**
     * Scrolls so the target track's row sits at the top, offset by one pixel. Without a target it
     * does nothing.
     */
    private void posListHolderToCurrentTrack() {
        if(Utils.isNull(mScrollToTrackUUID)) {
            return;
        }

        // Resolved now against the displayed list. A track that is missing, or a list not yet
        // filled, yields 0, which is the first row.
        final int currentPosition = mAdapter.getAdapterPositionByTrackUUID(mScrollToTrackUUID);

        // Posted so the scroll runs after pending layout. The layout manager is checked because
        // the view may have been torn down by then.
        recycler_view.post(() -> {
            if(Utils.isNull(recycler_view.getLayoutManager())) {
                return;
            }
            ((LinearLayoutManager) recycler_view.getLayoutManager()).scrollToPositionWithOffset(currentPosition, 1);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current track is saved. The page comes back from the arguments.
        outState.putSerializable(SAVED_PARAM_CURRENT_TRACK_UUID, mCurrentTrackUUID);
        super.onSaveInstanceState(outState);
    }

    private void selectPeriodDialog() {
        TrackPeriodTypeHelperUI.selectPeriodDialog(mCurrentPageItem, getContext(), period -> updateCurrentPageItem(period));
    }

    /**
     * Needs a current page, whose start date the picker opens on. The picked date selects the
     * nearest page through getApproxPageByDate, and a null result leaves the page unchanged.
     */
    private void selectPeriodDateDialog() {
        if(Utils.isNull(mCurrentPageItem))
            return;

        DatePickerDialogUtils.showDateDialog(mCurrentPageItem.getDateFrom(), 1, getContext(), date -> {
            PageItemContent pageItem = PageItemsHolder.get(getContext()).getApproxPageByDate(date);
            if(!Utils.isNull(pageItem)) {
                updateCurrentPageItem(pageItem);
            }
        });
    }

    /**
     * The single path for every page change: arrows, swipes, both dialogs and a period-type change
     * that finds a page. It reloads, refreshes the title and arrows, and returns the new page as
     * the activity result so the caller can reopen on the same period.
     */
    private void updateCurrentPageItem(PageItemContent pageItem) {
        mCurrentPageItem = pageItem;

        reloadListHolder();
        updateUI();

        setActivityResultOK();
    }

    /**
     * Swiping right shows the previous page and swiping left the next one. The toolbar and the
     * bottom totals bar share this one listener.
     */
    OnSwipeTouchHorizontalListener mOnSwipeTouchHorizontalListener = new OnSwipeTouchHorizontalListener(getContext()) {
        @Override
        public void onSwipeRight() {
            updateCurrentPageItem(PageItemsHolder.get(getContext()).getPrevPageItem(mCurrentPageItem));
        }

        @Override
        public void onSwipeLeft() {
            updateCurrentPageItem(PageItemsHolder.get(getContext()).getNextPageItem(mCurrentPageItem));
        }
    };

    @Override
    public void setActivityResultOK() {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PAGE_ITEM, mCurrentPageItem);

        Intent intent = new Intent();
        intent.putExtras(args);

        setActivityResultOK(intent);
    }

    /**
     * On a successful VK sign-in the token is stored app-wide and the screen redrawn. On failure
     * the stored token is replaced with StringUtils.EMPTY_STRING.
     */
    private void initVKAuth() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                VKRunAuth.get().init(activity, new VKRunAuth.onCallback() {
                    @Override
                    public void onLogin(String accessToken) {
                        TravelTrackerApplication.updateVKAccessToken(accessToken, getContext());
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

    /**
     * Holds two lists. mTracksSource is the full set from the last setTracks, and mTracks is what
     * is displayed after search filtering. Both refer to the same list until a non-empty query
     * publishes a filtered copy, so row edits through removeAt or updateAt then change only the
     * copy.
     */
    private class TrackListAdapter
            extends RecyclerView.Adapter<TrackListHolder>
            implements Filterable {
        /**
         * Rows shown on screen. Positions passed to removeAt and updateAt index this list.
         */
        private List<Track> mTracks;
        /**
         * Full list from the last reload. Filtering always starts from it, so clearing the query
         * brings every track back.
         */
        private List<Track> mTracksSource;
        /**
         * Built on first use and then reused. See getFilter.
         */
        private Filter mFilter;

        public List<Track> getTracks() {
            return mTracks;
        }
        public List<Track> getTracksSource() { return mTracksSource; }

        /**
         * Both lists stay null until setTracks, so getItemCount reports 0 before the first reload.
         */
        public TrackListAdapter() {
            ;
        }

        public TrackListAdapter(List<Track> tracks) {
            mTracks = tracks;
            mTracksSource = tracks;
        }

        // recycleView calls it to construct requested ViewHolder
        @Override
        public TrackListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_track, parent, false);

            return new TrackListHolder(view);
        }

        // list calls it to bind data at a position of the ViewHolder
        @Override
        public void onBindViewHolder(TrackListHolder trackHolder, int position) {
            // The adapter is handed to the row so its actions can call updateAt or removeAt with
            // their own position.
            trackHolder.bindTrack(mTracks.get(position), this);
        }

        @Override
        public void onViewRecycled(TrackListHolder trackHolder) {
            super.onViewRecycled(trackHolder);
            trackHolder.stopLiveTrackTimer();
            trackHolder.stopLiveTrackTimerUI();
        }

        // recycleView calls it to determine the total number of data items
        @Override
        public int getItemCount() {
            // A null list, before the first reload, shows no rows.
            if(Utils.isNull(mTracks))
                return 0;

            return mTracks.size();
        }

        @Override
        public Filter getFilter() {
            // One Filter is kept for the adapter's lifetime. Android's Filter.filter cancels
            // requests that have not run yet, so fast typing leaves only the latest query to be
            // applied.
            if(!Utils.isNull(mFilter))
                return mFilter;

            mFilter = new Filter() {
                // Invoked in a worker thread to filter the data according to the constraint.
                // Subclasses must implement this method to perform the filtering operation.
                // Results computed by the filtering operation must be returned as a FilterResults that
                // will then be published in the UI thread through publishResults(CharSequence, FilterResults).
                @Override
                protected FilterResults performFiltering(CharSequence sequence) {
                    // Case-insensitive substring match on the track comment. For example, "lake"
                    // matches "Evening Lake loop". Tracks without a comment never match a
                    // non-empty query. The query is not trimmed, so " " matches only comments
                    // containing a space.
                    String query = sequence.toString();
                    List<Track> result;
                    // An empty query returns the source list itself, not a copy, so displayed and
                    // source lists are shared again.
                    if (query.isEmpty()) {
                        result = mTracksSource;
                    } else {
                        List<Track> filteredList = new ArrayList<>();
                        for (Track track : mTracksSource) {
                            if(Utils.isNull(track.getComment()))
                                continue;

                            if (track.getComment().toLowerCase().contains(query.toLowerCase())) {
                                filteredList.add(track);
                            }
                        }

                        result = filteredList;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = result;
                    return filterResults;
                }

                // Invoked in the UI thread to publish the filtering results in the user interface.
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Only the displayed list is replaced. mTracksSource is kept for the next
                    // query.
                    mTracks = (List<Track>) filterResults.values;
                    notifyDataSetChanged();

                    updateTotalsUI();
                }
            };
            return mFilter;
        }

        /**
         * Replaces both lists with the same object, which drops any earlier filter result.
         * reloadListHolder re-applies the query afterwards.
         */
        public void setTracks(List<Track> tracks) {
            mTracks = tracks;
            mTracksSource = tracks;
        }

        /**
         * Positions outside 0 to size-1, and a null list, are ignored. Removing a row shifts the
         * later ones, so they are rebound and their positions stay current.
         */
        public void removeAt(int position) {
            if(Utils.isNull(mTracks))
                return;

            if(position < 0 || position >= mTracks.size())
                return;

            mTracks.remove(position);
            notifyItemRemoved(position);
            // For example, removing row 2 of 5 leaves 4 rows, and rows from index 2 onward are
            // rebound.
            notifyItemRangeChanged(position, mTracks.size());
        }

        /**
         * Only -1, RecyclerView's NO_POSITION for an unbound holder, is rejected. Callers pass
         * getAdapterPosition() or a position from getAdapterPositionByTrackUUID.
         */
        public void updateAt(int position, Track track) {
            if(position == -1)
                return;

            mTracks.set(position, track);
            notifyItemRangeChanged(position, 1);
        }

        /**
         * Index of the track in the displayed list, matched through Track.findTrack. A null list,
         * a null UUID or no match all return 0.
         */
        public int getAdapterPositionByTrackUUID(UUID trackUUID) {
            if(Utils.isNull(mTracks) || Utils.isNull(trackUUID)) {
                return 0;
            }

            Track track = Track.findTrack(mTracks, trackUUID);
            if(Utils.isNull(track))
                return 0;

            int index = mTracks.indexOf(track);
            return index;
        }
    }

    /**
     * One row. bindTrack stores the track and adapter, and updateItemUI draws every view from
     * mTrack. The constructor's click handlers read mTrack when clicked, so they act on whichever
     * track is bound at that moment. Row changes are written to the database, then shown either by
     * the adapter's updateAt or removeAt at this row's position or by a full reloadListHolder.
     */
    private class TrackListHolder
            extends RecyclerView.ViewHolder {

        private RelativeLayout mFrame;
        private CircleImageView mAvatarImageView;
        private RelativeLayout mLiveTrackFrame;
        private ImageButton mLiveTrackMapButton;
        private TextView mOnlineLastTimeStampTextView;
        private TextView mUserNameTextView;
        private ImageView mTrackTypeImageView;
        private TextView mStartDateTextView;
        private TextView mStartTimeTextView;
        private ImageView mSyncFlagImageView;

        private TextView distance_text_view;
        private TextView distance_metrics_text_view;

        private TextView duration_text_view;

        private TextView total_climb_text_view;
        private TextView total_climb_up_text_view;
        private TextView total_climb_down_text_view;
        private TextView total_climb_metrics_text_view;
        private TextView total_climb_up_metrics_text_view;
        private TextView total_climb_down_metrics_text_view;

        private TextView max_climb_text_view;
        private TextView max_climb_metrics_text_view;

        private ImageButton mTrackMapButton;
        private ImageButton mMenuButton;
        private ImageButton mAccessButton;
        private ImageButton mFavoritiesButton;

        private RelativeLayout mTrackPhotoLayout;
        private ImageView mTrackPhotoImageView;
        private ViewGroup mImageRightFrameView;
        private TextView mImageCounterTextView;
        private ImageView mNotSyncedImageView;

        private ViewGroup mLoadingPanel;
        private ViewGroup mGooglePhotosNeedToConfigureFrame;

        private ImageButton mLikeButton;
        private ProgressBar mLikeProgressFrame;
        private TextView mLikeCounterTextView;
        private ImageButton mCommentButton;
        private TextView mCommentCounterTextView;

        private FlexboxLayout mUserNamesFrame;
        private FlexboxLayout mPhotosUserNamesFrame;

        private ViewGroup comment_frame;
        private TextView mCommentTextView;
        private ImageButton comment_menu_button;

        private ImageButton translate_button;
        private ViewGroup translate_frame;
        private TextView translate_title_text_view;
        private TextView translate_text_view;
        private TextView translate_yandex_text_view;

        private ViewGroup like_and_photos_frame;
        private LinearLayout mLikePhotosFrame;
        private ImageView mLikePhotosButton;
        private TextView mLikePhotosCounterTextView;
        private ViewGroup mCommentPhotosFrame;
        private ImageView mCommentPhotosButton;
        private TextView mCommentPhotosCounterTextView;

        private ViewGroup comment_locations_frame;
        private ImageView comment_locations_button;
        private TextView comment_locations_count_text_view;

        /**
         * Adapter that bound this row. Live downloads swap the refreshed track into both of its
         * lists.
         */
        private TrackListAdapter mTrackListAdapter;
        private ViewGroup mSyncProgressFrame;

        /**
         * Live rows run two java.util.Timer threads. mLiveTrackTimer downloads the track at the
         * user's download interval, and mLiveTrackTimerUI redraws once a minute. Their work
         * reaches the views through runOnUiThread.
         */
        private Timer mLiveTrackTimer;
        private TimerTask mLiveTrackTimerTask;
        private Timer mLiveTrackTimerUI;
        private TimerTask mLiveTrackTimerTaskUI;

        /**
         * Creates a new Timer each time, replacing the field, so any earlier timer must be stopped
         * first. bindTrack does that.
         */
        private void startLiveTrackTimerUI() {
            mLiveTrackTimerUI = new Timer();
            mLiveTrackTimerTaskUI = new TimerTask() {
                @Override
                public void run() { updateItemUI(); }
            };
            // First redraw after one second, then one every UPDATE_LIVE_TRACK_INTERVAL_UI
            // milliseconds.
            mLiveTrackTimerUI.schedule(mLiveTrackTimerTaskUI, 1000, UPDATE_LIVE_TRACK_INTERVAL_UI);
        }

        /**
         * Each tick downloads the bound live track, writes it to the database, reads it back and
         * swaps the fresh copy into both adapter lists. The row then redraws, and so do later
         * rebinds and filter results.
         */
        private void startLiveTrackTimer() {
            mLiveTrackTimer = new Timer();
            mLiveTrackTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Skips the tick when no track is bound or the fragment has no context, for
                    // example after detaching.
                    if (Utils.isNullVarArgs(mTrack, getContext())) {
                        return;
                    }

                    syncProgressVisibility(true);

                    SyncDownloadLiveTrackTask syncDownloadLiveTrackTask = new SyncDownloadLiveTrackTask(mTrack.getUUID(),
                            getContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {
                        @Override
                        public void onTaskCompleted(Track track) {
                            // A null download keeps the current data. The progress indicator is
                            // hidden and the row redrawn.
                            if (Utils.isNull(track)) {
                                syncProgressVisibility(false);
                                updateItemUI();
                                return;
                            }

                            // The stored track is updated first and then re-read, so mTrack
                            // reflects what the database holds, not only the downloaded object.
                            TrackDbHelper.get(getContext()).updateLiveTrack(track);
                            mTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
                            TrackDbHelper.get(getContext()).readAdditionalInfo(track);

                            // Replaced in both lists. Otherwise the next filter run or rebind
                            // would bring back the stale track.
                            Track.replaceTrack(mTrackListAdapter.getTracks(), mTrack);
                            Track.replaceTrack(mTrackListAdapter.getTracksSource(), mTrack);

                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            syncProgressVisibility(false);
                                            updateItemUI();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onTaskFailed(String message) {
                            // A failed download hides the progress indicator and redraws with the
                            // existing data. The next tick tries again.
                            syncProgressVisibility(false);
                            updateItemUI();
                        }
                    });
                    syncDownloadLiveTrackTask.executeAsync();
                }
            };
            // The setting is in minutes. For example, 0.5 gives 30000 ms and 2 gives 120000 ms.
            // Timer.schedule throws IllegalArgumentException unless the period is positive, so the
            // setting must work out to at least one millisecond.
            mLiveTrackTimer.schedule(mLiveTrackTimerTask, 1000, (long)(Settings.get(getContext()).getDownloadOnlineInterval() * 60000.0));
        }

        /**
         * Called from timer threads as well as the UI thread, so the visibility change is posted
         * to the UI thread.
         */
        private void syncProgressVisibility(boolean bVisible) {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSyncProgressFrame.setVisibility(bVisible ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            });
        }

        /**
         * Cancelling the Timer drops its future runs, and a run already in progress finishes.
         * Calling this with nothing scheduled does nothing, so bindTrack and onViewRecycled can
         * both call it.
         */
        private void stopLiveTrackTimer() {
            if(!Utils.isNull(mLiveTrackTimerTask)) {
                mLiveTrackTimerTask.cancel();
            }
            if(!Utils.isNull(mLiveTrackTimer)) {
                mLiveTrackTimer.cancel();
                mLiveTrackTimer = null;
            }
        }

        private void stopLiveTrackTimerUI() {
            if(!Utils.isNull(mLiveTrackTimerTaskUI)) {
                mLiveTrackTimerTaskUI.cancel();
            }
            if(!Utils.isNull(mLiveTrackTimerUI)) {
                mLiveTrackTimerUI.cancel();
                mLiveTrackTimerUI = null;
            }
        }

        /**
         * Opens the profile of the bound track's owner. The avatar and the user name both call it.
         */
        private void showUserInfo() {
            if (Utils.isNull(mTrack)) {
                return;
            }

            getAvailableActivity(activity -> activity.startActivity(UserInfoActivity.newIntent(mTrack.getUserUUID(), getContext())));
        }

        /**
         * Each listener is set once per holder and looks up mTrack when clicked. Views whose
         * content depends on the track are filled later in updateItemUI.
         */
        public TrackListHolder(View itemView) {
            super(itemView);

            mFrame = (RelativeLayout) itemView.findViewById(R.id.list_item_frame);

            mAvatarImageView = (CircleImageView) itemView.findViewById(R.id.list_item_avatar_image_view);
            mAvatarImageView.setOnClickListener(view -> showUserInfo());
            mLiveTrackFrame = (RelativeLayout) itemView.findViewById(R.id.list_item_live_track_frame);
            mLiveTrackFrame.setOnClickListener(view -> SimpleTooltipUtils.showAutoHide(R.string.live_process_hint, view, getContext(), null));
            mLiveTrackMapButton = (ImageButton) itemView.findViewById(R.id.list_item_track_map_online_button);
            mOnlineLastTimeStampTextView = (TextView) itemView.findViewById(R.id.online_last_timestamp_textview);
            mUserNameTextView = (TextView) itemView.findViewById(R.id.list_item_username_text_view);
            mUserNameTextView.setOnClickListener(view -> showUserInfo());
            mTrackTypeImageView = (ImageView) itemView.findViewById(R.id.list_item_track_type_image_view);
            // Owners of the track get the type menu. Others get a tooltip describing the current
            // type.
            mTrackTypeImageView.setOnClickListener(view -> {
                if(isCurrentTrackEditable()) {
                    changeTrackType();
                } else {
                    SimpleTooltipUtils.showAutoHide(getTrackTypeTextHintResource(mTrack.getTrackType()), view, getContext(), null);
                }
            });
            mStartDateTextView = (TextView) itemView.findViewById(R.id.list_item_start_date_text_view);
            mStartTimeTextView = (TextView) itemView.findViewById(R.id.list_item_start_time_text_view);
            mSyncFlagImageView = (ImageView) itemView.findViewById(R.id.list_item_sync_flag_image_view);
            mSyncFlagImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Utils.isNull(mTrack)) {
                        return;
                    }
                    // A synced track only shows a tooltip. An unsynced one asks whether to upload
                    // now, and OK runs a Sync.
                    if(DbSchema.SYNC.equals(mTrack.getSync())) {
                        SimpleTooltipUtils.showAutoHide(getString(R.string.synced_toast_message), view, getContext(), null);
                    } else {
                        // getSyncDialogEventHandler runs at click time, so mCurrentTrackUUID
                        // points at this track before the dialog appears.
                        MessageUtils.showMessageBox(R.string.not_synced_toast_title, R.string.not_synced_toast_message, R.string.mark_for_upload_ok, R.string.mark_for_upload_cancel, R.mipmap.ic_sync, getContext(), getSyncDialogEventHandler());
                    }
                }
            });

            ViewGroup distance_frame = (ViewGroup) itemView.findViewById(R.id.distance_frame);
            distance_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDistanceHint(view);
                }
            });
            distance_text_view = (TextView) itemView.findViewById(R.id.distance_text_view);
            distance_metrics_text_view = (TextView) itemView.findViewById(R.id.distance_metrics_text_view);

            ViewGroup duration_frame = (ViewGroup) itemView.findViewById(R.id.duration_frame);
            duration_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleTooltipUtils.showAutoHide(getString(R.string.duration_hint), view, getContext(), null);
                }
            });
            duration_text_view = (TextView) itemView.findViewById(R.id.duration_text_view);

            ViewGroup total_climb_frame = (ViewGroup) itemView.findViewById(R.id.total_climb_frame);
            ViewGroup total_climb_up_frame = (ViewGroup) itemView.findViewById(R.id.total_climb_up_frame);
            ViewGroup total_climb_down_frame = (ViewGroup) itemView.findViewById(R.id.total_climb_down_frame);

            total_climb_frame.setOnClickListener(this::showTotalClimbHint);
            total_climb_up_frame.setOnClickListener(this::showTotalClimbUpHint);
            total_climb_down_frame.setOnClickListener(this::showTotalClimbDownHint);
            total_climb_text_view = (TextView) itemView.findViewById(R.id.total_climb_text_view);
            total_climb_up_text_view = (TextView) itemView.findViewById(R.id.total_climb_up_text_view);
            total_climb_down_text_view = (TextView) itemView.findViewById(R.id.total_climb_down_text_view);
            total_climb_metrics_text_view = (TextView) itemView.findViewById(R.id.total_climb_metrics_text_view);
            total_climb_up_metrics_text_view = (TextView) itemView.findViewById(R.id.total_climb_up_metrics_text_view);
            total_climb_down_metrics_text_view = (TextView) itemView.findViewById(R.id.total_climb_down_metrics_text_view);

            ViewGroup max_climb_frame = (ViewGroup) itemView.findViewById(R.id.max_climb_frame);
            max_climb_frame.setOnClickListener(this::showMaxClimbHint);
            max_climb_text_view = (TextView) itemView.findViewById(R.id.max_climb_text_view);
            max_climb_metrics_text_view = (TextView) itemView.findViewById(R.id.max_climb_metrics_text_view);

            mTrackMapButton = (ImageButton) itemView.findViewById(R.id.list_item_track_map_button);
            mTrackMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if(Utils.isNull(mTrack))
                                return;

                            Intent intent = TrackViewMapActivity.newIntent(getContext(), mTrack.getUUID(), Modes.FEED.equals(mMode));
                            // REQUEST_CODE_MAP_PAGER, so returning from the map reloads the list.
                            activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_MAP_PAGER);
                        }
                    });
                }
            });

            mMenuButton = (ImageButton) itemView.findViewById(R.id.list_item_menu_button);
            // Installs the menu button listener. The menu content is built on each click, so it
            // reflects the track bound at that moment.
            updateContextMenu();

            mAccessButton = (ImageButton) itemView.findViewById(R.id.list_item_access_button);
            // No track is bound yet, so the button is visible only in MY_TRACKS for now.
            // updateItemUI recomputes it per track.
            updateAccessButton();
            mAccessButton.setOnClickListener(view -> changeTrackAccessType());

            mFavoritiesButton = (ImageButton) itemView.findViewById(R.id.list_item_favorites_button);
            // Adds or removes the track from the current user's favorites and saves the user.
            mFavoritiesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Utils.isNull(mTrack) || Utils.isNull(getContext())) {
                        return;
                    }
                    mCurrentTrackUUID = mTrack.getUUID();
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    if(Utils.isNull(currentUser))
                        return;

                    // The new state is the opposite of the stored one. For example, a track
                    // already in favorites is removed.
                    boolean bAddToFavorites = !currentUser.isTrackInFavorites(mCurrentTrackUUID);
                    if(bAddToFavorites) {
                        currentUser.addFavoritesTrack(mCurrentTrackUUID);
                    } else {
                        currentUser.removeFavoritesTrack(mCurrentTrackUUID);
                    }

                    CurrentUser.get(getContext()).saveCurrentUser(currentUser);

                    // Removing a track while the FAVORITES period is shown means the row must
                    // leave the list, so the whole list reloads. Otherwise only this row is
                    // redrawn to switch its star.
                    if(!bAddToFavorites && Settings.get(getContext()).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES)) {
                        reloadListHolder();
                    } else {
                        mAdapter.updateAt(mAdapter.getAdapterPositionByTrackUUID(mTrack.getUUID()), mTrack);
                    }

                    SimpleTooltipUtils.showAutoHide(bAddToFavorites ? R.string.favorites_add : R.string.favorites_remove, view, getContext(), null);
                }
            });

            mTrackPhotoLayout = (RelativeLayout) itemView.findViewById(R.id.list_item_track_photo_layout);
            mTrackPhotoImageView = (ImageView) itemView.findViewById(R.id.list_item_track_photo_image);
            mTrackPhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackImagesPager();
                }
            });
            mImageRightFrameView = (ViewGroup) itemView.findViewById(R.id.list_item_image_right_frame);
            mImageCounterTextView = (TextView) itemView.findViewById(R.id.list_item_image_counter_textview);
            mNotSyncedImageView = (ImageView) itemView.findViewById(R.id.list_item_not_synced_image_view);
            // If the user's photo cloud is configured, this offers to upload the missing photos.
            // Otherwise it offers to choose and configure a cloud.
            mNotSyncedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if (Utils.isNull(getContext())) {
                                return;
                            }

                            // The condition lists the unconfigured cases and is negated. A cloud
                            // type is unconfigured when it is NONE or its token is blank. For
                            // example, FLICKR with a blank access token leads to the configure
                            // dialog.
                            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                            if (!(User.PhotoCloudTypes.NONE.equals(currentUser.getPhotoCloudType())
                                    ||
                                    User.PhotoCloudTypes.FLICKR.equals(currentUser.getPhotoCloudType()) && StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken())
                                    ||
                                    User.PhotoCloudTypes.VK.equals(currentUser.getPhotoCloudType()) && StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(currentUser))
                                    ||
                                    (User.PhotoCloudTypes.MAIL_RU.equals(currentUser.getPhotoCloudType()) && StringUtils.isNullOrBlank(currentUser.getMailRURefreshToken()))
                                    ||
                                    User.PhotoCloudTypes.GOOGLE_PHOTOS.equals(currentUser.getPhotoCloudType()) && StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser))
                            )) {
                                MessageUtils.showMessageBox(R.string.not_synced_photo_title, R.string.not_synced_photo_message, R.string.mark_for_upload_ok, android.R.string.cancel, UserHelperUI.getPhotoCloudTypeImage(currentUser), activity, getSyncDialogForPhotoEventHandler());
                            } else {
                                MessageUtils.showMessageBox(
                                        R.string.not_synced_photo_cloud_not_configured_title,
                                        R.string.not_synced_photo_cloud_not_configured_message,
                                        R.string.flickr_configure_button_ok, android.R.string.cancel, R.drawable.ic_cloud_photo,
                                        activity,
                                        new MessageUtils.onDialogFinished() {
                                            @Override
                                            public void onOKPressed(String value) {
                                                changePhotoCloudType();
                                            }

                                            @Override
                                            public void onCancelPressed() {

                                            }
                                        });
                            }
                        }
                    });
                }
            });

            mLoadingPanel = (ViewGroup) itemView.findViewById(R.id.list_item_track_loading_photo);
            mGooglePhotosNeedToConfigureFrame = (ViewGroup) itemView.findViewById(R.id.list_item_google_photos_need_to_configure);
            // updatePhotoUI shows this frame when the cover-photo load reports true. Tapping it
            // asks for confirmation and then starts Google Photos sign-in.
            mGooglePhotosNeedToConfigureFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GooglePhotosDialogHelper.showConfirmDialogForCurrentUser(getContext(), new GooglePhotosDialogHelper.OnFinished() {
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
                }
            });

            mLikeButton = (ImageButton) itemView.findViewById(R.id.like_item_track_button);
            // Sends a like or unlike for the bound track, then re-reads the track and redraws this
            // row at its current position.
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            // The requested state is the opposite of the button's selected state,
                            // which updateLikesUI sets from the track's likes.
                            ControlsHelperUI.likeTrack(mTrack, activity, !view.isSelected(), mLikeButton, mLikeProgressFrame, new ControlsHelperUI.OnFinished() {
                                @Override
                                public void onCompleted(Track track) {
                                    mTrack = TrackDbHelper.get(activity).getTrack(track.getUUID());

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTrackListAdapter.updateAt(getAdapterPosition(), mTrack);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            // Assigned after the like listener is set. The listener reads it only when clicked, by
            // which time it is set.
            mLikeProgressFrame = (ProgressBar) itemView.findViewById(R.id.list_item_like_track_progress_frame);
            mLikeCounterTextView = (TextView) itemView.findViewById(R.id.like_item_track_counter_textview);
            mCommentButton = (ImageButton) itemView.findViewById(R.id.comment_item_track_button);
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if(Utils.isNull(mTrack))
                                return;

                            Intent intent = CommentListActivity.newIntent(mTrack.getUUID(), getContext());
                            activity.startActivityForResult(intent, RequestCodes.REQUEST_COMMENT);
                        }
                    });
                }
            });
            mCommentCounterTextView = (TextView) itemView.findViewById(R.id.comment_item_track_counter_textview);

            mUserNamesFrame = (FlexboxLayout) itemView.findViewById(R.id.like_user_names_frame);
            mPhotosUserNamesFrame = (FlexboxLayout) itemView.findViewById(R.id.like_photos_user_names_frame);

            comment_frame = (ViewGroup) itemView.findViewById(R.id.comment_frame);
            mCommentTextView = (TextView) itemView.findViewById(R.id.list_item_comment_text_view);
            // At construction no track is bound, so only outside MY_TRACKS is the text selectable.
            // Tapping it edits the comment only for editable tracks.
            mCommentTextView.setTextIsSelectable(!isCurrentTrackEditable());
            mCommentTextView.setOnClickListener(view -> editComment());
            comment_menu_button = (ImageButton) itemView.findViewById(R.id.comment_menu_button);
            updateCommentContextMenu();

            translate_button = (ImageButton) itemView.findViewById(R.id.translate_button);
            translate_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    translate();
                }
            });

            translate_frame = (ViewGroup) itemView.findViewById(R.id.translate_frame);
            // Hidden until updateItemUI finds a stored translation for the bound track.
            translate_frame.setVisibility(View.GONE);
            translate_title_text_view = (TextView) itemView.findViewById(R.id.translate_title_text_view);
            translate_text_view = (TextView) itemView.findViewById(R.id.translate_text_view);
            translate_yandex_text_view = (TextView) itemView.findViewById(R.id.translate_yandex_text_view);
            // Makes links in the translation attribution text clickable.
            translate_yandex_text_view.setMovementMethod(LinkMovementMethod.getInstance());

            like_and_photos_frame = (ViewGroup) itemView.findViewById(R.id.like_and_photos_frame);
            // Tapping the likes and photos area opens the photo list for the track.
            like_and_photos_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackImagesList();
                }
            });
            mLikePhotosFrame = (LinearLayout) itemView.findViewById(R.id.like_photos_frame);
            mLikePhotosButton = (ImageView) itemView.findViewById(R.id.like_item_photos_button);
            mLikePhotosCounterTextView = (TextView) itemView.findViewById(R.id.like_item_photos_counter_textview);

            mCommentPhotosFrame = (ViewGroup) itemView.findViewById(R.id.comment_photos_frame);
            mCommentPhotosButton = (ImageView) itemView.findViewById(R.id.comment_item_photos_button);
            mCommentPhotosCounterTextView = (TextView) itemView.findViewById(R.id.comment_item_photos_counter_textview);

            comment_locations_frame = (ViewGroup) itemView.findViewById(R.id.comment_locations_frame);
            // Opens the comment list filtered to location comments. It shares REQUEST_COMMENT with
            // the comment button, so returning also reloads the list.
            comment_locations_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if(Utils.isNull(mTrack))
                                return;

                            Intent intent = CommentListActivity.newIntent(mTrack.getUUID(), "COMMENT_LOCATION", getContext());
                            activity.startActivityForResult(intent, RequestCodes.REQUEST_COMMENT);
                        }
                    });
                }
            });
            comment_locations_button = (ImageView) itemView.findViewById(R.id.comment_locations_button);
            comment_locations_count_text_view = (TextView) itemView.findViewById(R.id.comment_locations_count_text_view);

            mSyncProgressFrame = (ViewGroup) itemView.findViewById(R.id.sync_progress_frame);
        }

        /**
         * Live tracks open the pager at their newest photo, others at their first photo. The pager
         * is read-only when the track is not editable. Its result, REQUEST_CODE_IMAGES_PAGER,
         * triggers a list reload.
         */
        private void showTrackImagesPager() {
            if(Utils.isNull(mTrack) || ListUtils.isEmpty(mTrack.getPhotoFiles())) {
                return;
            }

            TrackPhoto firstPhoto = mTrack.isOnline() ? mTrack.getLastPhotoItem() : mTrack.getFirstPhotoItem();
            String featuredImageName = firstPhoto.getName();

            Intent intent = TrackImagesPagerActivity.newIntent(mTrack.getUUID(), (ArrayList<TrackPhoto>) mTrack.getPhotoFiles(), featuredImageName, !isCurrentTrackEditable(), getContext());
            getAvailableActivity(activity -> activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGES_PAGER));
        }

        /**
         * Does nothing for a track with no photos. The featured photo is the last one for live
         * tracks and the first otherwise.
         */
        private void showTrackImagesList() {
            if(mTrack.getPhotoFiles().size() <= 0) {
                return;
            }

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    String featuredImageName = mTrack.isOnline() ? mTrack.getLastPhotoItem().getName() : mTrack.getFirstPhotoItem().getName();
                    activity.startActivityForResult(TrackImagesListActivity.newIntent(mTrack.getUUID(), featuredImageName, getContext()), 24);
                }
            });
        }

        /**
         * The dialog reports back to this fragment as REQUEST_PHOTO_CLOUD_TYPE, where the chosen
         * cloud is stored and its sign-in is started.
         */
        private void changePhotoCloudType() {
            // Without a signed-in user no dialog is shown.
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if (Utils.isNull(currentUser)) {
                return;
            }

            PhotoCloudTypesDialogFragment photoCloudTypesDialogFragment = new PhotoCloudTypesDialogFragment();
            photoCloudTypesDialogFragment.setTargetFragment(thisFragmentForCallback, RequestCodes.REQUEST_PHOTO_CLOUD_TYPE);
            photoCloudTypesDialogFragment.show(getFragmentManager(), "PhotoCloudType");
        }

        /**
         * Shows the not-synced badge only on the signed-in user's own tracks, and only when some
         * photo has no ID for the user's chosen cloud.
         */
        private void updateNotSyncedImageView() {
            // Hidden first, so a recycled row does not keep the badge from its previous track.
            mNotSyncedImageView.setVisibility(View.GONE);
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if(Utils.isNull(mTrack) || Utils.isNull(currentUser)) {
                return;
            }
            // Another user's track never shows the badge, since this user cannot upload its
            // photos.
            if(!currentUser.getUUID().equals(mTrack.getUserUUID())) {
                return;
            }
            if(Utils.isNull(mTrack.getPhotoFiles())) {
                return;
            }

            // Visibility changes only from hidden to shown, so a single photo without an ID is
            // enough.
            for (TrackPhoto trackPhoto: mTrack.getPhotoFiles()) {
                if(isPhotoUploaded(trackPhoto)) {
                    continue;
                }

                mNotSyncedImageView.setVisibility(View.VISIBLE);
                mImageRightFrameView.bringToFront();
            }
        }

        /**
         * A photo counts as uploaded when it has a non-blank ID for the current cloud type. For
         * example, with cloud VK, a photo that has only a Flickr ID is not uploaded.
         */
        private boolean isPhotoUploaded(TrackPhoto trackPhoto) {
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            switch (currentUser.getPhotoCloudType()) {
                case FLICKR:
                    if(StringUtils.isNullOrBlank(trackPhoto.getFlickrPhotoid())) {
                        return false;
                    }
                    break;
                case MAIL_RU:
                    if(StringUtils.isNullOrBlank(trackPhoto.getMailRUPhotoid())) {
                        return false;
                    }
                    break;
                case VK:
                    if(StringUtils.isNullOrBlank(trackPhoto.getVKPhotoid())) {
                        return false;
                    }
                    break;
                case GOOGLE_PHOTOS:
                    if(StringUtils.isNullOrBlank(trackPhoto.getGooglePhotosPhotoid())) {
                        return false;
                    }
                    break;
                // With no cloud chosen, no photo counts as uploaded, so the user's tracks with
                // photos show the badge.
                case NONE:
                    return false;
            }

            return true;
        }

        /**
         * These hints insert the unit name matching the user's unit setting, imperial or metric,
         * into the tooltip text.
         */
        private void showTotalClimbHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.total_climb_toast_message, MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())), view, getContext(), null);
        }

        private void showTotalClimbUpHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.total_climb_up_toast_message, MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())), view, getContext(), null);
        }

        private void showTotalClimbDownHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.total_climb_down_toast_message, MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())), view, getContext(), null);
        }

        private void showMaxClimbHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.max_climb_toast_message, MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())), view, getContext(), null);
        }

        private void showDistanceHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.distance_hint, MetricsUtils.getStringMetrics(R.string.distance_full_miles_2, R.string.distance_full_metrics_2, getContext())), view, getContext(), null);
        }

        /**
         * Track bound to this row. It is replaced by fresh database copies after edits, likes,
         * translations and live downloads.
         */
        private Track mTrack;

        /**
         * In MY_TRACKS every track is editable. In other modes only tracks whose owner UUID equals
         * the signed-in user's UUID are. For example, in FEED the user's own track is editable and
         * a friend's is not. Without a signed-in user nothing outside MY_TRACKS is editable.
         */
        private boolean isCurrentTrackEditable(){
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();

            return (Modes.MY_TRACKS == mMode || !Utils.isNull(mTrack) && !Utils.isNull(mTrack.getUserUUID()) && !Utils.isNull(currentUser) && mTrack.getUserUUID().equals(currentUser.getUUID()));
        }

        private void updateAccessButton() {
            mAccessButton.setVisibility(isCurrentTrackEditable() ? View.VISIBLE : View.GONE);
        }

        /**
         * Replaces the listener on each call. The constructor and every updateItemUI call it.
         */
        private void updateContextMenu() {
            if(Utils.isNull(mMenuButton))
                return;

            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.isNull(getContext()))
                        return;

                    // A fresh menu is inflated per click, and item visibility is set before it is
                    // shown.
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_track_list, menuBuilder);

                    // Hiding applies only outside MY_TRACKS. Owner-only actions follow
                    // isCurrentTrackEditable, reporting is offered only for tracks that are not
                    // editable, and chart, route, share and GPX are always shown.
                    for(MenuItem menuItem : menuBuilder.getVisibleItems()) {
                        if(menuItem.getItemId() == R.id.menu_hide_item) {
                            menuItem.setVisible(mMode != Modes.MY_TRACKS);
                        } else
                        if(menuItem.getItemId() == R.id.menu_attach_photo_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                        } else
                        if(menuItem.getItemId() == R.id.menu_edit_track_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                            // Editing the route is offered but disabled unless the map engine
                            // setting is OpenStreetMap.
                            menuItem.setEnabled(Settings.get(getContext()).getMapEngine().equals(Settings.MapEngines.OPEN_STREET_MAP));
                        } else
                        if(menuItem.getItemId() == R.id.menu_mark_to_upload_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                        } else
                        if(menuItem.getItemId() == R.id.menu_chart_item) {
                            menuItem.setVisible(true);
                        } else
                        if(menuItem.getItemId() == R.id.menu_build_route_item) {
                            menuItem.setVisible(true);
                        } else
                        if(menuItem.getItemId() == R.id.menu_share_track_item) {
                            menuItem.setVisible(true);
                        } else
                        if(menuItem.getItemId() == R.id.menu_continue_recording_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                        } else
                        if(menuItem.getItemId() == R.id.menu_gpx_item) {
                            menuItem.setVisible(true);
                        } else
                        if(menuItem.getItemId() == R.id.menu_track_type_item) {
                            // This item changes the access type. Its icon shows the track's
                            // current access type, and selecting it calls changeTrackAccessType.
                            menuItem.setVisible(isCurrentTrackEditable() && !Utils.isNull(mTrack));
                            if(!Utils.isNull(mTrack))
                                menuItem.setIcon(TrackHelperUI.getTrackAccessTypeImage(mTrack.getAccessType()));
                        } else
                        if(menuItem.getItemId() == R.id.menu_remove_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                        } else
                        if(menuItem.getItemId() == R.id.menu_report_item) {
                            menuItem.setVisible(!isCurrentTrackEditable());
                        } else
                        if(menuItem.getItemId() == R.id.menu_runkeeper_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                        } else
                        if(menuItem.getItemId() == R.id.menu_flickr_upload_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                        }
                    }

                    final MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, v);
                    optionsMenu.setForceShowIcon(true);

                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            if(itemId == R.id.menu_hide_item) {
                                hideTrack();
                            } else if(itemId == R.id.menu_attach_photo_item) {
                                attachPhotos();
                            } else if(itemId == R.id.menu_edit_track_item) {
                                editTrack();
                            } else if(itemId == R.id.menu_mark_to_upload_item) {
                                markToUpload();
                            } else if(itemId == R.id.menu_chart_item) {
                                showTrackAnalytics();
                            } else if(itemId == R.id.menu_build_route_item) {
                                if(!Utils.isNull(mTrack)) {
                                    buildRouteByTrack(mTrack.getUUID());
                                }
                            } else if(itemId == R.id.menu_share_track_item) {
                                TrackUtils.shareTrack(mTrack, getContext());
                            } else if(itemId == R.id.menu_continue_recording_item) {
                                continueRecordingTrack();
                            } else if(itemId == R.id.menu_gpx_item) {
                                writeTrackToGPX();
                            } else if(itemId == R.id.menu_track_type_item) {
                                changeTrackAccessType();
                            } else if(itemId == R.id.menu_remove_item) {
                                removeTrack();
                            } else if(itemId == R.id.menu_report_item) {
                                ReportViolationHelper.reportTrack(mTrack, getContext());
                            } else if(itemId == R.id.menu_runkeeper_item) {
                                runRunkeeperUpload();
                            } else if(itemId == R.id.menu_flickr_upload_item) {
                                runFlickrUpload();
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
         * Builds the comment menu on each click from the bound track.
         */
        private void updateCommentContextMenu() {
            if(Utils.isNull(comment_menu_button))
                return;

            comment_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.isNull(getContext()))
                        return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_common, menuBuilder);

                    // Edit is shown for editable tracks and remove never. Copy and report need a
                    // non-blank comment. Translate needs an existing comment, and copying or
                    // removing a translation needs a translation with text.
                    for(MenuItem menuItem : menuBuilder.getVisibleItems()) {
                        if(menuItem.getItemId() == R.id.menu_edit_item) {
                            menuItem.setVisible(isCurrentTrackEditable());
                        }
                        else
                        if(menuItem.getItemId() == R.id.menu_remove_item) {
                            menuItem.setVisible(false);
                        }
                        else
                        if(menuItem.getItemId() == R.id.menu_copy_item || menuItem.getItemId() == R.id.menu_report_item) {
                            // Reads mTrack directly, so a row is expected to have a track bound
                            // before its comment menu opens.
                            menuItem.setVisible(!StringUtils.isNullOrBlank(mTrack.getComment()));
                        }
                        else
                        if(menuItem.getItemId() == R.id.menu_translate_item) {
                            menuItem.setVisible(false);
                            // The title shows the language emojis of the track's language and the
                            // app's current language, in that order.
                            if(isCommentExists()) {
                                menuItem.setVisible(true);
                                menuItem.setTitle(getString(R.string.menu_action_translate,
                                        StringUtils.getEmojiByLanguage(TrackUtils.getTrackLanguage(mTrack, getContext())),
                                        StringUtils.getEmojiByLanguage(LocaleHelper.getCurrentLanguage(getContext())))
                                );
                            }
                        }
                        else
                        if(menuItem.getItemId() == R.id.menu_copy_translation_item || menuItem.getItemId() == R.id.menu_remove_translation_item) {
                            menuItem.setVisible(isCommentTranslated());
                        }
                    }

                    final MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, v);
                    optionsMenu.setForceShowIcon(true);

                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            if(itemId == R.id.menu_edit_item) {
                                editComment();
                            } else if(itemId == R.id.menu_copy_item) {
                                ClipboardUtils.copy(mTrack.getComment(), getContext());
                            } else if(itemId == R.id.menu_translate_item) {
                                translate();
                            } else if(itemId == R.id.menu_copy_translation_item) {
                                if(!Utils.isNull(mTrack.getCommentTranslated()) && !StringUtils.isNullOrBlank(mTrack.getCommentTranslated().getText())) {
                                    ClipboardUtils.copy(mTrack.getCommentTranslated().getText(), getContext());
                                }
                            } else if(itemId == R.id.menu_remove_translation_item) {
                                updateTranslation(null);
                            } else if(itemId == R.id.menu_report_item) {
                                ReportViolationHelper.reportTrack(mTrack, getContext());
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
         * Adds the track to the current user's hidden list, saves the user and reloads. FEED and
         * CUSTOM_TRACK apply processHideTracks, so the row disappears there. The menu offers
         * hiding only outside MY_TRACKS.
         */
        private void hideTrack() {
            if(Utils.isNull(mTrack) || Utils.isNull(mTrack.getUUID()))
                return;

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if(Utils.isNull(currentUser))
                return;

            currentUser.addHideTrack(mTrack.getUUID());
            CurrentUser.get(getContext()).saveCurrentUser(currentUser);

            reloadListHolder();
        }

        /**
         * The track UUID is remembered because the picker result, REQUEST_ATTACH_PHOTO, carries
         * only file URIs. onActivityResult attaches them to this track.
         */
        private void attachPhotos() {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    if(Utils.isNull(mTrack))
                        return;

                    mCurrentTrackUUID = mTrack.getUUID();
                    AttachmentsHelper.browseImageFiles(activity, RequestCodes.REQUEST_ATTACH_PHOTO, true);
                }
            });
        }

        /**
         * Available only in the pro version. The edit screen returns REQUEST_CODE_EDIT_TRACK,
         * which reloads the list.
         */
        private void editTrack() {
            if(!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    Intent intent = TrackEditMapActivity.newIntent(getContext(), mTrack.getUUID(), false);
                    activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_EDIT_TRACK);
                }
            });
        }

        /**
         * Only the track's owner, or any track in MY_TRACKS, can edit the comment. The dialog
         * opens with the current comment filled in.
         */
        private void editComment() {
            if(!isCurrentTrackEditable()) {
                return;
            }

            MessageUtils.showInputTextDialog(R.string.input_comment_track_title, mTrack.getComment(), getContext(), new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String value) {
                    // Re-read from the database before setting the comment, so the saved record
                    // keeps the latest stored fields rather than whatever the bound copy holds.
                    mTrack = TrackDbHelper.get(outerFragment().getContext()).getTrack(mTrack.getUUID());
                    mTrack.setComment(value);
                    TrackDbHelper.get(getContext()).update(mTrack);

                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTrackListAdapter.updateAt(getAdapterPosition(), mTrack);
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
         * Stores the translation on the track, where null removes it, and redraws this row. The
         * database re-read keeps other stored fields current before saving.
         */
        private void updateTranslation(Translation translation) {
            if(Utils.isNull(mTrack) || Utils.isNull(getContext())) {
                return;
            }

            mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
            mTrack.setCommentTranslated(translation);
            // Saved through updateSyncedSilent, unlike comment edits, which go through update.
            TrackDbHelper.get(getContext()).updateSyncedSilent(mTrack);

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTrackListAdapter.updateAt(getAdapterPosition(), mTrack);
                        }
                    });
                }
            });
        }

        /**
         * Translates the comment from the track's language into the app's current language. A
         * failure is ignored and the row is left as it was.
         */
        private void translate() {
            if(Utils.isNull(mTrack) || StringUtils.isNullOrBlank(mTrack.getComment())) {
                return;
            }

            // Both languages are read before the request, so the result belongs to this comment
            // even if the locale changes meanwhile.
            String languageFrom = TrackUtils.getTrackLanguage(mTrack, getContext());
            String languageTo = LocaleHelper.getCurrentLanguage(getContext());
            // A row that shows another track by the time the result comes leaves it unsaved.
            final UUID trackUUID = mTrack.getUUID();

            TranslateUtils.translate(mTrack.getComment(), languageFrom, languageTo, getContext(), new OnTranslateCompleted() {
                @Override
                public void onTaskCompleted(Translation translation) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!Utils.isNull(mTrack) && trackUUID.equals(mTrack.getUUID()))
                                        updateTranslation(translation);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onTaskFailed(String message) {

                }
            });
        }

        /**
         * On OK the track is re-read, its totals recalculated and saved, then a Sync runs. When
         * the sync completes the list reloads and scrolls back to this track.
         */
        private MessageUtils.onDialogFinished getSyncDialogForPhotoEventHandler() {
            return new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String value) {
                    // Re-read before use. A track deleted meanwhile ends the handler.
                    mTrack = TrackDbHelper.get(outerFragment().getContext()).getTrack(mTrack.getUUID());
                    if(Utils.isNull(mTrack)) {
                        return;
                    }

                    // Remembered so the completion callback can scroll back to this track after
                    // the reload.
                    mCurrentTrackUUID = mTrack.getUUID();
                    mTrack.recalculateTotals();
                    TrackDbHelper.get(getContext()).update(mTrack);

                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            Sync sync = new Sync(activity, new OnTaskFinished() {
                                @Override
                                public void onTaskCompleted(UploadTrackPhotoSupport photoSupport) {
                                    reloadListHolder();
                                    mScrollToTrackUUID = mCurrentTrackUUID;
                                    posListHolderToCurrentTrack();
                                }

                                @Override
                                public void onTaskGetLikesCompleted(List<TrackLike> likes) {

                                }

                                @Override
                                public void onTaskGetCommentsCompleted(List<TrackComment> comments) {

                                }

                                @Override
                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {

                                }

                                @Override
                                public void onTaskFailed(String message) {

                                }
                            });
                            sync.run();

                        }
                    });
                }

                @Override
                public void onCancelPressed() {

                }
            };
        }

        /**
         * The current track is recorded when the handler is created, before the dialog shows. OK
         * then runs a Sync, reloads and scrolls back to that track.
         */
        private MessageUtils.onDialogFinished getSyncDialogEventHandler() {
            // A row without a track leaves mCurrentTrackUUID unchanged, so the scroll target is
            // whatever was set before.
            if(!Utils.isNull(mTrack)) {
                mCurrentTrackUUID = mTrack.getUUID();
            }

            return new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String value) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            Sync sync = new Sync(activity, new OnTaskFinished() {
                                @Override
                                public void onTaskCompleted(UploadTrackPhotoSupport photoSupport) {
                                    reloadListHolder();
                                    mScrollToTrackUUID = mCurrentTrackUUID;
                                    posListHolderToCurrentTrack();
                                }

                                @Override
                                public void onTaskGetLikesCompleted(List<TrackLike> likes) {

                                }

                                @Override
                                public void onTaskGetCommentsCompleted(List<TrackComment> comments) {

                                }

                                @Override
                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {

                                }

                                @Override
                                public void onTaskFailed(String message) {

                                }
                            });
                            sync.run();
                        }
                    });
                }

                @Override
                public void onCancelPressed() {

                }
            };
        }

        /**
         * Recalculates and saves the bound track, redraws its row, then asks whether to sync now.
         */
        private void markToUpload() {
            if(Utils.isNull(mTrack)) {
                return;
            }

            // Read from the database so the totals are computed from the stored data, not the
            // possibly older bound copy.
            mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
            mTrack.recalculateTotals();
            TrackDbHelper.get(getContext()).update(mTrack);
            // Read again so the row shows exactly what update stored.
            mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());

            mAdapter.updateAt(mAdapter.getAdapterPositionByTrackUUID(mTrack.getUUID()), mTrack);

            // The same sync handler as the sync flag uses, so confirming uploads, reloads and
            // scrolls back to this track.
            MessageUtils.showMessageBox(R.string.mark_for_upload_title, R.string.mark_for_upload_message,
                    R.string.mark_for_upload_ok, R.string.mark_for_upload_cancel, getContext(), getSyncDialogEventHandler());
        }

        /**
         * Available only in the pro version. Opens the chart screen for the bound track.
         */
        private void showTrackAnalytics() {
            if(!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }
            startActivity(TrackChartActivity.newIntent(getContext(), mTrack.getUUID()));
        }

        /**
         * Plans a road route that follows a recorded track. After connectivity and pro checks, a
         * background thread uses the first and last points as ends and up to 100 evenly spaced
         * points as stops. OSRMRoadManager fetches the roads, the route is stored in Settings, and
         * the app restarts at the start screen.
         */
        private void buildRouteByTrack(final UUID trackUUID) {
            if(Utils.isNullVarArgs(getContext(), trackUUID)) {
                return;
            }

            Track track = TrackDbHelper.get(getContext()).getTrack(trackUUID);
            if(Utils.isNull(track)) {
                return;
            }

            // Returns without a route when there is no connection. The method name says it also
            // informs the user.
            if(!ConnectivityStatus.isConnectedWithMessage(getContext())) {
                return;
            }
            if(!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            final ProgressDialog progressDialog = UIUtils.showProgressDialog(R.string.route_progress_title, getContext());

            // The road request is a network call, so it runs off the UI thread while the progress
            // dialog is shown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(Utils.isNull(getContext())) {
                            return;
                        }

                        // Ends are the first and last recorded points. TrackUtils.toGeoPoint
                        // converts each TrackLocation.
                        Route route = new Route();
                        route.setRouteFromPoint(TrackUtils.toGeoPoint(ListUtils.getFirst(track.getTrackData())));
                        route.setRouteToPoint(TrackUtils.toGeoPoint(ListUtils.getLast(track.getTrackData())));

                        // The number of stops is capped at the distance value cast to int and at
                        // 100. For example, distance 12.7 with 600 points gives a cap of 12 and
                        // step 50, so stops at indexes 50 to 550, which is 11 stops. A distance
                        // below 1 gives 0, and no stops are added.
                        int maxWaypointCount = Math.min(100, (int)mTrack.getDistance());
                        if(maxWaypointCount > 0) {
                            // Step is at least 1. For example, 40 points with a cap of 100 gives
                            // 40/100 = 0, raised to 1, so every point from index 1 through the
                            // last becomes a stop.
                            int step = Math.max(1, track.getTrackData().size() / maxWaypointCount);
                            for(int i = step; i < track.getTrackData().size(); i += step) {
                                route.addStopPoint(TrackUtils.toGeoPoint(track.getTrackData().get(i)));
                            }
                        }
                        // The route type, and below the travel mean, follow the recorded track
                        // type, for example a bike track routes by bike.
                        route.setRouteType(RouteUtils.getRouteTypeByTrackType(track.getTrackType()));

                        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
                        points.add(route.getRouteFromPoint());
                        points.addAll(route.getStopPoints());
                        points.add(route.getRouteToPoint());

                        OSRMRoadManager roadManager = new OSRMRoadManager(getContext(), StringUtils.EMPTY_STRING);
                        roadManager.setMean(RouteUtils.getRouteMeanByTrackType(route.getRouteType()));

                        // Start point, then stops, then end point, in that order, form the
                        // waypoint list sent to the road manager.
                        List<Road> roads = Arrays.asList(roadManager.getRoads(points));

                        // Only the first road's status is checked. 0 is osmdroid's Road.STATUS_OK.
                        // On any other outcome nothing is stored and the screen stays.
                        if(!roads.isEmpty() && roads.get(0).mStatus == 0) {
                            route.setRoads(roads);
                            route.setCurrentRoadIndex(0);

                            Settings.get(getContext()).setCurrentRouteType(route.getRouteType());
                            Settings.get(getContext()).setCurrentRoute(route);
                            Settings.get(getContext()).setCurrentMapStartScreenBounds(null);

                            // Dismissed before the activity finishes. The finally block dismisses
                            // it again on every path, including failures and when no road is
                            // found.
                            UIUtils.dismissProgressDialog(progressDialog);

                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    activity.finish();
                                    final Intent intent = StartScreenActivity.newIntent(activity);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    catch(Exception | OutOfMemoryError e) {
                        // Failures, including running out of memory on a large track, are only
                        // logged. The user sees the progress dialog close with no route.
                        Log.e(TAG, "buildRouteByTrack:run: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    }
                    finally {
                        UIUtils.dismissProgressDialog(progressDialog);
                    }
                }
            }).start();
        }

        /**
         * Resumes recording into the bound track after confirmation. The dialog shows its start,
         * distance, duration and comment.
         */
        private void continueRecordingTrack() {
            if(Utils.isNull(getContext()) || Utils.isNull(mTrack)) {
                return;
            }

            // Recording needs location services. When they are off this returns without asking.
            if(!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.continue_track_confirm_title);
            builder.setMessage(
                    getResources().getString(R.string.continue_track_confirm_message) + "\n\n"
                            + mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n"
                            + TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". "
                            + mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment() : "")
            );
            builder.setPositiveButton(R.string.continue_track_confirm_button_ok, (dialog, id) -> {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        Handler mHandler = new Handler();
                        // The GPS service is started through a posted Handler, and the activity
                        // then finishes.
                        mHandler.post(() -> TrackerGPSServiceHelper.startService(mTrack.getUUID(), activity));

                        activity.finish();
                    }
                });

            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> { });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Available only in the pro version. Writes the track as GPX to a temporary file named
         * after its UUID, so exporting the same track again overwrites it, and offers it through a
         * share intent.
         */
        private void writeTrackToGPX() {
            if(Utils.isNull(getContext())) {
                return;
            }

            if(!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            // Read from the database for the full point data rather than using the bound copy.
            Track track = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());

            File outputTempFile = FileUtils.getTempFile(track.getUUID().toString() + ".gpx", getContext());
            GPXUtils.writeTrackToGPX(outputTempFile, track);

            // The authority is the package name plus a fixed suffix. It must match a FileProvider
            // declared in the manifest, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".valnovex.phototracker.provider", outputTempFile);

            // ACTION_SEND with the content URI as EXTRA_STREAM lets the receiving app read the
            // file.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.setType("file/*");
            startActivity(intent);
        }

        /**
         * Opens the access menu anchored at the access button. The chosen type is saved to the
         * track and the list reloads.
         */
        private void changeTrackAccessType() {
            if(Utils.isNull(mTrack)) {
                return;
            }

            // Captured before the menu opens, because the callback reloads the track by this UUID
            // after the row may have been rebound.
            mCurrentTrackUUID = mTrack.getUUID();

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    MenuHelperUI.showChangeAccessTypeMenu(
                            activity, mAccessButton, false, false, DpToPxAndPxToDpUtils.convertDpToPixel(33), DpToPxAndPxToDpUtils.convertDpToPixel(0), new OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(View view, int result, boolean asDefault) {
                                    Track track = TrackDbHelper.get(getContext()).getTrack(mCurrentTrackUUID);
                                    AccessTypes trackAccessType = AccessTypes.fromInteger(result);
                                    track.setAccessType(trackAccessType);
                                    TrackDbHelper.get(getContext()).update(track);

                                    // With the "as default" choice, the same access type is also
                                    // stored as the default setting.
                                    if (asDefault) {
                                        Settings.get(getContext()).setTrackAccessTypeDefault(trackAccessType);
                                    }

                                    // A full reload, so filters and processing based on access
                                    // type are applied again.
                                    reloadListHolder();
                                }
                            });

                }
            });
        }

        /**
         * Opens the track-type menu anchored at the type icon, saves the chosen type and reloads.
         * A track deleted meanwhile is ignored.
         */
        private void changeTrackType() {
            if(Utils.isNull(mTrack)) {
                return;
            }

            mCurrentTrackUUID = mTrack.getUUID();

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    MenuHelperUI.showChangeTrackTypeMenu(
                            activity, mTrackTypeImageView, false, false, false, DpToPxAndPxToDpUtils.convertDpToPixel(4), 0, new OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(View view, int result, boolean asDefault) {
                                    Track track = TrackDbHelper.get(getContext()).getTrack(mCurrentTrackUUID);
                                    if (Utils.isNull(track))
                                        return;

                                    // The menu reports an integer, converted back with
                                    // Track.TrackTypes.fromInteger.
                                    track.setTrackType(Track.TrackTypes.fromInteger(result));
                                    TrackDbHelper.get(getContext()).update(track);
                                    reloadListHolder();
                                }
                            });

                }
            });
        }

        /**
         * Asks for confirmation and shows the track's start, distance, duration and comment before
         * deleting.
         */
        private void removeTrack() {
            if(Utils.isNull(getContext()))
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.remove_track_confirm_title);
            builder.setMessage(
                    getResources().getString(R.string.remove_track_confirm_message) + "\n\n"
                            + mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n"
                            + TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". "
                            + mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment() : "")
            );
            // Deletes from the database first, then removes only this row, so the rest of the list
            // keeps its scroll position.
            builder.setPositiveButton(R.string.remove_confirm_button_ok, (dialog, id) -> {
                TrackDbHelper.get(getContext()).delete(mTrack);
                // getAdapterPosition is read when OK is pressed. removeAt ignores an out-of-range
                // position, for example -1 for an unbound row.
                mTrackListAdapter.removeAt(getAdapterPosition());
                updateTotalsUI();

                // Marks the result OK so the calling screen knows the track list changed.
                setActivityResultOK();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Uploads the bound track after confirmation. The token is an app-wide setting, unlike the
         * Flickr token, which is stored per user.
         */
        private void runRunkeeperUpload() {
            if(Utils.isNull(getContext()))
                return;

            // A blank token shows a "not set up" dialog and uploads nothing.
            final String runkeeperAccessToken = Settings.get(getContext()).getRunkeeperAccessToken();
            if (StringUtils.isNullOrBlank(runkeeperAccessToken)) {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(getResources().getString(R.string.runkeeper_not_setup_title));
                alertDialog.setMessage(getResources().getString(R.string.runkeeper_not_setup_message));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.runkeeper_upload_confirm_title);
            builder.setMessage(
                    getResources().getString(R.string.runkeeper_upload_confirm_message) + "\n\n"
                            + mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n"
                            + TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". "
                            + mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment() : "")
            );

            builder.setPositiveButton(R.string.runkeeper_confirm_button_ok, (dialog, id) -> exportRunKeeper(mTrack, runkeeperAccessToken));

            builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> { });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Uploads the bound track's photos to Flickr after confirmation. It needs a signed-in user
         * with a non-blank Flickr access token.
         */
        private void runFlickrUpload() {
            if(Utils.isNull(getContext()) || Utils.isNull(mTrack.getPhotoFiles()))
                return;

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if(Utils.isNull(currentUser)) {
                return;
            }

            // Without a token, a "not set up" dialog is shown and nothing is uploaded.
            if(StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken())) {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(getResources().getString(R.string.flickr_not_setup_title));
                alertDialog.setMessage(getResources().getString(R.string.flickr_not_setup_message));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.flickr_upload_confirm_title);
            builder.setMessage(
                    getResources().getString(R.string.flickr_upload_confirm_message) + "\n\n"
                            + getResources().getString(R.string.flickr_upload_photos_count) + " "+ mTrack.getPhotoFiles().size() + "\n"
                            + mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n"
                            + TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". "
                            + mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment() : "")
            );
            // The upload group notification is cleared first, so the upload starts from a clean
            // state.
            builder.setPositiveButton(R.string.flickr_upload_confirm_button_ok, (dialog, id) -> {
                FlickrUploadGroupNotification.get(getContext()).clear();
                FlickrHelper.startUpload(mTrack, getContext(), null);
            } );
            builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> { });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Any type not listed, including walking, falls back to the walking hint.
         */
        private int getTrackTypeTextHintResource(Track.TrackTypes trackType) {
            switch(trackType) {
                case RUN_TRACK_TYPE:
                    return R.string.run_comment;
                case BIKE_TRACK_TYPE:
                    return R.string.bike_comment;
                case SKI_TRACK_TYPE:
                    return R.string.ski_comment;
                case CAR_TRACK_TYPE:
                    return R.string.car_comment;
                case TRAIN_TRACK_TYPE:
                    return R.string.train_comment;
                case OTHER_TRACK_TYPE:
                    return R.string.other_comment;
                default:
                    return R.string.walk_comment;
            }
        }

        /**
         * True when a track is bound and its comment is not blank.
         */
        private boolean isCommentExists() {
            return (!Utils.isNull(mTrack) && !StringUtils.isNullOrBlank(mTrack.getComment()));
        }

        private boolean isCommentTranslatable() {
            return (!Utils.isNull(mTrack) && !StringUtils.isNullOrBlank(mTrack.getComment())
                    && !LocaleHelper.getCurrentLanguage(getContext()).equals(TrackUtils.getTrackLanguage(mTrack, getContext()))
            );
        }

        /**
         * True only when a translation object exists and its text is not blank.
         */
        private boolean isCommentTranslated() {
            return (!Utils.isNull(mTrack) && !Utils.isNull(mTrack.getCommentTranslated()) && !StringUtils.isNullOrBlank(mTrack.getCommentTranslated().getText()));
        }

        /**
         * Redraws every part of the row from mTrack on the UI thread. Binding, both live timers
         * and the download callbacks call it. Each view is given an explicit state, so a recycled
         * row carries nothing over from its previous track.
         */
        private void updateItemUI() {
            if(Utils.isNull(getContext()))
                return;

            getAvailableActivity(activity -> activity.runOnUiThread(() -> {
                if(Utils.isNull(mTrack)) {
                    return;
                }

                User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                updateContextMenu();
                // Cleared first, so an owner missing from the local database shows no name rather
                // than the previous track's.
                mUserNameTextView.setText(StringUtils.EMPTY_STRING);
                // Live tracks get a highlighted background, a live frame and a blinking map
                // button.
                mFrame.setBackgroundColor(mTrack.isOnline() ? ContextCompat.getColor(getContext(), R.color.online_frame_color) : Color.TRANSPARENT);
                mLiveTrackFrame.setVisibility(mTrack.isOnline() ? View.VISIBLE : View.GONE);
                mLiveTrackMapButton.setVisibility(mTrack.isOnline() ? View.VISIBLE : View.GONE);
                if(mTrack.isOnline()) {
                    UIUtils.blink(mLiveTrackMapButton);
                }
                if(!Utils.isNull(mTrack) && mTrack.isOnline()) {
                    TrackLocation lastTrackItem = mTrack.getLastTrackItem();
                    if(!Utils.isNull(lastTrackItem)) {
                        // Whole minutes since the last recorded point, truncated. For example,
                        // 150000 ms gives 2.5, shown as 2.
                        long diff = Calendar.getInstance().getTime().getTime() - lastTrackItem.getTimeStamp().getTime();
                        mOnlineLastTimeStampTextView.setText(getString(R.string.track_online_last_timestamp, (int) ((diff / 1000.0) / 60.0)));
                    } else {
                        mOnlineLastTimeStampTextView.setText(R.string.track_online_last_timestamp_undefined);
                    }
                }
                mAccessButton.setVisibility(isCurrentTrackEditable() && !Utils.isNull(mTrack) ? View.VISIBLE : View.GONE);
                mTrackTypeImageView.setImageResource(TrackHelperUI.getTrackTypeImage(mTrack));
                UUID userUUID = mTrack.getUserUUID();
                User user = Utils.isNull(userUUID) ? null : UserDbHelper.get(getContext()).getUserById(userUUID);
                mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(user, getContext()));
                if (!Utils.isNull(user)) {
                    mUserNameTextView.setText(StringUtils.coalesce(user.getFullName(), user.getName()));
                }
                mStartDateTextView.setText(mTrack.getStartDateFormatted());
                mStartTimeTextView.setText(mTrack.getStartTimeShortFormatted());

                // The sync flag is shown only for editable tracks with a signed-in user. NOT_SYNC
                // shows the exclamation icon and any other state the connected icon.
                if(!Utils.isNull(currentUser)) {
                    mSyncFlagImageView.setVisibility(isCurrentTrackEditable() ? View.VISIBLE : View.GONE);
                    mSyncFlagImageView.setImageResource(mTrack.getSync().equals(DbSchema.NOT_SYNC) ? R.mipmap.ic_exclamation : R.mipmap.ic_connect_black);
                } else {
                    mSyncFlagImageView.setVisibility(View.GONE);
                }
                ControlsHelperUI.updateTextViewWithBlink(mTrack,
                        distance_text_view,
                        TrackUtils.getDistanceFormatted(mTrack, getContext()),
                        TrackUtils.getDistanceFormatted(0.0, getContext()));
                distance_metrics_text_view.setText(MetricsUtils.getStringMetrics(R.string.miles_title, R.string.metrics_title, getContext()));
                ControlsHelperUI.updateTextViewWithBlink(mTrack,
                        duration_text_view,
                        mTrack.getDurationTimeShortFormatted(),
                        DateUtils.getShortDurationFormatted(0));

                // Climbs are converted by MetricsUtils.toFeet according to the unit setting and
                // truncated by longValue. For example, 152.9 becomes 152.
                total_climb_text_view.setText(String.format(Locale.getDefault(), "%d", MetricsUtils.toFeet(mTrack.getTotalClimb(), getContext()).longValue()));
                total_climb_up_text_view.setText(String.format(Locale.getDefault(), "%d", MetricsUtils.toFeet(mTrack.getTotalClimbUp(), getContext()).longValue()));
                total_climb_down_text_view.setText(String.format(Locale.getDefault(), "%d", MetricsUtils.toFeet(mTrack.getTotalClimbDown(), getContext()).longValue()));
                String metrics = getResources().getString(R.string.total_climb, MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext()));
                total_climb_metrics_text_view.setText(metrics);
                total_climb_up_metrics_text_view.setText(metrics);
                total_climb_down_metrics_text_view.setText(metrics);
                max_climb_text_view.setText(String.format(Locale.getDefault(), "%d", MetricsUtils.toFeet(mTrack.getMaxClimb(), getContext()).longValue()));
                max_climb_metrics_text_view.setText(getResources().getString(R.string.total_climb, MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext())));

                // The comment area is shown when there is a comment, and for editable tracks even
                // without one, so the owner can tap it to add a comment.
                comment_frame.setVisibility(!StringUtils.isNullOrBlank(mTrack.getComment()) || isCurrentTrackEditable() ? View.VISIBLE : View.GONE);
                ControlsHelperUI.updateTextViewWithBlinkHtml(mTrack, mCommentTextView, mTrack.getComment(), StringUtils.EMPTY_STRING);

                // Hidden first and shown only with a stored translation. The title shows the from
                // and to language emojis.
                translate_frame.setVisibility(View.GONE);
                if(!Utils.isNull(mTrack.getCommentTranslated())) {
                    translate_frame.setVisibility(View.VISIBLE);
                    translate_text_view.setText(mTrack.getCommentTranslated().getText());
                    translate_title_text_view.setText(getString(R.string.translate_action_title,
                            StringUtils.getEmojiByLanguage(mTrack.getCommentTranslated().getLanguageFrom()),
                            StringUtils.getEmojiByLanguage(mTrack.getCommentTranslated().getLanguageTo()))
                    );
                }
                // The separate translate button stays hidden. Translation is offered from the
                // comment menu instead.
                translate_button.setVisibility(View.GONE);

                // The photo block is shown only when the track has photos. The counter is padded
                // with spaces on both sides.
                mTrackPhotoLayout.setVisibility(mTrack.getPhotoFiles().size() > 0 ? View.VISIBLE : View.GONE);
                ControlsHelperUI.updateTextViewWithBlink(mTrack, mImageCounterTextView, " " + String.valueOf(mTrack.getPhotoFiles().size()) + " ", " 0 ");
                mImageRightFrameView.bringToFront();
                // Runs after the photo block is shown or hidden, since it may bring the badge
                // frame to the front.
                updateNotSyncedImageView();

                mAccessButton.setImageResource(TrackHelperUI.getTrackAccessTypeImage(mTrack.getAccessType()));
                updateAccessButton();

                // The star appears only with a signed-in user, filled when the track is in that
                // user's favorites.
                if(!Utils.isNull(currentUser)) {
                    UIUtils.setVisibility(mFavoritiesButton, true);
                    mFavoritiesButton.setImageResource(currentUser.isTrackInFavorites(mTrack.getUUID()) ? R.mipmap.ic_main : R.drawable.ic_not_main);
                } else {
                    UIUtils.setVisibility(mFavoritiesButton, false);
                }

                updatePhotoUI();

                mLikePhotosFrame.setVisibility(!Utils.isNull(mTrack.getPhotoFiles()) && mTrack.getPhotoFiles().size() > 0 ? View.VISIBLE : View.GONE);
                mCommentPhotosFrame.setVisibility(!Utils.isNull(mTrack.getPhotoFiles()) && mTrack.getPhotoFiles().size() > 0 ? View.VISIBLE : View.GONE);

                // Sounds play only for live tracks with the map-sound setting on. Otherwise null
                // is passed and the counters update silently.
                Integer soundOnCounterResourceId = (!Utils.isNull(mTrack) && mTrack.isOnline() && Settings.get(getContext()).isSoundOnMap()) ? R.raw.like_sound : null;
                Integer soundOnCommentResourceId = (!Utils.isNull(mTrack) && mTrack.isOnline() && Settings.get(getContext()).isSoundOnMap()) ? R.raw.comment_sound : null;
                ControlsHelperUI.updateLikesUI(mTrack, mLikeCounterTextView, mLikeButton, mUserNamesFrame, getLayoutInflater(), soundOnCounterResourceId, activity);
                ControlsHelperUI.updatePhotoLikesUI(mTrack, mLikePhotosCounterTextView, mPhotosUserNamesFrame, mLikePhotosButton, getLayoutInflater(), soundOnCounterResourceId, activity);
                ControlsHelperUI.updatePhotoCommentsUI(mTrack, mCommentPhotosCounterTextView, mCommentPhotosButton, getLayoutInflater(), soundOnCommentResourceId, activity);
                ControlsHelperUI.updateLocationCommentsUI(mTrack, comment_locations_frame, comment_locations_count_text_view, comment_locations_button, getLayoutInflater(), soundOnCommentResourceId, activity);

                ControlsHelperUI.updateCommentsUI(mTrack, mCommentCounterTextView, mCommentButton, soundOnCommentResourceId, activity);
            }));
        }

        /**
         * Binds a track to this row, redraws it and restarts the live timers when the track is
         * live.
         */
        public void bindTrack(Track track, TrackListAdapter trackListAdapter) {
            mTrack = track;
            if(Utils.isNull(mTrack)) {
                return;
            }
            // Live tracks are re-read from the database, so the row shows the newest stored points
            // rather than the list's copy.
            if(mTrack.isOnline()) {
                mTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
            } else {
                // For a track without an end time, the stored copy is read. If it also lacks one,
                // the time of its last point is used as the end time. This is set on the object
                // only and is not saved.
                if(Utils.isNull(track.getEndTime())) {
                    mTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
                    if(!Utils.isNull(mTrack)) {
                        if(Utils.isNull(mTrack.getEndTime())) {
                            if (!Utils.isNull(mTrack.getTrackData()) && mTrack.getTrackData().size() > 0) {
                                TrackLocation lastTrackItem = ListUtils.getLast(mTrack.getTrackData());
                                if (!Utils.isNull(lastTrackItem)) {
                                    mTrack.setEndTime(lastTrackItem.getTimeStamp());
                                }
                            }
                        }
                    }
                }
            }

            // Stored before the redraw, so row actions started from the fresh views can use the
            // adapter.
            mTrackListAdapter = trackListAdapter;
            updateItemUI();

            // Both timers are stopped before any are started. A holder rebound to another track
            // would otherwise keep running timers for the old one, because the start methods
            // replace the fields.
            stopLiveTrackTimer();
            stopLiveTrackTimerUI();
            syncProgressVisibility(false);

            // Only live tracks get the download and redraw timers.
            if(mTrack.isOnline()) {
                startLiveTrackTimer();
                startLiveTrackTimerUI();
            }
        }

        private void hideLoadingPanel() {
            if(!Utils.isNull(mLoadingPanel)) {
                mLoadingPanel.setVisibility(View.GONE);
            }
        }

        /**
         * Loads the row's cover photo. Live tracks use the newest photo, others the first main
         * photo, falling back to the first photo. Without a track or photo, the loading panel is
         * hidden and nothing loads.
         */
        private void updatePhotoUI() {
            // Hidden first. The load callback shows it again when the loader reports true.
            mGooglePhotosNeedToConfigureFrame.setVisibility(View.GONE);

            if(Utils.isNull(mTrack)) {
                hideLoadingPanel();
                return;
            }

            // Utils.coalesce picks the main photo when one exists, otherwise the first photo.
            Object photoObject = mTrack.isOnline() ? mTrack.getLastPhotoItem() : Utils.coalesce(mTrack.getFirstMainPhotoItem(), mTrack.getFirstPhotoItem());
            if (Utils.isNull(photoObject)) {
                hideLoadingPanel();
                return;
            }
            TrackPhoto trackPhoto = (TrackPhoto) photoObject;

            // Counts the pending load, and the callback decrements it. The scroll target is
            // cleared only when no loads remain.
            mFirstUpdateCounter++;
            // The image is requested at the list's width by half of it. For example, a 1080 px
            // wide list asks for 1080 by 540.
            AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(trackPhoto, BitmapUtils.BitmapQuality.GOOD, mTrackPhotoImageView, recycler_view.getWidth(), recycler_view.getWidth() / 2, getContext(), mLoadingPanel,
                    result -> {
                        if(result) {
                            mGooglePhotosNeedToConfigureFrame.setVisibility(View.VISIBLE);
                        }
                        // Row heights change as images arrive, so each finished load scrolls back
                        // to the target track until the last pending load clears it.
                        posListHolderToCurrentTrack();
                        mFirstUpdateCounter--;
                        if(mFirstUpdateCounter <= 0) {
                            mScrollToTrackUUID = null;
                        }
                    }
            );
            task.executeAsync();
        }

        /**
         * Gives code inside the holder's anonymous callbacks a direct reference to the enclosing
         * fragment.
         */
        final TrackListFragment outerFragment() { return TrackListFragment.this; }
    }

    /**
     * Target fragment for the photo-cloud dialog, so its result arrives here as
     * REQUEST_PHOTO_CLOUD_TYPE.
     */
    TrackListFragment thisFragmentForCallback = this;
}
