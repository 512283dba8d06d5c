/*
 * Collects sign-up details, checks them, and submits a new User to the backend through
 * UserOperation.register with this fragment as the result callback. Name, email and full name are
 * written to Settings on every submit, and onCreateView reads them back to prefill the form on the
 * next visit. On success, onTaskCompleted stores the returned email as the login email and shows a
 * dialog whose OK button closes the hosting activity. On failure, onTaskFailed posts an error
 * notification and a message box on the UI thread.
 */
package valnovex.phototracker.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.others.UserAddInfoHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class RegisterFragment extends BaseFragment implements OnUserOperationCompleted {

    /**
     * Tag for the Log.e call in onTaskFailed.
     */
    private static final String TAG = "RegisterFragment";

    private EditText mNameEditText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordEditText2;
    private EditText mFullNameText;

    private Button mFinishButton;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery adds the returned view
        // to the container itself.
        View v = inflater.inflate(R.layout.fragment_register, parent, false);

        Toolbar toolbar = (Toolbar)v.findViewById(R.id.top_toolbar);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // The layout's own toolbar becomes the support action bar, which assumes the host is an
        // AppCompatActivity; the cast fails otherwise.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.app_register_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation finishes the whole hosting activity rather than popping just
                // this fragment.
                getActivity().finish();
            }
        });

        mNameEditText = (EditText)v.findViewById(R.id.name_text);
        // Prefilled from the values saved on the last submit, so a failed attempt does not force
        // the user to retype them.
        mNameEditText.setText(Settings.get(getActivity()).getPhotoTrackerRegisterName());
        mEmailEditText = (EditText)v.findViewById(R.id.email_text);
        mEmailEditText.setText(Settings.get(getActivity()).getPhotoTrackerRegisterEmail());
        mPasswordEditText = (EditText)v.findViewById(R.id.password_text);
        mPasswordEditText2 = (EditText)v.findViewById(R.id.password2_text);
        mFullNameText = (EditText)v.findViewById(R.id.full_name_text);
        mFullNameText.setText(Settings.get(getActivity()).getPhotoTrackerRegisterFullName());

        // Captured here because inside the anonymous listeners below, this refers to the listener,
        // not the fragment that must receive the callbacks.
        final RegisterFragment thisForCallback = this;
        mFinishButton = (Button) v.findViewById(R.id.finish_register_button);
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (name, email, password, matching passwords), and the first
                // failure shows a message and returns before any User is built; the full name is
                // never checked and may be empty.
                if(StringUtils.isNullOrBlank(mNameEditText.getText().toString())) {
                    MessageUtils.showMessageBox("Stop", "Name should be provided", getActivity());
                    return;
                }
                if(StringUtils.isNullOrBlank(mEmailEditText.getText().toString())) {
                    MessageUtils.showMessageBox("Stop", "Email should be provided", getActivity());
                    return;
                }
                if(StringUtils.isNullOrBlank(mPasswordEditText.getText().toString())) {
                    MessageUtils.showMessageBox("Stop", "Password should be provided", getActivity());
                    return;
                }
                // An exact, case-sensitive string comparison, so "abc" and "abc " count as
                // different.
                if(!mPasswordEditText.getText().toString().equals(mPasswordEditText2.getText().toString())) {
                    MessageUtils.showMessageBox("Stop", "Passwords should be the same in both password fields", getActivity());
                    return;
                }
                final User currentUser = new User();
                currentUser.setName(mNameEditText.getText().toString());
                currentUser.setEmail(mEmailEditText.getText().toString());
                // The entered text goes through Md5Utils before it is set, so the User sent to the
                // backend never carries the typed password.
                currentUser.setPassword(Md5Utils.convertPassMd5(mPasswordEditText.getText().toString()));
                currentUser.setFullName(mFullNameText.getText().toString());
                currentUser.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(getContext()));
                // The default locale's string form, for example "en_US".
                currentUser.setLocale(Locale.getDefault().toString());

                // save to persistent storage to be able restore it before next start
                Settings.get(getContext()).setPhotoTrackerRegisterName(currentUser.getName());
                Settings.get(getContext()).setPhotoTrackerRegisterEmail(currentUser.getEmail());
                // The login email is overwritten with the registration email before the request
                // runs, whatever its outcome.
                Settings.get(getContext()).setPhotoTrackerLoginEmail(currentUser.getEmail());
                Settings.get(getContext()).setPhotoTrackerRegisterFullName(currentUser.getFullName());

                // The request starts inside the listener because UserOperation needs the
                // FragmentActivity that getAvailableActivity hands over.
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        new UserOperation(currentUser, getContext(), activity, thisForCallback).register();
                    }
                });
            }
        });
        return v;
    }

    @Override
    public void onTaskCompleted(final User user) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                // A fragment detached by the time the result arrives has no context, so nothing is
                // shown.
                if(Utils.isNull(getContext()))
                    return;

                // When the backend returns no user, the login email saved at submit time stays in
                // place and the dialog still appears.
                if(!Utils.isNull(user)) {
                    Settings.get(getContext()).setPhotoTrackerLoginEmail(user.getEmail());
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(getContext().getResources().getString(R.string.backend_register_finish_title));
                alertDialog.setMessage(getContext().getResources().getString(R.string.backend_register_finish_message));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getContext().getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Closing the activity after the user acknowledges the dialog
                                // leaves the register screen only once success has been seen.
                                activity.finish();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    @Override
    public void onTaskFailed(final String errorDescription) {
        // The try covers only scheduling the work; code inside run executes later, outside this
        // block.
        try {

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    // Posting to the UI thread lets the notification and dialog be created
                    // whichever thread calls onTaskFailed.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The notification joins the fixed failure text and the backend's
                            // description with a blank line between, while the message box shows
                            // only generic resource strings.
                            ErrorNotification.get(getContext()).notify(getResources().getString(R.string.backend_register_finish_fail_message) + "\n\n" + errorDescription,
                                    getResources().getString(R.string.backend_register_finish_fail_title));
                            MessageUtils.showMessageBox(R.string.backend_register_finish_fail_title, R.string.backend_cannot_register, R.mipmap.ic_error, getContext());
                        }
                    });
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onTaskFailed: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

}
