package valnovex.phototracker.contextmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one context menu: its items, row height and image size in pixels, whether a touch
 * outside closes it, and whether the bottom "save as default" option is shown.
 */
public class MenuParams {

    private List<MenuObject> mMenuObjects = new ArrayList<>();
    private int mMinItemHeight;
    private int mImageSize;
    private boolean mClosableOutside;
    private boolean mShowBottomOption;

    public MenuParams() {
    }

    public List<MenuObject> getMenuObjects() {
        return mMenuObjects;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        mMenuObjects = menuObjects;
    }

    public int getMinItemHeight() {
        return mMinItemHeight;
    }

    public void setMinItemHeight(int minItemHeight) {
        mMinItemHeight = minItemHeight;
    }

    public int getImageSize() {
        return mImageSize;
    }

    public void setImageSize(int imageSize) {
        mImageSize = imageSize;
    }

    public boolean isClosableOutside() {
        return mClosableOutside;
    }

    public void setClosableOutside(boolean closableOutside) {
        mClosableOutside = closableOutside;
    }

    public boolean isShowBottomOption() {
        return mShowBottomOption;
    }

    public void setShowBottomOption(boolean showBottomOption) {
        mShowBottomOption = showBottomOption;
    }
}
