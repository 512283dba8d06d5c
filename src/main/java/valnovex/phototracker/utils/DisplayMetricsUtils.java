/*
 * Converts between pixels and dp or sp using the system Resources' display metrics. The dp methods
 * scale by densityDpi/160 and round to int. The sp methods use scaledDensity, which includes the
 * font scale.
 */
package valnovex.phototracker.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayMetricsUtils {

    /**
     * At 480 dpi the factor is 3, so 31 px gives round(10.33) = 10 dp.
     */
    public static int convertPixelsToDp(int px){
        return Math.round( px / (Resources.getSystem().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT) );
    }

    public static int convertDpToPixel(int dp){
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT) );
    }

    public static float convertPixelsToSp(float px){
        float dp = px / Resources.getSystem().getDisplayMetrics().scaledDensity;
        return dp;
    }

    public static float convertSpToPixels(float sp) {
        float px = sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
        return px;
    }
}
