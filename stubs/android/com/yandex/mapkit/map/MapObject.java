// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.MapObject, not served here: something
// placed on the map, with user data and tap listeners.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MapObject {

    private Object mUserData;
    private final List<MapObjectTapListener> mTapListeners = new CopyOnWriteArrayList<>();
    private float mZIndex;
    private boolean mVisible = true;
    MapObjectCollection mParent;

    MapObject(MapObjectCollection parent) {
        mParent = parent;
    }

    public Object getUserData() {
        return mUserData;
    }

    public void setUserData(Object userData) {
        mUserData = userData;
    }

    public void addTapListener(MapObjectTapListener tapListener) {
        if (tapListener != null)
            mTapListeners.add(tapListener);
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** Offers a tap to this object's listeners, then to its collections'; true when one took it. */
    boolean dispatchTap(MapObject target, Point point) {
        for (MapObjectTapListener listener : mTapListeners) {
            if (listener.onMapObjectTap(target, point))
                return true;
        }
        return mParent != null && mParent.dispatchTap(target, point);
    }

    /** Distance in pixels from the screen point to this object, or -1 when it is not hit. */
    abstract float hitDistance(MapWindow window, float x, float y);
}
