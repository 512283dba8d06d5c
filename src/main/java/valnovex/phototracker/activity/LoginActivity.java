/*
 * Collects the credentials, builds a User and hands it to UserOperation, then reacts to the
 * backend's answer through the OnUserOperationCompleted callbacks. The e-mail field is filled from
 * Settings on create, and again on resume while it is blank. The form and the Google account both
 * end in onTaskCompleted. That callback needs a returned access token before it stores the user.
 * onTaskFailed and answers without a token only show a message and keep the screen open. Skip and
 * Back share one exit.
 */
package valnovex.phototracker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.Locale;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAddInfoHelper;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * E-mail and password login to the app's backend, with links to register and reset password and a
 * "don't ask again" choice. A successful login saves the user as the current user and returns
 * RESULT_OK with NEED_RUN_SYNC_PROCESS, so the start screen offers a sync. Leaving without login
 * returns RESULT_OK without it. Google login takes the id and e-mail of the account that Google
 * sign-in returns to the backend's Google login.
 */
public class LoginActivity extends BaseActivity implements OnUserOperationCompleted {

    private static final String TAG = "LoginActivity";

    /**
     * Result extra read by StartScreenFragment: a sync is offered after the login.
     */
    public static final String EXTRA_NEED_RUN_SYNC_PROCESS = "NEED_RUN_SYNC_PROCESS";

    /**
     * onActivityResult uses this code to tell the Google sign-in result apart from any other
     * result.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 1;

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private CheckBox mDontAskAgainCheckBox;

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, LoginActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailEditText = (EditText) findViewById(R.id.login_email_text);
        // Pre-fills the last e-mail saved in Settings. Nothing is saved for the password, so that
        // field always starts empty.
        mEmailEditText.setText(Settings.get(this).getPhotoTrackerLoginEmail());
        mPasswordEditText = (EditText) findViewById(R.id.login_password_text);

        mDontAskAgainCheckBox = (CheckBox) findViewById(R.id.login_dont_ask_again_check_box);
        mDontAskAgainCheckBox.setChecked(Settings.get(this).isDontAskLoginAgain());
        // The choice is written to Settings as soon as the box is toggled. Leaving without logging
        // in still keeps it.
        mDontAskAgainCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                Settings.get(LoginActivity.this).setDontAskLoginAgain(isChecked));

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> login());

        TextView registerTextView = (TextView) findViewById(R.id.login_register_text_view);
        registerTextView.setOnClickListener(v -> startActivity(RegisterActivity.newIntent(LoginActivity.this)));

        TextView resetPasswordTextView = (TextView) findViewById(R.id.login_reset_password_text_view);
        resetPasswordTextView.setOnClickListener(v -> startActivity(ResetPasswordActivity.newIntent(LoginActivity.this)));

        Button googleButton = (Button) findViewById(R.id.login_google_button);
        // requestEmail is needed so that account.getEmail() in onActivityResult returns an
        // address. The client is built anew on each click.
        googleButton.setOnClickListener(v -> startActivityForResult(GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())
                .getSignInIntent(), REQUEST_GOOGLE_SIGN_IN));

        Button skipButton = (Button) findViewById(R.id.login_skip_button);
        skipButton.setOnClickListener(v -> finishWithoutLogin());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register and reset password store the e-mail they used, so it is offered on return.
        if (StringUtils.isNullOrBlank(mEmailEditText.getText().toString())) {
            mEmailEditText.setText(Settings.get(this).getPhotoTrackerLoginEmail());
        }
    }

    /**
     * Blank fields are refused with a message before anything is sent.
     */
    private void login() {
        // Only the e-mail is trimmed. The password is taken exactly as typed, so leading and
        // trailing spaces are part of it.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();
        if (StringUtils.isNullOrBlank(email)) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.email_blank, this);
            return;
        }
        if (StringUtils.isNullOrBlank(password)) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.password_empty, this);
            return;
        }

        // The e-mail is stored before the request is sent, so it is offered again on the next
        // start even if the login fails.
        Settings.get(this).setPhotoTrackerLoginEmail(email);

        User user = new User();
        user.setEmail(email);
        // Only the MD5 form of the password is put in the User sent to the backend.
        user.setPassword(Md5Utils.convertPassMd5(password));
        user.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(this));
        user.setLocale(Locale.getDefault().toString());

        // The activity, which implements OnUserOperationCompleted, is passed in. The outcome
        // returns through onTaskCompleted or onTaskFailed.
        new UserOperation(user, getApplicationContext(), this, this).login();
    }

    /**
     * A failed or cancelled Google sign-in is shown with its status code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the base class.
        if (requestCode != REQUEST_GOOGLE_SIGN_IN) {
            return;
        }
        GoogleSignInAccount account;
        try {
            // getResult throws ApiException when sign-in fails or the user cancels. The message
            // box then shows the exception message.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            MessageUtils.showMessageBox(getString(R.string.app_error_title), e.getMessage(), R.mipmap.ic_error, this);
            return;
        }
        User user = new User();
        user.setGoogleId(account.getId());
        user.setGoogleEmail(account.getEmail());
        user.setName(account.getGivenName());
        user.setFullName(account.getDisplayName());
        user.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(this));
        user.setLocale(Locale.getDefault().toString());
        // No password is sent here. The backend's Google login works from the Google id and e-mail
        // set above.
        new UserOperation(user, getApplicationContext(), this, this).loginOrRegisterGoogle();
    }

    @Override
    public void onTaskCompleted(User user) {
        // The answer can arrive after the user has already left the screen. Showing a message box
        // on a finishing activity is avoided here.
        if (isFinishing()) {
            return;
        }
        // An answer without a user or without an access token counts as a failed login and is
        // reported as a wrong password.
        if (Utils.isNull(user) || Utils.isNull(user.getAccessToken())) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.wrong_password, this);
            return;
        }

        // The e-mail comes from the user the backend returned, not from the text field. This also
        // covers the Google path, where the field may hold something else.
        Settings.get(this).setPhotoTrackerLoginEmail(user.getEmail());
        Settings.get(this).setNeedToReLogin(false);
        CurrentUser.get(this).saveCurrentUser(user);

        Intent data = new Intent();
        // StartScreenFragment offers a sync only when this extra is present, so a real login is
        // the only path that sets it.
        data.putExtra(EXTRA_NEED_RUN_SYNC_PROCESS, true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * The backend's message (e.g. a wrong e-mail or password) is shown as is.
     */
    @Override
    public void onTaskFailed(String errorMessage) {
        if (isFinishing()) {
            return;
        }
        MessageUtils.showMessageBox(getString(R.string.app_error_title), errorMessage, R.mipmap.ic_error, this);
    }

    private void finishWithoutLogin() {
        // RESULT_OK is used here too. The caller tells a skipped login apart only by the missing
        // EXTRA_NEED_RUN_SYNC_PROCESS.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the same way as Skip, so the caller gets RESULT_OK instead of
        // RESULT_CANCELED.
        finishWithoutLogin();
    }
}
