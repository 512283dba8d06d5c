/*
 * Talks to the app's REST backend: each endpoint URL is built from one root, the user's access
 * token goes on as an access_token query parameter, and JSON replies become model objects through
 * Gson. Uploads go through processPostObject, which POSTs the object as JSON. Reads are GET
 * requests whose body is parsed as the expected list or object or, failing that, as an
 * HttpResponse carrying an error code and description. Incremental reads send the newest (and
 * sometimes oldest) server_time_stamp already stored in local tables, read through DbHelper or
 * UserDbHelper. The only shared state is the static URL strings and host name that setRestRoot
 * rewrites.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.IOUtils;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Holds only static members; requests share no per-call state beyond the URL fields and host name,
 * and each method opens and disconnects its own connection.
 */
public class PhotoTrackerBackend {

    private static final String TAG = "PhotoTrackerBackend";

    /**
     * The backend address the code gives; Settings.getBackendRestRoot can point the app elsewhere
     * (e.g. a stand-in on this machine) through setRestRoot.
     */
    public static final String DEFAULT_REST_ROOT = "https://www.backend-service.example/backend";

    /**
     * Host name handed to UrlUtils.openTrustedConnection on every request; setRestRoot replaces it
     * with the host of the new root so it stays in step with the URL fields.
     */
    private static String URL_HOST_NAME = "www.backend-service.example";

    /**
     * Private, so setRestRoot's reflection loop over public fields never sees it; the loop relies
     * on it still holding the old root while it strips that prefix from each URL_* field.
     */
    private static String URL_REST_ROOT = "https://www.backend-service.example/backend";

    /**
     * Static fields initialise in textual order, so URL_REST_ROOT must stay declared above every
     * URL_* field built from it. They are non-final on purpose: setRestRoot writes new values into
     * them through reflection.
     */
    public static String URL_UPLOAD_TRACK = URL_REST_ROOT + "/tracks/save";    
    public static String URL_UPLOAD_USER_AVATAR = URL_REST_ROOT + "/user_avatars/save";

    public static String URL_TRACKS = URL_REST_ROOT + "/tracks/query";

    public static String URL_TRACK_GET = URL_REST_ROOT + "/tracks/get";
    public static String URL_GET_LIKES = URL_REST_ROOT + "/likes/get";
    public static String URL_TRACK_LIKE = URL_REST_ROOT + "/likes/like";
    public static String URL_PHOTO_GET_LIKES = URL_REST_ROOT + "/photo_likes/get";
    public static String URL_PHOTO_LIKE = URL_REST_ROOT + "/photo_likes/like";
    public static String URL_COMMENTS_GET = URL_REST_ROOT + "/comments/query";
    public static String URL_COMMENT_ADD = URL_REST_ROOT + "/comments/comment";
    public static String URL_COMMENT_UPLOAD = URL_REST_ROOT + "/comments/save";
    public static String URL_COMMENT_DELETE = URL_REST_ROOT + "/comments/delete";
    public static String URL_MESSAGE_ADD = URL_REST_ROOT + "/messages/message";
    public static String URL_MESSAGE_GET = URL_REST_ROOT + "/messages/query";
    public static String URL_MESSAGE_DELETE = URL_REST_ROOT + "/messages/delete";
    public static String URL_GET_FRIENDS = URL_REST_ROOT + "/friends/query";
    /**
     * PhotoTrackerBackend.URL_REST_ROOT is the same field as the bare URL_REST_ROOT used above;
     * the qualified form changes nothing about the value or initialisation order.
     */
    public static String URL_FRIEND_ADD = PhotoTrackerBackend.URL_REST_ROOT + "/friends/add";
    public static String URL_FRIEND_ACCEPT = PhotoTrackerBackend.URL_REST_ROOT + "/friends/accept";
    public static String URL_FRIEND_DECLINE = PhotoTrackerBackend.URL_REST_ROOT + "/friends/decline";
    public static String URL_GET_USERS = PhotoTrackerBackend.URL_REST_ROOT + "/users/query";
    public static String URL_GET_USER = PhotoTrackerBackend.URL_REST_ROOT + "/users/get";
    public static String URL_LOGIN = PhotoTrackerBackend.URL_REST_ROOT + "/users/login";
    public static String URL_LOGIN_REGISTER_GOOGLE = PhotoTrackerBackend.URL_REST_ROOT + "/users/login_register_google";
    public static String URL_REGISTER = PhotoTrackerBackend.URL_REST_ROOT + "/users/register";
    public static String URL_RESET_PASSWORD = PhotoTrackerBackend.URL_REST_ROOT + "/users/reset_password";
    public static String URL_APPLY = PhotoTrackerBackend.URL_REST_ROOT + "/users/apply";
    public static String URL_GET_USER_AVATARS = PhotoTrackerBackend.URL_REST_ROOT + "/user_avatars/query";
    @Deprecated
    public static String URL_CHANGE = PhotoTrackerBackend.URL_REST_ROOT + "/users/change";
    public static String URL_DELETE_CURRENT_USER = PhotoTrackerBackend.URL_REST_ROOT + "/users/delete_current_user";
    public static String URL_GET_NOTIFICATIONS = PhotoTrackerBackend.URL_REST_ROOT + "/notifications/query";
    public static String URL_GET_BLOB = PhotoTrackerBackend.URL_REST_ROOT + "/blobs/get";
    public static String URL_IS_BLACK_LISTED = PhotoTrackerBackend.URL_REST_ROOT + "/user_black_list/is_black_listed";
    public static String URL_POI_UPLOAD = URL_REST_ROOT + "/pois/save";
    public static String URL_POI_DELETE = URL_REST_ROOT + "/pois/delete";
    public static String URL_POI_QUERY = URL_REST_ROOT + "/pois/query";

    public static String URL_USER_LOCATION_UPLOAD = URL_REST_ROOT + "/user_location/save";
    public static String URL_USER_LOCATION_DELETE = URL_REST_ROOT + "/user_location/delete";
    public static String URL_USER_LOCATIONS_QUERY = URL_REST_ROOT + "/user_location/query";

    @Deprecated
    public static String URL_MAP = URL_REST_ROOT + "/map/get";
    public static String URL_MAP_TRACK = URL_REST_ROOT + "/map/tracks/get";
    public static String URL_MAP_POI = URL_REST_ROOT + "/map/pois/get";

