/*
 * Drives POI and online-location features through the app's screens, reaching the backend over
 * HTTP at StandIns.root(). Each test logs one or two fresh users in through LoginTest.logIn, which
 * leaves the last one current, and befriend links two of them when a friend's data is needed.
 * setUp and tearDown log off so no user carries over. A typical test launches a screen, lays it
 * out, idles the looper, clicks items and calls sync. It then checks the result in POIDbHelper, in
 * the backend's JSON from get, or on screen. get and post reach the backend directly to seed or
 * read data the app itself did not make.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.befriend;
import static valnovex.phototracker.Screens.sync;
import static valnovex.phototracker.Screens.layOut;
import static valnovex.phototracker.Screens.find;
import static valnovex.phototracker.Screens.findText;
import static valnovex.phototracker.Screens.longPress;
import static valnovex.phototracker.Screens.chooseFromPopup;
import static valnovex.phototracker.Screens.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.POIChangeDialogFragment;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.service.MyOnlineLocationService;
import valnovex.phototracker.utils.FileUtils;

/**
 * POIs: one added from the start map's long-press menu is listed in "my POIs", reaches the
 * backend stand-in with the sync, and its removal from the list's item menu marks it removed here
 * and, after the next sync, there; a friend's POI comes down with the sync into "friends' POIs",
 * where it cannot be removed. Online location: the start screen's online switch starts
 * MyOnlineLocationService, which uploads my position; a friend sees it through user_location/query
 * and on the start map's online users strip and map.
 */
@RunWith(RobolectricTestRunner.class)
public class POIsAndLocationsTest {

