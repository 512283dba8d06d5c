/*
 * Keeps a Route for a map fragment and rebuilds its roads from the from point, the stop points in
 * order and the to point, using the OSRM road manager on a background thread. Context menus on the
 * map, on stop markers and on the geo-location marker edit the route, draw the matching marker
 * through the abstract create*Marker hooks, then call rebuildRoutes. A rebuild that gets past its
 * first line reports its outcome through onCompleteRebuildRoads, which saves a successful route to
 * Settings and tells the OnRebuildRoute listener. onCreate replaces the starting empty route with
 * the one saved in Settings.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.RouteUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public abstract class MapBaseRouteFragment extends MapBaseFragment implements MapRouteSupport {
	// Data
	private Route mRoute = null;
	// Callback
	private OnRebuildRoute mOnRebuildRoutesCallback = null;
	// Dialogs
	private POIChangeDialogFragment mPOIChangeDialogFragment = null;
	// Callback
	private final MapBaseRouteFragment mThisForCallback;

	/**
	 * Starts with an empty Route so getRoute is non-null even before onCreate loads the saved one.
	 */
	public MapBaseRouteFragment() {
		mRoute = new Route();
		mPOIChangeDialogFragment = null;
		mThisForCallback = this;
	}

	public OnRebuildRoute getOnRebuildRoutesCallback() {
		return mOnRebuildRoutesCallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to a new empty Route when Settings holds none, so the menus and rebuild
		// checks find a route object.
		Route settingsRoute = Settings.get(this.getContext()).getCurrentRoute();
		mRoute = Utils.isNull(settingsRoute) ? new Route() : settingsRoute;
	}

	@Override
	public Road nextRoad() {
		if (Utils.isNull(getRoute()))
			return null;
		// Moves the route on to its next road and redraws without moving the camera; the returned
		// road is whatever moveNextRoad gives.
		Road retRoad = getRoute().moveNextRoad();
		drawRoadUI(false);
		return retRoad;
	}

	@Override
	public void clearRoutes() {
		getRoute().clearRoutes();
	}

	@Override
	public void rebuildRoutes() {
		// The listener hears about the start before any check, so each early return below pairs it
		// with a failed completion.
		onStartRebuildRoute();
		if (Utils.isNullVarArgs(getContext(), getRoute())) {
			onCompleteRebuildRoads(false);
			return;
		}

		if(Utils.isNullVarArgs(getRoute().getRouteFromPoint(), getRoute().getRouteToPoint())) {
			onCompleteRebuildRoads(false);
			return;
		}

		// When offline, the rebuild fails at once and no thread is started.
		if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
			onCompleteRebuildRoads(false);
			return;
		}

		// getRoads makes a blocking network request, so it runs on a plain worker thread;
		// onCompleteRebuildRoads, and so the listener, is then called on that worker thread rather
		// than the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Checked again because the fragment may have lost its context by the time the
				// thread runs.
				if (Utils.isNullVarArgs(getContext(), getRoute())) {
					onCompleteRebuildRoads(false);
					return;
				}
				OSRMRoadManager roadManager = new OSRMRoadManager(getContext(), StringUtils.EMPTY_STRING);
				// The routing profile follows the route type currently stored in Settings.
				roadManager.setMean(RouteUtils.getRouteMeanByTrackType(
						Settings.get(getContext()).getCurrentRouteType()));
				// Waypoints are ordered from point, stops in list order, then to point, and null
				// stops are skipped. Example: from A, stops [B, null, C], to D gives [A, B, C, D].
				ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
				// From
				if (!Utils.isNull(getRoute().getRouteFromPoint())) {
					waypoints.add(getRoute().getRouteFromPoint());
				}
				// Stops
				if (!Utils.isNull(getRoute().getStopPoints())) {
					for (GeoPoint stopItem:getRoute().getStopPoints()) {
						if (Utils.isNull(stopItem))
							continue;
						waypoints.add(stopItem);
					}
				}
				// To
				if (!Utils.isNull(getRoute().getRouteToPoint())) {
					waypoints.add(getRoute().getRouteToPoint());
				}
				Route routeToList = getRoute();
				// getRoads may return several alternative roads for the waypoints; they are turned
				// into a List here.
				List<Road> roads = ListUtils.createObjectList(roadManager.getRoads(waypoints));
				// Writes back the Route instance captured before the network request.
				setRoute(routeToList);
				if (ListUtils.isEmpty(roads) || Utils.isNull(getRoute())) {
					onCompleteRebuildRoads(false);
					return;
				}
				// If routesList already contains some routes...
				if ((getRoute().isCorrectRoadsExists()) &&
						(!getRoute().isCorrectRoadsExists() || Utils.isNull(roads.get(0)) || (roads.get(0).mStatus != Road.STATUS_OK))) {
					if (getRoute().isCorrectRoadsExists())
						getRoute().setRouteType(getRoute().getRouteType());
					onCompleteRebuildRoads(false);
					return;
				}
				// Index 0 selects the first alternative, and the route type is set from Settings
				// to match the profile used for these roads.
				getRoute().setRoads(roads);
				getRoute().setCurrentRoadIndex(0);
				getRoute().setRouteType(Settings.get(getContext()).getCurrentRouteType());
				onCompleteRebuildRoads(true);
			}
		});
		thread.start();
	}

	/** @noinspection SuspiciousNameCombination*/
	@Override
	public void reverseRoute() {
		// Both end points are needed to swap them; otherwise the listener just gets a failure.
		if (Utils.isNull(getContext()) ||
				Utils.isNull(mRoute) ||
				Utils.isNull(mRoute.getRouteFromPoint()) ||
				Utils.isNull(mRoute.getRouteToPoint())) {
			onCompleteRebuildRoads(false);
			return;
		}

		// Reverse "from point"
		GeoPoint routeOldFromPoint = mRoute.getRouteFromPoint().clone();
		// routeOldFromPoint holds a clone taken before this overwrite, so the old start survives
		// to become the new end.
		mRoute.setRouteFromPoint(mRoute.getRouteToPoint());

		// Reverse "to point"
		mRoute.setRouteToPoint(routeOldFromPoint);

		// Reverse stop points
		Collections.reverse(mRoute.getStopPoints());

		// The stops were reversed in place so they stay in travel order for the new direction,
		// e.g. A→[B,C]→D becomes D→[C,B]→A; the roads are then requested again.
		rebuildRoutes();
	}

	protected void showContextMenuRoute(final GeoPoint point, View view) {
		if (Utils.isNull(point) || Utils.isNull(getContext()))
			return;

		MenuBuilder menuBuilder = new MenuBuilder(getContext());
		MenuInflater menuInflater = new MenuInflater(getContext());
		MenuCompat.setGroupDividerEnabled(menuBuilder, true);
		menuInflater.inflate(R.menu.menu_map_common, menuBuilder);

		// Add-POI, from and to are always shown; add-stop is shown only when the route already has
		// roads.
		for (MenuItem menuItem:menuBuilder.getVisibleItems()) {
			int id = menuItem.getItemId();
			if (id == R.id.menu_add_poi) {
				menuItem.setVisible(true);
			} else if (id == R.id.menu_from_item) {
				menuItem.setVisible(true);
			} else if (id == R.id.menu_to_item) {
				menuItem.setVisible(true);
			} else if (id == R.id.menu_add_stop_item) {
				menuItem.setVisible(!Utils.isNull(mRoute) && mRoute.isRoadsExists());
			}
		}

		MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
		menuHelper.setForceShowIcon(true);
		menuBuilder.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.menu_add_poi) {
					showCreatePOIDialog(point);
				} else if (id == R.id.menu_from_item) {
					createRouteFromPoint(point);
				} else if (id == R.id.menu_to_item) {
					createRouteToPoint(point);
				} else if (id == R.id.menu_add_stop_item) {
					createStopPoint(point);
				}
				return false;
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) { }
		});
		menuHelper.show();
	}

	/**
	 * Recreates the route if setRoute(null) left none, before a point is stored on it.
	 */
	private void createRouteObjectIfNeeded() {
		if (Utils.isNull(mRoute)) {
			mRoute = new Route();
		}
	}

	@Override
	public void setRouteFromPoint(GeoPoint point) {
		createRouteObjectIfNeeded();
		mRoute.setRouteFromPoint(point);
		// Only stores the point and draws its marker; createRouteFromPoint is the path that also
		// rebuilds.
		createRouteFromMarker(point);
	}

	@Override
	public void setRouteToPoint(GeoPoint point) {
		createRouteObjectIfNeeded();
		mRoute.setRouteToPoint(point);
		createRouteToMarker(point);
	}

	private void showCreatePOIDialog(GeoPoint point) {
		mPOIChangeDialogFragment = POIChangeDialogFragment.newInstance(
				POIChangeDialogFragment.InputType.NEW, point, null);
		// REQUEST_POI_CHANGE comes back to onActivityResult, which then refreshes the other map
		// data.
		mPOIChangeDialogFragment.setTargetFragment(this, RequestCodes.REQUEST_POI_CHANGE);
		mPOIChangeDialogFragment.show(getParentFragmentManager(), "poi");
	}

	@Override
	public void showEditPOIDialog(UUID poiId) {
		if (Utils.isNull(poiId))
			return;
		mPOIChangeDialogFragment = POIChangeDialogFragment.newInstance(
				POIChangeDialogFragment.InputType.EDIT, null, poiId);
		mPOIChangeDialogFragment.setTargetFragment(this, RequestCodes.REQUEST_POI_CHANGE);
		mPOIChangeDialogFragment.show(getParentFragmentManager(), "poi");
	}

	private void createRouteFromPoint(GeoPoint point) {
		setRouteFromPoint(point);
		rebuildRoutes();
	}

	private void createRouteToPoint(GeoPoint point) {
		setRouteToPoint(point);

		// With no start set yet, the user's current location becomes the from point, so a route to
		// the chosen point can still be requested.
		if (Utils.isNull(mRoute.getRouteFromPoint())) {
			GeoPoint currentLocation = getCurrentLocation();
			mRoute.setRouteFromPoint(currentLocation);
			createRouteFromMarker(currentLocation);
		}
		rebuildRoutes();
	}

	private void createStopPoint(GeoPoint point) {
		createRouteObjectIfNeeded();
		// The Settings flag chooses addStopPointAtMostSuitablePlace over plain addStopPoint for
		// where the new stop goes.
		if (Settings.get(this.getContext()).isStopPointsSuitablePlace()) {
			mRoute.addStopPointAtMostSuitablePlace(point);
		} else {
			mRoute.addStopPoint(point);
		}
		createStopMarker(point);
		rebuildRoutes();
	}

	protected void showContextMenuStopMarker(final GeoPoint point, View view) {
		if (Utils.isNull(point) || Utils.isNull(getContext()))
			return;

		if (Utils.isNull(getContext()))
			return;

		MenuBuilder menuBuilder = new MenuBuilder(getContext());
		MenuInflater menuInflater = new MenuInflater(getContext());
		MenuCompat.setGroupDividerEnabled(menuBuilder, true);
		menuInflater.inflate(R.menu.menu_ref_list_short, menuBuilder);

		MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
		menuHelper.setForceShowIcon(true);
		menuBuilder.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.menu_remove_item) {
					// Removes the stop for this marker's point, then rebuilds the roads without
					// it.
					mRoute.removeStopPoint(point);
					rebuildRoutes();
				}
				return false;
			}
			@Override
			public void onMenuModeChange(MenuBuilder menu) { }
		});
		menuHelper.show();
	}

	protected void showContextMenuGeoLocationMarker(final GeoPoint point, View view) {
		if (Utils.isNull(point) || Utils.isNull(getContext()))
			return;

		if (Utils.isNull(getContext()))
			return;

		MenuBuilder menuBuilder = new MenuBuilder(getContext());
		MenuInflater menuInflater = new MenuInflater(getContext());
		MenuCompat.setGroupDividerEnabled(menuBuilder, true);
		menuInflater.inflate(R.menu.menu_geo_location, menuBuilder);

		MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
		menuHelper.setForceShowIcon(true);
		menuBuilder.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				int id = item.getItemId();
				// Each route choice reuses the matching route action, then clears the marked
				// location so its marker goes away once used.
				if (id == R.id.menu_from_item) {
					createRouteFromPoint(point);
					clearGeoLocationMarker();
				} else if (id == R.id.menu_to_item) {
					createRouteToPoint(point);
					clearGeoLocationMarker();
				} else if (id == R.id.menu_add_stop_item) {
					createStopPoint(point);
					clearGeoLocationMarker();
				} if (id == R.id.menu_remove_item) {
					// The remove choice only clears the marker and leaves the route untouched.
					clearGeoLocationMarker();
				}
				return false;
			}
			@Override
			public void onMenuModeChange(MenuBuilder menu) { }
		});
		menuHelper.show();
	}

	private void clearGeoLocationMarker() {
		// Clears the marked location kept in Settings, then asks the subclass hook to refresh the
		// marker.
		Settings.get(getContext()).setGeoMarkedLocation(null);
		updateGeoLocationMarker();
	}

	@Override
	public Route getRoute() {
		return mRoute;
	}

	@Override
	public void setOnRebuildRoutesCallback(MapRouteSupport.OnRebuildRoute callback) {
		mOnRebuildRoutesCallback = callback;
	}

	@Override
	public void setRoute(Route route) {
		mRoute = route;
	}

	@Override
	public void moveCameraToRouteRoadUI() {
		if (Utils.isNull(getRoute()) || Utils.isNull(getRoute().getCurrentRoad()))
			return;
		// Camera moves must happen on the UI thread, and this can be reached from the rebuild
		// worker thread, so the move is posted through the available activity.
		getAvailableActivity((activity -> activity.runOnUiThread(
				() -> moveCameraToRouteRoad(getRoute().getCurrentRoad()))));
	}

	/**
	 * Default does nothing; subclasses that can frame a road on their map override it.
	 */
	@SuppressWarnings("UnusedParameters")
	protected void moveCameraToRouteRoad(Road currentRoad) {
	}

	@Override
	public abstract void drawRoadUI(boolean isMoveCamera);
	protected abstract void createRouteFromMarker(GeoPoint point);
	protected abstract void createRouteToMarker(GeoPoint point);
	protected abstract void createStopMarker(GeoPoint point);
	protected abstract void updateGeoLocationMarker();

	private void onStartRebuildRoute() {
		if (!Utils.isNull(mOnRebuildRoutesCallback))
			mOnRebuildRoutesCallback.onRebuildStarting();
	}

	/**
	 * Only successful rebuilds are saved as the current route; from here the listener always gets
	 * isFullRebuild true.
	 */
	protected void onCompleteRebuildRoads(boolean result) {
		if (result)
			Settings.get(getContext()).setCurrentRoute(getRoute());
		if (!Utils.isNull(mOnRebuildRoutesCallback)) {
			mOnRebuildRoutesCallback.onRebuildComplete(result, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// On resume the listener gets a success with isFullRebuild false, so it can redraw from
		// the existing route without a new network request.
		if (!Utils.isNullVarArgs(mOnRebuildRoutesCallback, getRoute())) {
			mOnRebuildRoutesCallback.onRebuildComplete(true, false);
		}

		updateGeoLocationMarker();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are dropped for every request code, including
		// REQUEST_POI_CHANGE.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
			// REQUEST_DIALOG_PHOTO_DEFAULT_APP, REQUEST_PHOTO, REQUEST_ATTACH_PHOTO and
			// REQUEST_CODE_POI_IMAGES_PAGER go to the open POI dialog, REQUEST_POI_CHANGE is the
			// POI dialog's own result, and all other codes go to the superclass.
			case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP:
			case RequestCodes.REQUEST_PHOTO:
				if (!Utils.isNull(mPOIChangeDialogFragment))
					mPOIChangeDialogFragment.onActivityResult(requestCode, resultCode, data);
				break;
			case RequestCodes.REQUEST_ATTACH_PHOTO:
			case RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER:
				if (!Utils.isNull(mPOIChangeDialogFragment))
					mPOIChangeDialogFragment.onActivityResult(requestCode, resultCode, data);
				break;
			case RequestCodes.REQUEST_POI_CHANGE:
				updateOtherMapDataUI();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
}
