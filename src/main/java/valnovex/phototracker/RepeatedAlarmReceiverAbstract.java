/*
 * A broadcast receiver base that, on every broadcast it receives, schedules a device-waking alarm
 * delivered to RequestBackendRepeatedReceiver and repeating every ten minutes. Subclasses inherit
 * this onReceive, and they can also call startRepeatingAlarm directly.
 */
package valnovex.phototracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.Utils;

public abstract class RepeatedAlarmReceiverAbstract extends BroadcastReceiver {

    /**
     * 10 × 60 × 1000 = 600000 ms between alarm deliveries.
     */
    private static final int UPDATE_INTERVAL = 10 * 60 * 1000; // 10 minutes

    private static final String TAG = "RepeatedAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        startRepeatingAlarm(context);
    }

    protected void startRepeatingAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, RequestBackendRepeatedReceiver.class);
            // The fixed request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
            // every call, so rescheduling replaces the existing alarm instead of adding another.
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            long from_now = System.currentTimeMillis();
            if( Utils.isNull(alarmManager) )
                return;
            // The first trigger time is the current moment, so the receiver fires right away and
            // then every UPDATE_INTERVAL.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, from_now, UPDATE_INTERVAL, pi);
        }
        catch(Exception exc) {
            Log.e(TAG, "startRepeatingAlarm: " + exc.getMessage() + "\n" + Debug.getStackTrace(exc));
        }
    }

}
