/*
 * Single-fragment screen that hosts ResetPasswordFragment and needs no input from the caller.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.ResetPasswordFragment;

public class ResetPasswordActivity extends SingleFragmentActivity {

    /////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "PhotoTracker";

    public static Intent newIntent(Context packageContext) {
        // The intent has no extras; the fragment is created without arguments.
        Intent intent = new Intent(packageContext, ResetPasswordActivity.class);
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return ResetPasswordFragment.newInstance();
    }
}
