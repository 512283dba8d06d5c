package valnovex.phototracker.flickr;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import org.apache.sanselan.util.Debug;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.Parameter;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Client of the Flickr web API: OAuth 1.0a sign-in (request token, access token), photo upload,
 * photo sizes and the public photo search in a bounding box. Calls signed with the user's token
 * need setOauth_token and setOauth_token_secret first. The addresses come from the settings.
 */
public class Flickr {

    private final static String TAG = Flickr.class.getSimpleName();

    /**
     * Must equal the redirect address OAuth2ActivityFlickr intercepts: Flickr sends the browser
     * there with the verifier after the user grants access.
     */
    public static final String REDIRECT_URI = "http://localhost:8080/phototracker/flickr";

    private static final String OAUTH_REQUEST_TOKEN_PATH = "/services/oauth/request_token";
    private static final String OAUTH_ACCESS_TOKEN_PATH = "/services/oauth/access_token";
    private static final String REST_PATH = "/services/rest/";
    private static final String UPLOAD_PATH = "/services/upload/";

    /**
     * One search asks for this many photos; the "Flickr photos shown" setting keeps a share of them.
     */
    private static final int SEARCH_PAGE_SIZE = 100;

    private static final String BOUNDARY = "----FlickrBoundary7d273f7a0d3";

    //**********************************************************************************************
    //  App keys
    //**********************************************************************************************
    public final static class FlickrKeys {
        public final static String API_KEY = "YOUR_FLICKR_API_KEY";
        public final static String API_SECRET = "YOUR_FLICKR_API_SECRET";
    }

    private Context mContext;
    private String mOauth_token;
    private String mOauth_token_secret;

    public Flickr(Context context) {
        mContext = context;
    }

    public String getOauth_token() {
        return mOauth_token;
    }

    public void setOauth_token(String oauth_token) {
        mOauth_token = oauth_token;
    }

    public String getOauth_token_secret() {
        return mOauth_token_secret;
    }

    public void setOauth_token_secret(String oauth_token_secret) {
        mOauth_token_secret = oauth_token_secret;
    }

    //**********************************************************************************************
    //  Sign-in
    //**********************************************************************************************

    /**
     * First sign-in step: gets a request token and its secret, kept as this object's token. False
     * when Flickr gives none.
     */
    public boolean requestToken() throws IOException, GeneralSecurityException {
        mOauth_token = null;
        mOauth_token_secret = null;
        List<Parameter> parameters = getOAuthParameters();
        parameters.add(new Parameter("oauth_callback", REDIRECT_URI));
        Map<String, String> reply = parseForm(get(getAuthUrl() + OAUTH_REQUEST_TOKEN_PATH, sign("GET", getAuthUrl() + OAUTH_REQUEST_TOKEN_PATH, parameters)));
        mOauth_token = reply.get("oauth_token");
        mOauth_token_secret = reply.get("oauth_token_secret");
        return !StringUtils.isNullOrBlank(mOauth_token);
    }

    /**
     * Last sign-in step: trades the request token set on this object and the verifier from the
     * redirect for the access token and its secret, which replace it. False when Flickr gives none.
     */
    public boolean accessToken(String verifier) throws IOException, GeneralSecurityException {
        List<Parameter> parameters = getOAuthParameters();
        parameters.add(new Parameter("oauth_verifier", verifier));
        Map<String, String> reply = parseForm(get(getAuthUrl() + OAUTH_ACCESS_TOKEN_PATH, sign("GET", getAuthUrl() + OAUTH_ACCESS_TOKEN_PATH, parameters)));
        if (StringUtils.isNullOrBlank(reply.get("oauth_token"))) {
            return false;
        }
        mOauth_token = reply.get("oauth_token");
        mOauth_token_secret = reply.get("oauth_token_secret");
        return true;
    }

    //**********************************************************************************************
    //  Photos
    //**********************************************************************************************

