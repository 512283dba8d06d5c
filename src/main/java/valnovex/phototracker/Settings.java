/*
 * Typed accessors for the app's persisted preferences, shared through one lazily created instance.
 * Each setting pairs a public key string with a getter, and often a setter, that goes through
 * BaseSettings' getBoolean, getInt, getLong or getString, mostly falling back to a resource
 * default when nothing is stored. Enum-valued settings are stored as integer codes and mapped back
 * by each enum's fromInteger; interval settings are stored as array indexes and turned into values
 * by the matching ByIndex method. Structured values such as map bounds, routes, locations, search
 * results and the last backend error are stored as JSON text through AppGson and parsed back on
 * read, with parse failures producing null. Service endpoint getters return a stored override or a
 * built-in root.
 */
package valnovex.phototracker;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.fragment.XAxisTypesDialogFragment;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.nominatim.SearchMapPlacesTask;
import valnovex.phototracker.translate.Translate;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ThemeHelper;
import valnovex.phototracker.utils.Utils;

/**
 * Holds no settings state of its own; every value lives in the store behind BaseSettings, so two
 * readers always see what the last setter wrote under the same key.
 */
public class Settings extends BaseSettings {
    private static final String TAG = "Settings";

    /**
     * Shared instance created on the first get call and kept for the life of the process.
     */
    private static Settings mSettings;

    /**
     * Creates the instance on first call only, so the Context passed then is the one handed to
     * BaseSettings; the context argument of every later call is ignored.
     */
    public static Settings get(Context context) {
        if (Utils.isNull(mSettings)) {
            mSettings = new Settings(context);
        }
        return(mSettings);
    }

    /**
     * Private so that callers go through get and all share one instance.
     */
    private Settings(Context context) {
        super(context);
    }

    /**
     * These directory names are slash-separated relative paths; the attachments and download
     * folders begin with BACKUP_DIRECTORY_NAME's value, so renaming that folder means updating the
     * others to match.
     */
    public static final String ATTACHMENTS_DIRECTORY_NAME = "Travel tracker/Attachments";
    private static final String ATTACHMENTS_SUB_DIRECTORY_NAME = "Attachments";
    public static final String BACKUP_DIRECTORY_NAME = "Travel tracker";
    public static final String GOOGLE_DRIVE_TEMP_DIRECTORY_NAME = "Travel tracker/GoogleDrive_download";
    public static final String GOOGLE_DRIVE_TEMP_DIRECTORY_ATTACHMENTS_NAME = "Travel tracker/GoogleDrive_download/Attachments";

    /**
     * Key strings are the names values are filed under in the store; changing one leaves values
     * saved under the old name unreachable, and the rest fall back to their defaults.
     */
    public final static String KEY_MAP_MINI_PHOTOS_SWITCH = "map_mini_photos_switch";
    public boolean isMapMiniPhotos() {
        // Returns the stored switch state, or the value from the resource default when the key has
        // never been written.
        return getBoolean(KEY_MAP_MINI_PHOTOS_SWITCH, getResourceBoolean(R.bool.map_mini_photos_default));
    }

    public final static String KEY_MAP_SMOOTH_TRACK_SWITCH = "map_smooth_track_switch";
    public boolean isMapSmoothTrack() {
        return getBoolean(KEY_MAP_SMOOTH_TRACK_SWITCH, getResourceBoolean(R.bool.map_smooth_track_default));
    }

    public final static String KEY_MAP_DISTANCE_MARKERS_SWITCH = "map_distance_markers_switch";
    public boolean isMapDistanceMarkers() {
        return getBoolean(KEY_MAP_DISTANCE_MARKERS_SWITCH, getResourceBoolean(R.bool.map_distance_markers_default));
    }

    public final static String KEY_MAP_FLICKR_START_SCREEN_PHOTOS_SWITCH = "flickr_start_screen_switch";
    public boolean isFlickrStartScreenPhotos() {
        return getBoolean(KEY_MAP_FLICKR_START_SCREEN_PHOTOS_SWITCH, getResourceBoolean(R.bool.flickr_photos_start_sceen_default));
    }

    public final static String KEY_MAP_FLICKR_MYTRACKS_FEED_PHOTOS_SWITCH = "flickr_mytracks_feed_switch";
    public boolean isFlickrMyTracksFeedPhotos() {
        return getBoolean(KEY_MAP_FLICKR_MYTRACKS_FEED_PHOTOS_SWITCH, getResourceBoolean(R.bool.flickr_photos_mytracks_feed_default));
    }

    public final static String KEY_MAP_FLICKR_RECORDING_TRACK_PHOTOS_SWITCH = "flickr_recording_track_switch";
    public boolean isFlickrRecordingTrackPhotos() {
        return getBoolean(KEY_MAP_FLICKR_RECORDING_TRACK_PHOTOS_SWITCH, getResourceBoolean(R.bool.flickr_photos_recording_track_default));
    }

    public final static String KEY_MAP_FLICKR_ORIGINAL_PHOTO_SIZE_SWITCH = "flickr_original_photo_size";
    public boolean isFlickrOriginalPhotoSize() {
        return getBoolean(KEY_MAP_FLICKR_ORIGINAL_PHOTO_SIZE_SWITCH, getResourceBoolean(R.bool.flickr_original_photo_size_default));
    }

    public final static String KEY_MAP_FLICKR_PHOTOS_PERCENT = "flickr_photos_percent";
    // Stored value is relative to the resource maximum; converted to percent
    public int getFlickrPhotosPercent() {
        int defaultValue = getResourceInt(R.integer.flickr_photos_percent_default);
        int maxValue = getResourceInt(R.integer.flickr_photos_percent_max);
        // Example: a stored value of 3 with a resource maximum of 4 gives 3 / 4 * 100 = 75; the
        // int cast truncates, so 2 of 3 gives 66, not 67.
        return(((int)( (float)getInt(KEY_MAP_FLICKR_PHOTOS_PERCENT, defaultValue) / (float)maxValue * 100f)));
    }

    public final static String KEY_MAP_RUNKEEPER_ACCESS_TOKEN = "runkeeper_access_token";
    /**
     * Read without an explicit fallback, so when no token is stored the result is whatever
     * BaseSettings' one-argument getString returns.
     */
    public String getRunkeeperAccessToken() {
        return(getString(KEY_MAP_RUNKEEPER_ACCESS_TOKEN));
    }
    public void setRunkeeperAccessToken(String accessToken) {
        // Stores the token as given; callers pass the value to keep, and the next
        // getRunkeeperAccessToken returns it.
        setString(KEY_MAP_RUNKEEPER_ACCESS_TOKEN, accessToken);
    }

    // The addresses of RunKeeper's sign-in and API, and of the donation messages store; the
    // tests and the start command point them at the stand-ins on this machine.
    public final static String KEY_RUNKEEPER_AUTH_URL = "runkeeper_auth_url";
    public String getRunkeeperAuthUrl() {
        // A stored value under this key replaces the built-in root; with no stored value the
        // built-in root is returned.
        return(getString(KEY_RUNKEEPER_AUTH_URL, "https://runkeeper.com"));
    }

    public final static String KEY_RUNKEEPER_API_URL = "runkeeper_api_url";
    public String getRunkeeperApiUrl() {
        return(getString(KEY_RUNKEEPER_API_URL, "https://api.runkeeper.com"));
    }

    public final static String KEY_DONATION_DATABASE_URL = "donation_database_url";
    public String getDonationDatabaseUrl() {
        // Same override rule as the other endpoint getters: a stored string wins, otherwise the
        // default root is used.
        return(getString(KEY_DONATION_DATABASE_URL, "https://donations-database.example"));
    }

