/*
 * Stores and loads UserLocation rows in the UserLocations table, keyed by user_uuid, through the
 * operation database from DbSchemaHelper. getContentValues flattens a location into columns for
 * insert and update. query wraps result cursors in UserLocationCursorWrapper so that
 * getUserLocations can rebuild each row. Callers reach the single instance through get.
 */
package valnovex.phototracker.database.user_locations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.Utils;

public class UserLocationDbHelper {

    private static final String TAG = "UserLocationDbHelper";

    private Context mContext;

    /**
     * Process-wide instance: only the context from the first get call is kept.
     */
    private static UserLocationDbHelper userLocationDbHelper;
    public static UserLocationDbHelper get(Context appContext) {
        if(userLocationDbHelper == null) {
            userLocationDbHelper = new UserLocationDbHelper(appContext);
        }
        return userLocationDbHelper;
    }

    /**
     * Holds the application context; a null argument leaves mContext null.
     */
    private UserLocationDbHelper(Context appContext) {
        if(!Utils.isNull(appContext)) {
            mContext = appContext.getApplicationContext();
        }
    }

    private static ContentValues getContentValues(UserLocation userLocation) {
        ContentValues values = new ContentValues();
        values.put("user_uuid", userLocation.getUserUUID().toString());
        // A null date stores NULL; any other date stores its epoch milliseconds.
        values.put("time_stamp", Utils.isNull(userLocation.getTimeStamp())?null:userLocation.getTimeStamp().getTime());
        values.put("time_zone", userLocation.getTimeZone());
        values.put("server_time_stamp", userLocation.getServerTimeStamp());
        values.put("longitude", userLocation.getLongitude());
        values.put("latitude", userLocation.getLatitude());
        values.put("altitude", userLocation.getAltitude());
        return values;
    }

    /**
     * Writes the location exactly as given. No timestamp is set here, so time_stamp holds whatever
     * the caller put on the object.
     */
    public void insert(UserLocation userLocation) {
        ContentValues values = UserLocationDbHelper.getContentValues(userLocation);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .insert("UserLocations", null, values);
    }

    /**
     * Rewrites every row whose user_uuid matches; nothing changes when there is none.
     */
    public void update(UserLocation userLocation) {
        String uuidString = userLocation.getUserUUID().toString();
        ContentValues values = UserLocationDbHelper.getContentValues(userLocation);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .update("UserLocations", values,
                        "user_uuid" + " =?",
                        new String[] { uuidString });
    }

    /**
     * Removes all rows stored for that user, not only one.
     */
    public void delete(UserLocation userLocation) {
        String uuidString = userLocation.getUserUUID().toString();
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .delete("UserLocations", "user_uuid" + "=?", new String[] { uuidString });
    }

    /**
     * Returns every stored location in the order the database yields them, or an empty list when
     * the table is empty. An exception during the loop is only logged, and the rows read before it
     * are returned.
     */
    public List<UserLocation> getUserLocations() {
        List<UserLocation> userLocations = new ArrayList<>();

        UserLocationCursorWrapper cursor = query(null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UserLocation userLocation = (UserLocation)cursor.getObject();
                userLocations.add(userLocation);
                cursor.moveToNext();
            }
        } catch(Exception ex) {
            Log.d(TAG, "getUserLocations: " + ex.toString());
        } finally {
            cursor.close();
        }

        return userLocations;
    }

    /**
     * The where clause and arguments are passed straight to the database query; null for both
     * selects all rows.
     */
    private UserLocationCursorWrapper query(String whereClause, String[] whereArgs) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().query(
                "UserLocations",
                null, // columns - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                null // orderBy
        );
        return new UserLocationCursorWrapper(cursor);
    }

}
