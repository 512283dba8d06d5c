package valnovex.phototracker.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Route between a start and a finish point through a list of stop points.
 * Keeps a list of calculated roads, one of them is the current road.
 */
public class Route implements Serializable {

	private List<Road> mRoads;
	private Integer mCurrentRoadIndex;
	private final List<GeoPoint> mStopPoints = new ArrayList<>();

	/**
	 * Route start
	 */
	private GeoPoint mRouteFromPoint;

	/**
	 * Route finish
	 */
	private GeoPoint mRouteToPoint;

	protected List<Road> getRoads() {
		return mRoads;
	}
	public void setRoads(List<Road> roads) {
		mRoads = roads;
	}

	public Integer getCurrentRoadIndex() {
		// A null index reads as 0, so after clearRoutes() the getter still returns 0.
		return (Integer) Utils.coalesce(mCurrentRoadIndex, 0);
	}
	public void setCurrentRoadIndex(Integer currentRoadIndex) {
		mCurrentRoadIndex = currentRoadIndex;
	}

	public GeoPoint getRouteFromPoint() {
		return mRouteFromPoint;
	}
	public void setRouteFromPoint(GeoPoint routeFromPoint) {
		mRouteFromPoint = routeFromPoint;
	}

	public GeoPoint getRouteToPoint() {
		return mRouteToPoint;
	}
	public void setRouteToPoint(GeoPoint routeToPoint) {
		mRouteToPoint = routeToPoint;
	}

	/**
	 * Returns the live list, so callers that add or clear through it change this route.
	 */
	public List<GeoPoint> getStopPoints() {
		return mStopPoints;
	}

	Track.TrackTypes mRouteType;

	public Track.TrackTypes getRouteType() {
		return mRouteType;
	}
	public void setRouteType(Track.TrackTypes routeType) {
		mRouteType = routeType;
	}

	/**
	 * A negative or out-of-range index gives null instead of throwing.
	 */
	public GeoPoint getStopPointAtIndex(int stopPointIndex) {
		if (ListUtils.isEmpty(getStopPoints())) return null;
		GeoPoint result = null;
		try {
			result = getStopPoints().get(stopPointIndex);
		} catch (Exception ex) {
			// do nothing
		}
		return result;
	}

	public void addStopPoint(GeoPoint stopPoint) {
		if (Utils.isNullVarArgs(mStopPoints, stopPoint)) return;
		mStopPoints.add(stopPoint);
	}

	/**
	 * Keeps the stop list ordered from start to finish. A point nearer the start than every stop
	 * goes first. A point nearer the finish than every stop goes after the last stop.
	 * Otherwise it lands next to its closest stop, before or after it by comparing distances to
	 * start and finish.
	 */
	public void addStopPointAtMostSuitablePlace(GeoPoint stopPoint) {
		if (Utils.isNull(stopPoint)) return;
		if (getStopPoints().isEmpty()) {
			addStopPoint(stopPoint);
			return;
		}

		//at first try find closest point
		double distanceMinimal = Double.MAX_VALUE;
		GeoPoint closestGeoPoint = null;
		for(GeoPoint geoPoint : getStopPoints()) {
			double distance = TrackUtils.distanceBetween( geoPoint, stopPoint);
			if (distance < distanceMinimal) {
				closestGeoPoint = geoPoint;
				distanceMinimal = distance;
			}
		}

		if (!Utils.isNull(closestGeoPoint)) {
			double distanceFromStart = TrackUtils.distanceBetween(stopPoint, getRouteFromPoint());
			double distanceFromFinish = TrackUtils.distanceBetween(stopPoint, getRouteToPoint());

			if (distanceFromStart < distanceMinimal) { // if closest point to start point - add stop point after start point
				getStopPoints().add(0, stopPoint);
			} else if (distanceFromFinish < distanceMinimal) { // if closest point to finish point - add stop point after the last stop point
				// Appending puts the point after the current last stop, nearest the finish.
				getStopPoints().add(stopPoint);
			} else {
				int closestGeoPointIndex = mStopPoints.indexOf(closestGeoPoint);
				double closestGeoPointDistanceFromStart = TrackUtils.distanceBetween(closestGeoPoint, getRouteFromPoint());
				double closestGeoPointDistanceFromFinish = TrackUtils.distanceBetween(closestGeoPoint, getRouteToPoint());

				if (distanceFromStart < closestGeoPointDistanceFromStart) { // if closest point to start point - add stop point before closest point
					getStopPoints().add(closestGeoPointIndex, stopPoint);
				} else if (distanceFromFinish > closestGeoPointDistanceFromFinish){ // if closest point to finish point - add stop point before closest point
					getStopPoints().add(closestGeoPointIndex, stopPoint);
				} else { // it is middle point - add stop point after closest point
					getStopPoints().add(closestGeoPointIndex + 1, stopPoint);
				}
			}
		} else {
			addStopPoint(stopPoint);
		}
	}

	public void removeStopPoint(GeoPoint stopPoint) {
		mStopPoints.remove(stopPoint);
	}

	public Road getCurrentRoad() {
		Road result;
		try {
			if (!isRoadsExists()) return null;
			result = getRoads().get(getCurrentRoadIndex());
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	public Road moveNextRoad() {
		if (!isRoadsExists()) return null;

		//Roads looped, after last road index set to first
		setCurrentRoadIndex(getCurrentRoadIndex() < getRoads().size() - 1 ? getCurrentRoadIndex() + 1 : 0);

		return getCurrentRoad();
	}

	public boolean isRoadsExists() {
		return !Utils.isNull(getRoads()) && !getRoads().isEmpty() && !Utils.isNull(getCurrentRoadIndex()) && getCurrentRoadIndex() >=0;
	}

	public boolean isCorrectRoadsExists() {
		if (!isRoadsExists()) {
			return false;
		} else {
			for (Road road : getRoads()) {
				// Status 0 is Road.STATUS_OK, a road the router computed successfully; one such
				// road is enough.
				if (road.mStatus == 0) {
					return true;
				}
			}
			return false;
		}
	}

	public int getRoadsCount() {
		if (!isRoadsExists()) {
			return 0;
		} else {
			return getRoads().size();
		}
	}

	/**
	 * After this, isRoadsExists() is false and getRoadsCount() returns 0.
	 */
	public void clearRoutes() {
		setRouteFromPoint(null);
		setRouteToPoint(null);
		getStopPoints().clear();
		setRoads(null);
		setCurrentRoadIndex(null);
	}
}
