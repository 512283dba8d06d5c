// Stand-in for the Yandex translate API (translate.yandex.net/api/v1.5/tr.json/translate): answers
// in its reply form with the text it was given; nothing is translated.
package stubs.places;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers GET (or form POST) /translate?key=...&text=...&lang=en-ru with
 * {"code":200,"lang":"en-ru","text":["..."]}: each text parameter given back unchanged, and the
 * lang asked ("dest" alone when no source was given). The key is not checked. Without lang it
 * answers HTTP 400 {"code":502,"message":"Invalid parameter: lang"}.
 */
class TranslateHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = PlacesServices.parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            PlacesServices.parseQuery(body).forEach((name, values) ->
                    params.computeIfAbsent(name, k -> new ArrayList<>()).addAll(values));
        }
        String lang = PlacesServices.first(params, "lang");
        if (lang == null || lang.trim().isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 502);
            error.addProperty("message", "Invalid parameter: lang");
            PlacesServices.sendJson(exchange, 400, error.toString());
            return;
        }
        JsonArray text = new JsonArray();
        List<String> texts = params.get("text");
        if (texts != null) {
            for (String value : texts)
                text.add(value);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("lang", lang);
        reply.add("text", text);
        PlacesServices.sendJson(exchange, 200, reply.toString());
    }
}
