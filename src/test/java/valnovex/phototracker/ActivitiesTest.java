/*
 * Checks that every activity of the app can be started the way the app starts it and then shows
 * its screen. The first test logs a user in, saves a track with one photo, and launches the start
 * screen as the host. It then builds a table of intent suppliers keyed by activity class name and
 * compares that table with the app's own activities in the package info, in both directions. Each
 * declared activity is built from its supplier and passed to check; every problem is collected
 * instead of stopping the run. Suppliers run lazily, so their side effects (a started service, an
 * inserted notification, the get-pro redirect) happen just before their own activity is checked.
 * The second test taps the photo-info button of the image pager and expects the get-pro screen.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;

import valnovex.phototracker.activity.AboutDialogActivity;
import valnovex.phototracker.activity.AccessDeniedActivity;
import valnovex.phototracker.activity.ChangePasswordActivity;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.activity.FriendMessagesActivity;
import valnovex.phototracker.activity.GetProVersionActivity;
import valnovex.phototracker.activity.IssuesActivity;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.NotificationListActivity;
import valnovex.phototracker.activity.POIEditPointMapActivity;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.PhotoInfoActivity;
import valnovex.phototracker.activity.ProxyActivity;
import valnovex.phototracker.activity.RegisterActivity;
import valnovex.phototracker.activity.ResetPasswordActivity;
import valnovex.phototracker.activity.RestoreHideTracksListActivity;
import valnovex.phototracker.activity.SearchMapPlacesListActivity;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.SupportDevelopmentActivity;
import valnovex.phototracker.activity.TrackChartActivity;
import valnovex.phototracker.activity.TrackEditMapActivity;
import valnovex.phototracker.activity.TrackImagesListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.export.utilities.OAuth2Activity;
import valnovex.phototracker.flickr.OAuth2ActivityFlickr;
import valnovex.phototracker.fragment.AboutDialogFragment;
import valnovex.phototracker.fragment.FriendMessageListFragment;
import valnovex.phototracker.fragment.GetProVersionFragment;
import valnovex.phototracker.fragment.NotificationListFragment;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.fragment.RestoreHideTracksListFragment;
import valnovex.phototracker.fragment.SearchMapPlacesListFragment;
import valnovex.phototracker.fragment.SettingsFragment;
import valnovex.phototracker.fragment.StartScreenFragment;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.googlephotos.OAuth2ActivityGooglePhotos;
import valnovex.phototracker.mailru.OAuth2ActivityMailRU;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.ProtectUtils;

/**
 * Every activity of the manifest (read from the package info, so new ones are included) starts
 * under Robolectric as the app starts it, through its newIntent factory with the arguments the app
 * passes, and shows its layout: it reaches RESUMED with a filled content view, or finishes on
 * purpose (FINISHING). Pro-gated screens go through the app's check and show the get-pro screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /** Activities that finish on purpose once started: the proxy starts the notification's screens. */
    private static final List<String> FINISHING = Arrays.asList(ProxyActivity.class.getName());

    /** The fragment (or pager page) each screen hosts; LoginActivity has its own layout instead. */
    private static final Map<String, Class<?>> HOSTED = new HashMap<>();
    static {
        // Keys are fully qualified class names, the same form check reads from the intent's
        // component; an activity with no entry here skips the hosted-fragment check.
        HOSTED.put(StartScreenActivity.class.getName(), StartScreenFragment.class);
        HOSTED.put(SettingsActivity.class.getName(), SettingsFragment.class);
        HOSTED.put(AboutDialogActivity.class.getName(), AboutDialogFragment.class);
        HOSTED.put(FriendMessagesActivity.class.getName(), FriendMessageListFragment.class);
        HOSTED.put(NotificationListActivity.class.getName(), NotificationListFragment.class);
        HOSTED.put(RestoreHideTracksListActivity.class.getName(), RestoreHideTracksListFragment.class);
        HOSTED.put(SearchMapPlacesListActivity.class.getName(), SearchMapPlacesListFragment.class);
        // The pager screens are checked through their nested page fragment classes, since hosts
        // looks for an instance of exactly the mapped class or a subclass.
        HOSTED.put(TrackImagesPagerActivity.class.getName(), TrackImagesPagerActivity.PhotoPageFragment.class);
        HOSTED.put(TrackRunningPagerActivity.class.getName(), TrackRunningPagerActivity.TrackRunningStatsFragment.class);
        // pro-gated screens show the get-pro screen in this free build
        HOSTED.put(GetProVersionActivity.class.getName(), GetProVersionFragment.class);
    }

    @Test
    public void everyDeclaredActivityStartsAsTheAppStartsItAndShowsItsScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A logged-in user and a saved track with a photo come first because several factories
        // take the user, the track UUID or the track's first photo.
        User user = LoginTest.logIn(context);
        Track track = savedTrack(user.getUUID(), context);
        // The host must be a FragmentActivity because proGated shows the app's get-pro dialog
        // through it.
        FragmentActivity host = (FragmentActivity) StartTest.launch().get();
        // Only suppliers are stored here; nothing is started until the loop below calls get for
        // that activity.
        Map<String, Supplier<Intent>> starts = starts(host, user, track);

        // GET_ACTIVITIES fills the activities array from the manifest seen by Robolectric, so a
        // newly declared activity appears without changing this test.
        ActivityInfo[] declared = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failures = new ArrayList<>();
        List<String> declaredNames = new ArrayList<>();
        // Names outside the app's package prefix, such as library activities merged into the
        // manifest, are skipped and need no entry in starts.
        for (ActivityInfo info : declared)
            if (info.name.startsWith(context.getPackageName()))
                declaredNames.add(info.name);
        // Reverse check: a supplier for a class the manifest does not declare is reported, so
        // stale entries in starts cannot hide.
        for (String started : starts.keySet()) {
            if (!declaredNames.contains(started))
                failures.add(started + ": started by the app but not declared in the manifest");
        }
        for (String name : declaredNames) {
            Supplier<Intent> start = starts.get(name);
            if (start == null) {
                failures.add(name + ": not in this test's list of how the app starts it");
                continue;
            }
            // Throwable is caught so that assertion errors and exceptions from one screen are
            // recorded and the remaining screens are still checked.
            try {
                check(start.get());
            } catch (Throwable e) {
                failures.add(name + ": " + e);
            }
        }
        // Comparing with an empty list makes a failure print every collected message at once
        // instead of only the first.
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void photoInfoButtonOfThePagerShowsTheGetProScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The track's owner is a random UUID with no matching user; the pager only needs the track
        // and its photo list.
        Track track = savedTrack(UUID.randomUUID(), context);
        Activity pager = Robolectric.buildActivity(TrackImagesPagerActivity.class, TrackImagesPagerActivity.newIntent(
                track.getUUID(), new ArrayList<>(track.getPhotoFiles()), track.getPhotoFiles().get(0).getName(),
                false, context)).setup().get();

        pager.findViewById(R.id.track_images_pager_info_button).performClick();

        // nextStarted looks at the application's started intents first, then the pager's own, so
        // the get-pro screen is found whichever context started it.
        assertEquals(GetProVersionActivity.class.getName(), nextStarted(pager).getComponent().getClassName());
    }

    /** Starts the intent's activity and checks it shows its screen (or finishes on purpose). */
    @SuppressWarnings("unchecked")
    private static void check(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // Class.forName loads the class named in the intent; an unknown name throws here and is
        // reported by the caller's catch.
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
        // setup drives the activity through create, start, post-create, resume and visible in one
        // call.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Idling the main looper runs work the activity posted during setup, such as pending
        // fragment transactions or a finish call, before anything is asserted.
        ShadowLooper.idleMainLooper();

        // Activities listed in FINISHING must have finished; the return skips the resumed-state
        // and layout checks that would then fail.
        if (FINISHING.contains(name)) {
            assertTrue(name + " finishes", activity.isFinishing());
            return;
        }
        assertFalse(name + " does not finish", activity.isFinishing());
        assertEquals(Lifecycle.State.RESUMED, ((ComponentActivity) activity).getLifecycle().getCurrentState());
        // android.R.id.content is the frame that holds the view given to setContentView, so no
        // children means no layout was set.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(name + " content view has children", content.getChildCount() > 0);

        Class<?> hosted = HOSTED.get(name);
        if (hosted != null)
            assertTrue(name + " hosts " + hosted.getSimpleName(),
                    hosts(((FragmentActivity) activity).getSupportFragmentManager(), hosted));
        // LoginActivity hosts no mapped fragment, so its own login button being shown stands in as
        // proof its layout is on screen.
        if (name.equals(LoginActivity.class.getName()))
            assertTrue(activity.findViewById(R.id.login_button).isShown());
    }

    private static boolean hosts(FragmentManager manager, Class<?> fragmentClass) {
        // A fragment counts only if it is of the class, resumed and has a view; an added but not
        // yet resumed or view-less fragment does not. Only the manager's top-level fragments are
        // searched, not child fragments.
        for (Fragment fragment : manager.getFragments()) {
            if (fragmentClass.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null)
                return true;
        }
        return false;
    }

    /** How the app starts each activity: its newIntent factory with the arguments the app passes. */
    private static Map<String, Supplier<Intent>> starts(FragmentActivity host, User user, Track track) {
        Context context = host.getApplicationContext();
        // The name of the first photo is the one several image screens open on.
        String photoName = track.getPhotoFiles().get(0).getName();
        Map<String, Supplier<Intent>> starts = new HashMap<>();
        starts.put(AboutDialogActivity.class.getName(), () -> AboutDialogActivity.newIntent(host));
        starts.put(AccessDeniedActivity.class.getName(), () -> AccessDeniedActivity.newIntent(host));
        starts.put(ChangePasswordActivity.class.getName(), () -> ChangePasswordActivity.newIntent(host));
        starts.put(CommentListActivity.class.getName(), () -> CommentListActivity.newIntent(track.getUUID(), host));
        starts.put(ErrorActivity.class.getName(), () -> ErrorActivity.newIntent(host, "Error", "Something failed"));
        starts.put(FriendMessagesActivity.class.getName(), () -> FriendMessagesActivity.newIntent(host));
        starts.put(GetProVersionActivity.class.getName(), () -> GetProVersionActivity.newIntent(host));
        starts.put(IssuesActivity.class.getName(), () -> IssuesActivity.newIntent(host));
        starts.put(LoginActivity.class.getName(), () -> LoginActivity.newIntent(host));
        starts.put(MessageListActivity.class.getName(), () -> MessageListActivity.newIntent(user.getUUID(), host));
        starts.put(NotificationListActivity.class.getName(), () -> NotificationListActivity.newIntent(host));
        starts.put(POIEditPointMapActivity.class.getName(),
                () -> proGated(host, () -> POIEditPointMapActivity.newIntent(host, UUID.randomUUID())));
        starts.put(POIListActivity.class.getName(), () -> POIListActivity.newIntent(POIListFragment.Modes.MY_POIS, host));
        starts.put(PhotoInfoActivity.class.getName(),
                () -> proGated(host, () -> PhotoInfoActivity.newIntent(track.getUUID(), track.getPhotoFiles().get(0), host)));
        // Each call inserts a fresh notification row, so the proxy always has a saved notification
        // to act on.
        starts.put(ProxyActivity.class.getName(), () -> ProxyActivity.newIntent(savedNotification(user, track, context), host));
        starts.put(RegisterActivity.class.getName(), () -> RegisterActivity.newIntent(host));
        starts.put(ResetPasswordActivity.class.getName(), () -> ResetPasswordActivity.newIntent(host));
        starts.put(RestoreHideTracksListActivity.class.getName(), () -> RestoreHideTracksListActivity.newIntent(host));
        // An empty query string is passed as the search text.
        starts.put(SearchMapPlacesListActivity.class.getName(), () -> SearchMapPlacesListActivity.newIntent("", host));
        starts.put(SettingsActivity.class.getName(), () -> SettingsActivity.newIntent(host));
        starts.put(StartScreenActivity.class.getName(), () -> StartScreenActivity.newIntent(host));
        starts.put(SupportDevelopmentActivity.class.getName(), () -> SupportDevelopmentActivity.newIntent(host));
        starts.put(TrackChartActivity.class.getName(),
                () -> proGated(host, () -> TrackChartActivity.newIntent(host, track.getUUID())));
        starts.put(TrackEditMapActivity.class.getName(),
                () -> proGated(host, () -> TrackEditMapActivity.newIntent(host, track.getUUID(), false)));
        starts.put(TrackImagesListActivity.class.getName(),
                () -> TrackImagesListActivity.newIntent(track.getUUID(), photoName, host));
        starts.put(TrackImagesPagerActivity.class.getName(), () -> TrackImagesPagerActivity.newIntent(track.getUUID(),
                new ArrayList<>(track.getPhotoFiles()), photoName, false, host));
        starts.put(TrackListActivity.class.getName(),
                () -> TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, track.getUUID(), host));
        // The service is created and started before the pager's intent is returned, so the service
        // already holds a recording when the pager binds.
        starts.put(TrackRunningPagerActivity.class.getName(), () -> {
            // as TrackerGPSServiceHelper: the recording service is started first, then the pager binds to it
            Intent recording = TrackerGPSService.newIntent(Track.TrackTypes.WALK_TRACK_TYPE, host);
            TrackerGPSService service = Robolectric.buildService(TrackerGPSService.class, recording)
                    .create().startCommand(0, 1).get();
            // Robolectric hands this binder back for any bindService call aimed at the service's
            // component, letting the pager reach the running service.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, TrackerGPSService.class), service.onBind(recording));
            return TrackRunningPagerActivity.newIntent(host);
        });
        starts.put(TrackViewMapActivity.class.getName(), () -> TrackViewMapActivity.newIntent(host, track.getUUID(), false));
        starts.put(UserInfoActivity.class.getName(), () -> UserInfoActivity.newIntent(user, host));
        starts.put(UsersActivity.class.getName(), () -> UsersActivity.newIntent(host));
        starts.put(OAuth2Activity.class.getName(), () -> OAuth2Activity.newIntent(host));
        starts.put(OAuth2ActivityFlickr.class.getName(),
                () -> OAuth2ActivityFlickr.newIntent(host, "request-token", "request-token-secret"));
        starts.put(OAuth2ActivityGooglePhotos.class.getName(), () -> OAuth2ActivityGooglePhotos.newIntent(host));
        // Unlike the other factories, this one receives the application context rather than the
        // host.
        starts.put(OAuth2ActivityMailRU.class.getName(), () -> OAuth2ActivityMailRU.newIntent(context));
        return starts;
    }

    /**
     * The app's check before a pro screen: in this free build it fails and the get-pro screen is
     * started instead; that screen is returned.
     */
    private static Intent proGated(FragmentActivity host, Supplier<Intent> proScreen) {
        // When the pro check passes, the real screen is returned directly, so the table also works
        // when the check succeeds.
        if (ProtectUtils.isProLegalVersion(host))
            return proScreen.get();
        // Otherwise the helper is expected to start the get-pro activity; the assertion below
        // fails the supplier, and so that activity's entry, if it started anything else.
        GetProVersionHelper.showDialog(host);
        Intent started = nextStarted(host);
        assertEquals(GetProVersionActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static Intent nextStarted(Activity activity) {
        // The shadow application is checked first; if nothing was recorded there, the activity's
        // own shadow is asked, since either context may have made the start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started != null ? started : shadowOf(activity).getNextStartedActivity();
    }

    /** A track of the user with two points and one photo, saved as the recorder saves it. */
    private static Track savedTrack(UUID userUUID, Context context) {
        Track track = new Track(UUID.randomUUID());
        track.setUserUUID(userUUID);
        track.setTrackType(Track.TrackTypes.WALK_TRACK_TYPE);
        track.setTimeZone(TimeZone.getDefault().getID());
        // The first point is timestamped one minute (60000 ms) before the second, so the track has
        // a non-zero duration.
        TrackLocation first = new TrackLocation(30.30, 59.93, 10, new Date(System.currentTimeMillis() - 60000));
        TrackLocation second = new TrackLocation(30.31, 59.94, 12, new Date());
        track.setTrackData(new ArrayList<>(Arrays.asList(first, second)));
        // The single photo is tied to the second point and named by the app's own file-name
        // generator.
        track.setPhotoFiles(new ArrayList<>(Arrays.asList(new TrackPhoto(Track.getNewPhotoFileName(), second))));
        track.setEndTime(new Date());
        TrackDbHelper.get(context).insert(track);
        // The track is read back from the database so callers work with what was stored rather
        // than the in-memory object.
        return TrackDbHelper.get(context).getTrack(track.getUUID());
    }

    /** A "new track" notification about the track, as the backend poll saves it. */
    private static Notification savedNotification(User user, Track track, Context context) {
        Notification notification = new Notification(UUID.randomUUID());
        notification.setNotificationType(5);
        notification.setUser(user);
        // The same user is set as both user and counterpart, so the notification needs no second
        // account.
        notification.setContragentUser(user);
        notification.setTrackUUID(track.getUUID());
        notification.setActive(1);
        notification.setTimeStamp(new Date());
        notification.setTimeZone(TimeZone.getDefault().getID());
        NotificationDbHelper.get(context).insert(notification);
        return notification;
    }
}
