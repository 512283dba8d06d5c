/*
 * Lets the user request a password reset by email. The field is prefilled from the saved login
 * email, a blank entry is rejected, and the entered email is saved as the login email before a
 * User holding only that email is sent through UserOperation.resetPassword. An anonymous callback
 * shows a confirmation naming the email on success, or an error box with the backend's description
 * on failure.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class ResetPasswordFragment extends BaseFragment {

    private EditText email_text;
    private Button reset_password_button;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reset_password, parent, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        email_text = (EditText)v.findViewById(R.id.email_text);
        // Reuses the login email so someone coming from a login attempt need not retype it.
        email_text.setText(Settings.get(getContext()).getPhotoTrackerLoginEmail());
        reset_password_button = (Button)v.findViewById(R.id.reset_password_button);
        reset_password_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank email stops here with an error box and no request is sent.
                if(StringUtils.isNullOrBlank(email_text.getText().toString())) {
                    MessageUtils.showMessageBox(R.string.app_error_title, R.string.email_blank, getContext());
                    return;
                }
                // Only the email is set; the reset request carries no name or password.
                User user = new User();
                user.setEmail(email_text.getText().toString());

                // Saved before the request, so the typed email persists even if the reset fails.
                Settings.get(getContext()).setPhotoTrackerLoginEmail(user.getEmail());

                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(final FragmentActivity activity) {
                        // A separate anonymous callback is used here, and its user parameter
                        // shadows the outer request user.
                        new UserOperation(user, getContext(), activity, new OnUserOperationCompleted() {
                            @Override
                            public void onTaskCompleted(User user) {
                                // Bails out when the returned user or the context is missing, so a
                                // detached fragment shows nothing.
                                if(Utils.isNullVarArgs(user, getContext()))
                                    return;
                                // The email returned by the backend replaces the one typed, and it
                                // is also the one named in the confirmation text.
                                Settings.get(getContext()).setPhotoTrackerLoginEmail(user.getEmail());
                                MessageUtils.showMessageBox(getString(R.string.backend_reset_password_finish_title),
                                        getString(R.string.backend_reset_password_finish_message, user.getEmail()), R.mipmap.ic_ok_gray, getContext());
                            }

                            @Override
                            public void onTaskFailed(String errorDescription) {
                                // Only the context is checked here, since the failure path never
                                // reads a user.
                                if(Utils.isNull(getContext()))
                                    return;
                                MessageUtils.showMessageBox(getString(R.string.app_error_title), getString(R.string.backend_reset_password_finish_fail_message) + "\n\n" + errorDescription,
                                        R.mipmap.ic_error, false, getContext());
                            }
                        }).resetPassword();
                    }
                });
            }
        });
        return v;
    }

}
