/*
 * Reads, counts, inserts and deletes photo likes in the PhotoLikes table, using the operation
 * database from DbSchemaHelper. Reads go through query, which joins Users and wraps the cursor in
 * PhotoLikeCursorWrapper. getPhotoLikesWithWhereClause then turns each row into a TrackPhotoLike.
 * The count joins Tracks so likes can be filtered by track owner and track type. A single cached
 * instance holds the application context used for every database and CurrentUser lookup.
 */
package valnovex.phototracker.database.photo_likes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class PhotoLikeDbHelper {

    private static final String TAG = "PhotoLikeDbHelper";

    /**
     * Created on the first get call; later calls return it and ignore their context argument.
     */
    private static PhotoLikeDbHelper photoLikeDbHelper;
    private Context mContext;

    public static PhotoLikeDbHelper get( Context context ) {
        if( photoLikeDbHelper == null ) {
            photoLikeDbHelper = new PhotoLikeDbHelper( context );
        }
        return photoLikeDbHelper;
    }

    private PhotoLikeDbHelper( Context context ) {
        this.mContext = context.getApplicationContext();
    }

    //region Content values

    private static ContentValues getContentValues( TrackPhotoLike trackPhotoLike ) {
        ContentValues values = new ContentValues();

        values.put( "track_uuid", trackPhotoLike.getTrackUUID().toString() );

        values.put( "user_uuid", trackPhotoLike.getUser().getUUID().toString() );
        values.put( "photo_name", trackPhotoLike.getPhotoName() );
        // time_stamp is stored as epoch milliseconds, or as SQL null when the like has no time
        // stamp.
        values.put( "time_stamp", Utils.isNull( trackPhotoLike.getTimeStamp() ) ? null : trackPhotoLike.getTimeStamp().getTime()  );
        values.put( "server_time_stamp", trackPhotoLike.getServerTimeStamp()   );
        values.put( "active", trackPhotoLike.getActive()   );

        return values;
    }

    //endregion Content values

    public List<TrackPhotoLike> getPhotoLikes() {
        // A null clause and null args leave query without a where part, so every like is returned.
        return getPhotoLikesWithWhereClause( null, null );
    }

    public List<TrackPhotoLike> getPhotoLikes( UUID trackUUID ) {
        return getPhotoLikesWithWhereClause( "track_uuid=?", new String[]{ trackUUID.toString() } );
    }

    public List<TrackPhotoLike> getPhotoLikesWithWhereClause( String whereClause, String[] whereArgs ) {
        List<TrackPhotoLike> photoLikes = new ArrayList<TrackPhotoLike>();
        PhotoLikeCursorWrapper cursor = query( whereClause, whereArgs );
        try {
            // Rows are appended in cursor order. If getObject throws, the error is logged and the
            // likes read so far are returned. An exception from query itself propagates, because
            // it runs before the try.
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                photoLikes.add( (TrackPhotoLike) cursor.getObject() );
                cursor.moveToNext();
            }
        }
        catch ( Exception e ) {
            Log.d( TAG, "getPhotoLikesWithWhereClause: " + e.toString() );
        }
        finally {
            cursor.close();
        }
        return photoLikes;
    }

    public long getPhotoLikesCount( Track.TrackTypes trackType, long defVal ) {
        long count = defVal;

        User currentUser = CurrentUser.get( mContext ).getCurrentUser();
        try {
            String currentUserUUID = Utils.isNull( currentUser ) || Utils.isNull( currentUser.getUUID() ) ? null : currentUser.getUUID().toString();
            // With no current user, only likes on tracks with a null owner are counted. Otherwise
            // getTrackUserWhereClause adds one placeholder that matches null-owner tracks or the
            // user's own tracks.
            String sqlWhere = "select count(*) from PhotoLikes" +
                    " inner join Tracks on PhotoLikes.track_uuid=Tracks.uuid" +
                    " where " + ( currentUserUUID == null ? "Tracks.user_uuid is null" : getTrackUserWhereClause() );

            // Arguments are added in placeholder order: user UUID first, then track type. Example:
            // a logged-in user with a track type gives two args for the two ?s, while no user and
            // no type gives an empty array.
            List<String> listUUIDs = new ArrayList<>();
            if( currentUserUUID != null ) {
                listUUIDs.add( currentUserUUID );
            }
            if( !Utils.isNull( trackType ) ) {
                sqlWhere += " AND Tracks.track_type=?";
                listUUIDs.add( trackType.getValue().toString() );
            }

            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            count = DatabaseUtils.longForQuery(db, sqlWhere, listUUIDs.toArray(new String[0]) );
        } catch ( Exception e ) {
            // Any failure inside the try leaves count at defVal.
            Log.e(TAG, "getPhotoLikesCount error occurred, returned def value. " + e.toString() );
        }

        return count;
    }

    public void insert( TrackPhotoLike trackPhotoLike ) {
        // Each insert stamps the like with the current time, replacing any time stamp it carried.
        trackPhotoLike.setTimeStamp( Calendar.getInstance().getTime() );
        ContentValues values = getContentValues( trackPhotoLike );
        SQLiteDatabase db = DbSchemaHelper.get( mContext ).getOperationDatabase();
        db.insert( "PhotoLikes", null, values );
    }

    public void delete( TrackPhotoLike trackPhotoLike ) {
        SQLiteDatabase db = DbSchemaHelper.get( mContext ).getOperationDatabase();
        // Hard delete of every row that matches track, user and photo name, so duplicates of the
        // same like are removed together.
        db.delete( "PhotoLikes",
                "track_uuid =? AND " +
                        "user_uuid=? AND " +
                        "photo_name=?",
                new String[]{ trackPhotoLike.getTrackUUID().toString(), trackPhotoLike.getUser().getUUID().toString(), trackPhotoLike.getPhotoName() } );
    }

    private PhotoLikeCursorWrapper query( String whereClause, String[] whereArgs ) {
        SQLiteDatabase database = DbSchemaHelper.get( mContext ).getOperationDatabase();

        // The left join keeps likes whose user has no Users row; name and full_name are then null.
        String sql = "select PhotoLikes.*, name, full_name from PhotoLikes" +
                " left join Users on PhotoLikes.user_uuid = Users.uuid"
                + (StringUtils.isNullOrBlank(whereClause) ? "" : " where " + whereClause);
        Cursor c = database.rawQuery( sql, whereArgs );
        return new PhotoLikeCursorWrapper( c );
    }

    private String getTrackUserWhereClause() {
        return "(Tracks.user_uuid is null " +
                " OR Tracks.user_uuid= ? )";
    }

}
