/*
 * Narrows a text view's measured width to its widest laid-out line whenever the width is not
 * fixed. Otherwise, wrapped multi-line text would leave empty space beside the shorter lines. It
 * measures once normally to obtain a text layout, computes the needed width from that layout, and
 * measures again with that smaller bound.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class WrapContentTextView extends AppCompatTextView {

    public WrapContentTextView(Context context) {
        super(context);
    }

    public WrapContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass lays out the text at the widest allowed width, which produces the Layout
        // that the line widths are read from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An EXACTLY width is respected as given; only AT_MOST and UNSPECIFIED widths are
        // narrowed.
        if (widthMode != MeasureSpec.EXACTLY) {
            Layout layout = getLayout();
            if (layout != null) {
                int width = (int) Math.ceil(getMaxLineWidth(layout)) + getCompoundPaddingLeft() + getCompoundPaddingRight();
                // The width only ever shrinks; since the widest line fits within the new AT_MOST
                // bound, the second pass wraps the text into the same lines.
                if (width < getMeasuredWidth()) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    /**
     * Returns 0 for a layout with no lines.
     */
    private float getMaxLineWidth(Layout layout) {
        float max_width = 0.0f;
        int lines = layout.getLineCount();
        for (int i = 0; i < lines; i++) {
            if (layout.getLineWidth(i) > max_width) {
                max_width = layout.getLineWidth(i);
            }
        }
        return max_width;
    }

}
