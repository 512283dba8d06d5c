package valnovex.phototracker.contextmenu;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * One entry of a context menu: an image (color, resource, bitmap or drawable, read in that order by
 * MenuUtils) plus an optional title line and text line.
 */
public class MenuObject {

    private String mTitle;
    private String mText;
    private int mColor;
    private int mResource;
    private Bitmap mBitmap;
    private Drawable mDrawable;

    public MenuObject() {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getColor() {
        return mColor;
    }

    public int getResource() {
        return mResource;
    }

    /**
     * A resource replaces any bitmap or drawable set before.
     */
    public void setResource(int resource) {
        mResource = resource;
        mBitmap = null;
        mDrawable = null;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }
}
