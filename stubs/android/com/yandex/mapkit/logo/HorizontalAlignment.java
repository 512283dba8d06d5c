// Stand-in for the Yandex MapKit enum com.yandex.mapkit.logo.HorizontalAlignment, not served here.
package com.yandex.mapkit.logo;

public enum HorizontalAlignment {
    LEFT
}
