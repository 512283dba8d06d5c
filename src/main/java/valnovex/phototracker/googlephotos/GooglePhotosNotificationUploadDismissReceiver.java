/*
 * Lets the user cancel an upload by dismissing its notification. createPendingIntent stores the
 * task in the shared holder under the notification id and encodes that id as the intent action.
 * onReceive parses the action back and cancels the stored task, if there is one.
 */
package valnovex.phototracker.googlephotos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

public class GooglePhotosNotificationUploadDismissReceiver extends BroadcastReceiver {

    static public PendingIntent createPendingIntent(Context context, int id, GooglePhotosUploadTask task) {
        Intent intent = new Intent(context, GooglePhotosNotificationUploadDismissReceiver.class);
        // Putting the id in the action keeps each notification's intent distinct, and the same id
        // is also used as the request code.
        intent.setAction(String.valueOf(id));

        GooglePhotosUploadNotificationTasksHolder.get().put(id, task);

        PendingIntent result = PendingIntent.getBroadcast(context, id,
                intent, PendingIntent.FLAG_IMMUTABLE);
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A task already removed from the holder comes back null, and the broadcast is then
        // ignored.
        Integer notificationId = Integer.valueOf(intent.getAction());
        GooglePhotosUploadTask task = GooglePhotosUploadNotificationTasksHolder.get().get(notificationId);
        if (!Utils.isNull(task)) {
            task.cancel(true);
        }
    }
}
