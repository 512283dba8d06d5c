/*
 * Drives the app's social screens under Robolectric and checks their effect on the local databases
 * and on an HTTP backend reached at StandIns.root(). Each test first builds its world on the
 * backend with direct calls: person() registers and logs in fresh users, befriend(), backend() and
 * postTrack() act as the other users would. Then login() signs one user in through the real login
 * screen, and the test opens activities, taps their views and waits with Screens.waitFor while
 * background work finishes. Results are read back from views, from local database helpers and from
 * backend queries. setUp and tearDown log off and reset the users filter so that no test sees
 * another's state.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.latestDialog;
import static valnovex.phototracker.Screens.clickPositive;
import static valnovex.phototracker.Screens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.activity.AboutDialogActivity;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.FriendMessagesActivity;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.UsersFragment;
import valnovex.phototracker.fragment.UsersListFragment;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.Md5Utils;

/**
 * Friends, messages, comments, likes and contacts through the social screens against the backend stand-in: the users
 * screen's tabs, a friend request sent from the users list and declined, unfriending from a
 * profile, the friends-with-messages list, a message's delete and copy, comment reply and delete,
 * the likes list, the about screen's e-mail, sharing the app and reporting a track. The other side of each exchange acts through the
 * backend's own calls, as the other user's phone would. Every test uses fresh users.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {

    /**
     * Shared by every Person: person() sends its MD5 hash to the backend, while login() types this
     * plain text into the login screen, so both paths need this one value.
     */
    private static final String PASSWORD = "secret-2";

    /**
     * Set in setUp and passed to CurrentUser, Settings, the database helpers and the activities'
     * intents.
     */
    private Application mApp;

    /** A user registered on the backend: name, e-mail, UUID and (backend) access token. */
    private static class Person {
        String mName;
        String mEmail;
        String mUUID;
        /**
         * Taken from the mAccessToken field of the users/login reply; backend() and post() send it
         * as the access_token query parameter.
         */
        String mToken;

        /** The name the lists show. */
        String full() {
            // Has to match the "fullname" that person() registers and the "Full " + name that
            // row() searches for; for the name "annx1a2b3c4d" all three give "Full annx1a2b3c4d".
            return "Full " + mName;
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Logs off first so that a user left signed in by an earlier test cannot leak into this
        // one.
        CurrentUser.get(mApp).logOffUser();
        // Resets the stored users filter text to empty, so every test starts from the same
        // setting.
        Settings.get(mApp).setUsersFilterText("");
    }

    @After
    public void tearDown() {
        // Repeats the reset after the test, whatever the test left behind.
        CurrentUser.get(mApp).logOffUser();
        Settings.get(mApp).setUsersFilterText("");
    }

    //region Friends and users

    @Test
    public void usersScreenListsFriendsRequestsAndFoundUsersOnItsTabs() throws Exception {
        // The random tag goes into every name, so a search by the tag finds only this test's four
        // users among all users on the backend.
        String tag = tag();
        Person ann = person("ann" + tag), cid = person("cid" + tag), dan = person("dan" + tag), eve = person("eve" + tag);
        // Both asks are made, so Ann and Cid end up as friends.
        befriend(ann, cid);
        // Only Dan asks, so for Ann this is a pending request: it belongs on her requests tab and
        // not on her friends tab.
        backend("friends/add", dan, "friend_user_uuid", ann.mUUID);
        login(ann);

        // the search on the users screen downloads the users and friends and filters by the text
        FragmentActivity users = usersScreen(UsersFragment.FRIENDS_TAB);
        search(users, tag);
        // Compares the whole list, so the check fails if Ann herself or Dan's pending request also
        // shows up as a friend.
        waitFor("the friends tab lists Cid", () -> rowNames(users, UsersListFragment.Modes.FRIENDS).equals(list(cid.full())));

        FragmentActivity requests = usersScreen(UsersFragment.FRIEND_REQUESTS_TAB);
        // Read at once, with no search or wait of its own on this screen.
        assertEquals(list(dan.full()), rowNames(requests, UsersListFragment.Modes.FRIENDS_REQUESTS));

        FragmentActivity all = usersScreen(UsersFragment.ALL_USERS_TAB);
        // Read before any search on this screen.
        assertTrue("all users stays empty until a search", rowNames(all, UsersListFragment.Modes.ALL_USERS).isEmpty());
        search(all, tag);
        // Four, because Ann herself is also found; users from other tests do not carry this test's
        // tag.
        waitFor("all users lists everyone found", () -> rowNames(all, UsersListFragment.Modes.ALL_USERS).size() == 4);
        assertTrue(rowNames(all, UsersListFragment.Modes.ALL_USERS).containsAll(list(ann.full(), cid.full(), dan.full(), eve.full())));
        // only Eve, neither me nor a friend, can be asked
        assertEquals(View.VISIBLE, row(all, UsersListFragment.Modes.ALL_USERS, eve.mName).findViewById(R.id.list_item_add_button).getVisibility());
        // Ann is the logged-in user and Cid is already a friend, so neither row offers the add
        // button.
        assertEquals(View.GONE, row(all, UsersListFragment.Modes.ALL_USERS, ann.mName).findViewById(R.id.list_item_add_button).getVisibility());
        assertEquals(View.GONE, row(all, UsersListFragment.Modes.ALL_USERS, cid.mName).findViewById(R.id.list_item_add_button).getVisibility());
    }

    @Test
    public void friendRequestSentFromTheUsersListAndDeclinedLeavesNoFriendship() throws Exception {
        String tag = tag();
        Person ann = person("ann" + tag), bob = person("bob" + tag);
        login(ann);
        FragmentActivity all = usersScreen(UsersFragment.ALL_USERS_TAB);
        search(all, tag);
        waitFor("Bob is found", () -> rowNames(all, UsersListFragment.Modes.ALL_USERS).contains(bob.full()));
        // Sends the request from Bob's row; the confirmation dialog follows.
        row(all, UsersListFragment.Modes.ALL_USERS, bob.mName).findViewById(R.id.list_item_add_button).performClick();
        clickPositive(latestDialog());
        // Exactly one row, since only Ann has asked.
        waitFor("the request reaches the backend", () -> friendRows(bob).size() == 1);

        // Bob declines it on his requests tab
        CurrentUser.get(mApp).logOffUser();
        login(bob);
        FragmentActivity requests = usersScreen(UsersFragment.FRIEND_REQUESTS_TAB);
        // Bob's requests tab needs its own search to download the request.
        search(requests, tag);
        waitFor("Bob sees Ann's request", () -> rowNames(requests, UsersListFragment.Modes.FRIENDS_REQUESTS).equals(list(ann.full())));
        row(requests, UsersListFragment.Modes.FRIENDS_REQUESTS, ann.mName).findViewById(R.id.list_item_decline_button).performClick();
        clickPositive(latestDialog());
        waitFor("the request is gone from the list", () -> rowNames(requests, UsersListFragment.Modes.FRIENDS_REQUESTS).isEmpty());
        // Checks both users on the backend, because a row with either user on either side would
        // mean a friendship is left.
        assertTrue("no friendship on the backend", friendRows(ann).isEmpty() && friendRows(bob).isEmpty());
        assertTrue("no friendship here", FriendDbHelper.get(mApp).getFriends().isEmpty());
    }

    @Test
    public void profileShowsTheNamesAndUnfriendRemovesBothRows() throws Exception {
        String tag = tag();
        Person ann = person("ann" + tag), cid = person("cid" + tag);
        befriend(ann, cid);
        login(ann);
        // The search runs only to download the friends into the local database.
        search(usersScreen(UsersFragment.FRIENDS_TAB), tag);
        // Two rows for one friendship, one for each ask that befriend() made.
        waitFor("the friends are downloaded", () -> FriendDbHelper.get(mApp).getFriends().size() == 2);

        // Opens Cid's profile by UUID through the screen's own intent factory.
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(UUID.fromString(cid.mUUID), mApp)).setup().get();
        waitFor("the profile shows Cid's names", () -> cid.mName.contentEquals(((TextView) profile.findViewById(R.id.name_text)).getText())
                && cid.full().contentEquals(((TextView) profile.findViewById(R.id.full_name_text)).getText()));

        // Picks the options menu item directly through the activity's shadow.
        shadowOf(profile).clickMenuItem(R.id.menu_delete_friend);
        clickPositive(latestDialog());
        // Removing the friend has to remove both rows on the backend, one for each side's ask.
        waitFor("both rows are gone on the backend", () -> friendRows(ann).isEmpty() && friendRows(cid).isEmpty());
        waitFor("and here", () -> FriendDbHelper.get(mApp).getFriends().isEmpty());
    }

    //endregion

    //region Messages

    @Test
    public void friendsListShowsMessageCountersAndAMessageCanBeCopiedAndDeleted() throws Exception {
        String tag = tag();
        Person ann = person("ann" + tag), cid = person("cid" + tag);
        befriend(ann, cid);
        // Two messages from Cid to Ann, sent as Cid's phone would send them.
        backend("messages/message", cid, "user_uuid", ann.mUUID, "message_uuid", UUID.randomUUID().toString(), "message", "hi Ann");
        backend("messages/message", cid, "user_uuid", ann.mUUID, "message_uuid", UUID.randomUUID().toString(), "message", "are you there?");
        // Ann's own message UUID is kept so that message() can find it on the backend later.
        String mine = UUID.randomUUID().toString();
        backend("messages/message", ann, "user_uuid", cid.mUUID, "message_uuid", mine, "message", "yes, here");
        login(ann);
        search(usersScreen(UsersFragment.FRIENDS_TAB), tag);
        // The message screens are opened only after the friends are stored locally.
        waitFor("the friends are downloaded", () -> FriendDbHelper.get(mApp).getFriends().size() == 2);

        // the friends-with-messages list: Cid's row shows the two new messages
        Activity friends = Robolectric.buildActivity(FriendMessagesActivity.class, FriendMessagesActivity.newIntent(mApp)).setup().get();
        // The refresh button starts the download of friends with their messages.
        friends.findViewById(R.id.refresh_button).performClick();
        waitFor("Cid's row counts two new messages", () -> {
            View cidRow = rowOf(friends.findViewById(R.id.friends_recycler_view), cid.full());
            // Counts 2 because only Cid's two messages are new to Ann; her own reply does not
            // count.
            return cidRow != null && "2".contentEquals(((TextView) cidRow.findViewById(R.id.private_messages_new_counter_textview)).getText())
                    && cidRow.findViewById(R.id.private_messages_new_counter_textview).getVisibility() == View.VISIBLE;
        });

        Activity chat = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.newIntent(UUID.fromString(cid.mUUID), mApp)).setup().get();
        RecyclerView messages = chat.findViewById(R.id.message_recycler_view);
        // Waits for one message from each side before the menus are used.
        waitFor("the chat lists the three messages", () -> rowOf(messages, "yes, here") != null && rowOf(messages, "hi Ann") != null);

        // copy puts the text on the clipboard
        rowOf(messages, "hi Ann").findViewById(R.id.menu_button).performClick();
        // The local chooseFromPopup idles the looper first, so the popup that the menu button
        // opened is showing.
        chooseFromPopup(R.id.menu_copy_item);
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // delete removes my message here and on the backend
        rowOf(messages, "yes, here").findViewById(R.id.menu_button).performClick();
        chooseFromPopup(R.id.menu_remove_item);
        clickPositive(latestDialog());
        waitFor("the message leaves the chat", () -> rowOf(messages, "yes, here") == null);
        // Ann's local list of active messages with Cid no longer includes the deleted text.
        assertFalse(Screens.texts(MessageDbHelper.get(mApp).getActiveMessages(UUID.fromString(ann.mUUID), UUID.fromString(cid.mUUID))).contains("yes, here"));
        JsonObject onBackend = message(ann, cid, mine);
        // The backend still lists the deleted message but marks it with mActive 0.
        assertEquals(0, onBackend.get("mActive").getAsInt());
    }

    //endregion

    //region Comments and likes

    @Test
    public void replyToACommentAndDeleteOfTheOwnReplyReachTheBackend() throws Exception {
        String tag = tag();
        Person ann = person("ann" + tag), cid = person("cid" + tag);
        befriend(ann, cid);
        // Cid owns the track; Ann only comments on it.
        Track track = postTrack(cid);
        String cidsComment = UUID.randomUUID().toString();
        // Cid's comment, whose UUID the reply must later name as its parent.
        backend("comments/comment", cid, "track_id", track.getUUID().toString(), "comment_uuid", cidsComment, "comment", "my best walk");
        login(ann);
        // Stores the track locally after login, so the comment screen has its track.
        TrackDbHelper.get(mApp).insert(track);

        Activity comments = Robolectric.buildActivity(CommentListActivity.class,
                CommentListActivity.newIntent(track.getUUID(), mApp)).setup().get();
        RecyclerView rows = comments.findViewById(R.id.comment_recycler_view);
        // The refresh button downloads the track's comments from the backend.
        comments.findViewById(R.id.refresh_button).performClick();
        waitFor("Cid's comment is listed", () -> rowOf(rows, "my best walk") != null);

        // reply to Cid's comment
        rowOf(rows, "my best walk").findViewById(R.id.list_item_reply_text_view).performClick();
        // Lets the reply click's posted work run before the reply banner is read.
        ShadowLooper.idleMainLooper();
        // The banner above the input repeats the text of the comment being answered.
        assertEquals("my best walk", ((TextView) comments.findViewById(R.id.reply_message_text_view)).getText().toString());
        ((EditText) comments.findViewById(R.id.comment_text)).setText("looks great");
        comments.findViewById(R.id.send_button).performClick();
        // The reply counts only when its mParentCommentUUID equals Cid's comment UUID, not just
        // when its text arrives.
        waitFor("the reply reaches the backend under Cid's comment", () -> {
            JsonObject reply = comment(cid, track, "looks great");
            return reply != null && cidsComment.equals(reply.get("mParentCommentUUID").getAsString());
        });
        waitFor("the reply is listed", () -> rowOf(rows, "looks great") != null);

        // delete my reply
        rowOf(rows, "looks great").findViewById(R.id.comment_menu_button).performClick();
        chooseFromPopup(R.id.menu_remove_item);
        clickPositive(latestDialog());
        waitFor("the reply leaves the list", () -> rowOf(rows, "looks great") == null);
        // For comments the backend marks a removed entry with mActive 2.
        waitFor("the backend marks it removed", () -> comment(cid, track, "looks great").get("mActive").getAsInt() == 2);
        // The parent comment stays active (1); only the reply is removed.
        assertEquals(1, comment(cid, track, "my best walk").get("mActive").getAsInt());
    }

    @Test
    public void likesOfATrackListTheLiker() throws Exception {
        String tag = tag();
        Person ann = person("ann" + tag), cid = person("cid" + tag), dan = person("dan" + tag);
        Track track = postTrack(cid);
        // Dan likes the track without being a friend of anyone in this test.
        backend("likes/like", dan, "track_id", track.getUUID().toString(), "like", "true");
        login(ann);

        // Opens the track list screen for this one track by its UUID.
        Activity screen = Robolectric.buildActivity(TrackListActivity.class, TrackListActivity.newIntent(track.getUUID(), mApp)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        // Waits until some row of the list shows Dan's full name.
        waitFor("the track's likes name Dan", () -> rowOf(rows, dan.full()) != null);
    }

    //endregion

    //region About and contacts

    @Test
    public void askAQuestionOnTheAboutScreenStartsAnEmailToTheApp() {
        Activity about = Robolectric.buildActivity(AboutDialogActivity.class).setup().get();
        about.findViewById(R.id.app_email_textview).performClick();
        // The tap has to start an e-mail chooser aimed at the app's feedback address.
        assertEmailToTheApp(about);
    }

    @Test
    public void aboutShowsTheAppVersionAndItsStoreAndPolicyRowsLinkToTheirAddresses() throws Exception {
        Activity about = Robolectric.buildActivity(AboutDialogActivity.class).setup().get();
        // The expected version is read from the package manager rather than written out here.
        String version = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
        assertNotNull("the manifest gives a version", version);
        assertTrue(((TextView) about.findViewById(R.id.app_version_view)).getText().toString().contains(version));

        // Each of these rows has to carry exactly one link, to the address held in the app's
        // strings.
        assertLinksTo(about, R.id.rustore_free_text_view, mApp.getString(R.string.app_rustore_free_link));
        assertLinksTo(about, R.id.privacy_policy_text_view, mApp.getString(R.string.privacy_policy_pro_link));
        assertLinksTo(about, R.id.terms_of_service_text_view, mApp.getString(R.string.terms_of_service_link));
    }

    /** The text's one link, tapped, starts a VIEW of the address. */
    private static void assertLinksTo(Activity activity, int id, String address) {
        // Finds the view by id and reads its links as URLSpans of the displayed Spanned text.
        TextView text = activity.findViewById(id);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Exactly one link, so links[0] is the only address the row can open.
        assertEquals(1, links.length);
        // Clicking the span starts the VIEW intent, which the activity's shadow records as the
        // next started activity.
        links[0].onClick(text);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Compares the whole URI string, so any change to the string resource has to match what
        // the view shows.
        assertEquals(address, view.getData().toString());
    }

    @Test
    public void reportViolationFromATracksMenuStartsAnEmailToTheApp() throws Exception {
        String tag = tag();
        Person ann = person("ann" + tag), cid = person("cid" + tag);
        Track track = postTrack(cid);
        login(ann);

        Activity screen = Robolectric.buildActivity(TrackListActivity.class, TrackListActivity.newIntent(track.getUUID(), mApp)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        // Lays the list out at each check, because a RecyclerView only has child rows after
        // layout, and the adapter may fill in later.
        waitFor("Cid's track is shown", () -> { Screens.layOut(rows); return rows.getChildCount() > 0; });
        // Uses the first row, as the screen was opened for Cid's single track.
        rows.getChildAt(0).findViewById(R.id.list_item_menu_button).performClick();
        chooseFromPopup(R.id.menu_report_item);
        Intent mail = assertEmailToTheApp(screen);
        // The report e-mail's text has to name the reported track by its UUID.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(track.getUUID().toString()));
    }

    @Test
    public void shareAppFromTheStartMenuStartsAShareOfTheAppLink() throws Exception {
        Activity start = StartTest.launch().get();
        StartTest.startedActivities(start);
        // Searches the whole window, with the drawer's list laid out in full by drawerRow.
        View row = drawerRow(start.getWindow().getDecorView(), mApp.getString(R.string.menu_share_app));
        assertNotNull("the menu offers to share the app", row);
        row.performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertNotNull("an intent is started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text has to equal the app's link string exactly.
        assertEquals(mApp.getString(R.string.app_play_market_link_free), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The row of a list in the view tree that shows the text, with the list laid out in full. */
    private static View drawerRow(View view, String text) {
        // Lays the list out at 800 by 6000 px, much taller than Screens.layOut's 1920, so that a
        // long menu list gets a row for each entry.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 6000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // texts() reads visible text views only, so a hidden label does not match.
                if (texts(list.getChildAt(i)).contains(text))
                    return list.getChildAt(i);
            }
        }
        // Also descends into a list whose rows did not match, so a nested list is still searched.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = drawerRow(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The last started activity is a chooser for an e-mail to the app's address; returns the e-mail. */
    private Intent assertEmailToTheApp(Activity activity) {
        // Idles first so that work the tap posted runs before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an intent is started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto URI, so only e-mail apps answer the SENDTO intent.
        assertEquals("mailto", mail.getData().getScheme());
        // Compared as lists, so the e-mail has to carry exactly one address, the app's feedback
        // address.
        assertEquals(java.util.Arrays.asList(mApp.getString(R.string.app_feedback_email_text)),
                java.util.Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        return mail;
    }

    //endregion

    //region Steps

    private static String tag() {
        // "x" plus the first 8 hex digits of a random UUID, for example "x1a2b3c4d"; the collision
        // chance between tests is negligible.
        return "x" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Registers a user on the backend (as the register screen would) and logs it in there. */
    private static Person person(String name) throws Exception {
        Person person = new Person();
        person.mName = name;
        person.mEmail = name + "@example.org";
        // The backend receives the MD5 of the password, never the plain text.
        String md5 = Md5Utils.convertPassMd5(PASSWORD);
        // No Person yet, so no access token is sent; add_info is the app's empty template written
        // as JSON.
        JsonObject user = backend("users/register", null, "email", person.mEmail, "password", md5,
                "name", name, "fullname", "Full " + name, "add_info", AppGson.get().getGson()
                        .toJson(valnovex.phototracker.model.UserAddInfo.EMPTY_ADD_INFO_TEMPLATE)).getAsJsonObject();
        // The backend assigns the UUID; the tests use it for every later relation.
        person.mUUID = user.get("mUUID").getAsString();
        // A second call, a login, gets the access token that every later call of this person
        // needs.
        person.mToken = backend("users/login", null, "email", person.mEmail, "password", md5)
                .getAsJsonObject().get("mAccessToken").getAsString();
        return person;
    }

    /** The two users ask each other: the second ask accepts the first. */
    private static void befriend(Person a, Person b) throws Exception {
        backend("friends/add", a, "friend_user_uuid", b.mUUID);
        backend("friends/add", b, "friend_user_uuid", a.mUUID);
    }

    /** A finished public walk of the user, posted to the backend as the app's sync posts it. */
    private static Track postTrack(Person owner) throws Exception {
        // The walk starts an hour ago and ends ten minutes later, so it is already finished.
        long start = System.currentTimeMillis() - 3_600_000L;
        Track track = new Track(UUID.randomUUID());
        track.setUserUUID(UUID.fromString(owner.mUUID));
        track.setStartTime(new Date(start));
        track.setEndTime(new Date(start + 600_000L));
        track.setDistance(1234.5);
        List<TrackLocation> points = new ArrayList<>();
        points.add(new TrackLocation(37.601, 55.741, 150.0, new Date(start)));
        // Two points, one at the start time and one at the end time.
        points.add(new TrackLocation(37.611, 55.751, 151.0, new Date(start + 600_000L)));
        track.setTrackData(points);
        // Sent as a JSON body through post(), because backend() can only send query parameters.
        post("tracks/save", owner, AppGson.get().getGson().toJson(track, Track.class));
        return track;
    }

    private static void post(String path, Person as, String body) throws Exception {
        // The token goes in the query, as in backend(); the track itself goes in the request body.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(StandIns.root() + "/backend/" + path
                + "?access_token=" + as.mToken).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is written as UTF-8 before the reply is read.
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A plain substring check on the reply text, so the reply must contain "ErrorCode":0
            // written without spaces.
            assertTrue(reply, reply.contains("\"ErrorCode\":0"));
        }
    }

    /** The comment with this text on the track as the backend holds it, or null. */
    private static JsonObject comment(Person as, Track track, String text) {
        // Checked exceptions are wrapped in AssertionError so the method can be called from
        // waitFor's BooleanSupplier lambdas.
        try {
            for (JsonElement comment : backend("comments/query", as, "track_id", track.getUUID().toString()).getAsJsonArray()) {
                // Matches on the comment text only; if texts repeat, the first in the reply wins.
                if (text.equals(comment.getAsJsonObject().get("mComment").getAsString()))
                    return comment.getAsJsonObject();
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in through the login screen. */
    private void login(Person person) throws Exception {
        // setup() takes the login screen through create, start and resume.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity activity = screen.get();
        ((EditText) activity.findViewById(R.id.login_email_text)).setText(person.mEmail);
        ((EditText) activity.findViewById(R.id.login_password_text)).setText(PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        // The login screen finishes itself once login succeeds; waitFor fails after its 10 s limit
        // if it never does.
        waitFor("login of " + person.mName, activity::isFinishing);
        // Ends the screen's lifecycle so that it does not stay alive under the next screens.
        screen.pause().stop().destroy();
        User user = CurrentUser.get(mApp).getCurrentUser();
        assertNotNull(user);
        // The user that was saved as current has to be this person, checked by UUID.
        assertEquals(person.mUUID, user.getUUID().toString());
    }

    private FragmentActivity usersScreen(int tab) {
        // The intent's tab argument picks the tab the screen opens on.
        FragmentActivity activity = Robolectric.buildActivity(UsersActivity.class,
                UsersActivity.newIntent(null, tab, mApp)).setup().get();
        // Idles the looper so the tab fragments are attached before tabRows looks for them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Types the text in the users screen's search field and submits it. */
    private static void search(Activity users, String text) {
        // a tap on the search icon expands the search field in the toolbar
        ((androidx.appcompat.widget.Toolbar) users.findViewById(R.id.top_toolbar)).getMenu()
                .findItem(R.id.action_search).expandActionView();
        // Idles so the expanded search field is in the view tree before it is looked up.
        ShadowLooper.idleMainLooper();
        // search_src_text is the id of the text field inside the AppCompat SearchView.
        EditText field = users.findViewById(R.id.search_src_text);
        assertNotNull("the users screen has a search field", field);
        field.setText(text);
        // Sends the search action as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
    }

    /** The names shown on the tab of the given mode. */
    private static List<String> rowNames(FragmentActivity users, UsersListFragment.Modes mode) {
        List<String> names = new ArrayList<>();
        RecyclerView rows = tabRows(users, mode);
        // A hidden list counts as empty rather than reporting rows left over from earlier.
        if (rows.getVisibility() != View.VISIBLE)
            return names;
        // Lays the list out first, since a RecyclerView only has child rows after layout.
        Screens.layOut(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.list_item_username_text_view)).getText().toString());
        }
        return names;
    }

    private static View row(FragmentActivity users, UsersListFragment.Modes mode, String name) {
        // Rows show the full name, so the same "Full " prefix as Person.full() is added here.
        View row = rowOf(tabRows(users, mode), "Full " + name);
        assertNotNull(name + " is listed", row);
        return row;
    }

    private static RecyclerView tabRows(FragmentActivity users, UsersListFragment.Modes mode) {
        // The list fragments are children of the activity's fragments, so both levels are
        // searched.
        for (Fragment parent : users.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
                // Skips list fragments whose view is not created yet, and matches the tab by the
                // mode stored in the fragment's arguments.
                if (fragment instanceof UsersListFragment && fragment.getView() != null
                        && mode == fragment.getArguments().getSerializable(UsersListFragment.EXTRA_FRIEND_MODE))
                    return fragment.getView().findViewById(R.id.friends_recycler_view);
            }
        }
        // Failing here means no tab with this mode has a view.
        throw new AssertionError("no tab " + mode);
    }

    /** The row of a list that shows the given text, or null. */
    private static View rowOf(RecyclerView rows, String text) {
        // Lays the list out at each call so that the rows reflect the adapter's current data.
        Screens.layOut(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        }
        return null;
    }

    //endregion

    //region Helpers

    /** A backend call as another phone makes it; the reply's JSON. */
    private static JsonElement backend(String path, Person as, String... params) throws Exception {
        // Every call is a GET with all values in the query; for example backend("friends/add",
        // dan, "friend_user_uuid", u) opens
        // root/backend/friends/add?access_token=T&friend_user_uuid=u&.
        StringBuilder url = new StringBuilder(StandIns.root()).append("/backend/").append(path).append('?');
        // The token is skipped when as is null, as in register and login.
        if (as != null)
            url.append("access_token=").append(as.mToken).append('&');
        // The params come in name, value pairs; an odd count throws at params[i + 1]. Only values
        // are URL-encoded, so names have to be plain.
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            JsonElement reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only an object reply with a nonzero ErrorCode fails; array replies, as from the
            // query calls, always pass.
            assertFalse(path + ": " + reply, reply.isJsonObject() && reply.getAsJsonObject().has("ErrorCode")
                    && reply.getAsJsonObject().get("ErrorCode").getAsInt() != 0);
            return reply;
        }
    }

    /** The friend rows the backend holds with this user on either side. */
    private static JsonArray friendRows(Person person) {
        try {
            // Wrapped like comment() so that it can be used inside waitFor's lambdas.
            return backend("friends/query", person).getAsJsonArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject message(Person as, Person other, String uuid) throws Exception {
        // Looks for the message among those between the two users, by its mUUID.
        for (JsonElement message : backend("messages/query", as, "user_uuid", other.mUUID).getAsJsonArray()) {
            if (uuid.equals(message.getAsJsonObject().get("mUUID").getAsString()))
                return message.getAsJsonObject();
        }
        // Unlike comment(), a missing entry fails at once instead of returning null.
        throw new AssertionError("no message " + uuid);
    }

    /** Clicks the item with the given id in the popup menu shown last. */
    private static void chooseFromPopup(int itemId) {
        // Idles first so the popup that the preceding click opened is showing before Screens looks
        // for it.
        ShadowLooper.idleMainLooper();
        Screens.chooseFromPopup(itemId);
    }

    /** All texts shown in a view and its children. */
    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // Hidden text views are left out, so an invisible counter or label never matches.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first: a view's own text comes before its children's texts.
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        return result;
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        // Copies into an ArrayList so the result can be changed, and equals() compares elements in
        // order.
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    //endregion
}
