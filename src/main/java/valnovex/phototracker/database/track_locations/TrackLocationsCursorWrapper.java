/*
 * Maps the current row of a TrackLocations query onto a new TrackLocation. Each column is looked
 * up by name, so the order of the select list does not matter as long as every column read here is
 * in it.
 */
package valnovex.phototracker.database.track_locations;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackLocation;

public class TrackLocationsCursorWrapper extends BaseCursorWrapper {

    public TrackLocationsCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        TrackLocation location = new TrackLocation();
        // rowid is not part of a plain column list, so the query must select it by name; the
        // helper pairs it with track_uuid to address a single row.
        Long rowId =  getLong( getColumnIndex( "rowid"));
        location.setRowId( rowId);
        String trackUUID = getString( getColumnIndex("track_uuid"));
        // A null or malformed track_uuid throws here; getTrackLocationsFull catches and logs the
        // error.
        location.setTrackUUID( UUID.fromString( trackUUID));
        location.setTimeStamp( getDateNull( "time_stamp"));
        location.setLongitude( getDouble( getColumnIndex("longitude")));
        location.setLatitude( getDouble( getColumnIndex("latitude")));
        location.setAltitude( getDouble( getColumnIndex("altitude")));

        return location;
    }
}
