/*
 * Contract for a fragment that owns an editable route and rebuilds its roads; MapBaseRouteFragment
 * implements it, and OnRebuildRoute lets a caller follow each rebuild.
 */
package valnovex.phototracker.fragment;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.model.Route;

public interface MapRouteSupport {
	Route getRoute();
	void setRoute(Route route);
	void setOnRebuildRoutesCallback(MapRouteSupport.OnRebuildRoute callback);

	Road nextRoad();
	void clearRoutes();
	void rebuildRoutes();
	void reverseRoute();
	void setRouteFromPoint(GeoPoint point);
	void setRouteToPoint(GeoPoint point);
	void moveCameraToRouteRoadUI();

	interface OnRebuildRoute {
		void onRebuildStarting();
		/**
		 * MapBaseRouteFragment passes isFullRebuild true after a rebuild attempt and false when
		 * onResume replays the existing route.
		 */
		void onRebuildComplete(boolean result, boolean isFullRebuild);
	}
}
