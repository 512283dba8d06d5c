/*
 * Shows a SupportDevelopmentFragment inside the single-fragment host. newIntent builds the
 * explicit intent that starts it and adds no extras.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.SupportDevelopmentFragment;

public class SupportDevelopmentActivity extends SingleFragmentActivity {

    public SupportDevelopmentActivity() {
        super();
    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, SupportDevelopmentActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return SupportDevelopmentFragment.newInstance();
    }

}
