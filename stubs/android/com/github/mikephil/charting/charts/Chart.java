// Stand-in for the MPAndroidChart class com.github.mikephil.charting.charts.Chart, not served here: the
// base chart view with its x axis, legend, description, highlight, listeners and zoom/scroll.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart extends ViewGroup {

    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    protected Description mDescription = new Description();
    /** The highlighted entry, or null. */
    protected Highlight mHighlight;

    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private ChartTouchListener mChartTouchListener;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mChartTouchListener = new ChartTouchListener(this);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /** Resets zoom and scroll, so all data shows. */
    public void fitScreen() {
        mViewPortHandler.refresh(new Matrix(), this, true);
    }

    /**
     * Highlights the entry of the data set nearest to x (y is not needed to find it). NaN x, or
     * no such entry, clears the highlight. callListener tells the selection listener.
     */
    public void highlightValue(float x, float y, int dataSetIndex, boolean callListener) {
        highlightValue(Float.isNaN(x) ? null : getHighlightForX(x, dataSetIndex), callListener);
    }

    /** Highlights h (null clears), telling the selection listener if callListener. */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry entry = high == null ? null : getEntryForHighlight(high);
        mHighlight = entry == null ? null : high;
        if (callListener && mSelectionListener != null) {
            if (mHighlight == null)
                mSelectionListener.onNothingSelected();
            else
                mSelectionListener.onValueSelected(entry, mHighlight);
        }
        invalidate();
    }

    public Highlight getHighlighted() {
        return mHighlight;
    }

    /** The highlight for the entry nearest to a touch on the view, or null. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** The highlight for the entry of the data set whose x is nearest, or null. */
    protected abstract Highlight getHighlightForX(float x, int dataSetIndex);

    protected abstract Entry getEntryForHighlight(Highlight high);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mChartTouchListener.onTouch(this, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
