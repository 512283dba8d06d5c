/*
 * Formats latitude and longitude as degrees, minutes and seconds text. Location_convert checks a
 * coordinate and splits it into colon-separated parts. formatGoogleMap runs it on the absolute
 * value of each axis and marks the parts with degree, minute and second signs. It then forces a
 * dot as the decimal separator and appends a hemisphere letter, where zero counts as N or E.
 */
package valnovex.phototracker.utils;

import android.location.Location;

import java.text.DecimalFormat;

public class GpsUtils {

    private static final char GPS_DECIMAL_SEPARATOR = '.';

    public static String Location_convert(double coordinate, int outputType) {
        // Accepts -180 to 180 inclusive and throws IllegalArgumentException for NaN or anything
        // outside, so a latitude beyond ±90 still passes.
        if ((coordinate < -180.0) || (coordinate > 180.0) || (Double.isNaN(coordinate))) {
            throw new IllegalArgumentException("coordinate=" + coordinate);
        }
        if ((outputType != Location.FORMAT_DEGREES) && (outputType != Location.FORMAT_MINUTES) && (outputType != Location.FORMAT_SECONDS)) {
            throw new IllegalArgumentException("outputType=" + outputType);
        }

        StringBuilder sb = new StringBuilder();

        if (coordinate < 0) {
            sb.append('-');
            coordinate = -coordinate;
        }

        // The last field gets at least one integer digit and exactly two decimals, written with
        // the default locale's separator, which is why formatGoogleMap swaps it for a dot.
        DecimalFormat df = new DecimalFormat("##0.00");

        if (outputType == Location.FORMAT_MINUTES || outputType == Location.FORMAT_SECONDS) {
            int degrees = (int) Math.floor(coordinate);
            sb.append(degrees);
            sb.append(':');
            coordinate -= degrees;
            // Example: 55.7558 gives 55 degrees, then 0.7558 × 60 = 45.348 gives 45 minutes, then
            // 0.348 × 60 = 20.88 seconds, so the result is "55:45:20.88".
            coordinate *= 60.0;
            if (outputType == Location.FORMAT_SECONDS) {
                int minutes = (int) Math.floor(coordinate);
                sb.append(minutes);
                sb.append(':');
                coordinate -= minutes;
                coordinate *= 60.0;
            }
        }

        sb.append(df.format(coordinate));
        return sb.toString();
    }


    public static String formatGoogleMap(double latitude, double longitude, boolean isMultiline) {

        StringBuilder retval = new StringBuilder();

        String[] gpsValues = Location_convert(Math.abs(latitude), Location.FORMAT_SECONDS).split(":");
        retval.append(gpsValues[0]);
        retval.append("°");
        retval.append(gpsValues[1]);
        retval.append("'");
        retval.append(gpsValues[2].replace(DecimalUtils.getDecimalSeparatorSymbolDefault(), GPS_DECIMAL_SEPARATOR));
        retval.append("\"");
        if( latitude<0 )
            retval.append("S");
        else
            retval.append("N");

        retval.append(( isMultiline )? "\n" : " ");

        gpsValues = Location_convert(Math.abs(longitude), Location.FORMAT_SECONDS).split(":");
        retval.append(gpsValues[0]);
        retval.append("°");
        retval.append(gpsValues[1]);
        retval.append("'");
        retval.append(gpsValues[2].replace(DecimalUtils.getDecimalSeparatorSymbolDefault(), GPS_DECIMAL_SEPARATOR));
        retval.append("\"");
        if( longitude<0 )
            retval.append("W");
        else
            retval.append("E");

        return retval.toString();
    }

}
