// Stand-ins for two outside services that can't be had here: RunKeeper (its OAuth2 sign-in and the
// fitness-activity API, at /runkeeper) and the Realtime-Database-style JSON store of the donation
// messages (at /donations). Both keep what they receive in memory.
package stubs.exports;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RunKeeper: GET /runkeeper/apps/authorize sends the browser back to redirect_uri with a code;
 * POST /runkeeper/apps/token trades a code for a token; POST /runkeeper/fitnessActivities with
 * "Authorization: Bearer TOKEN" stores an activity (201, or 401 for an unknown token).
 * Donations: GET /donations/donation_messages.json gives the stored messages by key, PUT
 * /donations/donation_messages/KEY.json stores one.
 */
public class ExportsStandIn {

    private static final Set<String> sCodes = ConcurrentHashMap.newKeySet();
    private static final Set<String> sTokens = ConcurrentHashMap.newKeySet();
    private static final List<JsonObject> sActivities = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, JsonElement> sDonations = Collections.synchronizedMap(new LinkedHashMap<>());

    public static void register(HttpServer server) {
        server.createContext("/runkeeper", ExportsStandIn::runKeeper);
        server.createContext("/donations", ExportsStandIn::donations);
    }

    /** The activities RunKeeper received, oldest first. */
    public static List<JsonObject> getActivities() {
        synchronized (sActivities) {
            return new ArrayList<>(sActivities);
        }
    }

    /** A token as the sign-in would hand it out. */
    public static String newToken() {
        String token = UUID.randomUUID().toString();
        sTokens.add(token);
        return token;
    }

    private static void runKeeper(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/apps/authorize")) {
            // The authorize step redirects at once with a fresh code, with no sign-in page and no
            // check of client_id, and it never passes a state parameter back, which OAuth2
            // requires when the request carried one.
            String code = UUID.randomUUID().toString();
            sCodes.add(code);
            String redirect = query(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
            exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            send(exchange, 302, "");
        } else if (path.endsWith("/apps/token")) {
            // Only the code is read here: client_id, client_secret, redirect_uri and grant_type
            // are ignored, whereas an OAuth2 token endpoint checks them before issuing a token.
            String code = query(body(exchange)).get("code");
            if (code == null || !sCodes.remove(code)) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            send(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + newToken() + "\"}");
        } else if (path.endsWith("/fitnessActivities") && "POST".equals(exchange.getRequestMethod())) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !sTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "");
                return;
            }
            JsonObject activity = JsonParser.parseString(body(exchange)).getAsJsonObject();
            sActivities.add(activity);
            exchange.getResponseHeaders().set("Location", "/fitnessActivities/" + sActivities.size());
            send(exchange, 201, "");
        } else {
            send(exchange, 404, "");
        }
    }

    private static void donations(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/donations".length());
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/donation_messages.json")) {
            // When nothing is stored this sends {}, whereas the Realtime Database REST API answers
            // null for an empty location.
            JsonObject all = new JsonObject();
            synchronized (sDonations) {
                sDonations.forEach(all::add);
            }
            send(exchange, 200, all.toString());
        } else if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith("/donation_messages/")
                && path.endsWith(".json")) {
            String key = path.substring("/donation_messages/".length(), path.length() - ".json".length());
            JsonElement message = JsonParser.parseString(body(exchange));
            sDonations.put(key, message);
            send(exchange, 200, message.toString());
        } else {
            send(exchange, 404, "");
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null)
            return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
