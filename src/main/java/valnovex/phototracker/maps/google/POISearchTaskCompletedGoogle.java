/*
 * Callback that receives the POI markers now on the map, or null after cancellation.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

public interface POISearchTaskCompletedGoogle {
    public void onTaskCompleted(List<Marker> poiMarker);
}
