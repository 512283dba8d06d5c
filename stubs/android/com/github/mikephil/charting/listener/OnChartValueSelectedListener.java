// Stand-in for the MPAndroidChart interface
// com.github.mikephil.charting.listener.OnChartValueSelectedListener, not served here.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    /** An entry was highlighted, by a tap or by Chart.highlightValue with callListener true. */
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
