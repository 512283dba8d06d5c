/*
 * Broadcast receiver that starts or stops the shared backend polling timer on each broadcast,
 * depending on connectivity and whether a user is signed in.
 */
package valnovex.phototracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.Utils;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    /**
     * Stays null unless setCallBack runs before a broadcast arrives; the timer then polls without
     * reporting results.
     */
    private OnTaskFinished mCallBack = null;

    public void setCallBack(OnTaskFinished callBack) {
        mCallBack = callBack;
    }

    public NetworkStateReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        User user = CurrentUser.get(context).getCurrentUser();
        // Polling runs only while the device is connected and a user exists; any other state stops
        // it.
        if (ConnectivityStatus.isConnected(context) && !Utils.isNull(user)) {
            // If the timer is already running, this call is ignored, along with its callback.
            NetworkTimer.get(context).startTimer(mCallBack);
        }
        else {
            NetworkTimer.get(context).stopTimer();
        }
    }
}
