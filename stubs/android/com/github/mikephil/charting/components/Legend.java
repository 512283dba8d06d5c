// Stand-in for the MPAndroidChart class com.github.mikephil.charting.components.Legend, not served
// here: the data sets' colours and labels under the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
