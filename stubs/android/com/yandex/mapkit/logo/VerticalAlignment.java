// Stand-in for the Yandex MapKit enum com.yandex.mapkit.logo.VerticalAlignment, not served here.
package com.yandex.mapkit.logo;

public enum VerticalAlignment {
    BOTTOM
}
