/*
 * Shows the friend message list as the only fragment of its own activity. newIntent builds a plain
 * explicit intent with no extras, and createFragment returns a new FriendMessageListFragment each
 * time it is called.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.FriendMessageListFragment;

/**
 * Single-fragment host for FriendMessageListFragment: the friends with their message counters.
 */
public class FriendMessagesActivity extends SingleFragmentActivity {

    private static final String TAG = "FriendMessagesActivity";

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, FriendMessagesActivity.class);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return FriendMessageListFragment.newInstance();
    }
}
