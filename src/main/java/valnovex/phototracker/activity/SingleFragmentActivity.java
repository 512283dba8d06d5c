/*
 * Hosts exactly one fragment in the R.id.fragment_container view and passes back presses and
 * activity results on to it. Subclasses supply the fragment through createFragment, which onCreate
 * calls only when the container is empty. They may also swap the layout through getLayoutResId.
 * getCurrentFragment looks the fragment up on every call instead of caching it, so it returns
 * whatever the fragment manager holds at that moment.
 */
package valnovex.phototracker.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BasePreferenceFragmentCompat;
import valnovex.phototracker.utils.Utils;

public abstract class SingleFragmentActivity extends BaseActivity {

    private static final String TAG = "SingleFragmentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // After a configuration change the fragment manager restores the previous fragment into
        // the container, so creating one only when none is found avoids adding a second copy.
        if (fragment == null) {
            fragment = createFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    protected abstract Fragment createFragment();

    protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onBackPressed() {
        // The fragment decides here: the activity's default back handling runs only when the
        // fragment's onBackPressed returns true, and any other fragment type leaves the press
        // unhandled.
        if (getCurrentFragment() instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) getCurrentFragment();
            if (fragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else if (getCurrentFragment() instanceof BasePreferenceFragmentCompat) {
            BasePreferenceFragmentCompat fragment = (BasePreferenceFragmentCompat) getCurrentFragment();
            if (fragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosted fragment gets the result first, and then the activity's own handling runs.
        if (!Utils.isNull(getCurrentFragment())) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
