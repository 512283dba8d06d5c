/*
 * Checks the track model at the model and storage level: a round trip through TrackDbHelper, the
 * quarter and half-year pages a track falls on, the totals that recalculateTotals derives, a JSON
 * round trip through AppGson, and a UserOperation registration whose callback waits for the main
 * looper. newTrack builds a fixed three-point track that several tests share, and haversine gives
 * a distance worked out independently to compare against. The last test reaches the backend: the
 * first registration succeeds, and a second one with the same e-mail is refused.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.Md5Utils;

/**
 * The track model as the database, the totals and the JSON exchange keep it, and one of
 * the app's background tasks run to its end on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreModelTest {

    /**
     * The timestamp has a non-zero milliseconds part, and Date.equals compares milliseconds, so
     * any round trip that drops them fails the date assertions.
     */
    private static final long T0 = 1700000000123L;

    /** Three points 0.01 degrees of latitude apart (about 1.1 km), climbing 9.5 m then dropping 20 m. */
    private static Track newTrack() {
        // TrackLocation takes longitude, latitude, altitude and time; the points are 600,000 ms,
        // or 10 minutes, apart.
        Track track = new Track(UUID.randomUUID());
        track.setTrackData(new ArrayList<>(Arrays.asList(
                new TrackLocation(37.60, 55.75, 150.5, new Date(T0)),
                new TrackLocation(37.60, 55.76, 160.0, new Date(T0 + 600_000)),
                new TrackLocation(37.60, 55.77, 140.0, new Date(T0 + 1_200_000)))));
        return track;
    }

    /** Great-circle distance in meters on a sphere of the mean Earth radius. */
    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // The standard haversine formula with a radius of 6371008.8 m; 0.01 degrees of latitude
        // comes to about 1112 m.
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    @Test
    public void trackSavedInDatabaseLoadsBackWithPointsPhotosTypesAndTotals() {
        Context context = RuntimeEnvironment.getApplication();
        Track track = newTrack();
        track.setStartTime(new Date(T0));
        track.setEndTime(new Date(T0 + 1_200_000));
        track.setComment("Sparrow Hills");
        track.setTrackType(Track.TrackTypes.BIKE_TRACK_TYPE);
        track.setAccessType(AccessTypes.PRIVATE_TYPE);
        TrackPhoto photo = new TrackPhoto("IMG_1.jpg", new TrackLocation(37.60, 55.76, 160.0, new Date(T0 + 600_000)));
        photo.setComment("view");
        photo.setMainPhoto(true);
        track.getPhotoFiles().add(photo);
        // Totals are computed before the insert so the stored row holds them for the comparisons
        // below.
        track.recalculateTotals();

        TrackDbHelper.get(context).insert(track);
        Track loaded = TrackDbHelper.get(context).getTrack(track.getUUID());

        assertNotNull(loaded);
        assertEquals(track.getTrackData(), loaded.getTrackData());
        // Timestamps are compared one by one, separately from the list comparison above.
        for (int i = 0; i < 3; i++)
            assertEquals(track.getTrackData().get(i).getTimeStamp(), loaded.getTrackData().get(i).getTimeStamp());
        assertEquals(1, loaded.getPhotoFiles().size());
        TrackPhoto loadedPhoto = loaded.getPhotoFiles().get(0);
        assertEquals("IMG_1.jpg", loadedPhoto.getPhotoFileName());
        assertEquals("view", loadedPhoto.getComment());
        assertTrue(loadedPhoto.isMainPhoto());
        assertEquals(photo.getTrackLocation(), loadedPhoto.getTrackLocation());
        assertEquals(Track.TrackTypes.BIKE_TRACK_TYPE, loaded.getTrackType());
        assertEquals(AccessTypes.PRIVATE_TYPE, loaded.getAccessType());
        assertEquals("Sparrow Hills", loaded.getComment());
        assertEquals(new Date(T0), loaded.getStartTime());
        assertEquals(new Date(T0 + 1_200_000), loaded.getEndTime());
        assertEquals(track.getDistance(), loaded.getDistance(), 1e-9);
        assertEquals(track.getTotalClimb(), loaded.getTotalClimb(), 1e-9);
        assertEquals(track.getTotalClimbUp(), loaded.getTotalClimbUp(), 1e-9);
        assertEquals(track.getTotalClimbDown(), loaded.getTotalClimbDown(), 1e-9);
        // The maximum is the highest altitude among the three points.
        assertEquals(160.0, loaded.getMaxClimb(), 1e-9);

        // A light load has no points; saving it keeps the stored points and its totals.
        Track light = TrackDbHelper.get(context).getTrackLight(track.getUUID());
        assertNull(light.getTrackData());
        light.recalculateTotals();
        assertEquals(track.getDistance(), light.getDistance(), 1e-9);
        // The light track has no points, and the stored points must survive updating it.
        TrackDbHelper.get(context).update(light);
        assertEquals(3, TrackDbHelper.get(context).getTrack(track.getUUID()).getTrackData().size());
    }

    /** A track of the first day of a quarter and half year is on the page of that quarter and half year. */
    @Test
    public void trackOfTheFirstDayOfAQuarterIsOnThatQuartersPage() {
        Context context = RuntimeEnvironment.getApplication();
        // Calendar.set leaves milliseconds from the current time, and resetTimeToDateStart below
        // clears the time of day; the day set is the start of both a quarter and a half year.
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.JULY, 1, 10, 0, 0);
        Track track = newTrack();
        track.setStartTime(day.getTime());
        track.setEndTime(day.getTime());
        TrackDbHelper.get(context).insert(track);

        Date july1 = DateUtils.resetTimeToDateStart(day.getTime());
        // A track on that day must appear on the page whose start date is that day, not on the
        // page of the previous period.
        assertTrue(TrackDbHelper.get(context).getQuarterPeriods().stream().anyMatch(page -> july1.equals(page.getDateFrom())));
        assertTrue(TrackDbHelper.get(context).getHalfYearPeriods().stream().anyMatch(page -> july1.equals(page.getDateFrom())));
    }

    @Test
    public void recalculateTotalsGivesDistanceInKilometersClimbsMaxHeightAndBounds() {
        Track track = newTrack();
        track.recalculateTotals();

        double meters = haversine(55.75, 37.60, 55.76, 37.60) + haversine(55.76, 37.60, 55.77, 37.60);
        // About 2.224 km in all; the tolerance is 0.5% of the expected value, so a different Earth
        // model still passes.
        assertEquals(meters / 1000, track.getDistance(), meters / 1000 * 0.005);
        // Points more than 300 m apart each close a stretch: the climbs are the plain height changes.
        assertEquals(9.5, track.getTotalClimbUp(), 1e-9);
        assertEquals(20.0, track.getTotalClimbDown(), 1e-9);
        assertEquals(29.5, track.getTotalClimb(), 1e-9);
        assertEquals(160.0, track.getMaxClimb(), 1e-9);
        // The bounds are the lowest and highest latitudes among the points.
        assertEquals(55.75, track.getSouthwest_latitude(), 1e-12);
        assertEquals(55.77, track.getNortheast_latitude(), 1e-12);

        // Points within 300 m are averaged, so GPS jitter of 100 -> 103 -> 99 -> 102 m counts as
        // one rise from 100 m to their mean of 101.33 m, not as 10 m of ups and downs.
        Track jitter = new Track(UUID.randomUUID());
        // Four points 0.0002 degrees of latitude apart, about 22 m each and 67 m end to end, so
        // all of them fall within 300 m; these locations have no time.
        jitter.setTrackData(new ArrayList<>(Arrays.asList(
                new TrackLocation(37.60, 55.7500, 100.0),
                new TrackLocation(37.60, 55.7502, 103.0),
                new TrackLocation(37.60, 55.7504, 99.0),
                new TrackLocation(37.60, 55.7506, 102.0))));
        jitter.recalculateTotals();
        assertEquals(4.0 / 3, jitter.getTotalClimbUp(), 1e-9);
        assertEquals(0.0, jitter.getTotalClimbDown(), 1e-9);

        // Loaded without points, a track keeps the totals it has; an empty list zeroes them.
        Track stored = new Track(UUID.randomUUID());
        stored.setDistance(12.5);
        // With no point list, recalculateTotals leaves the stored distance unchanged, as the exact
        // comparison with tolerance 0 checks.
        stored.recalculateTotals();
        assertEquals(12.5, stored.getDistance(), 0);
        stored.setTrackData(new ArrayList<>());
        stored.recalculateTotals();
        assertEquals(0.0, stored.getDistance(), 0);
    }

    @Test
    public void trackWrittenAndReadByAppGsonKeepsItsDates() {
        Track track = newTrack();
        track.setStartTime(new Date(T0));
        // A null end time must come back as null rather than as a default date.
        track.setEndTime(null);
        // The photo's time is offset by 7 ms to check millisecond precision inside a nested
        // object.
        track.getPhotoFiles().add(new TrackPhoto("IMG_2.jpg", new TrackLocation(37.6, 55.76, 160.0, new Date(T0 + 7))));

        String json = AppGson.get().toJsonNoException(track);
        Track read = AppGson.get().fromJsonNoException(json, Track.class);

        assertNotNull(read);
        assertEquals(track.getUUID(), read.getUUID());
        assertEquals(new Date(T0), read.getStartTime());
        assertNull(read.getEndTime());
        for (int i = 0; i < 3; i++)
            assertEquals(track.getTrackData().get(i).getTimeStamp(), read.getTrackData().get(i).getTimeStamp());
        assertEquals(new Date(T0 + 7), read.getPhotoFiles().get(0).getTrackLocation().getTimeStamp());
        // Truncated JSON returns null instead of throwing.
        assertNull("broken JSON gives null", AppGson.get().fromJsonNoException("{\"mStartTime\":", Track.class));
    }

    /** The callback of a user operation, as LoginActivity and RegisterFragment take it. */
    private static class Result implements OnUserOperationCompleted {
        User mUser;
        String mError;
        boolean mDone;
        /**
         * Records whether the callback ran on the main looper's thread.
         */
        boolean mOnMainThread;

        @Override
        public void onTaskCompleted(User user) {
            mUser = user;
            finished();
        }

        @Override
        public void onTaskFailed(String message) {
            mError = message;
            finished();
        }

        private void finished() {
            mDone = true;
            mOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Up to 400 rounds of 25 ms, about 10 s, idling the main looper each time so a result
         * posted to it is delivered; the test fails if none arrives.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 400 && !mDone; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the task reached onPostExecute", mDone);
        }
    }

    private static User template(String email) {
        User user = new User();
        user.setEmail(email);
        // The password is sent as its MD5 form, and the name is derived from the e-mail's hash, so
        // each e-mail gets its own name.
        user.setPassword(Md5Utils.convertPassMd5("secret1"));
        user.setName("core" + email.hashCode());
        user.setFullName("Core Test");
        user.setLocale(Locale.getDefault().toString());
        return user;
    }

    @Test
    public void userRegistrationTaskRunsToOnPostExecuteOnMainLooperAgainstBackend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = "core-" + UUID.randomUUID() + "@example.com";

        Result registered = new Result();
        new UserOperation(template(email), context, null, registered).register();
        // The test sleeps without idling the main looper, so even a finished task cannot have
        // delivered its result yet.
        Thread.sleep(300);
        assertFalse("results wait for the main looper", registered.mDone);
        registered.await();
        assertTrue(registered.mOnMainThread);
        assertNull(registered.mError);
        assertEquals(email, registered.mUser.getEmail());

        Result again = new Result();
        // The same e-mail is registered again, and the refusal message must mention the e-mail, in
        // either spelling.
        new UserOperation(template(email), context, null, again).register();
        again.await();
        assertTrue(again.mOnMainThread);
        assertNull(again.mUser);
        assertNotNull(again.mError);
        // Lowercasing with Locale.US keeps the case mapping independent of the device's locale.
        assertTrue(again.mError, again.mError.toLowerCase(Locale.US).contains("e-mail")
                || again.mError.toLowerCase(Locale.US).contains("email"));
    }
}