    // The addresses of the place search (Nominatim) and of the translate API; the tests and the
    // start command point them at the stand-ins on this machine.
    public final static String KEY_NOMINATIM_URL = "nominatim_url";
    public String getNominatimUrl() {
        // The default comes from the search task's own constant, so with no override this setting
        // and the task agree on one root.
        return(getString(KEY_NOMINATIM_URL, SearchMapPlacesTask.URL_REST));
    }

    public final static String KEY_TRANSLATE_URL = "translate_url";
    public String getTranslateUrl() {
        // Falls back to the translate class's root constant when no override is stored.
        return(getString(KEY_TRANSLATE_URL, Translate.TRANSLATE_ROOT));
    }

    // The addresses of the photo clouds' APIs and sign-in pages (no trailing slash); the tests
    // and the start command point them at the stand-ins on this machine.
    public final static String KEY_FLICKR_API_URL = "flickr_api_url";
    public String getFlickrApiUrl() {
        return(getString(KEY_FLICKR_API_URL, "https://api.flickr.com"));
    }

    public final static String KEY_FLICKR_UPLOAD_URL = "flickr_upload_url";
    public String getFlickrUploadUrl() {
        // Uploads use their own key, separate from the API root, so pointing the app elsewhere
        // means overriding both keys.
        return(getString(KEY_FLICKR_UPLOAD_URL, "https://up.flickr.com"));
    }

    public final static String KEY_FLICKR_AUTH_URL = "flickr_auth_url";
    public String getFlickrAuthUrl() {
        return(getString(KEY_FLICKR_AUTH_URL, "https://www.flickr.com"));
    }

    public final static String KEY_GOOGLE_PHOTOS_API_URL = "google_photos_api_url";
    public String getGooglePhotosApiUrl() {
        // The photo library API, token and sign-in roots are three independent keys; each must be
        // set on its own to redirect that part of the flow.
        return(getString(KEY_GOOGLE_PHOTOS_API_URL, "https://photoslibrary.googleapis.com"));
    }

    public final static String KEY_GOOGLE_PHOTOS_TOKEN_URL = "google_photos_token_url";
    public String getGooglePhotosTokenUrl() {
        return(getString(KEY_GOOGLE_PHOTOS_TOKEN_URL, "https://www.googleapis.com"));
    }

    public final static String KEY_GOOGLE_PHOTOS_AUTH_URL = "google_photos_auth_url";
    public String getGooglePhotosAuthUrl() {
        return(getString(KEY_GOOGLE_PHOTOS_AUTH_URL, "https://accounts.google.com"));
    }

    public final static String KEY_MAILRU_API_URL = "mailru_api_url";
    public String getMailRuApiUrl() {
        return(getString(KEY_MAILRU_API_URL, "https://www.appsmail.ru"));
    }

    public final static String KEY_MAILRU_AUTH_URL = "mailru_auth_url";
    public String getMailRuAuthUrl() {
        return(getString(KEY_MAILRU_AUTH_URL, "https://connect.mail.ru"));
    }

    // The address of the app's backend (no trailing slash); the tests and the start command point
    // it at the stand-in on this machine.
    public final static String KEY_BACKEND_REST_ROOT = "backend_rest_root";
    public String getBackendRestRoot() {
        // Defaults to the backend class's DEFAULT_REST_ROOT constant when no override is stored.
        return(getString(KEY_BACKEND_REST_ROOT, PhotoTrackerBackend.DEFAULT_REST_ROOT));
    }

    public final static String KEY_MAP_PHOTO_FORCE_UPLOAD = "photo_force_upload";
    public boolean isPhotoForceUpload() {
        return(getBoolean(KEY_MAP_PHOTO_FORCE_UPLOAD, getResourceBoolean(R.bool.photo_force_upload_default)));
    }

    public final static String KEY_MAP_PHOTOTRACKER_ACCESS_TOKEN = "phototracker_access_token";
    /**
     * Read with no fallback, like the other account fields below; an absent value gives whatever
     * the one-argument getString returns.
     */
    public String getPhotoTrackerAccessToken() {
        return(getString(KEY_MAP_PHOTOTRACKER_ACCESS_TOKEN));
    }
    public void setPhotoTrackerAccessToken(String accessToken) {
        setString(KEY_MAP_PHOTOTRACKER_ACCESS_TOKEN, accessToken);
    }

    public final static String KEY_MAP_PHOTOTRACKER_LOGIN_EMAIL = "phototracker_login_email";
    public String getPhotoTrackerLoginEmail() {
        return(getString(KEY_MAP_PHOTOTRACKER_LOGIN_EMAIL));
    }
    public void setPhotoTrackerLoginEmail(String userEmail) {
        setString(KEY_MAP_PHOTOTRACKER_LOGIN_EMAIL, userEmail);
    }

    public final static String KEY_MAP_PHOTOTRACKER_REGISTER_NAME = "phototracker_register_name";
    /**
     * Fields entered during registration are kept here so the form can be refilled; each is read
     * and written independently.
     */
    public String getPhotoTrackerRegisterName() {
        return(getString(KEY_MAP_PHOTOTRACKER_REGISTER_NAME));
    }
    public void setPhotoTrackerRegisterName(String email) {
        setString(KEY_MAP_PHOTOTRACKER_REGISTER_NAME, email);
    }

    public final static String KEY_MAP_PHOTOTRACKER_REGISTER_EMAIL = "phototracker_register_email";
    public String getPhotoTrackerRegisterEmail() {
        return(getString(KEY_MAP_PHOTOTRACKER_REGISTER_EMAIL));
    }
    public void setPhotoTrackerRegisterEmail(String email) {
        setString(KEY_MAP_PHOTOTRACKER_REGISTER_EMAIL, email);
    }

    public final static String KEY_MAP_PHOTOTRACKER_REGISTER_FULLNAME = "phototracker_register_fullname";
    public String getPhotoTrackerRegisterFullName() {
        return(getString(KEY_MAP_PHOTOTRACKER_REGISTER_FULLNAME));
    }
    public void setPhotoTrackerRegisterFullName(String fullName) {
        setString(KEY_MAP_PHOTOTRACKER_REGISTER_FULLNAME, fullName);
    }

    public final static String KEY_MAP_BADGE_TRACKS_COUNTER = "badge_tracks_counter";
    /**
     * Badge counters default to 0 and are stored as long; the setters overwrite rather than add,
     * so a caller that increments must read, add and write back.
     */
    public long getBadgeTracksCounter() {
        return(getLong(KEY_MAP_BADGE_TRACKS_COUNTER, 0));
    }
    public void setBadgeTracksCounter(long value) {
        setLong(KEY_MAP_BADGE_TRACKS_COUNTER, value);
    }

    public final static String KEY_MAP_BADGE_MY_POIS_COUNTER = "badge_my_pois_counter";
    public long getBadgeMyPOIsCounter() {
        return(getLong(KEY_MAP_BADGE_MY_POIS_COUNTER, 0));
    }
    public void setBadgeMyPOIsCounter(long value) {
        setLong(KEY_MAP_BADGE_MY_POIS_COUNTER, value);
    }

    public final static String KEY_MAP_BADGE_FRIEND_POIS_COUNTER = "badge_friend_pois_counter";
    public long getBadgeFriendPOIsCounter() {
        return(getLong(KEY_MAP_BADGE_FRIEND_POIS_COUNTER, 0));
    }
    public void setBadgeFriendPOIsCounter(long value) {
        setLong(KEY_MAP_BADGE_FRIEND_POIS_COUNTER, value);
    }

    public final static String KEY_MAP_BADGE_FEED_COUNTER = "badge_feed_counter";
    public long getBadgeFeedCounter() {
        return(getLong(KEY_MAP_BADGE_FEED_COUNTER, 0));
    }
    public void setBadgeFeedCounter(long value) {
        setLong(KEY_MAP_BADGE_FEED_COUNTER, value);
    }

