package valnovex.phototracker.mailru;

import android.content.Context;
import android.util.Log;

import org.apache.sanselan.util.Debug;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.flickr.Flickr;
import valnovex.phototracker.flickr.ImageParameter;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.Parameter;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKUtils;

/**
 * Client of the Mail.Ru photos API: turns the stored refresh token into a session key, finds or
 * creates the object's album and uploads photos into it. Every API call carries the app id and the
 * session key and is signed with MailRUOAuthUtils (MD5 of the user id, the sorted parameters and
 * the app's private key). The addresses come from the settings.
 */
public class MailRU {

    private final static String TAG = MailRU.class.getSimpleName();

    private static final String TOKEN_PATH = "/oauth/token";
    private static final String API_PATH = "/platform/api";

    //**********************************************************************************************
    //  App keys
    //**********************************************************************************************
    public final static class MailRUKeys {
        // the same app id OAuth2ActivityMailRU signs in with
        public final static String APP_ID = "YOUR_MAILRU_APP_ID";
        public final static String PRIVATE_KEY = "YOUR_MAILRU_PRIVATE_KEY";
        public final static String SECRET_KEY = "YOUR_MAILRU_SECRET_KEY";
    }

    private Context mContext;
    private String mSessionKey;
    private String mUid;
    /**
     * Set by existsAlbum or createAlbum; upload puts the photos there.
     */
    private String mAlbumId;

    public MailRU(Context context) {
        mContext = context;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    /**
     * Trades the refresh token for a session key (an access token). On failure the session key
     * stays null and the reason is logged.
     */
    public void auth(String refreshToken) {
        mSessionKey = null;
        try {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("grant_type", "refresh_token"));
            parameters.add(new Parameter("client_id", MailRUKeys.APP_ID));
            parameters.add(new Parameter("client_secret", MailRUKeys.SECRET_KEY));
            parameters.add(new Parameter("refresh_token", refreshToken));
            JSONObject reply = new JSONObject(Flickr.postForm(Settings.get(mContext).getMailRuAuthUrl() + TOKEN_PATH, parameters));
            if (reply.isNull("access_token")) {
                Log.e(TAG, "auth: no access_token in " + reply);
                return;
            }
            mSessionKey = reply.getString("access_token");
        } catch (Exception ex) {
            Log.e(TAG, "auth: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * True when the user has an album named for the object (the name VK uses too), which then
     * takes the uploads. Throws when the albums can't be read.
     */
    public boolean existsAlbum(UploadTrackPhotoSupport obj) throws Exception {
        String albumName = VKUtils.getAlbumName(obj);
        // [{"aid": "...", "title": "...", ...}, ...]
        JSONArray albums = (JSONArray) call(getApiParameters("photos.getAlbums"));
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            if (albumName.equals(album.optString("title"))) {
                mAlbumId = album.getString("aid");
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the object's album, which then takes the uploads. Throws when it is not created.
     */
    public void createAlbum(UploadTrackPhotoSupport obj) throws Exception {
        List<Parameter> parameters = getApiParameters("photos.createAlbum");
        parameters.add(new Parameter("name", VKUtils.getAlbumName(obj)));
        // {"aid": "...", "title": "..."}
        JSONObject album = (JSONObject) call(parameters);
        if (album.isNull("aid")) {
            throw new IOException("Mail.Ru album is not created: " + album);
        }
        mAlbumId = album.getString("aid");
    }

    /**
     * Uploads the photo's file into the album found or created before; on success the photo gets
     * its Mail.Ru id, album and image addresses. Throws when the upload fails.
     */
    public void upload(UploadTrackPhotoSupport obj, TrackPhoto photo) throws Exception {
        if (StringUtils.isNullOrBlank(mAlbumId)) {
            throw new IOException("No Mail.Ru album for " + VKUtils.getAlbumName(obj));
        }
        byte[] bytes = Flickr.readPhotoBytes(photo, mContext);
        if (Utils.isNull(bytes)) {
            throw new IOException("Can not read the photo file " + photo.getPhotoFileName());
        }
        List<Parameter> parameters = getApiParameters("photos.upload");
        parameters.add(new Parameter("aid", mAlbumId));
        parameters.add(new Parameter("name", photo.getPhotoFileName()));
        if (!StringUtils.isNullOrBlank(photo.getComment())) {
            parameters.add(new Parameter("description", photo.getComment()));
        }
        sign(parameters);
        // the file is not signed
        parameters.add(new ImageParameter("img_file", bytes));

        String reply = Flickr.postMultipart(getApiUrl(), parameters, photo.getPhotoFileName());
        MailRUPhoto mailRUPhoto = AppGson.get().getGson().fromJson(checkReply(reply).toString(), MailRUPhoto.class);
        if (Utils.isNull(mailRUPhoto) || StringUtils.isNullOrBlank(mailRUPhoto.get_pid())) {
            throw new IOException("Mail.Ru upload failed: " + reply);
        }
        photo.setMailRUPhotoid(mailRUPhoto.get_pid());
        photo.setMailRUAlbumId(StringUtils.coalesce(mailRUPhoto.get_aid(), mAlbumId));
        photo.setMailRUSrc(mailRUPhoto.get_src());
        photo.setMailRUSrc_big(mailRUPhoto.get_src_big());
        photo.setMailRUSrc_small(mailRUPhoto.get_src_small());
    }

    //**** helpers ****

    private String getApiUrl() {
        return Settings.get(mContext).getMailRuApiUrl() + API_PATH;
    }

    private List<Parameter> getApiParameters(String method) {
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("method", method));
        parameters.add(new Parameter("app_id", MailRUKeys.APP_ID));
        parameters.add(new Parameter("session_key", StringUtils.coalesceNull(mSessionKey, StringUtils.EMPTY_STRING)));
        parameters.add(new Parameter("format", "json"));
        return parameters;
    }

    private void sign(List<Parameter> parameters) throws Exception {
        String signature = MailRUOAuthUtils.getSignature(StringUtils.coalesceNull(mUid, StringUtils.EMPTY_STRING),
                parameters, MailRUKeys.PRIVATE_KEY).getSignature();
        parameters.add(new Parameter("sig", signature));
    }

    /**
     * Signs and posts a call; returns the reply's JSON array or object.
     */
    private Object call(List<Parameter> parameters) throws Exception {
        sign(parameters);
        return checkReply(Flickr.postForm(getApiUrl(), parameters));
    }

    /**
     * Parses a reply; an {"error": {...}} reply throws with its message.
     */
    private static Object checkReply(String reply) throws Exception {
        Object json = new JSONTokener(reply).nextValue();
        if (json instanceof JSONObject && ((JSONObject) json).has("error")) {
            throw new IOException("Mail.Ru error: " + ((JSONObject) json).get("error"));
        }
        if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
            throw new IOException("Mail.Ru reply is not JSON: " + reply);
        }
        return json;
    }
}
