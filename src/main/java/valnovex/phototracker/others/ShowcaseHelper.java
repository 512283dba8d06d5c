/*
 * Runs a tutorial as a chain of tooltips queued with add. showNext shows the first step whose
 * preference key is still marked for showing. Dismissing a tooltip clears that key, so the
 * following step becomes the first pending one, and a press inside the tooltip continues the chain
 * at once. A counter limits how many dismissals keep chaining until clearTooltipsCounter resets
 * it.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.simpletooltip.SimpleTooltip;
import valnovex.phototracker.utils.Utils;

public class ShowcaseHelper {
    /**
     * Chaining stops once this many tooltips have been dismissed since the last reset.
     */
    private static final int TOOLTIPS_MAX_COUNT = 3;
    private Activity mActivity;
    private SimpleTooltip mSimpleTooltip;
    private int mCounter;
    private List<ShowcaseDescriptor> mTutorialList = new ArrayList<>();

    public ShowcaseHelper(Activity activity) {
        super();
        mActivity = activity;
    }

    /**
     * Adds a step using Gravity.TOP.
     */
    public void add(final View targetView, int titleResId, String prefSettingName) {
        add(targetView, titleResId, prefSettingName, Gravity.TOP);
    }

    /**
     * Null anchors are skipped and never queued.
     */
    public void add(final View targetView, int titleResId, String prefSettingName, int gravity) {
        if (Utils.isNull(targetView)) {
            return;
        }
        mTutorialList.add(new ShowcaseDescriptor(targetView, titleResId, prefSettingName, gravity));
    }

    public void clearTooltipsCounter() {
        mCounter = 0;
    }

    /**
     * Does nothing when the activity is missing or finishing, or when the tutorial is switched off
     * in Settings. Otherwise it shows at most one tooltip, for the first step still marked in its
     * preference.
     */
    public void showNext() {
        if (Utils.isNull(mTutorialList)) {
            return;
        }
        if (Utils.isNull(mActivity) || mActivity.isFinishing()) {
            return;
        }
        if (!Settings.get(mActivity).isTutorial()) {
            return;
        }
        for(final ShowcaseDescriptor showcaseDescriptor : mTutorialList) {
            if (Settings.get(mActivity).isTutorialShow(showcaseDescriptor.getPrefSetting())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes any open tooltip first, so only one is shown at a time.
                        dismissTooltip();
                        mSimpleTooltip = new SimpleTooltip.Builder(mActivity)
                                .anchorView(showcaseDescriptor.getTargetView())
                                .text(showcaseDescriptor.getTitleResId())
                                .textColor(R.color.dark_gray)
                                .backgroundColor(ContextCompat.getColor(mActivity, R.color.white_smoke))
                                .arrowColor(ContextCompat.getColor(mActivity, R.color.white_smoke))
                                .gravity(showcaseDescriptor.getGravity())
                                .animated(Build.VERSION.SDK_INT != 24)
                                .animationDuration(800)
                                .transparentOverlay(false)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        // Clearing the key before the recursive showNext lets that
                                        // call pick the following step instead of this one.
                                        Settings.get(mActivity).setTutorialShow(showcaseDescriptor.getPrefSetting(), false);
                                        mCounter = mCounter + 1;
                                        // Example: dismissals 1 and 2 can chain, and the third
                                        // brings the counter to 3 and ends the chain; chaining
                                        // also requires that the tooltip was pressed inside.
                                        if (mCounter < TOOLTIPS_MAX_COUNT) {
                                            if (tooltip.isPressedInside()) {
                                                showNext();
                                            }
                                        }
                                    }
                                }).build();
                        mSimpleTooltip.show();
                    }
                });
                break;
            }
        }
    }

    /**
     * Exceptions from dismiss are swallowed so an old tooltip cannot block the next one.
     */
    private void dismissTooltip() {
        if (Utils.isNull(mSimpleTooltip)) {
            return;
        }
        try {
            mSimpleTooltip.dismiss();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Returns the first AppCompatImageButton child of the toolbar that has no id (-1, View.NO_ID),
     * or null if there is none.
     */
    public static View findMainMenuButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View view = toolbar.getChildAt(i);
            if (view instanceof AppCompatImageButton) {
                final AppCompatImageButton imageButton = (AppCompatImageButton) view;
                if (imageButton.getId() == -1) {
                    return imageButton;
                }
            }
        }
        return null;
    }
}
