// Stand-in for the Yandex MapKit interface com.yandex.mapkit.MapKit, not served here: the MapKit
// instance, whose start and stop do nothing in this stand-in.
package com.yandex.mapkit;

public class MapKit {

    MapKit() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
