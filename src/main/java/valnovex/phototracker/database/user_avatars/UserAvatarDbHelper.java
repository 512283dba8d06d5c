/*
 * Stores and loads UserAvatar rows in the UserAvatars table, keyed by user_uuid, through the
 * operation database from DbSchemaHelper. Writes go through getContentValues, which flattens an
 * avatar into columns. Reads go through query, which wraps the cursor in UserAvatarCursorWrapper
 * to rebuild each avatar. Once the cursor is closed, readAdditionalInfo replaces each avatar's
 * placeholder Blob with the record loaded by BlobDbHelper. Callers reach the single instance
 * through get.
 */
package valnovex.phototracker.database.user_avatars;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.blobs.BlobDbHelper;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.Utils;

public class UserAvatarDbHelper {

    private static final String TAG = "UserAvatarDbHelper";

    private Context mContext;

    /**
     * Process-wide instance: the context passed on the first get call is the one kept, and
     * arguments to later calls are ignored.
     */
    private static UserAvatarDbHelper userAvatarDbHelper;
    public static UserAvatarDbHelper get(Context appContext) {
        if(userAvatarDbHelper == null) {
            userAvatarDbHelper = new UserAvatarDbHelper(appContext);
        }
        return userAvatarDbHelper;
    }

    /**
     * Keeps the application context rather than the one passed in; a null argument leaves mContext
     * null.
     */
    private UserAvatarDbHelper(Context appContext) {
        if(!Utils.isNull(appContext)) {
            mContext = appContext.getApplicationContext();
        }
    }

    /**
     * The date becomes epoch milliseconds, so a Date at 1000 ms stores 1000. A missing blob, or a
     * blob without a UUID, stores NULL in blob_uuid.
     */
    private static ContentValues getContentValues(UserAvatar userAvatar) {
        ContentValues values = new ContentValues();
        values.put("user_uuid", userAvatar.getUserUUID().toString());
        values.put("time_stamp", Utils.isNull(userAvatar.getTimeStamp())?null : userAvatar.getTimeStamp().getTime());
        values.put("blob_uuid", Utils.isNull(userAvatar.getBlob())||Utils.isNull(userAvatar.getBlob().getUUID())? null : userAvatar.getBlob().getUUID().toString());
        values.put("sync", userAvatar.getSync());
        values.put("server_time_stamp", userAvatar.getServerTimeStamp());
        return values;
    }

    /**
     * Stamps the caller's avatar with the current time before converting it, so the stored
     * time_stamp is the insert time and the object shows the same value.
     */
    public void insert(UserAvatar userAvatar) {
        userAvatar.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = UserAvatarDbHelper.getContentValues(userAvatar);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .insert("UserAvatars", null, values);
    }

    /**
     * Matches on user_uuid, so every row for that user is overwritten; if no row exists, nothing
     * is written.
     */
    public void update(UserAvatar userAvatar) {
        userAvatar.setTimeStamp(Calendar.getInstance().getTime());
        String uuidString = userAvatar.getUserUUID().toString();
        ContentValues values = UserAvatarDbHelper.getContentValues(userAvatar);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .update("UserAvatars", values,
                        "user_uuid" + " =?",
                        new String[] { uuidString });
    }

    public void delete(UserAvatar userAvatar) {
        String uuidString = userAvatar.getUserUUID().toString();
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .delete("UserAvatars", "user_uuid" + "=?", new String[] { uuidString });
    }

    /**
     * Returns null both when no row matches and when reading the row throws, because the exception
     * is only logged.
     */
    public UserAvatar getUserAvatar(UUID id) {
        UserAvatarCursorWrapper userAvatarCursorWrapper = query(
                "user_uuid" + " = ?",
                new String[] { id.toString() });
        UserAvatar result = null;
        try {
            if (userAvatarCursorWrapper.getCount() == 0) { // not found
                return null;
            }
            // If several rows share the user_uuid, only the first one is used.
            userAvatarCursorWrapper.moveToFirst();
            result = (UserAvatar)userAvatarCursorWrapper.getObject();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        } finally {
            if(!Utils.isNull(userAvatarCursorWrapper)) {
                userAvatarCursorWrapper.close();
            }
        }
        // The blob lookup opens its own query, and it runs only after this cursor has been closed.
        if(!Utils.isNull(result)) {
            readAdditionalInfo(result);
        }
        return result;
    }

    public List<UserAvatar> getUserAvatars() {
        List<UserAvatar> userAvatars = new ArrayList<>();

        // A null where clause with null arguments selects every row of the table.
        UserAvatarCursorWrapper cursor = query(null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UserAvatar userAvatar = (UserAvatar)cursor.getObject();
                userAvatars.add(userAvatar);
                cursor.moveToNext();
            }
        } catch(Exception ex) {
            // An exception stops the loop, but the avatars read before it are still returned and
            // completed below.
            Log.d(TAG, "getUserAvatars: " + ex.toString());
        } finally {
            cursor.close();
        }

        for(UserAvatar userAvatar : userAvatars) {
            readAdditionalInfo(userAvatar);
        }

        return userAvatars;
    }

    /**
     * For avatars built by UserAvatarCursorWrapper the blob is never null, so this lookup always
     * runs and passes on the blob UUID, which may be null.
     */
    private void readAdditionalInfo(UserAvatar userAvatar) {
        if(!Utils.isNull(userAvatar.getBlob())) {
            userAvatar.setBlob(BlobDbHelper.get(mContext).getBlobById(userAvatar.getBlob().getUUID()));
        }
    }

    private UserAvatarCursorWrapper query(String whereClause, String[] whereArgs) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().query(
                "UserAvatars",
                null, // columns - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                null // orderBy
        );
        return new UserAvatarCursorWrapper(cursor);
    }

}
