// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.CameraListener, not served here.
package com.yandex.mapkit.map;

public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished);
}
