/*
 * Smooths a GPS track by resampling it along a uniform cubic B-spline. smoothTrack cleans and pads
 * the input list in place, then copies the coordinates into parallel arrays. It evaluates each
 * four-point window at several parameter values to build a new, denser list. Altitude and
 * timestamp are not interpolated; each generated point takes them from one control point.
 */
package valnovex.phototracker.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.model.TrackLocation;

import static valnovex.phototracker.utils.Utils.isNull;

@SuppressWarnings("SimplifyStreamApiCallChains")
public class MapUtils {

    private static final String TAG = "MapUtils";

    public static List<TrackLocation> smoothTrack(List<TrackLocation> locations) {
        try {
            // Null input gives null; any exception or OutOfMemoryError also gives null.
            if (isNull(locations))
                return null;
            // Null entries are removed from the caller's list itself, and the padding points below
            // are added to it too, so the input is modified.
            for (Iterator<TrackLocation> iterator = locations.iterator(); iterator.hasNext(); ) {
                TrackLocation trackLocation = iterator.next();
                if (isNull(trackLocation)) {
                    iterator.remove();
                }
            }
            // Lists with fewer than three points are returned as they are, after null removal.
            if (locations.size() < 3)
                return locations;
            TrackLocation firstLocation = locations.get(0);
            TrackLocation lastLocation = locations.get(locations.size() - 1);
            // initial points
            locations.add(0, new TrackLocation(firstLocation.getLongitude(), firstLocation.getLatitude(), firstLocation.getAltitude(), firstLocation.getTimeStamp()));
            locations.add(0, new TrackLocation(firstLocation.getLongitude(), firstLocation.getLatitude(), firstLocation.getAltitude(), firstLocation.getTimeStamp())); // duplicate
            // last points
            locations.add(new TrackLocation(lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude(), lastLocation.getTimeStamp()));
            locations.add(new TrackLocation(lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude(), lastLocation.getTimeStamp())); // duplicate
            // Parallel arrays indexed like the padded list: x holds longitude, y latitude, z
            // altitude and t the timestamp.
            Double[] xList = new Double[locations.size()], yList = new Double[locations.size()], zList = new Double[locations.size()];
            Date[] tList = new Date[locations.size()];
            for (int i = 0; i < locations.size(); i++) {
                TrackLocation trackLocation = locations.get(i);
                if (!isNull(trackLocation)) {
                    xList[i] = trackLocation.getLongitude();
                    yList[i] = trackLocation.getLatitude();
                    zList[i] = trackLocation.getAltitude();
                    tList[i] = trackLocation.getTimeStamp();
                }
            }
            // cubic spline interpolation of the track points
            List<TrackLocation> result = new ArrayList<>();
            // Each i uses the window i-2..i+1; with seven padded points, i runs from 2 to 5,
            // giving four segments.
            for (int i = 2; i < xList.length - 1; i++) {
                // Samples t at 0, 0.2, 0.4, 0.6 and 0.8 within each segment.
                for (float t = 0; t < 1; t += 0.2) {
                    // These are the B-spline basis coefficients for latitude; the curve value at
                    // parameter u is a u³ + b u² + c u + d, with u = t + 0.1 here.
                    double a3 = (-yList[i - 2] + 3 * yList[i - 1] - 3 * yList[i] + yList[i + 1]) / 6;
                    double b3 = (yList[i - 2] - 2 * yList[i - 1] + yList[i]) / 2;
                    double c3 = (-yList[i - 2] + yList[i]) / 2;
                    double d3 = (yList[i - 2] + 4 * yList[i - 1] + yList[i]) / 6;

                    double a2 = (-xList[i - 2] + 3 * xList[i - 1] - 3 * xList[i] + xList[i + 1]) / 6;
                    double b2 = (xList[i - 2] - 2 * xList[i - 1] + xList[i]) / 2;
                    double c2 = (-xList[i - 2] + xList[i]) / 2;
                    double d2 = (xList[i - 2] + 4 * xList[i - 1] + xList[i]) / 6;

                    double y = a3 * MathUtils.pow(t + 0.1, 3) + b3 * MathUtils.pow(t + 0.1, 2) + c3 * (t + 0.1) + d3;
                    double x = a2 * MathUtils.pow(t + 0.1, 3) + b2 * MathUtils.pow(t + 0.1, 2) + c2 * (t + 0.1) + d2;
                    // Altitude and time are copied from control point i for every sample of the
                    // segment.
                    double z = zList[i];
                    Date date = tList[i];

                    // The argument order matches the padding points above: longitude, latitude,
                    // altitude, time.
                    result.add(new TrackLocation(x, y, z, date));
                }
            }
            return result;
        } catch (Exception|OutOfMemoryError ex) {
            Log.e(TAG, "smoothTrack: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

}
