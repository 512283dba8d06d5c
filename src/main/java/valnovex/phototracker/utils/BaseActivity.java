/*
 * Base activity that applies the app's theme and chosen language to each screen and keeps failing
 * lifecycle calls from crashing it. The language is attached when the base context is created,
 * applied again to override configurations, and refreshed after onCreate on older Android
 * versions.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.apache.sanselan.util.Debug;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // If restoring from the saved state throws, onCreate is retried with null so the activity
        // starts fresh. If that also fails, the method returns before the locale refresh.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            try {
                super.onCreate(null);
            } catch (Exception e1) {
                Log.e(TAG, e1.getMessage() + "\n" + Debug.getStackTrace(e1));
                return;
            }
        }

        // force refresh locale on older Android versions
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            // VERSION_CODES.N_MR1 is API 25, so this runs only on Android 7.1 and earlier.
            LanguageUtils.forceRefreshLocale(getBaseContext());
        }
    }


    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The theme is updated on the raw base context before that context is wrapped with the
        // custom language and handed to super.
        ThemeHelper.updateApplicationTheme(newBase);
        super.attachBaseContext(LanguageUtils.attachCustomLanguage(newBase));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // Runs before super, so whatever LocaleHelper does to the configuration is in place when
        // super applies it.
        LocaleHelper.applyOverrideConfiguration(overrideConfiguration, getApplicationContext());
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onResume()
    {
        try {
            // Exceptions from super.onResume are logged and swallowed so the activity keeps
            // running.
            super.onResume();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Remove fragment from the screen.
     *
     * @param fragment the fragment
     */
    public void removeFragment(Fragment fragment)
    {
        if(Utils.isNull(fragment)) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(Utils.isNull(fragmentManager)) {
            return;
        }
        // commit schedules the removal on the main thread instead of doing it at once.
        fragmentManager.beginTransaction()
                .remove(fragment)
                .commit();
    }

}
