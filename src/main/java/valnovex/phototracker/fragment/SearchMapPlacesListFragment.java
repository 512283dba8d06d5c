/*
 * Searches places by a typed query and lists the results, then hands the chosen place back to the
 * host activity as Intent extras. A search starts from the toolbar SearchView's keyboard action or
 * from a swipe refresh and goes through the adapter's Filter. performFiltering saves the text in
 * Settings and returns an empty list. publishResults shows that empty list and calls startSearch,
 * whose asynchronous task fills the adapter and also stores the results in Settings as a buffer.
 * When the options menu is created, the saved query and buffered results are restored, so a
 * reopened screen shows the last search without querying again. Each row can centre the map on its
 * place, build a route to it, share it, or save it as a POI.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.nominatim.OnSearchMapPlacesTaskCompleted;
import valnovex.phototracker.nominatim.SearchMapPlacesTask;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.utils.AsyncBitmapLoaderUrlAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class SearchMapPlacesListFragment extends BaseFragment {

    /**
     * Log tag used when wiring the options menu fails.
     */
    private static final String TAG = "SearchPlacesList";

    // SearchMapPlacesListFragment returns the selected place to the calling activity only via
    // Intent extras.
    public static final String EXTRA_POS_TRACK_LOCATION = "EXTRA_POS_TRACK_LOCATION";
    // TrackLocation of place to routing to
    public static final String EXTRA_ROUTE_TO_TRACK_LOCATION = "EXTRA_ROUTE_TO_TRACK_LOCATION";

    /**
     * Argument key. newInstance writes the search string under it and onCreate reads it back into
     * mSearchString.
     */
    public static final String EXTRA_SEARCH_STRING = "EXTRA_SEARCH_STRING";

    private Toolbar top_toolbar;
    private TextView title_text_view;
    private SwipeRefreshLayout swipe_refresh_layout;
    private RecyclerView recycler_view;
    private ViewGroup no_connection_frame;
    private ViewGroup bottom_totals_frame;
    private TextView count_text_view;
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu exists. Every use outside
     * the menu code must guard against null, as closeSearchView does.
     */
    private SearchView mSearchView;
    private ViewGroup container_frame;

    private ViewGroup nominatim_banner_frame;
    private TextView nominatim_banner_message_text_view;
    private ImageButton nominatim_banner_close_button;

    /**
     * Created only once and reused when the view is rebuilt, so the current result list outlives
     * onDestroyView. It holds the list that the row count, the totals text and the connectivity
     * check all read.
     */
    private SearchMapPlacesListAdapter mAdapter;

    private String mSearchString;

    private SearchMapPlacesListFragment mThisForCallback = this;

    /**
     * The search that is currently running, if any. startSearch cancels it before starting
     * another, and the completion callback clears it.
     */
    private SearchMapPlacesTask mSearchMapPlacesTask;

    /**
     * Collapses an expanded SearchView when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        closeSearchView();
    }

    /**
     * Does nothing when the menu was never created, or when the search view is already iconified.
     */
    private void closeSearchView(){
        if( Utils.isNull(mSearchView) ) return;
        if( !mSearchView.isIconified() ) {
            mSearchView.setIconified(true);
        }
    }

    public static SearchMapPlacesListFragment newInstance(String searchString) {
        Bundle args = new Bundle();
        SearchMapPlacesListFragment fragment = new SearchMapPlacesListFragment();
        args.putSerializable(EXTRA_SEARCH_STRING, searchString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mSearchString stays null.
        if( Utils.isNull(getArguments()) ) return;
        mSearchString = (String) getArguments().getString(EXTRA_SEARCH_STRING);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs, because all search input handling is set up
        // there.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_search_map_places_list, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        top_toolbar = (Toolbar) view.findViewById(R.id.top_toolbar);
        title_text_view = (TextView) view.findViewById(R.id.title_text_view);

        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this::onSwipeRefreshing);
        recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);

        getAvailableActivity(activity->{
            recycler_view.setLayoutManager(new LinearLayoutManager(activity));
        });

        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        no_connection_frame = (ViewGroup) view.findViewById(R.id.no_connection_frame);

        bottom_totals_frame = (ViewGroup) view.findViewById(R.id.bottom_totals_frame);
        count_text_view = (TextView) view.findViewById(R.id.count_text_view);


        nominatim_banner_frame = (ViewGroup) view.findViewById(R.id.nominatim_banner_frame);
        // The banner's visibility comes from a persisted flag. The close button sets that flag, so
        // the banner stays hidden the next time this screen opens, not just for this view.
        UIUtils.setVisibility(nominatim_banner_frame, !Settings.get(getContext()).isNominatimBannerHidden());
        nominatim_banner_message_text_view = (TextView) view.findViewById(R.id.nominatim_banner_message_text_view);
        // Makes links inside the banner text clickable.
        nominatim_banner_message_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        nominatim_banner_close_button = view.findViewById(R.id.nominatim_banner_close_button);
        UIUtils.setOnClickListener(nominatim_banner_close_button, new View.OnClickListener() {
            @Override
            public void onClick(View nominatim_banner_close_button) {
                Settings.get(getContext()).setNominatimBannerHidden(true);
                UIUtils.setVisibility(nominatim_banner_frame, false);
            }
        });


        // Keeps the existing adapter, with its results, when the fragment's view is recreated from
        // the back stack.
        if( Utils.isNull(mAdapter) ) {
            mAdapter = new SearchMapPlacesListAdapter();
        }
        recycler_view.setAdapter(mAdapter);

        container_frame = view.findViewById(R.id.container_frame);

        // Runs last because updateUI touches recycler_view, no_connection_frame and
        // count_text_view, which must already be looked up.
        updateUI();

        return view;
    }

    /**
     * Re-runs the last saved query. With no saved query there is nothing to search, so the spinner
     * is stopped at once. When offline, the connectivity helper is called and the spinner is
     * stopped. Otherwise the filter ends in startSearch, which keeps the spinner on until the task
     * reports back.
     */
    private void onSwipeRefreshing(){

        if( StringUtils.isNullOrBlank( Settings.get(getContext()).getSearchMapPlacesFilterText() ) ) {
            setRefreshingOnUiThread(swipe_refresh_layout, false);
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            public void onActivityEnabled(FragmentActivity activity) {
                if (!ConnectivityStatus.isConnectedWithMessage(activity)) {
                    setRefreshingOnUiThread(swipe_refresh_layout, false);
                    return;
                }
                mAdapter.getFilter().filter(Settings.get(getContext()).getSearchMapPlacesFilterText());
            }
        });
        // Runs on every path so that the no-connection frame reflects the current state even when
        // no search starts.
        updateUIByConnectivityState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu cannot be built without both the menu and the inflater.
        if( Utils.isNullVarArgs(menu, inflater) ) return;
        inflater.inflate(R.menu.menu_filter, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        // Configure the search info and add any event listeners...

        try {
            // Returns early, before any listener is attached, when the fragment has no context or
            // is not added.
            if (Utils.isNull(getContext()) || !isAdded()) return;
            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

            // Links the SearchView to the host activity's searchable configuration.
            getAvailableActivity(activity->{
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            });

            // Both callbacks return false, which leaves query handling to the SearchView itself.
            // The actual search is started by the editor action listener below.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            // Event handling on "ENTER" pressed
            EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
            // Starts a search only on the search, done or go keyboard actions. Submitting blank
            // text leaves search mode instead of searching.
            if (!Utils.isNull(searchEditText)) {
                searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_GO) {
                            if( StringUtils.isNullOrBlank(v.getText().toString()) ){
                                exitSearchView();
                            }else{
                                // The text is saved before filtering, so a swipe refresh or a
                                // later reopening uses the same query.
                                Settings.get(getContext()).setSearchMapPlacesFilterText(v.getText().toString());
                                mAdapter.getFilter().filter(v.getText().toString());
                            }
                        }
                        // Returning false lets the default editor action handling go ahead as
                        // well.
                        return false;
                    }
                });
            }

            // The clear button empties the query, the saved filter text and the displayed list in
            // place, then refreshes and collapses. The results buffer in Settings is left as it
            // is, but the restore code below only reads it when the saved text is non-blank.
            ImageView closeBtn = (ImageView)mSearchView.findViewById(R.id.search_close_btn);
            closeBtn.setOnClickListener(view->{
                mSearchView.setQuery("", false);
                Settings.get(getContext()).setSearchMapPlacesFilterText(StringUtils.EMPTY_STRING);
                ListUtils.clear(mAdapter.getMapPlaceInfos());
                updateUI();
                mSearchView.onActionViewCollapsed();
            });

            // Posted so that it runs after the toolbar is laid out. Before layout, getWidth would
            // still be 0 and the search view would get no usable maximum width.
            top_toolbar.post(new Runnable() {
                @Override
                public void run() {
                    mSearchView.setMaxWidth(top_toolbar.getWidth());
                    mSearchView.setIconifiedByDefault(true);

                    String filterText = Settings.get(getContext()).getSearchMapPlacesFilterText();
                    // When a query was saved, it is put back without submitting and the view is
                    // shown expanded. Buffered results are displayed directly, and only an empty
                    // buffer triggers a new search.
                    if( !StringUtils.isNullOrBlank(filterText) ) {
                        mSearchView.setQuery(filterText, false);
                        mSearchView.setIconifiedByDefault(false);
                        List<MapPlaceInfo> mapPlaceInfos = Settings.get(getContext()).getSearchMapResultsBuffer();
                        if( !ListUtils.isEmpty(mapPlaceInfos) ) {
                            mAdapter.setMapPlaceInfos(mapPlaceInfos);
                            updateUI();
                        }else {
                            mAdapter.getFilter().filter(Settings.get(getContext()).getSearchMapPlacesFilterText());
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Failures are logged and swallowed, so the menu may be only partly wired, for example
            // with the search view set but with no listeners.
            Log.e(TAG, "onCreateOptionsMenu: "+e.getMessage()+"\n"+ Debug.getStackTrace(e));
        }

    }


    /**
     * Unlike the clear button, this clears only the saved text and leaves the adapter's list and
     * the results buffer untouched.
     */
    private void exitSearchView() {
        Settings.get(getContext()).setSearchMapPlacesFilterText(StringUtils.EMPTY_STRING);
        updateUI();
        mSearchView.onActionViewCollapsed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nItemId = item.getItemId();
        // Consumes clicks on the search item, because the SearchView handles its own expansion.
        if (nItemId == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Refreshes the list/offline visibility, redraws the rows and updates the result count, in
     * that order.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        updateUIByConnectivityState();
        mAdapter.notifyDataSetChanged();
        updateTotalsUI();
    }

    /**
     * Treats the screen as usable when there is a connection or when results are already loaded.
     * For example, offline with 3 results the list stays visible, while offline with none the
     * no-connection frame is shown.
     */
    private void updateUIByConnectivityState(){
        boolean bIsOnline = ConnectivityStatus.isConnected(getContext()) ||
                (!Utils.isNull(mAdapter) && !ListUtils.isEmpty(mAdapter.getMapPlaceInfos()));
        UIUtils.setVisibility(recycler_view, bIsOnline);
        UIUtils.setVisibility(no_connection_frame, !bIsOnline);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped before they reach the base class.
        if( resultCode!= Activity.RESULT_OK) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posted to the UI thread because this also runs from updateUI when a search task completes.
     */
    private void updateTotalsUI() {
        getAvailableActivity(activity->{
            activity.runOnUiThread(() -> {
                UIUtils.setText(count_text_view, String.valueOf(ListUtils.size(mAdapter.getMapPlaceInfos())));
            });
        });
    }


    /**
     * Adds no state of its own: the query and the results survive through Settings instead.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * One result row. It shows the place name and icon, and its buttons and menu close the
     * fragment with the place as the result.
     */
    private class SearchMapPlacesListHolder extends RecyclerView.ViewHolder {

        /**
         * Icon size in dp, converted to pixels when the icon is loaded.
         */
        private static final int MAP_INFO_OBJECT_TYPE_PHOTO_SIZE = 40;
        private MapPlaceInfo mMapPlaceInfo;
        private SearchMapPlacesListAdapter mSearchMapPlacesListAdapter;

        private ViewGroup root_frame;
        private ImageView title_image_view;
        private ViewGroup loading_photo_frame;
        private TextView description_text_view;
        private ImageButton map_button;
        private ImageButton route_to_button;
        private ImageButton menu_button;


        /**
         * Tapping the row or the map button both centre the map on the place. The route button is
         * hidden, so routing is offered through the row's menu.
         */
        public SearchMapPlacesListHolder(View view) {
            super(view);

            root_frame = (ViewGroup) view.findViewById(R.id.root_frame);
            title_image_view = (ImageView) view.findViewById(R.id.title_image_view);
            loading_photo_frame = (ViewGroup) view.findViewById(R.id.loading_photo_frame);
            description_text_view = (TextView) view.findViewById(R.id.description_text_view);

            map_button = (ImageButton) view.findViewById(R.id.map_button);
            View.OnClickListener posOnClickListener = clickedView -> {
                posToMapAndClose();
            };
            UIUtils.setOnClickListener(map_button, posOnClickListener);
            UIUtils.setOnClickListener(root_frame, posOnClickListener);

            route_to_button = (ImageButton) view.findViewById(R.id.route_to_button);
            UIUtils.setVisibility(route_to_button, false);
            UIUtils.setOnClickListener(route_to_button, clickedView -> {
                buildRouteAndClose();
            });

            menu_button = (ImageButton) view.findViewById(R.id.menu_button);

            updateContextMenu();
        }

        /**
         * Returns only the position extra. TrackLocation takes longitude first, then latitude.
         */
        private void posToMapAndClose() {
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_POS_TRACK_LOCATION, new TrackLocation(mMapPlaceInfo.getLon(), mMapPlaceInfo.getLat()));
            Intent intent = new Intent();
            intent.putExtras(bundle);
            SearchMapPlacesListFragment.this.setActivityResultOKAndClose(intent);
        }

        /**
         * Puts the same location under both keys. The caller tells a route request apart from a
         * plain positioning by whether EXTRA_ROUTE_TO_TRACK_LOCATION is present.
         */
        private void buildRouteAndClose() {
            Bundle bundle = new Bundle();
            TrackLocation trackLocation = new TrackLocation(mMapPlaceInfo.getLon(), mMapPlaceInfo.getLat());
            bundle.putSerializable(EXTRA_POS_TRACK_LOCATION, trackLocation);
            bundle.putSerializable(EXTRA_ROUTE_TO_TRACK_LOCATION, trackLocation);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            SearchMapPlacesListFragment.this.setActivityResultOKAndClose(intent);
        }

        /**
         * Runs from the constructor and again on every bind. The click handler reads mMapPlaceInfo
         * at click time, so it acts on whichever place is bound at that moment.
         */
        private void updateContextMenu() {
            if( Utils.isNull(menu_button) ) return;
            menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if( Utils.isNull(getContext()) ) return;
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_map_place_info_list, menuBuilder);
                    // Shows share, build route and add POI, and hides report.
                    for( MenuItem item: menuBuilder.getVisibleItems() ) {
                        int itemId = item.getItemId();
                        if( itemId ==R.id.menu_share_item || itemId == R.id.menu_build_route
                                || itemId == R.id.menu_add_poi ) {
                            UIUtils.setVisibility(item, true);
                        }else if( itemId ==R.id.menu_report_item ){
                            UIUtils.setVisibility(item, false);
                        }
                    }
                    // Anchors the popup to the clicked menu button and shows item icons.
                    MenuPopupHelper popup = new MenuPopupHelper(getContext(), menuBuilder, view);
                    popup.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {

                            final int itemId = menuItem.getItemId();
                            if (itemId == R.id.menu_share_item) {
                                TrackUtils.shareGeoLocation(mMapPlaceInfo.getLat(), mMapPlaceInfo.getLon(), getContext());
                            }else if (itemId == R.id.menu_build_route) {
                                buildRouteAndClose();
                            }else if (itemId == R.id.menu_add_poi) {
                                createPOIByMapPlaceInfoAndClose(mMapPlaceInfo);
                            } else if( itemId == R.id.menu_report_item ){
                                ReportViolationHelper.reportMapPlaceInfo(mMapPlaceInfo, getContext());
                            }

                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menuBuilder) {

                        }
                    });
                    popup.show();
                }
            });
        }

        /**
         * Saves the place as a POI, then centres the map on it and closes the fragment.
         */
        private void createPOIByMapPlaceInfoAndClose(MapPlaceInfo mapPlaceInfo) {
            createPOIByMapPlaceInfo(mapPlaceInfo);
            posToMapAndClose();
        }

        /**
         * Builds an active POI using the device's default time zone ID and the NOT_SYNC state. It
         * takes its coordinates and description from the place, and sets the owner UUID only when
         * a current user exists.
         */
        private void createPOIByMapPlaceInfo(MapPlaceInfo mapPlaceInfo) {
            if( Utils.isNull(mapPlaceInfo) ) return;
            POI poi = new POI();
            poi.setActive(1);
            poi.setTimeZone(TimeZone.getDefault().getID());
            poi.setSync(DbSchema.NOT_SYNC);
            poi.setLatitude(mapPlaceInfo.getLat());
            poi.setLongitude(mapPlaceInfo.getLon());
            User user = CurrentUser.get(getContext()).getCurrentUser();
            if( !Utils.isNull(user) ){
                poi.setUserUUID(user.getUUID());
            }
            poi.setDescription( mapPlaceInfo.getDisplay_name() );
            POIDbHelper.get(getContext()).insert(poi);
        }


        /**
         * The place is stored before the null check, so a null item clears the old reference. Only
         * the UI update is skipped in that case.
         */
        public void bindMapPlaceInfo(MapPlaceInfo mapPlaceInfo, SearchMapPlacesListAdapter searchMapPlacesListAdapter) {
            mMapPlaceInfo = mapPlaceInfo;
            if( Utils.isNull(mapPlaceInfo) ) return;
            mSearchMapPlacesListAdapter = searchMapPlacesListAdapter;

            updateItemUI();
        }

        /**
         * The name is always shown. The icon is fetched only when there is a connection, using its
         * URL, the 40 dp size in pixels and the loading frame.
         */
        private void updateItemUI() {
            if( Utils.isNull(getContext()) ) return;
            if( Utils.isNull(mMapPlaceInfo) ) return;

            updateContextMenu();

            UIUtils.setText(description_text_view, mMapPlaceInfo.getDisplay_name());

            UIUtils.setVisibility(loading_photo_frame, false);

            if (ConnectivityStatus.isConnected(getContext())) {

                AsyncBitmapLoaderUrlAndShowTask loadBitmapTask = new AsyncBitmapLoaderUrlAndShowTask(mMapPlaceInfo.getIcon(),
                        title_image_view,
                        DisplayMetricsUtils.convertDpToPixel(MAP_INFO_OBJECT_TYPE_PHOTO_SIZE), getContext(), loading_photo_frame, null);
                loadBitmapTask.executeAsync();
            }

        }

    }


    /**
     * Holds the displayed results and serves as the Filter that starts a search.
     */
    private class SearchMapPlacesListAdapter extends  RecyclerView.Adapter<SearchMapPlacesListHolder>
        implements Filterable {

        /**
         * Null until first set, so the row count must go through ListUtils.size rather than
         * calling size() directly.
         */
        private List<MapPlaceInfo> mMapPlaceInfos;

        public void setMapPlaceInfos(List<MapPlaceInfo> mapPlaceInfos) {
            mMapPlaceInfos = mapPlaceInfos;
        }

        public List<MapPlaceInfo> getMapPlaceInfos() {
            return mMapPlaceInfos;
        }

        public SearchMapPlacesListAdapter() {
        }

        @Override
        public SearchMapPlacesListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates each row without attaching it, because the RecyclerView attaches it itself.
            LayoutInflater inflater = LayoutInflater.from(SearchMapPlacesListFragment.this.getContext());
            View view = inflater.inflate(R.layout.list_item_map_place_info, parent, false);
            return new SearchMapPlacesListHolder(view);
        }

        @Override
        public void onBindViewHolder(SearchMapPlacesListHolder holder, int position) {
            MapPlaceInfo mapPlaceInfo = getMapPlaceInfos().get(position);
            holder.bindMapPlaceInfo(mapPlaceInfo, this);
        }


        @Override
        public int getItemCount() {
            return ListUtils.size(getMapPlaceInfos());
        }


        /**
         * Returns a new Filter on each call. Android's Filter runs performFiltering on a worker
         * thread and publishResults on the UI thread. No local filtering happens: blank text gives
         * null, and other text is saved and answered with a new empty list, which clears the
         * display until the search returns.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constrain) {
                    String searchText = constrain.toString();
                    if( StringUtils.isNullOrBlank(searchText) ) return null;
                    Settings.get(getContext()).setSearchMapPlacesFilterText(searchText);
                    FilterResults result = new FilterResults();
                    setMapPlaceInfos(new ArrayList<>());
                    result.values = getMapPlaceInfos();
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // For blank text the list is emptied, with no UI refresh and no search.
                    if( Utils.isNull(results) ) {
                        setMapPlaceInfos(new ArrayList<>());
                        return;
                    }
                    setMapPlaceInfos((List<MapPlaceInfo>) results.values);
                    updateUI();
                    // Runs after the empty list is drawn, so the old results disappear while the
                    // new search is running.
                    startSearch( constraint.toString() );
                }
            };
        }

        /**
         * Cancels any earlier search, turns the spinner on and starts a new task for the given
         * text.
         */
        private void startSearch(String searchString){
            if( !Utils.isNull(mSearchMapPlacesTask) ){
                mSearchMapPlacesTask.cancel(true);
                mSearchMapPlacesTask = null;
            }

            setRefreshingOnUiThread(swipe_refresh_layout, true);
            mSearchMapPlacesTask = new SearchMapPlacesTask(searchString, null, null, getContext(), new OnSearchMapPlacesTaskCompleted() {
                @Override
                public void onTaskCompleted(List<MapPlaceInfo> mapPlaceInfos) {
                    setMapPlaceInfos(mapPlaceInfos);
                    Settings.get(getContext()).setSearchMapResultsBuffer(getMapPlaceInfos());
                    updateUI();
                    mSearchMapPlacesTask = null;
                    setRefreshingOnUiThread(swipe_refresh_layout, false);
                }
                @Override
                public void onTaskCancelled(){
                    setRefreshingOnUiThread(swipe_refresh_layout, false);
                }
            });

            mSearchMapPlacesTask.executeAsync();
        }

    }

    SearchMapPlacesListFragment thisFragmentForCallback = this;

}
