/*
 * Lets the user cancel a MailRUUploadTask by dismissing its notification. createPendingIntent
 * stores the task in MailRUUploadNotificationTasksHolder under the notification id and builds a
 * broadcast that carries that id. onReceive looks the task up by the same id and cancels it.
 */
package valnovex.phototracker.mailru;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

public class MailRUNotificationUploadDismissReceiver extends BroadcastReceiver {

    public static PendingIntent createPendingIntent(Context context, int notificationId, MailRUUploadTask mailRUUploadTask) {

        Intent intent = new Intent(context, MailRUNotificationUploadDismissReceiver.class);
        // The id travels as the action string, which also keeps each notification's intent
        // distinct from the others.
        intent.setAction(String.valueOf(notificationId));

        MailRUUploadNotificationTasksHolder.get().put(notificationId, mailRUUploadTask);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Integer notificationId = Integer.valueOf(intent.getAction());
        MailRUUploadTask mailRUUploadTask = MailRUUploadNotificationTasksHolder.get().get(notificationId);
        if( !Utils.isNull(mailRUUploadTask) ) {
            mailRUUploadTask.cancel(true);
        }
    }
}
