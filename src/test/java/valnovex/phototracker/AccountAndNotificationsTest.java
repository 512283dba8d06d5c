/*
 * Robolectric tests that drive real activities, dialogs, menus and the background poll, then check
 * results through CurrentUser, the local database helpers, the notification manager and the backup
 * files. Each test starts and ends logged off, so no user carries over between tests. Users come
 * from LoginTest.logIn, and backend replies are awaited with LoginTest.waitFor before the
 * assertions that depend on them. Dialogs are answered with their positive button through Screens
 * helpers.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.tap;
import static valnovex.phototracker.Screens.clickPositive;
import static valnovex.phototracker.Screens.findText;
import static valnovex.phototracker.Screens.findList;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.activity.ChangePasswordActivity;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.NotificationListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.UserInfoFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.BackupUtils;

/**
 * The account (change password, log off from the start screen's drawer, delete account), a backend
 * notification (fetched by the background poll, shown by the system and listed, opened, marked read
 * and removed in NotificationListActivity) and backups (backup, restore and clear backups from the
 * start screen's drawer), through the app's screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndNotificationsTest {

    /** The password LoginTest's register and logIn give every user. */
    private static final String PASSWORD = "secret-7";
    /**
     * Must differ from PASSWORD so that, after the change, the old password can be shown to be
     * refused.
     */
    private static final String NEW_PASSWORD = "changed-8";
    /** The folder the app keeps its backups in. */
    private static final String BACKUP_FOLDER = "Travel tracker";

    /**
     * The Robolectric application, used as the context for the app's singletons and system
     * services.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Logs off so a test never starts with a user left over from another one.
        CurrentUser.get(mApp).logOffUser();
    }

    @After
    public void tearDown() {
        // Logs off again so the next test, in this class or another, starts clean.
        CurrentUser.get(mApp).logOffUser();
    }

    @Test
    public void changedPasswordLogsInAfterLogOffFromTheDrawerAndTheOldOneIsRefused() throws Exception {
        // The logged-in user whose e-mail is used for the later log-ins.
        User user = LoginTest.logIn(mApp);
        // setup() runs the create, start and resume steps, so the views can be found and clicked.
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                ChangePasswordActivity.newIntent(mApp)).setup().get();
        EditText oldText = change.findViewById(R.id.old_password_text);
        ((EditText) change.findViewById(R.id.new_password_text)).setText(NEW_PASSWORD);
        ((EditText) change.findViewById(R.id.new_password2_text)).setText(NEW_PASSWORD);

        // A wrong old password comes first: an error dialog appears and the screen stays open.
        oldText.setText("not-" + PASSWORD);
        change.findViewById(R.id.finish_change_password_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(change.getString(R.string.incorrect_old_password), LoginTest.dialogMessage(ShadowDialog.getLatestDialog()));
        assertFalse(change.isFinishing());

        oldText.setText(PASSWORD);
        // The wait compares by identity, because CurrentUser hands out a new object once it reads
        // the saved user again.
        User before = CurrentUser.get(mApp).getCurrentUser();
        change.findViewById(R.id.finish_change_password_button).performClick();
        // the upload's reply makes CurrentUser read the saved user again
        LoginTest.waitFor(() -> CurrentUser.get(mApp).getCurrentUser() != before);
        assertTrue(change.isFinishing());
        assertTrue("the change is uploaded", CurrentUser.get(mApp).getCurrentUser() != before);

        // A controller rather than just the activity, so the start screen can be paused and
        // resumed below.
        ActivityController<? extends Activity> started = StartTest.launch();
        Activity start = started.get();
        RecyclerView drawer = start.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        int drawerRows = drawer.getAdapter().getItemCount();
        // The rows are counted before a pause and resume; an equal count shows that the resume did
        // not add drawer items again.
        started.pause().resume();
        assertEquals("a resume lists each drawer item once", drawerRows, drawer.getAdapter().getItemCount());
        // Confirming the log-off dialog clears the current user and brings back the login button.
        tap(Screens.layOut(start).findViewById(R.id.logoff_button));
        clickPositive(ShadowDialog.getLatestDialog());
        assertNull(CurrentUser.get(mApp).getCurrentUser());
        assertEquals(View.VISIBLE, start.findViewById(R.id.login_button).getVisibility());

        // The old password must now be refused with the backend's message, and no user is logged
        // in.
        Activity login = login(user.getEmail(), PASSWORD);
        LoginTest.waitFor(() -> LoginTest.dialogMessage(ShadowDialog.getLatestDialog()).contains("Wrong user e-mail or password"));
        assertTrue(LoginTest.dialogMessage(ShadowDialog.getLatestDialog()).contains("Wrong user e-mail or password"));
        assertNull(CurrentUser.get(mApp).getCurrentUser());

        // The same e-mail with the new password finishes the login screen with RESULT_OK and makes
        // the same UUID current.
        login = login(user.getEmail(), NEW_PASSWORD);
        LoginTest.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(user.getUUID(), CurrentUser.get(mApp).getCurrentUser().getUUID());
    }

    @Test
    public void deletedAccountIsLoggedOffAndCanNoLongerLogIn() throws Exception {
        // Deleting the account goes through a confirmation dialog and then a password dialog.
        User user = LoginTest.logIn(mApp);
        Activity info = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(user, mApp)).setup().get();

        shadowOf(info).clickMenuItem(R.id.menu_delete_current_user);
        clickPositive(ShadowDialog.getLatestDialog());
        // The password dialog is the latest one after the confirmation, and its input_text field
        // takes the password.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.input_text)).setText(PASSWORD);
        clickPositive(password);
        // The screen finishes only after the backend has deleted the account.
        LoginTest.waitFor(info::isFinishing);

        assertTrue(info.isFinishing());
        assertNull(CurrentUser.get(mApp).getCurrentUser());
        // The result intent carries the deleted user's UUID under the fragment's extra key, so the
        // caller can drop that user.
        assertEquals(user.getUUID(), shadowOf(info).getResultIntent().getSerializableExtra(UserInfoFragment.EXTRA_USER_UUID_TO_REMOVE));
        // Logging in with the deleted account is refused with its own message, and the login
        // screen stays open.
        Activity login = login(user.getEmail(), PASSWORD);
        LoginTest.waitFor(() -> LoginTest.dialogMessage(ShadowDialog.getLatestDialog()).contains("account has been deleted"));
        assertTrue(LoginTest.dialogMessage(ShadowDialog.getLatestDialog()).contains("account has been deleted"));
        assertFalse(login.isFinishing());
        assertNull(CurrentUser.get(mApp).getCurrentUser());
    }

    @Test
    public void friendRequestIsPolledShownListedOpenedMarkedReadAndRemoved() throws Exception {
        // The second logIn leaves bob as the current user. He sends the request to ann, and the
        // first dialog is its confirmation.
        User ann = LoginTest.logIn(mApp);
        User bob = LoginTest.logIn(mApp);
        FragmentActivity host = Robolectric.buildActivity(UsersActivity.class).setup().get();
        UserHelper.sendFriendRequest(ann, host);
        clickPositive(ShadowDialog.getLatestDialog());
        String sent = mApp.getString(R.string.add_friend_request_confirm_message);
        // The success message is compared with the app's own string resource.
        LoginTest.waitFor(() -> sent.equals(LoginTest.dialogMessage(ShadowDialog.getLatestDialog())));
        assertEquals(sent, LoginTest.dialogMessage(ShadowDialog.getLatestDialog()));

        // Ann's app: the repeating alarm's receiver enqueues the poll, which Android then runs
        CurrentUser.get(mApp).logOffUser();
        // The poll works for the current user, so ann is saved in bob's place.
        CurrentUser.get(mApp).saveCurrentUser(ann);
        // The receiver is called directly with an empty intent, and only the enqueued job is
        // checked.
        new RequestBackendRepeatedReceiver().onReceive(mApp, new Intent());
        assertNotNull("the poll is enqueued", mApp.getSystemService(JobScheduler.class).getPendingJob(RequestBackendJobIntentService.JOB_ID));
        // The test does the poll's work itself by calling onHandleWork on a created service.
        Robolectric.buildService(RequestBackendJobIntentService.class).create().get().onHandleWork(new Intent());
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // Waits until the poll has posted the system notification.
        LoginTest.waitFor(() -> shadowOf(manager).getAllNotifications().size() > 0);

        // Exactly one notification is stored for ann. It has type 0 and names bob as the other
        // user.
        List<Notification> stored = NotificationDbHelper.get(mApp).getNotifications(CurrentUser.get(mApp).getCurrentUser());
        assertEquals(1, stored.size());
        Notification request = stored.get(0);
        assertEquals(0, (int) request.getNotificationType());
        assertEquals(bob.getUUID(), request.getContragentUser().getUUID());
        // The expected text comes from the app's own message builder and must match both the
        // posted notification and the list row.
        String text = NotificationHelper.buildMessage(request, mApp);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(text, shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        Activity list = Robolectric.buildActivity(NotificationListActivity.class,
                NotificationListActivity.newIntent(mApp)).setup().get();
        // The activity is laid out so the RecyclerView has a first row view to read.
        RecyclerView rows = Screens.layOut(list).findViewById(R.id.notification_recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        TextView rowText = row.findViewById(R.id.list_item_notification_text_view);
        assertEquals(text, rowText.getText().toString());
        // An unread row is bold. A null typeface counts as style 0, so it fails this check.
        assertEquals(Typeface.BOLD, rowText.getTypeface() == null ? 0 : rowText.getTypeface().getStyle());

        // Tapping the new-mark hides it and stores the notification as inactive (active 0).
        row.findViewById(R.id.list_item_new_image).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.list_item_new_image).getVisibility());
        assertEquals(0, (int) NotificationDbHelper.get(mApp).getNotification(request.getUUID()).getActive());

        // Tapping the row opens the users screen, since the notification is a friend request.
        row.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertNotNull("the notification opens its screen", opened);
        assertEquals(UsersActivity.class.getName(), opened.getComponent().getClassName());

        // The row's menu opens a popup. Its first item removes the notification once the main
        // looper has run, emptying both the list and the database.
        row.findViewById(R.id.list_item_menu_button).performClick();
        ListView menu = findList(shadowOf(mApp).getLatestPopupWindow().getContentView().getRootView());
        menu.performItemClick(menu.getChildAt(0), 0, menu.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(NotificationDbHelper.get(mApp).getNotifications(CurrentUser.get(mApp).getCurrentUser()).isEmpty());
    }

    @Test
    public void backupFromTheDrawerRestoresADeletedTrackAndClearRemovesTheBackups() throws Exception {
        // Grants both the newer media permissions and the older storage ones, so backup and
        // restore run without a permission prompt.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The track is saved before the start screen is launched.
        Track track = savedTrack();
        Activity start = StartTest.launch().get();

        // The backup item is reached by first tapping the service-functions item.
        drawerItem(start, R.string.setting_service_functions);
        drawerItem(start, R.string.menu_backup_db);
        // The backup writes exactly one non-empty file to the app's backup folder.
        List<File> backups = BackupUtils.getBackupFiles(BACKUP_FOLDER, mApp);
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).length() > 0);
        // Started activities are drained until an ACTION_SEND intent turns up; any others are
        // skipped.
        Intent shared = shadowOf(start).getNextStartedActivity();
        while (shared != null && !Intent.ACTION_SEND.equals(shared.getAction()))
            shared = shadowOf(start).getNextStartedActivity();
        assertNotNull("the backup is offered for sending", shared);

        // After the delete, the track no longer counts as active.
        TrackDbHelper.get(mApp).delete(TrackDbHelper.get(mApp).getTrack(track.getUUID()));
        assertNull(TrackDbHelper.get(mApp).getActiveTrack(track.getUUID()));

        // Restore lists the backups in a dialog whose single entry is the file's name. Picking it
        // and confirming brings the track back.
        drawerItem(start, R.string.menu_restore_db);
        ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(1, choices.getAdapter().getCount());
        assertEquals(backups.get(0).getName(), choices.getAdapter().getItem(0).toString());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        clickPositive(ShadowDialog.getLatestDialog());
        assertNotNull("the deleted track is back", TrackDbHelper.get(mApp).getActiveTrack(track.getUUID()));

        // Clearing, once confirmed, leaves no backup files in the folder.
        drawerItem(start, R.string.setting_clear_backup_data);
        clickPositive(ShadowDialog.getLatestDialog());
        assertTrue(BackupUtils.getBackupFiles(BACKUP_FOLDER, mApp).isEmpty());
    }

    //region Helpers

    /** Types e-mail and password into a new login screen and taps the login button. */
    private Activity login(String email, String password) {
        // Does not wait for the reply; each caller waits for its own expected outcome.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(mApp)).setup().get();
        ((EditText) activity.findViewById(R.id.login_email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_text)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /** A finished walk of the logged-off user, saved as the recorder saves it. */
    private Track savedTrack() {
        // A random UUID keeps the track apart from any other. Two points a minute apart and an end
        // time make it a finished walk.
        Track track = new Track(UUID.randomUUID());
        track.setTrackType(Track.TrackTypes.WALK_TRACK_TYPE);
        track.setTimeZone(TimeZone.getDefault().getID());
        track.setTrackData(new ArrayList<>(Arrays.asList(
                new TrackLocation(30.30, 59.93, 10, new Date(System.currentTimeMillis() - 60000)),
                new TrackLocation(30.31, 59.94, 12, new Date()))));
        track.setEndTime(new Date());
        TrackDbHelper.get(mApp).insert(track);
        assertNotNull(TrackDbHelper.get(mApp).getActiveTrack(track.getUUID()));
        return track;
    }

    /** Taps the start screen's drawer item with the given title. */
    private static void drawerItem(Activity activity, int title) {
        // Looks in the laid-out start screen for a view showing the title text, and fails with the
        // item's name when none is found.
        View item = findText(Screens.layOut(activity), activity.getString(title));
        assertNotNull("drawer item " + activity.getString(title), item);
        tap(item);
    }

    //endregion
}
