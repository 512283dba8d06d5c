/*
 * Single-fragment screen that hosts GetProVersionFragment and needs no input.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.GetProVersionFragment;

public class GetProVersionActivity extends SingleFragmentActivity {

    /////////////////////////////////////////////////////////////////////////////


    public static Intent newIntent(Context packageContext) {
        // No extras are passed; the fragment is created without arguments.
        Intent intent = new Intent(packageContext, GetProVersionActivity.class);
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return GetProVersionFragment.newInstance();
    }
}
