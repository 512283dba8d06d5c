// Stand-in for the MPAndroidChart class com.github.mikephil.charting.data.Entry, not served here: one
// point (x, y) of a data set.
package com.github.mikephil.charting.data;

public class Entry {

    private float mX;
    private float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }
}
