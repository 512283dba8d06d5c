/*
 * Shows three pages of user lists (friends, friend requests, all users) in a tabbed pager, under a
 * toolbar with search, sort and refresh actions. The selected tab index comes from the fragment
 * arguments and is written back to them whenever the page changes, so later calls to selectTab and
 * updateUI restore the tab the user last chose. Search text and sort mode are kept in Settings,
 * and each action that changes them then refreshes the page that is currently shown. onCreate
 * reads the arguments before any views exist. The pager is built in onCreateView, and the menu and
 * search view are wired up later in onCreateOptionsMenu.
 */
package valnovex.phototracker.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.utils.ViewPagerBase;

public class UsersFragment extends BaseFragment {
    /**
     * These argument keys are read in onCreate, and the selected-tab key is written again by
     * saveSelectedTab.
     */
    private static final String EXTRA_NOTIFICATION_UUID = "UsersFragment.Notification.UUID";
    private static final String EXTRA_SELECT_TAB = "UsersFragment.SelectTab";
    /**
     * These tab indices are pager positions; getModeByPosition and getPageTitleRes switch on the
     * same values. TABS_COUNT sets the size of the adapter's fragment list, and that size is the
     * page count.
     */
    public static final int FRIENDS_TAB = 0;
    public static final int FRIEND_REQUESTS_TAB = 1;
    public static final int ALL_USERS_TAB = 2;
    public static final int TABS_COUNT = 3;

    private Toolbar top_toolbar;
    private TabLayout tab_layout;
    private ViewPagerBase view_pager;
    private TextView title_text_view;
    private SearchView mSearchView;

    private UUID mNotificationUUID;
    private ViewPagerAdapter mPagerAdapter;
    /**
     * Starts on the friends tab, and readSelectedTab falls back to it whenever the argument gives
     * null.
     */
    private Integer mSelectTab = FRIENDS_TAB;
    private MenuItem action_refresh;
    private MenuItem action_sort_mode;

    /**
     * Does nothing until onCreateOptionsMenu has created mSearchView. setIconified(false) expands
     * the search field.
     */
    public void openSearchView() {
        if (Utils.isNull(mSearchView)) {
            return;
        }
        mSearchView.setIconified(false);
    }

