/*
 * Drives the RunKeeper export end to end under Robolectric. The three export tests set a RunKeeper
 * token in Settings: one the export accepts, one it refuses, or null. Each then saves a
 * three-point track to the database, opens it in the track list and picks RunKeeper from the row's
 * popup menu. The test then checks the toast, dialog or JSON activity that results. The helpers
 * run in a fixed order: saveTrack stores the track that chooseRunKeeperInTrackMenu finds at row 0,
 * confirmExport answers the dialog that the menu choice shows, and waitForToast pumps the main
 * looper until a result toast appears. The fourth test opens Settings instead and clicks the
 * RunKeeper preference.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import stubs.exports.ExportsStandIn;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.export.utilities.OAuth2Activity;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;

/**
 * RunKeeper: a recorded track exported from the track list's menu reaches RunKeeper with
 * its distance and path, a token RunKeeper refuses or a missing token is told to the user, and
 * the sign-in is reached from Settings. (The donation messages are pro-only: the free build
 * offers the get-pro screen there, so nothing of theirs is tested here.)
 */
@RunWith(RobolectricTestRunner.class)
public class ExportsTest {

    @Test
    public void trackMenuExportSendsDistanceAndPathToRunKeeper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A token from ExportsStandIn.newToken is the case in which the export succeeds; it is
        // stored in Settings before the track list opens.
        Settings.get(app).setRunkeeperAccessToken(ExportsStandIn.newToken());
        // Activities from earlier tests stay in the list, so the count is taken first and the new
        // upload is expected at index sent.
        int sent = ExportsStandIn.getActivities().size();
        // The track starts an hour ago and, by saveTrack, ends ten minutes later, so it is a
        // finished track in the past.
        long start = System.currentTimeMillis() - 3600_000L;

        chooseRunKeeperInTrackMenu(saveTrack(start));
        confirmExport();

        // The upload completes asynchronously: poll for up to 200 rounds of 25 ms (about 5 s),
        // idling the main looper each round so posted callbacks run, until a new activity appears.
        for (int i = 0; i < 200 && ExportsStandIn.getActivities().size() == sent; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The toast can come after the upload is recorded, so it is waited for separately.
        waitForToast();
        assertEquals(app.getString(R.string.runkeeper_export_done), ShadowToast.getTextOfLatestToast());
        JsonObject activity = ExportsStandIn.getActivities().get(sent);
        // Each hop moves 0.01° in latitude and in longitude near 55.75° N, about 1113 m north and
        // 628 m east, so about 1278 m; two hops give about 2556 m, within the 1 m tolerance.
        assertEquals("the points span about 2.56 km, sent in metres", 2556.5, activity.get("total_distance").getAsDouble(), 1.0);
        // Duration is end minus start, 600 000 ms, sent as 600 seconds.
        assertEquals(600.0, activity.get("duration").getAsDouble(), 0.001);
        JsonArray path = activity.getAsJsonArray("path");
        // One path entry for each of the three saved points.
        assertEquals(3, path.size());
        JsonObject middle = path.get(1).getAsJsonObject();
        assertEquals(55.751, middle.get("latitude").getAsDouble(), 1e-9);
        assertEquals(37.611, middle.get("longitude").getAsDouble(), 1e-9);
        assertEquals(151.0, middle.get("altitude").getAsDouble(), 1e-9);
        // Path timestamps are seconds from the track's start: the middle point is 300 000 ms in,
        // so 300.
        assertEquals(300.0, middle.get("timestamp").getAsDouble(), 0.001);
        assertEquals("start", path.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("end", path.get(2).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void tokenRunKeeperRefusesIsToldAsFailedExport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A token with this prefix is the case the export must report as failed.
        Settings.get(app).setRunkeeperAccessToken("revoked-" + UUID.randomUUID());
        int sent = ExportsStandIn.getActivities().size();

        chooseRunKeeperInTrackMenu(saveTrack(System.currentTimeMillis() - 3600_000L));
        confirmExport();

        waitForToast();
        assertEquals(app.getString(R.string.runkeeper_export_failed), ShadowToast.getTextOfLatestToast());
        // A refused upload adds nothing to the list.
        assertEquals(sent, ExportsStandIn.getActivities().size());
    }

    @Test
    public void withoutTokenTheAppSaysRunKeeperIsNotSetUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no token, the menu choice shows the not-set-up dialog instead of the export
        // confirmation, so confirmExport is not called.
        Settings.get(app).setRunkeeperAccessToken(null);
        int sent = ExportsStandIn.getActivities().size();

        chooseRunKeeperInTrackMenu(saveTrack(System.currentTimeMillis() - 3600_000L));

        // ShadowAlertDialog returns the platform AlertDialog type, unlike the appcompat
        // AlertDialog that confirmExport checks for.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog tells that RunKeeper isn't set up", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.runkeeper_not_setup_title), shadowOf(dialog).getTitle().toString());
        assertEquals(sent, ExportsStandIn.getActivities().size());
    }

    @Test
    public void runKeeperPreferenceInSettingsStartsTheSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.newIntent(app))
                .setup().get();
        // Lets pending fragment transactions and list binding run before the fragment is looked
        // up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .getFragments().get(0);
        RecyclerView list = fragment.getListView();
        // The adapter gives a negative position when no preference with key runkeeper_auth is
        // shown.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition("runkeeper_auth");
        assertTrue("Settings offer the RunKeeper sign-in", position >= 0);

