/*
 * Hosts AccessDeniedFragment in a single-fragment screen; TravelTrackerApplication compares
 * activity class names against this class to avoid relaunching it.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.AccessDeniedFragment;

public class AccessDeniedActivity extends SingleFragmentActivity {


    /**
     * No extras are needed; the fragment takes no arguments.
     */
    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, AccessDeniedActivity.class);
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return AccessDeniedFragment.newInstance();
    }
}
