/*
 * Converts between pixels and dp with the system display metrics, scaling by densityDpi/160 and
 * rounding to the nearest int.
 */
package valnovex.phototracker.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DpToPxAndPxToDpUtils {

    public static int convertPixelsToDp(int px){
        return Math.round( px / (Resources.getSystem().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT) );
    }

    public static int convertDpToPixel(int dp){
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT) );
    }

}
