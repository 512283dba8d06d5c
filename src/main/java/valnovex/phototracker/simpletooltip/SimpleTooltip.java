/*
 * Shows a text bubble with a triangle arrow beside an anchor view, inside a PopupWindow that fills
 * the screen so that any touch can be caught. The Builder gathers the settings into final fields,
 * and show() posts to the anchor's queue, builds the views in createPopup and opens the window
 * over the anchor's root view. A global layout listener calls placeContent once sizes are known;
 * it positions the bubble, slides the arrow, makes the bubble visible and may start a repeating
 * bob animation. Closing, whether by dismiss() or by a touch, sets mDismissed, cancels the
 * animator and notifies the listener.
 */
package valnovex.phototracker.simpletooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import valnovex.phototracker.utils.Utils;

/**
 * A tooltip bubble with an arrow pointing at an anchor view, shown in a full-screen PopupWindow.
 * Any touch closes it; isPressedInside() then tells whether the touch was on the bubble.
 */
public class SimpleTooltip {

    private static final String TAG = SimpleTooltip.class.getSimpleName();

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    /**
     * Dimming color used when transparentOverlay is false: black with alpha 0x66 out of 0xFF.
     */
    private static final int OVERLAY_COLOR = 0x66000000;
    /**
     * How far the animated bubble travels away from its placed spot; it is cast to int before
     * dpToPx, so only whole dp count.
     */
    private static final float BOUNCE_DP = 6f;

    private final Context mContext;
    private final View mAnchorView;
    private final CharSequence mText;
    private final int mTextColor;
    private final int mBackgroundColor;
    private final int mArrowColor;
    private final int mGravity;
    private final boolean mAnimated;
    private final int mAnimationDuration;
    private final boolean mTransparentOverlay;
    private final OnDismissListener mOnDismissListener;

    /**
     * These five are created in createPopup and stay null until the runnable posted by show()
     * runs, which is why dismiss() checks mPopupWindow for null.
     */
    private PopupWindow mPopupWindow;
    private FrameLayout mRootLayout;
    private LinearLayout mContentLayout;
    private ObjectAnimator mAnimator;
    /**
     * Written by the touch interceptor just before it calls dismiss(), so it already holds its
     * value when OnDismissListener.onDismiss runs.
     */
    private boolean mPressedInside;
    /**
     * Set by dismiss() and by the window's own dismiss callback; it stops a pending show()
     * runnable from opening the popup after an early dismiss.
     */
    private boolean mDismissed;

    private SimpleTooltip(Builder builder) {
        mContext = builder.mContext;
        mAnchorView = builder.mAnchorView;
        mText = builder.mText;
        mTextColor = builder.mTextColor;
        mBackgroundColor = builder.mBackgroundColor;
        mArrowColor = builder.mArrowColor;
        mGravity = builder.mGravity;
        mAnimated = builder.mAnimated;
        mAnimationDuration = builder.mAnimationDuration;
        mTransparentOverlay = builder.mTransparentOverlay;
        mOnDismissListener = builder.mOnDismissListener;
    }

    /**
     * True when the touch that closed the tooltip was on the bubble itself.
     */
    public boolean isPressedInside() {
        return mPressedInside;
    }

    public void show() {
        if (Utils.isNull(mAnchorView)) {
            return;
        }
        // Posting waits for the anchor's pending layout; a null window token means the anchor is
        // not attached, and showAtLocation could not open a window over it.
        mAnchorView.post(() -> {
            if (mDismissed || Utils.isNull(mAnchorView.getWindowToken())) {
                return;
            }
            createPopup();
            try {
                // The window fills the root at 0,0; the bubble's own position is set later by
                // placeContent through setX and setY.
                mPopupWindow.showAtLocation(mAnchorView.getRootView(), Gravity.NO_GRAVITY, 0, 0);
            } catch (Exception ex) {
                Log.e(TAG, "show: " + ex.getMessage());
            }
        });
    }

