/*
 * Receives a place search's result list when it ends, or notice that it was cancelled.
 */
package valnovex.phototracker.nominatim;

import java.util.List;

import valnovex.phototracker.model.MapPlaceInfo;

public interface OnSearchMapPlacesTaskCompleted {
    void onTaskCompleted(List<MapPlaceInfo> places);
    void onTaskCancelled();
}
