/*
 * Launches the screens that belong to a notification. The intent carries only the notification
 * UUID; onCreate loads the Notification from NotificationDbHelper and, if it is found, starts the
 * start screen's notification intent and then every intent NotificationHelper returns for it.
 * Afterwards the activity finishes itself.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.Utils;

/**
 * Proxy activity that opens the activities belonging to a notification
 */
@Deprecated
public class ProxyActivity extends BaseActivity {

    /**
     * Only the UUID is stored, so the notification must exist in NotificationDbHelper when this
     * activity opens.
     */
    public static Intent newIntent(Notification pNotification, Context packageContext) {
        Intent intent = new Intent(packageContext, ProxyActivity.class);
        intent.putExtra("EXTRA_NOTIFICATION_UUID", pNotification.getUUID());
        return intent;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UUID notificationUUID = (UUID)getIntent().getSerializableExtra("EXTRA_NOTIFICATION_UUID");
        Notification notification = NotificationDbHelper.get(getApplicationContext()).getNotification(notificationUUID);
        // If no notification is stored under that UUID, nothing is launched.
        if (Utils.isNull(notification)) {
            return;
        }

        // The start screen is launched first, then the notification's own intents, in list order.
        startActivity(StartScreenActivity.newNotificationIntent(notification, getApplicationContext()));

        List<Intent> intents = NotificationHelper.getIntentsByNotification(notification, true, getApplicationContext());
        // One request code applies to all the intents; when it is null, each intent is started
        // with plain startActivity.
        Integer requestCode = NotificationHelper.getRequestCodeByNotification(notification);
        for (Intent intent: intents) {
            if (!Utils.isNull(requestCode)) {
                startActivityForResult(intent, requestCode);
            } else {
                startActivity(intent);
            }
        }

        // Finishing after the launches means this activity does not stay on the back stack.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
