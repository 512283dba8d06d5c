package valnovex.phototracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Network state checks made before the app calls its backend or other hosts.
 */
public class ConnectivityStatus {

    private static final String TAG = "ConnectivityStatus";

    /**
     * True when the active network is connected. A null context or no active network gives false.
     */
    public static boolean isConnected(Context context) {
        if (Utils.isNull(context)) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Utils.isNull(connectivityManager)) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return !Utils.isNull(networkInfo) && networkInfo.isConnected();
    }

    /**
     * Like isConnected, but when offline it also shows the "no connection" message box. The box
     * needs an activity context; with any other context only false is returned.
     */
    public static boolean isConnectedWithMessage(Context context) {
        if (isConnected(context)) return true;
        if (!Utils.isNull(context)) {
            MessageUtils.showMessageBox(R.string.no_connection_title, R.string.no_connection_message, context);
        }
        return false;
    }
}
