package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch zoom, drag and double tap. Zoom 1 shows the whole image centred, never
 * enlarged beyond its own pixel size; zoom 2 shows it twice as large, and so on, between the
 * minimum zoom and MAX_ZOOM_FACTOR times it.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM_FACTOR = 5f;

    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private float mMinZoom = 1f;
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = clampZoom(mZoom * detector.getScaleFactor());
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the minimum zoom and twice that.
                setZoom(mZoom > mMinZoom ? mMinZoom : mMinZoom * 2);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
        if (mZoom < mMinZoom) {
            setZoom(mMinZoom);
        }
    }

    /**
     * Zooms around the image centre and centres the image.
     */
    public void setZoom(float zoom) {
        mZoom = clampZoom(zoom);
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed in, a pager or list around the view must not take the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || mZoom > mMinZoom);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float clampZoom(float zoom) {
        return Math.max(mMinZoom, Math.min(zoom, mMinZoom * MAX_ZOOM_FACTOR));
    }

    private void resetMatrix() {
        Drawable drawable = getDrawable();
        // init() has not run yet when the super constructor sets an image.
        if (drawable == null || mScaleDetector == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float baseScale = Math.min(1f, Math.min(getWidth() / dw, getHeight() / dh));
        float scale = baseScale * mZoom;
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        applyMatrix();
    }

    /**
     * Keeps the image over the view: a side larger than the view may not leave a gap at its edge,
     * a smaller one is centred.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        float dx = getTranslationFix(mRect.left, mRect.right, getWidth());
        float dy = getTranslationFix(mRect.top, mRect.bottom, getHeight());
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    private static float getTranslationFix(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