        // Scrolling and laying out binds a view holder at that position;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(position);
        Screens.layOut(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();

        // The click starts OAuth2Activity from the Settings screen.
        assertTrue(StartTest.startedActivities(settings).contains(OAuth2Activity.class.getName()));
    }

    /** A finished walk of 10 minutes, three points with times and altitudes, its distance computed from them. */
    private static Track saveTrack(long start) {
        Track track = new Track(UUID.randomUUID());
        track.setStartTime(new Date(start));
        track.setEndTime(new Date(start + 600_000L));
        List<TrackLocation> points = new ArrayList<>();
        // The assertions on the exported middle point read TrackLocation's first argument as
        // longitude and the second as latitude; the points are 0, 5 and 10 minutes from start.
        points.add(new TrackLocation(37.601, 55.741, 150.0, new Date(start)));
        points.add(new TrackLocation(37.611, 55.751, 151.0, new Date(start + 300_000L)));
        points.add(new TrackLocation(37.621, 55.761, 152.5, new Date(start + 600_000L)));
        track.setTrackData(points);
        // The track's distance comes from these points, which is the distance the export test
        // expects.
        track.recalculateTotals();
        // Inserted into the database so the track list can show it.
        TrackDbHelper.get(RuntimeEnvironment.getApplication()).insert(track);
        return track;
    }

    /** Opens the own track list at the track, opens the row's menu and chooses RunKeeper. */
    private static void chooseRunKeeperInTrackMenu(Track track) {
        Application app = RuntimeEnvironment.getApplication();
        // MY_TRACKS mode with the track's UUID; the saved track is expected at adapter position 0.
        Activity activity = Robolectric.buildActivity(TrackListActivity.class,
                TrackListActivity.newIntent(TrackListFragment.Modes.MY_TRACKS, track.getUUID(), app)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // RecyclerView binds no rows until it is measured and laid out.
        Screens.layOut(rows);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        assertNotNull("the saved track is listed", row);
        row.itemView.findViewById(R.id.list_item_menu_button).performClick();
        ShadowLooper.idleMainLooper();

        // The row's menu opens as a popup window, found as the latest one the application showed.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull("the track menu opens", popup);
        ListView items = Screens.findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The popup's adapter yields MenuItemImpl entries, matched by id rather than by title.
            MenuItemImpl item = (MenuItemImpl) items.getAdapter().getItem(i);
            if (item.getItemId() == R.id.menu_runkeeper_item) {
                // Clicking the list row by position triggers the menu item as a tap would.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no entry has the RunKeeper id.
        throw new AssertionError("the track menu offers RunKeeper");
    }

    private static void confirmExport() {
        // Only the appcompat AlertDialog has getButton, and the isShowing check rules out an old
        // dialog that is no longer on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the export is confirmed first", dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the toast that tells the export's result. */
    private static void waitForToast() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Stops at either result toast or after 200 rounds of 25 ms; it does not fail on timeout,
        // so callers check the latest toast themselves.
        for (int i = 0; i < 200 && !ShadowToast.showedToast(app.getString(R.string.runkeeper_export_done))
                && !ShadowToast.showedToast(app.getString(R.string.runkeeper_export_failed)); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
