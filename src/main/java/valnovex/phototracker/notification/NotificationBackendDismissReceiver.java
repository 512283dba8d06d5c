/*
 * Clears a notification when it is dismissed: createPendingIntent puts the notification UUID in
 * the broadcast action, and onReceive parses it back and passes it to
 * NotificationHelper.clearNotification.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class NotificationBackendDismissReceiver extends BroadcastReceiver {
    public static PendingIntent createPendingIntent(Context context, int requestCode, UUID notificationUUID) {
        Intent intent = new Intent(context, NotificationBackendDismissReceiver.class);
        intent.setAction(notificationUUID.toString());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action must be a UUID string written by createPendingIntent; UUID.fromString throws
        // on a null or malformed action.
        UUID notificationUUID = UUID.fromString(intent.getAction());
        NotificationHelper.clearNotification(notificationUUID, context);
    }
}
