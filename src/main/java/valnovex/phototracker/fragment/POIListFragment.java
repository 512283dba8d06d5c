/*
 * Shows a scrollable list of points of interest (POIs) read from the local POI database, in one of
 * three modes: the signed-in user's own POIs, friends' POIs, or a single POI. Pull-to-refresh
 * downloads POIs in the background and then reloads the list. The toolbar search filters rows by
 * description. Each row lets the owner take or attach photos, edit the description, placement and
 * access type, upload, or remove the POI, and returns a location to the host for map or route
 * display. mCurrentPOIUUID and mCurrentPhotoFileName carry the target POI and photo file from an
 * outgoing request to onActivityResult, and survive re-creation through the saved state.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.activity.POIEditPointMapActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrRunAuthHelper;
import valnovex.phototracker.googlephotos.GooglePhotosAuthTokenTask;
import valnovex.phototracker.googlephotos.GooglePhotosRunAuthHelper;
import valnovex.phototracker.mailru.MailRURunAuthHelper;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.GenericFileProvider;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.MenuHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.simpletooltip.SimpleTooltipUtils;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DecimalUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.POIUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKRunAuth;

/**
 * Fragment behind the POI list screen. It owns the adapter and the search view, and dispatches the
 * results of the camera, image picker, pager and sign-in activities that its rows start.
 */
public class POIListFragment extends BaseFragment {

    private final static String TAG = "POIListFragment";

    /**
     * Public keys. newInstance puts EXTRA_POI_LIST_MODE, EXTRA_POI_UUID and
     * EXTRA_NOTIFICATION_UUID into the arguments. A row's map or route button puts
     * EXTRA_POS_TRACK_LOCATION and EXTRA_ROUTE_TO_TRACK_LOCATION into the intent returned to the
     * host.
     */
    public final static String EXTRA_POI_LIST_MODE = "EXTRA_POI_LIST_MODE";
    public final static String EXTRA_NOTIFICATION_UUID = "EXTRA_NOTIFICATION_UUID";
    public final static String EXTRA_POS_TRACK_LOCATION = "EXTRA_POS_TRACK_LOCATION";
    public final static String EXTRA_ROUTE_TO_TRACK_LOCATION = "EXTRA_ROUTE_TO_TRACK_LOCATION";

    /**
     * Key for the pending camera file name. onSaveInstanceState writes it to the saved state and
     * startTakePhoto also writes it into the arguments.
     */
    private static final String EXTRA_CURRENT_PHOTO_FILE = "EXTRA_CURRENT_PHOTO_FILE";

    /**
     * Saved-state key for mCurrentPOIUUID. It lets a result that arrives after re-creation still
     * find its POI.
     */
    private static final String EXTRA_CURRENT_POI_UUID = "EXTRA_CURRENT_POI_UUID";

    public static final String EXTRA_POI_UUID = "EXTRA_POI_UUID";

    /**
     * Read in onCreate. When present, it fixes the user filter directly; otherwise CUSTOM_POI mode
     * takes the user from the target POI's owner.
     */
    private static final String EXTRA_USER_UUID = "EXTRA_USER_UUID";

    /**
     * POI that the latest row action concerns. The menu, thumbnail, access and sync handlers set
     * it before starting another activity or dialog. onActivityResult and changeAccessType read it
     * to load that POI again from the database instead of using a stale row object.
     */
    private UUID mCurrentPOIUUID = null;

    public UUID getCurrentPOIUUID() {
        return mCurrentPOIUUID;
    }

    public void setCurrentPOIUUID(UUID currentPOIUUID) {
        mCurrentPOIUUID = currentPOIUUID;
    }

    /**
     * File name the camera app was asked to write. startTakePhoto sets it, and the REQUEST_PHOTO
     * result clears it when the file does not exist.
     */
    private String mCurrentPhotoFileName;

    public String getCurrentPhotoFileName() {
        return mCurrentPhotoFileName;
    }

    public void setCurrentPhotoFileName(String currentPhotoFileName) {
        mCurrentPhotoFileName = currentPhotoFileName;
    }

    /**
     * List mode from the arguments, MY_POIS when missing. It chooses the database query in
     * reloadListHolder, the title in updateTitleUI and the download type in startRefreshing.
     */
    Modes mMode;
    /**
     * POI the list is positioned on after loading. When it is null, posListHolderToCurrentPOI does
     * nothing.
     */
    private UUID mScrollToPOIUUID = null;
    /**
     * User passed to the download task on refresh and shown in the title in friend and custom
     * modes. In MY_POIS mode, updateTitleUI overwrites it with the signed-in user's UUID.
     */
    private UUID mFilterUserUUID = null;
    /**
     * The one POI loaded in CUSTOM_POI mode and requested by the download task in that mode. It
     * comes from a notification or from the EXTRA_POI_UUID argument.
     */
    private UUID mFilterPOIUUID = null;
    private POIListAdapter mAdapter;
    /**
     * Target fragment for the camera app dialog, so that dialog's result returns to this
     * fragment's onActivityResult.
     */
    private POIListFragment mThisForCallback = this;
    private Toolbar top_toolbar;
    private CircleImageView title_avatar_image_view;
    private TextView title_text_view;
    private SwipeRefreshLayout swipe_refresh_layout;
    private RecyclerView recycler_view;
    POIListFragment thisFragmentForCallback = this;
    private ViewGroup bottom_totals_frame;
    private TextView count_text_view;
    private ViewGroup container_frame;
    /**
     * Created in onCreateOptionsMenu and null before then. reloadListHolder treats a null search
     * view, or an empty query, as having no filter to reapply.
     */
    private SearchView mSearchView;

    /**
     * Collapses an expanded search when the fragment leaves its activity, so the query does not
     * linger.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        closeSearchView();
    }

    /**
     * Does nothing before the menu has created the view. setIconified(true) is only called while
     * the view is expanded.
     */
    private void closeSearchView() {
        if( Utils.isNull(mSearchView) )
            return;

        if( ! mSearchView.isIconified() )
            mSearchView.setIconified(true);
    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     * newInstance supplies the configuration through the arguments.
     */
    public POIListFragment(){
        super();
    }

    /**
     * Packs the mode and the POI and notification UUIDs as serializable arguments. Any of them may
     * be null: onCreate then falls back to MY_POIS and applies no POI filter.
     */
    public static POIListFragment newInstance(Modes mode, UUID poiUUID, UUID notificationUUID) {

        Bundle args = new Bundle();

        POIListFragment fragment = new POIListFragment();

        args.putSerializable(EXTRA_POI_LIST_MODE, mode);
        args.putSerializable(EXTRA_POI_UUID, poiUUID);
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUUID);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Handle onCreate event
     *
     * @param savedInstanceState Saved instance state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all of the setup below is skipped, including restoring saved state,
        // so mMode stays null.
        if( Utils.isNull(getArguments()) )
            return;

        // Restores the pending photo name and current POI first. A camera or picker result that is
        // delivered after re-creation still needs them.
        if( ! Utils.isNull(savedInstanceState) ) {
            setCurrentPhotoFileName(savedInstanceState.getString(EXTRA_CURRENT_PHOTO_FILE));
            setCurrentPOIUUID((UUID) savedInstanceState.getSerializable(EXTRA_CURRENT_POI_UUID));
        }

        mMode = (Modes) getArguments().getSerializable(EXTRA_POI_LIST_MODE);
        if( Utils.isNull(mMode) )
            mMode = Modes.MY_POIS;

        // When the fragment is opened from a notification, that notification is cleared. If it
        // refers to a POI, that POI becomes both the filter and the current POI.
        UUID notificationUUID = Utils.isNull(getArguments()) ? null : (UUID)getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);

