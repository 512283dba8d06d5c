/*
 * Stores each GPS point of a track as its own row in the TrackLocations table, identified by
 * track_uuid plus the SQLite rowid. Callers obtain the shared helper through get(). Reads go
 * through the base query(), which wraps results with TrackLocationsCursorWrapper via
 * newInstance(); the preview view then thins the full list. Writes append only points not yet
 * marked saved, unless the caller forces a full delete and rewrite.
 */
package valnovex.phototracker.database.track_locations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.Utils;

public class TrackLocationsDbHelper extends BaseDbHelper {

    private static final String TAG = "TrackLocationsDbHelper";
    
    public static enum DataViewTypes {
        PREVIEW, FULL
    }

    /**
     * Single shared instance; get() replaces it when a different context is passed.
     */
    private static TrackLocationsDbHelper mDbHelper = null;

    public static TrackLocationsDbHelper get( Context context) {
        // A null context keeps the existing helper, while a non-null context that differs from the
        // stored one builds a new helper for that context.
        if( Utils.isNull( mDbHelper) || (!Utils.isNull( context) && !context.equals( mDbHelper.getContext()))) {
            mDbHelper = new TrackLocationsDbHelper( context);
        };
        return mDbHelper;
    }

    private TrackLocationsDbHelper(Context context) {
        super( "TrackLocations", context);
    }

    @Override
    protected ContentValues getContentValues(Object object) {
        TrackLocation location = (TrackLocation) object;
        ContentValues values = new ContentValues();
        values.put("track_uuid", location.getTrackUUID().toString());
        // A missing time stamp is stored as SQL NULL, otherwise as epoch milliseconds, which the
        // cursor wrapper reads back with getDateNull.
        values.put("time_stamp", Utils.isNull( location.getTimeStamp())?null:location.getTimeStamp().getTime());
        values.put("longitude", location.getLongitude());
        values.put("latitude", location.getLatitude());
        values.put("altitude", location.getAltitude());
        return values;
    }

    @Override
    protected String[] getID(Object object) {
        TrackLocation location = (TrackLocation) object;
        // The order of the values must match the placeholders in getIDWhereClause: track UUID
        // first, then rowid.
        return new String[] {
                location.getTrackUUID().toString(), Long.toString( location.getRowId())
        };
    }

    @Override
    protected String getIDWhereClause() {
        return "track_uuid" +" =? AND "+
                "rowid" +" =?";
    }

    @Override
    protected BaseCursorWrapper newInstance(Cursor c) {
        return new TrackLocationsCursorWrapper(c);
    }

    public List<TrackLocation> getTrackLocations( UUID trackUUID, DataViewTypes dataViewType){
        // Only PREVIEW selects the thinned list; FULL, null or any other value loads every point.
        if( DataViewTypes.PREVIEW.equals( dataViewType)) {
            return getTrackLocationsShortPreview( trackUUID);
        } else {
            return getTrackLocationsFull( trackUUID);
        }
    }

    private List<TrackLocation> getTrackLocationsShortPreview( UUID uuid){
        // The preview is cut down from the full load, so it costs as much memory as a full read. A
        // failed full read gives an empty list, and the preview is then empty too.
        List<TrackLocation> fullData = getTrackLocationsFull( uuid);
        List<TrackLocation> result = new ArrayList<>();
        try {
            // Keeps index 0, the last index and every index divisible by 10. For 25 points that is
            // 0, 10, 20 and 24. For 11 points it is 0 and 10, because index 10 is both the last
            // point and a multiple of 10 and is added only once.
            for( int i=0; i<fullData.size(); i++){
                if(i==0){
                    result.add(fullData.get(0)); // first location - start of the track
                } else if (i == fullData.size() - 1) {
                    result.add(fullData.get(fullData.size() - 1)); // last location - end of the track
                } else if (i % 10 == 0) {
                    result.add(fullData.get(i)); // every 10th location
                }
            }
        } catch( OutOfMemoryError error) {
            Log.e(TAG, "getTrackLocationsShortPreview.OutOfMemoryError: "+error.getMessage()+"\n"+Debug.getStackTrace(error));
        } catch( Exception error) {
            Log.e(TAG, "getTrackLocationsShortPreview: "+error.getMessage()+"\n"+Debug.getStackTrace(error));
        }
        return result;
    }

    private List<TrackLocation> getTrackLocationsFull( UUID uuid){
        List<TrackLocation> result = new ArrayList<>();
        TrackLocationsCursorWrapper cursorWrapper = null;
        try {

            // rowid has to be named explicitly, because TrackLocationsCursorWrapper reads it and
            // it is not a declared column.
            String[] SELECT_COLUMNS = {
                    "rowid"
                    , "track_uuid"
                    , "time_stamp"
                    , "longitude"
                    , "latitude"
                    , "altitude"
            };
            // The cast holds because newInstance always returns a TrackLocationsCursorWrapper.
            cursorWrapper = (TrackLocationsCursorWrapper) query(
                    "track_uuid" + " =?"
                    , new String[]{uuid.toString()}
                    , null, null, null
                    , SELECT_COLUMNS
            );
            // On an empty result isAfterLast is already true, so the loop is skipped and an empty
            // list is returned.
            cursorWrapper.moveToFirst();
            while (!cursorWrapper.isAfterLast()) {
                TrackLocation track = (TrackLocation) cursorWrapper.getObject();
                // Points loaded from the table are flagged as saved, so
                // insertOrUpdateAllTrackLocations will not insert them again unless forced.
                track.setSaved(true);
                result.add(track);
                cursorWrapper.moveToNext();
            }
        } catch( OutOfMemoryError error) {
            Log.e(TAG, "getTrackLocationsFull.OutOfMemoryError: "+error.getMessage()+"\n"+Debug.getStackTrace(error));
        } catch( Exception error) {
            Log.e(TAG, "getTrackLocationsFull: "+error.getMessage()+"\n"+Debug.getStackTrace(error));
        } finally {
            // The cursor is closed even after an error; the rows read before the failure stay in
            // the result.
            if (!Utils.isNull(cursorWrapper)) {
                cursorWrapper.close();
            }
        }
        return result;
    }

    public void insertOrUpdateAllTrackLocations( Track track, boolean forceDeleteAll) {
        if(Utils.isNull(track) || Utils.isNull(track.getTrackData())) {
            return;
        }
        // Iterates over a snapshot, so changes to the track's own list during the inserts do not
        // affect this loop.
        List<TrackLocation> trackDataCopy = new ArrayList<>( track.getTrackData());
        // With forceDeleteAll, every row of the track is removed first and then every non-null
        // point is inserted again, including those marked saved.
        if( forceDeleteAll) {
            deleteAllTrackLocations( track);
        }
        for (TrackLocation location: trackDataCopy) {
            // Null entries are skipped. Without forceDeleteAll, points already marked saved are
            // skipped because they are already in the table.
            if( Utils.isNull( location) || (!forceDeleteAll && location.isSaved())) {
                continue;
            }
            // Each point is stamped with the owning track's UUID before it is inserted,
            // overwriting whatever UUID it carried.
            location.setTrackUUID( track.getUUID());
            insert( location);
        }
    }
    public void deleteAllTrackLocations( Track mTrack) {
        DbSchemaHelper mDbSchemaHelper = DbSchemaHelper.get( getContext());
        // Deletes every location row for the track's UUID directly on the operation database,
        // bypassing the base helper.
        mDbSchemaHelper.getOperationDatabase().delete( "TrackLocations",
                "track_uuid" +"=?",
                new String[] { mTrack.getUUID().toString()});
    }
}
