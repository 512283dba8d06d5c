package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.findList;
import static valnovex.phototracker.Screens.findText;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;

/**
 * The map menus of the OSM map on the start screen and the start screen's tutorial
 * tooltips, driven through the start screen as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    private static final String[] START_SCREEN_TUTORIAL = {"tutorial_main_menu", "tutorial_start_record",
            "tutorial_my_records", "tutorial_sync", "tutorial_feed", "tutorial_notifications", "tutorial_messages"};

    /**
     * Starts the launcher for a logged-out user on the OSM map with no route, the login prompt
     * declined or not, and the tutorial on (all start-screen tooltips unseen) or off. The app keeps
     * its Settings and CurrentUser singletons between tests, so the state is set here.
     */
    private static Activity startScreen(boolean loginDeclined, boolean tutorial) throws Exception {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        CurrentUser.get(RuntimeEnvironment.getApplication()).logOffUser();
        settings.setDontAskLoginAgain(loginDeclined);
        settings.setTutorial(tutorial);
        for (String key : START_SCREEN_TUTORIAL) settings.setTutorialShow(key, true);
        settings.setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
        settings.setOpenStreetMapLayer(Settings.OpenStreetMapLayers.DEFAULT);
        settings.setCurrentRoute(null);
        Activity activity = StartTest.launch().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Leaves the settings changed here as a new install has them, for tests that do not set them. */
    @After
    public void restoreSettings() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        settings.setDontAskLoginAgain(false);
        settings.setTutorial(true);
        settings.setOpenStreetMapLayer(Settings.OpenStreetMapLayers.DEFAULT);
        settings.setCurrentRoute(null);
    }

    private static MapOpenStreetSupportFragment osmMap(Activity activity) {
        return (MapOpenStreetSupportFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.map_container);
    }

    @Test
    public void longPressOnMapOffersRoutePointsAndChosenItemStartsRouteThere() throws Exception {
        Activity activity = startScreen(true, false);
        MapOpenStreetSupportFragment map = osmMap(activity);
        MapView mapView = map.getView().findViewById(R.id.open_street_map);
        assertTrue(mapView.getWidth() > 0);
        int x = mapView.getWidth() / 3, y = mapView.getHeight() / 3;
        IGeoPoint pressed = mapView.getProjection().fromPixels(x, y);

        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();

        PopupWindow popup = latestPopup();
        assertNotNull("long press shows the route menu", popup);
        assertTrue(popup.isShowing());
        ListView list = findList(popup.getContentView());
        List<Integer> ids = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((MenuItem) adapter.getItem(i)).getItemId());
        // "Add stop" is offered only once the route has roads
        assertEquals(List.of(R.id.menu_add_poi, R.id.menu_from_item, R.id.menu_to_item), ids);

        int from = ids.indexOf(R.id.menu_from_item);
        list.performItemClick(null, from, adapter.getItemId(from));
        ShadowLooper.idleMainLooper();

        assertFalse(popup.isShowing());
        assertNotNull("the chosen point starts the route", map.getRoute().getRouteFromPoint());
        assertEquals(pressed.getLatitude(), map.getRoute().getRouteFromPoint().getLatitude(), 1e-3);
        assertEquals(pressed.getLongitude(), map.getRoute().getRouteFromPoint().getLongitude(), 1e-3);
    }

    @Test
    public void layersMenuCallsBackWithChosenLayer() throws Exception {
        Activity activity = startScreen(true, false);
        MapOpenStreetSupportFragment map = osmMap(activity);
        map.getView().findViewById(R.id.map_layers).performClick();
        ShadowLooper.idleMainLooper();

        ContextMenuDialogFragment menu = (ContextMenuDialogFragment) map.getParentFragmentManager()
                .findFragmentByTag(ContextMenuDialogFragment.TAG);
        assertNotNull("the layers button opens the context menu", menu);
        View topo = findText(menu.getDialog().getWindow().getDecorView(), activity.getString(R.string.layer_topo_comment));
        // a tap on the text lands on its row
        while (!topo.hasOnClickListeners()) topo = (View) topo.getParent();
        topo.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Settings.OpenStreetMapLayers.TOPO, Settings.get(activity).getOpenStreetMapLayer());
        assertFalse(menu.isAdded());
    }

    @Test
    public void tutorialTooltipShowsOnStartScreenAndGoesOnTouch() throws Exception {
        Activity activity = startScreen(true, true);
        PopupWindow first = latestPopup();
        assertNotNull("the first tutorial tooltip is shown", first);
        assertTrue(first.isShowing());
        View bubble = findText(first.getContentView(), activity.getString(R.string.tutorial_main_menu));
        assertNotNull(bubble);

        // a touch on the bubble closes it, marks it seen and shows the next one
        Rect rect = new Rect();
        ((View) bubble.getParent()).getHitRect(rect);
        touch(first, rect.centerX(), rect.centerY());
        assertFalse(first.isShowing());
        assertFalse(Settings.get(activity).isTutorialShow("tutorial_main_menu"));
        PopupWindow second = latestPopup();
        assertTrue(second != first && second.isShowing());
        assertNotNull(findText(second.getContentView(), activity.getString(R.string.tutorial_start_record)));

        // a touch beside it closes it too, but the tutorial stops there
        touch(second, 0, 0);
        assertFalse(second.isShowing());
        assertFalse(Settings.get(activity).isTutorialShow("tutorial_start_record"));
        assertEquals(second, latestPopup());
        assertTrue(Settings.get(activity).isTutorialShow("tutorial_my_records"));
    }

    @Test
    public void tutorialWaitsForLoginPromptAndFollowsTutorialSetting() throws Exception {
        // a logged-out user who has not declined the login prompt is sent to log in first
        Activity activity = startScreen(false, true);
        assertTrue(StartTest.startedActivities(activity).contains(LoginActivity.class.getName()));
        assertNull("no tooltip over the login prompt", latestPopup());

        // with the prompt declined, the tutorial switch in the settings decides
        activity = startScreen(true, false);
        assertFalse(StartTest.startedActivities(activity).contains(LoginActivity.class.getName()));
        assertNull("no tooltip with the tutorial off", latestPopup());
    }

    private static void touch(PopupWindow popup, int x, int y) {
        long now = SystemClock.uptimeMillis();
        popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
