/*
 * Keeps a track's locations in the TracksData table as JSON chunks of up to 1000 points, one row
 * per chunk, keyed by track UUID and chunk index. insertOrUpdateTrackData deletes every chunk of
 * the track and rewrites them all. Reads fetch the chunks in index order through an enlarged
 * cursor window, then either join them or sample them for a preview. The static overloads take the
 * database explicitly, so they work without a helper instance.
 */
package valnovex.phototracker.database.tracks_data;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackData;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.Utils;

@Deprecated
public class TracksDataDbHelper extends BaseDbHelper {

    private static final String TAG = "TracksDataDbHelper";

    /**
     * Unlike TrackLocationsDbHelper, this instance is built once and kept even when a different
     * context is passed later.
     */
    private static TracksDataDbHelper tracksDataDbHelper = null;

    public static TracksDataDbHelper get( Context context) {
        if(tracksDataDbHelper == null) {
            tracksDataDbHelper = new TracksDataDbHelper( context);
        };
        return tracksDataDbHelper;
    }

    private TracksDataDbHelper(Context context) {
        super( "TracksData", context);
    }

    @Override
    protected ContentValues getContentValues(Object object) {
        TrackData trackData = (TrackData) object;

        ContentValues values = new ContentValues();
        values.put("track_uuid", trackData.getTrackUUID().toString());
        values.put("track_data_index", trackData.getTrackIndex());
        values.put("track_data", trackData.getTrackData());
        return values;
    }

    public List<TrackLocation> getTrackLocations(UUID trackUUID, TrackDbHelper.LoadTypes loadType){
        // Only LIGHT selects the sampled preview; any other load type returns every point.
        if( TrackDbHelper.LoadTypes.LIGHT.equals( loadType)) {
            return getTrackLocationsShortPreview( trackUUID);
        } else {
            return getTrackLocationsFull( trackUUID);
        }
    }

    private List<TrackLocation> getTrackLocationsShortPreview( UUID uuid){
        List<TrackLocation> result = new ArrayList<>();
        try {

            // Chunks arrive in index order, or as null when nothing is stored or the read failed.
            List<String> trackData = getTracksData(uuid);
            if( !Utils.isNull( trackData)) {
                // Takes the first point of the first chunk, every chunk-local index divisible by
                // 10 except each chunk's first and last, and the last point of the last chunk. For
                // chunks of 1000 and 250 points this gives 1 + 99 + 24 + 1 = 125 points. Because
                // full chunks hold 1000 points, chunk-local multiples of 10 are also global ones.
                for(int i = 0; i< trackData.size(); i++) {
                    String data = trackData.get( i);
                    List<TrackLocation> list = (List<TrackLocation>) AppGson.get().fromJsonNoException(data, new TypeToken<ArrayList<TrackLocation>>() {}.getType());
                    // An empty or undecodable chunk is skipped. If that chunk is the first or last
                    // one, the preview loses its start or end point.
                    if(Utils.isNull(list) || list.isEmpty()) {
                        continue;
                    }
                    if(i==0) {
                        result.add( list.get( 0)); // first location - start of the track
                    }
                    for(int j=1; j< list.size()-1; j++){
                        if(j % 10 == 0){
                            result.add( list.get( j)); // every 10th location
                        }
                    }
                    if(i==trackData.size()-1){
                        result.add( list.get( list.size()-1)); // last location - end of the track
                    }
                }
            }

        } catch( Exception | OutOfMemoryError error) {
            Log.e(TAG, "getTrackLocationsShortPreview: trackUUID = "+uuid.toString()+"\n"+error.getMessage()+"\n"+ Debug.getStackTrace(error));
        }
        return result;
    }

    private List<TrackLocation> getTrackLocationsFull( UUID uuid){
        // Runs the static loader against the operation database from DbSchemaHelper.
        return getTrackLocationsFull( uuid, DbSchemaHelper.get( getContext()).getOperationDatabase());
    }

    /**
     * Returns list of all track locations of the track, joined from its stored data chunks
     */
    public static List<TrackLocation> getTrackLocationsFull( UUID uuid, SQLiteDatabase database){
        // A null chunk list gives an empty result. Chunks that fail to decode are skipped, and the
        // rest are still appended in order.
        List<TrackLocation> result = new ArrayList<>();
        try {

            List<String> trackData = getTracksData(uuid, database);
            if( !Utils.isNull( trackData)) {
                for(String data:trackData) {
                    List<TrackLocation> list = (List<TrackLocation>) AppGson.get().fromJsonNoException(data, new TypeToken<ArrayList<TrackLocation>>() {}.getType());
                    if(Utils.isNull(list)){
                        continue;
                    }
                    result.addAll( list);
                }
            }

        } catch( Exception | OutOfMemoryError error) {
            Log.e(TAG, "getTrackLocationsFull: trackUUID = "+uuid.toString()+"\n"+error.getMessage()+"\n"+ Debug.getStackTrace(error));
        }
        return result;
    }

