/*
 * Reads, counts, inserts and deletes rows of the Likes table. List reads go through query, which
 * left-joins Users to attach each liker's name, and getLikesWithWhereClause, which drains that
 * cursor into TrackLike objects via LikeCursorWrapper. getLikesCount instead joins Likes to Tracks
 * and counts likes on tracks that have no owner or that belong to the current user. Writes stamp
 * the like with the current time and key deletions on the track and user pair.
 */
package valnovex.phototracker.database.likes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class LikeDbHelper {

    private static final String TAG = "LikeDbHelper";

    /**
     * This is a lazily created process-wide instance returned by get.
     */
    private static LikeDbHelper userDbHelper;
    private Context mContext;

    public static LikeDbHelper get(Context context) {
        if (userDbHelper == null ) {
            userDbHelper = new LikeDbHelper(context);
        }
        return userDbHelper;
    }

    private LikeDbHelper(Context context) {
        // Only the application context is kept, so the static instance does not hold a
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    private static ContentValues getContentValues(TrackLike item) {
        ContentValues values = new ContentValues();

        values.put("track_uuid", item.getTrackUUID().toString());
        values.put("user_uuid", item.getUser().getUUID().toString());
        values.put("time_stamp", Utils.isNull(item.getTimeStamp()) ? null : item.getTimeStamp().getTime());
        values.put("server_time_stamp", item.getServerTimeStamp());
        values.put("active", item.getActive());

        return values;
    }

    public List<TrackLike> getLikes() {
        // With no where clause every like row is returned, for all tracks.
        return getLikesWithWhereClause(null, null);
    }

    public List<TrackLike> getLikes(UUID trackUUID) {
        return getLikesWithWhereClause("track_uuid=?", new String[] { trackUUID.toString() });
    }

    public List<TrackLike> getActiveLikes(UUID trackUUID) {
        // Rows with a NULL active count as active, the same rule LikeCursorWrapper applies when it
        // falls back to 1. Likes.active is qualified because Users also has an active column.
        return getLikesWithWhereClause("track_uuid=? AND (Likes.active=? OR Likes.active is null )",
                new String[] { trackUUID.toString(), String.valueOf(1) });
    }

    public List<TrackLike> getLikesWithWhereClause(String whereClause, String whereArgs[]) {
        List<TrackLike> tracks = new ArrayList<>();
        LikeCursorWrapper cursor = query(whereClause, whereArgs);
        try {
            // An empty cursor is already after its last row once moved to the first, so an empty
            // list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TrackLike track = (TrackLike)cursor.getObject();
                tracks.add(track);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getLikesWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }
        return tracks;
    }

    public long getLikesCount(Track.TrackTypes trackType, long defaultValue) {
        User user = CurrentUser.get(mContext).getCurrentUser();
        try {
            // A missing user, or a user without a UUID, switches to counting only likes on tracks
            // that have no owner.
            String userUuid = Utils.isNull(user) || Utils.isNull(user.getUUID()) ? null : user.getUUID().toString();
            String query = "select count(*) from Likes inner join Tracks on Likes.track_uuid=Tracks.uuid where "
                    + (userUuid == null ? "Tracks.user_uuid is null" : getTrackUserWhereClause());
            List<String> params = new ArrayList<>();
            // The user UUID must be added before the track type so the values line up with the
            // placeholders. For example, with a user and a type the SQL ends in "(... OR
            // Tracks.user_uuid= ?) AND Tracks.track_type=?" and params is [uuid, type].
            if (userUuid != null) {
                params.add(userUuid);
            }

            // A null trackType counts likes across all track types.
            if (!Utils.isNull(trackType)) {
                query += " AND Tracks.track_type=?";
                params.add(trackType.getValue().toString());
            }

            // Likes.active is not filtered here, so inactive likes are counted too.
            return DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(), query, params.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "getLikesCount error occurred, returned def value. " + e.toString());
            return defaultValue;
        }
    }

    public void insert(TrackLike like) {
        // The passed TrackLike is changed in place: its time stamp is set to now.
        like.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues contentValues = getContentValues(like);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Likes", null, contentValues);
    }

    public void delete(TrackLike like) {
        // Every row for this track and user pair is removed.
        DbSchemaHelper.get(mContext).getOperationDatabase().delete(
                "Likes", "track_uuid=? AND user_uuid=?", new String[] { like.getTrackUUID().toString(), like.getUser().getUUID().toString() });
    }

    private LikeCursorWrapper query(String whereClause, String whereArgs[]) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(
                "select Likes.*, name, full_name from Likes left join Users on Likes.user_uuid = Users.uuid"
                        + (StringUtils.isNullOrBlank(whereClause) ? "" : (" where " + whereClause)),
                whereArgs);

        return new LikeCursorWrapper(cursor);
    }

    /**
     * The clause has exactly one placeholder for the user UUID and matches tracks with no owner as
     * well.
     */
    private String getTrackUserWhereClause() {
        return "(" +
                "Tracks.user_uuid is null " +
                " OR Tracks.user_uuid= ? " +
                ")";
    }

}