    /**
     * Uploads the photo's file; on success the photo gets its Flickr id, and when the photo has a
     * location it is set on Flickr too, so map searches find it. Throws when the upload fails.
     */
    public void upload(TrackPhoto photo) throws Exception {
        byte[] bytes = readPhotoBytes(photo, mContext);
        if (Utils.isNull(bytes)) {
            throw new IOException("Can not read the photo file " + photo.getPhotoFileName());
        }

        String url = getUploadUrl() + UPLOAD_PATH;
        List<Parameter> parameters = getOAuthParameters();
        parameters.add(new Parameter("title", photo.getPhotoFileName()));
        if (!StringUtils.isNullOrBlank(photo.getComment())) {
            parameters.add(new Parameter("description", photo.getComment()));
        }
        parameters = sign("POST", url, parameters);
        // The photo is not signed; it goes last in the body.
        parameters.add(new ImageParameter("photo", bytes));

        // <rsp stat="ok"><photoid>1234</photoid></rsp>
        String reply = postMultipart(url, parameters, photo.getPhotoFileName());
        Matcher matcher = Pattern.compile("<photoid>\\s*([^<\\s]+)\\s*</photoid>").matcher(reply);
        if (!matcher.find()) {
            throw new IOException("Flickr upload failed: " + reply);
        }
        photo.setFlickrPhotoid(matcher.group(1));

        TrackLocation location = photo.getTrackLocation();
        if (!Utils.isNull(location)) {
            try {
                setLocation(photo.getFlickrPhotoid(), location.getLatitude(), location.getLongitude());
            } catch (Exception ex) {
                // the photo is uploaded; only its place on the map is missing
                Log.e(TAG, "upload: setLocation " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            }
        }
    }

    private void setLocation(String photoId, double latitude, double longitude) throws Exception {
        String url = getApiUrl() + REST_PATH;
        List<Parameter> parameters = getOAuthParameters();
        parameters.add(new Parameter("method", "flickr.photos.geo.setLocation"));
        parameters.add(new Parameter("photo_id", photoId));
        parameters.add(new Parameter("lat", String.format(Locale.US, "%.6f", latitude)));
        parameters.add(new Parameter("lon", String.format(Locale.US, "%.6f", longitude)));
        parameters.add(new Parameter("format", "json"));
        parameters.add(new Parameter("nojsoncallback", "1"));
        JSONObject reply = new JSONObject(postForm(url, sign("POST", url, parameters)));
        if (!"ok".equals(reply.optString("stat"))) {
            throw new IOException("Flickr setLocation failed: " + reply);
        }
    }

    /**
     * The sizes of a photo, smallest first; null on failure. Signed with the user's token when one
     * is set, so the user's own photos are found too.
     */
    public List<FlickrPhotoSize> getPhotoSizes(String photoId) {
        try {
            String url = getApiUrl() + REST_PATH;
            List<Parameter> parameters = StringUtils.isNullOrBlank(mOauth_token)
                    ? new ArrayList<Parameter>() : getOAuthParameters();
            parameters.add(new Parameter("method", "flickr.photos.getSizes"));
            parameters.add(new Parameter("api_key", FlickrKeys.API_KEY));
            parameters.add(new Parameter("photo_id", photoId));
            parameters.add(new Parameter("format", "json"));
            parameters.add(new Parameter("nojsoncallback", "1"));
            if (!StringUtils.isNullOrBlank(mOauth_token)) {
                parameters = sign("GET", url, parameters);
            }
            // {"sizes": {"size": [{"label": "Square", "source": "..."}, ...]}, "stat": "ok"}
            JSONObject reply = new JSONObject(get(url, parameters));
            Type type = new TypeToken<ArrayList<FlickrPhotoSize>>(){}.getType();
            return AppGson.get().getGson().fromJson(
                    reply.getJSONObject("sizes").getJSONArray("size").toString(), type);
        } catch (Exception ex) {
            Log.e(TAG, "getPhotoSizes: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Address of a photo's image: the original size when the setting asks for it and Flickr has
     * it, otherwise the large one, otherwise the biggest there is. Null on failure. Makes network
     * calls, so not for the main thread.
     */
    public static String getPhotoUrl(String photoId, Context context) {
        if (StringUtils.isNullOrBlank(photoId)) {
            return null;
        }
        Flickr flickr = new Flickr(context);
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (!Utils.isNull(currentUser) && !StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken())) {
            flickr.setOauth_token(currentUser.getFlickrAccessToken());
            flickr.setOauth_token_secret(currentUser.getFlickrAccessTokenSecret());
        }
        List<FlickrPhotoSize> sizes = flickr.getPhotoSizes(photoId);
        if (Utils.isNull(sizes) || sizes.isEmpty()) {
            return null;
        }
        String wanted = Settings.get(context).isFlickrOriginalPhotoSize() ? "Original" : "Large";
        for (FlickrPhotoSize size : sizes) {
            if (wanted.equals(size.getLabel())) {
                return size.getSource();
            }
        }
        for (FlickrPhotoSize size : sizes) {
            if ("Large".equals(size.getLabel())) {
                return size.getSource();
            }
        }
        return sizes.get(sizes.size() - 1).getSource();
    }

    /**
     * Public geotagged photos inside the box from min (south-west) to max (north-east), cut to the
     * share the "Flickr photos shown" setting gives. Null on failure.
     */
    public List<FlickrPhoto> searchPhotos(LatLng min, LatLng max, Context context) {
        try {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("method", "flickr.photos.search"));
            parameters.add(new Parameter("api_key", FlickrKeys.API_KEY));
            // minimum_longitude,minimum_latitude,maximum_longitude,maximum_latitude
            parameters.add(new Parameter("bbox", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f",
                    min.longitude, min.latitude, max.longitude, max.latitude)));
            parameters.add(new Parameter("has_geo", "1"));
            parameters.add(new Parameter("media", "photos"));
            parameters.add(new Parameter("safe_search", "1"));
            parameters.add(new Parameter("extras", "geo,url_o,url_l,url_z"));
            parameters.add(new Parameter("per_page", String.valueOf(SEARCH_PAGE_SIZE)));
            parameters.add(new Parameter("format", "json"));
            parameters.add(new Parameter("nojsoncallback", "1"));

            // {"photos": {"page": 1, "photo": [{"id": "...", "title": "...", "latitude": ...}]}, "stat": "ok"}
            JSONObject reply = new JSONObject(get(getApiUrl() + REST_PATH, parameters));
            Type type = new TypeToken<ArrayList<FlickrPhoto>>(){}.getType();
            List<FlickrPhoto> photos = AppGson.get().getGson().fromJson(
                    reply.getJSONObject("photos").getJSONArray("photo").toString(), type);
            if (Utils.isNull(photos)) {
                return null;
            }
            // rounded up, so a share above 0% of a few photos still shows some
            int count = (photos.size() * Settings.get(context).getFlickrPhotosPercent() + 99) / 100;
            return new ArrayList<>(photos.subList(0, Math.max(0, Math.min(count, photos.size()))));
        } catch (Exception ex) {
            Log.e(TAG, "searchPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * The bytes of a photo's file, or of its cached copy when the file is gone; null when neither
     * can be read.
     */
    public static byte[] readPhotoBytes(TrackPhoto photo, Context context) {
        File photoFile = FileUtils.getPhotoFile(photo.getPhotoFileName(), context);
        if (Utils.isNull(photoFile) || !photoFile.exists()) {
            photoFile = FileTrackUtils.getCachePhotoFile(photo, context);
        }
        if (Utils.isNull(photoFile) || !photoFile.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(photoFile);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException ex) {
            Log.e(TAG, "readPhotoBytes: " + ex.getMessage());
            return null;
        } finally {
            IOUtils.close(in);
        }
    }

    //**********************************************************************************************
    //  OAuth 1.0a
    //**********************************************************************************************

    private List<Parameter> getOAuthParameters() {
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("oauth_consumer_key", FlickrKeys.API_KEY));
        parameters.add(new Parameter("oauth_nonce", UUID.randomUUID().toString().replace("-", "")));
        parameters.add(new Parameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L)));
        parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new Parameter("oauth_version", "1.0"));
        if (!StringUtils.isNullOrBlank(mOauth_token)) {
            parameters.add(new Parameter("oauth_token", mOauth_token));
        }
        return parameters;
    }

