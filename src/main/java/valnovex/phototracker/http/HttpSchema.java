/*
 * Holds the string constants used to address the backend: a root URL, path segments, content-type
 * names, and, in HttpParameters, the query-parameter keys. Path segments start with a slash so
 * they concatenate directly; for example REST_ROOT + USERS + SAVE ends in "/users/save". Nothing
 * here builds URLs; callers join the pieces themselves. Each value is therefore part of the
 * request contract, and changing one breaks any code that still uses the old text.
 */
package valnovex.phototracker.http;

public class HttpSchema {

    /**
     * Has no trailing slash, so appending a segment that begins with "/" yields exactly one
     * separator between them.
     */
    public static final String REST_ROOT = "https://www.backend-service.example/backend";
    /**
     * Path separator. The nested HttpParameters declares its own SEPARATOR "&", which hides this
     * one inside that class, so code there must qualify HttpSchema.SEPARATOR to get the slash.
     */
    public static final String SEPARATOR = "/";
    public static final String GET = "/get";
    public static final String QUERY = "/query";
    public static final String QUERY_ALL = "/queryall";
    public static final String SAVE = "/save";
    public static final String DELETE = "/delete";
    public static final String APPLY = "/apply";
    public static final String WEB = "/web";
    public static final String USERS = "/users";
    public static final String TRACKS = "/tracks";
    public static final String FRIENDS = "/friends";
    public static final String NOTIFICATIONS = "/notifications";
    /**
     * A MIME type name rather than a path segment, as is APPLICATION_JSON below.
     */
    public static final String TEXT_HTML = "text/html";
    public static final String UTILS = "/utils";
    /**
     * Composite prefixes built by concatenation; for example WEB_USERS is "/web/users" and
     * WEB_TRACKS is "/web/tracks".
     */
    public static final String WEB_USERS = WEB + USERS;
    public static final String WEB_TRACKS = WEB + TRACKS;
    public static final String WEB_FRIENDS = WEB + FRIENDS;
    public static final String APPLICATION_JSON = "application/json";
    public static final String MAP = "/map";
    public static final String POIS = "/pois";
    public static final String USER_LOCATION = "/user_location";
    public static final String USER_BLACK_LIST = "/user_black_list";
    /**
     * Unlike its neighbours it has no leading slash, so joining it onto a path needs SEPARATOR
     * first. The full sub-paths are spelled out separately as LOCATION_ERRORS_FIX and
     * LOCATION_ERRORS_STATS.
     */
    public static final String LOCATION_ERRORS = "location_errors";
    public static final String BLOCK_PIRATES = "/block_pirates";

