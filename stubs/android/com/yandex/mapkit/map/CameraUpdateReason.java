// Stand-in for the Yandex MapKit enum com.yandex.mapkit.map.CameraUpdateReason, not served here: why
// the camera moved.
package com.yandex.mapkit.map;

public enum CameraUpdateReason {
    GESTURES,
    APPLICATION
}