    /**
     * Adds oauth_signature: HMAC-SHA1 of "METHOD&url&sorted parameters", keyed by the app secret
     * and this object's token secret.
     */
    private List<Parameter> sign(String method, String url, List<Parameter> parameters) throws GeneralSecurityException {
        Signature signature = getSignature(method, url, parameters, mOauth_token_secret);
        parameters.add(new Parameter("oauth_signature", signature.getSignature()));
        return parameters;
    }

    public static Signature getSignature(String method, String url, List<Parameter> parameters, String tokenSecret) throws GeneralSecurityException {
        List<String> pairs = new ArrayList<>();
        for (Parameter parameter : parameters) {
            if (parameter instanceof ImageParameter) {
                continue;
            }
            pairs.add(UrlUtils.encode(parameter.getName()) + "=" + UrlUtils.encode(String.valueOf(parameter.getValue())));
        }
        Collections.sort(pairs);
        String baseString = method + "&" + UrlUtils.encode(url) + "&" + UrlUtils.encode(join(pairs, "&"));
        String key = UrlUtils.encode(FlickrKeys.API_SECRET) + "&" + UrlUtils.encode(StringUtils.coalesceNull(tokenSecret, StringUtils.EMPTY_STRING));

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
        byte[] digest = mac.doFinal(baseString.getBytes());
        return new Signature(Base64.encodeToString(digest, Base64.NO_WRAP), baseString);
    }

