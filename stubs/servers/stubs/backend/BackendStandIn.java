// Stand-in for the app's own backend server (PhotoTrackerBackend / UserOperation), which can't be
// had: a small working replacement that stores what the app sends (in memory) and answers from that
// store, on 127.0.0.1. The app reaches it through the setting "backend_rest_root"
// (http://127.0.0.1:PORT/backend). Calls and replies as described in /work/shared/backend-api.md.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves every backend call under the context path /backend. Replies are always HTTP 200 with
 * JSON: the expected object or list, or an HttpResponse {"ErrorCode":n,"ErrorDescription":"..."}.
 * Besides the app's calls there is one control call for tests, user_black_list/set?email=E&black_listed=true|false,
 * since the app itself never sets that flag.
 */
public class BackendStandIn {

    public static final String CONTEXT_PATH = "/backend";

    private static final String TAG = "BackendStandIn";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final BackendStore sStore = new BackendStore();

    //region Error codes and texts (as in the app's http.HttpResponse)

    static final int SUCCESS = 0;
    static final int ERROR_MANDATORY_PARAMETERS = 1;
    static final int ERROR_EMAIL_EXISTS = 2;
    static final int ERROR_WRONG_EMAIL_OR_PASSWORD = 5;
    static final int ERROR_USER_IS_NOT_ACTIVE = 6;
    static final int ERROR_USER_NO_ACCESS = 7;
    static final int ERROR_NO_TRACK_FOUND = 10;
    static final int ERROR_NO_COMMENT_FOUND = 17;
    static final int ERROR_ADD_FRIEND_FAILED = 22;
    static final int ERROR_ACCEPT_FRIEND_FAILED = 23;
    static final int ERROR_USER_NOT_EXISTS = 26;
    static final int ERROR_NO_MESSAGE_FOUND = 30;
    static final int ERROR_NO_BLOB_FOUND = 40;
    static final int ERROR_EMAIL_DOES_NOT_EXIST = 43;
    static final int ERROR_USER_HAS_BEEN_DELETED = 46;

    private static final Map<Integer, String> DESCRIPTIONS = new LinkedHashMap<>();
    static {
        DESCRIPTIONS.put(ERROR_MANDATORY_PARAMETERS, "Mandatory parameters should be defined.");
        DESCRIPTIONS.put(ERROR_EMAIL_EXISTS, "User with such e-mail is already existed. Please provide another e-mail address or use reset password function.");
        DESCRIPTIONS.put(ERROR_WRONG_EMAIL_OR_PASSWORD, "Wrong user e-mail or password. Please try again.");
        DESCRIPTIONS.put(ERROR_USER_IS_NOT_ACTIVE, "User is not active yet.\nYou should complete the registration process first in the provided e-mail box.\nThen try again to login.");
        DESCRIPTIONS.put(ERROR_USER_NO_ACCESS, "You don't have access to Travel Tracker.\nYour wrong access token is: %s.\nPlease log off and log in again.");
        DESCRIPTIONS.put(ERROR_NO_TRACK_FOUND, "Track with provided id not found.");
        DESCRIPTIONS.put(ERROR_NO_COMMENT_FOUND, "Comment with provided id not found.");
        DESCRIPTIONS.put(ERROR_ADD_FRIEND_FAILED, "Error occurred when trying to add new friend. Please try again.");
        DESCRIPTIONS.put(ERROR_ACCEPT_FRIEND_FAILED, "Error occurred when trying to accept friend request. Please try again.");
        DESCRIPTIONS.put(ERROR_USER_NOT_EXISTS, "Such user not exists. Please provide correct user information and try again.");
        DESCRIPTIONS.put(ERROR_NO_MESSAGE_FOUND, "Message with provided id not found.");
        DESCRIPTIONS.put(ERROR_NO_BLOB_FOUND, "Blob with provided id not found.");
        DESCRIPTIONS.put(ERROR_EMAIL_DOES_NOT_EXIST, "User with such e-mail are not registered. Please provide correct e-mail address and try again.");
        DESCRIPTIONS.put(ERROR_USER_HAS_BEEN_DELETED, "This account has been deleted.\nIf you want to restore Your account please contact technical support.\nIt can be restored if it's not too late..");
    }

