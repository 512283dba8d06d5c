/*
 * Distance label marker whose visibility thins out as the map zooms out.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

public class DistanceMarker extends UserMarker {

    public DistanceMarker(MapView mapView) {
        super(mapView);
    }

    public void updateVisible(double zoomLevel) {

        // The related object must hold the mark's distance as a Long. That number is tested
        // against each zoom band's divisor.
        long trackDistanceMarkDistance = (long)this.getRelatedObject();

        // At this level, we draw all distance messages
        boolean newVisible = zoomLevel >= 12.6;
        // Below 12.6, each band one zoom level wide picks a larger divisor. Example: zoom 11.0
        // falls in 10.6–11.6, so mark 15 shows and mark 12 hides. Below 4.6 no band matches, and
        // every mark stays hidden.
        if (!newVisible) {
            // Otherwise, we draw every second message
            if (zoomLevel >= 11.6 && zoomLevel < 12.6)
                newVisible = trackDistanceMarkDistance %2 == 0;
            // Otherwise, we draw every fifth message
            else if (zoomLevel >= 10.6 && zoomLevel < 11.6)
                newVisible = trackDistanceMarkDistance %5 == 0;
            else if (zoomLevel >= 9.6 && zoomLevel < 10.6)
                newVisible = trackDistanceMarkDistance %10 == 0;
            else if (zoomLevel >= 8.6 && zoomLevel < 9.6)
                newVisible = trackDistanceMarkDistance %20 == 0;
            else if (zoomLevel >= 7.6 && zoomLevel < 8.6)
                newVisible = trackDistanceMarkDistance %50 == 0;
            else if (zoomLevel >= 6.6 && zoomLevel < 7.6)
                newVisible = trackDistanceMarkDistance %100 == 0;
            else if (zoomLevel >= 5.6 && zoomLevel < 6.6)
                newVisible = trackDistanceMarkDistance %200 == 0;
            else if (zoomLevel >= 4.6 && zoomLevel < 5.6)
                newVisible = trackDistanceMarkDistance %500 == 0;

        }

        this.setVisible(newVisible);

    }

}
