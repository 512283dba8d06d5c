/*
 * Lets dismissing an upload notification cancel its upload. createPendingIntent stores the
 * VKUploadPhotosHelper in VKUploadNotificationTasksHolder under the notification id and encodes
 * that id as the intent action. onReceive reads the id back from the action to find and cancel the
 * helper.
 */
package valnovex.phototracker.vk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

public class VKNotificationUploadDismissReceiver extends BroadcastReceiver {

    public static PendingIntent createPendingIntent(Context context, int uniqueNotificationId, VKUploadPhotosHelper vkUploadPhotosHelper) {
        Intent intent = new Intent(context, VKNotificationUploadDismissReceiver.class);
        // Using the id as both action and request code keeps PendingIntents for different
        // notifications distinct.
        intent.setAction(String.valueOf(uniqueNotificationId));
        VKUploadNotificationTasksHolder.get().put(uniqueNotificationId, vkUploadPhotosHelper);
        return PendingIntent.getBroadcast(context, uniqueNotificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        Integer uniqueNotificationTaskId = Integer.valueOf(receivedIntent.getAction());
        VKUploadPhotosHelper vkUploadPhotosHelper = VKUploadNotificationTasksHolder.get().get(uniqueNotificationTaskId);
        if (!Utils.isNull(vkUploadPhotosHelper))
            vkUploadPhotosHelper.cancel();
    }

}
