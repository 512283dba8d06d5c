/*
 * Wraps the pager's touch handlers so that an IllegalArgumentException from the base class is
 * logged and reported as not handled, instead of propagating. In right-to-left layout direction,
 * the pager itself and each child added to it are rotated 180 degrees about the Y axis. The
 * pager's flip reverses the visual order of pages, and the child's flip cancels it for the child's
 * own content.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.apache.sanselan.util.Debug;

/**
 * Extends view pager with exception catching
 */
public class ViewPagerBase extends ViewPager {
    private static final String TAG = "ViewPagerBase";

    public ViewPagerBase(Context context) {
        super(context);
    }

    public ViewPagerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false after the exception means the pager does not intercept, so the gesture stays
     * with the child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        }
    }

    /**
     * Returning false reports that the event was not consumed by the pager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        }
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // Mirroring the whole pager makes swipes and page order run right to left; onViewAdded
        // flips each child back.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            this.setRotationY(180);
        }
    }

    @Override
    public void onViewAdded(View child) {
        // The child is flipped before the base class adds it, so it never appears unmirrored under
        // a mirrored pager.
        if (this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            child.setRotationY(180);
        }
        super.onViewAdded(child);
    }
}