    /**
     * Points every URL_* address, each built from URL_REST_ROOT, and the host name that https
     * connections check at another backend root (no trailing slash).
     */
    public static void setRestRoot(String root) {
        try {
            for (java.lang.reflect.Field field : PhotoTrackerBackend.class.getFields()) {
                // The prefix test skips DEFAULT_REST_ROOT and TAG, and the type test skips any
                // non-String field. Every matching field must still begin with the current
                // URL_REST_ROOT, or substring would cut off the wrong number of characters.
                if (field.getName().startsWith("URL_") && field.getType() == String.class)
                    field.set(null, root + ((String) field.get(null)).substring(URL_REST_ROOT.length()));
            }
        } catch (IllegalAccessException e) {
            // Field.set on these public static non-final fields is not expected to be refused; if
            // it is, the checked exception is rethrown as unchecked so callers need no handler.
            throw new IllegalStateException(e);
        }
        // Updated only after the loop, because the loop measures the old root's length to strip
        // it; repeated calls work because each one strips whatever root the previous call set.
        URL_REST_ROOT = root;
        // URI.getHost extracts only the host part, so a port or path in the root does not reach
        // the host-name check; a root with no parseable host leaves this null.
        URL_HOST_NAME = java.net.URI.create(root).getHost();
    }

    /**
     * The host name of the backend root, checked on https connections.
     */
    public static String getHostName() {
        return URL_HOST_NAME;
    }

    /**
     * Reads use this as a plain substring test on the raw body to spot an HttpResponse error
     * object before trying to parse the expected list.
     */
    private static final String ERROR_CODE_SUBSTRING = "ErrorCode";

    /**
     * In milliseconds: LONG is 300000 (5 minutes), MIDDLE 60000 (1 minute), SHORT 3000 (3 seconds)
     * and VERY_LONG 600000 (10 minutes). The large ones go to bulk track and user downloads, the
     * short one to small queries such as likes and friends.
     */
    private static final int LONG_TIMEOUT = 5 * 60 * 1000;
    private static final int MIDDLE_TIMEOUT = 60 * 1000;
    private static final int SHORT_TIMEOUT = 3 * 1000;
    private static final int VERY_LONG_TIMEOUT = 10 * 60 * 1000;

    /**
     * Every request opens its connection here, so all of them pass the current URL_HOST_NAME to
     * the UrlUtils helper; after setRestRoot they follow the new host without further changes.
     */
    private static final HttpURLConnection openTrustedConnection(URL url) throws IOException {
        return UrlUtils.openTrustedConnection(url, URL_HOST_NAME);
    }

    /**
     * Same POST without an expected reply type, so only an HttpResponse reply is accepted and the
     * result is dropped; callers see success or a PhotoTrackerException.
     */
    public static void processPostObject(URL url, Object obj, Context context) throws PhotoTrackerException {
        processPostObject(url, obj, context, null);
    }

    /**
     * POSTs obj as UTF-8 JSON. On HTTP 200 the reply is parsed as clazz; if clazz is null or
     * parsing yields null, the reply is read as an HttpResponse instead. The result is either the
     * clazz object or an HttpResponse with error code 0. A non-200 status, an unreadable body or a
     * non-zero error code raises PhotoTrackerException.
     */
    public static<T> Object processPostObject(URL url, Object obj, Context context, Class<T> clazz) throws PhotoTrackerException {
        HttpURLConnection urlConnection = null;
        OutputStream wr = null;

        Object objRes = null;

        try {
            urlConnection = openTrustedConnection(url);
            // Only the connect phase gets a limit here (5 seconds); the read uses the connection's
            // default.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            // Getting the output stream commits the connection to sending a body, which together
            // with setDoOutput and the POST method makes this a POST.
            wr = urlConnection.getOutputStream();
            String json = AppGson.get().getGson().toJson(obj);

            // The body is encoded as UTF-8 explicitly so it matches the charset declared in the
            // Content-Type header, whatever the platform default.
            wr.write(json.getBytes(StandardCharsets.UTF_8));
            wr.close();

            int respCode = 0;

            try {
                // HttpURLConnection can throw here when the server sends an error status. The
                // handler asks again when an error stream exists; with no error stream it treats
                // the exchange as HTTP 200 and lets the input stream read below decide.
                respCode = urlConnection.getResponseCode();
            }
            catch(IOException ex) {
                if(urlConnection.getErrorStream() != null) {
                    respCode = urlConnection.getResponseCode();
                }
                else {
                    respCode = HttpURLConnection.HTTP_OK;
                }
            }

            // Any status other than exactly 200 counts as failure, including other 2xx codes; the
            // server's error body text becomes the exception message.
            if(respCode != HttpURLConnection.HTTP_OK) {
                String responseErrorString =  readFromStream(urlConnection.getErrorStream());
                throw new PhotoTrackerException(responseErrorString);
            }
            else {
                String responseString = readFromStream(urlConnection.getInputStream());
                // fromJsonNoException is used so a reply of another shape yields null rather than
                // an exception, which sends control to the HttpResponse fallback below.
                if(!Utils.isNull(clazz)) {
                    objRes = AppGson.get().fromJsonNoException(responseString, clazz);
                }

                // Not the expected object: treat the answer as a generic server response
                if(Utils.isNull(objRes)) {
                    HttpResponse httpResponse = AppGson.get().fromJsonNoException(responseString, HttpResponse.class);
                    if(Utils.isNull(httpResponse)) {
                        throw new PhotoTrackerException(responseString);
                    }
                    else if(httpResponse.getErrorCode() != 0) {
                        throw new PhotoTrackerException(httpResponse);
                    }
                    objRes = httpResponse;
                }
            }
        }
        catch(PhotoTrackerException ex) {
            // A PhotoTrackerException from the checks above is logged with its context-aware
            // message and rethrown unchanged, so it is not wrapped again by the general handler
            // below.
            Log.e(TAG, ex.getResponseErrorMessage(context));
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "processPostObject: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            // Unexpected failures, including OutOfMemoryError, are also stored as the last error
            // in Settings before being rethrown as PhotoTrackerException carrying the original
            // exception's toString.
            Settings.get(context).setLastErrorException(ExceptionHelper.getBackendException("Failed processPostObject.", ex.getMessage()));
            throw new PhotoTrackerException(ex.toString());
        }
        finally {
            // Runs on every path, success or exception, so no connection is left open.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return objRes;
    }

    /**
     * user must be non-null with an access token, since it is dereferenced outside the try; only a
     * malformed URL is turned into a PhotoTrackerException here, and everything after that is
     * processPostObject's job.
     */
    public static void uploadTrack(Track track, User user, Context context) throws PhotoTrackerException {
        URL url = null;

        try {
            url = new URL(PhotoTrackerBackend.URL_UPLOAD_TRACK +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()));
        }
        catch(MalformedURLException e) {
            PhotoTrackerException ex = new PhotoTrackerException(e.toString() + " Failed to post item.");
            throw ex;
        }

        PhotoTrackerBackend.processPostObject(url, track, context);
    }

