// Stand-in for the Yandex MapKit view com.yandex.mapkit.mapview.MapView, not served here: a plain
// FrameLayout holding a Map (camera, map objects, listeners). It draws no map, only its background.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = Color.rgb(0xEA, 0xE6, 0xDF);

    private MapWindow mMapWindow;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(BACKGROUND_COLOR);
        mMapWindow = new MapWindow(this);
    }

    public Map getMap() {
        return mMapWindow.getMap();
    }

    public MapWindow getMapWindow() {
        return mMapWindow;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mMapWindow.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
