// Stand-in for the Nominatim search service (nominatim.openstreetmap.org/search): looks places up in
// the small list places.json beside this file.
package stubs.places;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers GET /nominatim/search?q=...&format=jsonv2&limit=N[&viewbox=lon1,lat1,lon2,lat2&bounded=1]
 * with a jsonv2 array of the places whose name or display_name holds every word of q (ignoring
 * case), inside the view box when bounded=1, most important first, at most limit (default 10,
 * at most 40). Each place's icon points at GET /nominatim/ui/mapicons/{name}.png, a small drawn PNG.
 */
class NominatimSearchHandler implements HttpHandler {

    private static final String PLACES_FILE = "stubs/servers/stubs/places/places.json";
    private static final String LICENCE = "Data © OpenStreetMap contributors, ODbL 1.0. https://osm.org/copyright";
    private static final String ICON_PATH = "/nominatim/ui/mapicons/";

    private final List<JsonObject> mPlaces = new ArrayList<>();

    NominatimSearchHandler() {
        for (JsonElement place : loadPlaces().getAsJsonArray("places"))
            mPlaces.add(place.getAsJsonObject());
        mPlaces.sort((a, b) -> Double.compare(b.get("importance").getAsDouble(), a.get("importance").getAsDouble()));
    }

    /** Reads places.json from the class path, or else from the project directory. */
    private static JsonObject loadPlaces() {
        try {
            InputStream in = NominatimSearchHandler.class.getResourceAsStream("places.json");
            Path file = Paths.get(PLACES_FILE);
            if (in == null)
                in = Files.newInputStream(file);
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read places.json: " + e, e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(ICON_PATH) && path.endsWith(".png")) {
            String name = path.substring(ICON_PATH.length(), path.length() - 4);
            // Any name gets a drawn circle whose hue comes from the name's hash, not the real map
            // icon image that Nominatim serves.
            PlacesServices.send(exchange, 200, "image/png", drawIcon(name));
            return;
        }
        if (!path.matches("/nominatim(/|/search(\\.php)?/?)?")) {
            PlacesServices.sendJson(exchange, 404, "{\"error\":\"Unknown path: " + path.replace("\"", "") + "\"}");
            return;
        }

        // The format parameter is never read, so format=json also gets jsonv2 fields such as
        // category, where Nominatim's json form names that field class.
        Map<String, List<String>> query = PlacesServices.parseQuery(exchange.getRequestURI().getRawQuery());
        String q = PlacesServices.first(query, "q");
        String[] words = q == null ? new String[0] : q.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        int limit = 10;
        String limitValue = PlacesServices.first(query, "limit");
        if (limitValue != null && limitValue.matches("\\d+"))
            limit = Math.max(1, Math.min(40, Integer.parseInt(limitValue)));
        double[] box = null; // {minLon, minLat, maxLon, maxLat}
        String viewBox = PlacesServices.first(query, "viewbox");
        // A viewbox without bounded=1 is ignored entirely here, while Nominatim uses it to prefer
        // places inside the box.
        if ("1".equals(PlacesServices.first(query, "bounded")) && viewBox != null) {
            String[] v = viewBox.split(",");
            if (v.length == 4) {
                double lon1 = Double.parseDouble(v[0].trim()), lat1 = Double.parseDouble(v[1].trim());
                double lon2 = Double.parseDouble(v[2].trim()), lat2 = Double.parseDouble(v[3].trim());
                box = new double[] { Math.min(lon1, lon2), Math.min(lat1, lat2), Math.max(lon1, lon2), Math.max(lat1, lat2) };
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();

        JsonArray result = new JsonArray();
        for (JsonObject place : mPlaces) {
            if (result.size() >= limit || words.length == 0 || words[0].isEmpty())
                break;
            if (!matches(place, words))
                continue;
            double lat = place.get("lat").getAsDouble();
            double lon = place.get("lon").getAsDouble();
            if (box != null && (lon < box[0] || lat < box[1] || lon > box[2] || lat > box[3]))
                continue;
            result.add(toJsonV2(place, host));
        }
        PlacesServices.sendJson(exchange, 200, result.toString());
    }

    private static boolean matches(JsonObject place, String[] words) {
        String text = (place.get("name").getAsString() + " " + place.get("display_name").getAsString())
                .toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!text.contains(word))
                return false;
        }
        return true;
    }

    /** One place in Nominatim's jsonv2 form; lat, lon and the bounding box are strings there. */
    private static JsonObject toJsonV2(JsonObject place, String host) {
        JsonObject item = new JsonObject();
        item.add("place_id", place.get("place_id"));
        item.addProperty("licence", LICENCE);
        item.add("osm_type", place.get("osm_type"));
        item.add("osm_id", place.get("osm_id"));
        item.addProperty("lat", place.get("lat").getAsString());
        item.addProperty("lon", place.get("lon").getAsString());
        item.add("category", place.get("category"));
        item.add("type", place.get("type"));
        item.add("place_rank", place.get("place_rank"));
        item.add("importance", place.get("importance"));
        item.add("addresstype", place.get("addresstype"));
        item.add("name", place.get("name"));
        item.add("display_name", place.get("display_name"));
        JsonArray boundingBox = new JsonArray();
        for (JsonElement value : place.getAsJsonArray("boundingbox"))
            boundingBox.add(value.getAsString());
        item.add("boundingbox", boundingBox);
        if (place.has("icon"))
            item.addProperty("icon", "http://" + host + ICON_PATH + place.get("icon").getAsString() + ".png");
        return item;
    }

    /** A 20x20 PNG: a filled circle whose colour follows the icon name. */
    private static byte[] drawIcon(String name) throws IOException {
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.7f, 0.8f));
        g.fillOval(1, 1, 18, 18);
        g.setColor(Color.WHITE);
        g.fillOval(7, 7, 6, 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
