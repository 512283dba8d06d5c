// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.Map, not served here: the map's
// camera, map objects and listeners. It renders nothing; moves take effect at once.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.logo.Logo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {

    /** Told when a move ends. */
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapWindow mWindow;
    private final MapObjectCollection mMapObjects = new MapObjectCollection(null);
    private final Logo mLogo = new Logo();
    private final List<CameraListener> mCameraListeners = new CopyOnWriteArrayList<>();
    private final List<InputListener> mInputListeners = new CopyOnWriteArrayList<>();
    private volatile CameraPosition mCameraPosition = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);

    Map(MapWindow window) {
        mWindow = window;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** Moves the camera at once, tells the camera listeners, then the callback (may be null). */
    public void move(CameraPosition cameraPosition, Animation animation, CameraCallback cameraCallback) {
        setCameraPosition(cameraPosition, CameraUpdateReason.APPLICATION, true);
        if (cameraCallback != null)
            cameraCallback.onMoveFinished(true);
    }

    /** The camera position that shows the whole box in the map view. */
    public CameraPosition cameraPosition(BoundingBox boundingBox) {
        return mWindow.fit(boundingBox);
    }

    /** The area shown, from the camera target and zoom and the view's size. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(mWindow.screenToWorld(0, mWindow.height()),
                mWindow.screenToWorld(mWindow.width(), 0));
    }

    public MapObjectCollection getMapObjects() {
        return mMapObjects;
    }

    public Logo getLogo() {
        return mLogo;
    }

    public void addCameraListener(CameraListener cameraListener) {
        if (cameraListener != null)
            mCameraListeners.add(cameraListener);
    }

    public void addInputListener(InputListener inputListener) {
        if (inputListener != null)
            mInputListeners.add(inputListener);
    }

    void setCameraPosition(CameraPosition cameraPosition, CameraUpdateReason reason, boolean finished) {
        if (cameraPosition == null)
            return;
        mCameraPosition = cameraPosition;
        for (CameraListener listener : mCameraListeners)
            listener.onCameraPositionChanged(this, cameraPosition, reason, finished);
    }

    /** A tap: the map object under it gets it first, else the input listeners. */
    void onTap(float x, float y) {
        Point point = mWindow.screenToWorld(x, y);
        MapObject hit = mMapObjects.findHit(mWindow, x, y);
        if (hit != null && hit.dispatchTap(hit, point))
            return;
        for (InputListener listener : mInputListeners)
            listener.onMapTap(this, point);
    }

    void onLongTap(float x, float y) {
        Point point = mWindow.screenToWorld(x, y);
        for (InputListener listener : mInputListeners)
            listener.onMapLongTap(this, point);
    }
}
