/*
 * Sends one track to the RunKeeper API as a new fitness activity and tells the user with a toast
 * whether it was taken. setAccessToken must be called before export(). export() reads the API
 * address from the settings, then the background step builds the JSON with getActivity(), which
 * uses getType() and may load the track's points from the database, and POSTs it. The HTTP status
 * is kept in the task's field, where the post-execute step reads it to choose the toast.
 */
package valnovex.phototracker.export;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Sends a track to RunKeeper as a new fitness activity (type, start time, duration, distance and
 * the path with times and altitudes), then tells the user whether RunKeeper took it.
 */
public class RunKeeperExport {

    private static final String TAG = "RunKeeperExport";
    /**
     * Sent as the Content-Type of the POST, so the body is read as a new fitness activity and not
     * as plain JSON.
     */
    private static final String CONTENT_TYPE = "application/vnd.com.runkeeper.NewFitnessActivity+json";

    private final Track mTrack;
    private final Context mContext;
    private String mAccessToken;

    public RunKeeperExport(Track track, Context context) {
        mTrack = track;
        // Only the application context is kept, so the background task, which holds this object,
        // does not keep a screen alive and can still show its toast after that screen closes.
        mContext = context.getApplicationContext();
    }

    /**
     * Must be set before export(); the value goes into the Authorization header as "Bearer
     * <token>".
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void export() {
        // The API address is read once, before the task starts, and the background step uses that
        // copy.
        final String apiUrl = Settings.get(mContext).getRunkeeperApiUrl();
        new AsyncTaskRunner<Void>() {
            // Stays 0 when any step before getResponseCode() throws, and 0 is not 201, so a
            // failure of any kind gives the "failed" toast.
            private int mResponseCode;

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    // The body is built before a connection is opened, so an error while building
                    // the JSON never opens one.
                    byte[] body = getActivity().toString().getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL(apiUrl + "/fitnessActivities").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                    connection.setRequestProperty("Content-Type", CONTENT_TYPE);
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(body);
                    }
                    // Reading the status sends the request and waits for the reply; only 201
                    // Created counts as success below.
                    mResponseCode = connection.getResponseCode();
                } catch (Exception ex) {
                    Log.e(TAG, "export: " + ex.getMessage());
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                // Only 201 Created gives the "done" toast; 200, any other code and the 0 left by
                // an exception give "failed".
                ToastUtils.showToastLong(mResponseCode == HttpURLConnection.HTTP_CREATED
                        ? R.string.runkeeper_export_done : R.string.runkeeper_export_failed, mContext);
            }
        }.executeAsync();
    }

    /**
     * Path timestamps are seconds from the start; the first point is "start", the last "end".
     */
    private JSONObject getActivity() throws Exception {
        // Locale.US keeps the day and month names in English whatever language the device uses.
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        // The track's own zone is used when it has one; otherwise the formatter keeps the device's
        // default zone.
        if (!StringUtils.isNullOrBlank(mTrack.getTimeZone()))
            format.setTimeZone(TimeZone.getTimeZone(mTrack.getTimeZone()));
        long start = mTrack.getStartTime().getTime();
        JSONObject activity = new JSONObject();
        activity.put("type", getType(mTrack.getTrackType()));
        activity.put("start_time", format.format(mTrack.getStartTime()));
        activity.put("total_distance", mTrack.getDistance() * 1000); // Track keeps km, RunKeeper takes m
        // Seconds as a double, so fractions survive: a start of 1 000 000 ms and an end of 1 090
        // 500 ms give 90.5. A track with no end time sends 0.
        activity.put("duration", Utils.isNull(mTrack.getEndTime()) ? 0 : (mTrack.getEndTime().getTime() - start) / 1000.0);
        JSONArray path = new JSONArray();
        List<TrackLocation> points = mTrack.getTrackData();
        // The track list hands over tracks read without their points; they are read here.
        if (Utils.isNull(points) || points.isEmpty()) {
            // Reloaded by UUID; when the track is not stored, points becomes null and the path
            // goes out empty.
            Track stored = TrackDbHelper.get(mContext).getTrack(mTrack.getUUID());
            points = Utils.isNull(stored) ? null : stored.getTrackData();
        }
        // The null check sits in the loop condition, so null points just give an empty path array.
        for (int i = 0; !Utils.isNull(points) && i < points.size(); i++) {
            TrackLocation point = points.get(i);
            JSONObject item = new JSONObject();
            // Offset from the track start in seconds: a point at 1 030 000 ms on a track starting
            // at 1 000 000 ms gives 30.0. A point without a time gives 0.
            item.put("timestamp", Utils.isNull(point.getTimeStamp()) ? 0 : (point.getTimeStamp().getTime() - start) / 1000.0);
            item.put("latitude", point.getLatitude());
            item.put("longitude", point.getLongitude());
            item.put("altitude", point.getAltitude());
            // With three points the types are start, gps, end. With one point, i == 0 wins, so it
            // is "start" and no "end" is sent.
            item.put("type", i == 0 ? "start" : i == points.size() - 1 ? "end" : "gps");
            path.put(item);
        }
        activity.put("path", path);
        return activity;
    }

    /**
     * Maps the four known track types to RunKeeper's activity names; null and any other type
     * become "Other".
     */
    private static String getType(Track.TrackTypes type) {
        if (Utils.isNull(type))
            return "Other";
        switch (type) {
            case WALK_TRACK_TYPE: return "Walking";
            case RUN_TRACK_TYPE: return "Running";
            case BIKE_TRACK_TYPE: return "Cycling";
            case SKI_TRACK_TYPE: return "Cross-Country Skiing";
            default: return "Other";
        }
    }
}
