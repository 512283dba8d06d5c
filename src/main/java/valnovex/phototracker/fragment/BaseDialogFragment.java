/*
 * Dialog fragment base that delays work needing the host activity until one is attached, passes
 * results to a target fragment and removes the dialog's title bar. getAvailableActivity either
 * runs the listener at once or parks it in aeListener. Either onAttach overload then runs the
 * parked listener and clears it.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.utils.Utils;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Holds at most one pending listener, so a second call before attachment replaces the first.
     */
    protected ActivityEnabledListener aeListener;

    protected void getAvailableActivity(ActivityEnabledListener aeListener) {
        if (Utils.isNull(this.getActivity())) {
            this.aeListener = aeListener;
        }
        else {
            aeListener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (!Utils.isNull(aeListener)) {
            // The cast expects the host to be a FragmentActivity; clearing the field afterwards
            // stops the listener from running again on a later attach.
            aeListener.onActivityEnabled((FragmentActivity) context);
            this.aeListener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Same hand-off as the Activity overload; whichever overload consumes the listener first
        // clears it, so it runs once.
        if (null != aeListener) {
            aeListener.onActivityEnabled((FragmentActivity) context);
            this.aeListener = null;
        }
    }

    public void updateUI() {
    }

    protected void setActivityResultOK(Intent data) {
        // Without a target fragment the result is dropped with no error.
        if (!Utils.isNull(getTargetFragment()))
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }

    protected void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    protected void setActivityResultOKAndClose(Intent data) {
        setActivityResultOK(data);
        dismiss();
    }

    public void setActivityResultOKAndClose() {
        setActivityResultOK();
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // FEATURE_NO_TITLE has to be requested before the dialog's content is set, so it is done
        // right after the dialog is built.
        if (!Utils.isNull(dialog.getWindow()))
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


}