    /** An error reply; thrown by the calls and written as an HttpResponse. */
    static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int mCode;

        Failure(int code, Object... args) {
            super(String.format(DESCRIPTIONS.get(code), args));
            mCode = code;
        }
    }

    /** The HttpResponse JSON for a code and description. */
    static JsonObject response(int code, String description) {
        JsonObject response = new JsonObject();
        response.addProperty("ErrorCode", code);
        response.addProperty("ErrorDescription", description);
        return response;
    }

    static JsonObject success(String description) {
        return response(SUCCESS, description);
    }

    //endregion

    /** One request: its query parameters, body and (once checked) the calling user. */
    static class Call {
        final Map<String, String> mParams;
        final String mBody;
        JsonObject mMe;

        Call(Map<String, String> params, String body) {
            mParams = params;
            mBody = body;
        }

        /** The parameter, or null when missing, blank or the text "null" (Uri.encode(null)). */
        String param(String name) {
            String value = mParams.get(name);
            return BackendStore.isBlank(value) || "null".equals(value) ? null : value;
        }

        String mandatory(String name) throws Failure {
            String value = param(name);
            if (value == null)
                throw new Failure(ERROR_MANDATORY_PARAMETERS);
            return value;
        }

        long longParam(String name) {
            String value = param(name);
            try {
                return value == null ? 0 : Long.parseLong(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        JsonObject body() throws Failure {
            try {
                JsonElement element = JsonParser.parseString(mBody);
                if (element.isJsonObject())
                    return element.getAsJsonObject();
            } catch (RuntimeException e) {
                // falls through
            }
            throw new Failure(ERROR_MANDATORY_PARAMETERS);
        }

        String meUUID() {
            return BackendStore.str(mMe, "mUUID");
        }
    }

    public static void register(HttpServer server) {
        server.createContext(CONTEXT_PATH, BackendStandIn::handle);
    }

    /** The new password that the last reset of the address mailed, or null. */
    public static String mailedPassword(String email) {
        return UserCalls.MAILED_PASSWORDS.get(email);
    }

    /** Drops everything stored (for tests that want a fresh backend). */
    public static void clear() {
        synchronized (sStore) {
            sStore.mUsers.clear();
            sStore.mTokens.clear();
            sStore.mTracks.clear();
            sStore.mComments.clear();
            sStore.mLikes.clear();
            sStore.mPhotoLikes.clear();
            sStore.mFriends.clear();
            sStore.mMessages.clear();
            sStore.mNotices.clear();
            sStore.mPOIs.clear();
            sStore.mBlobs.clear();
            sStore.mAvatars.clear();
            sStore.mLocations.clear();
            sStore.mBlackListed.clear();
        }
        UserCalls.MAILED_PASSWORDS.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(CONTEXT_PATH.length());
        if (path.startsWith("/"))
            path = path.substring(1);
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Call call = new Call(parseQuery(exchange.getRequestURI().getRawQuery()), body);

        Object reply;
        String contentType = "application/json; charset=UTF-8";
        try {
            synchronized (sStore) {
                if (path.startsWith("map/")) {
                    reply = ContentCalls.mapPage(sStore, path, call);
                    contentType = "text/html; charset=UTF-8";
                } else {
                    reply = dispatch(path, call);
                }
            }
        } catch (Failure f) {
            reply = response(f.mCode, f.getMessage());
        } catch (RuntimeException e) {
            System.err.println(TAG + ": " + path + ": " + e);
            reply = response(ERROR_MANDATORY_PARAMETERS, "Stand-in failure: " + e);
        }
        if (reply == null) {
            byte[] text = ("Unknown backend call: " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(404, text.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(text);
            }
            return;
        }
        byte[] bytes = (reply instanceof String ? (String) reply : GSON.toJson((JsonElement) reply))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One backend call. */
    interface Handler {
        Object run(BackendStore store, Call call) throws Failure;
    }

    /** Calls made without an access token. */
    private static final Map<String, Handler> OPEN_CALLS = new LinkedHashMap<>();
    /** Calls that carry access_token; the handler finds the caller in Call.mMe. */
    private static final Map<String, Handler> USER_CALLS = new LinkedHashMap<>();
    static {
        OPEN_CALLS.put("users/register", UserCalls::register);
        OPEN_CALLS.put("users/login", UserCalls::login);
        OPEN_CALLS.put("users/login_register_google", UserCalls::loginRegisterGoogle);
        OPEN_CALLS.put("users/reset_password", UserCalls::resetPassword);
        OPEN_CALLS.put("user_black_list/set", SocialCalls::setBlackListed);

        USER_CALLS.put("users/apply", UserCalls::apply);
        USER_CALLS.put("users/delete_current_user", UserCalls::deleteCurrentUser);
        USER_CALLS.put("users/query", UserCalls::query);
        USER_CALLS.put("users/get", UserCalls::get);
        USER_CALLS.put("tracks/save", ContentCalls::saveTrack);
        USER_CALLS.put("tracks/query", ContentCalls::queryTracks);
        USER_CALLS.put("tracks/get", ContentCalls::getTrack);
        USER_CALLS.put("comments/save", ContentCalls::saveComment);
        USER_CALLS.put("comments/comment", ContentCalls::addComment);
        USER_CALLS.put("comments/delete", ContentCalls::deleteComment);
        USER_CALLS.put("comments/query", ContentCalls::queryComments);
        USER_CALLS.put("likes/like", (s, c) -> ContentCalls.like(s, c, false));
        USER_CALLS.put("likes/get", (s, c) -> ContentCalls.getLikes(s, c, false));
        USER_CALLS.put("photo_likes/like", (s, c) -> ContentCalls.like(s, c, true));
        USER_CALLS.put("photo_likes/get", (s, c) -> ContentCalls.getLikes(s, c, true));
        USER_CALLS.put("pois/save", ContentCalls::savePOI);
        USER_CALLS.put("pois/delete", ContentCalls::deletePOI);
        USER_CALLS.put("pois/query", ContentCalls::queryPOIs);
        USER_CALLS.put("messages/message", SocialCalls::sendMessage);
        USER_CALLS.put("messages/query", SocialCalls::queryMessages);
        USER_CALLS.put("messages/delete", SocialCalls::deleteMessage);
        USER_CALLS.put("friends/query", SocialCalls::queryFriends);
        USER_CALLS.put("friends/add", SocialCalls::addFriend);
        USER_CALLS.put("friends/accept", SocialCalls::acceptFriend);
        USER_CALLS.put("friends/decline", SocialCalls::declineFriend);
        USER_CALLS.put("notifications/query", SocialCalls::queryNotifications);
        USER_CALLS.put("blobs/get", SocialCalls::getBlob);
        USER_CALLS.put("user_black_list/is_black_listed", SocialCalls::isBlackListed);
        USER_CALLS.put("user_location/save", SocialCalls::saveLocation);
        USER_CALLS.put("user_location/delete", SocialCalls::deleteLocation);
        USER_CALLS.put("user_location/query", SocialCalls::queryLocations);
        USER_CALLS.put("user_avatars/save", SocialCalls::saveAvatar);
        USER_CALLS.put("user_avatars/query", SocialCalls::queryAvatars);
    }

    /** Runs a call; null for an unknown path. A bad or missing access token gives error 7. */
    private static Object dispatch(String path, Call call) throws Failure {
        Handler handler = OPEN_CALLS.get(path);
        if (handler != null)
            return handler.run(sStore, call);
        handler = USER_CALLS.get(path);
        if (handler == null)
            return null;

        String token = call.param("access_token");
        JsonObject me = sStore.userByToken(token);
        if (me == null || BackendStore.isDeleted(me))
            throw new Failure(ERROR_USER_NO_ACCESS, token);
        call.mMe = me;
        return handler.run(sStore, call);
    }

    /** Decodes a raw query string; a repeated name keeps its last value. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return result;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(name, value);
        }
        return result;
    }
}