    /**
     * Query-parameter keys, without "=" or "&". A query is built from key=value pairs joined by
     * this class's SEPARATOR; for example USER_UUID with value "u1" and PAGE with value 2 give
     * "user_uuid=u1&page=2".
     */
    public static class HttpParameters {
        public static final String SEPARATOR = "&";
        public static final String TYPE = "type";
        public static final String TIME_STAMP = "time_stamp";
        public static final String SERVER_TIME_STAMP = "server_time_stamp";
        public static final String MIN_SERVER_TIME_STAMP = "min_server_time_stamp";
        public static final String COMMENT_UUID = "comment_uuid";
        public static final String FRIEND_USER_UUID = "friend_user_uuid";
        public static final String MESSAGE = "message";
        public static final String USER_UUID = "user_uuid";
        public static final String TRACK_ID = "track_id";
        public static final String COMMENT = "comment";
        public static final String PARENT_COMMENT_UUID = "parent_comment_uuid";
        public static final String LIKE = "like";
        public static final String FAVORITES_TRACKS = "favorites_tracks";
        public static final String EXCEPT_USER_UUID = "except_user_uuid";
        public static final String HIDE_TRACKS = "hide_tracks";
        public static final String MESSAGE_UUID = "message_uuid";
        public static final String PHOTO_NAME = "photo_name";
        public static final String LOCALE = "locale";
        public static final String SIGNATURE = "signature";
        public static final String SERVICE_DESK = "service_desk";
        public static final String BLOB_UUID = "blob_uuid";
        public static final String GOOGLE_EMAIL = "google_email";
        public static final String GOOGLE_ID = "google_id";
        public static final String REGISTER_TOKEN = "register_token";
        public static final String SMOOTH_TRACK = "smooth_track";
        public static final String ACCESS_TOKEN = "access_token";
        /**
         * The key string differs from the constant's name; only the value is sent in requests, so
         * renaming the constant is harmless but editing the string is not.
         */
        public static final String MAILRU_REFRESH_TOKEN = "mailru_access_token";
        public static final String GOOGLE_PHOTOS_ACCESS_TOKEN = "google_photos_access_token";
        public static final String GOOGLE_PHOTOS_ACCESS_TOKEN_PRO = "google_photos_access_token_pro";
        public static final String VK_ACCESS_TOKEN = "vk_access_token";
        public static final String VK_ACCESS_TOKEN_PRO = "vk_access_token_pro";
        public static final String MAILRU_UID = "mailru_uid";
        public static final String FLICKR_ACCESS_TOKEN = "flickr_access_token";
        public static final String FLICKR_ACCESS_TOKEN_SECRET = "flickr_access_token_secret";
        public static final String POI_UUID = "poi_uuid";
        public static final String PHOTO_CLOUD_TYPE = "photo_cloud_type";
        public static final String TIME_ZONE = "time_zone";
        public static final String NAME = "name";
        public static final String FULLNAME = "fullname";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String PAGE = "page";
        public static final String ADD_INFO = "add_info";
    }

    /**
     * Further path segments, also with leading slashes, appended after REST_ROOT and a resource
     * segment in the same way.
     */
    public static final String ACCEPT = "/accept";
    public static final String DECLINE = "/decline";
    public static final String COMMENT = "/comment";
    public static final String COMMENTS = "/comments";
    public static final String LIKE = "/like";
    public static final String LIKES = "/likes";
    public static final String MESSAGE = "/message";
    public static final String MESSAGES = "/messages";
    public static final String PHOTO = "/photo";
    public static final String PHOTO_LIKES = "/photo_likes";
    public static final String USER_AVATARS = "/user_avatars";
    public static final String BLOBS = "/blobs";
    /**
     * Written out literally, but equal to WEB + USER_AVATARS, so keep the two in step if either
     * changes.
     */
    public static final String WEB_USER_AVATARS = "/web/user_avatars";
    public static final String CONFIRM = "/confirm";
    public static final String RESET_PASSWORD = "/reset_password";
    public static final String CONFIRM_RESET_PASSWORD = "/confirm_reset_password";
    public static final String CONFIRM_DELETE_USER = "/confirm_delete_user";
    public static final String MAKE_ALL_REGULAR = "/make_all_regular";
    public static final String RECALC_ADD_INFO = "/recalc_add_info";
    public static final String DELETE_CURRENT_USER = "/delete_current_user";
    public static final String CLEAR = "/clear";
    public static final String CLEAR_INACTIVE = "/clear_inactive";
    public static final String REMOVE = "/remove";
    public static final String PAGES_COUNT = "/pages_count";
    public static final String UPDATE_COMMENT_SERVER_TIMESTAMP = "/update_comment_server_timestamp";
    public static final String REGISTER = "/register";
    public static final String LOGIN = "/login";
    public static final String ADD = "/add";
    public static final String CHANGE = "/change";

    public static final String LOGIN_REGISTER_GOOGLE = "/login_register_google";

    public static final String CORRECT_TOKENS = "/correct_tokens";

    /**
     * Multi-level paths written in full; each equals SEPARATOR + LOCATION_ERRORS followed by
     * "/fix" or "/stats".
     */
    public static final String LOCATION_ERRORS_FIX = "/location_errors/fix";
    public static final String LOCATION_ERRORS_STATS = "/location_errors/stats";
    public static final String IS_BLACK_LISTED = "/is_black_listed";
    public static final String PREMIUM = "/premium";
    public static final String RESTORE_USER = "/restore_user";
}
