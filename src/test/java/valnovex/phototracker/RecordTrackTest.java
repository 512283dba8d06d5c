/*
 * Drives a GPS track recording through Robolectric from the start screen to the track list, and
 * checks the two cases where starting records nothing. The main test taps the start control and
 * picks the run type. It then starts TrackerGPSService by hand from the intent the app asked for,
 * registers it for binding and feeds fixes through the shadow location manager. Finally it stops
 * the service from the running screen and reads the stored track back from TrackDbHelper. Each
 * test sets its location and permission state before StartTest.launch, since the start screen
 * checks that state at launch or when the start control is tapped.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.tap;
import static valnovex.phototracker.Screens.findText;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.service.TrackerGPSService;

/**
 * Recording a GPS track: the start screen's start control, the track type menu, the
 * GPS service fed by the location manager, the running screen's stop control and the track list.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackTest {

    /**
     * Taken from the application Robolectric sets up for the current test. Its shadow records
     * started services and granted permissions, and the shadow of the location manager below
     * delivers the simulated fixes.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final LocationManager mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Turns the GPS provider on and grants the permissions. The recording test needs both; each of
     * the other two tests leaves one of them out.
     */
    private void allowLocation() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        grantPermissions();
    }

    /**
     * Grants background location and notification posting as well as fine and coarse location, so
     * no permission request interrupts the recording flow.
     */
    private void grantPermissions() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void startedTrackRecordsFixesAndAfterStopShowsInTrackList() throws Exception {
        allowLocation();
        FragmentActivity start = (FragmentActivity) StartTest.launch().get();
        StartTest.startedActivities(start);

        // This tap opens the track type menu only because GPS and permissions were allowed first;
        // in the two tests below the same tap shows no menu.
        tap(start.findViewById(R.id.track_start_frame));
        DialogFragment menu = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG);
        assertNotNull("the track type menu shows", menu);
        // The menu entry is found by its visible text inside the dialog's window. Choosing the run
        // entry is what makes the recorded track a RUN_TRACK_TYPE, which is checked below.
        tap(findText(menu.getDialog().getWindow().getDecorView(), mApp.getString(R.string.run_comment)));

        // Robolectric does not run services by itself, so the intent the app sent is taken from
        // the application's queue and used to build and start the service here.
        Intent serviceIntent = shadowOf(mApp).getNextStartedService();
        assertNotNull(serviceIntent);
        assertEquals(TrackerGPSService.class.getName(), serviceIntent.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs onStartCommand once, as for a first start.
        ServiceController<TrackerGPSService> service = Robolectric.buildService(TrackerGPSService.class, serviceIntent).create().startCommand(0, 1);
        // Registers this service's binder so that the running screen's bindService reaches this
        // same instance. It must come before that screen is built.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, TrackerGPSService.class), service.get().onBind(serviceIntent));

        Track track = service.get().getCurrentTrack();
        assertEquals(Track.TrackTypes.RUN_TRACK_TYPE, track.getTrackType());
        // Steps 0, 1 and 2 place the fixes 0, 10 and 20 minutes apart on the elapsed-realtime
        // clock. Each fix is 0.001 degree of latitude north of the last, about 0.1112 km.
        fix(50.0, 30.0, 0);
        fix(50.001, 30.0, 1);
        fix(50.002, 30.0, 2);

        Track stored = TrackDbHelper.get(mApp).getTrack(track.getUUID());
        assertEquals(3, stored.getTrackData().size());
        assertEquals(50.002, stored.getTrackData().get(2).getLatitude(), 1e-9);
        // Two legs of about 0.1112 km each add up to about 0.2224 km; the 0.002 km tolerance
        // absorbs the exact distance formula.
        assertEquals("km", 0.2224, stored.getDistance(), 0.002);
        assertNotNull(stored.getStartTime());
        // While the service is still recording, the track has a start time but no end time.
        assertNull(stored.getEndTime());

        // The running screen opened with the start binds to the service; its stop control ends the track.
        Intent running = shadowOf(start).getNextStartedActivity();
        assertEquals(TrackRunningPagerActivity.class.getName(), running.getComponent().getClassName());
        // setup runs the running screen's lifecycle up to resumed, and idling the main looper lets
        // its binding to the service connect before the stop control is tapped.
        Activity runningScreen = Robolectric.buildActivity(TrackRunningPagerActivity.class, running).setup().get();
        ShadowLooper.idleMainLooper();
        tap(runningScreen.findViewById(R.id.running_stats_stop_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(runningScreen.isFinishing());
        // This fix is sent after the stop. The stored fix count must stay at three, which shows
        // the service no longer takes fixes.
        fix(50.003, 30.0, 3);

        stored = TrackDbHelper.get(mApp).getTrack(track.getUUID());
        assertNotNull(stored.getEndTime());
        assertEquals("no fix after the stop", 3, stored.getTrackData().size());
        // The end time must be at or after the start time; equal times pass.
        assertTrue(!stored.getEndTime().before(stored.getStartTime()));

        // The start screen's "my tracks" control lists it.
        tap(start.findViewById(R.id.my_tracks_frame));
        Intent list = shadowOf(start).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), list.getComponent().getClassName());
        Activity listScreen = Robolectric.buildActivity(TrackListActivity.class, list).setup().get();
        RecyclerView recycler = listScreen.findViewById(R.id.recycler_view);
        // The list loads asynchronously. The loop polls every 25 ms for at most 200 rounds, about
        // 5 seconds, until the adapter exists and has a row; the assertion after it fails if that
        // never happens.
        for (int i = 0; i < 200 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    @Test
    public void withLocationOffTheStartScreenAsksForItAndStartRecordsNothing() throws Exception {
        // Permissions are granted, but both the GPS and the network provider are off, so neither
        // can supply a location.
        grantPermissions();
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FragmentActivity start = (FragmentActivity) StartTest.launch().get();
        StartTest.startedActivities(start);

        // With location off, the start screen shows this prompt at launch, before any tap, so it
        // is the latest dialog.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(mApp.getString(R.string.location_services_off_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button sends the user to the system location settings screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(start).getNextStartedActivity().getAction());

        // Back from the settings with location still off: the start control starts nothing.
        tap(start.findViewById(R.id.track_start_frame));
        // After returning from settings, a tap on start must open no menu, start no service and
        // store no track; all three are checked.
        assertNull("no track type menu", start.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG));
        assertNull("no service started", shadowOf(mApp).getNextStartedService());
        assertTrue(TrackDbHelper.get(mApp).getAllTracks().isEmpty());
    }

    @Test
    public void withoutLocationPermissionStartExplainsAsksAndRecordsNothing() throws Exception {
        // Only the GPS provider is enabled and no permission is granted, so the start control
        // meets the missing permission rather than disabled location.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FragmentActivity start = (FragmentActivity) StartTest.launch().get();
        StartTest.startedActivities(start);

        tap(start.findViewById(R.id.track_start_frame));
        // The tap first shows an explanation dialog whose message is the
        // google_shit_policy_message string.
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.google_shit_policy_message),
                ((TextView) explain.findViewById(android.R.id.message)).getText().toString());
        // The system permission request is made only after the positive button, and the recorded
        // request must include fine location.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Arrays.asList(shadowOf(start).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Asking for the permission does not by itself start recording: there is no menu, no
        // service and no stored track.
        assertNull("no track type menu", start.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG));
        assertNull("no service started", shadowOf(mApp).getNextStartedService());
        assertTrue(TrackDbHelper.get(mApp).getAllTracks().isEmpty());
    }

    /** A GPS fix; fixes of later steps come 10 minutes apart, past the track type's fix interval. */
    private void fix(double latitude, double longitude, int step) {
        // Each fix is a GPS-provider Location stamped with the current wall-clock time, so the
        // steps differ only on the elapsed-realtime clock.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // For example, step 2 adds 20 minutes, which is 1,200,000,000,000 ns, to the current
        // elapsed realtime.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + TimeUnit.MINUTES.toNanos(step * 10L));
        shadowOf(mLocationManager).simulateLocation(location);
        // Idling delivers the simulated fix to the service's listener before the caller reads the
        // database.
        ShadowLooper.idleMainLooper();
    }
}
