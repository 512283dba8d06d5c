/*
 * Single-fragment screen that hosts IssuesFragment and needs no input from its caller.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.IssuesFragment;

public class IssuesActivity extends SingleFragmentActivity {

    private static final String TAG = "IssuesActivity";

    /////////////////////////////////////////////////////////////////////////////

    public static Intent newIntent(Context packageContext) {
        // The intent has no extras because IssuesFragment.newInstance takes no arguments.
        Intent intent = new Intent(packageContext, IssuesActivity.class);
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return IssuesFragment.newInstance();
    }
}
