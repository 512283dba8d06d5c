/*
 * Holds one tutorial step for ShowcaseHelper: the anchor view, the text resource, the preference
 * key that records whether the step is still to be shown, and the tooltip gravity, all fixed at
 * construction.
 */
package valnovex.phototracker.others;

import android.view.View;

public class ShowcaseDescriptor {
    private int mTitleResId;
    private View mTargetView;
    private String mPrefSetting;
    private int mGravity;

    public ShowcaseDescriptor(View targetView, int titleResId, String prefSetting, int gravity) {
        mTitleResId = titleResId;
        mTargetView = targetView;
        mPrefSetting = prefSetting;
        mGravity = gravity;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public View getTargetView() {
        return mTargetView;
    }

    public String getPrefSetting() {
        return mPrefSetting;
    }

    public int getGravity() { return mGravity; }
}
