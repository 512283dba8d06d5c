// Stand-in for the Yandex MapKit interface com.yandex.mapkit.map.PlacemarkMapObject, not served here:
// a marker at a point, shown by an image or a view.
package com.yandex.mapkit.map;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

public class PlacemarkMapObject extends MapObject {

    /** Side of the tap area when the icon has no size, in dp. */
    private static final float DEFAULT_ICON_DP = 32f;

    private Point mGeometry;
    private final ImageProvider mImage;
    private final ViewProvider mView;
    private IconStyle mIconStyle = new IconStyle();

    PlacemarkMapObject(MapObjectCollection parent, Point point, ImageProvider image, ViewProvider view) {
        super(parent);
        mGeometry = point;
        mImage = image;
        mView = view;
    }

    public Point getGeometry() {
        return mGeometry;
    }

    /**
     * Only stores the point: nothing in this stub draws the placemark, whereas in MapKit setting
     * the geometry moves it on the map.
     */
    public void setGeometry(Point point) {
        mGeometry = point;
    }

    public void setIconStyle(IconStyle iconStyle) {
        mIconStyle = iconStyle != null ? iconStyle : new IconStyle();
    }

    @Override
    float hitDistance(MapWindow window, float x, float y) {
        if (mGeometry == null)
            return -1;
        ScreenPoint sp = window.worldToScreen(mGeometry);
        float density = window.getDensity();
        float width = DEFAULT_ICON_DP * density;
        float height = width;
        Bitmap bitmap = mImage != null ? mImage.getImage() : null;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else if (mView != null && mView.getView() != null) {
            View view = mView.getView();
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
        }
        PointF anchor = mIconStyle.getAnchor() != null ? mIconStyle.getAnchor() : new PointF(0.5f, 0.5f);
        float left = sp.getX() - anchor.x * width;
        float top = sp.getY() - anchor.y * height;
        if (x < left || x > left + width || y < top || y > top + height)
            return -1;
        return (float) Math.hypot(x - (left + width / 2), y - (top + height / 2));
    }
}
