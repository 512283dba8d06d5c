/*
 * Opens a message list for a user in one of two modes, SERVICE_DESK for asking a question or
 * REGULAR, optionally tied to a notification. The factories write the mode, the user UUID and
 * maybe a notification UUID, and createFragment reads them back for MessageListFragment. Up and
 * Back both finish the screen.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.MessageListFragment;

public class MessageListActivity extends SingleFragmentActivity {

    /**
     * Keys written by the factories and read in createFragment; both sides must use the same key.
     */
    private static final String EXTRA_MODE = "MessageListActivity.mode";
    private static final String EXTRA_USER_UUID = "MessageListActivity.user_uuid";
    private static final String EXTRA_NOTIFICATION_UUID = "MessageListActivity.Notification.UUID";
    private static final String TAG = "PhotoTracker";

    /////////////////////////////////////////////////////////////////////////////////////


    public static Intent newIntentForAskQuestion(UUID pUserUUID, Context packageContext) {
        // Service-desk form: mode SERVICE_DESK with no notification UUID.
        Intent intent = new Intent(packageContext, MessageListActivity.class);
        intent.putExtra(EXTRA_MODE, MessageListFragment.Modes.SERVICE_DESK);
        intent.putExtra(EXTRA_USER_UUID, pUserUUID);
        return intent;
    }

    public static Intent newIntent(UUID pUserUUID, Context packageContext) {
        // Regular form without a notification; its UUID reads back as null.
        Intent intent = new Intent(packageContext, MessageListActivity.class);
        intent.putExtra(EXTRA_MODE, MessageListFragment.Modes.REGULAR);
        intent.putExtra(EXTRA_USER_UUID, pUserUUID);
        return intent;
    }

    /**
     * Regular form that also passes the notification UUID through to the fragment.
     */
    public static Intent newIntent(UUID pUserUUID, UUID pNotificationUUID, Context packageContext) {
        Intent intent = new Intent(packageContext, MessageListActivity.class);
        intent.putExtra(EXTRA_MODE, MessageListFragment.Modes.REGULAR);
        intent.putExtra(EXTRA_USER_UUID, pUserUUID);
        intent.putExtra(EXTRA_NOTIFICATION_UUID, pNotificationUUID);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // The mode enum travels as a Serializable extra, and the notification UUID is null unless
        // the third factory was used.
        MessageListFragment.Modes mode = (MessageListFragment.Modes) getIntent().getSerializableExtra(EXTRA_MODE);
        UUID userUUID = (UUID)getIntent().getSerializableExtra(EXTRA_USER_UUID);
        UUID notificationUUID = (UUID)getIntent().getSerializableExtra(EXTRA_NOTIFICATION_UUID);
        return MessageListFragment.newInstance(mode, userUUID, notificationUUID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Finishes after the default Back handling; Up is routed here as well.
        super.onBackPressed();
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Handling onOptionsItemSelected

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // android.R.id.home is the Up button; it is handled like Back and consumed by
            // returning true.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
