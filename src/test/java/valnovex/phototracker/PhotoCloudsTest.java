/*
 * Runs the app's photo-cloud uploads and cloud sign-ins under Robolectric against CloudsStandIn,
 * which keeps the photos each cloud receives. The sync tests log a user in with LoginTest.logIn,
 * set the cloud type and credentials, persist the user with saveCurrentUser, and insert a track
 * through trackWithPhotos. They then start a SyncUploadTask and poll with waitFor until
 * getNotSyncTracks is empty, before reading the track back from the database. storedPhotos and
 * storedFor match cloud entries to track photos by file name; names carry a random UUID, so each
 * test sees only its own uploads. The profile tests drive UserInfoActivity through the cloud
 * chooser dialog and sign-in, then poll the current user until the token appears.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.jpeg;
import static valnovex.phototracker.Screens.waitFor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;


import stubs.clouds.CloudsStandIn;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.StartScreenFragment;
import valnovex.phototracker.googlephotos.GooglePhotosHelper;
import valnovex.phototracker.googlephotos.GooglePhotosNotificationUploadDismissReceiver;
import valnovex.phototracker.googlephotos.GooglePhotosUploadNotificationTasksHolder;
import valnovex.phototracker.googlephotos.GooglePhotosUploadTask;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.FileUtils;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.fragment.app.DialogFragment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.googlephotos.GooglePhotosRunAuthHelper;
import valnovex.phototracker.googlephotos.OAuth2ActivityGooglePhotos;
import valnovex.phototracker.utils.StringUtils;

/**
 * Photo clouds, against the clouds stand-in: a sync uploads a track's photos to the
 * chosen cloud (Google Photos, Flickr, Mail.ru, VK) and keeps each photo's cloud id; dismissing
 * the upload notification cancels the upload; Flickr photos in the start map's view become
 * markers; choosing Google Photos on the profile screen and signing in there leaves a refresh
 * token on the current user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCloudsTest {

    /**
     * All database, settings and current-user lookups in these tests go through this application
     * context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void syncUploadsTrackPhotosToGooglePhotosAndKeepsTheirIds() throws Exception {
        // Changes made to this user reach the sync only after saveCurrentUser persists them below.
        User user = LoginTest.logIn(mContext);
        user.setPhotoCloudType(User.PhotoCloudTypes.GOOGLE_PHOTOS);
        // The random suffix makes the token different on every run; the test never checks its
        // value.
        UserHelper.setGooglePhotosRefreshToken(user, "refresh-" + UUID.randomUUID());
        CurrentUser.get(mContext).saveCurrentUser(user);
        // Two photos are needed so the test can check that both land in one album and share one
        // token.
        Track track = trackWithPhotos(user, 2);

        // executeAsync runs the sync off the test thread, so the test polls until no track is left
        // waiting for sync.
        new SyncUploadTask(false, mContext, null).executeAsync();
        waitFor("timed out", () -> TrackDbHelper.get(mContext).getNotSyncTracks().isEmpty());

        // The track is read back from the database rather than from the in-memory object, so the
        // ids checked are the ones the upload saved.
        List<TrackPhoto> photos = TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles();
        assertEquals(2, photos.size());
        // Only entries sent from this track's files are kept, so photos stored by other tests do
        // not change the count.
        List<CloudsStandIn.StoredPhoto> stored = storedPhotos(CloudsStandIn.GOOGLE_PHOTOS, photos);
        assertEquals(2, stored.size());
        for (TrackPhoto photo : photos) {
            assertEquals(storedFor(stored, photo).id, photo.getGooglePhotosPhotoid());
            assertNotNull("the shared album's token", photo.getGooglePhotosShareToken());
            // Each photo's album is compared with the first photo's album, which places all of one
            // track's uploads in a single album.
            assertEquals(storedFor(stored, photo).albumId, storedFor(stored, photos.get(0)).albumId);
        }
        // Both photos must carry the same share token, the token of that one album.
        assertEquals(photos.get(0).getGooglePhotosShareToken(), photos.get(1).getGooglePhotosShareToken());
    }

    @Test
    public void syncUploadsTrackPhotosToFlickrWithTheirPlaces() throws Exception {
        User user = LoginTest.logIn(mContext);
        user.setPhotoCloudType(User.PhotoCloudTypes.FLICKR);
        user.setFlickrAccessToken("token-" + UUID.randomUUID());
        user.setFlickrAccessTokenSecret("secret-" + UUID.randomUUID());
        CurrentUser.get(mContext).saveCurrentUser(user);
        Track track = trackWithPhotos(user, 2);

        new SyncUploadTask(false, mContext, null).executeAsync();
        waitFor("timed out", () -> TrackDbHelper.get(mContext).getNotSyncTracks().isEmpty());

        List<TrackPhoto> photos = TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles();
        List<CloudsStandIn.StoredPhoto> stored = storedPhotos(CloudsStandIn.FLICKR, photos);
        assertEquals(2, stored.size());
        for (TrackPhoto photo : photos) {
            CloudsStandIn.StoredPhoto cloudPhoto = storedFor(stored, photo);
            // The Flickr id saved on the photo must equal the id the cloud assigned to that file.
            assertEquals(cloudPhoto.id, photo.getFlickrPhotoid());
            assertEquals(photo.getPhotoFileName(), cloudPhoto.title);
            assertNotNull("the photo's place is set on Flickr", cloudPhoto.latitude);
            // The place comes from trackWithPhotos: photo i sits at 30.30 + i/100 and 59.90 +
            // i/100, so the second photo is at 30.31 and 59.91, compared within 1e-5.
            assertEquals(photo.getTrackLocation().getLatitude(), cloudPhoto.latitude, 1e-5);
            assertEquals(photo.getTrackLocation().getLongitude(), cloudPhoto.longitude, 1e-5);
        }
    }

    /**
     * The worker is held after the first photo (its save waits for a database transaction the
     * test holds), the notification is dismissed, then the worker is let go: the second photo must
     * not be sent, and the first one stays saved.
     */
    @Test
    public void dismissingTheGooglePhotosUploadNotificationCancelsTheUpload() throws Exception {
        User user = LoginTest.logIn(mContext);
        user.setPhotoCloudType(User.PhotoCloudTypes.GOOGLE_PHOTOS);
        UserHelper.setGooglePhotosRefreshToken(user, "refresh-" + UUID.randomUUID());
        CurrentUser.get(mContext).saveCurrentUser(user);
        Track track = trackWithPhotos(user, 2);
        // This in-memory list is used only for its file names, which storedPhotos matches against
        // the cloud.
        List<TrackPhoto> sent = track.getPhotoFiles();

        // The transaction is begun before startUpload and ended only in the finally block. The
        // whole dismiss therefore happens while the worker is held, and an assertion failure still
        // releases the database.
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        database.beginTransaction();
        GooglePhotosUploadTask task;
        int notificationId;
        try {
            task = GooglePhotosHelper.startUpload(track, mContext, null);
            // Exactly one stored photo means the worker has sent the first photo and is now
            // waiting on the transaction.
            waitFor("timed out", () -> storedPhotos(CloudsStandIn.GOOGLE_PHOTOS, sent).size() == 1);

            // swipe the upload notification away, as Android does: its delete intent is sent
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification upload = null;
            // Stays -1 unless a notification whose delete intent targets the dismiss receiver is
            // found.
            notificationId = -1;
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // The upload notification is recognised by its delete intent, which targets
                // GooglePhotosNotificationUploadDismissReceiver. The saved intent's action holds
                // the notification id as decimal text, parsed here for the later lookup in
                // GooglePhotosUploadNotificationTasksHolder. If several notifications match, the
                // last one wins.
                if (notification.deleteIntent != null && GooglePhotosNotificationUploadDismissReceiver.class.getName()
                        .equals(shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName())) {
                    upload = notification;
                    notificationId = Integer.parseInt(shadowOf(notification.deleteIntent).getSavedIntent().getAction());
                }
            }
            assertNotNull("the upload shows a notification that can be dismissed", upload);
            // Sending the delete intent delivers the broadcast; idling the main looper runs the
            // receiver, so the task is already cancelled when isCancelled is checked.
            upload.deleteIntent.send();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
        } finally {
            // Ending the transaction lets the held worker go on. It must then see the cancellation
            // and stop before sending the second photo.
            database.endTransaction();
        }

        // The id is copied into an effectively final local so the lambda below can capture it.
        int id = notificationId;
        // Waiting for the holder's entry to become null means the worker has finished; only then
        // are the cloud and the database checked.
        waitFor("timed out", () -> GooglePhotosUploadNotificationTasksHolder.get().get(id) == null);
        // The count is still one: the second photo never reached the cloud.
        assertEquals(1, storedPhotos(CloudsStandIn.GOOGLE_PHOTOS, sent).size());
        List<TrackPhoto> saved = TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles();
        // Index 0 is taken as the photo sent before the dismiss and index 1 as the one cut off, so
        // the first keeps its id and the second has none.
        assertNotNull("the photo sent before the dismiss keeps its id", saved.get(0).getGooglePhotosPhotoid());
        assertNull(saved.get(1).getGooglePhotosPhotoid());
    }

    @Test
    public void flickrPhotosInTheStartMapViewShowAsMarkers() throws Exception {
        // the start map opens where it was left: a small box around a place with two Flickr photos
        double latitude = 48.0 + Math.random();
        double longitude = 10.0 + Math.random();
        // These bounds are where the start map opens, so the Flickr query covers the box built
        // here.
        Settings.get(mContext).setCurrentMapStartScreenBounds(new LatLngBounds(
                new LatLng(latitude - 0.01, longitude - 0.01), new LatLng(latitude + 0.01, longitude + 0.01)));
        Set<String> ids = new HashSet<>();
        // The ids returned by addPhoto are the set the map markers must match exactly.
        ids.add(CloudsStandIn.addPhoto(CloudsStandIn.FLICKR, jpeg(), "first", latitude + 0.002, longitude));
        ids.add(CloudsStandIn.addPhoto(CloudsStandIn.FLICKR, jpeg(), "second", latitude, longitude - 0.002));
        // commit writes synchronously, so the Flickr switch and percent are stored before the
        // start screen is launched.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(Settings.KEY_MAP_FLICKR_START_SCREEN_PHOTOS_SWITCH, true)
                .putInt(Settings.KEY_MAP_FLICKR_PHOTOS_PERCENT, 5)
                .commit();

        Activity activity = StartTest.launch().get();
        FragmentActivity host = (FragmentActivity) activity;
        StartScreenFragment start = (StartScreenFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The map fragment is looked up first among the start fragment's children and then in the
        // activity's manager, so the test finds it under either placement.
        Fragment mapFragment = start.getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null)
            mapFragment = host.getSupportFragmentManager().findFragmentById(R.id.map_container);
        // The osmdroid MapView inside the map fragment holds the overlays, and with them the
        // Flickr markers.
        MapView map = mapFragment.getView().findViewById(R.id.open_street_map);

        List<FlickrPhoto> shown = new ArrayList<>();
        // Markers are added after the photo query returns, so the overlays are scanned on each
        // poll. The list is cleared each time so that markers counted in an earlier pass are not
        // counted twice.
        waitFor("timed out", () -> {
            shown.clear();
            for (Overlay overlay : map.getOverlays())
                if (overlay instanceof Marker && ((Marker) overlay).getRelatedObject() instanceof FlickrPhoto)
                    shown.add((FlickrPhoto) ((Marker) overlay).getRelatedObject());
            return shown.size() >= 2;
        });
        Set<String> shownIds = new HashSet<>();
        for (FlickrPhoto photo : shown)
            shownIds.add(photo.getFlickrPhotoid());
        // Comparing sets means exactly these two photos must be shown; any other Flickr marker in
        // the view fails the test.
        assertEquals(ids, shownIds);
    }

    //**********************************************************************************************

    /** Registers a fresh user and logs in at the backend stand-in, as LoginActivity does. */
    @Test
    public void syncUploadsTrackPhotosToMailRuAndKeepsTheirIds() throws Exception {
        User user = LoginTest.logIn(mContext);
        user.setPhotoCloudType(User.PhotoCloudTypes.MAIL_RU);
        CurrentUser.get(mContext).saveCurrentUser(user);
        // The first track is synced with Mail.ru chosen but no refresh token or uid set.
        Track unsigned = trackWithPhotos(user, 1);
        // chosen but not signed in: the photos are skipped and the sync goes on
        new SyncUploadTask(false, mContext, null).executeAsync();
        // The sync must still finish without Mail.ru credentials; this photo is then checked to
        // have no Mail.ru id.
        waitFor("the sync goes on without Mail.ru", () -> TrackDbHelper.get(mContext).getNotSyncTracks().isEmpty());
        assertNull(TrackDbHelper.get(mContext).getTrack(unsigned.getUUID()).getPhotoFiles().get(0).getMailRUPhotoid());

        // Once the credentials are stored, a second track is synced and must reach the cloud.
        user.setMailRURefreshToken("refresh-" + UUID.randomUUID());
        user.setMailRUUid("uid-" + UUID.randomUUID());
        CurrentUser.get(mContext).saveCurrentUser(user);
        Track track = trackWithPhotos(user, 2);

        new SyncUploadTask(false, mContext, null).executeAsync();
        waitFor("timed out", () -> TrackDbHelper.get(mContext).getNotSyncTracks().isEmpty());

        List<TrackPhoto> photos = TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles();
        assertEquals(2, photos.size());
        List<CloudsStandIn.StoredPhoto> stored = storedPhotos(CloudsStandIn.MAILRU, photos);
        assertEquals(2, stored.size());
        for (TrackPhoto photo : photos) {
            CloudsStandIn.StoredPhoto cloudPhoto = storedFor(stored, photo);
            assertEquals(cloudPhoto.id, photo.getMailRUPhotoid());
            assertEquals(cloudPhoto.albumId, photo.getMailRUAlbumId());
            // The saved source URL must end with the cloud's path for this photo's id; the URL is
            // also the failure message.
            assertTrue(photo.getMailRUSrc(), photo.getMailRUSrc().endsWith("/mailru/photos/" + cloudPhoto.id));
            // Both photos must go to the same album, the first photo's album.
            assertEquals("both photos go to the track's album", storedFor(stored, photos.get(0)).albumId, cloudPhoto.albumId);
        }
    }

    @Test
    public void syncUploadsTrackPhotosToVKAndKeepsTheirIds() throws Exception {
        User user = LoginTest.logIn(mContext);
        user.setPhotoCloudType(User.PhotoCloudTypes.VK);
        String token = "vk-" + UUID.randomUUID();
        // The same token is stored on the user and, below, in the default preferences, so the user
        // record and the VK SDK read the same value.
        UserHelper.setVKAccessToken(user, token);
        CurrentUser.get(mContext).saveCurrentUser(user);
        // what the VK sign-in leaves for the SDK's API calls
        android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("vk_access_token", token).commit();
        Track track = trackWithPhotos(user, 2);

        new SyncUploadTask(false, mContext, null).executeAsync();
        waitFor("timed out", () -> TrackDbHelper.get(mContext).getNotSyncTracks().isEmpty());

        List<TrackPhoto> photos = TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles();
        assertEquals(2, photos.size());
        List<CloudsStandIn.StoredPhoto> stored = storedPhotos(CloudsStandIn.VK, photos);
        assertEquals(2, stored.size());
        for (TrackPhoto photo : photos) {
            CloudsStandIn.StoredPhoto cloudPhoto = storedFor(stored, photo);
            assertEquals(cloudPhoto.id, photo.getVKPhotoid());
            // A non-null large-size source shows that the size URLs returned for the saved photo
            // were kept on the track photo.
            assertNotNull("the saved photo's sizes are kept", photo.getVKSrc_large());
            assertNotNull("the photo is saved into an album", cloudPhoto.albumId);
            // Every photo must share the first photo's album.
            assertEquals(storedFor(stored, photos.get(0)).albumId, cloudPhoto.albumId);
        }
    }

    /**
     * On the own profile: change the cloud, pick Google Photos, open its settings; the sign-in
     * activity is started for a result, its WebView gets the stand-in's redirect with a code, and
     * the profile exchanges the returned code for the refresh token kept on the current user.
     */
    @Test
    public void choosingGooglePhotosOnTheProfileAndSigningInStoresTheRefreshToken() throws Exception {
        User user = LoginTest.logIn(mContext);
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(user, mContext)).setup().get();
        // Idling the main looper finishes the activity's posted UI work before the test clicks
        // anything.
        ShadowLooper.idleMainLooper();

        profile.findViewById(R.id.photo_cloud_change_frame).performClick();
        ShadowLooper.idleMainLooper();
        // The cloud chooser is a DialogFragment shown under the tag "PhotoCloudType".
        DialogFragment chooser = (DialogFragment) ((FragmentActivity) profile).getSupportFragmentManager()
                .findFragmentByTag("PhotoCloudType");
        assertNotNull("the cloud chooser is shown", chooser);
        chooser.getView().findViewById(R.id.google_photos_frame).performClick();
        ShadowLooper.idleMainLooper();
        // Picking Google Photos stores the cloud type on the current user at once, before any
        // sign-in.
        assertEquals(User.PhotoCloudTypes.GOOGLE_PHOTOS, CurrentUser.get(mContext).getCurrentUser().getPhotoCloudType());

        profile.findViewById(R.id.photo_cloud_settings_frame).performClick();
        // Starting the sign-in may be posted, so the test polls with peek; the get call below then
        // takes the started intent off the queue.
        waitFor("timed out", () -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(OAuth2ActivityGooglePhotos.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(GooglePhotosRunAuthHelper.REQUEST_CODE_GOOGLE_PHOTOS_AUTH, started.requestCode);

        // the sign-in page: fetched here (Robolectric's WebView loads nothing), its redirect handed to the WebView's client
        Activity signIn = Robolectric.buildActivity(OAuth2ActivityGooglePhotos.class, started.intent).setup().get();
        // The sign-in activity's WebView is the first child of its content view.
        WebView webView = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        String signInUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(signInUrl, signInUrl.startsWith(StandIns.root() + "/googlephotos/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(signInUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the code,
        // can be read here.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // Handing the redirect URL to onPageFinished is how the client gets the code; it then
        // finishes the activity with RESULT_OK and the code in EXTRA_CODE.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
        assertTrue("the sign-in activity returns", signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        Intent result = shadowOf(signIn).getResultIntent();
        // The code in the result must appear in the redirect as its code parameter.
        assertTrue(result.getStringExtra(OAuth2ActivityGooglePhotos.EXTRA_CODE),
                redirect.contains("code=" + result.getStringExtra(OAuth2ActivityGooglePhotos.EXTRA_CODE)));

        // The result is sent to the profile with the original intent. The profile exchanges the
        // code off the main thread, so the test polls until the current user holds a non-blank
        // refresh token.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitFor("timed out", () -> !StringUtils.isNullOrBlank(
                UserHelper.getGooglePhotosRefreshToken(CurrentUser.get(mContext).getCurrentUser())));
        assertTrue("the token the stand-in issued for the code",
                UserHelper.getGooglePhotosRefreshToken(CurrentUser.get(mContext).getCurrentUser()).startsWith("1//rt"));
        // the profile is redrawn after the token is stored, from the task's thread
        waitFor("the profile shows the cloud as set up", () -> profile.findViewById(R.id.cloud_configured_textview).isShown());
    }

    @Test
    public void choosingVKOnTheProfileSignsInThroughTheStandInAndStoresTheToken() throws Exception {
        User user = LoginTest.logIn(mContext);
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(user, mContext)).setup().get();
        ShadowLooper.idleMainLooper();

        profile.findViewById(R.id.photo_cloud_change_frame).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = (DialogFragment) ((FragmentActivity) profile).getSupportFragmentManager()
                .findFragmentByTag("PhotoCloudType");
        chooser.getView().findViewById(R.id.vk_frame).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(User.PhotoCloudTypes.VK, CurrentUser.get(mContext).getCurrentUser().getPhotoCloudType());

        // No sign-in activity is driven here; the test only waits until a VK access token appears
        // on the current user.
        profile.findViewById(R.id.photo_cloud_settings_frame).performClick();
        waitFor("timed out", () -> !StringUtils.isNullOrBlank(
                UserHelper.getVKAccessToken(CurrentUser.get(mContext).getCurrentUser())));
        assertTrue("the token the stand-in's sign-in issued",
                UserHelper.getVKAccessToken(CurrentUser.get(mContext).getCurrentUser()).startsWith("vk1.a"));
    }

    //**********************************************************************************************

    /** An active track of the user waiting for sync, with photos written where the app keeps them. */
    private Track trackWithPhotos(User user, int count) throws Exception {
        // Each call makes a new track with a random UUID, so tracks from earlier calls in the same
        // test do not collide.
        Track track = new Track(UUID.randomUUID());
        track.setUserUUID(user.getUUID());
        List<TrackLocation> points = new ArrayList<>();
        // Two points give the track a route; the photos below are placed at or near these
        // coordinates.
        points.add(new TrackLocation(30.30, 59.90));
        points.add(new TrackLocation(30.31, 59.91));
        track.setTrackData(points);
        List<TrackPhoto> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A random name keeps each file and its cloud entry apart from those of other tests.
            String name = "photo-" + UUID.randomUUID() + ".jpg";
            File file = FileUtils.getPhotoFile(name, mContext);
            // The photo directory may not exist yet, so it is created before the file is written.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg());
            }
            // Dividing by 100.0 keeps the offset fractional: photo 0 sits at 30.30 and 59.90,
            // photo 1 at 30.31 and 59.91. Integer division would give every photo the same place.
            photos.add(new TrackPhoto(name, new TrackLocation(30.30 + i / 100.0, 59.90 + i / 100.0)));
        }
        track.setPhotoFiles(photos);
        // The track is stored only after its photos are set, so the insert writes the photo list
        // with it.
        TrackDbHelper.get(mContext).insert(track);
        return track;
    }

    /** The photos a cloud holds that were sent from the given track photos' files. */
    private static List<CloudsStandIn.StoredPhoto> storedPhotos(String cloud, List<TrackPhoto> photos) {
        // The track photos' file names are collected into a set for the lookups below.
        Set<String> names = new HashSet<>();
        for (TrackPhoto photo : photos)
            names.add(photo.getPhotoFileName());
        List<CloudsStandIn.StoredPhoto> result = new ArrayList<>();
        // An entry is kept when either its file name or its title is one of the names, so a cloud
        // entry counts under either field.
        for (CloudsStandIn.StoredPhoto stored : CloudsStandIn.getPhotos(cloud))
            if (names.contains(stored.fileName) || names.contains(stored.title))
                result.add(stored);
        return result;
    }

    private static CloudsStandIn.StoredPhoto storedFor(List<CloudsStandIn.StoredPhoto> stored, TrackPhoto photo) {
        // Only fileName is compared here, not the title. A photo with no matching entry fails the
        // test with an AssertionError naming the missing file.
        for (CloudsStandIn.StoredPhoto cloudPhoto : stored)
            if (photo.getPhotoFileName().equals(cloudPhoto.fileName))
                return cloudPhoto;
        throw new AssertionError("not in the cloud: " + photo.getPhotoFileName());
    }
}