    //**********************************************************************************************
    //  HTTP
    //**********************************************************************************************

    private String getApiUrl() {
        return Settings.get(mContext).getFlickrApiUrl();
    }

    private String getUploadUrl() {
        return Settings.get(mContext).getFlickrUploadUrl();
    }

    private String getAuthUrl() {
        return Settings.get(mContext).getFlickrAuthUrl();
    }

    private static String join(List<String> items, String separator) {
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }

    private static String toQuery(List<Parameter> parameters) {
        List<String> pairs = new ArrayList<>();
        for (Parameter parameter : parameters) {
            pairs.add(UrlUtils.encode(parameter.getName()) + "=" + UrlUtils.encode(String.valueOf(parameter.getValue())));
        }
        return join(pairs, "&");
    }

    /**
     * Parses a form-encoded reply such as "oauth_token=a&oauth_token_secret=b".
     */
    public static Map<String, String> parseForm(String reply) {
        Map<String, String> result = new HashMap<>();
        Uri uri = Uri.parse("http://localhost/?" + reply.trim());
        for (String name : uri.getQueryParameterNames()) {
            result.put(name, uri.getQueryParameter(name));
        }
        return result;
    }

    /**
     * GET with the parameters in the query; returns the reply body.
     */
    public static String get(String url, List<Parameter> parameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + toQuery(parameters)).openConnection();
        try {
            connection.setRequestMethod("GET");
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POST with the parameters form-encoded in the body; returns the reply body.
     */
    public static String postForm(String url, List<Parameter> parameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        DataOutputStream wr = null;
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            wr = new DataOutputStream(connection.getOutputStream());
            wr.write(toQuery(parameters).getBytes("UTF-8"));
            wr.flush();
            return readReply(connection);
        } finally {
            IOUtils.close(wr);
            connection.disconnect();
        }
    }

    /**
     * POST as multipart/form-data; an ImageParameter goes as a file part named fileName. Returns
     * the reply body.
     */
    public static String postMultipart(String url, List<Parameter> parameters, String fileName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        DataOutputStream wr = null;
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setDoOutput(true);
            wr = new DataOutputStream(connection.getOutputStream());
            for (Parameter parameter : parameters) {
                wr.writeBytes("--" + BOUNDARY + "\r\n");
                if (parameter instanceof ImageParameter) {
                    wr.writeBytes("Content-Disposition: form-data; name=\"" + parameter.getName() + "\"; filename=\"" + fileName + "\"\r\n");
                    wr.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                    wr.write((byte[]) parameter.getValue());
                } else {
                    wr.writeBytes("Content-Disposition: form-data; name=\"" + parameter.getName() + "\"\r\n");
                    wr.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    wr.write(String.valueOf(parameter.getValue()).getBytes("UTF-8"));
                }
                wr.writeBytes("\r\n");
            }
            wr.writeBytes("--" + BOUNDARY + "--\r\n");
            wr.flush();
            return readReply(connection);
        } finally {
            IOUtils.close(wr);
            connection.disconnect();
        }
    }

    /**
     * The reply body; an HTTP error throws with the error body in the message.
     */
    private static String readReply(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        String body = StringUtils.EMPTY_STRING;
        if (!Utils.isNull(in)) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                body = new String(out.toByteArray(), "UTF-8");
            } finally {
                IOUtils.close(in);
            }
        }
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new IOException("HTTP " + code + " from " + connection.getURL() + ": " + body);
        }
        return body;
    }
}
