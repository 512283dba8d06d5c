/*
 * Rebuilds a Track from one row of a tracks query. Plain columns map straight onto setters. The
 * comment translation, the photo list and the optional track_data column are decoded from JSON
 * with AppGson. Several integer and long columns are read with explicit fallback values, so a row
 * without them still yields a usable Track.
 */
package valnovex.phototracker.database.tracks;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.utils.Utils;

public class TrackCursorWrapper extends BaseCursorWrapper {

    public TrackCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        // The uuid column is required; a null or malformed value throws and no Track is built.
        Track track = new Track(UUID.fromString(getString(getColumnIndex( "uuid"))));
        String userUUIDStr = getString(getColumnIndex( "user_uuid"));
        // user_uuid may be null, and the Track then has no owner UUID.
        track.setUserUUID( Utils.isNull(userUUIDStr) ? null : UUID.fromString(userUUIDStr));
        // Unlike end_time, start_time is always wrapped in a Date and never left null.
        track.setStartTime( new Date( getLong( getColumnIndex( "start_time"))));
        track.setEndTime( getDateNull( "end_time"));
        track.setDistance( getDouble( getColumnIndex( "distance")));
        track.setComment( getString( getColumnIndex( "comment")));
        track.setCommentTranslated( AppGson.get().fromJsonNoException( getString( getColumnIndex( "comment_translated")), Translation.class));

        // track data column may be absent from the selected columns
        int i = getColumnIndex( "track_data");
        // getColumnIndex returns -1 when track_data is not in the projection. Lighter queries can
        // therefore skip parsing the large location JSON, and trackData is then left unset.
        if( i!=-1) {
            List<TrackLocation> trackDataList = AppGson.get().getGson().fromJson(getString( i), new TypeToken<ArrayList<TrackLocation>>() {}.getType() );
            track.setTrackData( trackDataList);
        }

        // photo_files is read unconditionally, so every projection used with this wrapper must
        // include it.
        List<TrackPhoto> photos = AppGson.get().getGson().fromJson(getString( getColumnIndex( "photo_files")), new TypeToken<ArrayList<TrackPhoto>>() {}.getType() );
        // The decoded photo list goes through processOldVKPhotos before it is attached to the
        // track.
        TrackPhoto.processOldVKPhotos( photos);
        track.setPhotoFiles( photos);

        track.setTimeStamp( getDateNull( "time_stamp"));
        // Each of these getIntegerDefault and getLongDefault calls carries its own fallback:
        // NOT_SYNC for sync, 1 for active, 0 for server_time_stamp, walk for track_type and public
        // for access_type.
        track.setSync( getIntegerDefault( "sync", DbSchema.NOT_SYNC));
        track.setActive( getIntegerDefault( "active", 1));
        track.setServerTimeStamp( getLongDefault( "server_time_stamp", 0L));
        // The stored integer is mapped back onto the TrackTypes enum through fromInteger, and
        // likewise for AccessTypes on the next line.
        track.setTrackType( Track.TrackTypes.fromInteger( getIntegerDefault( "track_type", Track.TrackTypes.WALK_TRACK_TYPE.getValue())));
        track.setAccessType( AccessTypes.fromInteger( getIntegerDefault( "access_type", AccessTypes.PUBLIC_TYPE.getValue())));
        track.setTimeZone( getString( getColumnIndex( "time_zone")));
        track.setTotalClimb( getDouble( getColumnIndex( "total_climb")));
        track.setTotalClimbUp( getDouble( getColumnIndex( "total_climb_up")));
        track.setTotalClimbDown( getDouble( getColumnIndex( "total_climb_down")));
        track.setSouthwest_latitude( getDouble( getColumnIndex( "southwest_latitude")));
        track.setSouthwest_longitude( getDouble( getColumnIndex( "southwest_longitude")));
        track.setNortheast_latitude( getDouble( getColumnIndex( "northeast_latitude")));
        track.setNortheast_longitude( getDouble( getColumnIndex( "northeast_longitude")));
        track.setOnline( getIntegerDefault( "online", 0));
        track.setMaxClimb( getDouble( getColumnIndex( "max_climb")));

        return track;
    }

    /**
     * Exposes server_time_stamp as a Date, whereas getObject stores the same column on the Track
     * as a long.
     */
    public Date getServerTimeStamp(){
        return getDateNull("server_time_stamp");
    }

    /**
     * Decodes a JSON array of locations with a default-configured Gson instead of the shared
     * AppGson instance.
     */
    private ArrayList<TrackLocation> parseTrackDataJSON(String jsonStr){
        Gson gson = new GsonBuilder()
                .create();
        Type objectType = new TypeToken<ArrayList<TrackLocation>>(){}.getType();
        return gson.fromJson( jsonStr, objectType);
    }

    /**
     * Decodes a JSON array of photos the same way, with a freshly built default Gson.
     */
    private ArrayList<TrackPhoto> parsePhotoFilesJSON(String jsonStr){
        Gson gson = new GsonBuilder()
                .create();
        Type objectType = new TypeToken<ArrayList<TrackPhoto>>(){}.getType();
        return gson.fromJson( jsonStr, objectType);
    }
}
