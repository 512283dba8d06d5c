package valnovex.phototracker.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells when the soft keyboard opens or closes, by watching how much of the activity's root view
 * stays visible after each layout.
 */
public class SoftKeyboardListener {

    /** A visible height loss above this many dp is taken as the keyboard. */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    /**
     * One listener per root view: a new one replaces the one set before (e.g. by an old view).
     * Both sides are weak; the view's tree observer keeps the listener alive while it is set.
     */
    private static final Map<View, WeakReference<ViewTreeObserver.OnGlobalLayoutListener>> sListeners = new WeakHashMap<>();

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean isOpen);
    }

    /**
     * The listener is called only when the state changes, not on every layout pass.
     */
    public static void setKeyboardListener(FragmentActivity activity, final OnKeyboardVisibilityListener listener) {
        if (Utils.isNull(activity) || Utils.isNull(listener)) {
            return;
        }
        final View rootView = activity.findViewById(android.R.id.content);
        if (Utils.isNull(rootView)) {
            return;
        }
        final int minKeyboardHeight = Math.round(KEYBOARD_MIN_HEIGHT_DP * rootView.getResources().getDisplayMetrics().density);
        final WeakReference<View> weakRootView = new WeakReference<>(rootView);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect mRect = new Rect();
            private boolean mWasOpen;

            @Override
            public void onGlobalLayout() {
                View view = weakRootView.get();
                if (Utils.isNull(view)) {
                    return;
                }
                view.getWindowVisibleDisplayFrame(mRect);
                int heightDiff = view.getRootView().getHeight() - mRect.height();
                boolean isOpen = heightDiff > minKeyboardHeight;
                if (isOpen == mWasOpen) {
                    return;
                }
                mWasOpen = isOpen;
                listener.onVisibilityChanged(isOpen);
            }
        };
        WeakReference<ViewTreeObserver.OnGlobalLayoutListener> oldListener = sListeners.put(rootView, new WeakReference<>(layoutListener));
        if (!Utils.isNull(oldListener) && !Utils.isNull(oldListener.get())) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(oldListener.get());
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
