// Stand-in for the OSRM v5 route service (router.project-osrm.org): computes a straight-line route
// through the waypoints, and an alternative road between two waypoints.
package stubs.places;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers GET /osrm/route/v1/{profile}/{lon,lat;lon,lat...}?... with one route whose geometry runs
 * in straight segments through the waypoints, a point at least every 100 m, as a polyline5 string.
 * With alternatives=true and two waypoints, a second route follows: through a point off the straight
 * line, a quarter of its length to the side of its middle. The distance is the haversine length in
 * meters, the duration the distance at the profile's speed: car (driving) 50 km/h, bike (cycling)
 * 15 km/h, foot (walking) 5 km/h.
 */
class OsrmRouteHandler implements HttpHandler {

    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double MAX_STEP_M = 100;
    private static final int MAX_STEPS_PER_LEG = 1000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Path after the context: /route/v1/{profile}/{coordinates}
        String path = exchange.getRequestURI().getPath().substring("/osrm".length());
        String[] parts = path.split("/");
        if (parts.length != 5 || !parts[0].isEmpty() || !"route".equals(parts[1]) || !"v1".equals(parts[2])) {
            sendError(exchange, "InvalidUrl", "URL string malformed: " + path);
            return;
        }
        double speed = speedMetersPerSecond(parts[3]);
        if (speed <= 0) {
            sendError(exchange, "InvalidUrl", "Unknown profile: " + parts[3]);
            return;
        }
        String coordinates = parts[4].endsWith(".json") ? parts[4].substring(0, parts[4].length() - 5) : parts[4];
        List<double[]> waypoints = new ArrayList<>(); // each {lat, lon}
        try {
            for (String pair : coordinates.split(";")) {
                String[] lonLat = pair.split(",");
                if (lonLat.length != 2)
                    throw new NumberFormatException(pair);
                waypoints.add(new double[] { Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]) });
            }
        } catch (NumberFormatException e) {
            sendError(exchange, "InvalidQuery", "Query string malformed close to: " + e.getMessage());
            return;
        }
        if (waypoints.size() < 2) {
            sendError(exchange, "InvalidQuery", "At least two coordinates are needed");
            return;
        }
        for (double[] p : waypoints) {
            if (Math.abs(p[0]) > 90 || Math.abs(p[1]) > 180) {
                sendError(exchange, "InvalidValue", "Invalid coordinate value.");
                return;
            }
        }

        JsonArray routes = new JsonArray();
        routes.add(route(waypoints, null, speed));
        String alternatives = PlacesServices.first(PlacesServices.parseQuery(exchange.getRequestURI().getRawQuery()), "alternatives");
        if (waypoints.size() == 2 && "true".equals(alternatives))
            routes.add(route(waypoints, offLine(waypoints.get(0), waypoints.get(1)), speed));

        JsonArray waypointsJson = new JsonArray();
        for (double[] p : waypoints) {
            JsonObject waypoint = new JsonObject();
            waypoint.addProperty("hint", "");
            waypoint.addProperty("distance", 0);
            waypoint.addProperty("name", "");
            JsonArray location = new JsonArray();
            location.add(p[1]);
            location.add(p[0]);
            waypoint.add("location", location);
            waypointsJson.add(waypoint);
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("code", "Ok");
        reply.add("routes", routes);
        reply.add("waypoints", waypointsJson);
        PlacesServices.sendJson(exchange, 200, reply.toString());
    }

    /** A route through the waypoints, each leg by way of the via point when one is given. */
    private static JsonObject route(List<double[]> waypoints, double[] via, double speed) {
        List<double[]> geometry = new ArrayList<>();
        geometry.add(waypoints.get(0));
        JsonArray legs = new JsonArray();
        double distance = 0;
        for (int i = 1; i < waypoints.size(); i++) {
            List<double[]> points = via == null ? Arrays.asList(waypoints.get(i - 1), waypoints.get(i))
                    : Arrays.asList(waypoints.get(i - 1), via, waypoints.get(i));
            double legDistance = 0;
            for (int p = 1; p < points.size(); p++) {
                double[] from = points.get(p - 1);
                double[] to = points.get(p);
                double segment = haversine(from, to);
                int steps = (int) Math.min(MAX_STEPS_PER_LEG, Math.max(1, Math.ceil(segment / MAX_STEP_M)));
                for (int s = 1; s <= steps; s++) {
                    double f = (double) s / steps;
                    geometry.add(new double[] { from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f });
                }
                legDistance += segment;
            }
            JsonObject leg = new JsonObject();
            leg.add("steps", new JsonArray());
            leg.addProperty("summary", "");
            leg.addProperty("weight", round1(legDistance / speed));
            leg.addProperty("duration", round1(legDistance / speed));
            leg.addProperty("distance", round1(legDistance));
            legs.add(leg);
            distance += legDistance;
        }

        JsonObject route = new JsonObject();
        route.addProperty("geometry", encodePolyline(geometry));
        route.add("legs", legs);
        route.addProperty("weight_name", "duration");
        route.addProperty("weight", round1(distance / speed));
        route.addProperty("duration", round1(distance / speed));
        route.addProperty("distance", round1(distance));
        return route;
    }

    /** The {lat, lon} point a quarter of the line's length to the side of its middle. */
    private static double[] offLine(double[] a, double[] b) {
        double midLat = (a[0] + b[0]) / 2;
        double scale = Math.cos(Math.toRadians(midLat)); // a degree of longitude is this much of one of latitude
        double dLat = b[0] - a[0];
        double dLon = (b[1] - a[1]) * scale;
        return new double[] { midLat + dLon / 4, (a[1] + b[1]) / 2 - dLat / 4 / scale };
    }

    /** Speed of a profile in m/s, or 0 for an unknown profile. */
    private static double speedMetersPerSecond(String profile) {
        switch (profile) {
            case "car":
            case "driving":
                return 50 / 3.6;
            case "bike":
            case "bicycle":
            case "cycling":
                return 15 / 3.6;
            case "foot":
            case "walking":
                return 5 / 3.6;
            default:
                return 0;
        }
    }

    /** OSRM's error form: HTTP 400 with {"code":..., "message":...}. */
    private static void sendError(HttpExchange exchange, String code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        PlacesServices.sendJson(exchange, 400, reply.toString());
    }

    /** Great-circle distance in meters between two {lat, lon} points. */
    static double haversine(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** Google encoded polyline, precision 1e5, of {lat, lon} points. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lon = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lon - lastLon, sb);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