    /**
     * Both values are stored as Serializable. A null selectTab later falls back to FRIENDS_TAB.
     */
    public static UsersFragment newInstance(UUID notificationUUID, Integer selectTab) {
        UsersFragment fragment = new UsersFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUUID);
        args.putSerializable(EXTRA_SELECT_TAB, selectTab);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate, so the fields are already set when later
        // lifecycle steps run.
        readNotificationId();
        readSelectedTab();
        TrackUtils.updateFriendsCounterSetting(getContext());
        super.onCreate(savedInstanceState);
    }

    private void readNotificationId() {
        if (null == getArguments()) {
            return;
        }
        mNotificationUUID = (UUID)getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
    }

    /**
     * The argument value replaces the field when arguments exist. An absent key gives null, which
     * becomes FRIENDS_TAB. For example, arguments holding 2 select ALL_USERS_TAB. With no
     * arguments at all, the current value is kept.
     */
    private void readSelectedTab() {
        if (null != getArguments()) {
            mSelectTab = (Integer) getArguments().getSerializable(EXTRA_SELECT_TAB);
        }
        if (null == mSelectTab) {
            mSelectTab = FRIENDS_TAB;
        }
    }

    /**
     * Writes the chosen tab into the arguments bundle so that later calls to readSelectedTab
     * return it rather than the tab first passed to newInstance.
     */
    private void saveSelectedTab() {
        if (null != getArguments()) {
            getArguments().putSerializable(EXTRA_SELECT_TAB, mSelectTab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_users, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        top_toolbar = (Toolbar)v.findViewById(R.id.top_toolbar);
        // The back arrow finishes the host activity, but only when an activity is available.
        top_toolbar.setNavigationOnClickListener(new View.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(View v)
                                                     {
                                                         getAvailableActivity(new ActivityEnabledListener() {
                                                             @Override
                                                             public void onActivityEnabled(FragmentActivity activity) {
                                                                 if (!Utils.isNull(activity)) {
                                                                     activity.finish();
                                                                 }
                                                             }
                                                         });
                                                     }
                                                 });
        title_text_view = (TextView)v.findViewById(R.id.title_text_view);
        view_pager = (ViewPagerBase) v.findViewById(R.id.view_pager);
        tab_layout = (TabLayout) v.findViewById(R.id.tab_layout);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The child fragment manager makes the list pages nested fragments of this one.
                FragmentManager fmgr = getChildFragmentManager();
                mPagerAdapter = new ViewPagerAdapter(fmgr);
                view_pager.setAdapter(mPagerAdapter);
                // The limit equals the page count (3), so every page is kept alive while the user
                // swipes between them.
                view_pager.setOffscreenPageLimit(view_pager.getAdapter().getCount());
                view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    // onPageSelected sets this flag and onAfterPageSelected clears it. As a
                    // result, tab colours and loading run once per selection, when the scroll
                    // settles, instead of on every scroll frame.
                    private boolean mShouldUpdateUI = false;

                    private boolean isShouldUpdateUI() {
                        return mShouldUpdateUI;
                    }

                    private void setShouldUpdateUI(boolean shouldUpdateUI) {
                        mShouldUpdateUI = shouldUpdateUI;
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { // Case non-continuous scroll (for example using click tab)
                        // positionOffsetPixels is 0 when the pager rests exactly on position. That
                        // is the point at which a newly selected page is handled.
                        if (positionOffsetPixels == 0) {
                            onAfterPageSelected(position);
                        }
                    }

                    private void onAfterPageSelected(int position) {
                        if (isShouldUpdateUI()) {
                            updateTabColors(position);
                            setShouldUpdateUI(false);

                            // The null check covers a slot that getItem has not yet filled.
                            // loadData(false) is the call made when a page becomes selected.
                            UsersListFragment fragment = mPagerAdapter.getFragmentList().get(position);
                            if (!Utils.isNull(fragment)) {
                                fragment.loadData(false);
                            }
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (Utils.isNull(mPagerAdapter.getFragmentList())) {
                            return;
                        }
                        // Positions outside 0..getCount()-1 are ignored, so mSelectTab always
                        // stays a valid tab index.
                        if ((position < 0) || (position >= mPagerAdapter.getCount())) {
                            return;
                        }
                        // Saving here is what lets updateUI and selectTab later return to this
                        // tab.
                        mSelectTab = position;
                        saveSelectedTab();
                        setShouldUpdateUI(true);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                // This builds the tabs from the adapter's page titles. selectTab must come after
                // it so that the tab at mSelectTab exists.
                tab_layout.setupWithViewPager(view_pager);
                selectTab();
            }
        });

        return v;
    }

    /**
     * Gives the selected tab the selected border and every other tab the plain border, each tinted
     * with the default background colour. All tab labels take the title's default text colour.
     */
    private void updateTabColors(final int selectedTabPosition) {
        if (Utils.isNull(getContext())) {
            return;
        }
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The context is checked again because this runnable runs later, when the
                        // fragment may already be detached.
                        if (Utils.isNull(getContext())) {
                            return;
                        }
                        ColorStateList labelColor = title_text_view.getTextColors();
                        for (int tabIndex = 0; tabIndex < tab_layout.getTabCount(); tabIndex++) {
                            // This relies on the TabLayout's first child being the container that
                            // holds one view per tab, in tab order.
                            ViewGroup tabViewGroup = (ViewGroup) ((ViewGroup) tab_layout.getChildAt(0)).getChildAt(tabIndex);
                            Drawable border_tab = ContextCompat.getDrawable(getContext(), (tabIndex == selectedTabPosition) ? R.drawable.tab_selected_border : R.drawable.tab_border);
                            if (!Utils.isNull(border_tab)) {
                                border_tab.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.background_default), PorterDuff.Mode.MULTIPLY));
                                tabViewGroup.setBackground(border_tab);
                            }

                            final int tabChildsCount = tabViewGroup.getChildCount();
                            for (int tabChildIndex = 0; tabChildIndex < tabChildsCount; ++tabChildIndex) {
                                final View tabViewChild = tabViewGroup.getChildAt(tabChildIndex);
                                if (!Utils.isNull(tabViewChild) && (tabViewChild instanceof TextView)) {
                                    ((TextView) tabViewChild).setTextColor(labelColor.getDefaultColor());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Both callbacks return false, so SearchView keeps its default handling. The filter is applied
     * by the editor action listener further down.
     */
    private SearchView.OnQueryTextListener queryTextListener;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_users_list, menu);

        action_sort_mode = menu.findItem(R.id.action_sort_mode);
        // Sets the sort icon from the stored mode each time the menu is built. action_sort_mode
        // must be assigned before this call.
        updateActionSortModeUI();
        action_refresh = menu.findItem(R.id.action_refresh);

        final SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Links the search view to the searchable configuration of the host activity's
                // component.
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            }
        });
        queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding the search field hides the title to make room for it.
                setVisibilityTitleUI(View.GONE);
            }
        });

        final EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
        if (!Utils.isNull(searchEditText)) {
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Go, Done and Search all submit. Blank or whitespace text clears the filter
                    // and collapses the field. Returning false lets the editor's default handling
                    // for the action continue.
                    if (actionId == EditorInfo.IME_ACTION_GO ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (StringUtils.isNullOrBlank(v.getText().toString())) {
                            exitSearchView();
                        } else {
                            // The text is stored before the refresh because filter refreshes the
                            // current page without using its argument.
                            Settings.get(getContext()).setUsersFilterText(v.getText().toString());
                            mPagerAdapter.filter(v.getText().toString());
                        }
                    }
                    return false;
                }
            });
        }

        // The close button clears the stored filter and restores the title, rather than only
        // clearing the text.
        final ImageView imageViewClose = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSearchView();
            }
        });

        // Posted to the toolbar so that it runs after layout, when the view widths are no longer
        // zero.
        top_toolbar.post(new Runnable() {
            @Override
            public void run() {
                double maxWidthDouble;

                final int TOP_TOOLBAR_LEFT_OFFSET = 11;

                final int itemCount = 2;

                {
                    int titleLeft = title_text_view.getLeft();
                    // Room is reserved for two items, each the search view's width plus an 11 dp
                    // gap, after the title's left edge. Example: title left 150 px, search width
                    // 144 px, and 11 dp as 33 px give a sum of 150 + 177 * 2 = 504.
                    int calculatedWidthSum = titleLeft + (mSearchView.getWidth() + DpToPxAndPxToDpUtils.convertDpToPixel(TOP_TOOLBAR_LEFT_OFFSET)) * itemCount;
                    double calculatedWidth = top_toolbar.getWidth() - calculatedWidthSum;

                    maxWidthDouble = calculatedWidth / top_toolbar.getWidth();
                }

                // Multiplying the ratio back by the toolbar width returns the free width.
                // Continuing the example, for a toolbar 1080 px wide, 576 / 1080 * 1080 gives a
                // maximum width of 576 px.
                int newMaxWidthPx = (int) (top_toolbar.getWidth() * maxWidthDouble);
                mSearchView.setMaxWidth(newMaxWidthPx);
                mSearchView.setIconifiedByDefault(true);
                // When a filter was saved earlier, the search field reopens expanded with that
                // text and the title stays hidden.
                if (!StringUtils.isNullOrBlank(Settings.get(getContext()).getUsersFilterText())) {
                    mSearchView.setQuery(Settings.get(getContext()).getUsersFilterText(), false);
                    mSearchView.setIconifiedByDefault(false);
                    setVisibilityTitleUI(View.GONE);
                }
            }
        });
    }

    /**
     * Clears the stored filter first, so the refresh started by updateUI runs without it. Then the
     * field collapses and the title is shown again.
     */
    private void exitSearchView() {
        Settings.get(getContext()).setUsersFilterText(StringUtils.EMPTY_STRING);
        updateUI();
        mSearchView.onActionViewCollapsed();
        setVisibilityTitleUI(View.VISIBLE);
    }

    private void setVisibilityTitleUI(int visibility) {
        if (!Utils.isNull(title_text_view)) {
            title_text_view.setVisibility(visibility);
        }
    }

    /**
     * Re-reads the saved tab from the arguments, selects it, and refreshes the page now shown.
     */
    @Override
    public void updateUI() {
        readSelectedTab();
        selectTab();
        forceCurrentRefresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The search item is handled by its action view, so the selection is consumed here.
            case R.id.action_search:
                return true;
            case R.id.action_sort_mode:
                // Moves to the next sort mode, then refreshes the current page.
                updateToNextSortMode();
                forceCurrentRefresh();
                return true;
            case R.id.action_refresh:
                if (!Utils.isNull(mSearchView)) {
                    // Whatever is in the field is stored, even if it was never submitted. A blank
                    // field stores an empty filter.
                    EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                    Settings.get(getContext()).setUsersFilterText(searchEditText.getText().toString());
                }
                forceCurrentRunSyncRefresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing before onCreateView has created the adapter. The same applies to
     * forceCurrentRunSyncRefresh below.
     */
    private void forceCurrentRefresh() {
        if (!Utils.isNull(mPagerAdapter)) {
            mPagerAdapter.forceCurrentRefresh();
        }
    }

    private void forceCurrentRunSyncRefresh() {
        if (!Utils.isNull(mPagerAdapter)) {
            mPagerAdapter.forceCurrentRunSyncRefresh();
        }
    }

    /**
     * Creates one UsersListFragment per tab, using the tab's mode and the notification UUID, and
     * records each one by position in mFragmentList.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<UsersListFragment> mFragmentList = ListUtils.createNullObjectList(TABS_COUNT);

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The slot is overwritten each time getItem runs for this position, so the list holds
            // the most recent instance created.
            UsersListFragment friendsFragment = UsersListFragment.newInstance(getModeByPosition(position), mNotificationUUID);
            mFragmentList.set(position, friendsFragment);
            return friendsFragment;
        }

        private UsersListFragment.Modes getModeByPosition(int position) {
            switch (position) {
                case FRIENDS_TAB:
                    return UsersListFragment.Modes.FRIENDS;
                case FRIEND_REQUESTS_TAB:
                    return UsersListFragment.Modes.FRIENDS_REQUESTS;
                case ALL_USERS_TAB:
                    return UsersListFragment.Modes.ALL_USERS;
                default:
                    // Positions other than the three tabs get no mode.
                    return null;
            }
        }

        @Override
        public int getCount() {
            // The list size is TABS_COUNT, so the pager always has 3 pages.
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(getPageTitleRes(position));
        }

        private int getPageTitleRes(int position) {
            switch (position) {
                case FRIENDS_TAB:
                    return R.string.friends_tab;
                case FRIEND_REQUESTS_TAB:
                    return R.string.friend_requests_tab;
                default:
                    // Any other position, including ALL_USERS_TAB, gets the all-users title.
                    return R.string.all_users_tab;
            }
        }

        public List<UsersListFragment> getFragmentList() {
            return mFragmentList;
        }
        private UsersListFragment getCurrentFragment() {
            // instantiateItem returns the page the adapter already holds for the current index, or
            // creates one through getItem. The result is null if the pager or its adapter is
            // missing.
            UsersListFragment fragment = (Utils.isNull(view_pager) || Utils.isNull(view_pager.getAdapter())) ? null : (UsersListFragment)view_pager.getAdapter().instantiateItem(view_pager, view_pager.getCurrentItem());
            return fragment;
        }
        public void forceCurrentRefresh() {
            UsersListFragment fragment = getCurrentFragment();
            if (Utils.isNull(fragment)) {
                return;
            }
            fragment.forceRefresh();
        }
        public void forceCurrentRunSyncRefresh() {
            UsersListFragment fragment = getCurrentFragment();
            if (Utils.isNull(fragment)) {
                return;
            }
            fragment.forceRunSyncRefresh();
        }

        public final void filter(CharSequence constraint) {
            UsersListFragment fragment = getCurrentFragment();
            if (Utils.isNull(fragment)) {
                return;
            }
            fragment.forceRefresh();
        }

    }

    /**
     * action_sort_mode must already be set. Both callers run only after onCreateOptionsMenu has
     * assigned it.
     */
    private void updateActionSortModeUI() {

        Settings.SortModes sortMode = Settings.get(getContext()).getUsersSortMode();
        switch (sortMode) {
            case SORT_TIMESTAMP: {
                action_sort_mode.setIcon(R.drawable.ic_sort2);
                break;
            }
            case SORT_TIMESTAMP_DESC: {
                action_sort_mode.setIcon(R.drawable.ic_sort2_desc);
                break;
            }
            case SORT_USER_NAME: {
                action_sort_mode.setIcon(R.drawable.ic_sort);
                break;
            }
            case SORT_USER_NAME_DESC: {
                action_sort_mode.setIcon(R.drawable.ic_sort_desc);
                break;
            }
        }
    }

    /**
     * Cycles through the modes in this order: timestamp, timestamp descending, user name, user
     * name descending, then back to timestamp. The new mode is saved, announced in a toast, and
     * shown on the sort icon.
     */
    private void updateToNextSortMode() {
        Settings.SortModes sortMode = Settings.get(getContext()).getUsersSortMode();
        switch (sortMode) {
            case SORT_TIMESTAMP: {
                sortMode = Settings.SortModes.SORT_TIMESTAMP_DESC;
                break;
            }
            case SORT_TIMESTAMP_DESC: {
                sortMode = Settings.SortModes.SORT_USER_NAME;
                break;
            }
            case SORT_USER_NAME: {
                sortMode = Settings.SortModes.SORT_USER_NAME_DESC;
                break;
            }
            case SORT_USER_NAME_DESC: {
                sortMode = Settings.SortModes.SORT_TIMESTAMP;
                break;
            }
        }
        Settings.get(getContext()).setUsersSortMode(sortMode);

        Toast toast = Toast.makeText(getContext(), getSortModeTitle(sortMode), Toast.LENGTH_SHORT);
        toast.show();

        updateActionSortModeUI();
    }

    private int getSortModeTitle(Settings.SortModes sortMode) {
        switch (sortMode) {
            case SORT_TIMESTAMP:
                return R.string.sort_timestamp;
            case SORT_TIMESTAMP_DESC:
                return R.string.sort_timestamp_desc;
            case SORT_USER_NAME:
                return R.string.sort_title;
            case SORT_USER_NAME_DESC:
                return R.string.sort_title_desc;
        }
        // Reached only if sortMode matches none of the cases above. It falls back to the
        // timestamp-descending title.
        return R.string.sort_timestamp_desc;
    }

    /**
     * Returns early before the view exists. The tab index is re-read from the arguments. Colours
     * are updated even when no tab exists at that index.
     */
    private void selectTab() {
        if (Utils.isNull(tab_layout)) {
            return;
        }
        readSelectedTab();
        TabLayout.Tab tab = tab_layout.getTabAt(mSelectTab);
        if (!Utils.isNull(tab)) {
            tab.select();
        }
        updateTabColors(mSelectTab);
    }

}
