/*
 * Process-wide singleton that polls the backend on a java.util.Timer. Once started, it runs 3
 * seconds later and then every 3 minutes, first requesting the access-denied state and then
 * updates, which are reported to the callback. Start and stop can be called repeatedly: start does
 * nothing while a timer exists, and stop allows a fresh start.
 */
package valnovex.phototracker;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.Utils;

public class NetworkTimer {
    private final static int DELAY_INTERVAL = 3000;        //3 seconds
    /**
     * 1000 * 60 * 3 = 180000 ms between runs.
     */
    private final static int UPDATE_INTERVAL = 1000 * 60 * 3;   //3 minutes

    private static NetworkTimer mNetworkTimer;

    private Context mContext;
    private OnTaskFinished mCallBack;
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * The lazy creation is not synchronized. The context from the first call is kept for the life
     * of the process, and contexts passed later are ignored.
     */
    public static NetworkTimer get(Context context) {
        if (mNetworkTimer == null) {
            mNetworkTimer = new NetworkTimer(context);
        }
        return mNetworkTimer;
    }

    private NetworkTimer(Context context) {
        mContext = context;
    }

    public void startTimer(OnTaskFinished callBack) {

        // A running timer is left alone, and the new callback is not stored.
        if (! Utils.isNull(mTimer)) {
            return;
        }
        mCallBack = callBack;

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {      //Called every UPDATE_INTERVAL milliseconds (the period parameter)
                // Both requests run on the Timer's own background thread, not the main thread.
                RequestBackendHelper.requestAccessDeniedState(mContext, null);
                RequestBackendHelper.requestUpdates(mContext, mCallBack);
            }
        };

        //delay          the delay in milliseconds before task is to be executed.
        //period         the time in milliseconds between successive task executions.
        mTimer.schedule(mTimerTask, DELAY_INTERVAL, UPDATE_INTERVAL);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared to let the next
     * startTimer create a new one.
     */
    public void stopTimer() {
        if (! Utils.isNull(mTimer)) {
            mTimer.cancel();
        }
        mTimer = null;
    }
}
