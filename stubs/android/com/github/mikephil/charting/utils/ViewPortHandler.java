// Stand-in for the MPAndroidChart class com.github.mikephil.charting.utils.ViewPortHandler, not served
// here: the chart's content area and its zoom/scroll matrix (applied to content pixels when drawing).
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.github.mikephil.charting.charts.Chart;

public class ViewPortHandler {

    private static final float MAX_SCALE = 100f;

    private final Matrix mMatrixTouch = new Matrix();
    private final RectF mContentRect = new RectF();

    /** The live zoom/scroll matrix; change it through refresh. */
    public Matrix getMatrixTouch() {
        return mMatrixTouch;
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, right, bottom);
        limit(mMatrixTouch);
    }

    /**
     * Takes newMatrix as the chart's matrix, kept within limits: zoom 1..100 on each axis, and no
     * scrolling past the data's edges. Redraws the chart if invalidate.
     */
    public Matrix refresh(Matrix newMatrix, Chart chart, boolean invalidate) {
        mMatrixTouch.set(newMatrix);
        limit(mMatrixTouch);
        if (invalidate && chart != null)
            chart.invalidate();
        newMatrix.set(mMatrixTouch);
        return newMatrix;
    }

    private void limit(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = Math.max(1f, Math.min(MAX_SCALE, values[Matrix.MSCALE_X]));
        float scaleY = Math.max(1f, Math.min(MAX_SCALE, values[Matrix.MSCALE_Y]));
        float l = mContentRect.left, r = mContentRect.right, t = mContentRect.top, b = mContentRect.bottom;
        values[Matrix.MSCALE_X] = scaleX;
        values[Matrix.MSCALE_Y] = scaleY;
        values[Matrix.MTRANS_X] = Math.max(r - scaleX * r, Math.min(l - scaleX * l, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(b - scaleY * b, Math.min(t - scaleY * t, values[Matrix.MTRANS_Y]));
        values[Matrix.MSKEW_X] = 0;
        values[Matrix.MSKEW_Y] = 0;
        values[Matrix.MPERSP_0] = 0;
        values[Matrix.MPERSP_1] = 0;
        values[Matrix.MPERSP_2] = 1;
        matrix.setValues(values);
    }
}