    public void dismiss() {
        mDismissed = true;
        // If dismiss() comes before the popup is shown, only the flag is recorded, and the posted
        // show() runnable then returns early.
        if (!Utils.isNull(mPopupWindow) && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void createPopup() {
        mRootLayout = new FrameLayout(mContext);
        mRootLayout.setBackgroundColor(mTransparentOverlay ? Color.TRANSPARENT : OVERLAY_COLOR);

        // Example: at density 2.0, 10 dp is 20 px, giving 20 px of side padding and 10 px top and
        // bottom.
        int padding = dpToPx(10);
        TextView textView = new TextView(mContext);
        textView.setText(mText);
        textView.setTextColor(mTextColor);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(mBackgroundColor);
        bubble.setCornerRadius(dpToPx(6));
        textView.setBackground(bubble);

        ArrowView arrowView = new ArrowView(mContext, mArrowColor, mGravity);
        int arrowSize = dpToPx(12);

        mContentLayout = new LinearLayout(mContext);
        boolean vertical = isVerticalGravity();
        mContentLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mContentLayout.setGravity(Gravity.CENTER);
        // At density 2.0 the arrow is 24 px; with a vertical gravity it is 36 px wide and 24 px
        // tall, and with a horizontal gravity 24 px wide and 36 px tall.
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                vertical ? arrowSize * 3 / 2 : arrowSize, vertical ? arrowSize : arrowSize * 3 / 2);
        // The arrow sits on the side of the bubble that faces the anchor.
        if (mGravity == Gravity.TOP || mGravity == Gravity.START || mGravity == Gravity.LEFT) {
            mContentLayout.addView(textView);
            mContentLayout.addView(arrowView, arrowParams);
        } else {
            mContentLayout.addView(arrowView, arrowParams);
            mContentLayout.addView(textView);
        }
        // Kept hidden until placeContent has moved it, so it never flashes at the top-left corner.
        mContentLayout.setVisibility(View.INVISIBLE);
        mRootLayout.addView(mContentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Placed again whenever the popup's size changes (the first passes may come before the
        // window has its full size).
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The root size at the last placement; layout passes that keep this size, or that come
            // before the bubble has a width, are skipped so the bubble is not moved and the
            // animation is not restarted.
            private int mPlacedWidth;
            private int mPlacedHeight;

            @Override
            public void onGlobalLayout() {
                if (mContentLayout.getWidth() == 0 || mRootLayout.getWidth() == 0 || mRootLayout.getHeight() == 0
                        || (mRootLayout.getWidth() == mPlacedWidth && mRootLayout.getHeight() == mPlacedHeight)) {
                    return;
                }
                mPlacedWidth = mRootLayout.getWidth();
                mPlacedHeight = mRootLayout.getHeight();
                placeContent(arrowView, vertical);
            }
        });

        // Not focusable, so the window below keeps its focus.
        mPopupWindow = new PopupWindow(mRootLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Lets the popup extend beyond the screen's bounds.
        mPopupWindow.setClippingEnabled(false);
        // Together with the interceptor, touches outside the popup window arrive as ACTION_OUTSIDE
        // events.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchInterceptor((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                Rect rect = new Rect();
                mContentLayout.getHitRect(rect);
                // The hit rect includes the translation from setX and setY, so it matches where
                // the bubble is drawn; an ACTION_OUTSIDE touch always counts as outside.
                mPressedInside = event.getAction() == MotionEvent.ACTION_DOWN
                        && rect.contains((int) event.getX(), (int) event.getY());
                dismiss();
                // Returning true consumes the touch, so it never reaches the views under the
                // overlay.
                return true;
            }
            return false;
        });
        // Runs for every close of the window, including those started by the system.
        mPopupWindow.setOnDismissListener(() -> {
            mDismissed = true;
            if (!Utils.isNull(mAnimator)) {
                mAnimator.cancel();
            }
            if (!Utils.isNull(mOnDismissListener)) {
                mOnDismissListener.onDismiss(SimpleTooltip.this);
            }
        });
    }

    /**
     * Places the bubble beside the anchor, kept on screen, and turns the arrow to the anchor centre.
     */
    private void placeContent(ArrowView arrowView, boolean vertical) {
        int[] anchorLocation = new int[2];
        mAnchorView.getLocationOnScreen(anchorLocation);
        int[] rootLocation = new int[2];
        mRootLayout.getLocationOnScreen(rootLocation);
        // The anchor's screen position is made relative to the root layout, because the popup root
        // need not begin at screen 0,0.
        float anchorLeft = anchorLocation[0] - rootLocation[0];
        float anchorTop = anchorLocation[1] - rootLocation[1];
        float anchorCenterX = anchorLeft + mAnchorView.getWidth() / 2f;
        float anchorCenterY = anchorTop + mAnchorView.getHeight() / 2f;
        int width = mContentLayout.getWidth();
        int height = mContentLayout.getHeight();

        float x;
        float y;
        // Example for BOTTOM: an anchor at left 100, top 200, size 80x40 and a bubble of 120x60
        // give x = 140 - 60 = 80 and y = 240.
        switch (mGravity) {
            case Gravity.BOTTOM:
                x = anchorCenterX - width / 2f;
                y = anchorTop + mAnchorView.getHeight();
                break;
            case Gravity.START:
            case Gravity.LEFT:
                x = anchorLeft - width;
                y = anchorCenterY - height / 2f;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                x = anchorLeft + mAnchorView.getWidth();
                y = anchorCenterY - height / 2f;
                break;
            case Gravity.TOP:
            default:
                x = anchorCenterX - width / 2f;
                y = anchorTop - height;
                break;
        }
        // Keeps the bubble inside the root; if the bubble is wider than the root, the inner min
        // goes negative and the outer max pins it at 0.
        x = Math.max(0, Math.min(x, mRootLayout.getWidth() - width));
        y = Math.max(0, Math.min(y, mRootLayout.getHeight() - height));
        mContentLayout.setX(x);
        mContentLayout.setY(y);

        // The arrow moves along the bubble to keep pointing at the anchor centre.
        if (vertical) {
            // arrowX is the wanted left edge of the arrow inside the bubble; the translation is
            // limited to between -left and width - right, so the arrow stays within the bubble.
            // Example: bubble 120 wide, arrow 36 wide at left 42, anchor centre 140: at x = 80 the
            // translation is 0, and at a clamped x = 0 it is min(80, 42) = 42, which puts the
            // arrow at the right end.
            float arrowX = anchorCenterX - x - arrowView.getWidth() / 2f;
            arrowView.setTranslationX(Math.max(-arrowView.getLeft(),
                    Math.min(arrowX - arrowView.getLeft(), width - arrowView.getRight())));
        } else {
            float arrowY = anchorCenterY - y - arrowView.getHeight() / 2f;
            arrowView.setTranslationY(Math.max(-arrowView.getTop(),
                    Math.min(arrowY - arrowView.getTop(), height - arrowView.getBottom())));
        }
        mContentLayout.setVisibility(View.VISIBLE);

        if (mAnimated) {
            // The bubble bobs away from the anchor and back, from where it was just placed.
            if (!Utils.isNull(mAnimator)) {
                mAnimator.cancel();
            }
            // Example: at density 2.0 the bounce is 12 px; it is negated for TOP, START and LEFT.
            float bounce = dpToPx((int) BOUNCE_DP);
            if (mGravity == Gravity.TOP || mGravity == Gravity.START || mGravity == Gravity.LEFT) {
                bounce = -bounce;
            }
            float from = vertical ? y : x;
            // The absolute x or y property is animated, starting from the clamped position just
            // set.
            mAnimator = ObjectAnimator.ofFloat(mContentLayout, vertical ? "y" : "x", from, from + bounce);
            mAnimator.setDuration(mAnimationDuration);
            // REVERSE with INFINITE repeat makes one full bob take twice the animation duration;
            // it runs until the window's dismiss callback cancels it.
            mAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.start();
        }
    }

    private boolean isVerticalGravity() {
        // Any gravity other than START, END, LEFT or RIGHT counts as vertical, which matches the
        // TOP default in placeContent and onDraw.
        return mGravity != Gravity.START && mGravity != Gravity.END
                && mGravity != Gravity.LEFT && mGravity != Gravity.RIGHT;
    }

    private int dpToPx(int dp) {
        // Rounded to the nearest pixel: 12 dp at density 1.5 gives 18 px.
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * The triangle between the bubble and the anchor.
     */
    private static class ArrowView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final int mGravity;

        ArrowView(Context context, int color, int gravity) {
            super(context);
            mGravity = gravity;
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            mPath.reset();
            // The tip always lies on the edge that faces the anchor, for example at the right
            // middle for START, where the anchor is to the right of the bubble.
            switch (mGravity) {
                case Gravity.BOTTOM:
                    // bubble below the anchor: the arrow points up
                    mPath.moveTo(0, h);
                    mPath.lineTo(w / 2, 0);
                    mPath.lineTo(w, h);
                    break;
                case Gravity.START:
                case Gravity.LEFT:
                    mPath.moveTo(0, 0);
                    mPath.lineTo(w, h / 2);
                    mPath.lineTo(0, h);
                    break;
                case Gravity.END:
                case Gravity.RIGHT:
                    mPath.moveTo(w, 0);
                    mPath.lineTo(0, h / 2);
                    mPath.lineTo(w, h);
                    break;
                case Gravity.TOP:
                default:
                    mPath.moveTo(0, 0);
                    mPath.lineTo(w / 2, h);
                    mPath.lineTo(w, 0);
                    break;
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * Defaults: black text on a white bubble with a white arrow, below the anchor, no overlay
     * tint, and no animation, with 800 ms per animation leg.
     */
    public static class Builder {
        private final Context mContext;
        private View mAnchorView;
        private CharSequence mText;
        private int mTextColor = Color.BLACK;
        private int mBackgroundColor = Color.WHITE;
        private int mArrowColor = Color.WHITE;
        private int mGravity = Gravity.BOTTOM;
        private boolean mAnimated;
        private int mAnimationDuration = 800;
        private boolean mTransparentOverlay = true;
        private OnDismissListener mOnDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder anchorView(View anchorView) {
            mAnchorView = anchorView;
            return this;
        }

        public Builder text(int textResId) {
            // The resource is resolved at once with the builder's context.
            mText = mContext.getString(textResId);
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        /**
         * Takes a color or a color resource id (ShowcaseHelper passes R.color.dark_gray).
         */
        public Builder textColor(int textColor) {
            try {
                mTextColor = ContextCompat.getColor(mContext, textColor);
            } catch (Resources.NotFoundException ex) {
                // A value that is not a known resource id makes getColor throw, so it is kept as a
                // raw color.
                mTextColor = textColor;
            }
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            // Stored as given, unlike textColor, so a resource id passed here is not resolved.
            mBackgroundColor = backgroundColor;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            mArrowColor = arrowColor;
            return this;
        }

        /**
         * Gravity.TOP, BOTTOM, START or END: the side of the anchor where the bubble appears.
         */
        public Builder gravity(int gravity) {
            // Other values fall into the TOP branches when placing and drawing.
            mGravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            mAnimated = animated;
            return this;
        }

        public Builder animationDuration(int animationDuration) {
            // In milliseconds; it sets the length of one leg of the animation.
            mAnimationDuration = animationDuration;
            return this;
        }

        /**
         * False darkens the screen around the bubble.
         */
        public Builder transparentOverlay(boolean transparentOverlay) {
            mTransparentOverlay = transparentOverlay;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            // Building does not show anything; call show(), which does nothing if no anchor view
            // was set.
            return new SimpleTooltip(this);
        }
    }
}