    public final static String KEY_MAP_BADGE_FRIENDS_COUNTER = "badge_friends_counter";
    public long getBadgeFriendsCounter() {
        return(getLong(KEY_MAP_BADGE_FRIENDS_COUNTER, 0));
    }
    public void setBadgeFriendsCounter(long value) {
        setLong(KEY_MAP_BADGE_FRIENDS_COUNTER, value);
    }

    public final static String KEY_MAP_BADGE_FRIEND_REQUESTS_COUNTER = "badge_friend_requests_counter";
    public long getBadgeFriendRequestsCounter() {
        return(getLong(KEY_MAP_BADGE_FRIEND_REQUESTS_COUNTER, 0));
    }
    public void setBadgeFriendRequestsCounter(long value) {
        setLong(KEY_MAP_BADGE_FRIEND_REQUESTS_COUNTER, value);
    }

    public final static String KEY_MAP_ERROR_PUSH_NOTIFICATION = "error_debug_push_notification";
    /**
     * Setter writes the flag directly; the getter falls back to the resource default only while
     * nothing has been stored.
     */
    public void setErrorPushNotification(boolean value) {
        setBoolean(KEY_MAP_ERROR_PUSH_NOTIFICATION, value);
    }
    public boolean isErrorPushNotification() {
        return(getBoolean(KEY_MAP_ERROR_PUSH_NOTIFICATION, getResourceBoolean(R.bool.error_push_notification_default)));
    }

    public final static String KEY_MAP_DISTANCE_UNITS = "map_distance_units";
    /**
     * The integer codes are what is persisted, so existing codes must keep their meaning when
     * constants are added or reordered.
     */
    public enum DistanceUnits {
        METRICS         (0),
        MILES           (1);
        private final int value;
        DistanceUnits(int value) { this.value = value; }
        /**
         * The Integer argument is unboxed by the switch; codes other than 0 and 1 return null
         * rather than a default.
         */
        public static DistanceUnits fromInteger(Integer value) {
            switch (value) {
                case 0: return METRICS;
                case 1: return MILES;
            }
            return null;
        }
        public Integer getValue() {
            return value;
        }
    }
    public DistanceUnits getDistanceUnits() {
        // Maps the stored code through fromInteger, so a stored value outside 0..1 makes this
        // getter return null.
        return(DistanceUnits.fromInteger(getInt(KEY_MAP_DISTANCE_UNITS, getResourceInt(R.integer.distance_units_default))));
    }
    public void setDistanceUnits(DistanceUnits value) {
        // Persists the enum's integer code, not its name or ordinal.
        setInt(KEY_MAP_DISTANCE_UNITS, value.getValue());
    }

    public final static String KEY_MAP_FIRST_DAY_OF_WEEK = "map_first_day_of_week";
    public Integer getFirstDayOfWeek() {
        Integer result;
        // Any exception while reading the stored value is caught and the resource default is
        // returned instead.
        try {
            result = getInt(KEY_MAP_FIRST_DAY_OF_WEEK, getResourceInt(R.integer.first_day_of_week_default));
        } catch (Exception ex) {
            result = getResourceInt(R.integer.first_day_of_week_default);
        }
        return(result);
    }
    public void setFirstDayOfWeek(Integer value) {
        setInt(KEY_MAP_FIRST_DAY_OF_WEEK, value);
    }

    public final static String KEY_MAP_FIRST_DAY_OF_MONTH = "map_first_day_of_month";
    public Integer getFirstDayOfMonth() {
        Integer result;
        try {
            // Same fallback as the day-of-week getter: an exception from the stored read yields
            // the resource default.
            result = getInt(KEY_MAP_FIRST_DAY_OF_MONTH, getResourceInt(R.integer.first_day_of_month_default));
        } catch (Exception ex) {
            result = getResourceInt(R.integer.first_day_of_month_default);
        }
        return(result);
    }
    public void setFirstDayOfMonth(Integer value) {
        setInt(KEY_MAP_FIRST_DAY_OF_MONTH, value);
    }

    public final static String KEY_MAP_MAP_ENGINE = "map_engine";
    public enum MapEngines {
        OPEN_STREET_MAP (0),
        GOOGLE_MAP      (1),
        YANDEX_MAP      (2);
        private final int value;
        MapEngines(int value) { this.value = value; }
        /**
         * Returns null for any code other than 0, 1 or 2, so getMapEngine can return null.
         */
        public static MapEngines fromInteger(Integer value) {
            switch (value) {
                case 0: return OPEN_STREET_MAP;
                case 1: return GOOGLE_MAP;
                case 2: return YANDEX_MAP;
            }
            return null;
        }
        public Integer getValue() {
            return value;
        }
    }
    public MapEngines getMapEngine() {
        return(MapEngines.fromInteger(getInt(KEY_MAP_MAP_ENGINE, getResourceInt(R.integer.map_engine_default))));
    }
    public void setMapEngine(MapEngines value) {
        setInt(KEY_MAP_MAP_ENGINE, value.getValue());
    }

    public final static String KEY_MAP_OPEN_STREET_MAP_LAYER = "open_street_map_layer";
    public enum OpenStreetMapLayers {
        DEFAULT     (0),
        TOPO     (1),
        WIKIMEDIA   (2),
        OFFLINE     (3),
        /**
         * The deprecated constants keep their codes 13 to 15, but fromInteger has no case for
         * them, so a stored 13, 14 or 15 reads back as DEFAULT.
         */
        @Deprecated HIKEBIKEMAP (13),
        @Deprecated OUTDOORS    (14),
        @Deprecated SATELLITE   (15);
        private final int value;
        OpenStreetMapLayers(int value) { this.value = value; }
        /**
         * Unlike the engine and unit enums, unknown codes fall back to DEFAULT instead of null, so
         * getOpenStreetMapLayer never returns null.
         */
        public static OpenStreetMapLayers fromInteger(int value) {
            switch (value) {
                case 0: return DEFAULT;
                case 1: return TOPO;
                case 2: return WIKIMEDIA;
                case 3: return OFFLINE;
            }
            return DEFAULT;
        }
        public Integer getValue() {
            return value;
        }
    }
    public OpenStreetMapLayers getOpenStreetMapLayer() {
        int openStreetMapLayer = getInt(KEY_MAP_OPEN_STREET_MAP_LAYER, getResourceInt(R.integer.open_street_map_layer_default));
        return(OpenStreetMapLayers.fromInteger(openStreetMapLayer));
    }
    public void setOpenStreetMapLayer(OpenStreetMapLayers value) {
        // Stores the code of whatever constant is passed, including the deprecated ones, which
        // then read back as DEFAULT.
        setInt(KEY_MAP_OPEN_STREET_MAP_LAYER, value.getValue());
    }

    public static final String KEY_MAP_OPEN_STREET_OFFLINE_CURRENT_MAP = "open_street_offline_current_map";
    public String getOpenStreetOfflineCurrentMap() {
        // Holds the file name of the chosen offline map, as passed to the setter.
        return getString(KEY_MAP_OPEN_STREET_OFFLINE_CURRENT_MAP);
    }
    public void setOpenStreetOfflineCurrentMap(String currentMapFileName) {
        setString(KEY_MAP_OPEN_STREET_OFFLINE_CURRENT_MAP, currentMapFileName);
    }

    public final static String KEY_MAP_GOOGLE_MAP_LAYER = "google_street_map_layer";
    public enum GoogleMapLayers {
        DEFAULT     (0),
        SATELLITE   (1),
        HYBRID   (2);
        private final int value;
        GoogleMapLayers(int value) { this.value = value; }
        /**
         * Codes 0 to 2 map to their constants and any other code falls back to DEFAULT, so the
         * getter never returns null.
         */
        public static GoogleMapLayers fromInteger(int value) {
            switch (value) {
                case 0: return DEFAULT;
                case 1: return SATELLITE;
                case 2: return HYBRID;
            }
            return DEFAULT;
        }
        public Integer getValue() {
            return value;
        }
    }
    public GoogleMapLayers getGoogleMapLayer() {
        int googleMapLayer = getInt(KEY_MAP_GOOGLE_MAP_LAYER, getResourceInt(R.integer.google_map_layer_default));
        return(GoogleMapLayers.fromInteger(googleMapLayer));
    }
    public void setGoogleMapLayer (GoogleMapLayers value) {
        setInt(KEY_MAP_GOOGLE_MAP_LAYER, value.getValue());
    }

