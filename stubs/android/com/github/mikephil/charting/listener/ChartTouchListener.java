// Stand-in for the MPAndroidChart class com.github.mikephil.charting.listener.ChartTouchListener, not
// served here: a chart's touch handling (tap to highlight, drag, pinch and double tap to zoom) and
// the gestures it reports to the chart's OnChartGestureListener.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Turns touches into zoom, drag and highlight changes: every event goes to a scale detector and a
 * gesture detector, their callbacks rewrite the view port matrix through refresh and report to the
 * chart's gesture listener, and onTouch brackets each gesture with start and end calls.
 */
public class ChartTouchListener implements View.OnTouchListener {

    /**
     * Lacks the library's X_ZOOM, Y_ZOOM and ROTATE values.
     */
    public enum ChartGesture {
        NONE,
        DRAG,
        PINCH_ZOOM,
        DOUBLE_TAP,
        SINGLE_TAP,
        LONG_PRESS,
        FLING
    }

    private static final float DOUBLE_TAP_ZOOM = 1.4f;

    private final Chart mChart;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private MotionEvent mCurrentEvent;

    public ChartTouchListener(Chart chart) {
        mChart = chart;
        mGestureDetector = new GestureDetector(chart.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This stub highlights only after the double-tap wait has passed and checks no
                // highlight-per-tap setting, while the library highlights on tap up when that
                // setting is on.
                mLastGesture = ChartGesture.SINGLE_TAP;
                OnChartGestureListener listener = mChart.getOnChartGestureListener();
                if (listener != null)
                    listener.onChartSingleTapped(e);
                Highlight h = mChart.getHighlightByTouchPoint(e.getX(), e.getY());
                // A tap on the highlighted entry clears the highlight.
                if (h != null && h.equalTo(mChart.getHighlighted()))
                    h = null;
                mChart.highlightValue(h, true);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms without checking the chart's double-tap-zoom setting, which the library
                // honours.
                mLastGesture = ChartGesture.DOUBLE_TAP;
                Matrix matrix = new Matrix(mChart.getViewPortHandler().getMatrixTouch());
                matrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                mChart.getViewPortHandler().refresh(matrix, mChart, true);
                OnChartGestureListener listener = mChart.getOnChartGestureListener();
                if (listener != null)
                    listener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLastGesture = ChartGesture.LONG_PRESS;
                OnChartGestureListener listener = mChart.getOnChartGestureListener();
                if (listener != null)
                    listener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress() || e2.getPointerCount() > 1)
                    return false;
                mLastGesture = ChartGesture.DRAG;
                Matrix matrix = new Matrix(mChart.getViewPortHandler().getMatrixTouch());
                matrix.postTranslate(-distanceX, -distanceY);
                mChart.getViewPortHandler().refresh(matrix, mChart, true);
                OnChartGestureListener listener = mChart.getOnChartGestureListener();
                if (listener != null)
                    listener.onChartTranslate(e2, -distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastGesture = ChartGesture.FLING;
                OnChartGestureListener listener = mChart.getOnChartGestureListener();
                if (listener != null)
                    listener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(chart.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mLastGesture = ChartGesture.PINCH_ZOOM;
                float scaleX = detector.getPreviousSpanX() > 0 ? detector.getCurrentSpanX() / detector.getPreviousSpanX() : detector.getScaleFactor();
                float scaleY = detector.getPreviousSpanY() > 0 ? detector.getCurrentSpanY() / detector.getPreviousSpanY() : detector.getScaleFactor();
                Matrix matrix = new Matrix(mChart.getViewPortHandler().getMatrixTouch());
                matrix.postScale(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
                mChart.getViewPortHandler().refresh(matrix, mChart, true);
                OnChartGestureListener listener = mChart.getOnChartGestureListener();
                if (listener != null)
                    listener.onChartScale(mCurrentEvent, scaleX, scaleY);
                return true;
            }
        });
    }

    public ChartGesture getLastGesture() {
        return mLastGesture;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mCurrentEvent = event;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent parent = mChart.getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
            if (listener != null)
                listener.onChartGestureStart(event, mLastGesture);
            mLastGesture = ChartGesture.NONE;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ViewParent parent = mChart.getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(false);
            if (listener != null)
                listener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }
}
