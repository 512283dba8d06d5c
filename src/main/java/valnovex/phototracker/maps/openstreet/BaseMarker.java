/*
 * Marker base class that ignores touches when it has no icon and passes long presses to an
 * optional listener. onLongPress consults hitTest, so an iconless marker never reaches the
 * listener, and without a listener the press is left unhandled (false).
 */
package valnovex.phototracker.maps.openstreet;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import valnovex.phototracker.utils.Utils;

public class BaseMarker extends Marker {

    private OnLongClickListener mOnLongClickListener;
    public interface OnLongClickListener {
        boolean onLongClick(BaseMarker baseMarker);
    }

    public BaseMarker(MapView mapView) {
        super(mapView);
    }

    @Override
    public boolean hitTest(MotionEvent event, MapView mapView) {

        // An iconless marker reports no hit, so it can be neither tapped nor long-pressed.
        if (Utils.isNull(mIcon)) {
            return false;
        }

        return super.hitTest(event, mapView);
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        if (!Utils.isNull(mOnLongClickListener) && hitTest(event, mapView)) {
            return mOnLongClickListener.onLongClick(this);
        }

        return false;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClick) {
        mOnLongClickListener = onLongClick;
    }

}