    public static final String KEY_MAP_MULTI_PHOTO_APPS = "multi_photo_apps_switch";
    public boolean isMultiPhotoApps() {
        return(getBoolean(KEY_MAP_MULTI_PHOTO_APPS, getResourceBoolean(R.bool.multi_photo_apps_default)));
    }
    public void setMultiPhotoApps(Boolean value) {
        setBoolean(KEY_MAP_MULTI_PHOTO_APPS, value);
    }

    public static final String KEY_MAP_PHOTO_DEFAULT_APP = "photo_default_app";
    public String getPhotoDefaultApp() {
        // Returns the empty-string constant when no app has been chosen.
        return(getString(KEY_MAP_PHOTO_DEFAULT_APP, StringUtils.EMPTY_STRING));
    }
    public void setPhotoDefaultApp(String value) {
        setString(KEY_MAP_PHOTO_DEFAULT_APP, value);
    }

    /**
     * Parses the JSON stored under the key into bounds; any exception during lookup or parsing is
     * swallowed and null is returned, so callers must handle a missing or unreadable value as
     * null.
     */
    private LatLngBounds getBounds(String key) {
        LatLngBounds result = null;
        try {
            Gson gson = AppGson.get().getGson();
            String apiKey = getString(key);
            // Gson returns null for null or empty input, so an unset key yields null here without
            // reaching the catch.
            result = gson.fromJson(apiKey, LatLngBounds.class);
        } catch (Exception ignored) {
        }
        return(result);
    }

    /**
     * Serialises the bounds with the app's Gson and stores the text; if serialising or storing
     * throws, the old stored value is left as it was.
     */
    private void setBounds(String key, LatLngBounds value) {
        try {
            Gson gson = AppGson.get().getGson();
            String string = gson.toJson(value);
            setString(key, string);
        } catch (Exception ignored) {
        }
    }

    public static final String KEY_MAP_CURRENT_MAP_START_SCREEN_BOUNDS = "current_map_start_screen_bounds";
    /**
     * One stored bounds value per map screen, so each screen restores its own viewport
     * independently.
     */
    public LatLngBounds getCurrentMapStartScreenBounds() { return(getBounds(KEY_MAP_CURRENT_MAP_START_SCREEN_BOUNDS)); }
    public void setCurrentMapStartScreenBounds(LatLngBounds value) { setBounds(KEY_MAP_CURRENT_MAP_START_SCREEN_BOUNDS, value); }

    public static final String KEY_MAP_CURRENT_MAP_MY_TRACKS_AND_FEED_BOUNDS = "current_map_my_tracks_and_feed_bounds";
    public LatLngBounds getCurrentMapMyTracksAndFeedBounds() { return(getBounds(KEY_MAP_CURRENT_MAP_MY_TRACKS_AND_FEED_BOUNDS)); }
    public void setCurrentMapMyTracksAndFeedBounds(LatLngBounds value) { setBounds(KEY_MAP_CURRENT_MAP_MY_TRACKS_AND_FEED_BOUNDS, value); }

    public static final String KEY_MAP_CURRENT_MAP_RECORDING_TRACK_BOUNDS = "current_map_recording_track_bounds";
    public LatLngBounds getCurrentMapRecordingTrackBounds() { return(getBounds(KEY_MAP_CURRENT_MAP_RECORDING_TRACK_BOUNDS)); }
    public void setCurrentMapRecordingTrackBounds(LatLngBounds value) { setBounds(KEY_MAP_CURRENT_MAP_RECORDING_TRACK_BOUNDS, value); }

    public static final String KEY_MAP_CURRENT_PAGE_ITEM_CONTENT = "current_page_item_content";
    public PageItemContent getCurrentPageItemContent() {
        // Parsed through AppGson's fromJsonNoException helper instead of the raw Gson call used
        // for bounds.
        return(AppGson.get().fromJsonNoException(getString(KEY_MAP_CURRENT_PAGE_ITEM_CONTENT), PageItemContent.class));
    }
    public void setCurrentPageItemContent(PageItemContent value) {
        setString(KEY_MAP_CURRENT_PAGE_ITEM_CONTENT, AppGson.get().toJsonNoException(value));
    }

