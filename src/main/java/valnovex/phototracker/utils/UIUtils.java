/*
 * Static helpers that wrap Android view, text, preference, dialog, tab and activity calls, most of
 * which turn a null target into a silent no-op. Several also catch exceptions, either ignoring
 * them or logging them under TAG with a Sanselan Debug stack trace, so UI code can call them
 * without guarding. Many public overloads pass fixed parameters into a private worker that holds
 * the real logic: the material backgrounds, view position, screen size, blink timing and delayed
 * focus. No mutable state is kept between calls, and each helper acts only on the objects it is
 * handed.
 */
package valnovex.phototracker.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;

/**
 * Holds only static members and constants; there are no instance fields, so calls need no setup or
 * ordering.
 */
public class UIUtils {

    /**
     * Log tag shared by every Log.e call in this class.
     */
    private static final String TAG = "UIUtils";

    /** Set disabled alpha level. Values are in range of [0; 1] */
    public static final float ALPHA_LEVEL_DISABLED_DEFAULT = 0.4f;
    /** Set enabled alpha level. Values are in range of [0; 1] */
    public static final float ALPHA_LEVEL_ENABLED_DEFAULT = 1.0f;

    /** Set view visibility */
    public static void setVisibility(View view, int visibility) {
        // Any exception from setVisibility is swallowed, so the caller gets no signal that the
        // change failed.
        try {
            if (Utils.isNull(view))
                return;

            view.setVisibility(visibility);
        }
        catch (Exception e) {
            // ignore
        }
    }
    /** Set view visibility */
    public static void setVisibility(View view, boolean visible) {
        // False maps to GONE rather than INVISIBLE, so a hidden view also gives up its layout
        // space.
        setVisibility(view, visible ? View.VISIBLE : View.GONE);
    }

    /** Set view visibility */
    public static void setVisibility(MenuItem item, boolean visible) {
        // A failure while toggling the menu item is ignored, like the View overload above.
        try {
            if (Utils.isNull(item))
                return;
            item.setVisible(visible);
        }
        catch (Exception e){
            // ignore
        }
    }

