package valnovex.phototracker.flickr;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

/**
 * Cancels a Flickr upload when the user dismisses its progress notification.
 */
public class FlickrNotificationUploadDismissReceiver extends BroadcastReceiver {

    public static PendingIntent createPendingIntent(Context context, Integer notificationId, FlickrUploadTask flickrUploadTask) {

        Intent intent = new Intent(context, FlickrNotificationUploadDismissReceiver.class);
        // The id travels as the action, which keeps each notification's intent distinct and lets
        // onReceive find the task.
        intent.setAction(String.valueOf(notificationId));

        // Registered before the intent can fire, under the same id onReceive parses.
        FlickrUploadNotificationTasksHolder.get().put(notificationId, flickrUploadTask);

        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Integer notificationId = Integer.valueOf(intent.getAction());
        FlickrUploadTask flickrUploadTask = FlickrUploadNotificationTasksHolder.get().get(notificationId);
        // A finished task was already removed from the holder, so its dismissal does nothing.
        if( !Utils.isNull(flickrUploadTask) ) {
            flickrUploadTask.cancel(true);
        }
    }
}
