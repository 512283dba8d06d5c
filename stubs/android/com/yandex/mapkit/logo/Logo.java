// Stand-in for the Yandex MapKit interface com.yandex.mapkit.logo.Logo, not served here: the stand-in
// map draws no logo, so it only keeps the alignment.
package com.yandex.mapkit.logo;

public class Logo {

    private Alignment mAlignment;

    public Logo() {
    }

    public void setAlignment(Alignment alignment) {
        mAlignment = alignment;
    }
}
