/*
 * Lists the hidden tracks as the only fragment of its own activity. newIntent builds a plain
 * explicit intent with no extras, and createFragment returns a new RestoreHideTracksListFragment
 * each time it is called.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.RestoreHideTracksListFragment;

/**
 * Single-fragment host for RestoreHideTracksListFragment: the hidden tracks that can be shown again.
 */
public class RestoreHideTracksListActivity extends SingleFragmentActivity {

    private static final String TAG = "RestoreHideTracksListActivity";

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, RestoreHideTracksListActivity.class);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return RestoreHideTracksListFragment.newInstance();
    }
}
