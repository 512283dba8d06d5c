/*
 * Shows or hides one distance marker for the current map zoom, and thins the markers out as the
 * view zooms out. The marker's user data is its whole distance count. Each lower zoom band keeps
 * only the counts that divide by a larger step.
 */
package valnovex.phototracker.maps.yandex;

import com.yandex.mapkit.map.PlacemarkMapObject;

import valnovex.phototracker.utils.Utils;

public class DistanceMarkerHelper {

    public static void updateDistanceMarkerVisibility(PlacemarkMapObject marker, float zoom) {
        if ((Utils.isNull(marker)) || (Utils.isNull(marker.getUserData())))
            return;
        Long distMarks = (Long) marker.getUserData();

        boolean isVisible = false;
        // For example, at zoom 10.0 the 9.6 band applies, so count 30 shows and count 25 hides.
        // Below zoom 3.6 no branch matches and every marker hides.
        if (zoom >= 12.6f) {
            isVisible = true;
        } else if (zoom >= 11.6f) {
            isVisible = (distMarks % 2 == 0);
        } else if (zoom >= 10.6f) {
            isVisible = (distMarks % 5 == 0);
        } else if (zoom >= 9.6f) {
            isVisible = (distMarks % 10 == 0);
        } else if (zoom >= 8.6f) {
            isVisible = (distMarks % 20 == 0);
        } else if (zoom >= 7.6f) {
            isVisible = (distMarks % 50 == 0);
        } else if (zoom >= 6.6f) {
            isVisible = (distMarks % 100 == 0);
        } else if (zoom >= 5.6f) {
            isVisible = (distMarks % 200 == 0);
        } else if (zoom >= 3.6f) {
            isVisible = (distMarks % 500 == 0);
        }

        marker.setVisible(isVisible);
    }

}
