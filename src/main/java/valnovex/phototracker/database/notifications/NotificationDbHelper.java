/*
 * Stores and reads notifications in the Notifications table of the operation database. Writes go
 * through getContentValues, which returns null for a notification without a uuid, and insert and
 * update then skip it. Reads build one joined SELECT in query that adds the owner's and the other
 * user's names from Users and map rows with NotificationDbWrapper. UserDbHelper then fills in
 * extra profile data for the other user of each notification. Count methods return the caller's
 * default on a null user or any exception.
 */
package valnovex.phototracker.database.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class NotificationDbHelper {
    private static final String TAG = "NotificationDbHelper";

    /**
     * The single shared instance, created on the first get call; later context arguments are
     * ignored.
     */
    private static NotificationDbHelper notificationDbHelper;
    private Context mContext;

    public static NotificationDbHelper get(Context context) {
        if (notificationDbHelper == null) {
            notificationDbHelper = new NotificationDbHelper(context);
        }
        return notificationDbHelper;
    }

    private NotificationDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null when the notification or its uuid is null, and callers treat that as nothing to
     * write.
     */
    private static ContentValues getContentValues(Notification notification) {
        if (Utils.isNull(notification)) {
            return null;
        }
        if (Utils.isNull(notification.getUUID())) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", notification.getUUID().toString());
        // The user reference columns are NULL when the user or its UUID is missing, so a
        // notification can be saved without either party.
        values.put("user_uuid", (!Utils.isNull(notification.getUser()) && !Utils.isNull(notification.getUser().getUUID())) ? notification.getUser().getUUID().toString() : null);
        values.put("friend_user_uuid", (!Utils.isNull(notification.getContragentUser()) && !Utils.isNull(notification.getContragentUser().getUUID())) ? notification.getContragentUser().getUUID().toString() : null);
        values.put("notification_type", notification.getNotificationType());
        values.put("active", notification.getActive());
        values.put("track_uuid", Utils.isNull(notification.getTrackUUID()) ? null : notification.getTrackUUID().toString());
        values.put("poi_uuid", Utils.isNull(notification.getPOIUUID()) ? null : notification.getPOIUUID().toString());
        // Stored as epoch milliseconds, or NULL when there is no time stamp.
        values.put("time_stamp", (!Utils.isNull(notification.getTimeStamp())) ? notification.getTimeStamp().getTime() : null);
        values.put("time_zone", notification.getTimeZone());
        values.put("tag", notification.getTag());
        return values;
    }

    public List<Notification> getActiveNotifications() {
        return getNotificationsWithWhereClause(getActiveWhereClause(), null);
    }

    /**
     * Counts active notifications for all users.
     */
    public long getActiveNotificationsCount(long defValue) {
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Notifications", getActiveWhereClause());
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getActiveNotificationsCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Counts active notifications whose owner is the given user.
     */
    public long getActiveNotificationsCount(User currentUser, long defValue) {
        if (Utils.isNull(currentUser))
            return defValue;
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Notifications",
                    getActiveWhereClause() + " AND user_uuid=?", new String[]{currentUser.getUUID().toString()});
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getActiveNotificationsCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    public List<Notification> getNotifications() {
        return getNotificationsWithWhereClause(null, null);
    }

    /**
     * Returns null rather than an empty list when no user is given.
     */
    public List<Notification> getNotifications(User currentUser) {
        if (Utils.isNull(currentUser))
            return null;

        return getNotificationsWithWhereClause("user_uuid=?", new String[]{currentUser.getUUID().toString()});
    }

    public long getNotificationsCount(long defValue) {
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Notifications");
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getNotificationsCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Counts the user's notifications, active or not.
     */
    public long getNotificationsCount(User currentUser, long defValue) {
        if (Utils.isNull(currentUser))
            return defValue;

        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Notifications", "user_uuid=?", new String[]{currentUser.getUUID().toString()});
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getNotificationsCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Maps each row with NotificationDbWrapper. An exception part way through is logged, and the
     * rows read so far are kept. The cursor is closed in every case before the profile lookups
     * below run.
     */
    public List<Notification> getNotificationsWithWhereClause(String whereClause, String[] whereArgs) {
        List<Notification> notifications = new ArrayList<>();
        NotificationDbWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notification notification = (Notification) cursor.getObject();
                notifications.add(notification);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            android.util.Log.d(TAG, "getNotificationsWithWhereClause: " + ex.toString());
        } finally {
            cursor.close();
        }
        //read additional info from profile
        for (Notification notification : notifications) {
            // Each other user gets extra profile data from UserDbHelper after the cursor has been
            // released.
            UserDbHelper.get(mContext).readAdditionalInfo(notification.getContragentUser());
        }
        return notifications;
    }

    /**
     * Builds the joined SELECT for all notification reads. The owner's name columns keep their
     * plain names, name and full_name, while the other user's come out as friend_name and
     * friend_full_name. NotificationDbWrapper reads exactly these names. The left outer joins keep
     * a notification whose users are missing from Users. The caller must close the returned
     * cursor.
     */
    public NotificationDbWrapper query(String whereClause, String[] whereArgs) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("select Notifications.*,  U1.name,  U1.full_name,  U2.name as friend_name, U2.full_name as friend_full_name from Notifications");
        queryString.append(" left outer join Users U1 on Notifications.user_uuid = U1.uuid");
        queryString.append(" left outer join Users U2 on Notifications.friend_user_uuid = U2.uuid");
        if (!StringUtils.isNullOrBlank(whereClause))
            queryString.append(" where " + whereClause);
        // Sorts by local time stamp, newest first.
        queryString.append(" order by Notifications.time_stamp desc");

        Cursor wrapped = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(queryString.toString(), whereArgs);
        return new NotificationDbWrapper(wrapped);
    }

    public void insert(Notification notification) {
        if (Utils.isNull(notification))
            return;
        ContentValues values = getContentValues(notification);
        if (Utils.isNull(values)) return;
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Notifications", null, values);
    }

    /**
     * Rewrites the whole row for the notification's uuid. If no row has it, nothing changes.
     */
    public void update(Notification notification) {
        if (Utils.isNull(notification))
            return;

        String uuidString = notification.getUUID().toString();
        ContentValues values = getContentValues(notification);
        if (Utils.isNull(values)) return;

        DbSchemaHelper.get(mContext).getOperationDatabase().update("Notifications", values, "uuid =?",
                new String[]{uuidString});
    }

    public void delete(Notification notification) {
        DbSchemaHelper.get(mContext).getOperationDatabase().
                delete("Notifications", "uuid =?",
                        new String[]{notification.getUUID().toString()});
    }

    /**
     * Returns null when no row has the uuid, and otherwise the first matching row. The other
     * user's profile data is filled in after the cursor is closed. This method does not catch
     * exceptions from the cursor.
     */
    public Notification getNotification(UUID uuid) {
        NotificationDbWrapper cursor = query("Notifications.uuid = ?", new String[]{uuid.toString()});
        Notification notification;
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            notification = (Notification) cursor.getObject();
        } finally {
            cursor.close();
        }
        //read additional info from profile
        UserDbHelper.get(mContext).readAdditionalInfo(notification.getContragentUser());
        return notification;
    }

    private String getActiveWhereClause() {
        return "Notifications.active =1";
    }
}
