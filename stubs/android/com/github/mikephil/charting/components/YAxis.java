// Stand-in for the MPAndroidChart class com.github.mikephil.charting.components.YAxis, not served here.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** Width limits of the axis (labels included) in dp; 0 means none. */
    private float mMinWidth = 0f;
    private float mMaxWidth = 0f;

    public void setMinWidth(float minWidth) {
        mMinWidth = minWidth;
    }

    public float getMinWidth() {
        return mMinWidth;
    }

    public void setMaxWidth(float maxWidth) {
        mMaxWidth = maxWidth;
    }

    public float getMaxWidth() {
        return mMaxWidth;
    }
}
