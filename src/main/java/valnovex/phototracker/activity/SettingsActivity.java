/*
 * Opens the settings screen, either at the top or at one preference. The optional key is carried
 * as an intent extra, and createFragment picks which SettingsFragment factory to use based on
 * whether that key is present.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.SettingsFragment;
import valnovex.phototracker.utils.StringUtils;

/**
 * Single-fragment host for SettingsFragment. With a preference key the settings open scrolled to
 * that preference. The fragment sets the result itself (ACTIVITY_NEED_RECREATE).
 */
public class SettingsActivity extends SingleFragmentActivity {

    private static final String TAG = "SettingsActivity";

    private static final String EXTRA_PREFERENCE_KEY = "SettingsActivity.preference_key";

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, SettingsActivity.class);
        return intent;
    }

    /**
     * Builds on the plain intent and only adds the preference key.
     */
    public static Intent newIntent(String prefKey, Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(EXTRA_PREFERENCE_KEY, prefKey);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        String prefKey = getIntent().getStringExtra(EXTRA_PREFERENCE_KEY);
        // A null or blank key falls back to the unscrolled settings screen. This includes the
        // intent from the one-argument newIntent, which never sets the extra.
        if (StringUtils.isNullOrBlank(prefKey)) {
            return SettingsFragment.newInstance();
        }
        return SettingsFragment.newInstance(prefKey);
    }
}
