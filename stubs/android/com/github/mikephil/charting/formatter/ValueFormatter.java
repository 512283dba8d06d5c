// Stand-in for the MPAndroidChart class com.github.mikephil.charting.formatter.ValueFormatter, not
// served here: turns an axis value into its label.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("#,##0.##");

    /** Called for each label drawn; by default the number with up to two decimals. */
    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
