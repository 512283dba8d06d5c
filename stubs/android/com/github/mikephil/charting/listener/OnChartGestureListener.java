// Stand-in for the MPAndroidChart interface com.github.mikephil.charting.listener.OnChartGestureListener,
// not served here: the touch gestures performed on a chart.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {
    void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /** Called after the chart's zoom changed by the given factors. */
    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    /** Called after the chart was dragged by the given pixels. */
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
