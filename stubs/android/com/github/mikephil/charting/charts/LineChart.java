// Stand-in for the MPAndroidChart class com.github.mikephil.charting.charts.LineChart, not served here:
// draws the line data sets over x and y axes whose labels go through the axes' ValueFormatter.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends Chart {

    private static final int LABEL_COUNT = 5;
    private static final int GRID_COLOR = Color.rgb(220, 220, 220);
    private static final int HIGHLIGHT_COLOR = Color.rgb(255, 187, 115);
    private static final String NO_DATA_TEXT = "No chart data available.";

    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private LineData mData;

    /** The data's extent, with some room above and below the y values. */
    private float mXMin, mXMax, mYMin, mYMax;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        calcMinMax();
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** Removes the data and the highlight. */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    private boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (mData != null) {
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                LineDataSet set = mData.getDataSetByIndex(i);
                for (int j = 0; set != null && j < set.getEntryCount(); j++) {
                    Entry e = set.getEntryForIndex(j);
                    if (e == null)
                        continue;
                    mXMin = Math.min(mXMin, e.getX());
                    mXMax = Math.max(mXMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (mXMin > mXMax) {
            mXMin = 0;
            mXMax = 1;
            yMin = 0;
            yMax = 1;
        }
        if (mXMin == mXMax) {
            mXMin -= 1;
            mXMax += 1;
        }
        float space = (yMax - yMin) * 0.1f;
        if (space == 0)
            space = Math.max(1f, Math.abs(yMax) * 0.1f);
        mYMin = yMin - space;
        mYMax = yMax + space;
    }

    // Value <-> pixel: values map linearly onto the content rect, then the zoom/scroll matrix applies.

    private float[] valueToPixel(float x, float y, float[] out) {
        RectF c = mViewPortHandler.getContentRect();
        out[0] = c.left + (x - mXMin) / (mXMax - mXMin) * c.width();
        out[1] = c.bottom - (y - mYMin) / (mYMax - mYMin) * c.height();
        mViewPortHandler.getMatrixTouch().mapPoints(out);
        return out;
    }

    private float[] pixelToValue(float px, float py) {
        float[] pts = new float[] { px, py };
        Matrix inverse = new Matrix();
        mViewPortHandler.getMatrixTouch().invert(inverse);
        inverse.mapPoints(pts);
        RectF c = mViewPortHandler.getContentRect();
        float w = c.width() > 0 ? c.width() : 1;
        float h = c.height() > 0 ? c.height() : 1;
        return new float[] {
                mXMin + (pts[0] - c.left) / w * (mXMax - mXMin),
                mYMin + (c.bottom - pts[1]) / h * (mYMax - mYMin) };
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (!hasData())
            return null;
        float touchX = pixelToValue(x, y)[0];
        Highlight best = null;
        float bestDx = 0, bestDy = 0;
        float[] p = new float[2];
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            Entry e = set == null ? null : set.getEntryForXValue(touchX);
            if (e == null)
                continue;
            valueToPixel(e.getX(), e.getY(), p);
            float dx = Math.abs(p[0] - x), dy = Math.abs(p[1] - y);
            if (best == null || dx < bestDx || (dx == bestDx && dy < bestDy)) {
                best = new Highlight(e.getX(), e.getY(), i);
                bestDx = dx;
                bestDy = dy;
            }
        }
        return best;
    }

    @Override
    protected Highlight getHighlightForX(float x, int dataSetIndex) {
        LineDataSet set = mData == null ? null : mData.getDataSetByIndex(dataSetIndex);
        Entry e = set == null ? null : set.getEntryForXValue(x);
        return e == null ? null : new Highlight(e.getX(), e.getY(), dataSetIndex);
    }

    @Override
    protected Entry getEntryForHighlight(Highlight high) {
        LineDataSet set = mData == null ? null : mData.getDataSetByIndex(high.getDataSetIndex());
        return set == null ? null : set.getEntryForXValue(high.getX());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float pad = 5 * density;
        mTextPaint.setTextSize(10 * density);
        mTextPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        if (!hasData()) {
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        calcMinMax();

        // Vertical extent first: the y labels depend on it, and the side widths on the y labels.
        boolean xAxisOn = mXAxis.isEnabled();
        boolean xTop = xAxisOn && mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        boolean xBottom = xAxisOn && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = pad + (xTop ? textHeight + pad : 0);
        float bottom = getHeight() - pad - (xBottom ? textHeight + pad : 0)
                - (mLegend.isEnabled() ? textHeight + pad : 0);
        RectF old = mViewPortHandler.getContentRect();
        mViewPortHandler.setContentRect(old.left, top, old.right, bottom);

        float[] yRange = visibleYRange();
        List<Float> yLabels = labels(yRange[0], yRange[1], mAxisLeft);
        float labelWidth = 0;
        for (Float v : yLabels)
            labelWidth = Math.max(labelWidth, mTextPaint.measureText(mAxisLeft.getValueFormatter().getFormattedValue(v)));
        float left = mAxisLeft.isEnabled() ? axisWidth(mAxisLeft, labelWidth + 2 * pad, density) : pad;
        float right = getWidth() - (mAxisRight.isEnabled() ? axisWidth(mAxisRight, labelWidth + 2 * pad, density) : pad);
        mViewPortHandler.setContentRect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        RectF content = mViewPortHandler.getContentRect();

        float[] p = new float[2];
        mGridPaint.setColor(GRID_COLOR);
        mGridPaint.setStrokeWidth(1);

        // y grid and labels
        yRange = visibleYRange();
        yLabels = labels(yRange[0], yRange[1], mAxisLeft);
        for (Float v : yLabels) {
            valueToPixel(mXMin, v, p);
            if (p[1] < content.top - 1 || p[1] > content.bottom + 1)
                continue;
            canvas.drawLine(content.left, p[1], content.right, p[1], mGridPaint);
            if (mAxisLeft.isEnabled()) {
                mTextPaint.setColor(mAxisLeft.getTextColor());
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(mAxisLeft.getValueFormatter().getFormattedValue(v), content.left - pad, p[1] + textHeight / 3, mTextPaint);
            }
            // The right axis prints labels at the values computed for the left axis and takes the
            // left axis's label width. In MPAndroidChart each y axis gets its own range and
            // labels.
            if (mAxisRight.isEnabled()) {
                mTextPaint.setColor(mAxisRight.getTextColor());
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mAxisRight.getValueFormatter().getFormattedValue(v), content.right + pad, p[1] + textHeight / 3, mTextPaint);
            }
        }

        // x grid and labels
        float xStart = pixelToValue(content.left, content.bottom)[0];
        float xEnd = pixelToValue(content.right, content.bottom)[0];
        List<Float> xLabels = labels(xStart, xEnd, mXAxis);
        for (Float v : xLabels) {
            valueToPixel(v, mYMin, p);
            if (p[0] < content.left - 1 || p[0] > content.right + 1)
                continue;
            canvas.drawLine(p[0], content.top, p[0], content.bottom, mGridPaint);
            if (xAxisOn) {
                mTextPaint.setColor(mXAxis.getTextColor());
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                float y = xBottom ? content.bottom + pad - fm.ascent : content.top - pad - fm.descent;
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(v), p[0], y, mTextPaint);
            }
        }

        // axis lines
        mGridPaint.setColor(Color.GRAY);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled())
            canvas.drawLine(content.left, content.top, content.left, content.bottom, mGridPaint);
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled())
            canvas.drawLine(content.right, content.top, content.right, content.bottom, mGridPaint);
        if (xAxisOn && mXAxis.isDrawAxisLineEnabled()) {
            float y = xBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, mGridPaint);
        }

        // data
        canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            if (set != null && set.getEntryCount() > 0)
                drawDataSet(canvas, set, content, density);
        }
        drawHighlight(canvas, content, density);
        canvas.restore();

        // legend and description
        float baseline = getHeight() - pad - fm.descent;
        if (mLegend.isEnabled()) {
            float x = pad;
            float box = textHeight * 0.6f;
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                LineDataSet set = mData.getDataSetByIndex(i);
                if (set == null)
                    continue;
                mFillPaint.setColor(set.getColor());
                mFillPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, baseline - box, x + box, baseline, mFillPaint);
                x += box + pad;
                String label = set.getLabel() != null ? set.getLabel() : "";
                mTextPaint.setColor(mLegend.getTextColor());
                canvas.drawText(label, x, baseline, mTextPaint);
                x += mTextPaint.measureText(label) + 2 * pad;
            }
        }
        if (mDescription != null && mDescription.isEnabled() && mDescription.getText() != null) {
            mTextPaint.setColor(mDescription.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - pad, baseline, mTextPaint);
        }
    }

    private float axisWidth(YAxis axis, float needed, float density) {
        float width = needed;
        if (axis.getMinWidth() > 0)
            width = Math.max(width, axis.getMinWidth() * density);
        if (axis.getMaxWidth() > 0)
            width = Math.min(width, axis.getMaxWidth() * density);
        return width;
    }

    private float[] visibleYRange() {
        RectF c = mViewPortHandler.getContentRect();
        float a = pixelToValue(c.left, c.bottom)[1];
        float b = pixelToValue(c.left, c.top)[1];
        return new float[] { Math.min(a, b), Math.max(a, b) };
    }

    /** About LABEL_COUNT round values (steps of 1, 2 or 5 times a power of ten) from min to max. */
    private static List<Float> labels(float min, float max, com.github.mikephil.charting.components.AxisBase axis) {
        List<Float> result = new ArrayList<>();
        double range = max - min;
        if (!(range > 0) || Double.isInfinite(range))
            return result;
        double rough = range / LABEL_COUNT;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double residual = rough / magnitude;
        double step = (residual > 5 ? 10 : residual > 2 ? 5 : residual > 1 ? 2 : 1) * magnitude;
        axis.setLabelStep(step);
        double first = Math.ceil(min / step) * step;
        for (double v = first; v <= max + step * 1e-6 && result.size() <= LABEL_COUNT * 3; v += step)
            result.add((float) (Math.abs(v) < step * 1e-6 ? 0 : v));
        return result;
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, RectF content, float density) {
        float[] p = new float[2];
        float prevX = 0, prevY = 0, firstX = 0, lastX = 0;
        boolean started = false;
        mPath.reset();
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            if (e == null)
                continue;
            valueToPixel(e.getX(), e.getY(), p);
            if (!started) {
                mPath.moveTo(p[0], p[1]);
                firstX = p[0];
                started = true;
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (prevX + p[0]) / 2;
                mPath.cubicTo(midX, prevY, midX, p[1], p[0], p[1]);
            } else {
                mPath.lineTo(p[0], p[1]);
            }
            prevX = p[0];
            prevY = p[1];
            lastX = p[0];
        }
        if (!started)
            return;

        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(mPath);
            fill.lineTo(lastX, content.bottom);
            fill.lineTo(firstX, content.bottom);
            fill.close();
            mFillPaint.setStyle(Paint.Style.FILL);
            // The fill is painted in the data set's fill colour at full opacity. MPAndroidChart
            // combines that colour with the set's fill alpha, which is 85 by default.
            mFillPaint.setColor(set.getFillColor());
            canvas.drawPath(fill, mFillPaint);
        }

        mLinePaint.setStyle(Paint.Style.STROKE);
        // The line is always one dp wide here, whatever line width the data set holds.
        // MPAndroidChart strokes with the data set's line width.
        mLinePaint.setStrokeWidth(1 * density);
        mLinePaint.setColor(set.getColor());
        canvas.drawPath(mPath, mLinePaint);

        if (set.isDrawCirclesEnabled() || set.isDrawValuesEnabled()) {
            mFillPaint.setStyle(Paint.Style.FILL);
            mFillPaint.setColor(set.getColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(set.getColor());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (e == null)
                    continue;
                valueToPixel(e.getX(), e.getY(), p);
                if (p[0] < content.left - 1 || p[0] > content.right + 1)
                    continue;
                if (set.isDrawCirclesEnabled())
                    canvas.drawCircle(p[0], p[1], 4 * density, mFillPaint);
                if (set.isDrawValuesEnabled())
                    canvas.drawText(mAxisLeft.getValueFormatter().getFormattedValue(e.getY()), p[0], p[1] - 6 * density, mTextPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas, RectF content, float density) {
        if (mHighlight == null)
            return;
        Entry e = getEntryForHighlight(mHighlight);
        if (e == null)
            return;
        float[] p = valueToPixel(e.getX(), e.getY(), new float[2]);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1 * density);
        mLinePaint.setColor(HIGHLIGHT_COLOR);
        canvas.drawLine(p[0], content.top, p[0], content.bottom, mLinePaint);
        canvas.drawLine(content.left, p[1], content.right, p[1], mLinePaint);
    }
}