    private List<String> getTracksData( UUID uuid){
        // Runs the static reader against the operation database.
        return getTracksData( uuid, DbSchemaHelper.get( getContext()).getOperationDatabase());
    }

    /*
     Loads raw JSON chunks of the track ordered by chunk index, using an enlarged cursor window.
     Returns null if nothing is stored or loading failed.
     */
    public static List<String> getTracksData( UUID uuid, SQLiteDatabase database) {
        List<String> result = new ArrayList<>();
        String query  = "select "+ "track_data" +
                " from "+ "TracksData" +
                " where "+ "track_uuid"+ "=?"+
                " order by "+ "track_data_index";
        // Ordering by track_data_index returns the chunks in the order insertOrUpdateTrackData
        // wrote them.
        Cursor cursor = database.rawQuery( query, new String[] {uuid.toString()});
        // The cast relies on rawQuery returning a windowed SQLite cursor.
        AbstractWindowedCursor awc = (AbstractWindowedCursor) cursor;
        // 10mb cursor window for track data
        CursorWindow cursorWindow = (Build.VERSION.SDK_INT >= 28) ? new CursorWindow("TrackData", 10*1024*1024) : new CursorWindow("TrackData");
        // The window must be set before any row is read so that large JSON chunks are loaded into
        // it.
        awc.setWindow( cursorWindow);
        try {
            // An empty result returns null rather than an empty list; the finally block still
            // closes the cursor.
            if( awc.getCount() == 0) {
                return null;
            }
            awc.moveToFirst();
            while( !awc.isAfterLast()) {
                String data = awc.getString( awc.getColumnIndex( "track_data"));
                result.add( data);
                awc.moveToNext();
            }
        } catch( Exception error) {
            Log.e(TAG, "track uuid: "+uuid+"\n"+error.getMessage(), error);
            // On failure, rows already read are discarded, and callers see the same null as when
            // nothing is stored.
            result = null;
        } finally {
            if (!Utils.isNull(cursor)) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    protected String[] getID(Object object) {
        TrackData trackData = (TrackData) object;
        // The order of the values must match getIDWhereClause: track UUID, then chunk index.
        return new String[] {
                trackData.getTrackUUID().toString(), trackData.getTrackIndex().toString()
        };
    }

    @Override
    protected String getIDWhereClause() {
        return "track_uuid" +" =? AND "+
                "track_data_index" +" =?";
    }

    @Override
    protected BaseCursorWrapper newInstance(Cursor c) {
        return new TracksDataCursorWrapper(c);
    }

    public void deleteTrackData( Track mTrack) {
        DbSchemaHelper mDbSchemaHelper = DbSchemaHelper.get( getContext());
        mDbSchemaHelper.getOperationDatabase().delete( "TracksData",
                "track_uuid" +"=?",
                new String[] { mTrack.getUUID().toString()});
    }

    public void insertOrUpdateTrackData( Track track) {
        if(Utils.isNull(track) || Utils.isNull(track.getTrackData())) {
            return; // no data needed for storing
        }

        // The snapshot is taken before the old rows are deleted. An empty location list still
        // deletes the stored chunks and writes none.
        List<TrackLocation> trackDataCopy = new ArrayList<>( track.getTrackData());
        deleteTrackData( track);

        // stored in chunks of 1000 locations each
        int i=0;
        // Splits the points into chunks of 1000. For 2500 points the chunks cover 0–1000,
        // 1000–2000 and 2000–2500, the last one clipped by endIndex. The loop stops at i = 3
        // because 3000 ≥ 2500.
        while( i * 1000 < trackDataCopy.size()) {
            int endIndex = (i * 1000) + 1000;
            if(endIndex > trackDataCopy.size()) {
                endIndex = trackDataCopy.size();
            }
            // subList is a view of the snapshot and is serialized right away, before the next
            // iteration.
            List<TrackLocation> trackDataSubList = trackDataCopy.subList(i * 1000, endIndex);

            TrackData trackData = new TrackData();
            trackData.setTrackUUID(track.getUUID());
            // The chunk index i is what the reads order by when rebuilding the full list.
            trackData.setTrackIndex(i);
            String trackDataStr = (AppGson.get().getGson().toJson(trackDataSubList, new TypeToken<ArrayList<TrackLocation>>() {
            }.getType()));
            trackData.setTrackData(trackDataStr);
            insert(trackData);
            i++;
        }
    }
}