    /**
     * Same pattern as uploadTrack: the comment object is POSTed as JSON to the comment save
     * endpoint with the given user's token.
     */
    public static void uploadTrackComment(TrackComment trackComment, User user, Context context) throws PhotoTrackerException {
        URL url = null;

        try {
            url = new URL(PhotoTrackerBackend.URL_COMMENT_UPLOAD +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()));
        }
        catch(MalformedURLException e) {
            PhotoTrackerException ex = new PhotoTrackerException(e.toString() + " Failed to post item.");
            throw ex;
        }

        PhotoTrackerBackend.processPostObject(url, trackComment, context);
    }

    /**
     * Sends the given user location as JSON to the location save endpoint through
     * processPostObject; a non-zero error code in the reply surfaces as PhotoTrackerException.
     */
    public static void uploadUserLocation(UserLocation userLocation, User user, Context context) throws PhotoTrackerException {
        URL url = null;

        try {
            url = new URL(PhotoTrackerBackend.URL_USER_LOCATION_UPLOAD +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()));
        }
        catch(MalformedURLException e) {
            PhotoTrackerException ex = new PhotoTrackerException(e.toString() + " Failed to post item.");
            throw ex;
        }

        PhotoTrackerBackend.processPostObject(url, userLocation, context);
    }

    /**
     * Removes the user's stored location on the server with a plain GET. A null user returns
     * silently. A missing or failed reply becomes a BackendException, which the handlers below
     * turn into PhotoTrackerException, so callers see only that type.
     */
    public static void deleteUserLocation(User user, Context context) throws PhotoTrackerException {

        HttpURLConnection urlConnection = null;
        try {
            if (Utils.isNull(user)) {
                return;
            }

            URL url = new URL(PhotoTrackerBackend.URL_USER_LOCATION_DELETE +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString())
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(streamReader);

            // A default Gson instance is enough here because only the HttpResponse error fields
            // are read; an empty body parses to null and raises an exception carrying the raw
            // text.
            HttpResponse httpResponse = new Gson().fromJson(httpResponseString, HttpResponse.class);
            if (Utils.isNull(httpResponse)) {throw new BackendException(httpResponseString);
            } else if (httpResponse.getErrorCode() != 0) {
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();

        } catch (BackendException ex) {
            throw new PhotoTrackerException(ex.getMessage());
        } catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "deleteUserLocation: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new PhotoTrackerException("Delete comment failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns the server's location list, or null when user is null or the request fails on a
     * network error (timeout, socket error, 404-style FileNotFoundException, unknown host), after
     * storing that error in Settings. A reply that is not a location list raises BackendException
     * with the server's code and description.
     */
    public static List<UserLocation> getRemoteUserLocations(User user, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_USER_LOCATIONS_QUERY +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString())
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(streamReader);

            // The TypeToken keeps the element type so Gson builds UserLocation objects rather than
            // generic maps; a reply that is an error object rather than an array yields null here
            // instead of throwing.
            List<UserLocation> userLocations = AppGson.get().fromJsonNoException(httpResponseString, new TypeToken<ArrayList<UserLocation>>() {}.getType());
            if (Utils.isNull(userLocations)) {
                HttpResponse httpResponse = AppGson.get().fromJsonNoException(httpResponseString, HttpResponse.class);
                // If the body is neither a list nor an HttpResponse, httpResponse is null, and the
                // resulting NullPointerException reaches the general handler, which also reports
                // it as a BackendException.
                throw new BackendException(httpResponse, "Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();

            return userLocations;
        }
        catch(SocketTimeoutException | SocketException | FileNotFoundException | UnknownHostException ex) {
            // These network failures are recorded in Settings and the method falls through to
            // return null instead of throwing.
            Settings.get(context).setLastErrorException(ExceptionHelper.getBackendException("Failed getRemoteUserLocations.", ex));
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getRemoteUserLocations: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw ExceptionHelper.getBackendException("Failed getRemoteUserLocations.", ex.getMessage());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Unfiltered call: every user's tracks, with the stored time stamps sent.
     */
    public static List<Track> getRemoteTracksShortInfo(Context context) throws BackendException {
        return getRemoteTracksShortInfo(null, null, null, false, context);
    }

    /**
     * Queries track summaries, optionally narrowed to one user, all users except one, or one
     * track. Unless ignoreTimeStamps is set, it sends the largest and smallest server_time_stamp
     * of the local Tracks rows that match the same user filter. Returns null when no user is
     * logged in; any failure is recorded in Settings and thrown as BackendException.
     */
    public static List<Track> getRemoteTracksShortInfo(UUID userUuid, UUID exceptUserUuid, UUID trackUuid,
                                                boolean ignoreTimeStamps, Context context) throws BackendException {
        List<Track> tracks = null;

        HttpURLConnection urlConnection = null;

        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            // Same filter as the request uses, applied to the local time stamps
            String filter = StringUtils.EMPTY_STRING;
            List<String> filterValues = new ArrayList<>();
            if(!Utils.isNull(userUuid)) {
                filter = "user_uuid=?";
                filterValues.add(userUuid.toString());
            }
            if(!Utils.isNull(exceptUserUuid)) {
                // The filter joins both conditions with "and" when both are given: userUuid plus
                // exceptUserUuid yields "user_uuid=? and user_uuid not in (?)" with two values in
                // the same order as the placeholders.
                filter += (StringUtils.isNullOrBlank(filter) ? "" : " and ") + "user_uuid not in (?)";
                filterValues.add(exceptUserUuid.toString());
            }

            // Every id is URI-encoded before being appended, and each optional parameter is left
            // out entirely when its argument is null, so the server sees only the filters actually
            // requested.
            URL url = new URL(PhotoTrackerBackend.URL_TRACKS +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            (Utils.isNull(userUuid) ? "" : "&user_uuid=" + Uri.encode(userUuid.toString())) +
                            (Utils.isNull(exceptUserUuid) ? "" : "&except_user_uuid=" + Uri.encode(exceptUserUuid.toString())) +
                            (Utils.isNull(trackUuid) ? "" : "&track_id=" + Uri.encode(trackUuid.toString())) +
                            (ignoreTimeStamps ? StringUtils.EMPTY_STRING : "&server_time_stamp=" + DbHelper.getMaxServerTimeStamp("Tracks", "server_time_stamp", filter, filterValues.toArray(new String[0]), context)) +
                            (ignoreTimeStamps ? StringUtils.EMPTY_STRING : "&min_server_time_stamp=" + DbHelper.getMinServerTimeStamp("Tracks", "server_time_stamp", filter, filterValues.toArray(new String[0]), context))
            );

            urlConnection = openTrustedConnection(url);
            // Track lists can be large, so this call gets the long connect limit (5 minutes) and
            // the longest read limit (10 minutes).
            urlConnection.setConnectTimeout(LONG_TIMEOUT);
            urlConnection.setReadTimeout(VERY_LONG_TIMEOUT);
            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            // Gson reads straight from the stream instead of buffering the whole body into a
            // string first; a body of another shape throws here and lands in the general handler.
            tracks = AppGson.get().getGson().fromJson(inputStream, new TypeToken<ArrayList<Track>>(){}.getType());

            // A null result is only logged and returned as null; callers must handle null as well
            // as an empty list.
            if(Utils.isNull(tracks)) {
                Log.e(TAG, "getRemoteTracksShortInfo: Empty track list result");
            }
        }
        catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getRemoteTracksShortInfo: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            Settings.get(context).setLastErrorException(ExceptionHelper.getBackendException("getRemoteTracksShortInfo: ", ex.getMessage() + "\n" + Debug.getStackTrace(ex)));
            throw ExceptionHelper.getBackendException("Failed getRemoteTracksShortInfo.", ex.getMessage());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }

        return tracks;
    }

    /**
     * Tries getRemoteTrack up to three times. A BackendException on the first or second try is
     * dropped and the loop retries; on the third it is rethrown. A null result also retries. If
     * the first try throws and the second returns a track, that track is returned; three nulls
     * return null.
     */
    public static Track getRemoteTrackWithAttempts(UUID trackUuid, Context context) throws BackendException {
        int attemptsSyncTrackErr = 0;
        Track track = null;
        do {
            try {
                attemptsSyncTrackErr++;
                track = getRemoteTrack(trackUuid, context);
            }
            catch(BackendException backendException) {
                if(attemptsSyncTrackErr >= 3) {
                    throw backendException;
                }
            }
        }
        while((Utils.isNull(track)) && (attemptsSyncTrackErr < 3));
        return track;
    }

    /**
     * Fetches one full track by id with a 1-minute connect limit and a 5-minute read limit.
     * Returns null with no logged-in user or when the body parses to null; any failure is stored
     * in Settings and thrown as BackendException. trackUuid must be non-null, or the
     * NullPointerException becomes that exception.
     */
    private static Track getRemoteTrack(UUID trackUuid, Context context) throws BackendException {
        Track track = null;

        HttpURLConnection urlConnection = null;

        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_TRACK_GET +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&track_id=" + Uri.encode(trackUuid.toString())
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(MIDDLE_TIMEOUT);
            urlConnection.setReadTimeout(LONG_TIMEOUT);
            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            track = AppGson.get().getGson().fromJson(inputStream, Track.class);

            if(Utils.isNull(track)) {
                // The logged URL leaves out the access token and shows only the track id.
                Log.e(TAG, "getRemoteTrack: Can't read track object. Result is null. URL:" + PhotoTrackerBackend.URL_TRACK_GET +
                        "?track_id=" + trackUuid);
            }
        }
        catch (Exception | OutOfMemoryError ex) {
            Settings.get(context).setLastErrorException(ExceptionHelper.getBackendException("Failed getRemoteTrack.", ex.getMessage()));
            Log.e(TAG, "getRemoteTrack: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw ExceptionHelper.getBackendException("Failed getRemoteTrack.", ex.getMessage());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }

        return track;
    }

    /**
     * Reads the whole stream as text. readLine drops line breaks, so a multi-line body comes back
     * joined onto one line, which does not change how JSON parses. Bytes are decoded with the
     * platform default charset.
     */
    private static String readFromStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb = new StringBuffer();
            String str;
            while((str = bufferedReader.readLine()) != null){
                sb.append(str);
            }
            return sb.toString();
        }
        finally {
            // Both streams are closed on success and on failure; the reader wraps the input
            // stream, so closing both closes the same stream twice.
            IOUtils.close(inputStream);
            IOUtils.close(bufferedReader);
        }
    }

    /**
     * Sets or clears the current user's like on a track with a GET that carries like=true or
     * like=false. A null user returns silently. A null trackUuid or like throws
     * NullPointerException, which becomes a BackendException. A non-zero error code raises
     * BackendException with the server's additional info, code and description.
     */
    public static void likeTrack(UUID trackUuid, Boolean like, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return;
            }

            URL url = new URL(PhotoTrackerBackend.URL_TRACK_LIKE +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&track_id=" + Uri.encode(trackUuid.toString()) +
                            "&like=" + Uri.encode(like.toString())
            );

            urlConnection = openTrustedConnection(url);
            // Only the connect phase is limited to 3 seconds; the read uses the connection's
            // default.
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(inputStream);
            HttpResponse httpResponse = new Gson().fromJson(httpResponseString, HttpResponse.class);
            if(Utils.isNull(httpResponse)) {
                throw new BackendException(httpResponseString);
            }
            else if(httpResponse.getErrorCode() != 0) {
                throw new BackendException(httpResponse.getAdditionalErrorInfo() + " Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            // Disconnect on the success path; the finally block repeats it so connections opened
            // before an exception are also released.
            urlConnection.disconnect();
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "likeTrack: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Like failed. Please try again.\n" + ex.getMessage());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Same flow as likeTrack but aimed at one photo of a track, named by photoName. A null
     * photoName is passed straight to Uri.encode.
     */
    public static void likePhoto(UUID trackUuid, String photoName, Boolean like, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return;
            }

            URL url = new URL(PhotoTrackerBackend.URL_PHOTO_LIKE +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&track_id=" + Uri.encode(trackUuid.toString()) +
                            "&photo_name=" + Uri.encode(photoName) +
                             "&like=" + Uri.encode(like.toString())
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(inputStream);
            HttpResponse httpResponse = new Gson().fromJson(httpResponseString, HttpResponse.class);
            if(Utils.isNull(httpResponse)) {
                throw new BackendException(httpResponseString);
            }
            else if(httpResponse.getErrorCode() != 0) {
                throw new BackendException(httpResponse.getAdditionalErrorInfo() + " Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "likePhoto: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Like failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Fetches track likes for one track and/or one user. With neither given, it sends the newest
     * server_time_stamp stored in the local Likes table as an incremental marker. Error bodies
     * raise BackendException with the server's code and description; a null user returns null.
     */
    public static List<TrackLike> getLikes(UUID userUuid, UUID trackUuid, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_GET_LIKES +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            (Utils.isNull(trackUuid) ? "" : "&track_id=" + Uri.encode(trackUuid.toString())) +
                            (Utils.isNull(userUuid) ? "" : "&user_uuid=" + Uri.encode(userUuid.toString())) +
                            ((Utils.isNull(trackUuid) && Utils.isNull(userUuid)) ? "&server_time_stamp=" + DbHelper.getMaxServerTimeStamp("Likes", "server_time_stamp", context) : "")
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            // Checked before list parsing: a body that contains the error marker text anywhere is
            // read as an HttpResponse, and a non-error body never reaches this branch.
            if(httpResponseString.contains(ERROR_CODE_SUBSTRING)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            List<TrackLike> likes = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<TrackLike>>(){}.getType());

            // Reached when the body parses to null, for example an empty reply; the HttpResponse
            // parse then also yields null, and the resulting NullPointerException becomes the
            // generic "Get likes failed" exception.
            if(Utils.isNull(likes)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();

            return likes;
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getLikes: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get likes failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Photo-level counterpart of getLikes: same filters and error handling, with the incremental
     * marker taken from the local PhotoLikes table.
     */
    public static List<TrackPhotoLike> getPhotoLikes(UUID userUuid, UUID trackUuid, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_PHOTO_GET_LIKES +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            (Utils.isNull(trackUuid) ? "" : "&track_id=" + Uri.encode(trackUuid.toString())) +
                            (Utils.isNull(userUuid) ? "" : "&user_uuid=" + Uri.encode(userUuid.toString())) +
                            ((Utils.isNull(trackUuid) && Utils.isNull(userUuid)) ? "&server_time_stamp=" + DbHelper.getMaxServerTimeStamp("PhotoLikes", "server_time_stamp", context) : "")
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            if(httpResponseString.contains(ERROR_CODE_SUBSTRING)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            List<TrackPhotoLike> photoLikes = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<TrackPhotoLike>>(){}.getType());

            if(Utils.isNull(photoLikes)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();

            return photoLikes;
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getPhotoLikes: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get photo likes failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Posts a comment with GET query parameters instead of a JSON body. comment_uuid is always
     * sent empty, and a null parentCommentUuid is also sent as empty. The time stamp is the
     * current time as a Unix date and the time zone is the device default ID.
     */
    @Deprecated
    public static void commentTrack(UUID trackUuid, String photoName, UUID parentCommentUuid, String comment, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return;
            }

            // Every free-text value goes through Uri.encode, so spaces, ampersands and non-ASCII
            // text in photo names or comments cannot break the query string.
            URL url = new URL(PhotoTrackerBackend.URL_COMMENT_ADD +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&track_id=" + Uri.encode(trackUuid.toString()) +
                            "&photo_name=" + Uri.encode(photoName) +
                            "&comment_uuid=" + Uri.encode(StringUtils.EMPTY_STRING) +
                            "&comment=" + Uri.encode(comment) +
                            "&parent_comment_uuid=" + Uri.encode(Utils.isNull(parentCommentUuid) ? StringUtils.EMPTY_STRING : parentCommentUuid.toString()) +
                            "&time_stamp=" + DateUtils.toUnixDate(Calendar.getInstance().getTime()) +
                            "&time_zone=" + Uri.encode(TimeZone.getDefault().getID())
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(inputStream);
            HttpResponse httpResponse = new Gson().fromJson(httpResponseString, HttpResponse.class);
            if(Utils.isNull(httpResponse)) {
                throw new BackendException(httpResponseString);
            }
            else if(httpResponse.getErrorCode() != 0) {
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "commentTrack: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Like failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Deletes one comment by id for the current user; a non-zero error code in the reply raises
     * BackendException, and a null user returns silently.
     */
    public static void deleteComment(UUID commentUuid, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return;
            }

            URL url = new URL(PhotoTrackerBackend.URL_COMMENT_DELETE +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&comment_uuid=" + Uri.encode(commentUuid.toString())
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(inputStream);
            HttpResponse httpResponse = new Gson().fromJson(httpResponseString, HttpResponse.class);
            if(Utils.isNull(httpResponse)) {
                throw new BackendException(httpResponseString);
            }
            else if(httpResponse.getErrorCode() != 0) {
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "deleteComment: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Delete comment failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Fetches comments for a track and/or user. With neither given, server_time_stamp is 0 when
     * fullSync is set and the newest stored Comments time stamp otherwise. Server errors surface
     * as BackendException with the server's code and description. A null list with a blank body
     * returns null.
     */
    public static List<TrackComment> getComments(UUID userUuid, UUID trackUuid, boolean fullSync, Context context) throws BackendException {
        String httpResponseString = StringUtils.EMPTY_STRING;
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_COMMENTS_GET +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            (Utils.isNull(trackUuid) ? "" : "&track_id=" + Uri.encode(trackUuid.toString())) +
                            (Utils.isNull(userUuid) ? "" : "&user_uuid=" + Uri.encode(userUuid.toString())) +
                            ((Utils.isNull(trackUuid) && Utils.isNull(userUuid)) ? "&server_time_stamp=" + (fullSync ? 0 : DbHelper.getMaxServerTimeStamp("Comments", "server_time_stamp", context)) : "")
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            httpResponseString = UrlUtils.getStringFromStream(inputStream);

            // A server error object is not an array, so Gson throws here rather than returning
            // null; that sends control to the general handler, which turns the saved body into the
            // server's error.
            List<TrackComment> comments = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<TrackComment>>(){}.getType());

            if(Utils.isNull(comments)) {
                // processHttpResponse throws when the body parses as an HttpResponse and returns
                // normally for a blank body, in which case null is returned to the caller.
                processHttpResponse(httpResponseString);
            }

            urlConnection.disconnect();

            return comments;
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getComments: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            // Tried before the generic message so the server's own code and description win: if
            // the body was an error object, this throws that BackendException and the line below
            // is never reached.
            processHttpResponse(httpResponseString);
            throw new BackendException("Get comments failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Retry wrapper for getRemoteUsers with the same rules as getRemoteTrackWithAttempts: at most
     * three tries, the exception from the third is rethrown, and a null list also counts as a
     * failed try.
     */
    public static List<User> getRemoteUsersWithAttempts(Context context) throws BackendException {
        int attemptsSyncUsersErr = 0;
        List<User> users = null;
        do {
            try {
                attemptsSyncUsersErr++;
                users = getRemoteUsers(context);
            }
            catch(BackendException backendException) {
                if(attemptsSyncUsersErr >= 3) {
                    throw backendException;
                }
            }
        }
        while((Utils.isNull(users)) && (attemptsSyncUsersErr < 3));
        return users;
    }

    /**
     * Retry wrapper for getRemoteUser; three attempts, a null user retries, and only the exception
     * from the third attempt is rethrown.
     */
    public static User getRemoteUserWithAttempts(UUID userUuid, Context context) throws BackendException {
        int attemptsSyncUsersErr = 0;
        User user = null;
        do {
            try {
                attemptsSyncUsersErr++;
                user = getRemoteUser(userUuid, context);
            }
            catch(BackendException backendException) {
                if(attemptsSyncUsersErr >= 3) {
                    throw backendException;
                }
            }
        }
        while((Utils.isNull(user)) && (attemptsSyncUsersErr < 3));
        return user;
    }

    /**
     * Downloads the users changed since the newest server_time_stamp held locally (taken from
     * UserDbHelper) with long timeouts. An empty or null list is only logged and returned;
     * failures become BackendException.
     */
    private static List<User> getRemoteUsers(Context context) throws BackendException {
        List<User> users = null;

        HttpURLConnection urlConnection = null;

        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(URL_GET_USERS +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                    "&server_time_stamp=" + UserDbHelper.getMaxServerTimeStamp(context)
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(LONG_TIMEOUT);
            urlConnection.setReadTimeout(VERY_LONG_TIMEOUT);
            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            users = AppGson.get().getGson().fromJson(inputStream, new TypeToken<ArrayList<User>>(){}.getType());

            // ListUtils.isEmpty covers both null and an empty list here, so both are logged; the
            // list is still returned to the retry wrapper, which retries only when it is null.
            if(ListUtils.isEmpty(users)) {
                Log.e(TAG, "getRemoteUsers: Empty user list result");
            }
        }
        catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getRemoteUsers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get users failed. Please try again.\n" + ex.getMessage());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
        return users;
    }

    /**
     * Fetches one user by id. The endpoint answers with a list, and the first element is returned,
     * or null if the list is empty. An error body is turned into BackendException by
     * processHttpResponse, both when the list parses to null and when parsing throws.
     */
    private static User getRemoteUser(UUID userUuid, Context context) throws BackendException {
        String httpResponseString = StringUtils.EMPTY_STRING;
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(URL_GET_USER +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                    "&user_uuid=" + Uri.encode(userUuid.toString())
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(MIDDLE_TIMEOUT);
            urlConnection.setReadTimeout(LONG_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            httpResponseString = UrlUtils.getStringFromStream(inputStream);
            List<User> users = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<User>>() {}.getType());

            if(Utils.isNull(users)) {
                processHttpResponse(httpResponseString);
            }

            urlConnection.disconnect();
            // With a list of several users only the first is kept.
            return !ListUtils.isEmpty(users) ? users.get(0) : null;
        }
        catch (BackendException ex) {
            throw ex;
        }
        catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getRemoteUser: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            processHttpResponse(httpResponseString);
            throw new BackendException("Get user failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Full friend list: a fullSync request sends server_time_stamp 0 instead of the stored
     * maximum.
     */
    public static List<Friend> getAllFriends(Context context) throws BackendException {
        return getFriends(true, context);
    }

    /**
     * Fetches friend records, incrementally from the newest stored Friends time stamp unless
     * fullSync is set. A null user returns null; an error body raises BackendException with the
     * server's code and description.
     */
    public static List<Friend> getFriends(boolean fullSync, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_GET_FRIENDS +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                    "&server_time_stamp=" + (fullSync ? 0 : DbHelper.getMaxServerTimeStamp("Friends", "server_time_stamp", context)));

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            List<Friend> friends = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<Friend>>(){}.getType());

            if(Utils.isNull(friends)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();

            return friends;
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getFriends: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get friends failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds the add-friend URL and hands the request and reply check to doFriendOperation.
     * Returns silently with no logged-in user. A malformed URL or a null friendUuid becomes a
     * BackendException before any connection opens.
     */
    public static void addFriend(UUID friendUuid, Context context) throws BackendException {
        User user = CurrentUser.get(context).getCurrentUser();
        if(Utils.isNull(user)) {
            return;
        }

        URL url;
        try {
            url = new URL(URL_FRIEND_ADD +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&friend_user_uuid=" + Uri.encode(friendUuid.toString())
            );
        }
        catch(Exception ex) {
            throw new BackendException("Add friends failed. Please try again.\n" + ex.toString());
        }

        // Shared with acceptFriend and declineFriend, so all three report server errors the same
        // way.
        doFriendOperation(url, context);
    }

    /**
     * Accepts a friendship request from userUuid; URL problems are logged and thrown here, request
     * and reply problems by doFriendOperation.
     */
    public static void acceptFriend(UUID userUuid, Context context) throws BackendException {
        User user = CurrentUser.get(context).getCurrentUser();
        if(Utils.isNull(user)) {
            return;
        }

        URL url;
        try {
            url = new URL(URL_FRIEND_ACCEPT +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&user_uuid=" + Uri.encode(userUuid.toString())
            );
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "acceptFriend: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Accept friend failed. Please try again.\n" + ex.toString());
        }

        doFriendOperation(url, context);
    }

    /**
     * Declines a friendship request from userUuid, with the same split of error handling as
     * acceptFriend.
     */
    public static void declineFriend(UUID userUuid, Context context) throws BackendException {
        User user = CurrentUser.get(context).getCurrentUser();
        if(Utils.isNull(user)) {
            return;
        }

        URL url;
        try {
            url = new URL(URL_FRIEND_DECLINE +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&user_uuid=" + Uri.encode(userUuid.toString())
            );
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "declineFriend: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Decline friend failed. Please try again.\n" + ex.toString());
        }

        doFriendOperation(url, context);
    }

    /**
     * Sends the prepared friend GET and accepts only an HttpResponse with error code 0; an empty
     * body or a non-zero code raises BackendException, and any other failure is wrapped into one.
     */
    private static void doFriendOperation(URL url, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openTrustedConnection(url);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(inputStream);
            HttpResponse httpResponse = new GsonBuilder().create().fromJson(httpResponseString, HttpResponse.class);
            if(Utils.isNull(httpResponse)) {
                throw new BackendException(httpResponseString);
            }
            else if(httpResponse.getErrorCode() != 0) {
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "doFriendOperation: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get friends failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Fetches the current user's notifications. A body containing the error marker raises
     * BackendException, prefixed with the server's additional info when it is not blank. Network
     * failures are swallowed and the method returns null, so callers cannot tell them apart from
     * having no logged-in user.
     */
    public static List<Notification> getNotifications(Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_GET_NOTIFICATIONS +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()));

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            // The additional info, when present, comes before the code and description, with a
            // single space between them.
            if (httpResponseString.contains(ERROR_CODE_SUBSTRING)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException((!StringUtils.isNullOrBlank(httpResponse.getAdditionalErrorInfo()) ? httpResponse.getAdditionalErrorInfo() + " " : StringUtils.EMPTY_STRING) +
                        "Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            List<Notification> notifications = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<Notification>>() {}.getType());

            urlConnection.disconnect();

            return notifications;
        }
        catch(SocketTimeoutException | SocketException | FileNotFoundException | UnknownHostException ex) {

        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getNotifications: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get notifications failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
        // Reached only after a swallowed network exception; the success path returns inside the
        // try.
        return null;
    }

    /**
     * Asks the server whether the current user is black-listed and stores the reply through
     * Settings.setAccessDenied. The body must be a JSON boolean. Network failures are ignored and
     * leave the stored flag as it was; error bodies raise BackendException.
     */
    public static void downloadBlackListFlag(Context context) throws BackendException {

        HttpURLConnection urlConnection = null;

        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if (Utils.isNull(user)) {
                return;
            }

            URL url = new URL(PhotoTrackerBackend.URL_IS_BLACK_LISTED +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()));

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            if (httpResponseString.contains(ERROR_CODE_SUBSTRING)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException((!StringUtils.isNullOrBlank(httpResponse.getAdditionalErrorInfo()) ? httpResponse.getAdditionalErrorInfo() + " " : StringUtils.EMPTY_STRING) +
                        "Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            // The body is parsed as a bare JSON boolean; an empty body yields null, which is
            // passed on to Settings unchanged.
            Boolean accessDenied = (Boolean) AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<Boolean>() {}.getType());

            Settings.get(context).setAccessDenied(accessDenied);

            urlConnection.disconnect();

        } catch (SocketTimeoutException | SocketException | FileNotFoundException | UnknownHostException ex) {

        } catch (BackendException ex) {
            throw ex;
        } catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "downloadBlackListFlag: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("downloadBlackListFlag failed. Please try again.\n" + ex.toString());
        }
    }

    /**
     * Sends a message to userUuid with GET parameters. message_uuid is sent empty; the time stamp
     * and time zone are taken from the device clock and default zone. serviceDesk is appended as
     * its decimal text. Server errors keep the parsed HttpResponse on the thrown BackendException.
     */
    public static void sendMessage(UUID userUuid, String msg, Integer serviceDesk, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return;
            }

            URL url = new URL(PhotoTrackerBackend.URL_MESSAGE_ADD +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&user_uuid=" + Uri.encode(userUuid.toString()) +
                            "&message_uuid=" + Uri.encode(StringUtils.EMPTY_STRING) +
                            "&message=" + Uri.encode(msg) +
                            "&time_stamp=" + DateUtils.toUnixDate(Calendar.getInstance().getTime()) +
                            "&time_zone=" + Uri.encode(TimeZone.getDefault().getID()) +
                            "&service_desk=" + serviceDesk
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(inputStream);
            HttpResponse httpResponse = new Gson().fromJson(httpResponseString, HttpResponse.class);
            if(Utils.isNull(httpResponse)) {
                throw new BackendException(httpResponseString);
            }
            else if(httpResponse.getErrorCode() != 0) {
                // Unlike most calls here, the exception carries the HttpResponse object as well as
                // a message that ends with the additional info.
                throw new BackendException(httpResponse, "Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription() +
                        "\nAdditional info: " + httpResponse.getAdditionalErrorInfo());
            }

            urlConnection.disconnect();
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "sendMessage: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Send message failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Fetches messages, either the conversation with userUuid or, when it is null, everything
     * newer than the largest real_server_time_stamp stored in the local Messages table. When the
     * body is not a message list, the exception thrown depends on whether list parsing itself
     * failed.
     */
    public static List<Message> getMessages(UUID userUuid, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            // The incremental marker uses the real_server_time_stamp column, not server_time_stamp
            // as the other tables do, and is sent only for the unfiltered query.
            URL url = new URL(PhotoTrackerBackend.URL_MESSAGE_GET +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            (Utils.isNull(userUuid) ? "" : "&user_uuid=" + Uri.encode(userUuid.toString())) +
                            (Utils.isNull(userUuid) ? "&server_time_stamp=" + DbHelper.getMaxServerTimeStamp("Messages", "real_server_time_stamp", context) : "")
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            // The list parse error is kept, not thrown, so the error branch below can choose
            // between it and the server's error.
            Exception lastEx = null;
            List<Message> messagesTemp = null;
            try {
                messagesTemp = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<Message>>() {}.getType());
            }
            catch (Exception ex) {
                lastEx = ex;
            }

            // No message list: report the server error, or the list parsing error if there was one
            if(Utils.isNull(messagesTemp)) {
                Exception ex = lastEx;
                HttpResponse httpResponse = null;
                try {
                    httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                    // This BackendException is caught at once by the handler just below, so it
                    // surfaces only if the list parse did not throw.
                    throw new BackendException(httpResponse);
                }
                catch (Exception exx) {
                    lastEx = exx;
                    // If the list parse threw, ex is that exception and it wins, reaching the
                    // general handler as "Get messages failed". Only when the list parse gave
                    // plain null does the server BackendException (or the HttpResponse parse
                    // error) travel on.
                    throw (Utils.isNull(ex) ? lastEx : ex);
                }
            }

            // There is no explicit disconnect on this path; the finally block closes the
            // connection.
            return messagesTemp;
        }
        catch (BackendException ex) {
            throw ex;
        }
        catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getMessages: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get messages failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Deletes one message by id for the current user; a null user returns silently and a non-zero
     * error code raises BackendException.
     */
    public static void deleteMessage(UUID messageUuid, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return;
            }

            URL url = new URL(PhotoTrackerBackend.URL_MESSAGE_DELETE +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&message_uuid=" + Uri.encode(messageUuid.toString())
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
            String httpResponseString = UrlUtils.getStringFromStream(inputStream);
            HttpResponse httpResponse = new Gson().fromJson(httpResponseString, HttpResponse.class);
            if(Utils.isNull(httpResponse)) {
                throw new BackendException(httpResponseString);
            }
            else if(httpResponse.getErrorCode() != 0) {
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "deleteMessage: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Delete message failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Fetches the avatar records of userUUID. It declares no checked exception: every failure,
     * including the server error turned into a BackendException below, is logged and the method
     * returns null.
     */
    public static List<UserAvatar> getUserAvatar(UUID userUUID, Context context) {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if (Utils.isNull(user)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_GET_USER_AVATARS +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                    "&user_uuid=" + Uri.encode(userUUID.toString())
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            List<UserAvatar> userAvatars = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<UserAvatar>>() {
            }.getType());

            // Thrown only to reach the general handler, which logs it; callers never see this
            // exception.
            if (Utils.isNull(userAvatars)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();

            return userAvatars;
        } catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getUserAvatars: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Fetches one stored blob by id. It never throws: a null user or id, an error body, a null
     * parse result or any exception each yields null, with the server code and blob id logged
     * where known.
     */
    public static Blob getRemoteBlob(UUID blobUUID, Context context) {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user) || Utils.isNull(blobUUID)) {
                return null;
            }

            URL url = new URL(PhotoTrackerBackend.URL_GET_BLOB +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            "&blob_uuid=" + Uri.encode(blobUUID.toString())
            );

            urlConnection = openTrustedConnection(url);

            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            // Error bodies are spotted by the marker text before parsing, because parsing an error
            // object as a Blob would still yield a non-null object with empty fields.
            if (httpResponseString.contains(ERROR_CODE_SUBSTRING)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                Log.e(TAG, "getRemoteBlob: Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription() +
                    "\nblobUUID: " + blobUUID);
                return null;
            }

            Blob blob = AppGson.get().getGson().fromJson(httpResponseString, Blob.class);

            // Reached for an empty body; the HttpResponse parse then also gives null, and the
            // resulting NullPointerException falls to the handler below, which also returns null.
            if(Utils.isNull(blob)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                Log.e(TAG, "getRemoteBlob: Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription() +
                    "\nblobUUID: " + blobUUID);
                return null;
            }

            urlConnection.disconnect();

            return blob;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getRemoteBlob: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Uploads an avatar as JSON through processPostObject; user must be non-null, as only a
     * malformed URL is converted here.
     */
    public static void uploadUserAvatar(UserAvatar userAvatar, User user, Context context) throws PhotoTrackerException {
        URL url = null;

        try {
            url = new URL(PhotoTrackerBackend.URL_UPLOAD_USER_AVATAR +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()));
        }
        catch(MalformedURLException e) {
            PhotoTrackerException ex = new PhotoTrackerException(e.toString() + " Failed to post user avatar.");
            throw ex;
        }

        PhotoTrackerBackend.processPostObject(url, userAvatar, context);
    }

    /**
     * Turns a non-blank body into a BackendException built from its error code and description. A
     * blank body returns normally, and so does a body that fails to parse, after logging; callers
     * must handle both returns.
     */
    private static void processHttpResponse(String httpResponseString) throws BackendException {
        try {
            // Blank means no reply text was read, for example when the connection failed before
            // the body was read, so there is nothing to report.
            if (!StringUtils.isNullOrBlank(httpResponseString)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            // A parse failure, or a null parse result dereferenced above, is only logged so the
            // caller can go on and throw its own generic error.
            Log.e(TAG, "processHttpResponse: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Uploads one POI as JSON with the given user's token; error handling is the same as
     * uploadTrack.
     */
    public static void uploadPOI(POI poi, User user, Context context) throws PhotoTrackerException {
        URL url = null;

        try {
            url = new URL(URL_POI_UPLOAD +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()));
        }
        catch(MalformedURLException e) {
            PhotoTrackerException ex = new PhotoTrackerException(e.toString() + " Failed to post item.");
            throw ex;
        }

        processPostObject(url, poi, context);
    }

    /**
     * Fetches POIs with the same user filters as getRemoteTracksShortInfo, plus an optional single
     * poi_uuid. Without fullSync it sends the largest and smallest stored POIs time stamps for the
     * matching rows; with fullSync both parameters are 0. Server errors raise BackendException.
     */
    public static List<POI> getPOIs(UUID userUuid, UUID exceptUserUuid, UUID poiUuid, boolean fullSync, Context context) throws BackendException {
        HttpURLConnection urlConnection = null;
        try {
            User user = CurrentUser.get(context).getCurrentUser();

            if(Utils.isNull(user)) {
                return null;
            }

            String filter = StringUtils.EMPTY_STRING;
            List<String> filterValues = new ArrayList<>();
            if(!Utils.isNull(userUuid)) {
                filter = "user_uuid=?";
                filterValues.add(userUuid.toString());
            }
            if(!Utils.isNull(exceptUserUuid)) {
                filter += (StringUtils.isNullOrBlank(filter) ? "" : " and ") + "user_uuid not in (?)";
                filterValues.add(exceptUserUuid.toString());
            }

            // Unlike the track query, both time-stamp parameters are always present. For example,
            // with fullSync the query ends "&server_time_stamp=0&min_server_time_stamp=0", so no
            // local rows narrow the request.
            URL url = new URL(URL_POI_QUERY +
                    "?access_token=" + Uri.encode(user.getAccessToken().toString()) +
                            (Utils.isNull(userUuid) ? "" : "&user_uuid=" + Uri.encode(userUuid.toString())) +
                            (Utils.isNull(exceptUserUuid) ? "" : "&except_user_uuid=" + Uri.encode(exceptUserUuid.toString())) +
                            (Utils.isNull(poiUuid) ? "" : "&poi_uuid=" + Uri.encode(poiUuid.toString())) +
                            "&server_time_stamp=" + (fullSync ? 0 :
                                DbHelper.getMaxServerTimeStamp("POIs", "server_time_stamp", filter, filterValues.toArray(new String[0]), context)) +
                            "&min_server_time_stamp=" + (!fullSync ?
                                DbHelper.getMinServerTimeStamp("POIs", "server_time_stamp", filter, filterValues.toArray(new String[0]), context) : 0)
            );

            urlConnection = openTrustedConnection(url);
            urlConnection.setConnectTimeout(SHORT_TIMEOUT);
            InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());

            String httpResponseString = UrlUtils.getStringFromStream(inputStream);

            List<POI> poiList = AppGson.get().getGson().fromJson(httpResponseString, new TypeToken<ArrayList<POI>>() {}.getType());

            // An error object makes the list parse throw, so this branch is met mainly with an
            // empty body. There the HttpResponse is also null, and the NullPointerException
            // becomes the generic "Get POIs failed" exception.
            if(Utils.isNull(poiList)) {
                HttpResponse httpResponse = AppGson.get().getGson().fromJson(httpResponseString, HttpResponse.class);
                throw new BackendException("Code: " + httpResponse.getErrorCode() + "\nDescription: " + httpResponse.getErrorDescription());
            }

            urlConnection.disconnect();

            return poiList;
        }
        catch(BackendException ex) {
            throw ex;
        }
        catch(Exception | OutOfMemoryError ex) {
            Log.e(TAG, "getPOIs: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            throw new BackendException("Get POIs failed. Please try again.\n" + ex.toString());
        }
        finally {
            if (!Utils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

}
