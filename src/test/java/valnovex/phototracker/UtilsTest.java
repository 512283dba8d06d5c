/*
 * Checks GPX export and import by writing a track and reading it back, then reading a GPX file
 * built by hand with zoned and missing times. It also writes a geotag into a JPEG it creates,
 * checks MetricsUtils conversions under each distance-unit setting, and checks that ProtectUtils
 * answers false. Each file test writes into the app's cache directory under a unique name from
 * newFile. Native graphics mode lets Bitmap.compress write a real JPEG, which the geotag test
 * needs.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.GPXUtils;
import valnovex.phototracker.utils.GeoTagUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ProtectUtils;

/**
 * GPX export and import, photo geotags, distance units and the free build's licence
 * answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    /** 2024-01-31T15:45:00Z; GPX keeps whole seconds. */
    private static final long T0 = 1706715900000L;

    /**
     * The random UUID prefix gives each call its own file, so tests never read a file left by
     * another. mkdirs makes sure the cache directory exists before the file is written.
     */
    private static File newFile(String name) {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        dir.mkdirs();
        return new File(dir, UUID.randomUUID() + name);
    }

    @Test
    public void trackWrittenToGpxReadsBackWithItsPointsTimesCommentAndType() {
        Context context = RuntimeEnvironment.getApplication();
        Track track = new Track(UUID.randomUUID());
        // TrackLocation takes longitude, then latitude, then altitude and time. The geotag test
        // confirms this order. The three times, T0, T0+65 s and T0+130 s, are whole seconds, so
        // the GPX round trip can keep them exactly.
        track.setTrackData(new ArrayList<>(Arrays.asList(
                new TrackLocation(37.6173, 55.7558, 150.5, new Date(T0)),
                new TrackLocation(37.6180, 55.7600, 160.0, new Date(T0 + 65_000)),
                new TrackLocation(37.6190, 55.7650, 140.0, new Date(T0 + 130_000)))));
        track.setStartTime(new Date(T0));
        track.setComment("Evening run");
        track.setTrackType(Track.TrackTypes.RUN_TRACK_TYPE);
        // Totals are computed before writing, so the distance compared at the end is the one the
        // written track really had.
        track.recalculateTotals();
        File file = newFile(".gpx");

        GPXUtils.writeTrackToGPX(file, track);
        Track read = GPXUtils.createTrackFromGPX(file, context);

        assertNotNull(read);
        assertEquals(track.getTrackData(), read.getTrackData());
        // Each of the three point times must come back to the millisecond. This holds only because
        // all three are whole seconds.
        for (int i = 0; i < 3; i++)
            assertEquals(track.getTrackData().get(i).getTimeStamp(), read.getTrackData().get(i).getTimeStamp());
        assertEquals(new Date(T0), read.getStartTime());
        // The end time read back is the last point's time, T0 + 130 000 ms.
        assertEquals(new Date(T0 + 130_000), read.getEndTime());
        assertEquals("Evening run", read.getComment());
        assertEquals(Track.TrackTypes.RUN_TRACK_TYPE, read.getTrackType());
        // The distance rebuilt from the read points must match the written track's distance to
        // within 1e-9.
        assertEquals(track.getDistance(), read.getDistance(), 1e-9);
    }

    @Test
    public void gpxOfOtherAppsReadsZonedTimesFillsMissingTimesAndEmptyFileGivesNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = newFile(".gpx");
        // 18:45:00.5+03:00 is 15:45:00.5 UTC, which is T0 + 500 ms. 15:50:00Z is T0 + 300 000 ms.
        // This proves the reader honours both the offset and the fractional second.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Other app\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + " <trk><name>Morning ride</name><type>Cycling</type><trkseg>\n"
                + "  <trkpt lat=\"55.75\" lon=\"37.6\"><ele>150</ele><time>2024-01-31T18:45:00.5+03:00</time></trkpt>\n"
                + "  <trkpt lat=\"55.76\" lon=\"37.6\"><ele>160</ele></trkpt>\n"
                + "  <trkpt lat=\"55.77\" lon=\"37.6\"><ele>140</ele><time>2024-01-31T15:50:00Z</time></trkpt>\n"
                + " </trkseg></trk>\n</gpx>\n").getBytes(StandardCharsets.UTF_8));

        Track read = GPXUtils.createTrackFromGPX(file, context);

        assertNotNull(read);
        assertEquals(3, read.getTrackData().size());
        assertEquals(new Date(T0 + 500), read.getTrackData().get(0).getTimeStamp());
        // The second point has no time element, so it reads as T0 + 500 ms, the first point's
        // time.
        assertEquals("a point without time takes its predecessor's", new Date(T0 + 500), read.getTrackData().get(1).getTimeStamp());
        assertEquals(new Date(T0 + 300_000), read.getEndTime());
        assertEquals("Morning ride", read.getComment());
        // The GPX type text "Cycling" maps to the bike track type.
        assertEquals(Track.TrackTypes.BIKE_TRACK_TYPE, read.getTrackType());
        // The expected max climb is 160.0, the highest of the elevations 150, 160 and 140.
        assertEquals(160.0, read.getMaxClimb(), 1e-9);

        File empty = newFile(".gpx");
        // A segment with no points gives null rather than an empty track.
        Files.write(empty.toPath(), "<gpx version=\"1.1\"><trk><trkseg/></trk></gpx>".getBytes(StandardCharsets.UTF_8));
        assertNull(GPXUtils.createTrackFromGPX(empty, context));
    }

    @Test
    public void photoGeotaggedReadsBackItsPositionAndUntaggedPhotoHasNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = newFile(".jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A JPEG made straight from a bitmap carries no position, so the geotag reader returns
        // null for it.
        assertNull("a fresh photo carries no position", GeoTagUtils.getGeoTag(photo, context));

        // The longitude comes first here too, so the tag reads back as latitude -22.9068 and
        // longitude -43.1729.
        GeoTagUtils.setGeoTag(photo, new TrackLocation(-43.1729, -22.9068, 35.0, new Date(T0)));
        TrackLocation tag = GeoTagUtils.getGeoTag(photo, context);

        assertNotNull(tag);
        assertEquals(-22.9068, tag.getLatitude(), 1e-5);
        assertEquals(-43.1729, tag.getLongitude(), 1e-5);
        assertEquals(35.0, tag.getAltitude(), 1e-2);
    }

    @Test
    public void metricsConvertKnownDistanceInEachUnitSetting() {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = Settings.get(context);

        settings.setDistanceUnits(Settings.DistanceUnits.MILES);
        // With miles chosen, toMiles treats its input as kilometres and toFeet treats its input as
        // metres. So 10 becomes 6.21371192 mi and 100 becomes 328.0839895 ft.
        assertEquals(6.21371192, MetricsUtils.toMiles(10.0, context), 1e-6);
        assertEquals(328.0839895, MetricsUtils.toFeet(100.0, context), 1e-6);
        assertEquals("mi", MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

        settings.setDistanceUnits(Settings.DistanceUnits.METRICS);
        // With metric units, both conversions hand back their input unchanged, and the label
        // string is the metric one.
        assertEquals(10.0, MetricsUtils.toMiles(10.0, context), 0);
        assertEquals(100.0, MetricsUtils.toFeet(100.0, context), 0);
        assertEquals("km", MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

        // An unknown stored value reads as no setting, which counts as metric.
        settings.setInt(Settings.KEY_MAP_DISTANCE_UNITS, 7);
        assertNull(settings.getDistanceUnits());
        assertEquals(10.0, MetricsUtils.toMiles(10.0, context), 0);
        assertEquals("km", MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));
    }

    @Test
    public void protectUtilsAnswersNotProForThisBuild() {
        Context context = RuntimeEnvironment.getApplication();
        // Both pro checks must say no, the one that takes a context and the one that takes none.
        assertFalse(ProtectUtils.isProVersion());
        assertFalse(ProtectUtils.isProLegalVersion(context));
    }
}
