/*
 * Builds and shows the app's icon context menus for choosing a track period, track type, route
 * type or access type, each as a ContextMenuDialogFragment on the activity's support fragment
 * manager. Each show method fills a list of MenuObject items in a fixed order and wraps it in
 * MenuParams. It then works out the vertical placement, attaches the caller's
 * OnMenuItemClickListener and shows the dialog. The listener gets a position in that list.
 * menuIndexToTrackType and menuIndexToRouteType turn those positions back into Track.TrackTypes,
 * so the item order in a show method and the case order in its mapper must change together.
 */
package valnovex.phototracker.others;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.contextmenu.MenuParams;
import valnovex.phototracker.contextmenu.OnMenuItemClickListener;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MenuHelperUI {

    /**
     * Shows seven period choices at a fixed top offset of 50dp converted to pixels and passes
     * leftOffset through; the other flags and offsets are fixed. A null activity shows nothing.
     */
    public static void showChangeTrackPeriodTypeMenu(FragmentActivity fragmentActivity, int leftOffset, OnMenuItemClickListener itemClickListener) {
        if (Utils.isNull(fragmentActivity)) {
            return;
        }
        List<MenuObject> menuObjects = new ArrayList<>();

        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_calendar_all_white, fragmentActivity.getString(R.string.calendar_all)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_not_main_white, fragmentActivity.getString(R.string.calendar_favorites)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_calendar_7_white, fragmentActivity.getString(R.string.calendar_7)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_calendar_31_white, fragmentActivity.getString(R.string.calendar_31)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_calendar_31_3_white, fragmentActivity.getString(R.string.calendar_31_3)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_calendar_half_year_white, fragmentActivity.getString(R.string.calendar_half_year)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_calendar_year_white, fragmentActivity.getString(R.string.calendar_year)));

        // Uses the default item height and the default image size, unlike the size 30 used by the
        // track and route menus.
        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, MenuHelper.MIN_ITEM_HEIGHT_DEFAULT, MenuHelper.IMAGE_ITEM_SIZE_DEFAULT);

        // Positional arguments follow the order seen in showChangeTrackTypeMenu: overlap on, not
        // reversed, no close item, zero spacing, then the top offset, leftOffset and a bottom
        // offset of 0.
        ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams, true, false,  false, 0, DpToPxAndPxToDpUtils.convertDpToPixel(50), leftOffset, 0);
        mMenuDialogFragment.setItemClickListener(itemClickListener);
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }

    /**
     * Shows the seven track-type choices anchored to menuContextView, and menuIndexToTrackType
     * decodes positions 0 to 6 from this list. The activity is not null-checked here, so it must
     * be non-null.
     */
    public static void showChangeTrackTypeMenu(FragmentActivity fragmentActivity, View menuContextView, boolean menuReversed, boolean enableOverlap, boolean withClose, int itemSpacing, int leftOffset, OnMenuItemClickListener itemClickListener) {
        List<MenuObject> menuObjects = new ArrayList<>();
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_walk_white, fragmentActivity.getString(R.string.walk_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_run_white, fragmentActivity.getString(R.string.run_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_bike_white, fragmentActivity.getString(R.string.bike_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_ski_white, fragmentActivity.getString(R.string.ski_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_car_white, fragmentActivity.getString(R.string.car_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_train_white, fragmentActivity.getString(R.string.train_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_other_white, fragmentActivity.getString(R.string.other_comment)));

        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, MenuHelper.MIN_ITEM_HEIGHT_DEFAULT, 30);

        // This is the top offset for a menu that is not reversed; it is computed in both cases but
        // passed only when menuReversed is false.
        int standardYPos = MenuHelper.getMenuYPos(fragmentActivity, menuParams, menuContextView);
        // A reversed menu is placed from the bottom: top offset 0 and a bottom offset equal to the
        // distance from the anchor's Y position to the screen bottom. For example, screen height
        // 1920 and anchor Y 1500 give 420 px. Only one of the two offsets is non-zero.
        ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams, enableOverlap, menuReversed, withClose, itemSpacing,
                !menuReversed ? standardYPos : 0, leftOffset,
                menuReversed ? Math.abs(UIUtils.getScreenHeight(fragmentActivity) - UIUtils.getViewYPos(menuContextView)) : 0);
        mMenuDialogFragment.setItemClickListener(itemClickListener);
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }

    /**
     * Maps a position from showChangeTrackTypeMenu back to its type, from 0 for walk to 6 for
     * other, matching the item order there. Any other index returns null, and a null Integer
     * throws NullPointerException when it is unboxed for the switch.
     */
    public static Track.TrackTypes menuIndexToTrackType(Integer index) {
        Track.TrackTypes trackType = null;
        switch(index) {
            case 0:
                trackType = Track.TrackTypes.WALK_TRACK_TYPE;
                break;
            case 1:
                trackType = Track.TrackTypes.RUN_TRACK_TYPE;
                break;
            case 2:
                trackType = Track.TrackTypes.BIKE_TRACK_TYPE;
                break;
            case 3:
                trackType = Track.TrackTypes.SKI_TRACK_TYPE;
                break;
            case 4:
                trackType = Track.TrackTypes.CAR_TRACK_TYPE;
                break;
            case 5:
                trackType = Track.TrackTypes.TRAIN_TRACK_TYPE;
                break;
            case 6:
                trackType = Track.TrackTypes.OTHER_TRACK_TYPE;
                break;
        }
        return trackType;
    }

    /**
     * Shows only walk, bike and car, anchored to menuContextView. Decode positions with
     * menuIndexToRouteType rather than menuIndexToTrackType, because position 1 here is bike, not
     * run. When the menu is reversed, the caller supplies bottomOffset directly instead of it
     * being derived from the screen height.
     */
    public static void showChangeRouteTypeMenu(FragmentActivity fragmentActivity, View menuContextView, boolean menuReversed, int leftOffset, int bottomOffset, OnMenuItemClickListener itemClickListener) {
        List<MenuObject> menuObjects = new ArrayList<>();
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_walk_white, fragmentActivity.getString(R.string.walk_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_bike_white, fragmentActivity.getString(R.string.bike_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_car_white, fragmentActivity.getString(R.string.car_comment)));

        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, MenuHelper.MIN_ITEM_HEIGHT_DEFAULT, 30);

        int standardYPos = MenuHelper.getMenuYPos(fragmentActivity, menuParams, menuContextView);
        // Overlap is on, and item spacing is -2dp converted to pixels.
        ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams, true, menuReversed, false,
                DpToPxAndPxToDpUtils.convertDpToPixel(-2),
                !menuReversed ? standardYPos : 0, leftOffset,
                menuReversed ? bottomOffset : 0);
        mMenuDialogFragment.setItemClickListener(itemClickListener);
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }

    /**
     * Positions 0, 1 and 2 map to walk, bike and car; any other index returns null, and a null
     * index throws when unboxed.
     */
    public static Track.TrackTypes menuIndexToRouteType(Integer index) {
        Track.TrackTypes trackType = null;
        switch(index) {
            case 0:
                trackType = Track.TrackTypes.WALK_TRACK_TYPE;
                break;
            case 1:
                trackType = Track.TrackTypes.BIKE_TRACK_TYPE;
                break;
            case 2:
                trackType = Track.TrackTypes.CAR_TRACK_TYPE;
                break;
        }
        return trackType;
    }

    /**
     * Shows the public and private choices at positions 0 and 1, each with a title and a
     * description line; withNone is passed to MenuParams as the bottom-option flag.
     */
    public static void showChangeAccessTypeMenu(FragmentActivity fragmentActivity, View menuContextView, boolean menuReversed, boolean withNone, int leftOffset, int bottomOffset, OnMenuItemClickListener itemClickListener) {
        // The pro check comes first: without a pro legal version, only the get-pro dialog is shown
        // and the listener is never attached.
        if (!ProtectUtils.isProLegalVersion(fragmentActivity)) {
            GetProVersionHelper.showDialog(fragmentActivity);
            return;
        }
        List<MenuObject> menuObjects = new ArrayList<>();

        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_internet_white, fragmentActivity.getString(R.string.public_access_comment_title), fragmentActivity.getString(R.string.public_access_comment)));
        menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_lock_white, fragmentActivity.getString(R.string.private_access_comment_title), fragmentActivity.getString(R.string.private_access_comment)));

        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, MenuHelper.MIN_ITEM_HEIGHT_DEFAULT, 26);
        menuParams.setShowBottomOption(withNone);

        int standardYPos = MenuHelper.getMenuYPos(fragmentActivity, menuParams, menuContextView);
        ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams, true, menuReversed,  false, DpToPxAndPxToDpUtils.convertDpToPixel(-2),
                !menuReversed ? standardYPos : 0, leftOffset,
                menuReversed ? bottomOffset : 0);
        mMenuDialogFragment.setItemClickListener(itemClickListener);
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }
}