    /** Highlights entered text in text view */
    public static void highlightText(TextView textView, String textToHighlight, Integer foregroundColor, Integer backgroundColor){
        // Unlike most helpers here there is no null check: textView, textToHighlight and both
        // Integer colors must be non-null, because the colors are unboxed when the spans are
        // built.
        String txt = textView.getText().toString().toLowerCase();
        textToHighlight = textToHighlight.toLowerCase();
        // This first search only decides whether the loop runs at all; when there is no match,
        // start is -1 and the loop body never executes.
        int start = txt.indexOf(textToHighlight, 0);

        // The spannable wraps the displayed text rather than the lowercased copy, so the original
        // casing is kept on screen.
        Spannable wordToSpan = new SpannableString(textView.getText());

        // ofe moves to one past the last match start, so overlapping hits are found. For "Abab"
        // and "ab": matches at 0 and 2, then indexOf from 3 gives -1 and the loop stops. For "aaa"
        // and "aa": spans 0..2 and 1..3.
        for (int ofe = 0; ofe < txt.length() && start != -1; ofe = start + 1) {

            start = txt.indexOf(textToHighlight.toLowerCase(), ofe);

            if (start == -1)
                break;
            else {
                // Both spans use the same [start, start + length) range; EXCLUSIVE_EXCLUSIVE stops
                // them from growing if text is later typed at either edge.
                wordToSpan.setSpan(new ForegroundColorSpan(foregroundColor), start, start + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new BackgroundColorSpan(backgroundColor), start, start + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The same spannable is set again after each match, so its spans accumulate and
                // the last call shows every highlight.
                textView.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /** Applies default frame-border UI */
    public static void applyMaterialFrameUI(View view, Context context) {
        // SRC makes the filter color replace the drawable's pixels, so the frame is drawn in the
        // frame_background color.
        applyMaterialUI(view, R.drawable.frame_border, R.color.frame_background, PorterDuff.Mode.SRC, context);
    }

    /** Applies default button-border UI */
    public static void applyMaterialButtonUI(View view, Context context) {
        // DST keeps the drawable's own pixels, so the filter leaves the button border looking as
        // drawn.
        applyMaterialUI(view, R.drawable.button_border_frame, R.color.frame_background, PorterDuff.Mode.DST, context);
    }

    /** Sets material UI */
    private static void applyMaterialUI(View view, Integer drawableID, Integer colorID, PorterDuff.Mode porterDuffMode, Context context) {
        if (Utils.isNull(view) || Utils.isNull(context))
            return;
        // If the drawable cannot be loaded, the method returns early and the view keeps its
        // current background.
        Drawable border = ContextCompat.getDrawable(context, drawableID);
        if (Utils.isNull(border))
            return;
        int color = ContextCompat.getColor(context, colorID);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, porterDuffMode);
        border.setColorFilter(filter);
        view.setBackground(border);
    }

    /** Gets view x position on screen */
    public static int getViewXPos(View view) {
        // Index 0 of the on-screen location array is x.
        return getViewPos(view, 0);
    }

    /** Gets view y position in screen */
    public static int getViewYPos(View view) {
        // Index 1 of the on-screen location array is y.
        return getViewPos(view, 1);
    }

    /** Reads view x or y position on screen */
    private static int getViewPos(View view, int xOrY) {
        // A null view yields 0, which callers cannot tell apart from a view at the screen edge.
        if (Utils.isNull(view))
            return 0;
        int[] location = new int[2];
        // getLocationOnScreen fills index 0 with x and index 1 with y, so xOrY must be 0 or 1; the
        // public callers only pass those values.
        view.getLocationOnScreen(location);
        return location[xOrY];
    }

    /** Gets screen height */
    public static int getScreenHeight(Context context) {
        return getScreenSize(context, false);
    }

    /** Get screen width */
    public static int getScreenWidth(Context context) {
        return getScreenSize(context, true);
    }

    /** Get screen size */
    private static int getScreenSize(Context context, boolean isWidth) {
        // There is no null check on context here, so a null context throws, unlike most other
        // helpers.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        // Display.getSize reports the area available to the app, which can be smaller than the
        // physical panel once system decorations are taken out.
        display.getSize(size);

        return isWidth ? size.x : size.y ;
    }

    /** Blink view small amount */
    public static void blinkShort(View view){
        // 300 ms per pass with repeat count 2 gives three passes (in, out, in), about 900 ms in
        // all.
        blink(view, 300, 2);
    }

    /** Blink view */
    public static void blink(View view){
        // 600 ms per pass with repeat count 5 gives six alternating passes, about 3.6 s.
        blink(view, 600, 5);
    }

    /** Blink view */
    private static void blink(View view, long durationMills, int repeatTimes){
        try {
            if (Utils.isNull(view))
                return;

            // Alpha runs from fully transparent to opaque. fillAfter is not set, so the view
            // returns to its own alpha when the animation ends.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(durationMills); //You can manage the blinking time with this parameter
            // REVERSE makes every second pass run backwards, so the view fades out again instead
            // of jumping back to transparent.
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(repeatTimes);
            view.startAnimation(anim);
        }
        catch (Exception ignore) {
            // ignore
        }
    }

    /** Updates text direction by default locale */
    public static void updateTextDirectionByDefaultLocale(TextView textView) {
        if (Utils.isNull(textView))
            return;
        // The direction is forced by the locale check rather than inferred from the characters of
        // the text.
        textView.setTextDirection(LocaleUtils.isRtlLocale() ? TextView.TEXT_DIRECTION_RTL: TextView.TEXT_DIRECTION_LTR);
    }

    public static void setOnPreferenceClickListener(Preference preference, Preference.OnPreferenceClickListener onPreferenceClickListener) {
        if (Utils.isNull(preference))
            return;
        preference.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    public static void setOnPreferenceChangeListener(Preference preference, Preference.OnPreferenceChangeListener setOnPreferenceChangeListener) {
        if (Utils.isNull(preference))
            return;
        preference.setOnPreferenceChangeListener(setOnPreferenceChangeListener);
    }

    public static void setPreferenceEnabled(Preference preference, boolean enabled) {
        if (Utils.isNull(preference))
            return;
        preference.setEnabled(enabled);
    }

    /** Gets fragment from view pager */
    @SuppressWarnings("SameParameterValue")
    public static Object pagerAdapterInstantiateItem(FragmentStatePagerAdapter adapter, ViewPagerBase viewPager) {
        Object result = null;
        if (Utils.isNull(adapter) || Utils.isNull(viewPager))
            return result;
        try {
            // instantiateItem with the current position gives back the fragment already held for
            // that page, or creates it if none exists. Callers must cast the Object result
            // themselves.
            result = adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        }
        catch (Exception e) {
            // On failure the error is logged and null is returned, the same value as for null
            // arguments.
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    public static void selectTab(TabLayout tabControl, int index) {
        if (Utils.isNull(tabControl))
            return;

        // getTabAt returns null for an index outside [0, tabCount), so a bad index becomes a
        // no-op.
        TabLayout.Tab tab = tabControl.getTabAt(index);
        if (Utils.isNull(tab))
            return;

        tabControl.selectTab(tab);
    }

    /** Sets enabled state */
    public static void setEnabled(View view, boolean enabled) {
        // With the default constants, an enabled view is fully opaque and a disabled one is drawn
        // at 40% opacity.
        UIUtils.setEnabled(view, enabled, UIUtils.ALPHA_LEVEL_ENABLED_DEFAULT, UIUtils.ALPHA_LEVEL_DISABLED_DEFAULT);
    }

    /** Sets enabled state and alpha level for enabled and disabled states */
    @SuppressWarnings("SameParameterValue")
    public static void setEnabled(View view, boolean enabled, float alphaEnabled, float alphaDisabled) {
        if (Utils.isNull(view))
            return;
        view.setEnabled(enabled);
        // Alpha is tied to the enabled flag so the state can be seen; the view's own disabled
        // styling may apply as well.
        view.setAlpha(enabled ? alphaEnabled : alphaDisabled);
    }

    public static void setEnabled(Preference preference, boolean enabled) {
        if (Utils.isNull(preference))
            return;
        preference.setEnabled(enabled);
    }

    public static void setOnClickListener(View view, View.OnClickListener onClickListener) {
        if (Utils.isNull(view))
            return;
        view.setOnClickListener(onClickListener);
    }

    public static void setOnLongClickListener(View view, View.OnLongClickListener onLongClickListener) {
        if (Utils.isNull(view))
            return;
        view.setOnLongClickListener(onLongClickListener);
    }

    public static void setText(TextView textView, String text) {
        if (Utils.isNull(textView))
            return;
        textView.setText(text);
    }

    public static void setText(TextView textView, int resourceID) {
        if (Utils.isNull(textView))
            return;
        textView.setText(resourceID);
    }

    /** Sets style (i.e. Typeface.ITALIC, Typeface.BOLD) */
    public static void setTypeface(TextView textView, int style) {
        if (Utils.isNull(textView))
            return;
        // A null typeface makes TextView use the default family in the requested style, so any
        // custom font on the view is replaced.
        textView.setTypeface(null, style);
    }

    /** Returns true if screen orientation is landscape */
    public static boolean isLandscapeScreenOrientation(Context context) {
        return getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Returns screen orientation */
    private static int getScreenOrientation(Context context) {
        // A null context counts as portrait, so isLandscapeScreenOrientation returns false; an
        // undefined orientation also reads as not landscape.
        return Utils.isNull(context) ? Configuration.ORIENTATION_PORTRAIT : context.getResources().getConfiguration().orientation;
    }

    /** Checks is view is shown */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isShown(View view) {
        if (Utils.isNull(view))
            return false;

        boolean result = false;
        try {
            // View.isShown is true only when the view and all its ancestors are visible and
            // attached to a window.
            result = view.isShown();
        }
        catch (Exception e) {
            Log.e(TAG, "isShown: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    /** Raise view */
    public static void bringToFront(View view) {
        if (Utils.isNull(view))
            return;
        view.bringToFront();
    }

    /** Shows popup window */
    public static void showPopupWindowAtLocation(PopupWindow popupWindow, View parent, int gravity, int x, int y){
        if (Utils.isNull(popupWindow))
            return;
        try {
            // A failure to show the popup is logged and not rethrown, so the caller cannot tell
            // whether it appeared.
            popupWindow.showAtLocation(parent, gravity, x, y);
        }
        catch (Exception e) {
            Log.e(TAG, "showPopupWindowAtLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /** Shows progress dialog */
    public static ProgressDialog showProgressDialog(int resourceID, Context context) {
        if (Utils.isNull(context))
            return null;

        try {
            ProgressDialog progressDialog = new ProgressDialog(context);
            // The no-title feature must be requested before show(), because window features cannot
            // be changed once content is installed.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(context.getResources().getString(resourceID));
            progressDialog.show();

            // The returned dialog is the handle for dismissProgressDialog. On any failure null is
            // returned, which dismissProgressDialog accepts.
            return progressDialog;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /** Dismisses progress dialog */
    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        if (Utils.isNull(progressDialog))
            return;
        try {
            // Dismiss errors are swallowed, so calling this after the window is gone does not
            // crash.
            progressDialog.dismiss();
        }
        catch (Exception ignored) {}
    }

    /** Request focus on view */
    public static void requestFocus(View view) {
        if (Utils.isNull(view))
            return;
        // Posting defers focus until the current message, for example a pending layout, has
        // finished.
        view.post(view::requestFocus);
    }

    /** Request focus delayed (default interval is 200 ms) */
    public static void requestFocusDelayed(View view) {
        // Uses the fixed 200 ms delay.
        requestFocusDelayed(view, 200L);
    }

    /** Request delayed focus on view */
    private static void requestFocusDelayed(View view, Long delayMillis) {
        if (Utils.isNull(view))
            return;
        // The delay is unboxed here, so it must not be null; the only caller passes 200L.
        view.postDelayed(view::requestFocus, delayMillis);
    }

    /** Sets dialog background */
    public static void setDialogBackground(AlertDialog dlg, int color) {
        if (Utils.isNull(dlg)
            || Utils.isNull(dlg.getWindow()))
            return;
        // The int is used as a drawable resource ID (for example a color resource), not as an ARGB
        // value.
        dlg.getWindow().setBackgroundDrawableResource(color);
    }

    /** Sets dialog background */
    public static void setDialogBackground(android.app.AlertDialog dlg, int color) {
        if (Utils.isNull(dlg)
                || Utils.isNull(dlg.getWindow()))
            return;
        // Same behaviour as the androidx overload, for the platform AlertDialog class.
        dlg.getWindow().setBackgroundDrawableResource(color);
    }

    /** Shows popup */
    public static void showPopup(MenuPopupHelper popup) {
        if (Utils.isNull(popup))
            return;
        try {
            popup.show();
        }
        catch (Exception e) {
            Log.e(TAG, "showPopup: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /** Shows dialog */
    public static void showDialog(Dialog fragment) {
        if (Utils.isNull(fragment))
            return;
        try {
            // Errors while showing, for example when the owning window is no longer valid, are
            // logged rather than thrown.
            fragment.show();
        }
        catch (Exception e) {
            Log.e(TAG, "showDialog: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /** Shows DialogFragment */
    public static void showDialog(DialogFragment dialogFragment, Fragment parentFragment, String tagString) {
        if (Utils.isNull(parentFragment))
            return;

        // The dialog is added to the manager that holds parentFragment, so it becomes a sibling of
        // that fragment, not a child.
        UIUtils.showDialog(dialogFragment, parentFragment.getParentFragmentManager(), tagString);
    }

    /** Shows DialogFragment */
    public static void showDialog(DialogFragment dialogFragment, FragmentManager fragmentManager, String tagString) {
        try {
            if (Utils.isNull(dialogFragment)
                || Utils.isNull(fragmentManager))
                return;
            // show() commits a fragment transaction. An IllegalStateException raised after state
            // has been saved is caught and logged below.
            dialogFragment.show(fragmentManager, tagString);
        }
        catch (Exception e) {
            Log.e(TAG, "showDialog: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    public static void setChecked(Checkable checkable, boolean isChecked) {
        if (Utils.isNull(checkable))
            return;
        checkable.setChecked(isChecked);
    }

    public static void setAlpha(View view, float alpha) {
        if (Utils.isNull(view))
            return;
        view.setAlpha(alpha);
    }

    /** Sets text color according to color resource ID */
    public static void setTextColorRes(TextView textView, Integer colorID, Context context) {
        // Guarded by Utils.isNullVarArgs on both the view and the context, because the context is
        // needed to resolve the color resource.
        if (Utils.isNullVarArgs(textView, context))
            return;
        // colorID is a resource ID that is resolved to an ARGB value; setTextColor below takes the
        // ARGB value directly.
        textView.setTextColor(ContextCompat.getColor(context, colorID));
    }

    /** Sets text color according to color ID */
    public static void setTextColor(TextView view, Integer color) {
        if (Utils.isNullVarArgs(view))
            return;
        view.setTextColor(color);
    }

    /** Gets default text color */
    public static int getDefaultTextColor(Context context) {
        if (Utils.isNull(context))
            return 0;
        // A throwaway TextView picks up the context theme's default text appearance, and its color
        // is read back. A null context yields 0.
        TextView textView = new TextView(context);
        return textView.getCurrentTextColor();
    }

    /** Gets text of text view or empty string */
    public static String getText(TextView textView) {
        // Never returns null: a null view or null text gives the empty string.
        return Utils.isNull(textView) || Utils.isNull(textView.getText()) ? StringUtils.EMPTY_STRING : textView.getText().toString();
    }

    public static void setOnClickGestureDetectorListener(TextView textView, Context content, View.OnClickListener onClickListener) {
        if (Utils.isNullVarArgs(textView, onClickListener, content))
            return;
        // The detector needs a base listener; the plain SimpleOnGestureListener adds nothing, and
        // only the double-tap listener below does the work.
        GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(content, new GestureDetector.SimpleOnGestureListener());
        GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps fire only after the detector rules out a double tap, so the click
                // arrives after the double-tap timeout rather than on touch-up.
                onClickListener.onClick(textView);
                // The return values of the gesture callbacks have no effect, because onTouch below
                // always returns false.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        };

        // The double-tap listener is what makes onSingleTapConfirmed get called.
        gestureDetectorCompat.setOnDoubleTapListener(onDoubleTapListener);
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View widget, MotionEvent event) {
                // Skip tap handling while text is selected
                if (widget instanceof TextView) {
                    // This local shadows the outer textView parameter; it is the same view, cast
                    // from the touch target.
                    TextView textView = (TextView) widget;
                    // A non-empty selection means the user is selecting text, so the detector is
                    // not fed and no click fires.
                    if (textView.getSelectionStart() >= 0
                            && textView.getSelectionEnd() > textView.getSelectionStart())
                        return false;
                    gestureDetectorCompat.onTouchEvent(event);
                }
                // Returning false lets the TextView still handle the touch, so selection,
                // scrolling and links keep working.
                return false;
            }
        });
    }

    public static void setTag(View view, Object tag) {
        if (Utils.isNull(view))
            return;
        view.setTag(tag);
    }

    public static void clearTag(View view) {
        // Clearing is simply setting a null tag, with the same null-view guard.
        UIUtils.setTag(view, null);
    }

    public static void setIcon(Preference preference, int iconResourceID) {
        if (Utils.isNull(preference))
            return;
        preference.setIcon(iconResourceID);
    }

    public static void setTitle(Preference preference, int titleResourceID) {
        if (Utils.isNull(preference))
            return;
        preference.setTitle(titleResourceID);
    }
    public static void setTitle(Preference preference, String title) {
        if (Utils.isNull(preference))
            return;
        preference.setTitle(title);
    }

    public static void setSummary(Preference preference, String summary) {
        if (Utils.isNull(preference))
            return;
        preference.setSummary(summary);
    }

    public static void setPresets(ColorPreferenceCompat preference, int[] presets) {
        if (Utils.isNull(preference))
            return;
        // The presets array is passed to the color picker unchanged.
        preference.setPresets(presets);
    }

    public static void setImageViewGrayed(ImageView imageView, boolean isGrayed) {
        // There is no null check on imageView here, unlike the other ImageView helpers.
        if (isGrayed) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 drops all color, so the image is drawn in grayscale.
            matrix.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
            // 128 of 255 draws the image at about half opacity.
            imageView.setImageAlpha(128);
        }
        else {
            // Clearing the filter and restoring alpha 255 undoes both parts of the grayed state.
            imageView.setColorFilter(null);
            imageView.setImageAlpha(255);
        }
    }

    public static void setRefreshing(SwipeRefreshLayout parent, boolean refreshing) {
        if (Utils.isNull(parent))
            return;
        // A start request while already refreshing is skipped so the indicator is not restarted.
        // Stop requests always pass through.
        if ( parent.isRefreshing() && refreshing)
            return;
        parent.setRefreshing(refreshing);
    }

    public static void setTextViewUnderline(TextView view, boolean isUnderline) {
        if (Utils.isNull(view))
            return;
        if (isUnderline) {
            // OR adds only the underline bit and leaves other paint flags such as strike-through
            // unchanged.
            view.setPaintFlags(view.getPaintFlags()  | Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
            // AND with the complement clears only the underline bit.
            view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public static void setImageResource(ImageView view, int imageResourceID) {
        if (Utils.isNull(view))
            return;
        view.setImageResource(imageResourceID);
    }

    public static void setImageBitmap(ImageView view, Bitmap imageBitmap) {
        if (Utils.isNull(view))
            return;
        view.setImageBitmap(imageBitmap);
    }

    public static void setProgressTintList(ProgressBar view, int color) {
        if (Utils.isNull(view))
            return;
        // color is an ARGB value, not a resource ID; valueOf builds a list that uses that one
        // color for every state.
        view.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setTextIsSelectable(TextView view, boolean isSelectable) {
        if (Utils.isNull(view))
            return;
        view.setTextIsSelectable(isSelectable);
    }

    public static void setMovementMethod(TextView view, MovementMethod movementMethod) {
        if (Utils.isNull(view))
            return;
        view.setMovementMethod(movementMethod);
    }

    public static TabLayout.Tab getTabByIndex(TabLayout tabHost, int index) {
        TabLayout.Tab tab;
        try {
            if (Utils.isNull(tabHost))
                return null;
            // getTabAt returns null for an out-of-range index, and so does any exception, so null
            // means the tab is not available.
            tab = tabHost.getTabAt(index);
        }
        catch (Exception ignore) {
            tab = null;
        }
        return tab;
    }

    public static void setSelection(EditText view, int position) {
        if (Utils.isNull(view))
            return;
        try {
            // setSelection throws when the position lies outside the text, for example 5 on a
            // 3-character text; that case becomes a no-op.
            view.setSelection(position);
        }
        catch (Exception ignore) { }
    }

    /** Starts activity with FLAG_ACTIVITY_NEW_TASK */
    public static void startActivityNewTask(Intent intent, Context context) {
        // Use this from a non-Activity context, where starting an activity requires the NEW_TASK
        // flag.
        startActivity(intent, true, context);
    }

    public static void startActivity(Intent intent, Context context) {
        startActivity(intent, false, context);
    }

    /**
     * Starts activity, adding Intent.FLAG_ACTIVITY_NEW_TASK when isNewTask is set
     */
    public static void startActivity(Intent intent, boolean isNewTask, Context context) {
        try {
            if (Utils.isNullVarArgs(intent, context))
                return;
            // addFlags changes the caller's Intent object, so the flag stays on it after this
            // call.
            if (isNewTask)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Failures such as ActivityNotFoundException are caught below and logged, so nothing
            // starts and the caller is not told.
            context.startActivity(intent);
        }
        catch (Exception e){
            // unknown exception
            Log.e(TAG,"startActivity: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

}