    /**
     * The Robolectric application, used by every test and helper here.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // CurrentUser outlives a test, so each test starts logged off.
        CurrentUser.get(mApp).logOffUser();
    }

    @After
    public void tearDown() {
        CurrentUser.get(mApp).logOffUser();
    }

    @Test
    public void poiAddedOnTheStartMapIsListedSyncedAndRemovedFromTheList() throws Exception {
        User me = LoginTest.logIn(mApp);
        FragmentActivity start = (FragmentActivity) StartTest.launch().get();
        // the window's own layout: the start screen's timer lays it out again at that size
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the map settles on its start position
        MapView mapView = find(start.findViewById(R.id.map_container), MapView.class);
        // A point halfway across and a third of the way down the map; the geo point under it is
        // taken before the press so the saved POI can be compared with it to 1e-6 degrees.
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 3f;
        IGeoPoint pressed = mapView.getProjection().fromPixels((int) x, (int) y);

        // long-press, "add place", type the description and save
        longPress(mapView, x, y);
        chooseFromPopup(R.id.menu_add_poi);
        // The POI editor opens as a dialog fragment with tag poi.
        DialogFragment change = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("poi");
        assertTrue(change instanceof POIChangeDialogFragment);
        // The description frame opens a text input dialog; its positive button puts the text back
        // into the editor, and ok_frame then saves the POI.
        change.requireView().findViewById(R.id.description_frame).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_text)).setText("Old oak by the pond");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        change.requireView().findViewById(R.id.ok_frame).performClick();
        ShadowLooper.idleMainLooper();

        List<POI> mine = POIDbHelper.get(mApp).getMyPOIs();
        // The new POI is the only one of mine, as the user is fresh.
        assertEquals(1, mine.size());
        POI poi = mine.get(0);
        assertEquals("Old oak by the pond", poi.getDescription());
        assertEquals(me.getUUID(), poi.getUserUUID());
        assertEquals(pressed.getLatitude(), poi.getLatitude(), 1e-6);
        assertEquals(pressed.getLongitude(), poi.getLongitude(), 1e-6);

        // the sync puts it on the backend
        sync(start);
        // After the sync, no POI is left waiting for upload.
        assertTrue("marked synced", POIDbHelper.get(mApp).getNotSyncPOIs().isEmpty());
        JsonObject stored = backendPOI(me, poi.getUUID());
        assertNotNull("pois/query lists it", stored);
        assertEquals("Old oak by the pond", stored.get("mDescription").getAsString());
        // mActive is 1 while the POI is live; the removal below is expected to turn it to 0.
        assertEquals(1, stored.get("mActive").getAsInt());

        // "my POIs" from the drawer lists it; its item menu removes it
        Activity list = openPOIListFromDrawer(start, R.string.menu_poi_list);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        // openPOIListFromDrawer laid the list out, so the first row exists.
        View row = rows.getChildAt(0);
        assertEquals("Old oak by the pond", ((TextView) row.findViewById(R.id.description_text_view)).getText().toString());
        row.findViewById(R.id.menu_button).performClick();
        ShadowLooper.idleMainLooper();
        // After remove is chosen from the popup, the confirmation dialog's positive button carries
        // out the removal.
        chooseFromPopup(R.id.menu_remove_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals("0", ((TextView) list.findViewById(R.id.count_text_view)).getText().toString());
        assertTrue(POIDbHelper.get(mApp).getMyPOIs().isEmpty());
        // Removal keeps the row in the database with active 0, which getMyPOIs leaves out, so the
        // next sync has the change to send.
        POI removed = POIDbHelper.get(mApp).getPOIById(poi.getUUID());
        assertEquals(Integer.valueOf(0), removed.getActive());

        // the next sync tells the backend
        sync(start);
        assertEquals(0, backendPOI(me, poi.getUUID()).get("mActive").getAsInt());
    }

    @Test
    public void myOnlinePositionReachesAFriendAndShowsOnTheFriendsStartMap() throws Exception {
        // GPS is on, location permissions are granted and a last position is set, so the online
        // service has a fix to report.
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9386);
        here.setLongitude(30.3141);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);

        // friend logs in first so that me, logged in second, is the current user on the start
        // screen.
        User friend = LoginTest.logIn(mApp);
        User me = LoginTest.logIn(mApp);
        befriend(friend, me);

        // my start screen: the online switch, confirmed, starts the service
        FragmentActivity start = (FragmentActivity) StartTest.launch().get();
        StartTest.startedActivities(start);
        // The online switch asks for confirmation first; its positive button turns online on.
        start.findViewById(R.id.online_my_frame_view).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = null;
        // Drains every started service intent, keeping the last MyOnlineLocationService one;
        // Robolectric records service starts but does not run them.
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; )
            if (MyOnlineLocationService.class.getName().equals(next.getComponent().getClassName()))
                started = next;
        assertNotNull("the online location service is started", started);
        // Create plus one start command (flags 0, start id 1) runs the service as the system would
        // after startService.
        ServiceController<MyOnlineLocationService> service =
                Robolectric.buildService(MyOnlineLocationService.class, started).create().startCommand(0, 1);

        // the friend's user_location/query lists my position
        JsonObject[] seen = new JsonObject[1];
        // seen[0] is assigned inside the lambda so the matching row is kept once the wait ends.
        waitFor("my position reaches the backend", () -> (seen[0] = locationSeenBy(friend, me.getUUID())) != null, 400);
        assertEquals(59.9386, seen[0].get("mLatitude").getAsDouble(), 1e-6);
        assertEquals(30.3141, seen[0].get("mLongitude").getAsDouble(), 1e-6);

        // the friend's start screen, on a device elsewhere, shows me in its online strip and on its map
        Location elsewhere = new Location(LocationManager.GPS_PROVIDER);
        // The device's position moves away from mine before the app acts as the friend, so the
        // friend's own position differs from the one the marker check looks for.
        elsewhere.setLatitude(55.7558);
        elsewhere.setLongitude(37.6173);
        elsewhere.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(elsewhere);
        // The same app now acts as the friend.
        CurrentUser.get(mApp).saveCurrentUser(friend);
        Activity friendsStart = StartTest.launch().get();
        ViewGroup strip = friendsStart.findViewById(R.id.online_users_frame_view);
        waitFor("I am in the friend's online strip", () -> strip.getChildCount() > 0, 400);
        assertEquals(1, strip.getChildCount());
        // Each strip child carries its UserLocation as the view tag.
        assertEquals(me.getUUID(), ((UserLocation) strip.getChildAt(0).getTag()).getUserUUID());
        assertEquals(me.getNameCoalesce(),
                ((TextView) strip.getChildAt(0).findViewById(R.id.online_user_text_vew)).getText().toString());
        MapView friendsMap = find(friendsStart.findViewById(R.id.map_container), MapView.class);
        assertTrue("a marker at my position", hasMarkerAt(friendsMap, 59.9386, 30.3141));

        // Stopping and destroying the service keeps it from outliving the test.
        service.get().stopService();
        service.destroy();
    }

    /**
     * A friend's public POI comes down with the sync into "friends' POIs"; its item menu offers
     * sharing but not removing, changing or uploading someone else's POI.
     */
    @Test
    public void friendsPOIComesWithTheSyncAndCannotBeRemovedFromFriendsList() throws Exception {
        User friend = LoginTest.logIn(mApp);
        User me = LoginTest.logIn(mApp);
        befriend(friend, me);
        // The friend's POI is saved straight to the backend with the friend's token, so it exists
        // only there.
        POI theirs = activePOI(friend, "Friend's bench");
        post("/backend/pois/save?access_token=" + friend.getAccessToken(), AppGson.get().getGson().toJson(theirs));

        FragmentActivity start = (FragmentActivity) StartTest.launch().get();
        layOut(start);
        sync(start);
        // The sync brings it down, but not under my POIs, as its owner is the friend.
        assertTrue("not among mine", POIDbHelper.get(mApp).getMyPOIs().isEmpty());

        Activity list = openPOIListFromDrawer(start, R.string.menu_friend_pois);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        assertEquals("Friend's bench", ((TextView) row.findViewById(R.id.description_text_view)).getText().toString());
        row.findViewById(R.id.menu_button).performClick();
        ShadowLooper.idleMainLooper();
        // Of these actions, friends' POIs offer only sharing.
        List<Integer> items = popupItemIds();
        assertTrue(items.contains(R.id.menu_share_poi));
        assertFalse(items.contains(R.id.menu_remove_item));
        assertFalse(items.contains(R.id.menu_mark_to_upload_item));
        assertFalse(items.contains(R.id.menu_photo_item));
    }

