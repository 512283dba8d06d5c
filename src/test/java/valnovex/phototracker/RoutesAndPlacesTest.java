/*
 * Exercises routing and place search through the real screens, checks stop ordering on the Route
 * model alone, and checks that translating a comment in the free build leads to the get-pro
 * screen. The route test reads the chosen points back from the map fragment and requests the same
 * route itself over HTTP from StandIns.root(). It then decodes that route's encoded polyline and
 * compares it point by point with the longest polyline drawn on the map. The screen tests lay
 * activities out before touching views, because positions, isShown and RecyclerView children need
 * a measured layout. Where results arrive off the main thread, they poll the main looper with
 * short sleeps.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.layOut;
import static valnovex.phototracker.Screens.find;
import static valnovex.phototracker.Screens.findText;
import static valnovex.phototracker.Screens.longPress;
import static valnovex.phototracker.Screens.chooseFromPopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.GetProVersionActivity;
import valnovex.phototracker.activity.SearchMapPlacesListActivity;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapRouteSupport;
import valnovex.phototracker.fragment.SearchMapPlacesListFragment;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.TrackUtils;

/**
 * Routes on the start map (OSRM stand-in) and place search (Nominatim stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesAndPlacesTest {

    /**
     * Long-press on the start map, "Route from here", long-press elsewhere, "Route to here": the map
     * draws the road the routing stand-in computed (walking, the default route type) and the route
     * panel shows its length and duration.
     */
    @Test
    public void routeFromAndToOnStartMapDrawsStandInRoadAndShowsItsLength() throws Exception {
        Activity activity = StartTest.launch().get();
        // The map fragment sits in R.id.map_container; it is cast to MapRouteSupport below to read
        // the chosen points.
        Fragment map = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map_container);
        // Laying out gives the MapView a real width and height; without it, every long-press
        // position below would be zero.
        layOut(activity);
        MapView mapView = find(map.getView(), MapView.class);
        assertNotNull(mapView);

        // The presses fall at one third of the width and height, then at two thirds of the width
        // and half the height, so the start and end of the route differ. Each press opens a popup
        // whose chosen entry sets that end of the route.
        longPress(mapView, mapView.getWidth() / 3f, mapView.getHeight() / 3f);
        chooseFromPopup(R.id.menu_from_item);
        longPress(mapView, mapView.getWidth() * 2 / 3f, mapView.getHeight() / 2f);
        chooseFromPopup(R.id.menu_to_item);

        TextView distance = activity.findViewById(R.id.route_distance_text_view);
        View panel = activity.findViewById(R.id.map_route_layout_id);
        // Waits 25 ms per round for at most 400 rounds, about 10 seconds, until the route panel is
        // visible and a polyline with more than two points is on the map. Only the panel is
        // asserted right after; a missing road surfaces as a null from longest below.
        for (int i = 0; i < 400 && !(panel.getVisibility() == View.VISIBLE && longest(mapView) != null); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The points are read back from the route, not computed from pixels, so the request below
        // uses the coordinates the app holds.
        GeoPoint from = ((MapRouteSupport) map).getRoute().getRouteFromPoint();
        GeoPoint to = ((MapRouteSupport) map).getRoute().getRouteToPoint();
        // The route path puts longitude before latitude with six decimals, and Locale.US keeps the
        // decimal separator a dot. alternatives=true asks for the second road that the switcher
        // shows.
        JsonArray routes = JsonParser.parseString(get(String.format(Locale.US, "%s/osrm/route/v1/foot/%.6f,%.6f;%.6f,%.6f?alternatives=true",
                StandIns.root(), from.getLongitude(), from.getLatitude(), to.getLongitude(), to.getLatitude())))
                .getAsJsonObject().getAsJsonArray("routes");
        // The first route in the answer is the one compared with the drawn road.
        JsonObject route = routes.get(0).getAsJsonObject();

        List<GeoPoint> expected = decodePolyline(route.get("geometry").getAsString());
        List<GeoPoint> drawn = longest(mapView).getActualPoints();
        // The point counts must match, and each point must agree within 1e-6 degree, finer than
        // the polyline's 1e-5 precision.
        assertEquals(expected.size(), drawn.size());
        assertTrue(expected.size() > 2);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getLatitude(), drawn.get(i).getLatitude(), 1e-6);
            assertEquals(expected.get(i).getLongitude(), drawn.get(i).getLongitude(), 1e-6);
        }
        // The server reports metres and the formatter takes kilometres, so for example 2350 m is
        // passed as 2.35.
        assertEquals(TrackUtils.getDistanceFormatted(route.get("distance").getAsDouble() / 1000.0, activity),
                distance.getText().toString());
        // The duration is rounded to whole seconds before formatting, so for example 612.4 s
        // becomes 612.
        assertEquals(DateUtils.getShortDurationSecondsFormatted(Math.round(route.get("duration").getAsDouble())),
                ((TextView) activity.findViewById(R.id.route_duration_text_view)).getText().toString());

        // the second road that the stand-in computed: the switcher moves to it
        assertEquals(2, routes.size());
        View switcher = activity.findViewById(R.id.route_roads_frame_view);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        assertEquals("2", ((TextView) activity.findViewById(R.id.route_count_text_view)).getText().toString());
        // One click on the switcher moves from road 1 to road 2; both the current index text and
        // the distance text follow.
        switcher.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2", ((TextView) activity.findViewById(R.id.route_current_text_view)).getText().toString());
        double second = routes.get(1).getAsJsonObject().get("distance").getAsDouble();
        assertTrue("the other road is longer", second > route.get("distance").getAsDouble());
        assertEquals(TrackUtils.getDistanceFormatted(second / 1000.0, activity), distance.getText().toString());
    }


    /** A stop nearer the finish than every other stop goes after the last one, so the road does not turn back. */
    @Test
    public void stopNearTheFinishIsAddedAfterTheLastStop() {
        Route route = new Route();
        route.setRouteFromPoint(new GeoPoint(48.10, 11.50));
        route.setRouteToPoint(new GeoPoint(48.10, 11.60));
        route.addStopPointAtMostSuitablePlace(new GeoPoint(48.10, 11.55));
        // Both stops lie on the line from 11.50 to 11.60 east. The second stop at 11.59 is 0.01
        // from the finish, against 0.05 for the first, so it must come after the first stop, not
        // before it.
        route.addStopPointAtMostSuitablePlace(new GeoPoint(48.10, 11.59));
        assertEquals(List.of(new GeoPoint(48.10, 11.55), new GeoPoint(48.10, 11.59)), route.getStopPoints());
    }

    /**
     * The start screen's drawer item "Search places" opens the place search; a search there lists
     * the stand-in's matching place, and its map button returns it (RESULT_OK with the position
     * extra), which the start screen marks and centres its map on.
     */
    @Test
    public void placeSearchListsMatchesAndShowOnMapReturnsThePlaceToTheStartScreen() throws Exception {
        Activity start = StartTest.launch().get();
        layOut(start);
        StartTest.startedActivities(start); // the login screen a new user is sent to
        // The drawer entry is found by its text. The loop climbs from that view to the ancestor
        // whose parent is the drawer's RecyclerView, the row that takes the click.
        View item = findText(start.getWindow().getDecorView(), start.getString(R.string.menu_search_map_places));
        assertNotNull(item);
        while (!(item.getParent() instanceof RecyclerView))
            item = (View) item.getParent();
        item.performClick();
        ShadowLooper.idleMainLooper();
        // The search screen is started for a result; the recorded intent is handed back below with
        // receiveResult.
        Intent searchIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(SearchMapPlacesListActivity.class.getName(), searchIntent.getComponent().getClassName());

        // The search screen is built here from the recorded intent, since Robolectric does not
        // launch it.
        Activity search = Robolectric.buildActivity(SearchMapPlacesListActivity.class, searchIntent).setup().get();
        // searchFor waits until the count reads 1, so the row exists when it is read.
        RecyclerView list = searchFor(search, "eiffel tower", 1);
        TextView count = search.findViewById(R.id.count_text_view);
        assertEquals("1", count.getText().toString());
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.description_text_view)).getText().toString()
                .startsWith("Eiffel Tower, Avenue Gustave Eiffel"));

        // The map button finishes the screen with RESULT_OK and the place as a serializable
        // TrackLocation extra.
        row.findViewById(R.id.map_button).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        TrackLocation place = (TrackLocation) result.getSerializableExtra(SearchMapPlacesListFragment.EXTRA_POS_TRACK_LOCATION);
        assertEquals(48.8582599, place.getLatitude(), 1e-7);
        assertEquals(2.2945006, place.getLongitude(), 1e-7);

        // Feeds the result back to the start screen. Idling 5 seconds of looper time lets posted
        // work finish before the marked location and the map centre are read.
        shadowOf(start).receiveResult(searchIntent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TrackLocation marked = Settings.get(start).getGeoMarkedLocation();
        assertEquals(48.8582599, marked.getLatitude(), 1e-7);
        assertEquals(2.2945006, marked.getLongitude(), 1e-7);
        MapView mapView = find(start.findViewById(R.id.map_container), MapView.class);
        // The map centre is compared within 1e-4 degree, a looser tolerance than the 1e-7 used for
        // the stored location.
        assertEquals(48.8582599, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(2.2945006, mapView.getMapCenter().getLongitude(), 1e-4);
    }

    /** A search that the stand-in matches nowhere empties the list shown before and counts 0. */
    @Test
    public void placeSearchWithoutMatchShowsEmptyList() throws Exception {
        // Starts the screen with an empty query, so no search runs until searchFor submits one.
        Activity search = Robolectric.buildActivity(SearchMapPlacesListActivity.class,
                SearchMapPlacesListActivity.newIntent("", RuntimeEnvironment.getApplication())).setup().get();
        // The first search fills the list with five rows, so the second search shows that the list
        // is emptied rather than never filled.
        searchFor(search, "paris", 5);
        RecyclerView list = searchFor(search, "atlantis", 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) search.findViewById(R.id.count_text_view)).getText().toString());
        // The list stays visible and the no-connection frame stays gone, so an empty answer shows
        // as zero matches, not as a network failure.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.no_connection_frame).getVisibility());
    }


    /**
     * Translation is pro: in this free build the translate button of a comment in another language
     * opens the get-pro screen and shows no translation.
     */
    @Test
    public void translatingCommentInFreeBuildShowsGetProScreen() throws Exception {
        // The author, the track and the comment are inserted in that order, the comment naming
        // both, so the comment screen can load the comment with its author.
        Context context = RuntimeEnvironment.getApplication();
        User author = new User();
        author.setFullName("Jean Dupont");
        author.setLocale("fr");
        UserDbHelper.get(context).insert(author);
        Track track = new Track(UUID.randomUUID());
        TrackDbHelper.get(context).insert(track);
        TrackComment comment = new TrackComment();
        comment.setTrackUUID(track.getUUID());
        comment.setUser(author);
        comment.setComment("Quelle belle promenade");
        comment.setTimeStamp(new Date());
        comment.setTimeZone("UTC");
        comment.setActive(1);
        comment.setPhotoName(""); // a comment on the track itself, as the comment screen writes them
        CommentDbHelper.get(context).insert(comment);

        Activity comments = Robolectric.buildActivity(CommentListActivity.class,
                CommentListActivity.newIntent(track.getUUID(), context)).setup().get();
        ShadowLooper.idleMainLooper();
        // Layout makes the RecyclerView create row 0, which getChildAt reads.
        layOut(comments);
        View row = ((RecyclerView) comments.findViewById(R.id.comment_recycler_view)).getChildAt(0);
        View translate = row.findViewById(R.id.translate_button);
        // The translate button must be visible for a comment whose author has the locale fr before
        // it is tapped.
        assertEquals(View.VISIBLE, translate.getVisibility());
        StartTest.startedActivities(comments);

        translate.performClick();
        ShadowLooper.idleMainLooper();
        // The activity start is read from the application's shadow, which Robolectric fills for
        // starts made through any context.
        assertEquals(GetProVersionActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The translation frame stays gone, so no translation is shown.
        assertEquals(View.GONE, row.findViewById(R.id.translate_frame).getVisibility());
    }

    // --- helpers ---


    /** Types the text into the screen's search box and submits it; waits for the given count. */
    private static RecyclerView searchFor(Activity search, String text, int expectedCount) throws Exception {
        // Idles first so the screen's startup work is done, and lays it out so that isShown
        // reflects real visibility.
        ShadowLooper.idleMainLooper();
        layOut(search);
        EditText box = search.findViewById(R.id.search_src_text);
        // If the search field is absent or hidden, the search action is clicked to expand it and
        // the field is looked up again.
        if (box == null || !box.isShown()) {
            search.findViewById(R.id.action_search).performClick();
            ShadowLooper.idleMainLooper();
            box = search.findViewById(R.id.search_src_text);
        }
        box.setText(text);
        // The IME search action submits the query the way the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        TextView count = search.findViewById(R.id.count_text_view);
        String wanted = String.valueOf(expectedCount);
        SwipeRefreshLayout refresh = search.findViewById(R.id.swipe_refresh_layout);
        // Polls 25 ms at a time for at most 400 rounds, about 10 seconds, until the refresh
        // spinner is off and the count equals the expected number. Waiting on both keeps a count
        // left over from an earlier search from ending the wait early.
        for (int i = 0; i < 400 && (refresh.isRefreshing() || !wanted.equals(count.getText().toString())); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(wanted, count.getText().toString());
        // Laying out again makes the RecyclerView create views for the new rows before the caller
        // reads them.
        layOut(search);
        return list;
    }

    /** The polyline overlay with the most points (the road; the connectors have two). */
    private static Polyline longest(MapView mapView) {
        // Returns null when no polyline has more than two points; when two polylines have the same
        // size, the first one found is kept.
        Polyline longest = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Polyline && ((Polyline) overlay).getActualPoints().size() > 2
                    && (longest == null || ((Polyline) overlay).getActualPoints().size() > longest.getActualPoints().size()))
                longest = (Polyline) overlay;
        }
        return longest;
    }

    /**
     * Sends a plain GET and reads the whole body as UTF-8. An HTTP error status makes
     * getInputStream throw, which fails the test, and the connection is closed in either case.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Google encoded polyline, precision 1e5. */
    private static List<GeoPoint> decodePolyline(String encoded) {
        // value holds the running latitude and longitude, because each encoded pair stores deltas
        // from the previous point.
        List<GeoPoint> points = new ArrayList<>();
        int index = 0;
        int[] value = new int[2];
        while (index < encoded.length()) {
            for (int k = 0; k < 2; k++) {
                int result = 0, shift = 0, b;
                do {
                    // Each character minus 63 is a 5-bit chunk, low bits first; bit 0x20 set means
                    // another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit gives the sign: a result of 4 adds +2, and a result of 5 adds ~2,
                // which is -3, in units of 1e-5 degree.
                value[k] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // In each pair, latitude is decoded before longitude. Dividing by 1e5 turns units into
            // degrees, so a running value of 4885826 becomes 48.85826.
            points.add(new GeoPoint(value[0] / 1e5, value[1] / 1e5));
        }
        return points;
    }
}
