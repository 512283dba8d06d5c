/*
 * Keeps a group of charts aligned with one source line chart. After a double tap, fling, pinch or
 * drag on the source, its touch matrix (zoom and offset) is copied onto each destination chart.
 * Gesture start and end, long presses and single taps change nothing. Only the destinations are
 * written, so syncing back from a destination needs a listener of its own.
 */
package valnovex.phototracker.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Gesture listener of one chart that copies its zoom and scroll to the other charts, so charts
 * drawn over the same x axis stay in step.
 */
public class CoupleChartGestureListener implements OnChartGestureListener {

    private final LineChart mSrcChart;
    /**
     * Kept as the caller's array, not copied, so a later change to an entry is seen by the next
     * sync; null entries are skipped.
     */
    private final Chart[] mDstCharts;

    public CoupleChartGestureListener(LineChart srcChart, Chart[] dstCharts) {
        mSrcChart = srcChart;
        mDstCharts = dstCharts;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        syncCharts();
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        syncCharts();
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        syncCharts();
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        syncCharts();
    }

    /**
     * Gives every other chart the source chart's view matrix (its zoom and offset).
     */
    private void syncCharts() {
        Matrix srcMatrix = mSrcChart.getViewPortHandler().getMatrixTouch();
        // Holds the 3x3 touch matrix as nine values. Each destination gets a fresh Matrix set from
        // the same values.
        float[] srcValues = new float[9];
        srcMatrix.getValues(srcValues);
        for (Chart dstChart : mDstCharts) {
            if (dstChart == null) {
                continue;
            }
            Matrix dstMatrix = new Matrix();
            dstMatrix.setValues(srcValues);
            // Passing true lets the destination redraw with the new matrix straight away.
            dstChart.getViewPortHandler().refresh(dstMatrix, dstChart, true);
        }
    }
}
