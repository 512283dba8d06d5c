package valnovex.phototracker.utils;

import android.content.Context;

import valnovex.phototracker.Settings;
import valnovex.phototracker.Settings.DistanceUnits;

/**
 * Converts distances (kilometers) and heights (meters) to the units chosen in Settings, and picks
 * the matching unit label. A missing units setting counts as metric.
 */
public class MetricsUtils {

    private static final double MILES_PER_KILOMETER = 0.621371192;
    private static final double FEET_PER_METER = 3.280839895;

    private static DistanceUnits getDistanceUnits(Context context) {
        if (Utils.isNull(context)) {
            return DistanceUnits.METRICS;
        }
        DistanceUnits units = Settings.get(context).getDistanceUnits();
        return Utils.isNull(units) ? DistanceUnits.METRICS : units;
    }

    private static boolean isMiles(DistanceUnits units) {
        return DistanceUnits.MILES.equals(units);
    }

    /**
     * The miles resource when the setting is miles, otherwise the metric one.
     */
    public static String getStringMetrics(int milesResId, int metricsResId, Context context) {
        if (Utils.isNull(context)) {
            return StringUtils.EMPTY_STRING;
        }
        return context.getString(isMiles(getDistanceUnits(context)) ? milesResId : metricsResId);
    }

    /**
     * Kilometers to miles when the setting is miles; kilometers unchanged otherwise.
     */
    public static Double toMiles(double kilometers, Context context) {
        return toMiles(kilometers, getDistanceUnits(context));
    }

    public static Double toMiles(double kilometers, DistanceUnits units) {
        return isMiles(units) ? kilometers * MILES_PER_KILOMETER : kilometers;
    }

    /**
     * Meters to feet when the setting is miles; meters unchanged otherwise.
     */
    public static Double toFeet(double meters, Context context) {
        return isMiles(getDistanceUnits(context)) ? meters * FEET_PER_METER : meters;
    }
}
