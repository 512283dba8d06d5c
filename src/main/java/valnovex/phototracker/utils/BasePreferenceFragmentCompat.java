/*
 * Preference-screen base fragment that removes the padding from the preference list and offers
 * deferred host-activity helpers: a callback runs at once when an activity is present, and
 * otherwise waits for onAttach. Every result uses RESULT_OK, and the restart variants put true
 * under BaseFragment.ACTIVITY_NEED_RECREATE, so callers read one key for both kinds of fragment.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import valnovex.phototracker.fragment.ActivityEnabledListener;

public abstract class BasePreferenceFragmentCompat extends PreferenceFragmentCompat {

    /**
     * Holds one pending callback; a later call made before attach overwrites it, and onAttach
     * clears it after running it.
     */
    protected ActivityEnabledListener aeListener;

    protected void getAvailableActivity(ActivityEnabledListener aeListener) {
        if (getActivity() == null) {
            this.aeListener = aeListener;
        } else {
            aeListener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(aeListener != null) {
            aeListener.onActivityEnabled((FragmentActivity)activity);
            aeListener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // AndroidX's onAttach(Context) calls onAttach(Activity) first, which uses up the listener,
        // so this branch is skipped and the callback doesn't run twice.
        if(aeListener != null) {
            aeListener.onActivityEnabled((FragmentActivity)context);
            aeListener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Looks up android.R.id.list in the view PreferenceFragmentCompat built; if it's absent,
        // the view is returned unchanged.
        View listContainer = v.findViewById(android.R.id.list);
        if(!Utils.isNull(listContainer)) {
            listContainer.setPadding(0, 0, 0, 0);
        }
        return v;
    }

    protected void setActivityResultOKAndClose(Intent data) {
        // The result is set before finish so it travels with the closing activity.
        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    public void setActivityResultOKAndClose() {
        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        });
    }

    protected void setActivityResultOK(Intent data) {

        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    public void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    protected void setActivityResultOKAndCloseNeedRestart() {
        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The flag goes in as a serializable Boolean, the same way
                // setActivityResultOKNeedRestart stores it.
                final Bundle bundle = new Bundle();
                bundle.putSerializable(BaseFragment.ACTIVITY_NEED_RECREATE, true);
                final Intent data = new Intent();
                data.putExtras(bundle);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    protected void setActivityResultOKNeedRestart() {
        // The Intent is built before the callback, so the same data is used whenever the callback
        // runs.
        final Bundle bundle = new Bundle();
        bundle.putSerializable(BaseFragment.ACTIVITY_NEED_RECREATE, true);
        final Intent data = new Intent();
        data.putExtras(bundle);

        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    public boolean onBackPressed() {
        return true;
    }
}
