package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.StartScreenFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.utils.Utils;

/**
 * Launcher activity hosting StartScreenFragment. The fragment reads the VIEW (geo:, ?poi_uuid=)
 * and SEND (GPX file) intents from this activity, and a notification UUID from its arguments.
 * Activity results are forwarded to the fragment by SingleFragmentActivity.
 */
public class StartScreenActivity extends SingleFragmentActivity {

    private static final String TAG = "StartScreenActivity";

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, StartScreenActivity.class);
        return intent;
    }

    /**
     * Opens the start screen for a notification. pNotification must be non-null; only its UUID
     * travels in the intent.
     */
    public static Intent newNotificationIntent(Notification pNotification, Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(StartScreenFragment.EXTRA_NOTIFICATION_UUID, pNotification.getUUID());
        return intent;
    }

    /**
     * Opens the start screen for a friend's online location notification.
     */
    public static Intent newUserLocationIntent(Notification pNotification, Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(StartScreenFragment.EXTRA_USER_LOCATION_NOTIFICATION_UUID, pNotification.getUUID());
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        StartScreenFragment fragment = StartScreenFragment.newInstance();
        fragment.setArguments(getNotificationArguments(getIntent()));
        return fragment;
    }

    /**
     * The notification UUIDs of the intent, or an empty bundle.
     */
    private static Bundle getNotificationArguments(Intent intent) {
        Bundle args = new Bundle();
        if (Utils.isNull(intent)) {
            return args;
        }
        UUID notificationUUID = (UUID) intent.getSerializableExtra(StartScreenFragment.EXTRA_NOTIFICATION_UUID);
        UUID userLocationNotificationUUID = (UUID) intent.getSerializableExtra(StartScreenFragment.EXTRA_USER_LOCATION_NOTIFICATION_UUID);
        args.putSerializable(StartScreenFragment.EXTRA_NOTIFICATION_UUID, notificationUUID);
        args.putSerializable(StartScreenFragment.EXTRA_USER_LOCATION_NOTIFICATION_UUID, userLocationNotificationUUID);
        return args;
    }

    /**
     * A new intent to a running start screen (VIEW, SEND or a notification) replaces the current
     * one, so the fragment processes it on its next resume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Fragment fragment = getCurrentFragment();
        if (!Utils.isNull(fragment) && !Utils.isNull(fragment.getArguments())) {
            fragment.getArguments().putAll(getNotificationArguments(intent));
        }
    }
}
