// Stand-in for the MPAndroidChart class com.github.mikephil.charting.components.AxisBase, not served
// here: an axis with its label formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class AxisBase extends ComponentBase {

    private ValueFormatter mValueFormatter;
    private boolean mDrawAxisLine = true;
    /** Decimals the default formatter shows; set by the chart from the label step. */
    private int mDecimals;

    private final ValueFormatter mDefaultFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            if (Float.isNaN(value) || Float.isInfinite(value))
                return String.valueOf(value);
            return new BigDecimal(value).setScale(mDecimals, RoundingMode.HALF_UP).toPlainString();
        }
    };

    /** null restores the default numeric labels. */
    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : mDefaultFormatter;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** Sets the default formatter's decimals to suit labels this far apart. */
    public void setLabelStep(double step) {
        mDecimals = step <= 0 || step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step) - 1e-9);
    }
}
