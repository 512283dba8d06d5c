/*
 * Computes statistics over a Track's list of TrackLocation points. distanceBetween wraps
 * android.location.Location and feeds the length and climb calculations. The bounds methods return
 * the enclosing latitude and longitude box. The distance and climb methods return 0 or null for a
 * null track or point list.
 */
package valnovex.phototracker.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackBounds;
import valnovex.phototracker.model.TrackLocation;

public class DistanceUtils {

    /**
     * The path length in meters over which altitudes are averaged before a climb is counted.
     */
    private static final double AVERAGE_TOTAL_CLIMB_DISTANCE_METERS = 300D;

    /**
     * Climb sums in meters of altitude; every climb is added to mTotal and to exactly one of
     * mTotalUp or mTotalDown.
     */
    public static class TotalClimbs {
        public double mTotal = 0D;
        public double mTotalUp = 0D;
        public double mTotalDown = 0D;
    }


    /**
     * Altitude is zeroed on new TrackLocation objects built from the arguments, not on the
     * arguments themselves.
     */
    public static double distanceBetweenWithoutAltitude(TrackLocation location1, TrackLocation location2) {
        TrackLocation loc1 = new TrackLocation(location1);
        TrackLocation loc2 = new TrackLocation(location2);
        loc1.setAltitude(0D);
        loc2.setAltitude(0D);
        return distanceBetween(loc1, loc2);
    }

    /**
     * The result is in meters from Location.distanceTo. A null argument, any exception or an
     * OutOfMemoryError gives 0.
     */
    public static double distanceBetween(TrackLocation location1, TrackLocation location2) {
        try {
            if (Utils.isNull(location1)) {
                return 0D;
            }
            if (Utils.isNull(location2)) {
                return 0D;
            }
            Location locationA = new Location("location1");
            Location locationB = new Location("location2");
            locationA.setLatitude(location1.getLatitude());
            locationA.setLongitude(location1.getLongitude());
            locationA.setAltitude(location1.getAltitude());
            locationB.setLatitude(location2.getLatitude());
            locationB.setLongitude(location2.getLongitude());
            locationB.setAltitude(location2.getAltitude());
            return locationA.distanceTo(locationB);
        }
        catch (Exception e) {
            return 0D;
        } catch (OutOfMemoryError oom) {
            return 0D;
        }
    }

    /**
     * Track length in kilometers.
     */
    public static double getTrackDistance(Track track) {
        if (Utils.isNull(track)) {
            return 0D;
        }
        if (Utils.isNull(track.getTrackData())) {
            return 0D;
        }
        double result    = 0D;
        TrackLocation locPrev   = null;

        // A null point gives 0 and then becomes locPrev, so the segments on both sides of it are
        // not counted.
        for (TrackLocation loc: track.getTrackData()) {
            if (!Utils.isNull(locPrev)) {
                result += distanceBetween(loc, locPrev);
            }
            locPrev = loc;
        }
        // Converts meters to kilometers: legs of 400 m and 600 m give 1.0.
        result = (result / 1000);
        return result;
    }

