/*
 * Single-fragment screen that hosts ChangePasswordFragment and needs no input.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.ChangePasswordFragment;

public class ChangePasswordActivity extends SingleFragmentActivity {


    /////////////////////////////////////////////////////////////////////////////


    public static Intent newIntent(Context packageContext) {
        // The intent carries no extras because the fragment is built without arguments.
        Intent intent = new Intent(packageContext, ChangePasswordActivity.class);
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return ChangePasswordFragment.newInstance();
    }
}
