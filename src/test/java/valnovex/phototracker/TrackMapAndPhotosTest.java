/*
 * Robolectric tests that store tracks directly through TrackDbHelper, then use the track list,
 * map, photo list, pager and settings screens as a user would. Each test checks both the views and
 * what the database and files hold afterwards. savedTrack() writes a finished track and reads it
 * back. trackList() and openMapFromTrackList() open the UI on that single track. The overlay
 * helpers of(), only(), hasMarkerAt() and markerWith() pick map items by type, position or related
 * object. Robolectric records an activity start without running it, so each next screen is built
 * by hand from the intent the previous screen started.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.Screens.jpeg;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;


import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.TrackImagesListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.SettingsFragment;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.maps.openstreet.DistanceMarker;
import valnovex.phototracker.maps.openstreet.TrackPolyline;
import valnovex.phototracker.maps.openstreet.TrackUserMarker;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.GeoTagUtils;
import valnovex.phototracker.utils.TrackUtils;

/**
 * A saved track on the OSM map opened from the track list, and photos of a track:
 * attach from the track list, the photo list, the full-screen pager, caption and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMapAndPhotosTest {

    /**
     * The application Robolectric provides for the running test, used for database helpers,
     * settings and file paths.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void trackMapFromTheListShowsLineStartEndDistancePhotoAndCommentMarkers() throws Exception {
        // The user from LoginTest.logIn owns both the track and the comment.
        User user = LoginTest.logIn(mContext);
        // five points 0.01 degree of latitude (about 1.1 km) apart: about 4.4 km in all
        List<TrackLocation> points = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            points.add(new TrackLocation(30.30, 59.90 + i * 0.01, 10, new Date(System.currentTimeMillis() - (5 - i) * 60000L)));
        // The photo sits on the third point, latitude 59.90 + 2 × 0.01 = 59.92, the value later
        // checked on its marker.
        TrackPhoto photo = new TrackPhoto(Track.getNewPhotoFileName(), points.get(2));
        Track track = savedTrack(user, points, photo);
        TrackComment comment = new TrackComment(UUID.randomUUID());
        comment.setTrackUUID(track.getUUID());
        comment.setUser(user);
        comment.setComment("Bridge here");
        comment.setTimeStamp(new Date());
        comment.setTimeZone(TimeZone.getDefault().getID());
        // The location flag and explicit coordinates put the comment's marker at latitude 59.915,
        // halfway between the second and third points.
        comment.setCommentLocationFlag();
        comment.setLatitude(59.915);
        comment.setLongitude(30.31);
        CommentDbHelper.get(mContext).insert(comment);

        ActivityController<TrackViewMapActivity> map = openMapFromTrackList(track);
        List<Overlay> overlays = mapView(map.get()).getOverlays();

        // only() fails unless exactly one polyline is drawn.
        TrackPolyline line = only(overlays, TrackPolyline.class);
        GeoPoint lineStart = line.getActualPoints().get(0);
        GeoPoint lineEnd = line.getActualPoints().get(line.getActualPoints().size() - 1);
        // the line is smoothed (Settings default): its spline runs close to the first and last points
        assertEquals(points.get(0).getLatitude(), lineStart.getLatitude(), 0.0003);
        assertEquals(points.get(4).getLatitude(), lineEnd.getLatitude(), 0.0003);
        // start and end markers (and the finish flag of a saved track) sit on the line's ends
        List<? extends Marker> trackMarkers = of(overlays, TrackUserMarker.class);
        // hasMarkerAt matches to 1e-9, so the markers must lie exactly on the drawn line's ends
        // rather than near the raw points.
        assertTrue(hasMarkerAt(trackMarkers, lineStart));
        assertTrue(hasMarkerAt(trackMarkers, lineEnd));
        // Finds the marker whose related object equals the stored comment.
        assertEquals(59.915, markerWith(overlays, comment::equals).getPosition().getLatitude(), 1e-9);
        // The photo marker is matched by file name, not by object identity.
        assertEquals(59.92, markerWith(overlays, related -> related instanceof TrackPhoto
                && photo.getName().equals(((TrackPhoto) related).getName())).getPosition().getLatitude(), 1e-9);
        List<Object> distances = new ArrayList<>();
        for (Marker marker : of(overlays, DistanceMarker.class)) distances.add(marker.getRelatedObject());
        // Distance markers carry Long values. Four steps of about 1.11 km give about 4.45 km, so
        // the expected values are 1 to 4, one for each whole kilometre.
        assertEquals(List.of(1L, 2L, 3L, 4L), distances);

        // the Settings switch turns the distance markers off; the map shows that on its next resume
        FragmentActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.newIntent(mContext)).setup().get();
        // Finds the SettingsFragment among the screen's fragments and clicks the switch, turning
        // it off from the default that drew the markers above.
        for (androidx.fragment.app.Fragment fragment : settingsScreen.getSupportFragmentManager().getFragments())
            if (fragment instanceof SettingsFragment)
                ((SwitchPreference) ((SettingsFragment) fragment).findPreference("map_distance_markers_switch")).performClick();
        assertFalse(Settings.get(mContext).isMapDistanceMarkers());
        // Pausing and resuming the same controller is what makes the map read the setting again;
        // the overlays are fetched fresh afterwards.
        map.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, of(mapView(map.get()).getOverlays(), DistanceMarker.class).size());
        // After resume there is still exactly one polyline, so redrawing does not duplicate the
        // line.
        assertEquals(1, of(mapView(map.get()).getOverlays(), TrackPolyline.class).size());
    }

    @Test
    public void photoAttachedFromTrackListShowsInListOpensInPagerTakesCaptionAndIsDeleted() throws Exception {
        User user = LoginTest.logIn(mContext);
        List<TrackLocation> points = new ArrayList<>();
        points.add(new TrackLocation(30.30, 59.90, 10, new Date(System.currentTimeMillis() - 60000)));
        points.add(new TrackLocation(30.31, 59.91, 12, new Date()));
        Track track = savedTrack(user, points);
        // The media read and media location permissions are granted before the menu opens, so any
        // check the attach path makes on them passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION);

        // the row's menu: Attach photo, answered by the picker with one image
        FragmentActivity list = trackList(track);
        // findViewById returns the first match, and the list holds only this one track's row.
        list.findViewById(R.id.list_item_menu_button).performClick();
        ShadowLooper.idleMainLooper();
        Screens.chooseFromPopup(R.id.menu_attach_photo_item);
        // The picker's result is delivered with this same intent, which lets the shadow match it
        // to the original request.
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File picked = jpeg(new File(mContext.getCacheDir(), "picked.jpg"));
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();

        // The track is read back from the database, so the check covers what was stored and not
        // only what is shown.
        List<TrackPhoto> photos = TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles();
        assertEquals(1, photos.size());
        TrackPhoto photo = photos.get(0);
        File copy = FileUtils.getPhotoFile(photo.getPhotoFileName(), mContext);
        assertTrue("copied into the photo folder", copy.exists());
        // no geotag of its own: the track's last point, also written into the copy
        assertEquals(59.91, photo.getTrackLocation().getLatitude(), 1e-6);
        assertEquals(30.31, photo.getTrackLocation().getLongitude(), 1e-6);
        // The tag read back from the file is compared at 1e-4, looser than the stored value's
        // 1e-6, because EXIF keeps coordinates as rational numbers.
        assertEquals(59.91, GeoTagUtils.getGeoTag(copy, mContext).getLatitude(), 1e-4);

        // the row now opens the photo list, which shows the photo
        list.findViewById(R.id.like_and_photos_frame).performClick();
        // The click only records the start, so the photo list is built from the recorded intent.
        Intent listIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(TrackImagesListActivity.class.getName(), listIntent.getComponent().getClassName());
        Activity images = Robolectric.buildActivity(TrackImagesListActivity.class, listIntent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = images.findViewById(R.id.photos_recycler_view);
        // The adapter holds exactly the one attached photo.
        assertEquals(1, recycler.getAdapter().getItemCount());

        // tapping it opens the pager at it
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.track_photo_image).performClick();
        Intent pagerIntent = shadowOf(images).getNextStartedActivity();
        assertEquals(TrackImagesPagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
        Activity pager = Robolectric.buildActivity(TrackImagesPagerActivity.class, pagerIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // The counter reads "position / count" starting at 1, while ViewPager's current item is
        // zero-based, so the single photo gives "1 / 1" and item 0.
        assertEquals("1 / 1", ((TextView) pager.findViewById(R.id.track_images_pager_counter_text_view)).getText().toString());
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.track_images_pager_view_pager)).getCurrentItem());

        // caption
        pager.findViewById(R.id.track_images_pager_caption_button).performClick();
        // The most recently shown dialog is the caption input opened by the click.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.input_text)).setText("Sunset over the bay");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The caption is read back from the database to prove it was saved.
        assertEquals("Sunset over the bay",
                TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles().get(0).getComment());

        // delete, confirmed
        pager.findViewById(R.id.track_images_pager_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the database entry and the copied file must be gone after the confirmed delete.
        assertTrue(TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles().isEmpty());
        assertFalse("the photo file is removed", copy.exists());
        assertTrue("the pager closes with no photos left", pager.isFinishing());
    }

    @Test
    public void attachedPhotoKeepsItsOwnGeotagAndAnUnreadableFileAttachesNothing() throws Exception {
        List<TrackLocation> points = new ArrayList<>();
        points.add(new TrackLocation(30.30, 59.90, 10, new Date(System.currentTimeMillis() - 60000)));
        points.add(new TrackLocation(30.31, 59.91, 12, new Date()));
        // A null user gets a random owner UUID in savedTrack, so this test needs no login.
        Track track = savedTrack(null, points);
        File tagged = jpeg(new File(mContext.getCacheDir(), "tagged.jpg"));
        // Longitude 37.62 comes first, latitude 55.75 second, matching the TrackLocation argument
        // order.
        GeoTagUtils.setGeoTag(tagged, new TrackLocation(37.62, 55.75));

        // The attach helper is called directly, without the UI, once with a tagged file and once
        // with a file that was never created.
        TrackUtils.attachPhotoFile(track, Uri.fromFile(tagged), mContext);
        // The test goes on after this call, so a missing file does not throw here; the count below
        // shows that it also adds no photo.
        TrackUtils.attachPhotoFile(track, Uri.fromFile(new File(mContext.getCacheDir(), "missing.jpg")), mContext);

        List<TrackPhoto> photos = TrackDbHelper.get(mContext).getTrack(track.getUUID()).getPhotoFiles();
        assertEquals(1, photos.size());
        // The photo keeps the file's own tag, 55.75 / 37.62, rather than the track's last point
        // 59.91 / 30.31.
        assertEquals(55.75, photos.get(0).getTrackLocation().getLatitude(), 1e-4);
        assertEquals(37.62, photos.get(0).getTrackLocation().getLongitude(), 1e-4);
    }

    /** A finished track of the user with the points and photos, saved as the recorder saves it. */
    private Track savedTrack(User user, List<TrackLocation> points, TrackPhoto... photos) {
        Track track = new Track(UUID.randomUUID());
        // A null user is given a random owner UUID, unconnected to any logged-in user.
        track.setUserUUID(user == null ? UUID.randomUUID() : user.getUUID());
        track.setTrackType(Track.TrackTypes.WALK_TRACK_TYPE);
        track.setTimeZone(TimeZone.getDefault().getID());
        // Both lists are copied into new ArrayLists, so the track holds mutable lists that the
        // caller's lists do not share; List.of is immutable.
        track.setTrackData(new ArrayList<>(points));
        track.setPhotoFiles(new ArrayList<>(List.of(photos)));
        // The end time is set to now, after every point's timestamp used in these tests.
        track.setEndTime(new Date());
        TrackDbHelper.get(mContext).insert(track);
        // The copy read back from the database is returned, so tests work with what was actually
        // stored.
        return TrackDbHelper.get(mContext).getTrack(track.getUUID());
    }

    /** The track list showing the one track, as a deep link opens it. */
    private FragmentActivity trackList(Track track) throws InterruptedException {
        // CUSTOM_TRACK mode with the track's UUID limits the list to this one track.
        FragmentActivity list = Robolectric.buildActivity(TrackListActivity.class,
                TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, track.getUUID(), mContext)).setup().get();
        // Rows may appear only after the list loads, so the test waits for the map button; the
        // assertion then repeats the check with a message if the wait ends without it.
        LoginTest.waitFor(() -> list.findViewById(R.id.list_item_track_map_button) != null);
        assertNotNull("the track's row shows", list.findViewById(R.id.list_item_track_map_button));
        return list;
    }

    /** The map screen started by the row's map button. */
    private ActivityController<TrackViewMapActivity> openMapFromTrackList(Track track) throws InterruptedException {
        FragmentActivity list = trackList(track);
        list.findViewById(R.id.list_item_track_map_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(TrackViewMapActivity.class.getName(), started.getComponent().getClassName());
        // The controller is returned instead of the activity so the caller can pause and resume
        // the map.
        ActivityController<TrackViewMapActivity> map = Robolectric.buildActivity(TrackViewMapActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return map;
    }

    private static MapView mapView(Activity activity) {
        return activity.findViewById(R.id.open_street_map);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> of(List<Overlay> overlays, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Overlay overlay : overlays)
            if (type.isInstance(overlay)) result.add((T) overlay);
        return result;
    }

    private static <T> T only(List<Overlay> overlays, Class<T> type) {
        List<T> found = of(overlays, type);
        // The failure message names the type, so a missing or duplicated overlay is easy to
        // identify.
        assertEquals(type.getSimpleName(), 1, found.size());
        return found.get(0);
    }

    private static boolean hasMarkerAt(List<? extends Marker> markers, GeoPoint point) {
        for (Marker marker : markers) {
            GeoPoint position = marker.getPosition();
            // Both coordinates must match within 1e-9 degree, which amounts to an exact position.
            if (Math.abs(position.getLatitude() - point.getLatitude()) < 1e-9 && Math.abs(position.getLongitude() - point.getLongitude()) < 1e-9)
                return true;
        }
        return false;
    }

    /**
     * Returns the first marker of any Marker subclass whose related object passes the test, and
     * fails the test with an AssertionError when none does.
     */
    private static Marker markerWith(List<Overlay> overlays, Predicate<Object> related) {
        for (Marker marker : of(overlays, Marker.class))
            if (related.test(marker.getRelatedObject())) return marker;
        throw new AssertionError("no such marker");
    }
}
