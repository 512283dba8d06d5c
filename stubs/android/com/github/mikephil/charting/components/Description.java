// Stand-in for the MPAndroidChart class com.github.mikephil.charting.components.Description, not
// served here: a text in the chart's lower right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String mText = "Description Label";

    public Description() {
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
