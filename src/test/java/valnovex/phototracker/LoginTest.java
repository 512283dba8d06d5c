/*
 * Exercises LoginActivity against the backend. It covers a blank e-mail that never reaches the
 * backend, a wrong and then a right password for a user registered just before, and a Google
 * account whose sign-in result is fed back by hand. The static helpers register, logIn, waitFor
 * and dialogMessage are also used by other tests. register and logIn drive UserOperation directly
 * with template users that share the PASSWORD constant, collecting the callback's result in
 * one-element arrays while waitFor pumps the main looper. Each test logs off first, since
 * CurrentUser keeps its state between tests.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAddInfoHelper;
import valnovex.phototracker.utils.Md5Utils;

/**
 * Login: LoginActivity refuses a blank e-mail without calling the backend, shows the
 * backend's message for a wrong password, and logs a registered user in, returning
 * RESULT_OK with NEED_RUN_SYNC_PROCESS for StartScreenFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Used both as the typed password and, hashed by Md5Utils in template, as the registered one;
     * the right-password step can only log in if LoginActivity hashes typed text the same way.
     */
    private static final String PASSWORD = "secret-7";

    @Test
    public void blankEmailIsRefusedWithoutCallingTheBackend() throws Exception {
        // The app's singletons outlive a Robolectric test: start logged off.
        CurrentUser.get(RuntimeEnvironment.getApplication()).logOffUser();
        Activity activity = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) activity.findViewById(R.id.login_email_text)).setText("  ");
        ((EditText) activity.findViewById(R.id.login_password_text)).setText(PASSWORD);

        // The e-mail field holds only spaces. About half a second of looper idling then gives a
        // backend call, if one were made, time to show its dialogs.
        activity.findViewById(R.id.login_button).performClick();
        // A login call would show the spinner and then the backend's reply as a second dialog.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }

        // Exactly one dialog means the blank-e-mail message alone, with nothing from the backend.
        assertEquals("only the message is shown: no backend call, no spinner", 1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.email_blank), dialogMessage(ShadowDialog.getLatestDialog()));
        assertFalse(activity.isFinishing());
        assertNull(CurrentUser.get(activity).getCurrentUser());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessageAndRightOneLogsIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentUser.get(context).logOffUser();
        // A new random user for each run, so the e-mail is not already taken by an earlier test.
        String email = register(context);
        Activity activity = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(context)).setup().get();
        EditText emailText = activity.findViewById(R.id.login_email_text);
        EditText passwordText = activity.findViewById(R.id.login_password_text);

        emailText.setText(email);
        passwordText.setText("not-" + PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        // The backend's reply arrives later, so wait until the latest dialog carries its message;
        // waitFor does not fail on timeout, so the assert below does.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && dialogMessage(ShadowDialog.getLatestDialog()).contains("Wrong user e-mail or password"));
        assertTrue(dialogMessage(ShadowDialog.getLatestDialog()).contains("Wrong user e-mail or password"));
        assertFalse(activity.isFinishing());
        assertNull(CurrentUser.get(context).getCurrentUser());

        // Same activity and e-mail, now with the registered password.
        passwordText.setText(PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        // A successful login finishes the activity.
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the sync flag set to true.
        assertTrue(result.getBooleanExtra(LoginActivity.EXTRA_NEED_RUN_SYNC_PROCESS, false));
        User current = CurrentUser.get(context).getCurrentUser();
        assertNotNull(current);
        // The backend's user is saved as current, with an access token.
        assertEquals(email, current.getEmail());
        assertNotNull(current.getAccessToken());
    }

    @Test
    public void googleAccountLogsInThroughTheBackendsGoogleLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentUser.get(context).logOffUser();
        Activity activity = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(context)).setup().get();

        activity.findViewById(R.id.login_google_button).performClick();
        // The Google button starts Play services' sign-in screen for a result; nothing runs that
        // screen under Robolectric, so the test answers for it below.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.intent.getComponent().getClassName());
        // Google's sign-in screen answers with the chosen account, as it does on a device.
        String email = "g" + UUID.randomUUID() + "@example.com";
        Intent account = new Intent();
        // These extras are the keys the sign-in client reads from the result; the test expects the
        // user's Google id to come out as g- plus the e-mail.
        account.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("g-" + email, null, email, "Ann Lee",
                "Ann", "Lee", null, Long.MAX_VALUE, "g-" + email, new HashSet<>()));
        account.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Delivers the result to the activity with the request code of the started intent.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        waitFor(activity::isFinishing);

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(LoginActivity.EXTRA_NEED_RUN_SYNC_PROCESS, false));
        User current = CurrentUser.get(context).getCurrentUser();
        assertEquals(email, current.getEmail());
        assertEquals("g-" + email, current.getGoogleId());
        assertNotNull(current.getAccessToken());
    }

    /** The message text of a dialog the app showed. */
    static String dialogMessage(Dialog dialog) {
        // Dialogs without a standard message view give an empty string rather than null, so
        // callers can call contains on the result directly.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, idling the main looper each time so callbacks
     * posted from background work run; returns on timeout without failing.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Registers a fresh user through the app's backend calls, as RegisterFragment does; its e-mail. */
    static String register(Context context) throws InterruptedException {
        // A random address keeps each registration unique.
        User template = template(context, "user-" + UUID.randomUUID() + "@example.org");
        template.setName("Tester");
        template.setFullName("Test User");
        // One-element arrays let the callback, which runs later, hand its result back to this
        // method.
        User[] done = new User[1];
        String[] failed = new String[1];
        new UserOperation(template, context, null, callback(done, failed)).register();
        // Either callback ends the wait.
        waitFor(() -> done[0] != null || failed[0] != null);
        // A backend error fails the test with its message.
        assertNull("register: " + failed[0], failed[0]);
        return template.getEmail();
    }

    /** A fresh user registered and logged in through the app's backend calls, saved as the current user. */
    static User logIn(Context context) throws InterruptedException {
        String email = register(context);
        User[] done = new User[1];
        String[] failed = new String[1];
        // A fresh template with the same e-mail and hashed PASSWORD is what the login sends.
        new UserOperation(template(context, email), context, null, callback(done, failed)).login();
        waitFor(() -> done[0] != null || failed[0] != null);
        assertNull("login: " + failed[0], failed[0]);
        assertNotNull(done[0].getAccessToken());
        // Saved as current so later screens act as this user; calling logIn twice leaves the
        // second user current.
        CurrentUser.get(context).saveCurrentUser(done[0]);
        return done[0];
    }

    private static User template(Context context, String email) {
        User user = new User();
        user.setEmail(email);
        // The stored password is the Md5Utils form of PASSWORD, not the plain text.
        user.setPassword(Md5Utils.convertPassMd5(PASSWORD));
        user.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(context));
        user.setLocale(Locale.getDefault().toString());
        return user;
    }

    private static OnUserOperationCompleted callback(User[] done, String[] failed) {
        return new OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User user) {
                done[0] = user;
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                failed[0] = errorMessage;
            }
        };
    }
}
