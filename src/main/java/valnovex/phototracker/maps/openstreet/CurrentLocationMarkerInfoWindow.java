/*
 * Info bubble for the current-location marker that shows a bitmap and a share button. Coordinates,
 * bitmap and context are captured once in the constructor. onOpen binds them into the inflated
 * layout each time the bubble opens, and the button shares those captured coordinates, not the
 * marker's live position.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.TrackUtils;

public class CurrentLocationMarkerInfoWindow extends BasicInfoWindow {

    private double mLatitude;
    private double mLongitude;
    private Bitmap mBitmap;
    private Context mContext;

    public CurrentLocationMarkerInfoWindow(double latitude, double longitude, Bitmap imageBitmap,
                                           MapView mapView, Context context) {
        super(R.layout.marker_current_location_openstreet, mapView);

        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mBitmap = imageBitmap;
        this.mContext = context;
    }

    @Override
    public void onOpen(Object item) {
        super.onOpen(item);

        // Views are looked up on every open and the click listener is replaced each time, so
        // reopening does not stack listeners.
        ImageView imageView = (ImageView) mView.findViewById(R.id.marker_image_view);
        imageView.setImageBitmap(mBitmap);

        ImageButton shareGeoLocation = (ImageButton) mView.findViewById(R.id.bubble_share_coordinates_button);
        shareGeoLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.shareGeoLocation(mLatitude, mLongitude, mContext);
            }
        });

    }

    @Override
    public void onClose() {
        super.onClose();
    }
}
