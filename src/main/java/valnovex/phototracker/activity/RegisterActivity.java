/*
 * Single-fragment screen that hosts RegisterFragment and needs no input from the caller.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.RegisterFragment;

public class RegisterActivity extends SingleFragmentActivity {

    /////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "PhotoTracker";

    public static Intent newIntent(Context packageContext) {
        // No extras are written because RegisterFragment.newInstance takes no arguments.
        Intent intent = new Intent(packageContext, RegisterActivity.class);
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return RegisterFragment.newInstance();
    }
}