    /** A pull on My POIs brings down a POI of mine that only the backend holds. */
    @Test
    public void pullOnMyPOIsDownloadsMyPOIThatOnlyTheBackendHolds() throws Exception {
        User me = LoginTest.logIn(mApp);
        // Saved only on the backend, as if from another phone.
        POI mine = activePOI(me, "Saved on another phone");
        post("/backend/pois/save?access_token=" + me.getAccessToken(), AppGson.get().getGson().toJson(mine));

        Activity list = Robolectric.buildActivity(POIListActivity.class,
                POIListActivity.newIntent(POIListFragment.Modes.MY_POIS, mApp)).setup().get();
        ShadowLooper.idleMainLooper();
        // Instead of a pull gesture, the refresh listener is read by reflection from
        // SwipeRefreshLayout's private mListener field and called directly; this depends on that
        // field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        // The refresh downloads the POI asynchronously; waitFor polls until it is stored.
        waitFor("my POI is downloaded", () -> POIDbHelper.get(mApp).getMyPOIs().size() == 1);
    }

    /** A caption given in the pager opened from a POI's photo thumbnail is saved on that POI. */
    @Test
    public void captionOfAPOIPhotoOpenedFromItsThumbnailIsSavedOnThatPOI() throws Exception {
        User me = LoginTest.logIn(mApp);
        String name = "poi-" + UUID.randomUUID() + ".jpg";
        // The photo is written where FileUtils places photo files, creating the folder first, with
        // JPEG bytes from Screens.jpeg.
        File file = FileUtils.getPhotoFile(name, mApp);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Screens.jpeg());
        POI poi = activePOI(me, "Spring");
        // List.of is unmodifiable, so it is copied into an ArrayList before being set on the POI.
        poi.setPhotoFiles(new ArrayList<>(List.of(new TrackPhoto(name, new TrackLocation(11.5, 48.1)))));
        // Inserted locally only; no sync is involved.
        POIDbHelper.get(mApp).insert(poi);

