/*
 * Opens the users screen, optionally tied to a notification and a preselected tab, and passes both
 * through intent extras to UsersFragment.newInstance.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.UsersFragment;

public class UsersActivity extends SingleFragmentActivity {

    private static final String EXTRA_SELECT_TAB = "UsersFragment.SelectTab";
    private static final String EXTRA_NOTIFICATION_UUID = "UsersFragment.Notification.UUID";

    public static Intent newIntent(Context packageContext)
    {
        // This overload sets no extras, so createFragment hands UsersFragment a null notification
        // UUID and a null tab number.
        final Intent intent = new Intent(packageContext, UsersActivity.class);
        return intent;
    }

    public static Intent newIntent(UUID notificationID, int selectTab, Context packageContext)
    {
        final Intent intent = new Intent(packageContext, UsersActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_UUID, notificationID);
        intent.putExtra(EXTRA_SELECT_TAB, selectTab);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID notificationID = (UUID) getIntent().getSerializableExtra(EXTRA_NOTIFICATION_UUID);
        // The int stored by newIntent comes back as an Integer. Reading it as Serializable instead
        // of with getIntExtra keeps a missing tab as null rather than a default number.
        Integer tabNumber = (Integer) getIntent().getSerializableExtra(EXTRA_SELECT_TAB);
        return UsersFragment.newInstance(notificationID, tabNumber);
    }

}
