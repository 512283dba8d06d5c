/*
 * Dialog fragment base that hides the dialog's title bar and lets subclasses run code against the
 * host activity even before the fragment is attached: getAvailableActivity runs a callback at once
 * when an activity is present, and otherwise holds it until onAttach delivers one.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.fragment.ActivityEnabledListener;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Holds at most one pending callback; a second call made before attach replaces the first,
     * which then never runs.
     */
    protected ActivityEnabledListener aeListener;

    protected void getAvailableActivity(ActivityEnabledListener aeListener) {
        if (Utils.isNull(getActivity())) {
            this.aeListener = aeListener;
        } else {
            aeListener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!Utils.isNull(aeListener)) {
            aeListener.onActivityEnabled((FragmentActivity)activity);
            aeListener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // In AndroidX, super.onAttach(Context) also calls onAttach(Activity), which runs the
        // listener and clears it. This null check therefore stops it from running twice.
        if(!Utils.isNull(aeListener)) {
            aeListener.onActivityEnabled((FragmentActivity)context);
            aeListener = null;
        }
    }

    protected void setActivityResultOK(Intent data) {

        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Only records the result; the activity stays open.
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    protected void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(!Utils.isNull(dialog.getWindow())) {
            // requestFeature must run before the dialog's content is set, which DialogFragment
            // does after onCreateDialog returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // hide the title bar
        }
        return dialog;
    }
}
