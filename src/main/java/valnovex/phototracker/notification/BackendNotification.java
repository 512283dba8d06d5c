/*
 * Turns a backend Notification model into a system notification. The descriptor, message, small
 * icon, tap intents, dismiss intent and visibility are all derived from the model through
 * NotificationHelper. The large icon is a circular version of the contragent user's avatar.
 * Finishing and clearing need no extra work beyond what the base class does.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;

public class BackendNotification extends BaseNotification {

    private Notification mNotification;

    /**
     * The one-argument super constructor builds nothing, so every field, including mNotification,
     * must be set before the final buildNotification call. That call reads them and, through
     * getIntents and getDismissPendingIntent, the model too.
     */
    public BackendNotification(Notification notification, Context context) {
        super(context);
        mNotification = notification;
        setNotificationDescriptor(NotificationHelper.getDescriptorByNotification(mNotification));
        setContentText(NotificationHelper.buildMessage(mNotification, context));
        // The title is always the application name, whatever the model holds.
        setContentTitle(context.getResources().getString(R.string.app_name));
        Bitmap avatarBitmap = UserAvatarHelper.getAvatarImage(mNotification.getContragentUser(), getContext());
        setLargeIcon(BitmapUtils.getCircleBitmap(BitmapUtils.createCopyBitmap(avatarBitmap)));
        setSmallIconResourceId(NotificationHelper.getIconByNotification(mNotification));
        buildNotification();
    }

    @Override
    protected boolean isNotificationVisible() {
        return NotificationHelper.isShowPushNotification(mNotification, getContext());
    }

    @Override
    protected List<Intent> getIntents() {
        return NotificationHelper.getIntentsByNotification(mNotification, getContext());
    }

    @Override
    protected void onNotifyFinish() {
        // do nothing
    }

    @Override
    protected void onClear() {
        // do nothing
    }


    @Override
    protected PendingIntent getDismissPendingIntent() {
        // The dismiss intent is bound to the descriptor's ID and the model's UUID.
        return NotificationBackendDismissReceiver.createPendingIntent(getContext(), getNotificationDescriptor().getId(), mNotification.getUUID());
    }
}
