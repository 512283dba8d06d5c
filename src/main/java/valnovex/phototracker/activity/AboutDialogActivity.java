/*
 * Opens the about dialog as the only fragment of its own activity. newIntent builds a plain
 * explicit intent with nothing attached, and createFragment returns a new AboutDialogFragment each
 * time it is called.
 */
package valnovex.phototracker.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.fragment.AboutDialogFragment;

/**
 * Single-fragment host for AboutDialogFragment. Its intent carries no extras.
 */
public class AboutDialogActivity extends SingleFragmentActivity {

    private static final String TAG = "AboutDialogActivity";

    public static Intent newIntent(FragmentActivity packageContext) {
        Intent intent = new Intent(packageContext, AboutDialogActivity.class);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return AboutDialogFragment.newInstance();
    }
}