    /**
     * Sums altitude changes between average heights of consecutive track ranges
     * of about AVERAGE_TOTAL_CLIMB_DISTANCE_METERS length.
     */
    public static TotalClimbs getTrackTotalClimb(Track track) {
        if (Utils.isNull(track)) {
            return null;
        }
        if (Utils.isNull(track.getTrackData())) {
            return null;
        }
        TotalClimbs result = new TotalClimbs();
        try {
            // rangeHeight is the baseline altitude. tmpRange sums the path length since the last
            // stretch closed, because rangeLocation moves to every non-null point.
            int idx = 0;
            double tmpRange = 0D;
            TrackLocation rangeLocation = ListUtils.getFirst(track.getTrackData());
            double rangeHeight = rangeLocation.getAltitude();
            double tmpFullHeight = 0D;
            int tmpHeightCount = 0;
            double tmpHeightAvg;
            double climb;
            for (TrackLocation trackLocation : track.getTrackData()) {
                idx++;
                if (idx == 1) {

                } else {
                    if (Utils.isNull(trackLocation)) {

                    } else {

                        tmpRange += DistanceUtils.distanceBetween(trackLocation, rangeLocation);

                        // Example: start at 100 m altitude, then points 100 m apart at 110, 120
                        // and 130 m. The first two are averaged, and the third brings tmpRange to
                        // 300, closing the stretch with an average of 115. That adds 15 to
                        // mTotalUp and makes 115 the new baseline. The closing point's own
                        // altitude is not averaged.
                        if (tmpRange < AVERAGE_TOTAL_CLIMB_DISTANCE_METERS) {
                            tmpFullHeight += trackLocation.getAltitude();
                            tmpHeightCount++;
                        } else {
                            // A stretch with no averaged points (this point alone spans 300 m)
                            // takes this point's height, not 0.
                            tmpHeightAvg = trackLocation.getAltitude();
                            if (tmpHeightCount != 0) {
                                tmpHeightAvg = (tmpFullHeight / (double) tmpHeightCount);
                            }
                            climb = (tmpHeightAvg - rangeHeight);
                            climb = Math.abs(climb);
                            result.mTotal += climb;
                            // A zero difference goes to mTotalDown, where it adds nothing.
                            if ((tmpHeightAvg - rangeHeight) > 0) {
                                result.mTotalUp += climb;
                            } else {
                                result.mTotalDown += climb;
                            }

                            tmpRange = 0D;
                            tmpHeightCount = 0;
                            tmpFullHeight = 0D;
                            rangeHeight = tmpHeightAvg;
                        }
                        rangeLocation = trackLocation;
                    }
                }
            }

            // Points after the last closed stretch form a final, shorter stretch measured against
            // the current baseline.
            if (tmpHeightCount>0) {
                tmpHeightAvg = (tmpFullHeight / (double) tmpHeightCount);

                climb = (tmpHeightAvg - rangeHeight);
                climb = Math.abs(climb);
                result.mTotal += climb;
                if ((tmpHeightAvg - rangeHeight) > 0) {
                    result.mTotalUp += climb;
                } else {
                    result.mTotalDown += climb;
                }
            }

        }
        catch (Exception e) {
            // Any failure returns null, which differs from a TotalClimbs of zeros.
            return null;
        } catch (OutOfMemoryError oom) {
            return null;
        }

        return result;
    }

    /**
     * Returns the highest altitude among non-null points. With no such point it stays
     * Double.MIN_VALUE, the smallest positive double, not a negative number.
     */
    public static double getTrackMaxClimb(Track track) {
        if (Utils.isNull(track)) {
            return 0D;
        }
        if (Utils.isNull(track.getTrackData())) {
            return 0D;
        }
        double result = Double.MIN_VALUE;
        try {
            boolean isFirst = true;
            for (TrackLocation loc : track.getTrackData()) {
                if (Utils.isNull(loc)) {
                    continue;
                }
                if (isFirst) {
                    result = loc.getAltitude();
                    isFirst = false;
                }
                else {
                    result = Math.max(result, loc.getAltitude());
                }
            }
        }
        catch (Exception e) {
            return 0D;
        }
        return result;
    }

    /**
     * Points go through the Maps LatLngBounds.Builder; a track with no converted points gives
     * null.
     */
    public static TrackBounds getTrackBounds(Track track) {
        List<LatLng> dataPoints = TrackUtils.getTrackDataAsLatLng(track.getTrackData());
        if (dataPoints.size() == 0) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng dataPoint : dataPoints) {
            builder.include(dataPoint);
        }
        LatLngBounds bounds = builder.build();

        return new TrackBounds(
                bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude
        );
    }

    /**
     * Takes plain minimums and maximums over the raw coordinates, without the Maps classes; a null
     * or empty point list gives null.
     */
    public static TrackBounds getTrackBoundsBackend(Track track) {
        if ((Utils.isNull(track.getTrackData())) || (track.getTrackData().size() == 0)) {
            return null;
        }
        TrackBounds result = new TrackBounds();
        boolean isFirst = true;
        for (TrackLocation loc : track.getTrackData()) {

            if (isFirst) {
                result.setSouthwest_latitude(loc.getLatitude());
                result.setSouthwest_longitude(loc.getLongitude());
                result.setNortheast_latitude(loc.getLatitude());
                result.setNortheast_longitude(loc.getLongitude());
                isFirst = false;
            }
            else {
                result.setSouthwest_latitude(Math.min(result.getSouthwest_latitude(), loc.getLatitude()));
                result.setSouthwest_longitude(Math.min(result.getSouthwest_longitude(), loc.getLongitude()));
                result.setNortheast_latitude(Math.max(result.getNortheast_latitude(), loc.getLatitude()));
                result.setNortheast_longitude(Math.max(result.getNortheast_longitude(), loc.getLongitude()));
            }
        }
        return result;
    }

}
