// Stand-in for the Yandex MapKit class com.yandex.mapkit.MapKitFactory, not served here: no renderer
// or key is needed by the stand-in map, so these are no-ops.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {

    private static final MapKit sInstance = new MapKit();

    private MapKitFactory() {
    }

    public static void setApiKey(String apiKey) {
    }

    public static void initialize(Context context) {
    }

    public static MapKit getInstance() {
        return sInstance;
    }
}
