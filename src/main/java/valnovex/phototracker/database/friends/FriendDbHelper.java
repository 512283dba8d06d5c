/*
 * Reads and writes friendship rows in the Friends table for the current user, always joining the
 * owner and friend sides against Users. Every read goes through query, which builds the joined SQL
 * and wraps the cursor in a FriendCursorWrapper. getFriendsWithWhereClause then drains that cursor
 * into Friend objects, with the order chosen by getOrderClauseBySortMode. Friends.active marks the
 * link state: 1 is an accepted friend and 0 is a pending incoming request. The U2 join supplies
 * the friend user's own active state. Public reads return null, or 0 for counts, when no current
 * user is set.
 */
package valnovex.phototracker.database.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class FriendDbHelper {

    private static final String TAG = "FriendDbHelper";

    /**
     * This is a lazily created process-wide instance shared by all callers of get.
     */
    private static FriendDbHelper friendDbHelper;
    private Context mContext;

    public static FriendDbHelper get(Context context) {
        if (friendDbHelper == null ) {
            friendDbHelper = new FriendDbHelper(context);
        }
        return friendDbHelper;
    }

    private FriendDbHelper(Context context) {
        // Only the application context is kept, so the static instance never holds on to a
        // shorter-lived context such as an Activity.
        mContext = context.getApplicationContext();
    }

    private static ContentValues getContentValues(Friend friend) {
        ContentValues values = new ContentValues();

        values.put("user_uuid", friend.getUser().getUUID().toString());
        values.put("friend_user_uuid", friend.getFriendUser().getUUID().toString());
        values.put("active", friend.getActive());
        // The time is stored as epoch milliseconds, or SQL NULL when the friend has no time stamp
        // yet.
        values.put("time_stamp", Utils.isNull(friend.getTimeStamp()) ? null : friend.getTimeStamp().getTime());
        values.put("server_time_stamp", friend.getServerTimeStamp());

        return values;
    }

    public List<Friend> getFriends() {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) return null;
        // This matches rows where the current user is on either side of the link, whether sent or
        // received, in any active state. Newest rows come first.
        return getFriendsWithWhereClause("user_uuid=? OR friend_user_uuid=?", new String[]{user.getUUID().toString(), user.getUUID().toString()}, Settings.SortModes.SORT_TIMESTAMP_DESC);
    }

    public List<User> getFriendUsers(boolean isIncludePendingUsers, Settings.SortModes sortMode){
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) return null;
        // Friends.active is qualified because the joined Users tables also have an active column.
        String sql = "user_uuid=? AND Friends.active=1";
        // With pending users included, a friend whose own active value is 2 also passes. Otherwise
        // only friend users with active=1 are kept.
        sql = sql.concat(isIncludePendingUsers ? " AND (U2.active=1 OR U2.active=2)" : " AND U2.active=1");
        List<Friend> friendsList = getFriendsWithWhereClause(sql, new String[] { user.getUUID().toString() }, sortMode);
        List<User> users = new ArrayList<>();
        for (Friend friend: friendsList) {
            // Each friend is reloaded through UserDbHelper, so the list holds the stored User
            // records rather than the partial ones built by the cursor wrapper.
            User item = UserDbHelper.get(mContext).getUserById(friend.getFriendUser().getUUID());
            users.add(item);
        }
        return users;
    }

    public long getFriendsCount(long defaultValue){
        User user = CurrentUser.get(mContext).getCurrentUser();
        // Without a current user the result is 0, not defaultValue. defaultValue is used only when
        // the query throws.
        if (Utils.isNull(user)) return 0;
        try {
            // This counts accepted links owned by the current user whose friend user is active,
            // the same filter getFriendUsers applies without pending users.
            String sql = "select count(*) from Friends inner join Users on Friends.friend_user_uuid=Users.uuid where Friends.user_uuid=? AND Friends.active=1 AND Users.active=1";
            return DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(), sql, new String[]{user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getFriendsCount error occurred, returned def value. " + e.toString());
            return defaultValue;
        }
    }

    public List<User> getFriendRequestUsers(Settings.SortModes sortMode){
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) return null;
        // The current user is on the friend side and the link is still 0, so these rows are
        // requests that other users sent to the current user.
        List<Friend> friendsList = getFriendsWithWhereClause("friend_user_uuid=? AND Friends.active=0", new String[] { user.getUUID().toString() }, sortMode);
        List<User> users = new ArrayList<>();
        for (Friend friend: friendsList) {
            User requester = UserDbHelper.get(mContext).getUserById(friend.getUser().getUUID());
            // A requester is listed only if its stored record exists and has active 1. The User
            // built from the cursor row is filled in by readAdditionalInfo and added to the list.
            if (!Utils.isNull(requester) && requester.getActive().intValue() == 1) {
                UserDbHelper.get(mContext).readAdditionalInfo(friend.getUser());
                users.add(friend.getUser());
            }
        }
        return users;
    }

    public long getFriendRequestsCount(long defaultValue){
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) return 0;
        try {
            // This has no requester filter, unlike getFriendRequestUsers, so the count can be
            // higher than that list's size when some requesters are inactive or missing.
            String whereClause = "friend_user_uuid=? AND Friends.active=0";
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Friends", whereClause, new String[]{user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getFriendRequestsCount error occurred, returned def value. " + e.toString());
            return defaultValue;
        }
    }

    public List<Friend> getFriendsWithWhereClause(String whereClause, String whereArgs[], Settings.SortModes sortMode) {
        List<Friend> list = new ArrayList<>();
        FriendCursorWrapper cursor = query(whereClause, whereArgs, getOrderClauseBySortMode(sortMode));
        try {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Friend item = (Friend)cursor.getObject();
                list.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getFriendsWithWhereClause: " + e.toString());
        } finally {
            // The cursor is closed whether or not reading failed.
            cursor.close();
        }
        return list;
    }

    public void insert(Friend friend) {
        // The passed Friend is changed in place: its time stamp is set to now before being
        // written.
        friend.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues contentValues = getContentValues(friend);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Friends", null, contentValues);
    }

    public void delete(Friend friend) {
        // Only the row in this exact direction (user to friend) is removed. A link stored the
        // other way round stays.
        DbSchemaHelper.get(mContext).getOperationDatabase().delete(
                "Friends", "user_uuid =? AND friend_user_uuid =?", new String[] { friend.getUser().getUUID().toString(), friend.getFriendUser().getUUID().toString()
        });
    }

    private FriendCursorWrapper query(String whereClause, String whereArgs[], String orderClause) {
        // U1 is the owner side and U2 is the friend side. Friend columns get a friend_ prefix so
        // they do not clash with the owner's name and full_name. The LEFT OUTER JOINs keep Friends
        // rows even when a user is missing from Users.
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(
                "select Friends.*, " +
                        " U1.name, U1.full_name, " +
                        " U2.name as friend_name, " +
                        " U2.active as friend_active, " +
                        " U2.full_name as friend_full_name, " +
                        " U2.flickr_access_token as friend_flickr_access_token, " +
                        " U2.vk_access_token as friend_vk_access_token, " +
                        " U2.vk_access_token_pro as friend_vk_access_token_pro, " +
                        " U2.google_photos_access_token as friend_google_photos_access_token, " +
                        " U2.google_photos_access_token_pro as friend_google_photos_access_token_pro, " +
                        " U2.mailru_access_token as friend_mailru_access_token, " +
                        " U2.google_id as friend_google_id, " +
                        " U2.google_email as friend_google_email, " +
                        " U2.show_adds as show_adds" +
                        " from Friends" +
                        " LEFT OUTER JOIN Users U1 on Friends.user_uuid = U1.uuid" +
                        " LEFT OUTER JOIN Users U2 on Friends.friend_user_uuid = U2.uuid"
                        + (StringUtils.isNullOrBlank(whereClause) ? "" : (" where " + String.format(whereClause, (Object[])whereArgs)))
                        + (StringUtils.isNullOrBlank(orderClause) ? "" : (" order by " + orderClause))
                ,
                whereArgs);

        return new FriendCursorWrapper(cursor);
    }

    /**
     * For the name modes the sort key is the friend's full name, or the short name when the full
     * name is the empty string. For example, full name '' and name 'ann' sort as 'ann'.
     */
    private String getOrderClauseBySortMode(Settings.SortModes sortMode){
        switch (sortMode) {
            case SORT_TIMESTAMP_DESC:
                return "time_stamp desc";
            case SORT_USER_NAME:
                return "case when friend_full_name='' then friend_name else friend_full_name end";
            case SORT_USER_NAME_DESC:
                return "case when friend_full_name='' then friend_name else friend_full_name end desc";
        }
        // Any sort mode not listed above falls back to ascending time stamp.
        return "time_stamp";
    }
}
