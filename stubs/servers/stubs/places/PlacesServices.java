// Stand-ins for the outside map services the app calls: OSRM routing (/osrm), Nominatim place
// search (/nominatim) and the Yandex translate API (/translate).
package stubs.places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the routing, place search and translate stand-ins on a shared server. The app reaches
 * them through its settings "osrm_service_url" (http://127.0.0.1:PORT/osrm), "nominatim_url"
 * (http://127.0.0.1:PORT/nominatim/search) and "translate_url" (http://127.0.0.1:PORT/translate).
 */
public class PlacesServices {

    public static void register(HttpServer server) {
        server.createContext("/osrm", new OsrmRouteHandler());
        server.createContext("/nominatim", new NominatimSearchHandler());
        server.createContext("/translate", new TranslateHandler());
    }

    /** Decodes a query or form string into names with all their values, in order. */
    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return result;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    /** First value of a query parameter, or null. */
    static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
