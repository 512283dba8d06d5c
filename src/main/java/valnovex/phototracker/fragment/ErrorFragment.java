/*
 * Shows an error title and description passed as arguments. When allowed, it also shows a switch
 * that turns off future error push notifications. The switch writes to Settings as soon as it
 * changes. On each resume, updateUI reloads the texts and sets the switch from the stored setting,
 * inverted because a checked switch means the errors should not be shown.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Displays error message and allows to disable new error messages
 */
public class ErrorFragment extends BaseFragment {

    private static final String
            TAG = "PhotoTracker";

    /**
     * Argument keys written by newInstance and read back in updateUI.
     */
    public static final String
            EXTRA_ERROR_TITLE = "ErrorFragment.error_title",
            EXTRA_ERROR_DESCRIPTION = "ErrorFragment.error_description",
            EXTRA_ALLOW_SWITCH_OFF = "phototracker.ErrorActivity.allow_switch_off";

    private TextView
            error_title_text_view,
            error_description_text_view;
    private Switch dont_show_switch;

    private String mErrorDescription;

    public static ErrorFragment newInstance(String errorTitle, String errorDescription, boolean allowSwitchOff) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ERROR_TITLE, errorTitle);
        bundle.putString(EXTRA_ERROR_DESCRIPTION, errorDescription);
        bundle.putBoolean(EXTRA_ALLOW_SWITCH_OFF, allowSwitchOff);

        ErrorFragment result = new ErrorFragment();
        result.setArguments(bundle);

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_error, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        error_title_text_view = (TextView) v.findViewById(R.id.error_title_text_view);
        error_description_text_view = (TextView) v.findViewById(R.id.error_description_text_view);
        dont_show_switch = (Switch) v.findViewById(R.id.dont_show_switch);
        // A checked switch means don't show, so the stored push-notification flag is set to the
        // inverse of isChecked.
        dont_show_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Settings.get(getContext()).setErrorPushNotification(!isChecked);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // With no arguments there is nothing to show, and the views keep their layout defaults.
        if (Utils.isNull(getArguments()))
            return;

        UIUtils.setText(error_title_text_view, getArguments().getString(EXTRA_ERROR_TITLE));
        UIUtils.setText(error_description_text_view, getArguments().getString(EXTRA_ERROR_DESCRIPTION));
        // A missing allow-switch-off argument defaults to true, so the switch is shown.
        UIUtils.setVisibility(dont_show_switch, getArguments().getBoolean(EXTRA_ALLOW_SWITCH_OFF, true) ? View.VISIBLE : View.GONE);
        // The flag is read again on every update, so the switch matches Settings each time the
        // screen resumes.
        UIUtils.setChecked(dont_show_switch, !Settings.get(getContext()).isErrorPushNotification());
    }


}
