/*
 * Operations a map fragment offers its host: showing user location markers, a track or a POI,
 * refreshing parts of the UI, moving the camera, and running the track-point and POI edit modes
 * with their callbacks. MapBaseRouteFragment supplies showEditPOIDialog and declares drawRoadUI
 * with these signatures, and it calls updateOtherMapDataUI when a POI dialog returns.
 */
package valnovex.phototracker.fragment;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.UserLocation;

public interface MapSupport {
	void updateUserLocationMarkers(List<UserLocation> userLocations);
	void setTrack(Track track);
	void setPOI(POI poi);
	void setActivityResultOK();

	void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback);

	void updateMoveCameraButtonState();
	void updateContentUI();
	void updateOtherMapDataUI();
	void updateBitmapsUI();

	void forceCameraMoveUI();
	void centerMapOnCurrentLocation();
	void moveCameraToGeoTrackLocation();
	void drawRoadUI(boolean bMoveCamera);

	void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback);
	void commitMoveTrackPointMode();
	void rollbackMoveTrackPointMode();

	void showEditPOIDialog(UUID poi);

	void setCurrentPageItemContent(PageItemContent currentPageItemContent);
	void posMapToTrackLocation(TrackLocation trackLocation, boolean bMoveMarker);
}
