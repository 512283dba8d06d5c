// Stand-in for the Yandex MapKit class com.yandex.mapkit.logo.Alignment, not served here: where the
// map logo sits.
package com.yandex.mapkit.logo;

public class Alignment {

    private final HorizontalAlignment mHorizontalAlignment;
    private final VerticalAlignment mVerticalAlignment;

    public Alignment(HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
        mHorizontalAlignment = horizontalAlignment;
        mVerticalAlignment = verticalAlignment;
    }
}