    public static final String KEY_MAP_OTHER_TRACKS_START_SCREEN_SWITCH = "other_tracks_start_screen_switch";
    public boolean isOtherTracksStartScreen() {
        return(getBoolean(KEY_MAP_OTHER_TRACKS_START_SCREEN_SWITCH, getResourceBoolean(R.bool.other_tracks_start_screen_default)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_MY_TRACKS_FEED_SWITCH = "other_tracks_my_tracks_feed_switch";
    public boolean isOtherTracksMyTracksFeed() {
        return(getBoolean(KEY_MAP_OTHER_TRACKS_MY_TRACKS_FEED_SWITCH, getResourceBoolean(R.bool.other_tracks_my_tracks_feed_default)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_RECORDING_TRACK_SWITCH = "other_tracks_recording_track_switch";
    public boolean isOtherTracksRecordingTrack() {
        return(getBoolean(KEY_MAP_OTHER_TRACKS_RECORDING_TRACK_SWITCH, getResourceBoolean(R.bool.other_tracks_recording_track_default)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_SHOW_PHOTOS_SWITCH = "other_tracks_show_photos_switch";
    public boolean isOtherTracksShowPhotos() {
        return(getBoolean(KEY_MAP_OTHER_TRACKS_SHOW_PHOTOS_SWITCH, getResourceBoolean(R.bool.other_tracks_show_photos_default)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_PERCENT = "other_tracks_percent";
    public int getOtherTracksPercent() {
        int defaultValue = getResourceInt(R.integer.other_tracks_percent_default);
        int maxValue = getResourceInt(R.integer.other_tracks_percent_max);
        // Same scaling as the first photo percentage: stored 5 with a maximum of 10 gives 50.
        return(((int)( (float)getInt(KEY_MAP_OTHER_TRACKS_PERCENT, defaultValue) / (float)maxValue * 100f)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_MY_TRACKS_COLOR = "other_tracks_my_tracks_color";
    public int getOtherTracksMyTracksColor() {
        // Colours are stored as packed int values; the default is read from the colour resource
        // when nothing is stored.
        return(getInt(KEY_MAP_OTHER_TRACKS_MY_TRACKS_COLOR, getResourceColor(R.color.my_other_track_color)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_MY_PRIVATE_TRACKS_COLOR = "other_tracks_my_private_tracks_color";
    public int getOtherTracksMyPrivateTracksColor() {
        return(getInt(KEY_MAP_OTHER_TRACKS_MY_PRIVATE_TRACKS_COLOR, getResourceColor(R.color.my_other_private_track_color)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_MY_FRIEND_TRACKS_COLOR = "other_tracks_my_friend_tracks_color";
    public int getOtherTracksFriendTracksColor() {
        return(getInt(KEY_MAP_OTHER_TRACKS_MY_FRIEND_TRACKS_COLOR, getResourceColor(R.color.my_other_friend_track_color)));
    }

    public static final String KEY_MAP_ONLY_MY_POIS_SWITCH_DEFAULT = "only_my_pois_switch_default";
    public boolean isOnlyMyPOIs() {
        return(getBoolean(KEY_MAP_ONLY_MY_POIS_SWITCH_DEFAULT, getResourceBoolean(R.bool.only_my_pois_switch_default)));
    }

    public final static String KEY_MAP_X_AXIS_TYPE = "x_axis_type";
    public XAxisTypesDialogFragment.XAxisTypes getXAxisType() {
        // Decoding and the result for unknown codes are left to the dialog fragment's
        // XAxisTypes.fromInteger.
        return(XAxisTypesDialogFragment.XAxisTypes.fromInteger(getInt(KEY_MAP_X_AXIS_TYPE, getResourceInt(R.integer.x_axis_type_default))));
    }
    public void setXAxisType(XAxisTypesDialogFragment.XAxisTypes value) {
        setInt(KEY_MAP_X_AXIS_TYPE, value.getValue());
    }

    public static final String KEY_MAP_OTHER_TRACKS_SHORT_PREVIEW_SWITCH = "other_tracks_short_preview_switch";
    public boolean isOtherTracksMapShortPreview() {
        return(getBoolean(KEY_MAP_OTHER_TRACKS_SHORT_PREVIEW_SWITCH, getResourceBoolean(R.bool.other_tracks_map_short_preview_default)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_SMOOTH_TRACK_SWITCH = "other_tracks_smooth_track_switch";
    public boolean isOtherTracksMapSmoothTrack() {
        return(getBoolean(KEY_MAP_OTHER_TRACKS_SMOOTH_TRACK_SWITCH, getResourceBoolean(R.bool.other_tracks_map_smooth_track_default)));
    }

    public static final String KEY_MAP_OTHER_TRACKS_ONLY_MY_TRACKS_SWITCH = "other_tracks_only_my_tracks_switch";
    public boolean isOtherTracksMapOnlyMyTracks() {
        return(getBoolean(KEY_MAP_OTHER_TRACKS_ONLY_MY_TRACKS_SWITCH, getResourceBoolean(R.bool.other_tracks_only_my_tracks_default)));
    }

    public final static String KEY_MAP_PHOTO_UI_CONTROLS = "photo_ui_controls";
    /**
     * Returns a boxed Boolean built from the primitive getBoolean result.
     */
    public Boolean isShowPhotoUIControls() {
        return(getBoolean (KEY_MAP_PHOTO_UI_CONTROLS, getResourceBoolean(R.bool.photo_ui_controls_default)));
    }
    public void setShowPhotoUIControls(Boolean value) {
        setBoolean(KEY_MAP_PHOTO_UI_CONTROLS, value);
    }

    public final static String KEY_MAP_CHECK_UPDATES_BACKGROUND_SWITCH = "check_updates_background_switch";
    public Boolean isCheckUpdatesInBackground() {
        return(getBoolean(KEY_MAP_CHECK_UPDATES_BACKGROUND_SWITCH, getResourceBoolean(R.bool.check_updates_background_default)));
    }

    public final static String KEY_MAP_ON_LOCATION_CHANGED_SWITCH = "on_location_changed_switch";
    public Boolean isOnLocationChanged() {
        return(getBoolean(KEY_MAP_ON_LOCATION_CHANGED_SWITCH, getResourceBoolean(R.bool.on_location_changed_default)));
    }

    public final static String KEY_MAP_STOP_POINT_SUITABLE_PLACE_SWITCH = "stop_point_suitable_place_switch";
    public Boolean isStopPointsSuitablePlace() {
        return(getBoolean(KEY_MAP_STOP_POINT_SUITABLE_PLACE_SWITCH, getResourceBoolean(R.bool.setting_stop_points_suitable_place_default)));
    }

    public final static String KEY_MAP_ISSUE_ASSISTANT_SWITCH = "issue_assistant_switch";
    public Boolean isIssueAssistant() {
        return(getBoolean(KEY_MAP_ISSUE_ASSISTANT_SWITCH, getResourceBoolean(R.bool.issue_assistant_default)));
    }

    public static final String KEY_MAP_LIVE_PHOTOS_UPLOAD_SWITCH = "map_live_photos_upload_switch";
    public Boolean isLivePhotosUpload() {
        return(getBoolean(KEY_MAP_LIVE_PHOTOS_UPLOAD_SWITCH, getResourceBoolean(R.bool.map_live_photos_upload_default)));
    }
    public void setLivePhotosUpload(Boolean value) {
        setBoolean(KEY_MAP_LIVE_PHOTOS_UPLOAD_SWITCH, value);
    }

    public static final String KEY_MAP_LAST_ERROR_EXCEPTION = "last_error_exception";
    /**
     * Same read pattern as getBounds: any exception is swallowed and null returned, so a missing
     * or malformed stored error reads back as null.
     */
    public BackendException getLastErrorException() {
        BackendException result = null;
        try {
            Gson gson = AppGson.get().getGson();
            String apiKey = getString(KEY_MAP_LAST_ERROR_EXCEPTION);
            result = gson.fromJson(apiKey, BackendException.class);
        } catch (Exception ignored) {
        }
        return(result);
    }
    /**
     * Serialises the exception object with the app's Gson; failures are swallowed and the previous
     * stored value is kept.
     */
    public void setLastErrorException(BackendException value) {
        try {
            Gson gson = AppGson.get().getGson();
            String string = gson.toJson(value);
            setString(KEY_MAP_LAST_ERROR_EXCEPTION, string);
        } catch (Exception ignored) {
        }
    }

    // Interval settings are stored as indexes into the value arrays below
    public final static String KEY_MAP_ONLINE_UPLOAD_INTERVAL = "online_upload_interval";
    public double getUploadOnlineInterval() {
        // The stored value is an index, not the interval itself; e.g. stored index 2 gives 5 from
        // the upload array.
        return(getUploadOnlineIntervalByIndex(getInt(KEY_MAP_ONLINE_UPLOAD_INTERVAL, getResourceInt(R.integer.online_upload_interval_default))));
    }
    /**
     * Valid indexes are 0 to 6; any other index makes the array access throw, so stored and
     * default indexes must stay within the array.
     */
    public double getUploadOnlineIntervalByIndex(int value) {
        double[] arr = {1, 3, 5, 10, 15, 20, 30};
        return(arr[value]);
    }

    public final static String KEY_MAP_ONLINE_DOWNLOAD_INTERVAL = "online_download_interval";
    public double getDownloadOnlineInterval() {
        return(getDownloadOnlineIntervalByIndex(getInt(KEY_MAP_ONLINE_DOWNLOAD_INTERVAL, getResourceInt(R.integer.online_download_interval_default))));
    }
    /**
     * Valid indexes are 0 to 4; index 0 gives 0.5 and index 4 gives 10.
     */
    public double getDownloadOnlineIntervalByIndex(int value) {
        double[] arr = {0.5, 1, 3, 5, 10};
        return(arr[value]);
    }

    public final static String KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL = "online_user_location_upload_interval";
    public double getOnlineUserLocationUploadInterval() {
        return(getOnlineUserLocationUploadIntervalByIndex(getInt(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL, getResourceInt(R.integer.online_location_upload_interval_default))));
    }
    public double getOnlineUserLocationUploadIntervalByIndex(int value) {
        double[] arr = {1, 3, 5, 10, 15, 20, 30};
        return(arr[value]);
    }

    public final static String KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL = "online_user_location_download_interval";
    public double getOnlineUserLocationDownloadInterval() {
        // Takes its default index from the same resource as the data download interval, then
        // decodes it through this setting's own array.
        return(getOnlineUserLocationDownloadIntervalByIndex(getInt(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL, getResourceInt(R.integer.online_download_interval_default))));
    }
    public double getOnlineUserLocationDownloadIntervalByIndex(int value) {
        double[] arr = {0.5, 1, 3, 5, 10};
        return(arr[value]);
    }

    public final static String KEY_MAP_WALK_TIMER_INTERVAL = "walk_timer_interval";
    public int getWalkTimerInterval() {
        // Each activity type keeps its own stored index, and all of them decode through the shared
        // timer array.
        return(getTimerIntervalByIndex(getInt(KEY_MAP_WALK_TIMER_INTERVAL, getResourceInt(R.integer.walk_timer_interval_default))));
    }

    public static final String KEY_MAP_BIKE_TIMER_INTERVAL = "bike_timer_interval";
    public int getBikeTimerInterval() {
        return(getTimerIntervalByIndex(getInt(KEY_MAP_BIKE_TIMER_INTERVAL, getResourceInt(R.integer.bike_timer_interval_default))));
    }

    public final static String KEY_MAP_RUN_TIMER_INTERVAL = "run_timer_interval";
    public int getRunTimerInterval() {
        return(getTimerIntervalByIndex(getInt(KEY_MAP_RUN_TIMER_INTERVAL, getResourceInt(R.integer.run_timer_interval_default))));
    }

    public final static String KEY_MAP_SKI_TIMER_INTERVAL = "ski_timer_interval";
    public int getSkiTimerInterval() {
        return(getTimerIntervalByIndex(getInt(KEY_MAP_SKI_TIMER_INTERVAL, getResourceInt(R.integer.ski_timer_interval_default))));
    }

    public final static String KEY_MAP_CAR_TIMER_INTERVAL = "car_timer_interval";
    public int getCarTimerInterval() {
        return(getTimerIntervalByIndex(getInt(KEY_MAP_CAR_TIMER_INTERVAL, getResourceInt(R.integer.car_timer_interval_default))));
    }

    public final static String KEY_MAP_TRAIN_TIMER_INTERVAL = "train_timer_interval";
    public int getTrainTimerInterval() {
        return(getTimerIntervalByIndex(getInt(KEY_MAP_TRAIN_TIMER_INTERVAL, getResourceInt(R.integer.train_timer_interval_default))));
    }

    public final static String KEY_MAP_OTHER_TIMER_INTERVAL = "other_timer_interval";
    public int getOtherTimerInterval() {
        return(getTimerIntervalByIndex(getInt(KEY_MAP_OTHER_TIMER_INTERVAL, getResourceInt(R.integer.other_timer_interval_default))));
    }

    /**
     * Valid indexes are 0 to 12; e.g. index 9 gives 60 and index 12 gives 180, while anything
     * outside that range throws.
     */
    public int getTimerIntervalByIndex(int value) {
        int[] arr = {1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180};
        return(arr[value]);
    }

    public final static String KEY_MAP_DISTANCE_MARKERS_OPTIMIZE_SWITCH = "map_distance_markers_optimize_switch";
    public boolean isMapDistanceMarkersOptimize() {
        return(getBoolean(KEY_MAP_DISTANCE_MARKERS_OPTIMIZE_SWITCH, getResourceBoolean(R.bool.map_distance_markers_optimize_default)));
    }

    public final static String KEY_MAP_FOLLOW_ME_START_SCREEN_SWITCH = "map_follow_me_start_screen_switch";
    public Boolean isFollowMeStartScreenMap() {
        return(getBoolean(KEY_MAP_FOLLOW_ME_START_SCREEN_SWITCH, getResourceBoolean(R.bool.follow_me_start_screen_map_default)));
    }
    public void setFollowMeStartScreenMap(Boolean value) {
        setBoolean(KEY_MAP_FOLLOW_ME_START_SCREEN_SWITCH, value);
    }
    public final static String KEY_MAP_FOLLOW_ME_MY_TRACKS_AND_FEED_SWITCH = "map_follow_me_my_tracks_and_feed_switch";
    public Boolean isFollowMeMyTracksAndFeedMap() {
        return(getBoolean(KEY_MAP_FOLLOW_ME_MY_TRACKS_AND_FEED_SWITCH, getResourceBoolean(R.bool.follow_me_my_tracks_and_feed_map_default)));
    }
    public void setFollowMeMyTracksAndFeedMap(Boolean value) {
        setBoolean(KEY_MAP_FOLLOW_ME_MY_TRACKS_AND_FEED_SWITCH, value);
    }
    public final static String KEY_MAP_FOLLOW_ME_RECORDING_TRACK_SWITCH = "map_follow_me_recording_track_switch";
    public Boolean isFollowMeRecordingTrackMap() {
        return(getBoolean(KEY_MAP_FOLLOW_ME_RECORDING_TRACK_SWITCH, getResourceBoolean(R.bool.follow_me_recording_track_map_default)));
    }
    public void setFollowMeRecordingTrackMap(Boolean value) {
        setBoolean(KEY_MAP_FOLLOW_ME_RECORDING_TRACK_SWITCH, value);
    }

    public final static String KEY_MAP_SOUND_ON_MAP_SWITCH = "sound_on_map_switch";
    public Boolean isSoundOnMap() {
        return(getBoolean(KEY_MAP_SOUND_ON_MAP_SWITCH, getResourceBoolean(R.bool.sound_on_map_default)));
    }
    public void setSoundOnMap(Boolean value) {
        setBoolean(KEY_MAP_SOUND_ON_MAP_SWITCH, value);
    }

    /**
     * Keys for per-screen tutorial flags; they are passed to isTutorialShow and setTutorialShow
     * rather than having their own accessors.
     */
    public static final String KEY_MAP_TUTORIAL_MAIN_MENU = "tutorial_main_menu";
    public static final String KEY_MAP_TUTORIAL_MESSAGES = "tutorial_messages";
    public static final String KEY_MAP_TUTORIAL_START_RECORD = "tutorial_start_record";
    public static final String KEY_MAP_TUTORIAL_FEED = "tutorial_feed";
    public static final String KEY_MAP_TUTORIAL_RECORDING_PHOTO = "tutorial_recording_photo";
    public static final String KEY_MAP_TUTORIAL_RECORDING_COMMENT = "tutorial_recording_comment";
    public static final String KEY_MAP_TUTORIAL_RECORDING_MAP = "tutorial_recording_map";
    public static final String KEY_MAP_TUTORIAL_MY_RECORDS = "tutorial_my_records";
    public static final String KEY_MAP_TUTORIAL_NOTIFICATIONS = "tutorial_notifications";
    public static final String KEY_MAP_TUTORIAL_SYNC = "tutorial_sync";
    public static final String KEY_MAP_TUTORIAL_RECORDING_PAUSE = "tutorial_recording_pause";
    public static final String KEY_MAP_TUTORIAL_RECORDING_ONLINE = "tutorial_recording_online";
    /**
     * The key is supplied by the caller, so any string can be used; a key never written returns
     * the shared tutorial resource default.
     */
    public Boolean isTutorialShow(String source) {
        return(getBoolean(source, getResourceBoolean(R.bool.tutorial_default)));
    }
    public void setTutorialShow(String source, Boolean value) {
        setBoolean(source, value);
    }

    public static final String KEY_MAP_TUTORIAL_SWITCH = "map_show_tutorial_switch";
    /**
     * Global tutorial switch; it shares the tutorial default resource with the per-screen flags
     * but is stored under its own key.
     */
    public Boolean isTutorial() {
        return(getBoolean(KEY_MAP_TUTORIAL_SWITCH, getResourceBoolean(R.bool.tutorial_default)));
    }
    public void setTutorial(Boolean value) {
        setBoolean(KEY_MAP_TUTORIAL_SWITCH, value);
    }

    public static final String KEY_MAP_GOOGLE_PHOTOS_ORIGINAL_PHOTO_SIZE_SWITCH = "google_photos_original_photo_size";
    public boolean isGooglePhotosOriginalPhotoSize() {
        return(getBoolean(KEY_MAP_GOOGLE_PHOTOS_ORIGINAL_PHOTO_SIZE_SWITCH, getResourceBoolean(R.bool.google_photos_original_photo_size_default)));
    }

    public final static String KEY_MAP_MAILRU_PHOTOS_PERCENT = "mailru_photos_percent";
    public int getMailRUPhotosQualityPercent() {
        int defaultValue = getResourceInt(R.integer.mailru_photos_percent_default);
        int maxValue = getResourceInt(R.integer.mailru_photos_percent_max);
        // Same scaling as the other percentages: stored value divided by the resource maximum,
        // times 100, truncated.
        return(((int)( (float)getInt(KEY_MAP_MAILRU_PHOTOS_PERCENT, defaultValue) / (float)maxValue * 100f)));
    }

    public final static String KEY_MAP_USERS_SORT_MODE = "users_sort_mode";
    public enum SortModes {
        SORT_TIMESTAMP          (0),
        SORT_TIMESTAMP_DESC     (1),
        SORT_USER_NAME          (2),
        SORT_USER_NAME_DESC     (3);
        private final int value;
        SortModes(int value) { this.value = value; }
        /**
         * Codes 0 to 3 map to constants; any other code returns null, so getUsersSortMode can
         * return null.
         */
        public static SortModes fromInteger(Integer value) {
            switch (value) {
                case 0: return SORT_TIMESTAMP;
                case 1: return SORT_TIMESTAMP_DESC;
                case 2: return SORT_USER_NAME;
                case 3: return SORT_USER_NAME_DESC;
            }
            return null;
        }
        public Integer getValue() {
            return value;
        }
    }
    public SortModes getUsersSortMode() {
        // Stored code decoded through fromInteger; the default code is read from the note sort
        // mode resource.
        return(SortModes.fromInteger(getInt(KEY_MAP_USERS_SORT_MODE, getResourceInt(R.integer.note_sort_mode_default))));
    }
    public void setUsersSortMode(SortModes value) {
        setInt(KEY_MAP_USERS_SORT_MODE, value.getValue());
    }

    @Deprecated
    public static final String KEY_MAP_DARK_THEME = "map_dark_theme_switch";
    /**
     * Kept for the older boolean theme key; the theme type setting below is stored under a
     * separate key.
     */
    @Deprecated
    public Boolean isDarkTheme() {
        return(getBoolean (KEY_MAP_DARK_THEME, getResourceBoolean(R.bool.dark_theme_default)));
    }
    @Deprecated
    public void setDarkTheme(Boolean value) {
        setBoolean(KEY_MAP_DARK_THEME, value);
    }

    public static final String KEY_MAP_THEME_TYPE = "map_theme_type";
    public ThemeHelper.ThemeModes getThemeType() {
        // Decoding and the result for unknown codes depend on ThemeHelper.ThemeModes.fromInteger.
        return(ThemeHelper.ThemeModes.fromInteger(getInt(KEY_MAP_THEME_TYPE, getResourceInt(R.integer.theme_type_default))));
    }
    public void setThemeType(ThemeHelper.ThemeModes value) {
        // A null theme is ignored, leaving the stored code unchanged.
        if(Utils.isNull(value))
            return;
        setInt(KEY_MAP_THEME_TYPE, value.getValue());
    }

    public static final String KEY_MAP_BUTTON_TITLE = "map_button_title_switch";
    public Boolean isButtonTitle() {
        return(getBoolean (KEY_MAP_BUTTON_TITLE, getResourceBoolean(R.bool.button_title_default)));
    }
    public void setButtonTitle(Boolean value) {
        setBoolean(KEY_MAP_BUTTON_TITLE, value);
    }

    public final static String KEY_MAP_LANGUAGE = "map_language";
    public String getLanguage() {
        String result;
        try {
            // Any exception while reading the stored string makes the method return the resource
            // default language.
            result = getString(KEY_MAP_LANGUAGE, getResourceString(R.string.language_default));
        } catch (Exception ex) {
            result = getResourceString(R.string.language_default);
        }
        return(result);
    }
    public void setLanguage(String value) {
        setString(KEY_MAP_LANGUAGE, value);
    }

    public final static String KEY_MAP_DONT_ASK_LOGIN_AGAIN = "dont_ask_login_again";
    public Boolean isDontAskLoginAgain() {
        return(getBoolean(KEY_MAP_DONT_ASK_LOGIN_AGAIN, getResourceBoolean(R.bool.dont_ask_login_again_default)));
    }
    public void setDontAskLoginAgain(Boolean value) {
        setBoolean(KEY_MAP_DONT_ASK_LOGIN_AGAIN, value);
    }

    public static final String KEY_MAP_USERS_FILTER_TEXT = "users_filter_text";
    public String getUsersFilterText() {
        return(getString(KEY_MAP_USERS_FILTER_TEXT, StringUtils.EMPTY_STRING));
    }
    public void setUsersFilterText(String text) {
        setString(KEY_MAP_USERS_FILTER_TEXT, text);
    }

    public static final String KEY_MAP_TRACK_ACCESS_TYPE_DEFAULT = "track_access_type_default";
    public AccessTypes getTrackAccessTypeDefault() {
        // Defaults to the public type's code when nothing is stored; a stored code that matches
        // neither the private nor the public type also reads back as public.
        int typeValue = getInt(KEY_MAP_TRACK_ACCESS_TYPE_DEFAULT, AccessTypes.PUBLIC_TYPE.getValue());
        if(typeValue == AccessTypes.PRIVATE_TYPE.getValue())
            return(AccessTypes.PRIVATE_TYPE);
        else if(typeValue == AccessTypes.PUBLIC_TYPE.getValue())
            return(AccessTypes.PUBLIC_TYPE);
        return(AccessTypes.PUBLIC_TYPE);
    }
    public void setTrackAccessTypeDefault(AccessTypes value) {
        // A null access type is ignored, so the stored default is only ever replaced by a real
        // value.
        if(Utils.isNull(value))
            return;
        setInt(KEY_MAP_TRACK_ACCESS_TYPE_DEFAULT, value.getValue());
    }

    public enum TrackPeriodTypes {
        ALL             (0),
        FAVORITES       (1),
        WEEK            (2),
        MONTH           (3),
        QUARTER         (4),
        HALF_YEAR       (5),
        YEAR            (6);
        private final int value;
        TrackPeriodTypes(int value) { this.value = value; }
        /**
         * Codes 0 to 6 map to the period constants; any other code returns null, which
         * getCurrentTrackPeriodType passes through.
         */
        public static TrackPeriodTypes fromInteger(Integer value) {
            switch (value) {
                case 0: return ALL;
                case 1: return FAVORITES;
                case 2: return WEEK;
                case 3: return MONTH;
                case 4: return QUARTER;
                case 5: return HALF_YEAR;
                case 6: return YEAR;
            }
            return null;
        }
        public Integer getValue() {
            return value;
        }
    }
    public static final String KEY_MAP_CURRENT_TRACK_PERIOD_TYPE = "map_current_track_period_type";
    public TrackPeriodTypes getCurrentTrackPeriodType() {
        return(TrackPeriodTypes.fromInteger(getInt(KEY_MAP_CURRENT_TRACK_PERIOD_TYPE, getResourceInt(R.integer.track_period_type_default))));
    }
    public void setCurrentTrackPeriodType(TrackPeriodTypes value) {
        // A null period is ignored, leaving the previous choice stored.
        if(Utils.isNull(value))
            return;
        setInt(KEY_MAP_CURRENT_TRACK_PERIOD_TYPE, value.getValue());
    }

    public static final String KEY_MAP_LAST_COMMENT_INPUT_TEXT = "last_comment_input_text";
    public String getLastCommentInputText() {
        // Returns the empty-string constant when no comment text has been saved.
        return(getString(KEY_MAP_LAST_COMMENT_INPUT_TEXT, StringUtils.EMPTY_STRING));
    }
    public void setLastCommentInputText(String text) {
        setString(KEY_MAP_LAST_COMMENT_INPUT_TEXT, text);
    }

    /**
     * These keys have no getter or setter in this class; they serve only as identifiers.
     */
    public static final String KEY_MAP_RESTORE_HIDE_TRACKS = "restore_hide_tracks";

    public static final String KEY_MAP_SEND_ERROR_LOG = "map_send_error_log";

    public static final String KEY_MAP_CLEAR_BACKUP_DATA = "map_clear_backup_data";

    public static final String KEY_MAP_PICTURE_CACHE_DIRECTORY = "picture_cache_directory";

    public static final String KEY_MAP_KEEP_SCREEN_ON = "keep_screen_on";
    public Boolean isKeepScreenOn() {
        return(getBoolean(KEY_MAP_KEEP_SCREEN_ON, getResourceBoolean(R.bool.keep_screen_on_default)));
    }
    public void setKeepScreenOn(Boolean value) {
        setBoolean(KEY_MAP_KEEP_SCREEN_ON, value);
    }

    public static final String KEY_MAP_ACCESS_DENIED = "access_denied";
    public Boolean isAccessDenied() {
        return(getBoolean(KEY_MAP_ACCESS_DENIED, getResourceBoolean(R.bool.access_denied_default)));
    }
    public void setAccessDenied(Boolean value) {
        setBoolean(KEY_MAP_ACCESS_DENIED, value);
    }

    public final static String KEY_MAP_CURRENT_ROUTE_TYPE = "current_route_type";
    public Track.TrackTypes getCurrentRouteType() {
        // Defaults to the walk track type's code; decoding of the stored code is left to
        // Track.TrackTypes.fromInteger.
        return(Track.TrackTypes.fromInteger(getInt(KEY_MAP_CURRENT_ROUTE_TYPE, Track.TrackTypes.WALK_TRACK_TYPE.getValue())));
    }
    public void setCurrentRouteType(Track.TrackTypes value) {
        // A null route type is ignored and the previous value stays stored.
        if(Utils.isNull(value))
            return;
        setInt(KEY_MAP_CURRENT_ROUTE_TYPE, value.getValue());
    }

    public final static String KEY_MAP_CURRENT_ROUTE = "current_route";
    public Route getCurrentRoute() {
        Route route = null;
        try {
            String json = getString(KEY_MAP_CURRENT_ROUTE);
            // Null or blank stored text returns null before any parsing is tried.
            if(StringUtils.isNullOrBlank(json))
                return(null);
            route = AppGson.get().fromJsonNoException(json, Route.class);
        }
        catch (Exception ex) {
            // Exceptions are logged with their stack trace and the method still returns null.
            Log.e(TAG, "getCurrentRoute: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return(route);
    }
    public void setCurrentRoute(Route value) {
        try {
            // A null route is stored as a null string instead of JSON text, and the method returns
            // without serialising.
            if(Utils.isNull(value)) {
                setString(KEY_MAP_CURRENT_ROUTE, null);
                return;
            }
            // Serialised with the explicit Route type so Gson uses that class's fields.
            String routeJson = AppGson.get().getGson().toJson(value, Route.class);
            setString(KEY_MAP_CURRENT_ROUTE, routeJson);
        } catch (Exception ex) {
            Log.e(TAG, "setCurrentRoute: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    public final static String KEY_MAP_PRIVACY_POLICY_APPROVED = "privacy_policy_approved";
    public Boolean isPrivacyPolicyApproved() {
        // Unlike most switches this default is a literal false, so approval stays unset until the
        // setter stores true.
        return(getBoolean(KEY_MAP_PRIVACY_POLICY_APPROVED, false));
    }
    public void setPrivacyPolicyApproved(Boolean value) {
        setBoolean(KEY_MAP_PRIVACY_POLICY_APPROVED, value);
    }

    public final static String KEY_MAP_TERMS_OF_SERVICE_APPROVED = "terms_of_service_approved";
    public Boolean isTermsOfServiceApproved() {
        return(getBoolean(KEY_MAP_TERMS_OF_SERVICE_APPROVED, false));
    }
    public void setTermsOfServiceApproved(Boolean value) {
        setBoolean(KEY_MAP_TERMS_OF_SERVICE_APPROVED, value);
    }

    public final static String KEY_MAP_GEO_MARKED_LOCATION = "geo_marked_location";
    public TrackLocation getGeoMarkedLocation() {
        TrackLocation location = null;
        try {
            String json = getString(KEY_MAP_GEO_MARKED_LOCATION);
            // Blank or absent text returns null before parsing, as in getCurrentRoute.
            if(StringUtils.isNullOrBlank(json))
                return(null);
            location = AppGson.get().fromJsonNoException(json, TrackLocation.class);
        }
        catch (Exception ex) {
            Log.e(TAG, "getGeoTrackLocation: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return(location);
    }
    public void setGeoMarkedLocation(TrackLocation value) {
        try {
            // A null location is stored as a null string, and the method returns without
            // serialising.
            if(Utils.isNull(value)) {
                setString(KEY_MAP_GEO_MARKED_LOCATION, null);
                return;
            }
            String routeJson = AppGson.get().getGson().toJson(value, TrackLocation.class);
            setString(KEY_MAP_GEO_MARKED_LOCATION, routeJson);
        } catch (Exception ex) {
            Log.e(TAG, "setCurrentRoute: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    public static final String KEY_MAP_SEARCH_MAP_PLACES_FILTER_TEXT = "search_map_places_filter_text";
    public String getSearchMapPlacesFilterText() {
        return(getString(KEY_MAP_SEARCH_MAP_PLACES_FILTER_TEXT, StringUtils.EMPTY_STRING));
    }
    public void setSearchMapPlacesFilterText(String text) {
        setString(KEY_MAP_SEARCH_MAP_PLACES_FILTER_TEXT, text);
    }

    public static final String KEY_MAP_NOMINATIM_BANNER_HIDDEN = "nominatim_banner_hidden";
    public Boolean isNominatimBannerHidden() {
        // Defaults to false, so the banner is shown until the setter stores true.
        return(getBoolean(KEY_MAP_NOMINATIM_BANNER_HIDDEN, false));
    }
    public void setNominatimBannerHidden(Boolean value) {
        setBoolean(KEY_MAP_NOMINATIM_BANNER_HIDDEN, value);
    }

    public static final String KEY_MAP_SEARCH_MAP_RESULTS_BUFFER = "search_map_results_buffer";
    public List<MapPlaceInfo> getSearchMapResultsBuffer() {
        // The TypeToken carries the full generic list type, which Gson needs to build MapPlaceInfo
        // elements instead of generic maps; the result is cast unchecked to the list type.
        Type type = new TypeToken<ArrayList<MapPlaceInfo>>(){}.getType();
        return((List<MapPlaceInfo>) AppGson.get().fromJsonNoException(getString(KEY_MAP_SEARCH_MAP_RESULTS_BUFFER), type));
    }
    public void setSearchMapResultsBuffer(List<MapPlaceInfo> placeList) {
        // Serialised with the same generic list type that getSearchMapResultsBuffer uses to read
        // it back.
        setString(KEY_MAP_SEARCH_MAP_RESULTS_BUFFER, AppGson.get().getGson().toJson(placeList, new TypeToken<ArrayList<MapPlaceInfo>>(){}.getType()));
    }

    public static final String KEY_MAP_NEED_TO_RE_LOGIN = "need_to_re_login";
    public Boolean isNeedToReLogin() {
        // Flag read with the resource default when nothing has been stored; the setter overwrites
        // it directly.
        return(getBoolean(KEY_MAP_NEED_TO_RE_LOGIN, getResourceBoolean(R.bool.need_to_re_login_default)));
    }
    public void setNeedToReLogin(Boolean value) {
        setBoolean(KEY_MAP_NEED_TO_RE_LOGIN, value);
    }

}