        if( ! Utils.isNull(notificationUUID) ) {
            Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUUID);

            NotificationHelper.clearNotification(notification, getContext());

            if( ! Utils.isNull(notification.getPOIUUID()) ) {
                mFilterPOIUUID = notification.getPOIUUID();

                setCurrentPOIUUID(mFilterPOIUUID);
            }
        }

        // An explicit POI argument is applied after the notification, so it wins when both are
        // given. For example, notification POI A with argument POI B leaves both mFilterPOIUUID
        // and the current POI as B.
        UUID poiUUID = (UUID)getArguments().getSerializable(EXTRA_POI_UUID);

        if( ! Utils.isNull(poiUUID) ) {
            mFilterPOIUUID = poiUUID;
            setCurrentPOIUUID(poiUUID);
        }

        // The scroll target is whichever current POI survived the steps above. The saved state is
        // read first, then overridden by a notification POI, then by the argument POI.
        mScrollToPOIUUID = getCurrentPOIUUID();

        mFilterUserUUID = null;

        // A user argument sets the filter directly. Otherwise, only CUSTOM_POI mode with a target
        // POI looks up that POI, and only if it is stored locally, and uses its owner as the
        // filter user.
        UUID userUUID = (UUID)getArguments().getSerializable(EXTRA_USER_UUID);
        if( ! Utils.isNull(userUUID) ) {
            mFilterUserUUID = userUUID;
        }
        else {
            if( Modes.CUSTOM_POI.equals(mMode) && ! Utils.isNull(mScrollToPOIUUID) ) {
                POI poi = POIDbHelper.get(getContext()).getActivePOIById(mScrollToPOIUUID);
                if( ! Utils.isNull(poi) )
                    mFilterUserUUID = poi.getUserUUID();
            }
        }

    }

    /**
     * Handle onCreateView view diagram event
     *
     * @param flater Layout inflater
     * @param container View group container
     * @param savedState Saved instance state bundle
     *
     * @return New fragment view
     */
    @Override
    public View onCreateView(LayoutInflater flater, ViewGroup container, Bundle savedState) {
        // Without this flag, onCreateOptionsMenu is not called and the search view is never
        // created.
        setHasOptionsMenu(true);

        View v = flater.inflate(R.layout.fragment_poi_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        top_toolbar = v.findViewById(R.id.top_toolbar);

        title_avatar_image_view = v.findViewById(R.id.title_avatar_image_view);

        title_text_view = v.findViewById(R.id.title_text_view);

        // Each list mode calls its own counter-setting helper when the list opens. CUSTOM_POI
        // calls neither.
        if( Modes.MY_POIS.equals(mMode) )
            POIUtils.updateMyPOIListCounterSetting(getContext());
        else if( Modes.FRIEND_POIS.equals(mMode) )
            POIUtils.updateFriendPOIListCounterSetting(getContext());

        // The notification from the arguments is cleared here too, so rebuilding the view clears
        // it again.
        UUID notificationUUID = Utils.isNull(getArguments()) ? null : (UUID)getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
        if( ! Utils.isNull(notificationUUID) ) {
            Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUUID);

            NotificationHelper.clearNotification(notification, getContext());
        }

        // Sets the title and avatar for the mode. In MY_POIS mode it also stores the signed-in
        // user in mFilterUserUUID, which startRefreshing later passes to the download task.
        updateTitleUI();

        swipe_refresh_layout = v.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        // A swipe starts the same background download as the automatic refresh in CUSTOM_POI mode.
        swipe_refresh_layout.setOnRefreshListener(this::startRefreshing);

        recycler_view = v.findViewById(R.id.recycler_view);
        // The layout manager is set through the activity callback. posListHolderToCurrentPOI
        // checks for its absence before scrolling.
        getAvailableActivity( activity -> recycler_view.setLayoutManager(new LinearLayoutManager(activity)));

        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        bottom_totals_frame = v.findViewById(R.id.bottom_totals_frame);

        count_text_view = v.findViewById(R.id.count_text_view);

        // The adapter is kept in a field and reused when the view is rebuilt for the same fragment
        // instance. Only the RecyclerView is new.
        if( Utils.isNull(mAdapter) ) {
            mAdapter = new POIListAdapter();
        }
        recycler_view.setAdapter(mAdapter);

        // The first load passes true. In CUSTOM_POI mode, a POI that is not yet stored locally
        // then triggers a download instead of leaving an empty list.
        reloadListHolder(true);

        // Positions the list on the POI chosen in onCreate, after the initial load.
        posListHolderToCurrentPOI();

        container_frame = v.findViewById(R.id.container_frame);

        initVKAuth();

        return v;
    }

    /**
     * Shows the spinner unless the swipe gesture already did, then downloads in the background.
     * CUSTOM_POI mode requests only mFilterPOIUUID; other modes request POIs with mFilterUserUUID.
     * When the download completes, the list is reloaded from the database with refreshWhenNoItems
     * false and the spinner is hidden.
     */
    private void startRefreshing() {
        if( ! Utils.isNull(swipe_refresh_layout) && ! swipe_refresh_layout.isRefreshing() )
            setRefreshingOnUiThread(swipe_refresh_layout, true);

        final SyncDownloadTask task;
        task = new SyncDownloadTask(Modes.CUSTOM_POI.equals(mMode) ? SyncDownloadTask.DownloadTypes.CUSTOM_POI : SyncDownloadTask.DownloadTypes.POIS, mFilterUserUUID, Modes.CUSTOM_POI.equals(mMode) ? mFilterPOIUUID : null, true, getContext(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport session) {
                reloadListHolder();

                if( ! Utils.isNull(swipe_refresh_layout) )
                    setRefreshingOnUiThread(swipe_refresh_layout, false);
            }

            @Override
            public void onTaskFailed(String errorMessage) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {

            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> likes) {

            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> comments) {

            }
        });

        task.executeAsync(new Void[0]);
    }

    /**
     * Owner shown in the title in FRIEND_POIS and CUSTOM_POI modes. It is reset on every title
     * update, and the avatar click handler does nothing while it is null.
     */
    private User mFilterFriendUser;

    /**
     * Sets the title and avatar by mode. Friend and custom modes show the generic friend title
     * with the avatar hidden. Only when the filter user exists locally do they show that user's
     * full name (or plain name when coalesce skips the full name) and avatar, with a tap opening
     * the user's info. MY_POIS always shows the avatar, for the signed-in user.
     */
    private void updateTitleUI() {
        mFilterFriendUser = null;
        switch (mMode) {
            case FRIEND_POIS: {
                UIUtils.setText(title_text_view, R.string.menu_friend_pois);
                UIUtils.setVisibility(title_avatar_image_view, false);

                // The assignment inside the condition runs the lookup only when a filter UUID
                // exists. Its result is kept in mFilterFriendUser for the click handler.
                if( ! Utils.isNull(mFilterUserUUID) && ! Utils.isNull(mFilterFriendUser = UserDbHelper.get(getContext()).getUserById(mFilterUserUUID)) ) {
                    UIUtils.setText(title_text_view, StringUtils.coalesce(mFilterFriendUser.getFullName(), mFilterFriendUser.getName()));
                    title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(mFilterFriendUser, getContext()));
                    UIUtils.setVisibility(title_avatar_image_view, true);
                    UIUtils.setOnClickListener(title_avatar_image_view, view -> {
                        if( Utils.isNull(mFilterFriendUser) )
                            return;

                        getAvailableActivity( activity -> {
                            activity.startActivity(UserInfoActivity.newIntent(mFilterFriendUser, getContext()));
                        } );
                    });
                }

                break;
            }
            case CUSTOM_POI: {
                UIUtils.setText(title_text_view, R.string.menu_friend_pois);
                UIUtils.setVisibility(title_avatar_image_view, false);

                if( ! Utils.isNull(mFilterUserUUID) && ! Utils.isNull(mFilterFriendUser = UserDbHelper.get(getContext()).getUserById(mFilterUserUUID)) ) {
                    UIUtils.setText(title_text_view, StringUtils.coalesce(mFilterFriendUser.getFullName(), mFilterFriendUser.getName()));
                    title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(mFilterFriendUser, getContext()));
                    UIUtils.setVisibility(title_avatar_image_view, true);
                    UIUtils.setOnClickListener(title_avatar_image_view, view -> {
                        if( Utils.isNull(mFilterFriendUser) )
                            return;

                        getAvailableActivity( activity -> {
                            activity.startActivity(UserInfoActivity.newIntent(mFilterFriendUser, getContext()));
                        } );
                    });
                }

                break;
            }
            case MY_POIS: {
                UIUtils.setText(title_text_view, R.string.menu_poi_list);

                // The user is captured once for the click handler. With nobody signed in, the
                // avatar is still shown, the filter user is left unchanged, and tapping does
                // nothing.
                final User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                if( ! Utils.isNull(currentUser) )
                    mFilterUserUUID = currentUser.getUUID();
                title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(currentUser, getContext()));
                UIUtils.setVisibility(title_avatar_image_view, true);

                UIUtils.setOnClickListener(title_avatar_image_view, view -> {
                    if( Utils.isNull(currentUser) )
                        return;

                    getAvailableActivity( activity -> {
                        activity.startActivity(UserInfoActivity.newIntent(currentUser, getContext()));
                    } );
                });
                break;
            }
        }
    }

    /**
     * Handle onCreateOptionsMenu event
     *
     * @param menu Menu
     * @param inflater Menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_filter, menu);

            // The menu items are inflated before this check, so a detached fragment still gets
            // them, but without any search wiring.
            if (Utils.isNull(getContext()) || !isAdded())
                return;

            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

            MenuItem item = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) item.getActionView();

            getAvailableActivity( activity -> {
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            });

            // The toolbar width is read in a posted runnable, after layout has given the toolbar
            // its size, so the expanded search view can span it.
            top_toolbar.post(new Runnable() {
                @Override
                public void run() {
                    if( Utils.isNull(mSearchView) )
                        return;

                    mSearchView.setMaxWidth(top_toolbar.getWidth());
                }
            });

            // Both submit and every text change re-filter the adapter. The list therefore narrows
            // while typing, not only on submit.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves the search view's own submit handling in place as
                    // well.
                    mAdapter.getFilter().filter(s);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    mAdapter.getFilter().filter(s);
                    return false;
                }

            });


            //handling close button clicking
            View closeButton = mSearchView.findViewById(R.id.search_close_btn);
            // Clearing the query with submit false fires onQueryTextChange with an empty string,
            // which restores the full source list before the view collapses.
            closeButton.setOnClickListener( view -> {
                mSearchView.setQuery("", false);
                mSearchView.onActionViewCollapsed();
            });
        } catch (Exception e) {
            Log.e(TAG, "onCreateOptionsMenu: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
    }

    /**
     * Handle onOptionsItemSelected event
     *
     * @param item Selected menu item
     * @return True to consume the menu action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item works through its action view, so selecting the item itself is just
        // consumed.
        if (item.getItemId() == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * MY_POIS and FRIEND_POIS load whole lists from their matching database queries. CUSTOM_POI
     * loads only the POI in mFilterPOIUUID.
     */
    public enum Modes {
        MY_POIS,
        FRIEND_POIS,
        CUSTOM_POI
    }

    /**
     * Also reached from the login callback in initVKAuth. The title is refreshed before the base
     * fragment refreshes its own UI.
     */
    @Override
    public void updateUI() {
        updateTitleUI();

        super.updateUI();
    }

    /**
     * Dispatches results by request code. Any result other than OK is ignored for every code,
     * including those that would go to the base fragment. Most POI cases load the POI again by
     * mCurrentPOIUUID, change it, save it, and reload the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case RequestCodes.REQUEST_PHOTO: {
                // Take a photo with a camera
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        File photoFile = FileUtils.getPhotoFile(getCurrentPhotoFileName(), getContext());
                        if (!Utils.isNull(photoFile) && photoFile.exists()) {
                            final POI poi = POIDbHelper.get(getContext()).getActivePOIById(getCurrentPOIUUID());
                            if (Utils.isNull(poi))
                                return;

                            final TrackPhoto photo = new TrackPhoto(getCurrentPhotoFileName(), poi.getTrackLocation());
                            poi.getPhotoFiles().add(photo);

                            POIDbHelper.get(getContext()).update(poi);

                            MediaScannerUtils.scanFileMedia(photoFile.getAbsolutePath(), getContext());

                            reloadListHolder();
                        } else {
                            setCurrentPhotoFileName(null);
                        }
                    }
                });

                break;
            }
            // A multi-selection arrives as clip data and a single pick as the data URI. Clip data
            // is used whenever it is present. Each image is attached at the POI's own coordinates;
            // TrackLocation takes longitude first.
            case RequestCodes.REQUEST_ATTACH_PHOTO: {
                if( Utils.isNull(data) )
                    return;

                final POI poi = POIDbHelper.get(getContext()).getActivePOIById(getCurrentPOIUUID());
                if( Utils.isNull(poi) )
                    return;

                if( ! Utils.isNull(data.getClipData()) ) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        if (!Utils.isNull(data.getClipData().getItemAt(i)))
                            TrackUtils.attachPhotoFile(poi.getPhotoFiles(), data.getClipData().getItemAt(i).getUri(), new TrackLocation(poi.getLongitude(), poi.getLatitude()), getContext());
                    }
                }
                else {
                    if( ! Utils.isNull(data.getData()) )
                        TrackUtils.attachPhotoFile(poi.getPhotoFiles(), data.getData(), new TrackLocation(poi.getLongitude(), poi.getLatitude()), getContext());
                }

                POIDbHelper.get(getContext()).update(poi);

                reloadListHolder();

                break;
            }
            // A non-blank token is stored with the uid on the signed-in user, saved locally, and
            // the user record is uploaded. A blank token changes nothing.
            case MailRURunAuthHelper.REQUEST_CODE_MAILRU_AUTH: {
                String refreshToken = data.getStringExtra("refresh_token");
                String uid = data.getStringExtra("uid");

                if( !StringUtils.isNullOrBlank(refreshToken) ) {
                    final User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                    if( !Utils.isNull(currentUser) ) {
                        currentUser.setMailRURefreshToken(refreshToken);
                        currentUser.setMailRUUid(uid);

                        UserDbHelper.get(getContext()).update(currentUser);
                        CurrentUser.get(getContext()).uploadCurrentUser();

                        reloadListHolder();
                    }
                }

                break;
            }
            // A blank authorization code shows an error with the returned error description
            // appended. Otherwise, a background task exchanges the code for a refresh token, which
            // is stored and uploaded like the other tokens. Failures are posted to the UI thread
            // as a message box.
            case GooglePhotosRunAuthHelper.REQUEST_CODE_GOOGLE_PHOTOS_AUTH: {
                String authCode = data.getStringExtra("google_photos.code");
                String errorDescription = data.getStringExtra("google_photos.error_description");
                if( StringUtils.isNullOrBlank(authCode)) {
                    MessageUtils.showMessageBox(getString(R.string.app_error_title), getString(R.string.google_photos_invalid_refresh_token) + '\n' + errorDescription, R.mipmap.ic_error, getContext());
                    return;
                }

                GooglePhotosAuthTokenTask googlePhotosAuthTokenTask = new GooglePhotosAuthTokenTask(authCode, getContext(), new GooglePhotosAuthTokenTask.OnAuthCompleted() {

                    @Override
                    public void onCompleted(String refreshToken) {
                        if( !StringUtils.isNullOrBlank(refreshToken) ) {

                            final User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                            if( !Utils.isNull(currentUser) ) {
                                UserHelper.setGooglePhotosRefreshToken(currentUser, refreshToken);

                                UserDbHelper.get(getContext()).update(currentUser);
                                CurrentUser.get(getContext()).uploadCurrentUser();

                                reloadListHolder();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        getAvailableActivity(activity -> activity.runOnUiThread(() -> MessageUtils.showMessageBox(getString(R.string.app_error_title),
                                StringUtils.coalesce(message, getString(R.string.google_photos_invalid_refresh_token)),
                                R.mipmap.ic_error, activity)));
                    }
                });
                googlePhotosAuthTokenTask.executeAsync(new LatLng[0]);

                break;
            }
            // Stores the access token and its secret as a pair, only when the token is not blank,
            // then saves and uploads the user.
            case RequestCodes.REQUEST_CODE_FLICKR_AUTH: {
                String accessToken = data.getStringExtra("phototracker.flickr.accces_token");
                String accessTokenSecret = data.getStringExtra("phototracker.flickr.accces_token_secret");

                if( !StringUtils.isNullOrBlank(accessToken) ) {
                    final User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                    if( !Utils.isNull(currentUser) ) {
                        currentUser.setFlickrAccessToken(accessToken);
                        currentUser.setFlickrAccessTokenSecret(accessTokenSecret);

                        UserDbHelper.get(getContext()).update(currentUser);
                        CurrentUser.get(getContext()).uploadCurrentUser();

                        reloadListHolder();
                    }
                }
                break;
            }
            // Saves the chosen photo cloud type on the signed-in user, reloads the cached user and
            // uploads it. It then starts the sign-in flow that matches the new type straight away,
            // using the available activity.
            case RequestCodes.REQUEST_PHOTO_CLOUD_TYPE: {
                if( Utils.isNull(data) || Utils.isNull(data.getExtras()) )
                    return;

                getAvailableActivity( activity -> {
                    if( data.getExtras().containsKey("PhotoCloudType") ) {
                        final User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                        if( !Utils.isNull(currentUser) ) {
                            currentUser.setPhotoCloudType((User.PhotoCloudTypes) data.getExtras().getSerializable("PhotoCloudType"));
                            UserDbHelper.get(getContext()).update(currentUser);
                            CurrentUser.get(getContext()).forceToReload();
                            CurrentUser.get(getContext()).uploadCurrentUser();

                            switch (currentUser.getPhotoCloudType()) {
                                case MAIL_RU:
                                    MailRURunAuthHelper.run(activity);
                                    break;
                                case FLICKR:
                                    FlickrRunAuthHelper.run(activity);
                                    break;
                                case VK:
                                    VKRunAuth.get().launch();
                                    break;
                                case GOOGLE_PHOTOS:
                                    GooglePhotosRunAuthHelper.run(activity);
                                    break;
                            }
                        }
                    }
                } );

                break;
            }
            // Only a result that carries a package name starts the capture. Without one, nothing
            // happens.
            case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP: {
                // camera app selected in the dialog
                if( ! Utils.isNull(data) && ! Utils.isNull(data.getExtras()) && data.getExtras().containsKey("CAMERA_APP_PACKAGE_NAME") )
                    startTakePhoto(data.getExtras().getString("CAMERA_APP_PACKAGE_NAME"));

                break;
            }
            // The pager returns the whole edited photo list, which replaces the POI's list. If
            // either the POI or the intent is missing, the POI is left unchanged.
            case RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER: {
                final POI poi = POIDbHelper.get(getContext()).getActivePOIById(getCurrentPOIUUID());
                if( Utils.isNullVarArgs(poi, data) )
                    return;

                poi.setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                POIDbHelper.get(getContext()).update(poi);

                reloadListHolder();

                break;
            }
            // Codes not handled above, including the placement editor's
            // REQUEST_CODE_EDIT_POI_POINT, fall through to the base fragment.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Row for one POI. The constructor wires every click handler once, and bindPOI later swaps in
     * the POI and refreshes the views. Handlers therefore act on whatever mPOI is bound when they
     * fire. Actions whose result returns later first record the POI as the fragment's current POI.
     */
    private class POIListHolder extends RecyclerView.ViewHolder {
        /**
         * Thumbnail edge in dp, converted to pixels before it is handed to the bitmap loader.
         */
        private static final int POI_PHOTO_SIZE = 60;
        /**
         * Null until bindPOI. Handlers that check it return early when no POI is bound.
         */
        private POI mPOI;
        /**
         * Adapter received at bind time. removePOI uses it to drop this row after a deletion.
         */
        private POIListAdapter mPOIListAdapter;
        private ImageView avatar_image_view;
        private TextView username_text_view;
        private TextView create_date_text_view;
        private ImageView sync_flag_image_view;
        private ImageButton map_button;
        private ImageButton route_to_button;
        private ImageButton access_button;
        private ImageButton menu_button;
        private TextView description_text_view;
        private ImageButton description_menu_button;
        private ViewGroup bottom_scroll_frame;
        private ViewGroup attachments_frame_view;
        private TextView photos_counter_textview;

        public POIListHolder(View itemView) {
            super(itemView);

            avatar_image_view = itemView.findViewById(R.id.avatar_image_view);
            UIUtils.setOnClickListener(avatar_image_view, view -> {
                showUserInfo();
            });
            username_text_view = itemView.findViewById(R.id.username_text_view);
            UIUtils.setOnClickListener(username_text_view, view -> {
                showUserInfo();
            });
            create_date_text_view = itemView.findViewById(R.id.create_date_text_view);
            sync_flag_image_view = itemView.findViewById(R.id.sync_flag_image_view);
            // A synced POI gets an auto-hiding tooltip. Any other sync state gets a dialog whose
            // OK button starts a sync through getSyncDialogEventHandler.
            UIUtils.setOnClickListener(sync_flag_image_view, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( Utils.isNull(mPOI) )
                        return;

                    if( DbSchema.SYNC.equals(mPOI.getSync()) )
                        SimpleTooltipUtils.showAutoHide(getString(R.string.synced_toast_message), view, getContext(), null);
                    else
                        MessageUtils.showMessageBox(R.string.not_synced_toast_title, R.string.not_synced_toast_message, R.string.mark_for_upload_ok, R.string.dialog_button_cancel, R.mipmap.ic_sync_black, getContext(), getSyncDialogEventHandler());
                }
            });
            map_button = itemView.findViewById(R.id.map_button);
            // Returns the POI's location to the host as EXTRA_POS_TRACK_LOCATION with an OK result
            // and closes the host.
            UIUtils.setOnClickListener(map_button, view -> {
                Bundle extras = new Bundle();
                extras.putSerializable(EXTRA_POS_TRACK_LOCATION, new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude()));
                Intent data = new Intent();
                data.putExtras(extras);

                setActivityResultOKAndClose(data);
            });
            route_to_button = itemView.findViewById(R.id.route_to_button);
            // The same location goes under both keys. The extra route key is the only difference
            // from the map button's result.
            UIUtils.setOnClickListener(route_to_button, view -> {
                Bundle extras = new Bundle();
                TrackLocation trackLocation = new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude());
                extras.putSerializable(EXTRA_POS_TRACK_LOCATION, trackLocation);
                extras.putSerializable(EXTRA_ROUTE_TO_TRACK_LOCATION, trackLocation);

                Intent data = new Intent();
                data.putExtras(extras);

                setActivityResultOKAndClose(data);
            });
            access_button = itemView.findViewById(R.id.access_button);
            // At this point mPOI is still null, so the button shows only in MY_POIS mode.
            // updateItemUI recomputes the visibility after binding.
            UIUtils.setVisibility(access_button, isCurrentPOIEditable());
            UIUtils.setOnClickListener(access_button, view -> {
                changeAccessType();
            });
            menu_button = itemView.findViewById(R.id.menu_button);
            updateContextMenu();
            description_text_view = itemView.findViewById(R.id.description_text_view);
            UIUtils.setOnClickListener(description_text_view, view -> {
                editDescription();
            });
            description_menu_button = itemView.findViewById(R.id.description_menu_button);
            updateDescriptionContextMenu();
            bottom_scroll_frame = itemView.findViewById(R.id.bottom_scroll_frame);
            attachments_frame_view = itemView.findViewById(R.id.attachments_frame_view);
            photos_counter_textview = itemView.findViewById(R.id.photos_counter_textview);

            // Returns immediately here because no POI is bound yet. The thumbnails are filled when
            // updateItemUI runs after bindPOI.
            updateAttachmentsUI();

        }

        /**
         * Rebuilds the thumbnails from scratch. The counter and scroll strip are hidden when the
         * photo list is empty, old thumbnails are removed, and one view per photo is inflated,
         * tagged with the photo's name and loaded asynchronously at POOR quality. Nothing happens
         * without a context, a bound POI, or an attached fragment.
         */
        private void updateAttachmentsUI() {
            if( Utils.isNullVarArgs(getContext(), mPOI) || ! isAdded() )
                return;

            UIUtils.setVisibility(photos_counter_textview, ! ListUtils.isEmpty(mPOI.getPhotoFiles()));
            UIUtils.setText(photos_counter_textview, DecimalUtils.getIntegerFormat().format(ListUtils.size(mPOI.getPhotoFiles())));

            UIUtils.setVisibility(bottom_scroll_frame, ! ListUtils.isEmpty(mPOI.getPhotoFiles()));
            attachments_frame_view.removeAllViews();

            // A single listener serves every thumbnail. The view's tag, the photo name, is passed
            // to the pager together with the POI's full photo list.
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    if( Utils.isNull(mPOI) || Utils.isNull(getContext()) )
                        return;

                    setCurrentPOIUUID(mPOI.getUUID());
                    getAvailableActivity( activity -> {
                        // The pager result comes back as REQUEST_CODE_POI_IMAGES_PAGER, which
                        // replaces the POI's photo list.
                        activity.startActivityForResult(TrackImagesPagerActivity.newIntentPOI(mPOI.getUUID(), (ArrayList)mPOI.getPhotoFiles(), (String)view.getTag(), getContext()), RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER);
                    } );
                }
            };

            for( final TrackPhoto photo: mPOI.getPhotoFiles()) {
                View photoView = getLayoutInflater().inflate(R.layout.list_item_poi_photo, null);
                photoView.setTag(photo.getName());
                UIUtils.setOnClickListener(photoView, listener);

                ImageView trackPhotoImageView = photoView.findViewById(R.id.track_photo_image);

                ViewGroup trackLoadingFrameLayout = photoView.findViewById(R.id.track_loading_photo_frame);
                new AsyncBitmapLoadAndShowTask(photo, BitmapUtils.BitmapQuality.POOR, trackPhotoImageView, DisplayMetricsUtils.convertDpToPixel(POI_PHOTO_SIZE), getContext(), trackLoadingFrameLayout, null).executeAsync(new Void[0]);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );

                attachments_frame_view.addView(photoView, params);
            }
        }

        /**
         * Does nothing unless the POI is editable. The dialog starts with the text currently
         * shown. On OK, the description is set and saved on the UI thread and only this row is
         * refreshed, not the whole list.
         */
        private void editDescription() {
            if( Utils.isNull(getContext()) || ! isCurrentPOIEditable() )
                return;

            MessageUtils.showInputTextDialog(getString(R.string.edit_poi), description_text_view.getText().toString(), getString(R.string.poi_hint), R.mipmap.ic_edit_gray, null, getContext(), new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(final String value) {

                    getAvailableActivity( new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if( Utils.isNull(mPOI) )
                                        return;

                                    mPOI.setDescription(value);
                                    POIDbHelper.get(getContext()).update(mPOI);

                                    updateItemUI();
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
         * In MY_POIS mode every row is editable. Otherwise a row is editable only when the POI has
         * an owner equal to the signed-in user, because && binds tighter than ||. For example,
         * FRIEND_POIS with owner U and signed-in user U gives true, while a missing signed-in user
         * gives false.
         */
        private boolean isCurrentPOIEditable() {
            final User currentUser = CurrentUser.get(getContext()).getCurrentUser();

            return Modes.MY_POIS.equals(mMode) || ! Utils.isNull(mPOI) && ! Utils.isNull(mPOI.getUserUUID()) && ! Utils.isNull(currentUser) && mPOI.getUserUUID().equals(currentUser.getUUID());
        }

        /**
         * The popup is rebuilt on every click, so item visibility reflects the POI and the
         * settings at that moment. Owner-only items follow isCurrentPOIEditable. Placement editing
         * is also disabled unless the map engine is OPEN_STREET_MAP. Share, share location and
         * report are always shown.
         */
        private void updateContextMenu() {
            if( Utils.isNull(menu_button) )
                return;

            menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( Utils.isNull(getContext()) )
                        return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater menuInflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    menuInflater.inflate(R.menu.menu_poi_list, menuBuilder);

                    for( MenuItem item: menuBuilder.getVisibleItems() ) {
                        int itemId = item.getItemId();

                        if( itemId == R.id.menu_photo_item ) {
                            UIUtils.setVisibility(item, isCurrentPOIEditable());
                        } else if( itemId == R.id.menu_attach_photo_item ) {
                            UIUtils.setVisibility(item, isCurrentPOIEditable());
                        } else if( itemId == R.id.menu_edit_placement_item ) {
                            UIUtils.setVisibility(item, isCurrentPOIEditable());
                            item.setEnabled(Settings.get(getContext()).getMapEngine().equals(Settings.MapEngines.OPEN_STREET_MAP));
                        } else if( itemId == R.id.menu_share_poi ) {
                            item.setVisible(true);
                        } else if( itemId == R.id.menu_share_location_item ) {
                            item.setVisible(true);
                        } else if( itemId == R.id.menu_mark_to_upload_item ) {
                           UIUtils.setVisibility(item, isCurrentPOIEditable());
                        } else if( itemId == R.id.menu_remove_item ) {
                            UIUtils.setVisibility(item, isCurrentPOIEditable());
                        } else if( itemId == R.id.menu_report_item ) {
                            UIUtils.setVisibility(item, true);
                        }
                    }

                    MenuPopupHelper menuPopupHelper = new MenuPopupHelper(getContext(), menuBuilder, view);

                    menuPopupHelper.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                            // The POI is recorded before dispatch. The photo, attach and placement
                            // actions finish in onActivityResult, which finds the POI only through
                            // mCurrentPOIUUID.
                            if( ! Utils.isNull(mPOI) )
                                setCurrentPOIUUID(mPOI.getUUID());

                            int itemId = item.getItemId();

                            if (itemId == R.id.menu_photo_item) {

                                onPhotoButton();

                            } else if (itemId == R.id.menu_attach_photo_item) {

                                attachPhotos();

                            } else if (itemId == R.id.menu_edit_placement_item) {

                                editPOIPoint();

                            } else if (itemId == R.id.menu_share_poi) {

                                POIUtils.sharePOI(mPOI, getContext());

                            } else if (itemId == R.id.menu_share_location_item) {

                                if (Utils.isNull(mPOI))
                                    return false;
                                TrackUtils.shareGeoLocation(mPOI.getLatitude(), mPOI.getLongitude(), getContext());

                            } else if (itemId == R.id.menu_remove_item) {

                                removePOI();

                            } else if (itemId == R.id.menu_mark_to_upload_item) {

                                markToUpload();

                            } else if( itemId == R.id.menu_report_item ) {

                                ReportViolationHelper.reportPOI(mPOI, getContext());
                            }

                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {

                        }
                    });

                    menuPopupHelper.show();
                }
            });
        }

        /**
         * Menu for the description. Edit shows only for editable POIs, remove is always hidden,
         * and copy and report show only when the description has non-blank text.
         */
        private void updateDescriptionContextMenu() {
            if( Utils.isNull(description_menu_button) )
                return;

            description_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( Utils.isNull(getContext()) )
                        return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater menuInflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    menuInflater.inflate(R.menu.menu_common, menuBuilder);

                    for( MenuItem item: menuBuilder.getVisibleItems() ) {
                        int itemId = item.getItemId();

                        if( itemId == R.id.menu_edit_item ) {
                            item.setVisible(isCurrentPOIEditable());
                        } else if( itemId == R.id.menu_remove_item ) {
                            item.setVisible(false);
                        } else if( itemId == R.id.menu_copy_item ) {
                            item.setVisible(! StringUtils.isNullOrBlank(mPOI.getDescription()));
                        } else if( itemId == R.id.menu_report_item ) {
                            item.setVisible(! StringUtils.isNullOrBlank(mPOI.getDescription()));
                        }
                    }

                    MenuPopupHelper menuPopupHelper = new MenuPopupHelper(getContext(), menuBuilder, view);

                    menuPopupHelper.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                            int itemId = item.getItemId();

                            if (itemId == R.id.menu_edit_item) {

                                editDescription();

                            } else if (itemId == R.id.menu_copy_item) {
                                ClipboardUtils.copy(mPOI.getDescription(), getContext());
                            } else if( itemId == R.id.menu_report_item ) {
                                ReportViolationHelper.reportPOI(mPOI, getContext());
                            }

                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {

                        }
                    });

                    menuPopupHelper.show();
                }
            });
        }

        private MessageUtils.onDialogFinished getSyncDialogForPhotoEventHandler() {
            return new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String sender) {
                    mPOI = POIDbHelper.get(getContext()).getActivePOIById(mPOI.getUUID());
                    if( Utils.isNull(mPOI) )
                        return;

                    setCurrentPOIUUID(mPOI.getUUID());

                    POIDbHelper.get(getContext()).update(mPOI);

                    getAvailableActivity( new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            final Sync sync = new Sync(activity, new OnTaskFinished() {
                                @Override
                                public void onTaskCompleted(UploadTrackPhotoSupport session) {
                                    reloadListHolder();

                                    mScrollToPOIUUID = getCurrentPOIUUID();
                                    // ensure again that scrolling position is correct
                                    posListHolderToCurrentPOI();
                                }

                                @Override
                                public void onTaskFailed(String errorMessage) {
                                }

                                @Override
                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {

                                }

                                @Override
                                public void onTaskGetLikesCompleted(List<TrackLike> likes) {

                                }

                                @Override
                                public void onTaskGetCommentsCompleted(List<TrackComment> comments) {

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
         * Records the row's POI as current when the handler is created, not when OK is pressed. On
         * OK, a Sync runs against the available activity.
         */
        private MessageUtils.onDialogFinished getSyncDialogEventHandler() {
            if( ! Utils.isNull(mPOI) )
                setCurrentPOIUUID(mPOI.getUUID());

            return new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String sender) {
                    getAvailableActivity( new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            final Sync sync = new Sync(activity, new OnTaskFinished() {

                                @Override
                                public void onTaskCompleted(UploadTrackPhotoSupport session) {
                                    // reloadListHolder scrolls the list to the top, so the current
                                    // POI is set as the scroll target again and the list is
                                    // repositioned on it.
                                    reloadListHolder();

                                    mScrollToPOIUUID = getCurrentPOIUUID();
                                    // ensure again that scrolling position is correct
                                    posListHolderToCurrentPOI();
                                }

                                @Override
                                public void onTaskFailed(String errorMessage) {
                                }

                                @Override
                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {

                                }

                                @Override
                                public void onTaskGetLikesCompleted(List<TrackLike> likes) {

                                }

                                @Override
                                public void onTaskGetCommentsCompleted(List<TrackComment> comments) {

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
         * Loads the stored copy of the POI, saves it, and loads it again. The fresh copy replaces
         * the row in the adapter so its sync icon is redrawn. A dialog then offers to start the
         * upload.
         */
        private void markToUpload() {
            if( Utils.isNull(mPOI) )
                return;

            // prepare POI for saving
            mPOI = POIDbHelper.get(getContext()).getActivePOIById(mPOI.getUUID());

            POIDbHelper.get(getContext()).update(mPOI);

            mPOI = POIDbHelper.get(getContext()).getActivePOIById(mPOI.getUUID());

            // need this to display "not synced" picture icon
            mAdapter.updateAt(mAdapter.getAdapterPositionByPOIUUID(mPOI.getUUID()), mPOI);

            // ask to upload to cloud
            MessageUtils.showMessageBox(R.string.mark_for_upload_title, R.string.mark_for_upload_message, R.string.mark_for_upload_ok, R.string.mark_for_upload_cancel, getContext(), getSyncDialogEventHandler());
        }

        /**
         * Shows the access-type menu anchored under the access button, offset 33 dp. The chosen
         * integer is mapped through AccessTypes.fromInteger and saved on the POI loaded again by
         * mCurrentPOIUUID. When setAsDefault is true, it also becomes the default track access
         * type. The list is then reloaded.
         */
        private void changeAccessType() {
            if( Utils.isNull(mPOI) )
                return;

            setCurrentPOIUUID(mPOI.getUUID());

            getAvailableActivity(activity -> {
                MenuHelperUI.showChangeAccessTypeMenu(activity, access_button, false, false, DpToPxAndPxToDpUtils.convertDpToPixel(33), DpToPxAndPxToDpUtils.convertDpToPixel(0), (onlyBtnView, accessTypeValue, setAsDefault) -> {
                    POI poi = POIDbHelper.get(getContext()).getActivePOIById(getCurrentPOIUUID());

                    AccessTypes accessTypeValue2 = AccessTypes.fromInteger(accessTypeValue);
                    poi.setAccessType(accessTypeValue2);

                    POIDbHelper.get(getContext()).update(poi);

                    if (setAsDefault)
                        Settings.get(getContext()).setTrackAccessTypeDefault(accessTypeValue2);

                    reloadListHolder();
                });
            });
        }

        /**
         * Asks for confirmation and shows the description and timestamp. On OK, the POI is deleted
         * from the database and the row is removed at this holder's adapter position as of that
         * moment. The count is then refreshed and an OK result is set on the host.
         */
        private void removePOI() {
            if( Utils.isNull(getContext()) )
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.remove_poi_confirm_title);
            builder.setMessage(getResources().getString(R.string.remove_poi_confirm_message) + "\n\n" + mPOI.getDescription()
                    + "\n" + mPOI.getTimeStampFormatted());

            builder.setPositiveButton(R.string.remove_confirm_button_ok, (dialog, which) -> {
                POIDbHelper.get(getContext()).delete(mPOI);
                mPOIListAdapter.removeAt(getAdapterPosition());

                updateTotalsUI();

                setActivityResultOK();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            AlertDialog dialog = builder.create();

            dialog.show();
        }

        /**
         * Opens the info screen of the POI's owner by UUID. Does nothing while no POI is bound.
         */
        private void showUserInfo() {
            if( Utils.isNull(mPOI) )
                return;

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.startActivity(UserInfoActivity.newIntent(mPOI.getUserUUID(), getContext()));
                }
            });
        }

        /**
         * Refreshes every view of the row from mPOI on the UI thread. The owner is looked up
         * locally; when the owner is unknown, the name stays empty. The sync flag is hidden when
         * nobody is signed in. Otherwise it follows editability and shows the exclamation icon
         * when the sync state equals NOT_SYNC. The context menu is re-wired and the thumbnails are
         * rebuilt.
         */
        private void updateItemUI() {
            if( Utils.isNull(getContext()) )
                return;

            getAvailableActivity( activity -> {
                activity.runOnUiThread(() -> {
                    if( Utils.isNull(mPOI) )
                        return;

                    final User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                    updateContextMenu();
                    UIUtils.setText(username_text_view, StringUtils.EMPTY_STRING);
                    UIUtils.setVisibility(access_button, isCurrentPOIEditable() && ! Utils.isNull(mPOI));
                    UUID userUUID = mPOI.getUserUUID();
                    User user = Utils.isNull(userUUID) ? null : UserDbHelper.get(getContext()).getUserById(userUUID);
                    UIUtils.setImageBitmap(avatar_image_view, UserAvatarHelper.getAvatarImage(user, getContext()));
                    if( ! Utils.isNull(user) ) {
                        UIUtils.setText(username_text_view, StringUtils.coalesce(user.getFullName(), user.getName()));
                    }
                    UIUtils.setText(create_date_text_view, mPOI.getCreateTimeFormatted());

                    if( ! Utils.isNull(currentUser) ) {
                        UIUtils.setVisibility(sync_flag_image_view, isCurrentPOIEditable());
                        UIUtils.setImageResource(sync_flag_image_view, mPOI.getSync().equals(DbSchema.NOT_SYNC) ? R.mipmap.ic_exclamation : R.mipmap.ic_connect_black);
                    }
                    else {
                        UIUtils.setVisibility(sync_flag_image_view, false);
                    }

                    UIUtils.setText(description_text_view, mPOI.getDescription());
                    updateAttachmentsUI();
                    UIUtils.setImageResource(access_button, TrackHelperUI.getTrackAccessTypeImage(mPOI.getAccessType()));
                    UIUtils.setVisibility(access_button, isCurrentPOIEditable());
                });
            } );
        }

        /**
         * Called by the adapter for each position. A null POI clears mPOI and returns, so the
         * views keep their previous content and the adapter reference is not updated.
         */
        public void bindPOI(POI poi, POIListAdapter listAdapter) {
            mPOI = poi;

            if( Utils.isNull(mPOI) )
                return;

            mPOIListAdapter = listAdapter;
            updateItemUI();
        }
    }

    /**
     * Keeps two lists. mPOIsSource is the full list from the last setPOIs, and mPOIs is what is
     * shown, either that same list or a filtered copy. Filtering never changes the source, so an
     * empty query restores the full list.
     */
    private class POIListAdapter extends RecyclerView.Adapter<POIListHolder> implements Filterable {

        private List<POI> mPOIs;
        private List<POI> mPOIsSource;

        public List<POI> getPOIs() {
            return mPOIs;
        }

        public List<POI> getPOIsSource() {
            return mPOIsSource;
        }

        public POIListAdapter() {
        }

        public POIListAdapter(List<POI> mPOIs) {
            this.mPOIs = mPOIs;
            this.mPOIsSource = mPOIs;
        }

        @Override
        public POIListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_item_poi, parent, false);

            return new POIListHolder(view);
        }

        @Override
        public void onBindViewHolder(POIListHolder holder, int position) {
            holder.bindPOI(mPOIs.get(position), this);
        }

        @Override
        public int getItemCount() {
            // Zero until setPOIs has supplied a list.
            if( Utils.isNull(mPOIs) )
                return 0;

            return mPOIs.size();
        }

        /**
         * Builds a new Filter on each call, snapshotting the source at that moment. Filtering runs
         * off the UI thread over a copy of the source, keeping POIs whose description contains the
         * query case-insensitively. POIs without a description are skipped. For example, the query
         * Lake keeps Big lake view. An empty query yields the source list itself.
         */
        @Override
        public Filter getFilter() {
            final List<POI> source = mPOIsSource;
            final List<POI> sourceCopy = Utils.isNull(mPOIsSource) ? new ArrayList<>() : new ArrayList<>(mPOIsSource);
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {

                    String charString = charSequence.toString();

                    FilterResults filterResults = new FilterResults();
                    if (charString.isEmpty()) {

                        filterResults.values = source;

                    } else {

                        List<POI> filteredList = new ArrayList<>();

                        for (POI POI : sourceCopy) {

                            if (!Utils.isNull(POI.getDescription()) && POI.getDescription().toLowerCase().contains(charString.toLowerCase())) {

                                filteredList.add(POI);
                            }
                        }

                        filterResults.values = filteredList;
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread and replaces the shown list. The count label then
                    // reflects the filtered size.
                    mPOIs = (List<POI>) filterResults.values;
                    notifyDataSetChanged();

                    updateTotalsUI();
                }
            };
        }

        /**
         * Both fields point at the same list. While no filter is active, removeAt therefore also
         * shrinks the source.
         */
        public void setPOIs(List<POI> POIs) {
            mPOIs = POIs;
            mPOIsSource = POIs;
        }

        /**
         * Positions outside the list are ignored. After a removal, every row from that position on
         * is rebound; for example, removing position 2 of 5 notifies a removal at 2 and a change
         * starting at 2 covering 4 items.
         */
        public void removeAt(int position) {
            if( Utils.isNull(mPOIs) )
                return;

            if( position < 0 || position >= mPOIs.size() )
                return;

            mPOIs.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mPOIs.size());
        }

        /**
         * -1 means not found. Otherwise the POI at that index is replaced and that single row is
         * rebound.
         */
        public void updateAt(int adapterPOIPosition, POI poi) {
            if( adapterPOIPosition == -1 )  // position is not found
                return;

            mPOIs.set(adapterPOIPosition, poi);

            notifyItemRangeChanged(adapterPOIPosition, 1);
        }

        /**
         * Returns the index of the POI with this UUID. It returns 0 when the list or UUID is null
         * or no POI matches, so callers land on the first row in those cases.
         */
        public int getAdapterPositionByPOIUUID(UUID poiUUID) {
            if( Utils.isNull(mPOIs) || Utils.isNull(poiUUID) )
                return 0;

            POI poi = POI.findPOI(mPOIs, poiUUID);
            if( Utils.isNull(poi) )
                return 0;

            return mPOIs.indexOf(poi);
        }

    }

    /**
     * Shows the number of rows currently displayed, which is the filtered count when a search is
     * active, not the source size.
     */
    private void updateTotalsUI() {
        getAvailableActivity( activity -> {
            activity.runOnUiThread(() -> {
                UIUtils.setText(count_text_view, String.valueOf(ListUtils.size(mAdapter.getPOIs())));
            });
        } );
    }

    /**
     * Reloads without starting a download when CUSTOM_POI finds nothing locally.
     */
    private void reloadListHolder() {
        reloadListHolder(false);
    }

    /**
     * Rebuilds the list from the local database for the current mode on the UI thread. In
     * CUSTOM_POI mode, a missing POI gives an empty list. When refreshWhenNoItems is true, it also
     * starts a download, and that download's completion calls back here with false, so the
     * download is not repeated. Nothing happens while mMode is null.
     */
    private void reloadListHolder(final boolean refreshWhenNoItems) {
        if( Utils.isNull(mMode) )
            return;

        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                List<POI> POIList = null;

                switch (mMode) {

                    case MY_POIS: {

                        POIList = POIDbHelper.get(getContext()).getMyPOIs();

                        break;
                    }
                    case FRIEND_POIS: {

                        POIList = POIDbHelper.get(getContext()).getFriendPOIs();

                        break;
                    }
                    case CUSTOM_POI: {
                        POIList = new ArrayList<>();

                        POI custompoi = POIDbHelper.get(getContext()).getActivePOIById(mFilterPOIUUID);
                        if( Utils.isNull(custompoi) ) {
                            if( refreshWhenNoItems )
                                startRefreshing();
                        }
                        else
                            POIList = ListUtils.createSingeObjectList(custompoi);

                        break;
                    }
                }

                // setPOIs resets both lists, so an active query has to be applied again. Without a
                // query, the adapter is simply told that everything changed.
                mAdapter.setPOIs(POIList);

                if( Utils.isNull(mSearchView) || Utils.isNull(mSearchView.getQuery()) || StringUtils.isNullOrBlank(mSearchView.getQuery().toString()) )
                    mAdapter.notifyDataSetChanged();
                else
                    mAdapter.getFilter().filter(mSearchView.getQuery());

                // Every reload returns the list to the top. Callers that need another position
                // call posListHolderToCurrentPOI afterwards.
                recycler_view.smoothScrollToPosition(0);

                updateTotalsUI();
            });
        });
    }

    /**
     * The index is looked up now, but the scroll is posted to the list. An offset of 1 places the
     * row one pixel below the list's top edge. A UUID that is not in the list maps to index 0.
     */
    private void posListHolderToCurrentPOI() {
        if( Utils.isNull(mScrollToPOIUUID) )    // nothing to scroll to
            return;

        final int adapterPOIPosition = mAdapter.getAdapterPositionByPOIUUID(mScrollToPOIUUID);
        recycler_view.post( () -> {
            if( Utils.isNull(recycler_view.getLayoutManager()) )     // avoid failing inside scrollToPositionWithOffset()
                return;

            ((LinearLayoutManager)recycler_view.getLayoutManager()).scrollToPositionWithOffset(adapterPOIPosition, 1);
        });


    }

    /**
     * Handle onSaveInstanceState event
     *
     * @param outState Bundle to store state to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current POI and pending photo name. onCreate restores them so a late result
        // can still be applied.
        outState.putSerializable(EXTRA_CURRENT_POI_UUID, getCurrentPOIUUID());
        outState.putString(EXTRA_CURRENT_PHOTO_FILE, getCurrentPhotoFileName());

        super.onSaveInstanceState(outState);
    }

    /**
     * When several camera apps are allowed or no default app is set, the camera app is chosen in a
     * dialog first. Otherwise capture starts with the default app's package.
     */
    private void onPhotoButton() {
        if( Settings.get(getContext()).isMultiPhotoApps() || StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoDefaultApp()) ) {
            startSelectingPhotoApp();
        }
        else {
            startTakePhoto(Settings.get(getContext()).getPhotoDefaultApp());
        }
    }

    private void startSelectingPhotoApp() {
        getAvailableActivity( activity -> {
            SelectCameraAppDialogFragment dialogFragment = new SelectCameraAppDialogFragment(true);
            // The dialog's result comes back to this fragment as REQUEST_DIALOG_PHOTO_DEFAULT_APP
            // with the chosen camera package.
            dialogFragment.setTargetFragment(mThisForCallback, RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP);
            dialogFragment.show(activity.getSupportFragmentManager(),  "CAMERA_APP_PACKAGE_NAME");
        });
    }

    /**
     * Once the capture intent has started, the file name is stored so the REQUEST_PHOTO result can
     * find the file. It is stored in the field and in the arguments; a Bundle is created first if
     * there are no arguments.
     */
    private void startTakePhoto(String photoApp) {
        getAvailableActivity(activity -> {
            takePhoto(activity, BitmapUtils.BitmapSourceTypes.PICTURES_DIRECTORY, ".valnovex.phototracker.provider", photoApp, new OnTakingPhoto() {
                @Override
                public void onStartingTakePhoto(String photoFileName) {
                    setCurrentPhotoFileName(photoFileName);

                    if( Utils.isNull(getArguments()) )
                        setArguments(new Bundle());

                    getArguments().putString(EXTRA_CURRENT_PHOTO_FILE, photoFileName);
                }
            });
        });
    }

    /**
     * Requires a context and storage permission. It creates a new file name, resolves it in the
     * given source directory, and shares it through the file provider whose authority is the
     * package name plus the suffix; for example, package p gives authority
     * p.valnovex.phototracker.provider. The intent is restricted to photoApp, and the callback
     * runs only after the activity has started. If no file is obtained, nothing starts. Any
     * exception, such as the app being missing, falls back to the app chooser.
     */
    private void takePhoto(Activity activity, BitmapUtils.BitmapSourceTypes bitmapSource, String authoritySuffix, String photoApp, OnTakingPhoto onTakingPhoto ) {
        if (Utils.isNull(getContext()))
            return;

        if( ! PermissionsHelper.checkStoragePermissions(activity) )
            return;

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String PhotoFileName = Track.getNewPhotoFileName();

            File photoFile = BitmapUtils.getFile(PhotoFileName, bitmapSource, activity);

            if (!Utils.isNull(photoFile)) {
                Uri photoUri = GenericFileProvider.getUriForFile(activity, activity.getPackageName() + authoritySuffix, photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // restrict this intent to a specific application
                intent.setPackage(photoApp);
                activity.startActivityForResult(intent, RequestCodes.REQUEST_PHOTO);

                if( ! Utils.isNull(onTakingPhoto) )
                    onTakingPhoto.onStartingTakePhoto(PhotoFileName);
            }
        } catch (Exception e) {
            Log.e(TAG, "takePhoto: " + e.getMessage() + '\n' + Debug.getStackTrace(e));

            startSelectingPhotoApp();
        }
    }

    private void attachPhotos() {
        getAvailableActivity( activity -> {
            // Allows picking several images. The result arrives as REQUEST_ATTACH_PHOTO.
            AttachmentsHelper.browseImageFiles((Activity)activity, RequestCodes.REQUEST_ATTACH_PHOTO, true);
        } );
    }

    /**
     * Only the licensed pro version may edit the placement; otherwise a dialog about it is shown.
     * The editor receives mCurrentPOIUUID, which the row menu set just before calling this.
     */
    private void editPOIPoint() {
        if( ! ProtectUtils.isProLegalVersion(getContext()) ) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.startActivityForResult(POIEditPointMapActivity.newIntent(getContext(), mCurrentPOIUUID), RequestCodes.REQUEST_CODE_EDIT_POI_POINT);
            }
        });

    }

    /**
     * Registers login callbacks with the shared VKRunAuth object against the available activity.
     * On success, the token is stored and the title and base UI are refreshed. On failure, an
     * empty token is stored.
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
