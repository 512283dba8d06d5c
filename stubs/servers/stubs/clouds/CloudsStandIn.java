// Stand-in for the four photo clouds the app uploads to, which can't be had here: Flickr (OAuth 1.0a
// sign-in, REST API and upload, at /flickr), Google Photos (OAuth2 sign-in and token, Library API, at
// /googlephotos), Mail.Ru (OAuth sign-in and token, photos API, at /mailru) and VK (API methods and
// upload server, at /vk). The sign-in pages are plain stand-ins: they grant at once and send the
// browser back to the app's redirect address. Uploaded photos are kept in memory, and the albums,
// photo sizes, image addresses and Flickr's search in a bounding box answer from them.
package stubs.clouds;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Paths (each under its cloud's context):
 * <ul>
 * <li>/flickr/services/oauth/request_token, /authorize (sign-in page), /access_token;
 * /flickr/services/rest/ (flickr.photos.search, flickr.photos.getSizes,
 * flickr.photos.geo.setLocation); /flickr/services/upload/ (multipart "photo"); /flickr/photos/ID.</li>
 * <li>/googlephotos/o/oauth2/v2/auth (sign-in page), /o/oauth2/revoke, /oauth2/v4/token;
 * /googlephotos/v1/albums (list, create), /v1/albums/ID:share, /v1/uploads, /v1/mediaItems:batchCreate,
 * /v1/mediaItems:search, /v1/sharedAlbums/TOKEN, /v1/sharedAlbums:join; /googlephotos/media/ID.</li>
 * <li>/mailru/oauth/authorize (sign-in page), /mailru/oauth/token; /mailru/platform/api
 * (photos.getAlbums, photos.createAlbum, photos.upload); /mailru/photos/ID.</li>
 * <li>/vk/authorize (sign-in page); /vk/method/NAME (photos.getAlbums, photos.createAlbum,
 * photos.getUploadServer, photos.save); /vk/upload (multipart "file1"); /vk/photos/ID.</li>
 * </ul>
 * Tokens: Flickr and VK calls need a non-blank user token (any); Google Photos calls need an access
 * token this stand-in issued (from any non-blank refresh token); Mail.Ru calls need a session key it
 * issued (from any non-blank refresh token).
 */
public class CloudsStandIn {

    public static final String FLICKR = "flickr";
    public static final String GOOGLE_PHOTOS = "googlephotos";
    public static final String MAILRU = "mailru";
    public static final String VK = "vk";

    /** One uploaded photo. */
    public static class StoredPhoto {
        public final String cloud;
        public final String id;
        public final byte[] bytes;
        public final String fileName;
        public volatile String albumId;
        public volatile String title;
        public volatile String description;
        public volatile Double latitude;
        public volatile Double longitude;
        final int width;
        final int height;

        StoredPhoto(String cloud, String id, byte[] bytes, String fileName) {
            this.cloud = cloud;
            this.id = id;
            this.bytes = bytes;
            this.fileName = fileName;
            int w = 0;
            int h = 0;
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                if (image != null) {
                    w = image.getWidth();
                    h = image.getHeight();
                }
            } catch (Exception e) {
                // not an image the JDK reads: size unknown
            }
            this.width = w;
            this.height = h;
        }
    }

    /** One album of a cloud. */
    static class Album {
        final String id;
        final String title;
        volatile String shareToken;

        Album(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    private static final AtomicLong sIds = new AtomicLong(1000);
    private static final Map<String, StoredPhoto> sPhotos = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Album> sAlbums = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Bytes received but not yet saved into an album (Google upload tokens, VK hashes). */
    private static final Map<String, StoredPhoto> sPending = new ConcurrentHashMap<>();

    private static final Map<String, String> sFlickrRequestSecrets = new ConcurrentHashMap<>();
    private static final Map<String, String> sFlickrCallbacks = new ConcurrentHashMap<>();
    private static final Map<String, String> sFlickrVerifiers = new ConcurrentHashMap<>();
    private static final Set<String> sGoogleCodes = ConcurrentHashMap.newKeySet();
    private static final Set<String> sGoogleAccessTokens = ConcurrentHashMap.newKeySet();
    private static final Set<String> sMailRuSessionKeys = ConcurrentHashMap.newKeySet();

    public static void register(HttpServer server) {
        server.createContext("/" + FLICKR, CloudsStandIn::flickr);
        server.createContext("/" + GOOGLE_PHOTOS, CloudsStandIn::googlePhotos);
        server.createContext("/" + MAILRU, CloudsStandIn::mailRu);
        server.createContext("/" + VK, CloudsStandIn::vk);
    }

    /** The photos a cloud received, oldest first. */
    public static List<StoredPhoto> getPhotos(String cloud) {
        List<StoredPhoto> result = new ArrayList<>();
        synchronized (sPhotos) {
            for (StoredPhoto photo : sPhotos.values()) {
                if (photo.cloud.equals(cloud))
                    result.add(photo);
            }
        }
        return result;
    }

    /**
     * Stores a photo as if it had been uploaded, e.g. a public Flickr photo with a place for the
     * map search. Returns its id.
     */
    public static String addPhoto(String cloud, byte[] bytes, String title, Double latitude, Double longitude) {
        StoredPhoto photo = store(cloud, bytes, title);
        photo.title = title;
        photo.latitude = latitude;
        photo.longitude = longitude;
        return photo.id;
    }

    /** Forgets every photo, album and token. */
    public static void clear() {
        sPhotos.clear();
        sAlbums.clear();
        sPending.clear();
        sFlickrRequestSecrets.clear();
        sFlickrCallbacks.clear();
        sFlickrVerifiers.clear();
        sGoogleCodes.clear();
        sGoogleAccessTokens.clear();
        sMailRuSessionKeys.clear();
    }

    //**********************************************************************************************
    //  Flickr
    //**********************************************************************************************

    private static void flickr(HttpExchange exchange) throws IOException {
        try {
            String path = subPath(exchange, FLICKR);
            if (path.equals("/services/upload") || path.equals("/services/upload/")) {
                flickrUpload(exchange);
                return;
            }
            Map<String, String> params = params(exchange);
            if (path.equals("/services/oauth/request_token")) {
                // Flickr checks the OAuth signature against the consumer secret, but here a
                // request token is issued whenever oauth_consumer_key and oauth_signature are
                // merely non-blank.
                if (blank(params.get("oauth_consumer_key")) || blank(params.get("oauth_signature"))) {
                    send(exchange, 401, "text/plain", "oauth_problem=parameter_absent");
                    return;
                }
                String token = newId("rt");
                String secret = newId("rts");
                sFlickrRequestSecrets.put(token, secret);
                if (!blank(params.get("oauth_callback")))
                    sFlickrCallbacks.put(token, params.get("oauth_callback"));
                send(exchange, 200, "text/plain", "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + secret);
            } else if (path.equals("/services/oauth/authorize")) {
                String token = params.get("oauth_token");
                String callback = token == null ? null : sFlickrCallbacks.getOrDefault(token, params.get("redirect_uri"));
                if (token == null || !sFlickrRequestSecrets.containsKey(token) || blank(callback)) {
                    send(exchange, 400, "text/html", "<html><body>Unknown request token</body></html>");
                    return;
                }
                String verifier = newId("v");
                sFlickrVerifiers.put(token, verifier);
                redirect(exchange, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier));
            } else if (path.equals("/services/oauth/access_token")) {
                String token = params.get("oauth_token");
                String verifier = params.get("oauth_verifier");
                if (token == null || verifier == null || !verifier.equals(sFlickrVerifiers.remove(token))
                        || blank(params.get("oauth_signature"))) {
                    send(exchange, 401, "text/plain", "oauth_problem=token_rejected");
                    return;
                }
                sFlickrRequestSecrets.remove(token);
                // Flickr returns the signed-in account's own name, NSID and username, but this
                // reply always carries the same fixed account, and any request token that was
                // verified once is accepted.
                send(exchange, 200, "text/plain", "fullname=Stand-in%20User&oauth_token=" + newId("at") + "&oauth_token_secret="
                        + newId("ats") + "&user_nsid=10000001%40N01&username=standin");
            } else if (path.equals("/services/rest") || path.equals("/services/rest/")) {
                flickrRest(exchange, params);
            } else if (path.startsWith("/photos/")) {
                sendPhoto(exchange, FLICKR, path.substring("/photos/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void flickrRest(HttpExchange exchange, Map<String, String> params) throws IOException {
        String method = String.valueOf(params.get("method"));
        JsonObject reply = new JsonObject();
        // Flickr rejects unknown API keys, but here any non-blank api_key or oauth_consumer_key is
        // accepted.
        if (blank(params.get("api_key")) && blank(params.get("oauth_consumer_key"))) {
            flickrFail(exchange, 100, "Invalid API Key (Key not found)");
            return;
        }
        switch (method) {
            case "flickr.photos.search": {
                String[] box = String.valueOf(params.get("bbox")).split(",");
                // Flickr also searches by text, tags, user and other criteria, but here only a
                // four-number bbox yields results, and every other search gets error 3.
                if (box.length != 4) {
                    flickrFail(exchange, 3, "Parameterless searches have been disabled");
                    return;
                }
                double minLon = Double.parseDouble(box[0]);
                double minLat = Double.parseDouble(box[1]);
                double maxLon = Double.parseDouble(box[2]);
                double maxLat = Double.parseDouble(box[3]);
                int perPage = params.containsKey("per_page") ? Integer.parseInt(params.get("per_page")) : 100;
                String base = baseUrl(exchange);
                JsonArray photos = new JsonArray();
                for (StoredPhoto photo : getPhotos(FLICKR)) {
                    if (photo.latitude == null || photo.longitude == null)
                        continue;
                    if (photo.latitude < minLat || photo.latitude > maxLat || photo.longitude < minLon || photo.longitude > maxLon)
                        continue;
                    if (photos.size() >= perPage)
                        break;
                    String url = base + "/" + FLICKR + "/photos/" + photo.id;
                    JsonObject item = new JsonObject();
                    item.addProperty("id", photo.id);
                    // Flickr returns each photo's real owner, secret, server and farm, but these
                    // are fixed here, and every url_ size points at the same original bytes.
                    item.addProperty("owner", "10000001@N01");
                    item.addProperty("secret", "0");
                    item.addProperty("server", "0");
                    item.addProperty("farm", 0);
                    item.addProperty("title", photo.title == null ? "" : photo.title);
                    item.addProperty("ispublic", 1);
                    item.addProperty("latitude", photo.latitude);
                    item.addProperty("longitude", photo.longitude);
                    item.addProperty("accuracy", 16);
                    item.addProperty("url_o", url);
                    item.addProperty("url_l", url);
                    item.addProperty("url_z", url);
                    photos.add(item);
                }
                JsonObject page = new JsonObject();
                // The page parameter is ignored: the reply is always page 1 of 1, holding at most
                // per_page matches, where Flickr pages through all matches.
                page.addProperty("page", 1);
                page.addProperty("pages", 1);
                page.addProperty("perpage", perPage);
                page.addProperty("total", photos.size());
                page.add("photo", photos);
                reply.add("photos", page);
                break;
            }
            case "flickr.photos.getSizes": {
                StoredPhoto photo = sPhotos.get(FLICKR + ":" + params.get("photo_id"));
                if (photo == null) {
                    flickrFail(exchange, 1, "Photo not found");
                    return;
                }
                String url = baseUrl(exchange) + "/" + FLICKR + "/photos/" + photo.id;
                JsonArray sizes = new JsonArray();
                // Flickr lists many sizes with scaled dimensions and separate images, but here
                // three labels all report the original width and height and the same URL.
                for (String label : new String[]{"Medium 640", "Large", "Original"}) {
                    JsonObject size = new JsonObject();
                    size.addProperty("label", label);
                    size.addProperty("width", photo.width);
                    size.addProperty("height", photo.height);
                    size.addProperty("source", url);
                    size.addProperty("url", url);
                    size.addProperty("media", "photo");
                    sizes.add(size);
                }
                JsonObject sizesObject = new JsonObject();
                sizesObject.addProperty("canblog", 0);
                sizesObject.addProperty("canprint", 0);
                sizesObject.addProperty("candownload", 1);
                sizesObject.add("size", sizes);
                reply.add("sizes", sizesObject);
                break;
            }
            case "flickr.photos.geo.setLocation": {
                // Flickr checks the signature and the write permission of the token, but here
                // non-blank oauth_token and oauth_signature are enough.
                if (blank(params.get("oauth_token")) || blank(params.get("oauth_signature"))) {
                    flickrFail(exchange, 99, "Insufficient permissions");
                    return;
                }
                StoredPhoto photo = sPhotos.get(FLICKR + ":" + params.get("photo_id"));
                if (photo == null) {
                    flickrFail(exchange, 1, "Photo not found");
                    return;
                }
                photo.latitude = Double.parseDouble(params.get("lat"));
                photo.longitude = Double.parseDouble(params.get("lon"));
                break;
            }
            default:
                flickrFail(exchange, 112, "Method \"" + method + "\" not found");
                return;
        }
        reply.addProperty("stat", "ok");
        send(exchange, 200, "application/json", reply.toString());
    }

    private static void flickrFail(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("stat", "fail");
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        send(exchange, 200, "application/json", reply.toString());
    }

    private static void flickrUpload(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = multipart(exchange, readBody(exchange));
        Part photoPart = parts.get("photo");
        String error = null;
        // Flickr verifies the upload's OAuth signature, but here only the presence of oauth_token
        // and oauth_signature is checked.
        if (blank(text(parts, "oauth_token")) || blank(text(parts, "oauth_signature")))
            error = "<err code=\"98\" msg=\"Invalid auth token\" />";
        else if (photoPart == null || photoPart.bytes.length == 0)
            error = "<err code=\"2\" msg=\"No photo specified\" />";
        if (error != null) {
            send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n" + error + "\n</rsp>");
            return;
        }
        StoredPhoto photo = store(FLICKR, photoPart.bytes, photoPart.fileName);
        photo.title = text(parts, "title");
        photo.description = text(parts, "description");
        send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + photo.id + "</photoid>\n</rsp>");
    }

    //**********************************************************************************************
    //  Google Photos
    //**********************************************************************************************

    private static void googlePhotos(HttpExchange exchange) throws IOException {
        try {
            String path = subPath(exchange, GOOGLE_PHOTOS);
            if (path.equals("/o/oauth2/v2/auth")) {
                Map<String, String> params = params(exchange);
                String redirect = params.get("redirect_uri");
                if (blank(redirect)) {
                    send(exchange, 400, "text/html", "<html><body>redirect_uri missing</body></html>");
                    return;
                }
                String code = newId("code");
                sGoogleCodes.add(code);
                redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                        + (params.containsKey("state") ? "&state=" + enc(params.get("state")) : "")
                        + "&scope=" + enc(String.valueOf(params.get("scope"))));
                return;
            }
            // Google invalidates the revoked token, but here nothing is removed from
            // sGoogleAccessTokens, so the token keeps working.
            if (path.equals("/o/oauth2/revoke")) {
                send(exchange, 200, "application/json", "{}");
                return;
            }
            if (path.equals("/oauth2/v4/token")) {
                Map<String, String> params = params(exchange);
                JsonObject reply = new JsonObject();
                String grantType = String.valueOf(params.get("grant_type"));
                // Google also checks client_id, client_secret and redirect_uri, and accepts a
                // refresh token only if it issued it. Here none of these are checked, and any
                // non-blank refresh_token gets a new access token.
                if (grantType.equals("authorization_code") && params.get("code") != null && sGoogleCodes.remove(params.get("code"))) {
                    reply.addProperty("refresh_token", newId("1//rt"));
                } else if (!(grantType.equals("refresh_token") && !blank(params.get("refresh_token")))) {
                    send(exchange, 400, "application/json", "{\"error\": \"invalid_grant\", \"error_description\": \"Bad Request\"}");
                    return;
                }
                String accessToken = newId("ya29.at");
                sGoogleAccessTokens.add(accessToken);
                reply.addProperty("access_token", accessToken);
                reply.addProperty("token_type", "Bearer");
                // Google sends expires_in as a number and expires the token after about an hour.
                // Here it is the string "3599", and tokens never expire.
                reply.addProperty("expires_in", "3599");
                reply.addProperty("scope", "https://www.googleapis.com/auth/photoslibrary https://www.googleapis.com/auth/photoslibrary.sharing");
                send(exchange, 200, "application/json", reply.toString());
                return;
            }
            if (path.startsWith("/media/")) {
                String id = path.substring("/media/".length());
                // the app may add "=w..-h..-c" for a size
                sendPhoto(exchange, GOOGLE_PHOTOS, id.contains("=") ? id.substring(0, id.indexOf('=')) : id);
                return;
            }
            if (!googleAuthorized(exchange)) {
                googleError(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
                return;
            }
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.equals("/v1/albums") && !post) {
                // Google pages the album list with pageSize and nextPageToken, but here every
                // album comes back in one reply.
                JsonArray albums = new JsonArray();
                synchronized (sAlbums) {
                    for (Map.Entry<String, Album> entry : sAlbums.entrySet()) {
                        if (entry.getKey().startsWith(GOOGLE_PHOTOS + ":"))
                            albums.add(googleAlbum(exchange, entry.getValue()));
                    }
                }
                JsonObject reply = new JsonObject();
                reply.add("albums", albums);
                send(exchange, 200, "application/json", reply.toString());
            } else if (path.equals("/v1/albums") && post) {
                JsonObject body = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                String title = body.getAsJsonObject("album").get("title").getAsString();
                Album album = new Album(newId("album"), title);
                sAlbums.put(GOOGLE_PHOTOS + ":" + album.id, album);
                send(exchange, 200, "application/json", googleAlbum(exchange, album).toString());
            } else if (path.startsWith("/v1/albums/") && path.endsWith(":share") && post) {
                readBody(exchange);
                Album album = sAlbums.get(GOOGLE_PHOTOS + ":" + path.substring("/v1/albums/".length(), path.length() - ":share".length()));
                if (album == null) {
                    googleError(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
                    return;
                }
                if (album.shareToken == null)
                    album.shareToken = newId("share");
                JsonObject reply = new JsonObject();
                reply.add("shareInfo", googleShareInfo(exchange, album));
                send(exchange, 200, "application/json", reply.toString());
            } else if (path.equals("/v1/uploads") && post) {
                String fileName = exchange.getRequestHeaders().getFirst("X-Goog-Upload-File-Name");
                byte[] bytes = readBody(exchange);
                if (bytes.length == 0) {
                    googleError(exchange, 400, "INVALID_ARGUMENT", "No bytes");
                    return;
                }
                String uploadToken = newId("upload");
                // Google requires the raw upload protocol headers, but here only
                // X-Goog-Upload-File-Name is read, and any non-empty body becomes a pending photo.
                sPending.put(uploadToken, new StoredPhoto(GOOGLE_PHOTOS, newNumericId(), bytes, fileName));
                send(exchange, 200, "text/plain", uploadToken);
            } else if (path.equals("/v1/mediaItems:batchCreate") && post) {
                JsonObject body = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                String albumId = body.has("albumId") ? body.get("albumId").getAsString() : null;
                if (albumId != null && !sAlbums.containsKey(GOOGLE_PHOTOS + ":" + albumId)) {
                    googleError(exchange, 400, "INVALID_ARGUMENT", "Invalid album ID.");
                    return;
                }
                JsonArray results = new JsonArray();
                for (com.google.gson.JsonElement element : body.getAsJsonArray("newMediaItems")) {
                    JsonObject newItem = element.getAsJsonObject();
                    String uploadToken = newItem.getAsJsonObject("simpleMediaItem").get("uploadToken").getAsString();
                    JsonObject result = new JsonObject();
                    result.addProperty("uploadToken", uploadToken);
                    StoredPhoto photo = sPending.remove(uploadToken);
                    JsonObject status = new JsonObject();
                    if (photo == null) {
                        status.addProperty("code", 3);
                        status.addProperty("message", "Invalid upload token");
                    } else {
                        photo.albumId = albumId;
                        photo.description = newItem.has("description") ? newItem.get("description").getAsString() : null;
                        sPhotos.put(GOOGLE_PHOTOS + ":" + photo.id, photo);
                        status.addProperty("message", "Success");
                        result.add("mediaItem", googleMediaItem(exchange, photo));
                    }
                    result.add("status", status);
                    results.add(result);
                }
                JsonObject reply = new JsonObject();
                reply.add("newMediaItemResults", results);
                send(exchange, 200, "application/json", reply.toString());
            } else if (path.equals("/v1/mediaItems:search") && post) {
                JsonObject body = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                String albumId = body.has("albumId") ? body.get("albumId").getAsString() : null;
                JsonArray items = new JsonArray();
                // Google pages the search results and honours filters, but here pagination and
                // every field except albumId are ignored.
                for (StoredPhoto photo : getPhotos(GOOGLE_PHOTOS)) {
                    if (albumId == null || albumId.equals(photo.albumId))
                        items.add(googleMediaItem(exchange, photo));
                }
                JsonObject reply = new JsonObject();
                reply.add("mediaItems", items);
                send(exchange, 200, "application/json", reply.toString());
            } else if (path.equals("/v1/sharedAlbums:join") && post) {
                JsonObject body = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                Album album = googleAlbumByShareToken(body.get("shareToken").getAsString());
                if (album == null) {
                    googleError(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
                    return;
                }
                JsonObject reply = new JsonObject();
                reply.add("album", googleAlbum(exchange, album));
                send(exchange, 200, "application/json", reply.toString());
            } else if (path.startsWith("/v1/sharedAlbums/") && !post) {
                Album album = googleAlbumByShareToken(path.substring("/v1/sharedAlbums/".length()));
                if (album == null) {
                    googleError(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
                    return;
                }
                send(exchange, 200, "application/json", googleAlbum(exchange, album).toString());
            } else {
                googleError(exchange, 404, "NOT_FOUND", "Not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static boolean googleAuthorized(HttpExchange exchange) {
        String token = query(exchange.getRequestURI().getRawQuery()).get("access_token");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && authorization != null && authorization.startsWith("Bearer "))
            token = authorization.substring("Bearer ".length());
        return token != null && sGoogleAccessTokens.contains(token);
    }

    private static Album googleAlbumByShareToken(String shareToken) {
        synchronized (sAlbums) {
            for (Map.Entry<String, Album> entry : sAlbums.entrySet()) {
                if (entry.getKey().startsWith(GOOGLE_PHOTOS + ":") && shareToken.equals(entry.getValue().shareToken))
                    return entry.getValue();
            }
        }
        return null;
    }

    private static JsonObject googleAlbum(HttpExchange exchange, Album album) {
        JsonObject result = new JsonObject();
        result.addProperty("id", album.id);
        result.addProperty("title", album.title);
        result.addProperty("productUrl", baseUrl(exchange) + "/" + GOOGLE_PHOTOS + "/album/" + album.id);
        // Google reports whether the album is writeable, but here every album claims isWriteable
        // true, and googleShareInfo always claims isJoined and isOwned.
        result.addProperty("isWriteable", true);
        int count = 0;
        for (StoredPhoto photo : getPhotos(GOOGLE_PHOTOS)) {
            if (album.id.equals(photo.albumId))
                count++;
        }
        result.addProperty("mediaItemsCount", String.valueOf(count));
        if (album.shareToken != null)
            result.add("shareInfo", googleShareInfo(exchange, album));
        return result;
    }

    private static JsonObject googleShareInfo(HttpExchange exchange, Album album) {
        JsonObject options = new JsonObject();
        options.addProperty("isCollaborative", true);
        options.addProperty("isCommentable", true);
        JsonObject shareInfo = new JsonObject();
        shareInfo.add("sharedAlbumOptions", options);
        shareInfo.addProperty("shareableUrl", baseUrl(exchange) + "/" + GOOGLE_PHOTOS + "/share/" + album.shareToken);
        shareInfo.addProperty("shareToken", album.shareToken);
        shareInfo.addProperty("isJoined", true);
        shareInfo.addProperty("isOwned", true);
        return shareInfo;
    }

    private static JsonObject googleMediaItem(HttpExchange exchange, StoredPhoto photo) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("width", String.valueOf(photo.width));
        metadata.addProperty("height", String.valueOf(photo.height));
        JsonObject item = new JsonObject();
        item.addProperty("id", photo.id);
        if (photo.description != null)
            item.addProperty("description", photo.description);
        item.addProperty("productUrl", baseUrl(exchange) + "/" + GOOGLE_PHOTOS + "/item/" + photo.id);
        item.addProperty("baseUrl", baseUrl(exchange) + "/" + GOOGLE_PHOTOS + "/media/" + photo.id);
        // Google reports each item's actual MIME type, but here every item says image/jpeg
        // whatever its bytes, and sendPhoto serves every photo as image/jpeg too.
        item.addProperty("mimeType", "image/jpeg");
        item.add("mediaMetadata", metadata);
        item.addProperty("filename", photo.fileName);
        return item;
    }

    private static void googleError(HttpExchange exchange, int code, String status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("status", status);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        send(exchange, code, "application/json", reply.toString());
    }

    //**********************************************************************************************
    //  Mail.Ru
    //**********************************************************************************************

    private static void mailRu(HttpExchange exchange) throws IOException {
        try {
            String path = subPath(exchange, MAILRU);
            if (path.equals("/oauth/authorize")) {
                Map<String, String> params = params(exchange);
                String redirect = params.get("redirect_uri");
                if (blank(redirect) || blank(params.get("client_id"))) {
                    send(exchange, 400, "text/html", "<html><body>client_id and redirect_uri are needed</body></html>");
                    return;
                }
                // Mail.Ru asks the user to approve and issues a real token, but here the grant is
                // immediate, with fresh random tokens and a numeric user id taken from the shared
                // id counter.
                redirect(exchange, redirect + "#access_token=" + newId("at") + "&token_type=bearer&expires_in=86400&refresh_token="
                        + newId("rt") + "&x_mailru_vid=" + newNumericId());
            } else if (path.equals("/oauth/token")) {
                Map<String, String> params = params(exchange);
                if (!"refresh_token".equals(params.get("grant_type")) || blank(params.get("refresh_token")) || blank(params.get("client_id"))) {
                    send(exchange, 400, "application/json", "{\"error\": \"invalid_request\", \"error_description\": \"refresh_token and client_id are needed\"}");
                    return;
                }
                String sessionKey = newId("sk");
                sMailRuSessionKeys.add(sessionKey);
                JsonObject reply = new JsonObject();
                reply.addProperty("access_token", sessionKey);
                reply.addProperty("token_type", "bearer");
                reply.addProperty("expires_in", 86400);
                send(exchange, 200, "application/json", reply.toString());
            } else if (path.equals("/platform/api")) {
                mailRuApi(exchange);
            } else if (path.startsWith("/photos/")) {
                sendPhoto(exchange, MAILRU, path.substring("/photos/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void mailRuApi(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        Map<String, Part> parts = Collections.emptyMap();
        byte[] body = readBody(exchange);
        if (contentType.startsWith("multipart/form-data")) {
            parts = multipart(exchange, body);
            for (Map.Entry<String, Part> part : parts.entrySet()) {
                if (part.getValue().fileName == null)
                    params.put(part.getKey(), new String(part.getValue().bytes, StandardCharsets.UTF_8));
            }
        } else {
            params.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        // The Mail.Ru platform API checks sig as an MD5 signature of the parameters, but here any
        // non-blank app_id and sig pass, and only session_key is checked against the issued keys.
        if (blank(params.get("app_id")) || blank(params.get("sig"))) {
            mailRuError(exchange, 100, "One of the parameters specified is missing or invalid");
            return;
        }
        if (params.get("session_key") == null || !sMailRuSessionKeys.contains(params.get("session_key"))) {
            mailRuError(exchange, 102, "Session expired or invalid");
            return;
        }
        String base = baseUrl(exchange);
        switch (String.valueOf(params.get("method"))) {
            case "photos.getAlbums": {
                JsonArray albums = new JsonArray();
                synchronized (sAlbums) {
                    for (Map.Entry<String, Album> entry : sAlbums.entrySet()) {
                        if (!entry.getKey().startsWith(MAILRU + ":"))
                            continue;
                        JsonObject album = new JsonObject();
                        album.addProperty("aid", entry.getValue().id);
                        album.addProperty("title", entry.getValue().title);
                        album.addProperty("link", base + "/" + MAILRU + "/album/" + entry.getValue().id);
                        albums.add(album);
                    }
                }
                send(exchange, 200, "application/json", albums.toString());
                break;
            }
            case "photos.createAlbum": {
                if (blank(params.get("name"))) {
                    mailRuError(exchange, 100, "name is missing");
                    return;
                }
                Album album = new Album(newNumericId(), params.get("name"));
                sAlbums.put(MAILRU + ":" + album.id, album);
                JsonObject reply = new JsonObject();
                reply.addProperty("aid", album.id);
                reply.addProperty("title", album.title);
                send(exchange, 200, "application/json", reply.toString());
                break;
            }
            case "photos.upload": {
                Part file = parts.get("img_file");
                Album album = sAlbums.get(MAILRU + ":" + params.get("aid"));
                if (file == null || file.bytes.length == 0 || album == null) {
                    mailRuError(exchange, 100, "img_file and a known aid are needed");
                    return;
                }
                StoredPhoto photo = store(MAILRU, file.bytes, file.fileName);
                photo.albumId = album.id;
                photo.title = params.get("name");
                photo.description = params.get("description");
                String url = base + "/" + MAILRU + "/photos/" + photo.id;
                JsonObject targetAlbum = new JsonObject();
                targetAlbum.addProperty("link", base + "/" + MAILRU + "/album/" + album.id);
                JsonObject reply = new JsonObject();
                reply.addProperty("pid", photo.id);
                reply.addProperty("aid", album.id);
                reply.addProperty("owner", "1");
                reply.addProperty("src", url);
                reply.addProperty("src_big", url);
                reply.addProperty("src_small", url);
                reply.addProperty("created", String.valueOf(System.currentTimeMillis() / 1000L));
                reply.addProperty("title", photo.title == null ? "" : photo.title);
                reply.add("target_album", targetAlbum);
                send(exchange, 200, "application/json", reply.toString());
                break;
            }
            default:
                mailRuError(exchange, 3, "Unknown method called");
        }
    }

    private static void mailRuError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        send(exchange, 200, "application/json", reply.toString());
    }

    //**********************************************************************************************
    //  VK
    //**********************************************************************************************

    private static void vk(HttpExchange exchange) throws IOException {
        try {
            String path = subPath(exchange, VK);
            if (path.equals("/authorize")) {
                String redirect = params(exchange).get("redirect_uri");
                if (blank(redirect)) {
                    send(exchange, 400, "text/html", "<html><body>redirect_uri missing</body></html>");
                    return;
                }
                // VK returns the signed-in user's id, but here the redirect always gives user_id
                // 1, and any non-blank access_token is later accepted by vkMethod.
                redirect(exchange, redirect + "#access_token=" + newId("vk1.a") + "&expires_in=0&user_id=1");
            } else if (path.startsWith("/method/")) {
                vkMethod(exchange, path.substring("/method/".length()), params(exchange));
            } else if (path.equals("/upload")) {
                String albumId = query(exchange.getRequestURI().getRawQuery()).get("aid");
                Part file = multipart(exchange, readBody(exchange)).get("file1");
                if (file == null || file.bytes.length == 0) {
                    send(exchange, 200, "application/json", "{\"server\": \"1\", \"photos_list\": \"[]\", \"aid\": \"" + albumId + "\", \"hash\": \"\"}");
                    return;
                }
                String hash = newId("h");
                StoredPhoto photo = new StoredPhoto(VK, newNumericId(), file.bytes, file.fileName);
                photo.albumId = albumId;
                sPending.put(hash, photo);
                JsonArray list = new JsonArray();
                JsonObject entry = new JsonObject();
                entry.addProperty("photo", hash);
                list.add(entry);
                JsonObject reply = new JsonObject();
                reply.addProperty("server", "1");
                reply.addProperty("photos_list", list.toString());
                reply.addProperty("aid", albumId);
                reply.addProperty("hash", hash);
                send(exchange, 200, "application/json", reply.toString());
            } else if (path.startsWith("/photos/")) {
                sendPhoto(exchange, VK, path.substring("/photos/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void vkMethod(HttpExchange exchange, String method, Map<String, String> params) throws IOException {
        // VK validates the access token and requires the API version parameter v, but here only a
        // non-blank access_token is needed.
        if (blank(params.get("access_token"))) {
            vkError(exchange, 5, "User authorization failed: no access_token passed.");
            return;
        }
        String base = baseUrl(exchange);
        switch (method) {
            case "photos.getAlbums": {
                JsonArray items = new JsonArray();
                synchronized (sAlbums) {
                    for (Map.Entry<String, Album> entry : sAlbums.entrySet()) {
                        if (!entry.getKey().startsWith(VK + ":"))
                            continue;
                        JsonObject album = new JsonObject();
                        album.addProperty("id", Long.parseLong(entry.getValue().id));
                        album.addProperty("owner_id", 1);
                        album.addProperty("title", entry.getValue().title);
                        items.add(album);
                    }
                }
                JsonObject response = new JsonObject();
                response.addProperty("count", items.size());
                response.add("items", items);
                vkResponse(exchange, response);
                break;
            }
            case "photos.createAlbum": {
                if (blank(params.get("title"))) {
                    vkError(exchange, 100, "One of the parameters specified was missing or invalid: title is undefined");
                    return;
                }
                Album album = new Album(newNumericId(), params.get("title"));
                sAlbums.put(VK + ":" + album.id, album);
                JsonObject response = new JsonObject();
                response.addProperty("id", Long.parseLong(album.id));
                response.addProperty("owner_id", 1);
                response.addProperty("title", album.title);
                vkResponse(exchange, response);
                break;
            }
            case "photos.getUploadServer": {
                String albumId = params.get("album_id");
                if (albumId == null || !sAlbums.containsKey(VK + ":" + albumId)) {
                    vkError(exchange, 114, "Invalid album id");
                    return;
                }
                JsonObject response = new JsonObject();
                response.addProperty("upload_url", base + "/" + VK + "/upload?aid=" + enc(albumId));
                response.addProperty("album_id", Long.parseLong(albumId));
                response.addProperty("user_id", 1);
                vkResponse(exchange, response);
                break;
            }
            case "photos.save": {
                // VK's photos.save also needs the server and photos_list values from the upload,
                // but here only hash is checked. The album_id param replaces the one recorded at
                // upload.
                StoredPhoto photo = params.get("hash") == null ? null : sPending.remove(params.get("hash"));
                if (photo == null) {
                    vkError(exchange, 100, "One of the parameters specified was missing or invalid: photos_list is invalid");
                    return;
                }
                if (params.get("album_id") != null)
                    photo.albumId = params.get("album_id");
                sPhotos.put(VK + ":" + photo.id, photo);
                String url = base + "/" + VK + "/photos/" + photo.id;
                JsonArray sizes = new JsonArray();
                // VK returns several sizes scaled from the image, but here the s size is a fixed
                // 75 by 75 and both sizes point at the same original bytes.
                JsonObject small = new JsonObject();
                small.addProperty("type", "s");
                small.addProperty("width", 75);
                small.addProperty("height", 75);
                small.addProperty("url", url);
                sizes.add(small);
                JsonObject full = new JsonObject();
                full.addProperty("type", "w");
                full.addProperty("width", photo.width);
                full.addProperty("height", Math.max(photo.height, 76));
                full.addProperty("url", url);
                sizes.add(full);
                JsonObject saved = new JsonObject();
                saved.addProperty("id", Long.parseLong(photo.id));
                saved.addProperty("album_id", photo.albumId == null ? 0 : Long.parseLong(photo.albumId));
                saved.addProperty("owner_id", 1);
                saved.add("sizes", sizes);
                saved.addProperty("text", "");
                saved.addProperty("date", System.currentTimeMillis() / 1000L);
                JsonArray response = new JsonArray();
                response.add(saved);
                JsonObject reply = new JsonObject();
                reply.add("response", response);
                send(exchange, 200, "application/json", reply.toString());
                break;
            }
            default:
                vkError(exchange, 3, "Unknown method passed");
        }
    }

    private static void vkResponse(HttpExchange exchange, JsonObject response) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        send(exchange, 200, "application/json", reply.toString());
    }

    private static void vkError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        send(exchange, 200, "application/json", reply.toString());
    }

    //**********************************************************************************************
    //  Helpers
    //**********************************************************************************************

    /** One part of a multipart body; fileName is null for a plain field. */
    static class Part {
        final String fileName;
        final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private static StoredPhoto store(String cloud, byte[] bytes, String fileName) {
        StoredPhoto photo = new StoredPhoto(cloud, newNumericId(), bytes, fileName);
        sPhotos.put(cloud + ":" + photo.id, photo);
        return photo;
    }

    private static void sendPhoto(HttpExchange exchange, String cloud, String id) throws IOException {
        StoredPhoto photo = sPhotos.get(cloud + ":" + id);
        if (photo == null) {
            send(exchange, 404, "text/plain", "no such photo");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, photo.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(photo.bytes);
        }
    }

    private static String subPath(HttpExchange exchange, String cloud) {
        return exchange.getRequestURI().getPath().substring(cloud.length() + 1);
    }

    /** The address this server was reached at, e.g. http://127.0.0.1:8123. */
    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty())
            host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        return "http://" + host;
    }

    private static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String newNumericId() {
        return String.valueOf(sIds.incrementAndGet());
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String text(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? null : new String(part.bytes, StandardCharsets.UTF_8);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Query parameters plus those of a form-encoded or multipart body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = readBody(exchange);
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                for (Map.Entry<String, Part> part : multipart(exchange, body).entrySet()) {
                    if (part.getValue().fileName == null)
                        params.put(part.getKey(), new String(part.getValue().bytes, StandardCharsets.UTF_8));
                }
            } else {
                params.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
        }
        return params;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Splits a multipart/form-data body into its parts by field name. */
    private static Map<String, Part> multipart(HttpExchange exchange, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0)
            return parts;
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\""))
            boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            // the part lies between the CRLF after the delimiter and the CRLF before the next one
            int partStart = start;
            if (partStart + 1 < body.length && body[partStart] == '\r' && body[partStart + 1] == '\n')
                partStart += 2;
            int partEnd = next;
            if (partEnd - 2 >= partStart && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n')
                partEnd -= 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd >= 0 && headersEnd <= partEnd) {
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                String name = headerValue(headers, "name");
                String fileName = headerValue(headers, "filename");
                byte[] content = new byte[partEnd - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                if (name != null)
                    parts.put(name, new Part(fileName, content));
            }
            pos = next;
        }
        return parts;
    }

    private static String headerValue(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:"))
                continue;
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) {
                    String value = item.substring(key.length() + 1);
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
                        value = value.substring(1, value.length() - 1);
                    return value;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/html", "<html><body><a href=\"" + location + "\">Continue</a></body></html>");
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
