/*
 * Lets the signed-in user change their password on a full-screen form with its own toolbar. The
 * finish button checks the typed old password against the stored hash. It then rejects a blank new
 * password and a confirmation that does not match. On success it stores the new hash in the user
 * database, calls CurrentUser.uploadCurrentUser and finishes the host activity. Each failed check
 * shows a message box and leaves the form open for another try.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;

public class ChangePasswordFragment extends BaseFragment {

    private EditText
            mOldPasswordTextView,
            mNewPasswordTextView,
            mNewPassword2TextView;

    private Button mFinishChangePasswordButton;

    /**
     * Takes no arguments, because the user is read from CurrentUser when the button is clicked.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();

        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);

        final Toolbar toolbar = v.findViewById(R.id.top_toolbar);
        // Toolbar setup needs the host activity, so it runs through the activity listener. The
        // cast expects an AppCompatActivity. The navigation arrow finishes that whole activity
        // rather than just leaving this fragment.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.setSupportActionBar(toolbar);
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.change_password_title);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.finish();
                    }
                });
            }
        });

        mOldPasswordTextView = (EditText) v.findViewById(R.id.old_password_text);
        mNewPasswordTextView = (EditText) v.findViewById(R.id.new_password_text);
        mNewPassword2TextView = (EditText) v.findViewById(R.id.new_password2_text);

        mFinishChangePasswordButton = (Button) v.findViewById(R.id.finish_change_password_button);
        mFinishChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                // Passwords are compared as hashes: the typed old password goes through
                // Md5Utils.convertPassMd5 and is matched against the value stored on the user.
                String oldPasswordMd5 = Md5Utils.convertPassMd5(mOldPasswordTextView.getText().toString());
                if (!currentUser.getPassword().equals(oldPasswordMd5)) {
                    MessageUtils.showMessageBox(R.string.app_error_title, R.string.incorrect_old_password, getContext());
                    return;
                }

                String newPassword1 = mNewPasswordTextView.getText().toString();
                // A blank new password is refused before the confirmation is compared, so two
                // empty fields give the empty-password message, not the mismatch one.
                if (StringUtils.isNullOrBlank(newPassword1)) {
                    MessageUtils.showMessageBox(R.string.app_error_title, R.string.password_empty, getContext());
                    return;
                }

                String newPassword2 = mNewPassword2TextView.getText().toString();
                // String.equals is exact, so any difference in case or whitespace counts as a
                // mismatch.
                if (!newPassword1.equals(newPassword2)) {
                    MessageUtils.showMessageBox(R.string.app_error_title, R.string.passwords_not_equal, getContext());
                    return;
                }

                // The field is read again and hashed; it holds the same text that was checked as
                // newPassword1.
                currentUser.setPassword(Md5Utils.convertPassMd5(mNewPasswordTextView.getText().toString()));

                // The changed user is written to the user database first, and uploadCurrentUser is
                // called after that.
                UserDbHelper.get(getContext())
                        .update(currentUser);

                CurrentUser.get(getContext())
                        .uploadCurrentUser();

                // Finishing the host activity ends the flow; no result is passed back to a caller.
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.finish();
                    }
                });
            }
        });

        return v;
    }

}
