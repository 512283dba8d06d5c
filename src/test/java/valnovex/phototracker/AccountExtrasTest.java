package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.befriend;
import static valnovex.phototracker.Screens.sync;
import static valnovex.phototracker.Screens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubs.backend.BackendStandIn;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.ResetPasswordActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.blobs.BlobDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.user_avatars.UserAvatarDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.service.TrackerGPSService;

/**
 * The remaining account jobs against the backend stand-in: a new avatar picked on the
 * own profile is uploaded and comes down with a friend's sync; the reset-password screen
 * reached from the login screen confirms a registered e-mail and shows the backend's refusal of an
 * unknown one; a friend following a live track gets the points the recorder uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountExtrasTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CurrentUser.get(mApp).logOffUser();
    }

    @After
    public void tearDown() {
        CurrentUser.get(mApp).logOffUser();
    }

    @Test
    public void avatarPickedOnTheProfileIsUploadedAndReachesAFriendsSync() throws Exception {
        User me = LoginTest.logIn(mApp);
        FragmentActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(me, mApp)).setup().get();
        ShadowLooper.idleMainLooper();
        // a document picker is installed
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(pick, picker);

        // tap the avatar, then the large avatar's edit button; the picker answers with a JPEG
        profile.findViewById(R.id.avatar_image_view).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment large = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("AvatarLarge");
        assertNotNull("the large avatar is shown", large);
        large.requireView().findViewById(R.id.edit_button).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(profile).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        assertEquals("one pick stores one avatar image", 1, DatabaseUtils.queryNumEntries(
                DbSchemaHelper.get(mApp).getOperationDatabase(), "Blobs"));

        // the stand-in holds my avatar and its image blob
        JsonObject[] avatar = new JsonObject[1];
        waitFor("user_avatars/save stores my avatar", () -> (avatar[0] = backendAvatar(me)) != null);
        String blobUUID = avatar[0].getAsJsonObject("mBlob").get("mUUID").getAsString();
        JsonObject blob = JsonParser.parseString(get("/backend/blobs/get?access_token=" + me.getAccessToken()
                + "&blob_uuid=" + blobUUID)).getAsJsonObject();
        assertTrue("the blob holds the image", blob.has("mData") && !blob.get("mData").isJsonNull());

        // A friend's sync downloads it (avatars come for friends). The friend's device has no copy
        // of my avatar; both users share this test's device, so my local copy is removed first.
        UserAvatar mine = UserAvatarDbHelper.get(mApp).getUserAvatar(me.getUUID());
        BlobDbHelper.get(mApp).delete(mine.getBlob());
        UserAvatarDbHelper.get(mApp).delete(mine);
        befriend(me, LoginTest.logIn(mApp));
        sync(Robolectric.buildActivity(UsersActivity.class).setup().get());
        User seen = UserDbHelper.get(mApp).getUserById(me.getUUID());
        assertNotNull("I am known to the other user", seen);
        UserDbHelper.get(mApp).readAdditionalInfo(seen);
        assertNotNull("my avatar came with the sync", seen.getUserAvatar());
        assertEquals(UUID.fromString(blobUUID), seen.getUserAvatar().getBlob().getUUID());
        assertNotNull("its image too", seen.getUserAvatar().getBlob().getData());
        assertTrue(seen.getUserAvatar().getBlob().getData().length > 0);
    }

    @Test
    public void resetPasswordConfirmsARegisteredEmailAndShowsTheRefusalOfAnUnknownOne() throws Exception {
        String email = LoginTest.register(mApp);
        Activity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(mApp)).setup().get();
        login.findViewById(R.id.login_reset_password_text_view).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        EditText emailText = reset.findViewById(R.id.email_text);

        emailText.setText(email);
        reset.findViewById(R.id.reset_password_button).performClick();
        String done = reset.getString(R.string.backend_reset_password_finish_message, email);
        waitFor("the reset is confirmed", () -> ShadowDialog.getLatestDialog() != null
                && LoginTest.dialogMessage(ShadowDialog.getLatestDialog()).contains(done));
        // the new password that the backend mailed logs the user in
        ((EditText) login.findViewById(R.id.login_email_text)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_text)).setText(BackendStandIn.mailedPassword(email));
        login.findViewById(R.id.login_button).performClick();
        waitFor("logged in with the mailed password", login::isFinishing);
        assertEquals(email, CurrentUser.get(mApp).getCurrentUser().getEmail());

        String unknown = "nobody-" + UUID.randomUUID() + "@example.org";
        emailText.setText(unknown);
        reset.findViewById(R.id.reset_password_button).performClick();
        waitFor("the refusal is shown", () -> LoginTest.dialogMessage(ShadowDialog.getLatestDialog())
                .contains("User with such e-mail are not registered"));
        assertTrue(LoginTest.dialogMessage(ShadowDialog.getLatestDialog())
                .startsWith(reset.getString(R.string.backend_reset_password_finish_fail_message)));
        assertFalse(reset.isFinishing());
    }

    @Test
    public void friendsMapFollowingALiveTrackGetsTheUploadedPoints() throws Exception {
        User friend = LoginTest.logIn(mApp);
        User me = LoginTest.logIn(mApp);
        befriend(friend, me);

        // I record a walk and switch it live, as the running screen does: it is uploaded at once
        CurrentUser.get(mApp).saveCurrentUser(me);
        Activity host = Robolectric.buildActivity(UsersActivity.class).setup().get();
        ServiceController<TrackerGPSService> recorder = Robolectric.buildService(TrackerGPSService.class,
                TrackerGPSService.newIntent(Track.TrackTypes.WALK_TRACK_TYPE, host)).create().startCommand(0, 1);
        for (int i = 0; i < 3; i++)
            walk(recorder.get(), i);
        UUID trackUUID = recorder.get().getCurrentTrack().getUUID();
        recorder.get().setOnline(true);
        waitFor("the live track is uploaded", () -> backendTrackPoints(me, trackUUID) == 3);

        // My friend's copy (on its own device, from an earlier sync) has the first point only; both
        // users share this test's device, so the copy is cut back to that here.
        CurrentUser.get(mApp).saveCurrentUser(friend);
        Track copy = TrackDbHelper.get(mApp).getTrack(trackUUID);
        assertTrue(copy.isOnline());
        copy.setTrackData(new java.util.ArrayList<>(copy.getTrackData().subList(0, 1)));
        TrackDbHelper.get(mApp).update(copy);
        assertEquals(1, TrackDbHelper.get(mApp).getTrack(trackUUID).getTrackData().size());

        // the friend's map of the live track polls it and stores what I uploaded
        Robolectric.buildActivity(TrackViewMapActivity.class,
                TrackViewMapActivity.newIntent(mApp, trackUUID, true)).setup().get();
        waitFor("the map downloads the live track", () -> TrackDbHelper.get(mApp).getTrack(trackUUID).getTrackData().size() == 3);
        assertEquals(55.752, TrackDbHelper.get(mApp).getTrack(trackUUID).getTrackData().get(2).getLatitude(), 1e-6);

        CurrentUser.get(mApp).saveCurrentUser(me);
        recorder.get().stopService();
        recorder.destroy();
    }

    /** The i-th point of a short walk reaches the recorder. */
    private static void walk(TrackerGPSService recorder, int i) {
        Location location = new Location("gps");
        location.setLatitude(55.75 + i * 0.001);
        location.setLongitude(37.61 + i * 0.001);
        location.setTime(System.currentTimeMillis());
        recorder.onLocationChanged(location);
    }

    //region Steps

    //endregion

    //region Helpers

    /** A small JPEG file, as a picker would hand it over. */
    private File jpeg() throws Exception {
        return Screens.jpeg(new File(mApp.getCacheDir(), "avatar-" + UUID.randomUUID() + ".jpg"));
    }

    /** The user's avatar as user_avatars/query returns it, or null. */
    private static JsonObject backendAvatar(User user) {
        JsonArray rows = JsonParser.parseString(get("/backend/user_avatars/query?access_token=" + user.getAccessToken()
                + "&user_uuid=" + user.getUUID())).getAsJsonArray();
        return rows.size() == 1 ? rows.get(0).getAsJsonObject() : null;
    }

    /** The number of points of the track that tracks/get returns to its owner, or -1. */
    private static int backendTrackPoints(User owner, UUID trackUUID) {
        JsonObject track = JsonParser.parseString(get("/backend/tracks/get?access_token=" + owner.getAccessToken()
                + "&track_id=" + trackUUID)).getAsJsonObject();
        return track.has("mTrackData") && track.get("mTrackData").isJsonArray() ? track.getAsJsonArray("mTrackData").size() : -1;
    }

    private static String get(String path) {
        try (InputStream in = new URL(StandIns.root() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    //endregion
}
