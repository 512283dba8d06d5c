/*
 * Maps one POIs row to a POI object, the reverse of POIDbHelper.getContentValues. UUIDs are parsed
 * from strings, create_time from epoch milliseconds, and photo_files from a Gson JSON array of
 * TrackPhoto. Columns read through the Default helpers fall back to fixed values: active 1, public
 * access type, and server_time_stamp 0.
 */
package valnovex.phototracker.database.poi;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.Utils;

public class POICursorWrapper extends BaseCursorWrapper {

    public POICursorWrapper( Cursor cursor ) {
        super( cursor );
    }

    @Override
    public Object getObject() {

        POI poi = new POI( UUID.fromString( getString( getColumnIndex( "uuid" ) ) ) );

        String userUUIDStr = getString( getColumnIndex( "user_uuid" ) );
        // A null user_uuid column stays a null owner instead of reaching UUID.fromString.
        poi.setUserUUID( Utils.isNull( userUUIDStr ) ? null : UUID.fromString( userUUIDStr ) );

        poi.setDescription( getString( getColumnIndex( "description" ) ) );
        poi.setCreateTime( new Date( getLong( getColumnIndex( "create_time" ) ) ) );

        // The TypeToken gives Gson the generic ArrayList<TrackPhoto> type, the same type used when
        // the column is written.
        List<TrackPhoto> photoList = AppGson.get().getGson().fromJson( getString( getColumnIndex( "photo_files" ) ),
                new TypeToken<ArrayList<TrackPhoto>>(){}.getType() );
        poi.setPhotoFiles( photoList );

        poi.setSync( getIntegerDefault( "sync", DbSchema.NOT_SYNC ) );

        poi.setActive( getIntegerDefault( "active", 1 ) );
        poi.setAccessType(AccessTypes.fromInteger( getIntegerDefault( "access_type", AccessTypes.PUBLIC_TYPE.getValue() ) ) );
        poi.setLatitude( getDouble( getColumnIndex( "latitude" ) ) );
        poi.setLongitude( getDouble( getColumnIndex( "longitude" ) ) );

        poi.setTimeStamp( getDateNull( "time_stamp" ) );

        poi.setServerTimeStamp( getLongDefault( "server_time_stamp", 0L ) );
        poi.setTimeZone( getString( getColumnIndex( "time_zone" ) ) );

        return poi;
    }

    public Date getServerTimeStamp() {
        // Reads server_time_stamp through getDateNull, whereas getObject reads the same column as
        // a long with default 0.
        return getDateNull( "server_time_stamp" );
    }

}
