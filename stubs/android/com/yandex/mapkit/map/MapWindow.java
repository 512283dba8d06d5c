// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.MapWindow, not served here: the map
// view's projection (Web Mercator, 256 dp tiles, no tilt or rotation) and its touch input.
package com.yandex.mapkit.map;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {

    private static final float TILE_DP = 256f;
    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 19f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final View mView;
    private final Map mMap;
    private final GestureDetector mGestureDetector;
    private boolean mScrolling;

    public MapWindow(View view) {
        mView = view;
        mMap = new Map(this);
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mMap.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mMap.onLongTap(e.getX(), e.getY());
            }

            // Only taps, long presses and one-finger drags reach the map in this stub; pinch zoom,
            // rotation and fling do nothing, unlike MapKit's own map view.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mScrolling = true;
                panBy(distanceX, distanceY, false);
                return true;
            }
        });
    }

    public Map getMap() {
        return mMap;
    }

    /**
     * Projects onto a flat, north-up Mercator plane and ignores the camera's azimuth and tilt,
     * which MapKit's own projection takes into account.
     */
    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = mMap.getCameraPosition();
        double size = worldSize(camera.getZoom());
        Point target = camera.getTarget();
        float x = (float) (width() / 2.0 + (mercatorX(point.getLongitude()) - mercatorX(target.getLongitude())) * size);
        float y = (float) (height() / 2.0 + (mercatorY(point.getLatitude()) - mercatorY(target.getLatitude())) * size);
        return new ScreenPoint(x, y);
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        return screenToWorld(screenPoint.getX(), screenPoint.getY());
    }

    /** Fed by MapView: taps, long taps and drags (which pan the camera). */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScrolling) {
            mScrolling = false;
            mMap.setCameraPosition(mMap.getCameraPosition(), CameraUpdateReason.GESTURES, true);
        }
        return handled;
    }

    Point screenToWorld(float x, float y) {
        CameraPosition camera = mMap.getCameraPosition();
        double size = worldSize(camera.getZoom());
        Point target = camera.getTarget();
        double mx = mercatorX(target.getLongitude()) + (x - width() / 2.0) / size;
        double my = mercatorY(target.getLatitude()) + (y - height() / 2.0) / size;
        return new Point(latitude(my), longitude(mx));
    }

    /** The camera that shows the whole box, centred on it. */
    CameraPosition fit(BoundingBox box) {
        Point sw = box.getSouthWest();
        Point ne = box.getNorthEast();
        double x1 = mercatorX(sw.getLongitude()), x2 = mercatorX(ne.getLongitude());
        double y1 = mercatorY(ne.getLatitude()), y2 = mercatorY(sw.getLatitude());
        Point target = new Point(latitude((y1 + y2) / 2), longitude((x1 + x2) / 2));
        double tile = TILE_DP * getDensity();
        double w = width() > 0 ? width() : tile;
        double h = height() > 0 ? height() : tile;
        double zoom = MAX_ZOOM;
        if (x2 - x1 > 0)
            zoom = Math.min(zoom, log2(w / ((x2 - x1) * tile)));
        if (y2 - y1 > 0)
            zoom = Math.min(zoom, log2(h / ((y2 - y1) * tile)));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(target, (float) zoom, 0f, 0f);
    }

    int width() {
        return mView.getWidth();
    }

    int height() {
        return mView.getHeight();
    }

    float getDensity() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private void panBy(float dx, float dy, boolean finished) {
        CameraPosition camera = mMap.getCameraPosition();
        double size = worldSize(camera.getZoom());
        Point target = camera.getTarget();
        double mx = mercatorX(target.getLongitude()) + dx / size;
        double my = mercatorY(target.getLatitude()) + dy / size;
        // A drag here keeps the zoom but resets azimuth and tilt to 0, where a MapKit drag keeps
        // them.
        mMap.setCameraPosition(new CameraPosition(new Point(latitude(my), longitude(mx)), camera.getZoom(), 0f, 0f),
                CameraUpdateReason.GESTURES, finished);
    }

    private double worldSize(float zoom) {
        return TILE_DP * getDensity() * Math.pow(2, zoom);
    }

    /** Longitude to 0..1 from west to east. */
    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to 0..1 from north to south. */
    private static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double mx) {
        double lon = mx * 360.0 - 180.0;
        return ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    private static double latitude(double my) {
        my = Math.max(0, Math.min(1, my));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
