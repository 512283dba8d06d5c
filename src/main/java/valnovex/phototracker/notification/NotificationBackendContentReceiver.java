/*
 * Handles a tap on a stored backend notification. The PendingIntent carries the notification UUID
 * as its action. onReceive loads that notification through NotificationDbHelper, clears it through
 * NotificationHelper, and then starts the activities NotificationHelper builds for it.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.utils.Utils;

@SuppressWarnings("unused")
@Deprecated
public class NotificationBackendContentReceiver extends BroadcastReceiver {
    public static PendingIntent createPendingIntent(Context context, int requestCode, UUID notificationUUID) {
        Intent intent = new Intent(context, NotificationBackendContentReceiver.class);
        // With the UUID as the action, each notification's intent differs under
        // Intent.filterEquals, so PendingIntents for different notifications are not merged even
        // when they share a request code.
        intent.setAction(notificationUUID.toString());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((Utils.isNull(context)) || (Utils.isNull(intent)))
            return;

        // UUID.fromString throws IllegalArgumentException when the action is not a UUID string, so
        // the action must come from createPendingIntent.
        UUID notificationUUID = UUID.fromString(intent.getAction());
        if (Utils.isNull(notificationUUID))
            return;

        Notification notification = NotificationDbHelper.get(context).getNotification(notificationUUID);
        if (Utils.isNull(notification))
            return;

        NotificationHelper.clearNotification(notification.getUUID(), context);

        List<Intent> intents = NotificationHelper.getIntentsByNotification(notification, context);

        NotificationHelper.runMultipleActivities(intents, context);
    }
}
