// Stand-in for the osmbonuspack class org.osmdroid.bonuspack.routing.OSRMRoadManager, not served here:
// asks an OSRM v5 server for routes between waypoints.
package org.osmdroid.bonuspack.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Sends GET {service}/route/v1/{profile}/{lon,lat;lon,lat...}?alternatives=true&overview=full&steps=false&geometries=polyline
 * and reads each route of the reply: distance (m), duration (s) and geometry, a polyline5 string
 * (Google encoded polyline, precision 1e5). The service is the app setting "osrm_service_url" in the
 * default SharedPreferences, or https://router.project-osrm.org. The profile comes from setMean:
 * "routed-car" gives "car", "routed-bike" "bike", "routed-foot" "foot".
 */
public class OSRMRoadManager extends RoadManager {

    private static final String TAG = "OSRMRoadManager";

    public static final String MEAN_BY_CAR = "routed-car";
    public static final String MEAN_BY_BIKE = "routed-bike";
    public static final String MEAN_BY_FOOT = "routed-foot";

    static final String SETTING_SERVICE_URL = "osrm_service_url";
    static final String DEFAULT_SERVICE_URL = "https://router.project-osrm.org";

    private final String mServiceUrl;
    private final String mUserAgent;
    private String mProfile = "car";

    /**
     * The server here comes from the app's "osrm_service_url" setting, or the public OSRM host;
     * osmbonuspack's own class takes its server through setService, which this stub lacks.
     */
    public OSRMRoadManager(Context context, String userAgent) {
        String url = null;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            url = prefs.getString(SETTING_SERVICE_URL, null);
        }
        if (url == null || url.trim().isEmpty())
            url = DEFAULT_SERVICE_URL;
        url = url.trim();
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        mServiceUrl = url;
        mUserAgent = userAgent;
    }

    /** Selects the profile: "routed-car", "routed-bike" or "routed-foot" (or a bare profile name). */
    public void setMean(String mean) {
        if (mean == null || mean.isEmpty())
            return;
        mProfile = mean.startsWith("routed-") ? mean.substring("routed-".length()) : mean;
    }

    @Override
    public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
        if (waypoints == null || waypoints.size() < 2)
            return new Road[] { new Road(waypoints == null ? new ArrayList<GeoPoint>() : waypoints) };
        try {
            String reply = httpGet(getUrl(waypoints));
            JSONObject json = new JSONObject(reply);
            if (!"Ok".equals(json.optString("code"))) {
                Log.e(TAG, "getRoads: " + json.optString("code") + " " + json.optString("message"));
                return new Road[] { new Road(waypoints) };
            }
            JSONArray routes = json.getJSONArray("routes");
            if (routes.length() == 0)
                return new Road[] { new Road(waypoints) };
            Road[] roads = new Road[routes.length()];
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.getJSONObject(i);
                roads[i] = new Road(decodePolyline(route.getString("geometry")),
                        route.getDouble("distance") / 1000.0,
                        route.getDouble("duration"));
            }
            return roads;
        } catch (Exception e) {
            Log.e(TAG, "getRoads: " + e.getMessage(), e);
            return new Road[] { new Road(waypoints) };
        }
    }

    private String getUrl(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(mServiceUrl);
        url.append("/route/v1/").append(mProfile).append('/');
        for (int i = 0; i < waypoints.size(); i++) {
            GeoPoint p = waypoints.get(i);
            if (i > 0)
                url.append(';');
            url.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        // Asks for steps=false and reads only distance, duration and geometry, so no turn-by-turn
        // nodes or legs are built, unlike osmbonuspack, which fills them from the route steps.
        url.append("?alternatives=true&overview=full&steps=false&geometries=polyline");
        return url.toString();
    }

    private String httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (mUserAgent != null && !mUserAgent.isEmpty())
                connection.setRequestProperty("User-Agent", mUserAgent);
            int code = connection.getResponseCode();
            // OSRM answers errors (e.g. NoRoute) with a 4xx code and a JSON body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                throw new Exception("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Decodes a polyline5 string: zigzag-encoded deltas of lat and lon * 1e5 in 5-bit chunks. */
    static ArrayList<GeoPoint> decodePolyline(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0, lat = 0, lon = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0, shift = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lon += delta[1];
            points.add(new GeoPoint(lat / 1e5, lon / 1e5));
        }
        return points;
    }
}
