/*
 * Maps one TracksData row onto a TrackData holding the track UUID, the chunk index and that
 * chunk's raw JSON text.
 */
package valnovex.phototracker.database.tracks_data;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackData;

@Deprecated
public class TracksDataCursorWrapper extends BaseCursorWrapper {

    public TracksDataCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        TrackData trackData = new TrackData();
        trackData.setTrackUUID( UUID.fromString( getString( getColumnIndex( "track_uuid"))));
        trackData.setTrackIndex( getInt( getColumnIndex( "track_data_index")));
        // The JSON stays a string here; TracksDataDbHelper decodes it into locations.
        trackData.setTrackData( getString( getColumnIndex( "track_data")));
        return trackData;
    }
}
