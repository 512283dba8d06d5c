/*
 * Drives whole user journeys through the app's own screens, services and helpers against the
 * backend, then checks what those journeys leave in the local databases and in Settings. Each test
 * chains the same private steps: register and login through their activities, sync on a
 * UsersActivity host, logOff through its confirmation dialog, and poll through the background job
 * service. Results arrive after a click returns, so each check goes through waitFor with a
 * description of what it waits for. CurrentUser and Settings are process-wide, so setUp and
 * tearDown reset them around every test.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.sync;
import static valnovex.phototracker.Screens.latestDialog;
import static valnovex.phototracker.Screens.clickPositive;
import static valnovex.phototracker.Screens.texts;
import static valnovex.phototracker.Screens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import valnovex.phototracker.activity.AccessDeniedActivity;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.RegisterActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.backend.FriendOperationTask;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.ControlsHelperUI;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.service.TrackerGPSService;

/**
 * The backend jobs, through the app's own code against the backend stand-in: register and
 * log in, a recorded track synced up reaches a friend's feed, the friend's comment and like reach the
 * owner as notifications, a message reaches its receiver, a refused token leads to a new login, and
 * the black-list flag turns on the access-denied screen. Every test uses fresh e-mails, since the
 * stand-in is shared by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    /**
     * One password for every account, so login can reuse what fillRegister typed into both
     * password fields.
     */
    private static final String PASSWORD = "secret-1";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // the app keeps one current user per process; start logged out
        CurrentUser.get(mApp).logOffUser();
        // A flag left on by an earlier test would send the screens built here to the access-denied
        // or re-login path.
        Settings.get(mApp).setAccessDenied(false);
        Settings.get(mApp).setNeedToReLogin(false);
    }

    @After
    public void tearDown() {
        // the settings and current user outlive the test in this process
        CurrentUser.get(mApp).logOffUser();
        Settings.get(mApp).setAccessDenied(false);
        // The refused-token test turns this on, and it would otherwise carry into later tests.
        Settings.get(mApp).setDontAskLoginAgain(false);
    }

    @Test
    public void recordedTrackOfAFriendReachesTheFeedAndTheFriendsCommentAndLikeReachTheOwner() throws Exception {
        // Random suffixes keep these accounts apart from any registered by earlier runs or tests.
        String a = fresh("ann"), b = fresh("bob");
        register(a);
        register(b);

        // A logs in, learns the users through a sync and asks B to be friends
        User userA = login(a);
        FragmentActivity host = host();
        sync(host);
        User userB = knownUser(b);
        // The helper asks for confirmation in a dialog, and the request is sent only after the
        // positive button is clicked.
        UserHelper.sendFriendRequest(userB, host);
        clickPositive(latestDialog());
        // A non-empty local friends list shows that the request was stored after the backend
        // accepted it.
        waitFor("the request is stored", () -> FriendDbHelper.get(mApp).getFriends().size() > 0);

        // A records a track; the sync uploads it
        Track recorded = recordTrack();
        assertEquals(userA.getUUID(), recorded.getUserUUID());
        sync(host);
        // An empty not-synced list shows that the sync uploaded the track and marked it.
        assertTrue("the track is marked synced", TrackDbHelper.get(mApp).getNotSyncTracks().isEmpty());

        // B logs in, accepts the request as the requests list does, and syncs
        logOff(host);
        login(b);
        // A new host is built after the login, so it works for B rather than for A's session.
        host = host();
        sync(host);
        // fillRegister uses the e-mail's local part as the user name, so A shows up under name(a)
        // in B's request list.
        assertTrue(names(FriendDbHelper.get(mApp).getFriendRequestUsers(Settings.get(mApp).getUsersSortMode())).contains(name(a)));
        AtomicBoolean accepted = new AtomicBoolean();
        // The failure callback is empty, so a refused accept shows up only as the wait below
        // timing out.
        new FriendOperationTask(userA.getUUID(), FriendOperationTask.Modes.FRIEND_ACCEPT, host, new OnFriendOperationCompleted() {
            @Override
            public void onTaskCompleted() {
                accepted.set(true);
            }

            @Override
            public void onTaskFailed(String message) {
            }
        }).executeAsync();
        waitFor("the request is accepted", accepted::get);
        // A second sync, after the friendship exists, is needed to bring A's tracks into B's feed.
        sync(host);
        List<Track> feed = TrackDbHelper.get(mApp).getFeedTracks(null, Settings.TrackPeriodTypes.ALL, null);
        // uuids accepts a null list, so an empty feed fails this assertion rather than throwing.
        assertTrue("A's track is in B's feed", uuids(feed).contains(recorded.getUUID()));

        // B comments on the track from its comments screen and likes it
        Activity comments = Robolectric.buildActivity(CommentListActivity.class,
                CommentListActivity.newIntent(recorded.getUUID(), mApp)).setup().get();
        ((EditText) comments.findViewById(R.id.comment_text)).setText("nice walk");
        comments.findViewById(R.id.send_button).performClick();
        // Both conditions must hold: the comment exists locally and none are left unsynced,
        // meaning it was uploaded.
        waitFor("the comment is uploaded", () -> CommentDbHelper.get(mApp).getComments(recorded.getUUID()).size() == 1
                && CommentDbHelper.get(mApp).getNotSyncTrackComments().isEmpty());
        Track inFeed = TrackDbHelper.get(mApp).getTrack(recorded.getUUID());
        AtomicBoolean liked = new AtomicBoolean();
        // The button and progress bar are throwaway views the helper needs; the wait accepts
        // either the callback or a like already stored.
        ControlsHelperUI.likeTrack(inFeed, host, true, new ImageButton(host), new ProgressBar(host), track -> liked.set(true));
        waitFor("the like is stored", () -> liked.get() || LikeDbHelper.get(mApp).getLikes(recorded.getUUID()).size() > 0);

        // A logs in again; the background poll brings the comment and like notifications
        logOff(host);
        login(a);
        // The poll runs the background job once on this thread instead of waiting for the
        // repeating alarm.
        poll();
        // Only notifications about this track count, so notifications for other tracks cannot
        // satisfy the wait.
        waitFor("A is told about the comment and the like", () ->
                types(NotificationDbHelper.get(mApp).getNotifications(CurrentUser.get(mApp).getCurrentUser()), recorded.getUUID())
                        .containsAll(java.util.Arrays.asList(DbSchema.NotificationsTable.NOTIFICATION_COMMENT, DbSchema.NotificationsTable.NOTIFICATION_LIKE)));
    }

    @Test
    public void messageFromTheChatScreenReachesTheReceiverAfterItsSync() throws Exception {
        String a = fresh("amy"), b = fresh("ben");
        register(a);
        register(b);
        User userA = login(a);
        FragmentActivity host = host();
        sync(host);
        User userB = knownUser(b);

        // The chat screen is opened from A toward B, using B's UUID learned by the sync.
        Activity chat = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.newIntent(userB.getUUID(), mApp)).setup().get();
        ((EditText) chat.findViewById(R.id.message_text)).setText("hello Ben");
        chat.findViewById(R.id.send_button).performClick();
        waitFor("the sent message is listed", () -> texts(MessageDbHelper.get(mApp).getActiveMessages(userA.getUUID(), userB.getUUID())).contains("hello Ben"));

        logOff(host);
        login(b);
        host = host();
        sync(host);
        // The user arguments are swapped relative to the earlier query, so this reads the same
        // conversation from B's side.
        assertTrue("B has A's message", texts(MessageDbHelper.get(mApp).getActiveMessages(userB.getUUID(), userA.getUUID())).contains("hello Ben"));
    }

    @Test
    public void refusedTokenMakesTheAppAskToLogInAgain() throws Exception {
        String a = fresh("ada"), b = fresh("bea");
        register(a);
        register(b);
        User userA = login(a);
        sync(host());
        User userB = knownUser(b);
        // This flag is set so the test can show that a refused token still brings up the login
        // screen.
        Settings.get(mApp).setDontAskLoginAgain(true);

        // the stored token is no longer one the backend knows
        userA.setAccessToken(UUID.randomUUID());
        CurrentUser.get(mApp).saveCurrentUser(userA);

        Activity chat = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.newIntent(userB.getUUID(), mApp)).setup().get();
        ((EditText) chat.findViewById(R.id.message_text)).setText("are you there?");
        // The dialog shown before the click is kept so the wait can tell a new dialog from an
        // older one.
        Dialog before = ShadowDialog.getLatestDialog();
        chat.findViewById(R.id.send_button).performClick();
        waitFor("the app asks to log in again", () -> ShadowDialog.getLatestDialog() != before
                && dialogText(ShadowDialog.getLatestDialog()).contains(mApp.getString(R.string.need_to_re_login)));
        clickPositive(latestDialog());
        // Idling the main looper runs the work queued by the click before the assertions read the
        // state.
        ShadowLooper.idleMainLooper();

        assertNull("the user is logged off", CurrentUser.get(mApp).getCurrentUser());
        assertTrue(chat.isFinishing());
        // back on the start screen the login screen opens, though the user asked not to be asked
        Activity start = StartTest.launch().get();
        assertTrue(StartTest.startedActivities(start).contains(LoginActivity.class.getName()));
        // After the start screen has opened login, the re-login flag is expected to be cleared.
        assertFalse(Settings.get(mApp).isNeedToReLogin());
    }

    @Test
    public void blackListedUserGetsTheAccessDeniedScreen() throws Exception {
        String a = fresh("abe");
        register(a);
        login(a);
        // The flag is set directly on the backend, so the app can learn it only through the poll.
        setBlackListed(a, true);

        poll();
        waitFor("the poll reads the black-list flag", () -> Settings.get(mApp).isAccessDenied());

        // A screen built after the flag is set is expected to redirect at once to the
        // access-denied screen.
        Activity next = Robolectric.buildActivity(UsersActivity.class).setup().get();
        assertTrue(StartTest.startedActivities(next).contains(AccessDeniedActivity.class.getName()));
    }

    @Test
    public void backendRefusalsAreShownAndNobodyIsLoggedIn() throws Exception {
        String a = fresh("al");
        register(a);

        // the same e-mail can't be registered twice
        Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The form is filled with an e-mail that is already registered, so the backend refuses it.
        fillRegister(again, a);
        Dialog before = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.finish_register_button).performClick();
        waitFor("the refusal is shown", () -> ShadowDialog.getLatestDialog() != before
                && dialogText(ShadowDialog.getLatestDialog()).contains(mApp.getString(R.string.backend_cannot_register)));
        // After a refusal the register screen stays open so the user can correct the form.
        assertFalse(again.isFinishing());

        // a wrong password is refused and shown; nobody is logged in
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_text)).setText(a);
        ((EditText) login.findViewById(R.id.login_password_text)).setText("wrong");
        Dialog beforeLogin = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.login_button).performClick();
        waitFor("the wrong password is shown", () -> ShadowDialog.getLatestDialog() != beforeLogin
                && dialogText(ShadowDialog.getLatestDialog()).contains("Wrong user e-mail or password"));
        assertFalse(login.isFinishing());
        assertNull(CurrentUser.get(mApp).getCurrentUser());
    }

    @Test
    public void infoAddedToAnErrorReplyStaysOffTheSharedReply() {
        // addAdditionalErrorInfo returns a reply carrying the extra text, while the shared
        // constant it was called on stays without it, as the last assertion checks.
        HttpResponse reply = HttpResponse.ERROR_USER_NOT_EXISTS.addAdditionalErrorInfo(new BackendException("user 42"));
        assertEquals("user 42", reply.getAdditionalErrorInfo());
        assertEquals(HttpResponse.CODE.ERROR_USER_NOT_EXISTS, reply.getErrorCode());
        assertNull(HttpResponse.ERROR_USER_NOT_EXISTS.getAdditionalErrorInfo());
    }

    //region Steps as a user takes them

    private static String fresh(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    private void fillRegister(Activity activity, String email) {
        ((EditText) activity.findViewById(R.id.name_text)).setText(name(email));
        ((EditText) activity.findViewById(R.id.email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.password_text)).setText(PASSWORD);
        ((EditText) activity.findViewById(R.id.password2_text)).setText(PASSWORD);
        ((EditText) activity.findViewById(R.id.full_name_text)).setText("");
    }

    /** Registers through the register screen; the app tells the user the registration is done. */
    private void register(String email) throws Exception {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        Activity activity = screen.get();
        fillRegister(activity, email);
        activity.findViewById(R.id.finish_register_button).performClick();
        String done = mApp.getString(R.string.backend_register_finish_title);
        // Registration is complete only when an alert dialog with the finish title is showing; an
        // error dialog has another title and does not satisfy the wait.
        waitFor("registration of " + email, () -> {
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && done.contentEquals(shadowOf(dialog).getTitle());
        });
        // The neutral button closes the finish dialog, and the idle below lets the screen finish.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The controller is taken through the rest of the lifecycle so the finished screen does
        // not linger.
        screen.pause().stop().destroy();
    }

    /** Logs in through the login screen and returns the current user. */
    private User login(String email) throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity activity = screen.get();
        ((EditText) activity.findViewById(R.id.login_email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_text)).setText(PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        // The login screen finishes only on success, so a refused login makes this wait time out.
        waitFor("login of " + email, activity::isFinishing);
        screen.pause().stop().destroy();
        User user = CurrentUser.get(mApp).getCurrentUser();
        assertNotNull(user);
        assertEquals(email, user.getEmail());
        assertNotNull(user.getAccessToken());
        return user;
    }

    /** Logs off with the app's confirmation. */
    private void logOff(Activity host) {
        // Both callbacks are empty; the result is checked through CurrentUser after the
        // confirmation click.
        UserHelper.logOffCurrentUser(host, new valnovex.phototracker.backend.OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User user) {
            }

            @Override
            public void onTaskFailed(String message) {
            }
        });
        clickPositive(latestDialog());
        assertNull(CurrentUser.get(mApp).getCurrentUser());
    }

    private FragmentActivity host() {
        // A fully set-up UsersActivity serves as the context and host for syncs and helpers.
        return Robolectric.buildActivity(UsersActivity.class).setup().get();
    }

    /** Records a short walk with the app's recorder service and returns the saved track. */
    private Track recordTrack() {
        Activity activity = host();
        // The service is started with flags 0 and start id 1, the way the system would deliver a
        // first start command.
        ServiceController<TrackerGPSService> recorder = Robolectric.buildService(TrackerGPSService.class,
                TrackerGPSService.newIntent(Track.TrackTypes.WALK_TRACK_TYPE, activity)).create().startCommand(0, 1);
        // Three fixes, each 0.001 degrees further in latitude and longitude, are fed straight to
        // the location callback.
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(55.75 + i * 0.001);
            location.setLongitude(37.61 + i * 0.001);
            location.setTime(System.currentTimeMillis());
            recorder.get().onLocationChanged(location);
        }
        UUID uuid = recorder.get().getCurrentTrack().getUUID();
        // Stopping and then destroying the service ends the track, so the stored copy has an end
        // time.
        recorder.get().stopService();
        recorder.destroy();
        Track track = TrackDbHelper.get(mApp).getTrack(uuid);
        assertNotNull(track);
        assertNotNull("the track is ended", track.getEndTime());
        return track;
    }

    /** The background poll (RequestBackendJobIntentService, as the repeating alarm enqueues it). */
    private void poll() {
        ServiceController<RequestBackendJobIntentService> job = Robolectric.buildService(RequestBackendJobIntentService.class).create();
        // onHandleWork is called directly with an empty Intent, so the job runs to its end on this
        // thread before poll returns.
        job.get().onHandleWork(new Intent());
    }

    /** The stand-in's control call for tests: the app itself never sets the flag. */
    private static void setBlackListed(String email, boolean blackListed) throws Exception {
        // The e-mail is URL-encoded because it goes into the query string.
        URL url = new URL(StandIns.root() + "/backend/user_black_list/set?email="
                + java.net.URLEncoder.encode(email, "UTF-8") + "&black_listed=" + blackListed);
        try (InputStream in = url.openStream()) {
            String reply = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // The raw reply is the assertion message, so a refused call shows what the backend
            // answered.
            assertTrue(reply, reply.contains("\"ErrorCode\":0"));
        }
    }

    //endregion

    //region Helpers

    private static String name(String email) {
        // Everything before '@'; every e-mail built by fresh contains one.
        return email.substring(0, email.indexOf('@'));
    }

    /**
     * A linear search by user name over all synced users; an unknown e-mail fails the test with an
     * AssertionError.
     */
    private User knownUser(String email) {
        String name = name(email);
        for (User user : UserDbHelper.get(mApp).getUsers()) {
            if (name.equals(user.getName()))
                return user;
        }
        throw new AssertionError(email + " is not among the synced users");
    }

    /** The texts a dialog shows. */
    private static String dialogText(Dialog dialog) {
        // A breadth-first walk from the decor view collects the text of every TextView, one per
        // line, so the title, the message and the button labels all end up in the result.
        StringBuilder text = new StringBuilder();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.widget.TextView)
                text.append(((android.widget.TextView) view).getText()).append('\n');
            if (view instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
        }
        return text.toString();
    }

    private static List<String> names(List<User> users) {
        List<String> result = new ArrayList<>();
        for (User user : users) {
            result.add(user.getName());
        }
        return result;
    }

    private static List<UUID> uuids(List<Track> tracks) {
        List<UUID> result = new ArrayList<>();
        // A null list gives an empty result.
        if (tracks != null)
            for (Track track : tracks) {
                result.add(track.getUUID());
            }
        return result;
    }

    private static List<Integer> types(List<Notification> notifications, UUID trackUUID) {
        List<Integer> result = new ArrayList<>();
        for (Notification notification : notifications) {
            // The track UUID is the receiver of equals, so a notification without a track UUID is
            // skipped rather than throwing.
            if (trackUUID.equals(notification.getTrackUUID()))
                result.add(notification.getNotificationType());
        }
        return result;
    }

    //endregion
}
