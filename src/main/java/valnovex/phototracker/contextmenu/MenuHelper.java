/*
 * Creates context-menu item objects and menu parameters, and works out where a menu should open
 * vertically next to an anchor view. Sizes are given in dp and converted to pixels before use.
 * getMenuYPos reads the item list and bottom-option flag from a MenuParams that getMenuParams or
 * the caller has set up.
 */
package valnovex.phototracker.contextmenu;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;

@SuppressWarnings("unused")
public class MenuHelper {

    public static int MIN_ITEM_HEIGHT_DEFAULT = 50;
    public static int IMAGE_ITEM_SIZE_DEFAULT = 36;

    /**
     * The argument called title is stored as the item's text, and the title is set to
     * StringUtils.EMPTY_STRING.
     */
    public static MenuObject getMenuObject(int resource, String title) {
        return getMenuObject(resource, StringUtils.EMPTY_STRING, title);
    }
    public static MenuObject getMenuObject(int resource, String title, String text) {
        MenuObject menuObject = new MenuObject();
        menuObject.setResource(resource);
        menuObject.setTitle(title);
        menuObject.setText(text);
        return menuObject;
    }

    /**
     * Both sizes are in dp and are converted to pixels. The menu is always set to close on a touch
     * outside it.
     */
    public static MenuParams getMenuParams(List<MenuObject> menuObjects, int minItemHeight, int imageItemSize) {
        MenuParams menuParams = new MenuParams();
        menuParams.setMinItemHeight(DisplayMetricsUtils.convertDpToPixel(minItemHeight));
        menuParams.setImageSize(DisplayMetricsUtils.convertDpToPixel(imageItemSize));
        menuParams.setMenuObjects(menuObjects);
        menuParams.setClosableOutside(true);
        return menuParams;
    }

    /**
     * Starts at the anchor's y position and estimates the menu height as one default-height row
     * per item, plus one more row when the bottom option is shown. Any exception gives 0.
     */
    public static int getMenuYPos(FragmentActivity fragmentActivity, MenuParams menuParams, View anchorView) {
        int yPos = 0;
        try {
            yPos = UIUtils.getViewYPos(anchorView);
            int sH = UIUtils.getScreenHeight(fragmentActivity);
            int bottomItemHeight = 0;
            if (menuParams.isShowBottomOption()) {
                bottomItemHeight = DisplayMetricsUtils.convertDpToPixel(MIN_ITEM_HEIGHT_DEFAULT);
            }
            int menuHeight = bottomItemHeight+menuParams.getMenuObjects().size()*DisplayMetricsUtils.convertDpToPixel(MIN_ITEM_HEIGHT_DEFAULT);
            // If the menu would not fit below the anchor, it moves up so its bottom sits half a
            // row above the screen bottom. For example, with rows of 150 px, a 2000 px screen, the
            // anchor at 1700 and three items, the height is 450 and the new y is 2000 - 450 - 75 =
            // 1475.
            if (sH-yPos<menuHeight) {
                // The move is skipped when it would give a negative y, so the anchor position is
                // kept.
                if (sH - menuHeight - DisplayMetricsUtils.convertDpToPixel(MIN_ITEM_HEIGHT_DEFAULT)/2>=0) {
                    yPos = sH - menuHeight - DisplayMetricsUtils.convertDpToPixel(MIN_ITEM_HEIGHT_DEFAULT)/2;
                }
            }
        } catch (Exception ex) {
            return 0;
        }
        return yPos;
    }

}