        Activity list = Robolectric.buildActivity(POIListActivity.class,
                POIListActivity.newIntent(POIListFragment.Modes.MY_POIS, mApp)).setup().get();
        ShadowLooper.idleMainLooper();
        layOut(list);
        // The first row's attachments frame holds one thumbnail for the POI's one photo.
        ViewGroup thumbnails = ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0)
                .findViewById(R.id.attachments_frame_view);
        thumbnails.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        // The list opens the pager from a thumbnail with request code 104.
        assertEquals(104, opened.requestCode);
        // Robolectric records the start but does not run it, so the pager is built from the
        // started intent.
        Activity pager = Robolectric.buildActivity(TrackImagesPagerActivity.class, opened.intent).setup().get();
        pager.findViewById(R.id.track_images_pager_caption_button).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.input_text)).setText("Cold water");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The pager's result is handed back to the list, whose result handling writes the caption
        // into the POI.
        shadowOf(list).receiveResult(opened.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
        assertEquals("Cold water", POIDbHelper.get(mApp).getPOIById(poi.getUUID()).getPhotoFiles().get(0).getComment());
    }

    //region Steps

    /** Opens the drawer item with the given name and starts the POI list it asks for. */
    private Activity openPOIListFromDrawer(Activity start, int name) {
        StartTest.startedActivities(start);
        View item = findText(start.getWindow().getDecorView(), start.getString(name));
        // Climbs from the label to the view that is a direct child of the drawer's RecyclerView,
        // which is the clickable row.
        while (!(item.getParent() instanceof RecyclerView))
            item = (View) item.getParent();
        item.performClick();
        ShadowLooper.idleMainLooper();
        // The drawer item starts POIListActivity for a result; the recorded intent is then built
        // into a running activity.
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(POIListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(POIListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Laid out so rows exist for getChildAt.
        layOut(list);
        return list;
    }

    //endregion

    //region Helpers

    /** An active POI of the user at 48.1, 11.5 with the description. */
    private static POI activePOI(User owner, String description) {
        POI poi = new POI();
        poi.setUserUUID(owner.getUUID());
        poi.setDescription(description);
        poi.setActive(1);
        // Fixed coordinates 48.1, 11.5; the caption test's photo sits at the same spot.
        poi.setLatitude(48.1);
        poi.setLongitude(11.5);
        poi.setTimeZone("UTC");
        return poi;
    }

    /** The POI as the backend's pois/query returns it to its owner, or null. */
    private static JsonObject backendPOI(User owner, UUID poiUUID) throws Exception {
        // Filtered by poi_uuid; no row or more than one gives null.
        JsonArray rows = JsonParser.parseString(get("/backend/pois/query?access_token=" + owner.getAccessToken()
                + "&poi_uuid=" + poiUUID)).getAsJsonArray();
        return rows.size() == 1 ? rows.get(0).getAsJsonObject() : null;
    }

    /** The location of the given user that user_location/query returns to the viewer, or null. */
    private static JsonObject locationSeenBy(User viewer, UUID userUUID) {
        // get throws checked exceptions; wrapping them in AssertionError lets this be called
        // inside a waitFor lambda.
        try {
            for (JsonElement row : JsonParser.parseString(get("/backend/user_location/query?access_token="
                    + viewer.getAccessToken())).getAsJsonArray()) {
                // Rows are matched on mUserUUID as a string.
                if (userUUID.toString().equals(row.getAsJsonObject().get("mUserUUID").getAsString()))
                    return row.getAsJsonObject();
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the whole reply to a GET at StandIns.root() plus the path as UTF-8.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL(StandIns.root() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * POSTs a JSON body and fails the test unless the reply has ErrorCode 0.
     */
    private static void post(String path, String body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(StandIns.root() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request and waits for the reply.
        try (InputStream in = connection.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reply, reply.contains("\"ErrorCode\":0"));
        }
    }

    /** The ids of the visible items of the popup menu shown last. */
    private List<Integer> popupItemIds() {
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue("a popup menu is shown", popup != null && popup.isShowing());
        ListAdapter adapter = find(popup.getContentView(), ListView.class).getAdapter();
        List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only MenuItemImpl entries count; any other adapter item is skipped.
            if (adapter.getItem(i) instanceof MenuItemImpl)
                ids.add(((MenuItemImpl) adapter.getItem(i)).getItemId());
        }
        return ids;
    }

    private static boolean hasMarkerAt(MapView mapView, double latitude, double longitude) {
        // True when a Marker sits within 1e-6 degrees of both coordinates; other overlays are
        // ignored.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker
                    && Math.abs(((Marker) overlay).getPosition().getLatitude() - latitude) < 1e-6
                    && Math.abs(((Marker) overlay).getPosition().getLongitude() - longitude) < 1e-6)
                return true;
        }
        return false;
    }

    //endregion
}
