/*
 * Rebuilds a User from the current row of a Users query cursor, for UserDbHelper. Plain columns
 * map directly to setters, and tokens stored as strings are turned back into UUIDs. JSON columns
 * are parsed with the app's shared Gson instance. Several access flags are not stored at all; they
 * are derived from whether a token column is non-blank.
 */
package valnovex.phototracker.database.users;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;

public class UserCursorWrapper extends BaseCursorWrapper {

    public UserCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        // A malformed uuid value makes UUID.fromString throw, which aborts the whole row.
        User user = new User(UUID.fromString(getString(getColumnIndex("uuid"))));
        user.setEmail(getString(getColumnIndex("email")));
        user.setPassword(getString(getColumnIndex("password")));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        user.setRegistrationToken(getUUID(getString(getColumnIndex("registration_token"))));
        user.setAccessToken(getUUID(getString(getColumnIndex("access_token"))));
        // A row without an active value counts as active (1).
        user.setActive(getIntegerDefault("active", 1));
        user.setTimeStamp(getDateNull("time_stamp"));
        user.setFlickrAccessToken(getString(getColumnIndex("flickr_access_token")));
        user.setFlickrAccessTokenSecret(getString(getColumnIndex("flickr_access_token_secret")));
        // Flickr access is inferred from the token column: a NULL, empty or whitespace-only token
        // gives false.
        user.setHasFlickrAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("flickr_access_token"))));
        // When isProVersion() is true, the flags read the vk_access_token and
        // google_photos_access_token columns; otherwise they read the columns ending in _pro. The
        // token setters further down load both sets in either case.
        if(ProtectUtils.isProVersion()) {
            user.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("vk_access_token"))));
            user.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("google_photos_access_token"))));
        }
        else {
            user.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("vk_access_token_pro"))));
            user.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("google_photos_access_token_pro"))));
        }
        // The mailru_access_token column feeds both this flag and the MailRU refresh token set
        // below.
        user.setHasMailRUAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("mailru_access_token"))));
        // favorites_data holds a JSON array of UUIDs in the form UserDbHelper.getContentValues
        // writes. Unlike add_info, a parse failure here is not caught and escapes getObject.
        List<UUID> favoritesTracks = AppGson.get().getGson().fromJson(getString(getColumnIndex("favorites_data")), new TypeToken<ArrayList<UUID>>(){}.getType());
        user.setFavoritesTracks(favoritesTracks);
        // A missing show_adds value reads as 0.
        user.setShowAdds(getIntegerDefault("show_adds", 0));
        try { // fall back to the empty template if the stored data can't be read
            UserAddInfo addInfo = AppGson.get().getGson().fromJson(getString(getColumnIndex("add_info")), UserAddInfo.class);
            user.setAddInfo(addInfo);
        } catch (Exception ex) {
            user.setAddInfo(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE);
        }
        user.setLocale(getString(getColumnIndex("locale")));
        user.setGoogleId(getString(getColumnIndex("google_id")));
        user.setGoogleEmail(getString(getColumnIndex("google_email")));
        user.setCreateTimeStamp(getDateNull("create_time_stamp"));
        // hide_tracks_data uses the same JSON array format as favorites_data, and its parse errors
        // are likewise not caught.
        List<UUID> hideTracks = AppGson.get().getGson().fromJson(getString(getColumnIndex("hide_tracks_data")), new TypeToken<ArrayList<UUID>>(){}.getType());
        user.setHideTracks(hideTracks);
        // A missing photo_cloud_type reads as the NONE value before being mapped back to the enum.
        user.setPhotoCloudType(User.PhotoCloudTypes.fromInteger(getIntegerDefault("photo_cloud_type", User.PhotoCloudTypes.NONE.getValue())));
        user.setMailRURefreshToken(getString(getColumnIndex("mailru_access_token")));
        user.setMailRUUid(getString(getColumnIndex("mailru_uid")));
        user.setVKAccessToken(getString(getColumnIndex("vk_access_token")));
        user.setVKAccessTokenPro(getString(getColumnIndex("vk_access_token_pro")));
        user.setGooglePhotosRefreshToken(getString(getColumnIndex("google_photos_access_token")));
        user.setGooglePhotosRefreshTokenPro(getString(getColumnIndex("google_photos_access_token_pro")));
        user.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        return user;
    }

}
