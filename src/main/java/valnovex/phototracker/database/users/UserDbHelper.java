/*
 * Reads and writes User rows in the Users table, keyed by uuid, through the operation database
 * from DbSchemaHelper. getContentValues flattens a User for insert and update, including its
 * JSON-encoded track lists and add info. query wraps result cursors in UserCursorWrapper, whose
 * getObject rebuilds each User. Each user returned by getUser or getUsersWithWhereClause is then
 * completed by readAdditionalInfo, which attaches the avatar from UserAvatarDbHelper after the
 * Users cursor is closed. getMaxServerTimeStamp is a separate static query for the newest server
 * time stamp among users other than the current one.
 */
package valnovex.phototracker.database.users;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.user_avatars.UserAvatarDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserDbHelper {

    private static final String TAG = "UserDbHelper";

    private Context mContext;

    /**
     * Process-wide instance: only the context from the first get call is kept.
     */
    private static UserDbHelper userDbHelper;
    public static UserDbHelper get(Context appContext) {
        if(userDbHelper == null) {
            userDbHelper = new UserDbHelper(appContext);
        }
        return userDbHelper;
    }

    /**
     * Holds the application context; a null argument leaves mContext null.
     */
    private UserDbHelper(Context appContext) {
        if(!Utils.isNull(appContext)) {
            mContext = appContext.getApplicationContext();
        }
    }

    /**
     * Dates are stored as epoch milliseconds and UUID tokens as strings, with NULL for missing
     * values. The favorites and hidden track lists are stored as JSON arrays of UUIDs, the form
     * UserCursorWrapper parses back.
     */
    private static ContentValues getContentValues(User user) {
        ContentValues values = new ContentValues();
        values.put("uuid", user.getUUID().toString());
        values.put("email", user.getEmail());
        values.put("password", user.getPassword());
        values.put("name", user.getName());
        values.put("full_name", user.getFullName());
        values.put("registration_token", Utils.isNull(user.getRegistrationToken())?null:user.getRegistrationToken().toString());
        values.put("access_token", Utils.isNull(user.getAccessToken())?null:user.getAccessToken().toString());
        values.put("active", user.getActive());
        values.put("time_stamp", Utils.isNull(user.getTimeStamp())?null:user.getTimeStamp().getTime());
        values.put("flickr_access_token", user.getFlickrAccessToken());
        values.put("flickr_access_token_secret", user.getFlickrAccessTokenSecret());
        values.put("favorites_data",
                AppGson.get().getGson().toJson(user.getFavoritesTracks(), new TypeToken<ArrayList<UUID>>(){}.getType()));
        values.put("show_adds", user.getShowAdds());
        try { // fall back to the empty template if serialization fails
            values.put("add_info", AppGson.get().getGson().toJson(user.getAddInfo()));
        } catch (Exception ex) {
            values.put("add_info", AppGson.get().getGson().toJson(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE));
        }
        values.put("locale", user.getLocale());
        values.put("google_id", user.getGoogleId());
        values.put("google_email", user.getGoogleEmail());
        values.put("create_time_stamp", Utils.isNull(user.getCreateTimeStamp())?null:user.getCreateTimeStamp().getTime());
        values.put("hide_tracks_data",
                AppGson.get().getGson().toJson(user.getHideTracks(), new TypeToken<ArrayList<UUID>>(){}.getType()));
        // A null cloud type is stored as the NONE value, so this column always receives an
        // integer.
        values.put("photo_cloud_type", (Utils.isNull(user.getPhotoCloudType())? User.PhotoCloudTypes.NONE:user.getPhotoCloudType()).getValue());
        values.put("mailru_access_token", user.getMailRURefreshToken());
        values.put("mailru_uid", user.getMailRUUid());
        values.put("vk_access_token", user.getVKAccessToken());
        values.put("vk_access_token_pro", user.getVKAccessTokenPro());
        values.put("google_photos_access_token", user.getGooglePhotosRefreshToken());
        values.put("google_photos_access_token_pro", user.getGooglePhotosRefreshTokenPro());
        values.put("server_time_stamp", user.getServerTimeStamp());
        return values;
    }

    /**
     * Sets time_stamp to now on the caller's object before converting it, so the stored row and
     * the object carry the same time.
     */
    public void insert(User user) {
        user.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = UserDbHelper.getContentValues(user);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .insert("Users", null, values);
    }

    /**
     * Also refreshes time_stamp on the caller's object first, then overwrites every row whose uuid
     * matches; nothing changes when none does.
     */
    public void update(User user) {
        user.setTimeStamp(Calendar.getInstance().getTime());
        String uuidString = user.getUUID().toString();
        ContentValues values = UserDbHelper.getContentValues(user);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .update("Users", values,
                        "uuid" + " =?",
                        new String[] { uuidString });
    }

    public void delete(User user) {
        String uuidString = user.getUUID().toString();
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .delete("Users", "uuid" + " =?", new String[] { uuidString });
    }

    /**
     * Uses only the first matching row and returns null when nothing matches. An exception from
     * getObject is not caught: it propagates after the finally block closes the cursor.
     */
    private User getUser(String whereClause, String[] whereArgs) {
        UserCursorWrapper cursor = query(whereClause, whereArgs, null);
        User user = null;
        try {
            if (cursor.getCount() == 0) { // not found
                return null;
            }
            cursor.moveToFirst();
            user = (User)cursor.getObject();
        } finally {
            cursor.close();
        }
        // The avatar lookup opens its own cursor, and it runs only after this one is closed.
        readAdditionalInfo(user);
        return user;
    }

    /**
     * accessToken must not be null because toString is called on it; getUserById, by contrast,
     * returns null for a null id.
     */
    public User getUserByAccessToken(UUID accessToken) {
        return getUser("access_token" + " =?", new String[] { accessToken.toString() });
    }

    public User getUserById(UUID uuid) {
        if(Utils.isNull(uuid)) {
            return null;
        }
        return getUser("uuid" + " = ?", new String[] { uuid.toString() });
    }

    /**
     * Sets the avatar to null when UserAvatarDbHelper finds no row for this user or fails while
     * reading it.
     */
    public void readAdditionalInfo(User user) {
        UserAvatar userAvatar = UserAvatarDbHelper.get(mContext).getUserAvatar(user.getUUID());
        user.setUserAvatar(userAvatar);
    }

    /**
     * Returns only users whose active column is 1 or 0. Rows with NULL or any other value there
     * are skipped, which getAllUsers does not do.
     */
    public List<User> getUsers() {
        return getUsersWithWhereClause("active" + "=" + "1" + " OR " + "active" + "=" + "0", null, null);
    }

    /**
     * sortMode must not be null, because switching on a null enum throws NullPointerException.
     */
    public List<User> getUsers(Settings.SortModes sortMode) {
        String orderBy = getOrderClauseBySortMode(sortMode);
        return getUsersWithWhereClause("active" + "=" + "1" + " OR " + "active" + "=" + "0", null, orderBy);
    }

    public List<User> getAllUsers() {
        return getUsersWithWhereClause(null, null, null);
    }

    /**
     * Exceptions while reading rows are logged, and the users read before the failure are still
     * returned, each with its avatar attached.
     */
    private List<User> getUsersWithWhereClause(String whereClause, String[] whereArgs, String orderBy) {
        List<User> users = new ArrayList<>();

        UserCursorWrapper cursor = query(whereClause, whereArgs, orderBy);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                User user = (User)cursor.getObject();
                users.add(user);
                cursor.moveToNext();
            }
        } catch(Exception ex) {
            Log.d(TAG, "getUsers: " + ex.toString());
        } finally {
            cursor.close();
        }

        for(User user : users) {
            readAdditionalInfo(user);
        }

        return users;
    }

    private UserCursorWrapper query(String whereClause, String[] whereArgs, String orderBy) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().query(
                "Users",
                null, // columns - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                orderBy // orderBy
        );
        return new UserCursorWrapper(cursor);
    }

    /**
     * The name modes sort by full_name and fall back to name only when full_name is the empty
     * string. For example, a row with full_name '' and name 'bob' sorts as 'bob'. A NULL full_name
     * fails the ='' test, so that row sorts by NULL rather than by name.
     */
    private String getOrderClauseBySortMode(Settings.SortModes sortMode) {
        switch (sortMode) {

            case SORT_USER_NAME:
                return "case when " + "full_name" + "=''" +
                        " then " + "name" + " else " + "full_name" + " end";

            case SORT_USER_NAME_DESC:
                return "case when " + "full_name" + "=''" +
                        " then " + "name" + " else " + "full_name" + " end" + " desc";

            // Newest creation time first, with time_stamp breaking ties between equal creation
            // times.
            case SORT_TIMESTAMP_DESC:
                return "create_time_stamp" + " desc" +
                        ", " + "time_stamp" + " desc";

            // Any other sort mode orders by creation time ascending, then by time_stamp.
            default:
                return "create_time_stamp" +
                        ", " + "time_stamp";
        }
    }

    /**
     * Returns the largest server_time_stamp among users other than the current one, counting NULL
     * as 0; for example, rows holding 5, NULL and 9 give 9. Any exception is logged and the result
     * is 0.
     */
    public static long getMaxServerTimeStamp(Context context) {
        long result;
        try {
            User currentUser = CurrentUser.get(context).getCurrentUser();
            // With no current user, the excluded value is an empty string, which no UUID string
            // equals, so every row is counted.
            String currentUserUUID = !Utils.isNull(currentUser) ? currentUser.getUUID().toString() : StringUtils.EMPTY_STRING;
            result = DatabaseUtils.longForQuery(DbSchemaHelper.get(context).getOperationDatabase(),
                    "select max(coalesce(Users.server_time_stamp, 0)) from Users where uuid not in (?)",
                    new String[] { currentUserUUID });
        }
        catch (Exception ex) {
            Log.e(TAG, "getMaxServerTimeStamp: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            result = 0L;
        }
        return result;
    }


}
