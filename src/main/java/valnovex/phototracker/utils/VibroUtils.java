/*
 * Vibrates the device for a fixed duration of 30, 50, 200 or 500 ms, or for a duration given in
 * milliseconds. Every request goes through vibro, which starts a new background thread so the
 * caller is not blocked. That thread fetches the system vibrator and logs any error instead of
 * throwing it.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import org.apache.sanselan.util.Debug;

public class VibroUtils {
    private static final String TAG = "VibroUtils";
    private static final int VIBRO_SHORT = 30;
    private static final int VIBRO_MEDIUM = 50;
    private static final int VIBRO_LONG = 200;
    private static final int VIBRO_VERY_LONG = 500;

    public static void vibroShort(Context context) {
        vibro(VIBRO_SHORT, context);
    }

    public static void vibroMedium(Context context) {
        vibro(VIBRO_MEDIUM, context);
    }

    public static void vibroLong(Context context) {
        vibro(VIBRO_LONG, context);
    }

    public static void vibroVeryLong(Context context) {
        vibro(VIBRO_VERY_LONG, context);
    }

    public static void vibro(final long mills, Context context) {
        vibroAssync(mills, context);
    }

    /**
     * Each call starts its own thread, and nothing joins or limits these threads, so rapid calls
     * each reach the vibrator separately. The catch only covers failure to start the thread;
     * errors inside run are handled by vibroInner.
     */
    private static void vibroAssync(final long mills, Context context) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    vibroInner(mills, context);
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "vibroAssync: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * A null context or a missing vibrator service ends the call quietly; any exception is logged.
     */
    private static void vibroInner(final long mills, Context context) {
        try {
            if (Utils.isNull(context)) {
                return;
            }
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Utils.isNull(v))
                return;
            v.vibrate(mills);
        } catch (Exception e) {
            Log.e(TAG, "vibroInner: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }
}
