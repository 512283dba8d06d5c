/*
 * Wraps the OAuth token endpoints and the Google Photos Library REST API so track photos can be
 * uploaded into per-date albums and their image URLs read back later. An instance carries the
 * OAuth state in order: setCode feeds auth(), which stores a refresh token, and
 * getRemoteAccessToken() trades that for the access token that every later REST call sends as a
 * query parameter or Bearer header. Uploading goes through getAlbum or createAlbum, shareAlbum and
 * upload; reading back goes through getPhotoURL, which opens or joins the shared album and pages
 * through its media items. Failures are not thrown: methods return false or null and leave text in
 * mErrorDescription, in the settings' last error, or in both.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.flickr.IOUtils;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.Parameter;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotos {

    /**
     * Used to read Settings (endpoint base URLs, photo-size option, last error) and to load error
     * strings from resources.
     */
    private Context mContext;

    /**
     * Filled by auth() or setRefreshToken and read by getRemoteAccessToken, so one of them must
     * run before an access token can be fetched.
     */
    private String mRefreshToken;

    /**
     * Assigned only in getRemoteAccessToken; every REST helper reads it, so a null here turns into
     * the literal "Bearer null" header or an empty access_token parameter.
     */
    private String mAccessToken;

    /**
     * Holds the text of the most recent failure. Each failing method overwrites it, and no method
     * in this class resets it on success, so it can describe an earlier call.
     */
    private String mErrorDescription;

    /**
     * The authorization code from the OAuth redirect; auth() sends it once to the token endpoint.
     */
    private String mCode;

    /**
     * Album titles are this prefix, an underscore and the track's start date, so photos taken on
     * the same day share one album.
     */
    private static final String TRAVEL_TRACKER_ALBUM_PREFIX = "Travel_Tracker";

    /**
     * Same scheme as above for points of interest, which keeps their albums apart from plain track
     * albums of the same day.
     */
    private static final String TRAVEL_TRACKER_ALBUM_PREFIX_POI = "Travel_Tracker_POI";

    public static final String PHOTOS_LIBRARY_SCOPE = "https://www.googleapis.com/auth/photoslibrary";

    public static final String PHOTOS_LIBRARY_SHARING_SCOPE = "https://www.googleapis.com/auth/photoslibrary.sharing";

    /**
     * Sent with the code exchange in auth(); OAuth requires it to equal the redirect URI used when
     * the code was issued.
     */
    public static final String REDIRECT_URI = "http://127.0.0.1:8080/auth/google/callback";

    public static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";

    public static final String REVOKE_HOST = "accounts.google.com";
    public static final String REVOKE_PATH = "/o/oauth2/revoke";

    public static final String TOKEN_HOST = "www.googleapis.com";
    /**
     * Only the paths are used with the token and revoke calls; their base URLs come from Settings.
     */
    public static final String TOKEN_PATH = "/oauth2/v4/token";

    /**
     * Paths below are appended to getRestHost(). The albums path serves listing (GET), creating
     * (POST) and, with "/{id}:share", sharing; the sharedAlbums path serves lookup by token and
     * ":join".
     */
    public static final String REST_HOST            = "photoslibrary.googleapis.com";
    public static final String REST_ALBUMS_LIST     = "/v1/albums";
    public static final String REST_SHARED_ALBUMS_JOIN  = "/v1/sharedAlbums";
    public static final String REST_UPLOAD          = "/v1/uploads";
    public static final String REST_MEDIA_CREATE    = "/v1/mediaItems:batchCreate";
    public static final String REST_MEDIA_SEARCH    = "/v1/mediaItems:search";

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    public GooglePhotos(Context context) {
        mContext = context;
    }

    /**
     * The REST API's base address, from the settings (a stand-in in the tests).
     */
    private String getRestHost() {
        // Read on every call, so a changed setting takes effect on the next request without
        // rebuilding this object.
        return Settings.get(mContext).getGooglePhotosApiUrl();
    }

    //**********************************************************************************************
    //  Authentication
    //**********************************************************************************************
    public boolean revoke(String token) {
        try {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("token", token));
            // The three-argument sendPost puts the token into the URL query rather than the
            // request body.
            String postReply = GooglePhotos.sendPost(Settings.get(mContext).getGooglePhotosAuthUrl(), REVOKE_PATH, parameters);
            // Replies are URL-decoded before JSON parsing; note that URLDecoder also turns any '+'
            // into a space.
            String utf8Reply = URLDecoder.decode(postReply, "UTF-8");
            Map<String, String> replyData = getDataAsMap(utf8Reply);
            // A successful revoke parses to an empty map, or to null for an empty body. Any key in
            // the reply is taken as an error report and stored as the last error in settings.
            if (!Utils.isNull(replyData) && !replyData.isEmpty()) {
                String serverErrorDescription = !Utils.isNull(replyData) ? replyData.toString() : StringUtils.EMPTY_STRING;
                Settings.get(mContext).setLastErrorException(ExceptionHelper.getBackendException(mContext.getString(R.string.google_photos_failed_revoke_token), serverErrorDescription));
                return false;
            }
            return true;
        } catch( Exception ex ) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            mErrorDescription = "\n\n" + ex.toString() + "\n" + sw.toString();
            Settings.get(mContext).setLastErrorException(ExceptionHelper.getBackendException(mContext.getString(R.string.google_photos_failed_revoke_token), mErrorDescription));
            return false;
        }

    }

    public boolean auth() {
        try {
            List<Parameter> parameters = new ArrayList<>();

            // getCode() must already hold the code from the redirect; a null code still gets sent
            // and the server's error reply ends in the else branch below.
            parameters.add(new Parameter("code", getCode()));
            parameters.add(new Parameter("client_id", GooglePhotos.GoogleKeys.CLIENT_ID));
            parameters.add(new Parameter("client_secret", GooglePhotos.GoogleKeys.CLIENT_SECRET));
            parameters.add(new Parameter("redirect_uri", GooglePhotos.REDIRECT_URI));
            parameters.add(new Parameter("grant_type", "authorization_code"));

            String postReply = GooglePhotos.sendPost(Settings.get(mContext).getGooglePhotosTokenUrl(), TOKEN_PATH, parameters);
            String originalText = URLDecoder.decode(postReply, "UTF-8");
            Map<String, String> respondData = this.getDataAsMap(originalText);
            // Success is judged only by a refresh_token in the reply; an access token in the same
            // reply is ignored, so getRemoteAccessToken must still run. An empty reply parses to a
            // null map, and the lookup then throws into the catch.
            if( !Utils.isNull(respondData.get("refresh_token")) ) {
                mRefreshToken = respondData.get("refresh_token");
                return true;
            } else {
                mErrorDescription = mContext.getString(R.string.google_photos_invalid_refresh_token);
                // The raw reply map is appended so the server's error and error_description fields
                // reach the user.
                mErrorDescription += "\n\n" + respondData.toString();
                return false;
            }
        } catch( Exception ex ) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            mErrorDescription = mContext.getString(R.string.google_photos_invalid_refresh_token) + "\n\n" + ex.toString() + "\n" + sw.toString();
            return false;
        }
    }

    /**
     * Requires mRefreshToken; on success later REST calls can run. The access token is kept only
     * in memory, so a new instance must call this again.
     */
    public boolean getRemoteAccessToken() {
        try {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("refresh_token", getRefreshToken()));
            parameters.add(new Parameter("client_id", GooglePhotos.GoogleKeys.CLIENT_ID));
            parameters.add(new Parameter("client_secret", GooglePhotos.GoogleKeys.CLIENT_SECRET));
            parameters.add(new Parameter("grant_type", "refresh_token"));
            String postReply = GooglePhotos.sendPost(Settings.get(mContext).getGooglePhotosTokenUrl(), TOKEN_PATH, parameters);
            String originalText = URLDecoder.decode(postReply, "UTF-8");
            Map<String, String> respondData = this.getDataAsMap(originalText);
            if( !Utils.isNull( respondData.get("access_token") ) ) {
                mAccessToken = respondData.get("access_token");
                return true;
            } else {
                String serverErrorDescription = !Utils.isNull( respondData ) ? respondData.toString() : StringUtils.EMPTY_STRING;
                // Unlike auth(), this failure goes to the settings' last error and not to
                // mErrorDescription.
                Settings.get(mContext).setLastErrorException(ExceptionHelper.getBackendException("Failed to get Google access_token", serverErrorDescription));
                return false;
            }
        } catch( Exception ex ) {
            // The trace is written to a local writer and dropped, so an exception here leaves
            // neither mErrorDescription nor settings changed; only the false result reports it.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            return false;
        }
    }


    /**
     * Gson reads the JSON object into a string map; numeric values such as expires_in come back as
     * strings, and empty input gives null rather than an empty map.
     */
    private Map<String, String> getDataAsMap(String response) {
        Type t = new TypeToken<Map<String, String>>() {}.getType();
        return AppGson.get().getGson().fromJson(response, t);
    }

    //**********************************************************************************************
    //  OAuth client keys
    //**********************************************************************************************
    public final static class GoogleKeys {

        /**
         * Credential pairs per edition and build type; only the Release pairs are chosen below.
         */
        private final static class Free {

            private final static class Debug {
                private final static String CLIENT_ID                   = "YOUR_FREE_DEBUG_CLIENT_ID";
                private final static String CLIENT_SECRET               = "YOUR_FREE_DEBUG_CLIENT_SECRET";
            }

            private final static class Release {
                private final static String CLIENT_ID                   = "YOUR_FREE_RELEASE_CLIENT_ID";
                private final static String CLIENT_SECRET               = "YOUR_FREE_RELEASE_CLIENT_SECRET";

            }
        }

        private final static class Pro {

            private final static class Debug {
                private final static String CLIENT_ID                   = "YOUR_PRO_DEBUG_CLIENT_ID";
                private final static String CLIENT_SECRET               = "YOUR_PRO_DEBUG_CLIENT_SECRET";
            }

            private final static class Release {
                private final static String CLIENT_ID                     = "YOUR_PRO_RELEASE_CLIENT_ID";
                private final static String CLIENT_SECRET                 = "YOUR_PRO_RELEASE_CLIENT_SECRET";
            }
        }

        // PRO version or FREE version values returned here
        public final static String CLIENT_ID =
                ProtectUtils.isProVersion()
                        ? GoogleKeys.Pro.Release.CLIENT_ID
                        : GoogleKeys.Free.Release.CLIENT_ID;

        /**
         * Both constants are fixed once, when GoogleKeys is first loaded, from
         * ProtectUtils.isProVersion(); the Debug pairs are never read here.
         */
        public final static String CLIENT_SECRET =
                ProtectUtils.isProVersion()
                        ? GoogleKeys.Pro.Release.CLIENT_SECRET
                        : GoogleKeys.Free.Release.CLIENT_SECRET;
    }

    /**
     * Convenience form: the list goes into the URL query and the multipart body list is null.
     */
    private static String sendPost(String url, String query, List<Parameter> parameters) throws IOException {
        return sendPost(url, query, null, parameters);
    }

    private static String sendPost(String url, String query, List<Parameter> parameters, List<Parameter> bodyParameters) throws IOException {
        DataOutputStream wr = null;
        HttpURLConnection connection = null;
        try {

            // buildPostUrl merges the base URL, path and query parameters; the 0 is passed through
            // unchanged.
            URL serverUrl = UrlUtils.buildPostUrl(url, 0, query, parameters);

            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------7d273f7a0d3" );
            connection.setRequestProperty("Host", url);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            wr = new DataOutputStream(connection.getOutputStream());

            String boundary = "-----------------------------7d273f7a0d3";
            // The body opens with the delimiter, and writeParam appends it again after each part,
            // so every part sits between two delimiters.
            wr.writeBytes(boundary );
            for( Parameter param : bodyParameters ) {
                writeParam(param, wr, boundary);
            }
            // The final "--" after the last delimiter marks the end of the multipart body.
            wr.writeBytes("--" + "\r\n\r\n" );

            wr.flush();
            // Closing the output stream finishes the request; the response code can only be read
            // after the body is complete.
            wr.close();

            int responseCode;
            try {
                // If reading the status throws but an error stream exists, the status is read
                // again; if there is no error stream the call is treated as 200 and the input
                // stream is read, which may itself throw to the caller.
                responseCode = connection.getResponseCode();
            } catch(IOException e) {
                if( connection.getErrorStream() != null ) {
                    responseCode = connection.getResponseCode();
                } else {
                    responseCode = HttpURLConnection.HTTP_OK;
                }
            }

            // A non-200 reply returns the error body untrimmed instead of throwing, so callers
            // find out only when the text fails to parse as what they expect.
            return responseCode != HttpURLConnection.HTTP_OK
                    ? readFromStream(connection.getErrorStream())
                    : readFromStream(connection.getInputStream()).trim();
        } finally {
            // The connection is dropped only after the reply has been read into a string, so the
            // returned text does not depend on it.
            IOUtils.close(wr);
            if( connection != null ) {
                connection.disconnect();
            }
        }
    }

    /**
     * Performs a GET and joins the reply lines with no separators. Any exception is printed and
     * null is returned, so callers that parse the result fall into their own catch blocks.
     */
    private static String getLine(String url, String query, List<Parameter> parameters) {
        InputStream      instream = null;
        BufferedReader   reader   = null;

        String appJSON      = null;

        try {
            instream = getInputStream(url, query, parameters);
            reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
            StringBuffer sbuffer = new StringBuffer();
            String line;

            while ((line = reader.readLine()) != null) {
                sbuffer.append(line);
            }
            appJSON = sbuffer.toString();

        } catch(IOException ex) {
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.close(instream);
            IOUtils.close(reader);
        }
        return appJSON;

    }

    /**
     * Status 400 or above yields the error stream, so error JSON is read like a normal body. The
     * no-cache headers ask intermediaries not to serve a stale page of the album list.
     */
    private static InputStream getInputStream(String url, String query, List<Parameter> parameters) throws IOException {
        URL serverUrl = UrlUtils.buildUrl(url, 0, query, parameters);
        HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
        connection.addRequestProperty("Cache-Control", "no-cache,max-age=0");
        connection.addRequestProperty("Pragma", "no-cache");
        connection.setRequestMethod("GET");
        connection.connect();
        InputStream instream = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        return instream;
    }

    /**
     * get=true reads via GET; false POSTs with the parameters in the URL query. Either way the
     * reply is URL-decoded and parsed into a string map.
     */
    public Map<String, String> getMapData(boolean get, String url, String query, List<Parameter> parameters) throws IOException {
        String postReply = get ? GooglePhotos.getLine(url, query, parameters) :  GooglePhotos.sendPost(url, query, parameters);
        String utf8Reply = URLDecoder.decode(postReply, "UTF-8");
        Map<String, String> replyData = getDataAsMap(utf8Reply);
        return replyData;
    }

    /**
     * Uses the platform default charset and drops line breaks; the stream and reader are both
     * closed even when reading fails.
     */
    private static String readFromStream(InputStream inputStream) throws IOException {
        String       json   = StringUtils.EMPTY_STRING;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sbuffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sbuffer.append(line);
            }
            json = sbuffer.toString();
        } finally {
            IOUtils.close(inputStream);
            IOUtils.close(reader);
        }
        return json;
    }

    /**
     * Image parameters are written as raw bytes with no part headers, as the raw upload protocol
     * expects; a stream is copied in 512-byte chunks, a byte array in one write, and any other
     * value writes nothing. Other parameters become multipart text parts. The delimiter follows
     * only when boundary is not null, which sendMediaPost relies on to send bytes alone.
     */
    private static void writeParam(Parameter param, DataOutputStream wr, String boundary) throws IOException {
        String name = param.getName();
        if( param instanceof GooglePhotosImageParameter ) {
            Object value = ((GooglePhotosImageParameter) param).getValue();
            if (value instanceof InputStream) {
                InputStream in = (InputStream) value;
                byte[] buffer = new byte[512];
                int currentAmount;
                while ((currentAmount = in.read(buffer)) != -1) {
                    wr.write(buffer, 0, currentAmount);
                }
            } else if( value instanceof byte[] ) {
                wr.write((byte[])value);
            }
        } else {

            wr.writeBytes("\r\n");
            wr.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
            wr.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            wr.write(param.getValue().toString().getBytes("UTF-8"));
            wr.writeBytes("\r\n");

        }

        if (!Utils.isNull(boundary)) {
            wr.writeBytes(boundary);
        }
    }

    /**
     * Only text parameters are written, verbatim and without their names; each value must
     * therefore be a complete JSON document, and callers pass exactly one so the body stays a
     * single object.
     */
    private static void writeJsonParam(Parameter param, DataOutputStream wr) throws IOException {
        String name = param.getName();
        if( param instanceof GooglePhotosTextParameter ) {
            wr.write(param.getValue().toString().getBytes("UTF-8"));
        }
    }

    //**********************************************************************************************
    //  Google Photos Methods
    //**********************************************************************************************
    private String getDateSuffix(Date date) {
        // A null date yields an empty suffix, which gives titles like "Travel_Tracker_" with only
        // a trailing underscore.
        if (Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so index 2 becomes 3. For day 5 of that month the result
        // is "05-03-" plus the year; %02d leaves a four-digit year unchanged. The default time
        // zone decides which day a start time falls on.
        month++;
        return String.format(Locale.getDefault(), "%02d", day) + "-" + String.format(Locale.getDefault(), "%02d", month) + "-" + String.format(Locale.getDefault(), "%02d", year);
    }

    private String getAlbumName(final UploadTrackPhotoSupport uploadPhoto) {
        final String albumName;
        if (Utils.isNull(uploadPhoto)) {
            albumName = StringUtils.EMPTY_STRING;
        } else {
            // Example: a POI starting on day 5 of the third month gives
            // "Travel_Tracker_POI_05-03-" followed by the year; any other photo source gives
            // "Travel_Tracker_05-03-" and the year.
            String albumNamePrefix = ((uploadPhoto instanceof POI) ? TRAVEL_TRACKER_ALBUM_PREFIX_POI : TRAVEL_TRACKER_ALBUM_PREFIX) + "_";
            albumName = albumNamePrefix + getDateSuffix(uploadPhoto.getStartTime());
        }
        return albumName;
    }

    private String getAlbumsPageData(String pageToken) {
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("access_token", getAccessToken()));
        // A null or blank token means the first page, so no pageToken parameter is sent.
        if( !StringUtils.isNullOrBlank(pageToken) ) {
            parameters.add(new Parameter("pageToken", pageToken));
        }
        return getLine(getRestHost(), REST_ALBUMS_LIST, parameters);
    }

    /**
     * Scans the album list page by page for a title equal to the date-based name and returns the
     * first match; duplicate titles resolve to whichever the server lists first. Returns null when
     * no page matches, and also on error, but sets mErrorDescription only in the error case.
     */
    public GooglePhotosAlbum getAlbum(final UploadTrackPhotoSupport photo) {
        final String albumName = getAlbumName(photo);
        String nextPageToken = null;
        try {
            while( true ) {
                String data = getAlbumsPageData(nextPageToken);
                // {"albums": [], "nextPageToken": "..."}
                JSONObject jsonObject = new JSONObject(data);
                // A reply without an "albums" array throws here, which ends the search through the
                // catch with a null result.
                JSONArray albums = jsonObject.getJSONArray("albums");
                Type gfel = new TypeToken<ArrayList<GooglePhotosAlbum>>(){}.getType();
                List<GooglePhotosAlbum> albumsList = AppGson.get().getGson().fromJson(albums.toString(), gfel);
                if( !Utils.isNull(albumsList) ) {
                    for (GooglePhotosAlbum album : albumsList) {
                        if (albumName.equals(album.getTitle())) {
                            return album;
                        }
                    }
                }
                // isNull on JSONObject covers both a missing key and an explicit JSON null, so
                // either ends the paging below.
                if (jsonObject.isNull("nextPageToken")) {
                    nextPageToken = null;
                } else {
                    nextPageToken = jsonObject.getString("nextPageToken");
                }
                // get until have some page
                if( Utils.isNull(nextPageToken) ) {
                    break;
                }
            }
        } catch(Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            mErrorDescription = "Failed to get Google Photos albums.\n" + ex.toString() + "\n" + sw.toString();
            return null;
        }
        return null;
    }

    /**
     * create new Google Photos album named by the track date
     */
    public GooglePhotosAlbum createAlbum(final UploadTrackPhotoSupport photo) {
        // The title is built the same way as in getAlbum, so a later getAlbum for a photo of the
        // same day finds this album.
        final String albumName = getAlbumName(photo);

        try {
            List<Parameter> parameters = new ArrayList<>();

            GooglePhotosAlbum album = new GooglePhotosAlbum();
            album.setTitle(albumName);

            // The Library API expects the album wrapped as {"album": {...}}; only the title is
            // set, as the rest is assigned by the server.
            parameters.add(new GooglePhotosTextParameter("album", "{ \"album\": " + AppGson.get().getGson().toJson(album) + "}"));

            String data = sendJsonPost(getRestHost(), REST_ALBUMS_LIST, parameters);

            // The created album is parsed straight from the reply; an error body also parses into
            // an album object, with the fields it lacks left null.
            album = AppGson.get().getGson().fromJson(data, GooglePhotosAlbum.class);
            if( !Utils.isNull(album) ) {
                return album;
            }

        } catch(Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            mErrorDescription = "Failed to create Google Photos album\n" + ex.toString() + "\n" + sw.toString();
            return null;
        }
        return null;
    }

    /**
     * Marks the album as shared with collaborative and commentable options and returns the share
     * token from the reply's shareInfo. Although declared to throw, every exception is caught;
     * null means failure, with the reason in mErrorDescription.
     */
    public String shareAlbum(final String albumId) throws Exception {

        try {
            List<Parameter> parameters = new ArrayList<>();

            GooglePhotosSharedAlbumOptions albumOptions = new GooglePhotosSharedAlbumOptions();
            albumOptions.setCollaborative(true);
            albumOptions.setCommentable(true);

            parameters.add(new GooglePhotosTextParameter("sharedAlbumOptions", "{ \"sharedAlbumOptions\": " + AppGson.get().getGson().toJson(albumOptions) + "}"));

            // The album id becomes a path segment followed by ":share", the custom-method form of
            // the REST path.
            String data = sendJsonPost(getRestHost(), REST_ALBUMS_LIST + "/" + albumId + ":share", parameters);

            JSONObject jo = new JSONObject(data);
            // A reply without "shareInfo" throws here and ends in the catch with null.
            JSONObject joShareInfo = jo.getJSONObject("shareInfo");

            GooglePhotosShareInfo shareInfo = AppGson.get().getGson().fromJson(joShareInfo.toString(), GooglePhotosShareInfo.class);
            if( !Utils.isNull(shareInfo) && !Utils.isNull(shareInfo.getShareToken()) ) {
                return shareInfo.getShareToken();
            }

        } catch(Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            mErrorDescription = "Failed to share Google Photos album\n" + ex.toString() + "\n" + sw.toString();
        }
        return null;
    }

    /**
     * upload photo to Google Photos
     */
    public void upload(final TrackPhoto photo, String albumId) throws Exception {
        try {
            List<Parameter> parameters = new ArrayList<>();

            GooglePhotosSharedAlbumOptions albumOptions = new GooglePhotosSharedAlbumOptions();
            albumOptions.setCollaborative(true);
            albumOptions.setCommentable(true);

            // Null bytes mean the file could not be opened or fully read. The upload then ends silently, without
            // setting mErrorDescription.
            byte[] bytes = getBytesFromFile(photo, mContext);
            // Null bytes mean the file could not be opened or fully read; the upload then ends
            // silently without setting mErrorDescription.
            if( Utils.isNull(bytes) ) return;

            // writeParam ignores the name of an image parameter; only the bytes reach the request
            // body.
            parameters.add(new GooglePhotosImageParameter(photo.getName(), bytes));

            // Step one of two: the raw bytes are posted and the reply body, trimmed, is the upload
            // token; the file name goes in a header.
            String rawData = sendMediaPost(getRestHost(), REST_UPLOAD, parameters, photo.getPhotoFileName());
            // A blank token ends the upload here with no error recorded.
            if( StringUtils.isNullOrBlank(rawData) ) return;

            // curl -H "Content-type: application/json" -H "Authorization: Bearer $ACCESS_TOKEN" https://photoslibrary.googleapis.com/v1/mediaItems:batchCreate -d '{"albumId": "xxxxxxxxxxxxxxxxxxxxxxxx","newMediaItems": [{"description": "item-description","simpleMediaItem": {"uploadToken": "'$UPLOAD_TOKEN'"}}]}'
            List<Parameter> parameters2 = new ArrayList<>();
            // Step two: batchCreate attaches the uploaded bytes to the album as one new item. The
            // description is the photo comment, or the file name when there is none, and
            // JSONObject.quote escapes it into a JSON string.
            parameters2.add(new GooglePhotosTextParameter("newMediaItems", "{\"albumId\": \"" + albumId + "\"," +
                    "\"newMediaItems\": [{\"description\": " + JSONObject.quote(StringUtils.coalesce(photo.getComment(), photo.getPhotoFileName())) + "," +
                    "\"simpleMediaItem\": {\"uploadToken\": \"" + rawData + "\"}}]}"));

            rawData = sendJsonPost(getRestHost(), REST_MEDIA_CREATE, parameters2);
            JSONObject json = new JSONObject(rawData);

            // A reply without "newMediaItemResults" throws into the catch, leaving the photo
            // without a Google Photos id.
            JSONArray mediaItemsArray = json.getJSONArray("newMediaItemResults");

            Type gfel = new TypeToken<ArrayList<GooglePhotosMediaItemResult>>(){}.getType();
            List<GooglePhotosMediaItemResult> mediaItems = AppGson.get().getGson().fromJson(mediaItemsArray.toString(), gfel);
            // Only one item was sent, so only the first result is read; its media item id is
            // stored on the photo, and nothing is stored when any link in the chain is null.
            if( !Utils.isNull(mediaItems) && mediaItems.size() > 0 ) {
                GooglePhotosMediaItemResult mediaItem = mediaItems.get(0);
                if( !Utils.isNull(mediaItem) && !Utils.isNull(mediaItem.getMediaItem()) && !Utils.isNull(mediaItem.getMediaItem().getId()) ) {
                    photo.setGooglePhotosPhotoid(mediaItem.getMediaItem().getId());
                }
            }

        } catch(Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            mErrorDescription =  "Failed to upload to Google Photos\n" + ex.toString() + "\n" + sw.toString();
        }
    }

    private static byte[] getBytesFromFile(final TrackPhoto photo, Context context) {
        byte[] bytes = null;
        InputStream is = null;
        try {
            // The app's own photo file is preferred; if it is missing, the cached copy for the
            // photo is read instead.
            File photoFile = FileUtils.getPhotoFile(photo.getPhotoFileName(), context);
            if (Utils.isNull(photoFile) || !photoFile.exists()) {
                photoFile = FileTrackUtils.getCachePhotoFile(photo, context);
            }
            is = new FileInputStream(photoFile);
            // Get the size of the file
            long length = photoFile.length();
            // You cannot create an array using a long so needs to use an int
            bytes = new byte[(int) length];
            int offset = 0;
            int read = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until the array is
            // full or the stream ends.
            while (offset < bytes.length && (read = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += read;
            }
            // Example: a 1000-byte file that ends after 800 bytes leaves offset 800, throws, and
            // the catch turns the result into null.
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file " + photoFile.getName());
            }

            is.close();
        } catch( IOException ex ) {
            ex.printStackTrace();
            bytes = null;
        } finally {
            IOUtils.close(is);
        }
        return bytes;
    }

    /**
     * Posts the image bytes alone as application/octet-stream with the raw upload headers; the
     * null boundary passed to writeParam keeps multipart markup out of the body. Status handling
     * matches sendPost.
     */
    private String sendMediaPost(String url, String query, List<Parameter> parameters, String photoName) throws IOException {
        DataOutputStream wr = null;
        HttpURLConnection connection = null;

        try {
            URL serverUrl = UrlUtils.buildPostUrl(url, 0, query, parameters);

            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Host", url);
            connection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
            // The server takes the item's file name from this header; getPhotoURL later finds the
            // item by comparing this same file name.
            connection.setRequestProperty("X-Goog-Upload-File-Name", photoName);
            connection.setRequestProperty("X-Goog-Upload-Protocol", "raw");

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            wr = new DataOutputStream(connection.getOutputStream());
            for( Parameter param : parameters ) {
                writeParam(param, wr, null);
            }

            wr.flush();
            wr.close();

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch(IOException e) {
                if( connection.getErrorStream() != null ) {
                    responseCode = connection.getResponseCode();
                } else {
                    responseCode = HttpURLConnection.HTTP_OK;
                }
            }

            return responseCode != HttpURLConnection.HTTP_OK
                    ? readFromStream(connection.getErrorStream())
                    : readFromStream(connection.getInputStream()).trim();
        } finally {
            IOUtils.close(wr);
            if( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private String sendJsonPost(String url, String query, List<Parameter> parameters) throws IOException {
        DataOutputStream wr = null;
        HttpURLConnection connection = null;
        try {

            // No parameters go into the URL here, so the JSON body is the only payload and the
            // token travels in the Authorization header.
            URL serverUrl = UrlUtils.buildPostUrl(url, 0, query);

            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Host", url);
            connection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            wr = new DataOutputStream(connection.getOutputStream());
            for( Parameter param : parameters ) {
                // Each text parameter's value is written as-is, so the body is exactly the JSON
                // string the caller built.
                writeJsonParam(param, wr);
            }

            wr.flush();
            wr.close();

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch(IOException e) {
                if( connection.getErrorStream() != null ) {
                    responseCode = connection.getResponseCode();
                } else {
                    responseCode = HttpURLConnection.HTTP_OK;
                }
            }

            return responseCode != HttpURLConnection.HTTP_OK
                    ? readFromStream(connection.getErrorStream())
                    : readFromStream(connection.getInputStream()).trim();
        } finally {
            IOUtils.close(wr);
            if( connection != null ) {
                connection.disconnect();
            }
        }
    }



    /**
     * Looks up the shared album by the photo's share token and returns it only when it carries an
     * id; getPhotoURL reads a null result as "not joined yet". Errors go to the settings' last
     * error with the message only, not to mErrorDescription.
     */
    private GooglePhotosAlbum getSharedAlbum(final TrackPhoto photo) {

        try {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("access_token", getAccessToken()));

            String data = getLine(getRestHost(), REST_SHARED_ALBUMS_JOIN + "/" + photo.getGooglePhotosShareToken(), parameters);

            JSONObject jo = new JSONObject(data);

            GooglePhotosAlbum album = AppGson.get().getGson().fromJson(jo.toString(), GooglePhotosAlbum.class);
            if( !Utils.isNull(album) )  {
                if( !Utils.isNull(album.getId()) ) {
                    return album;
                }
            }

        } catch(Exception ex) {
            Settings.get(mContext).setLastErrorException(ExceptionHelper.getBackendException("Failed to getSharedAlbum from Google Photos album", ex.getMessage()));
            return null;
        }

        return null;
    }

    private String getSearchMediaItemData(final GooglePhotosAlbum album, String pageToken) throws IOException {
        List<Parameter> parameters = new ArrayList<>();

        // Example with a page token T: {"albumId": "<id>", "pageToken": "T", "pageSize": "100"};
        // on the first page the pageToken part is left out.
        parameters.add(new GooglePhotosTextParameter("data",
                "{ \"albumId\": \"" + album.getId() + "\"" + (!Utils.isNull(pageToken) ? ", \"pageToken\": \"" + pageToken + "\"" : StringUtils.EMPTY_STRING) + ", \"pageSize\": \"100\"}"));

        String data = sendJsonPost(getRestHost(), REST_MEDIA_SEARCH, parameters);

        return data;
    }

    /**
     * Opens the album behind the photo's share token, joining it first when the lookup returns
     * nothing usable, then pages through the album's items for one whose file name equals the
     * photo's. Returns the item's URL, or null when the album cannot be opened, no item matches,
     * or an error occurs.
     */
    public String getPhotoURL(final TrackPhoto photo) {

        try {
            GooglePhotosAlbum album = getSharedAlbum(photo);
            if( Utils.isNull(album) || Utils.isNull(album.getId()) ) {

                // not joined yet - join the shared album by its share token
                List<Parameter> parameters = new ArrayList<>();

                parameters.add(new GooglePhotosTextParameter("shareToken",
                        "{ \"shareToken\": \"" + photo.getGooglePhotosShareToken() + "\"}"));

                // Joining uses the ":join" custom method on the sharedAlbums path; the reply wraps
                // the joined album under "album".
                String data = sendJsonPost(getRestHost(), REST_SHARED_ALBUMS_JOIN + ":join", parameters);

                JSONObject jo = new JSONObject(data);
                jo = jo.getJSONObject("album");
                album = AppGson.get().getGson().fromJson(jo.toString(), GooglePhotosAlbum.class);
                if( Utils.isNull(album) || Utils.isNull(album.getId()) ) {
                    return null;
                }
            }

            String nextPageToken = null;
            while( true ) {
                String data = getSearchMediaItemData(album, nextPageToken);
                // {"mediaItems": [], "nextPageToken": "..."}
                JSONObject jsonObject = new JSONObject(data);
                // A reply without "mediaItems" throws into the catch, which records the error and
                // returns null.
                JSONArray mediaItemsArray = jsonObject.getJSONArray("mediaItems");

                Type gfel = new TypeToken<ArrayList<GooglePhotosMediaItem>>(){}.getType();
                List<GooglePhotosMediaItem> mediaItems = AppGson.get().getGson().fromJson(mediaItemsArray.toString(), gfel);
                if( Utils.isNull(mediaItems) ) return null;
                // An empty page ends the search with null even if the reply still carries a next
                // page token.
                if( mediaItems.size() == 0 ) return null;
                for( GooglePhotosMediaItem mediaItem : mediaItems ) {
                    // The first item whose file name matches exactly wins; later matches on this
                    // or later pages are never looked at.
                    if (photo.getPhotoFileName().equals(mediaItem.getFilename())) {
                        String url = mediaItem.getBaseUrl();
                        // With the original-size setting on, the stored dimensions are appended so
                        // the full image is requested; without metadata, or with the setting off,
                        // the bare base URL is returned.
                        if (Settings.get(mContext).isGooglePhotosOriginalPhotoSize()) {
                            if (!Utils.isNull(mediaItem.getMediaMetadata())) {
                                GooglePhotosMediaMetadata metadata = mediaItem.getMediaMetadata();
                                // Width and height arrive as strings; a non-numeric value throws
                                // and ends in the catch.
                                int height = Integer.valueOf(metadata.getHeight());
                                int width = Integer.valueOf(metadata.getWidth());
                                return getResizedImageSource(mediaItem.getBaseUrl(), width, height);
                            } else {
                                return url;
                            }
                        } else {
                            return url;
                        }
                    }
                }

                if (jsonObject.isNull("nextPageToken")) {
                    nextPageToken = null;
                } else {
                    nextPageToken = jsonObject.getString("nextPageToken");
                }
                // get until have some page
                if( StringUtils.isNullOrBlank(nextPageToken) ) {
                    break;
                }
            }

        } catch(Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            mErrorDescription = "Failed to getPhotoURL from Google Photos album\n" + ex.toString() + "\n" + sw.toString();
            Settings.get(mContext).setLastErrorException(ExceptionHelper.getBackendException("Failed to getPhotoURL from Google Photos album", mErrorDescription));
            return null;
        }

        return null;
    }

    private static String getResizedImageSource(String baseUrl, int width, int height) {
        // Example: base URL B, width 4000, height 3000 gives "B=w4000-h3000-c"; the "-c" suffix is
        // appended after the size.
        return String.format("%s=w%d-h%d-c", baseUrl, width, height);
    }


}
