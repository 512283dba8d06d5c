/*
 * A broadcast receiver whose only job is to be the target of a notification's PendingIntent.
 * createPendingIntent builds an explicit, immutable broadcast to this class, using the
 * notification id as the request code. onReceive does no work beyond a null-context check.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

@Deprecated
public class NotificationGPSServiceContentReceiver extends BroadcastReceiver {

    public NotificationGPSServiceContentReceiver() {
    }

    public static PendingIntent createPendingIntent(Context context, int notificationId) {
        // Using the notification id as the request code gives each notification id its own
        // PendingIntent instead of sharing one.
        PendingIntent pending = PendingIntent.getBroadcast(context, notificationId,
                new Intent(context, NotificationGPSServiceContentReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        return pending;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isNull(context)) return;
    }

}
