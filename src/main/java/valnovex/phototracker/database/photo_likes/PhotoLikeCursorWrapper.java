/*
 * Turns the current row of a PhotoLikes query into a TrackPhotoLike; that query is joined with
 * Users, which supplies the name and full_name set on the like's User. PhotoLikeDbHelper walks its
 * cursor and calls getObject once per row.
 */
package valnovex.phototracker.database.photo_likes;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;

public class PhotoLikeCursorWrapper extends BaseCursorWrapper {

    public PhotoLikeCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        TrackPhotoLike like = new TrackPhotoLike();
        // track_uuid and user_uuid must hold non-null, valid UUID strings, because UUID.fromString
        // throws otherwise.
        like.setTrackUUID(UUID.fromString( getString( getColumnIndex( "track_uuid" ) ) ) );
        User user = new User( UUID.fromString( getString( getColumnIndex( "user_uuid" ) ) ) );
        user.setName( getString(  getColumnIndex( "name" )  ) );
        user.setFullName( getString(  getColumnIndex( "full_name" )  ) );
        like.setUser( user );
        like.setPhotoName( getString( getColumnIndex( "photo_name" ) ) );
        like.setTimeStamp( getDateNull( "time_stamp" ) );
        like.setServerTimeStamp( getLong( getColumnIndex( "server_time_stamp" ) ) );
        like.setActive( getIntegerDefault( "active", 1 ) );

        return like;
    }

}
