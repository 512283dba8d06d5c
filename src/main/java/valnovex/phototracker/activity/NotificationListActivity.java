/*
 * Shows the notification list as the only fragment of its own activity. newIntent builds a plain
 * explicit intent with no extras, and createFragment returns a new NotificationListFragment each
 * time it is called.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.NotificationListFragment;

/**
 * Single-fragment host for NotificationListFragment. Results of the fragment travel back to the caller.
 */
public class NotificationListActivity extends SingleFragmentActivity {

    private static final String TAG = "NotificationListActivity";

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, NotificationListActivity.class);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return NotificationListFragment.newInstance();
    }
}
