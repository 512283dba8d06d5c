// Stand-in for the MPAndroidChart class com.github.mikephil.charting.data.LineDataSet, not served here:
// the entries of one line and how LineChart draws it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    /** How points are joined: straight lines, or curves leaving and entering each point level. */
    public enum Mode {
        LINEAR,
        HORIZONTAL_BEZIER
    }

    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private int mFillColor = Color.rgb(140, 234, 255);
    private boolean mDrawCircles = true;
    private boolean mDrawFilled = false;
    private boolean mDrawValues = true;
    private Mode mMode = Mode.LINEAR;
    private float mCubicIntensity = 0.2f;

    /** Entries are expected in ascending x order. */
    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<Entry>();
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    /** The entry whose x is nearest to the given x, or null when the set is empty. */
    public Entry getEntryForXValue(float x) {
        Entry nearest = null;
        for (Entry entry : mEntries) {
            if (entry == null)
                continue;
            if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x))
                nearest = entry;
        }
        return nearest;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setMode(Mode mode) {
        mMode = mode != null ? mode : Mode.LINEAR;
    }

    public Mode getMode() {
        return mMode;
    }

    /** Kept for the curve modes; HORIZONTAL_BEZIER does not use it. */
    public void setCubicIntensity(float intensity) {
        mCubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }
}
