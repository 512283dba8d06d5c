/*
 * Stores and queries points of interest in the POIs table on top of BaseDbHelper, which receives
 * the table name and the hooks for content values, the id clause and the cursor wrapper. Every
 * write sets the sync flag. Local inserts, updates and soft deletes mark a row NOT_SYNC so
 * getNotSyncPOIs and getNotSyncedPOIsCount pick it up, while the Synced variants store rows as
 * SYNC. Reads filter by owner, activity, access type, friendship or map bounds by combining small
 * where-clause builders, and the owner is always looked up through CurrentUser.
 */
package valnovex.phototracker.database.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;

import static valnovex.phototracker.utils.Utils.isNull;

public class POIDbHelper extends BaseDbHelper {

    private static final String TAG = "POIDbHelper";

    /**
     * Cached instance; get replaces it when a non-null context differs from the one the cached
     * helper reports through getContext.
     */
    private static POIDbHelper mDbHelper;

    public static POIDbHelper get( Context context ) {
        if( isNull( mDbHelper ) || ( !isNull( context ) && !context.equals( mDbHelper.getContext() ) ) ) {
            mDbHelper = new POIDbHelper( context );
        }

        return mDbHelper;
    }

    private POIDbHelper( Context context ) {
        super( "POIs", context );
    }

    @Override
    protected ContentValues getContentValues( Object object ) {
        POI poi = (POI) object;

        if( isNull( poi ) ) {
            return null;
        }

        ContentValues values = new ContentValues();

        values.put( "uuid", poi.getUUID().toString() );
        values.put( "user_uuid", isNull( poi.getUserUUID() ) ? null : poi.getUserUUID().toString() );
        values.put( "description", poi.getDescription() );
        // create_time must be set; it is stored as epoch milliseconds and read back into a Date by
        // POICursorWrapper.
        values.put( "create_time", poi.getCreateTime().getTime() );

        // Copying the photo list requires getPhotoFiles to be non-null, since the ArrayList
        // constructor throws on null. The copy is then written as a JSON array.
        List<TrackPhoto> photoList = new ArrayList<>( poi.getPhotoFiles() );

        values.put( "photo_files", AppGson.get().getGson().toJson( photoList, new TypeToken<ArrayList<TrackPhoto>>(){}.getType() ) );
        values.put( "sync", poi.getSync() );

        values.put( "active", poi.getActive() );
        values.put( "access_type", poi.getAccessType().getValue() );

        values.put( "latitude", poi.getLatitude() );
        values.put( "longitude", poi.getLongitude() );

        values.put( "time_stamp", isNull( poi.getTimeStamp() ) ? null : poi.getTimeStamp().getTime() );
        values.put( "server_time_stamp", poi.getServerTimeStamp() );
        values.put( "time_zone", poi.getTimeZone() );

        return values;
    }

    @Override
    protected String getIDWhereClause() {
        return "uuid=?";
    }

    @Override
    protected String[] getID( Object object ) {
        // Supplies the single argument for the uuid=? clause returned by getIDWhereClause.
        return new String[]{((POI) object).getUUID().toString()};
    }

    @Override
    protected BaseCursorWrapper newInstance( Cursor cursor ) {
        return new POICursorWrapper( cursor );
    }

    public POI getActivePOIById(UUID uuid ) {
        POI poi = getPOIById( uuid );
        // Only POIs whose getActive is exactly 1 are returned; soft-deleted ones give null.
        if( !isNull( poi ) && poi.getActive() == 1 ) {
            return poi;
        }
        return null;
    }

    public POI getPOIById(UUID uuid ) {
        if( isNull( uuid ) ) {
            return null;
        }
        return (POI)getObjectById( uuid.toString() );
    }

    public void insert( POI poi ) {

        if( isNull( poi ) ) {
            return;
        }

        // Local inserts are marked NOT_SYNC so getNotSyncPOIs lists them.
        poi.setSync( DbSchema.NOT_SYNC );

        insertDb( poi );
    }

    public void insertSynced( POI poi ) {

        if( isNull( poi ) ) {
            return;
        }

        // Stored as SYNC, so getNotSyncPOIs and getNotSyncedPOIsCount skip it.
        poi.setSync( DbSchema.SYNC );

        insertDb( poi );
    }

    public boolean update( POI poi ) {
        if( isNull( poi ) ) {
            return false;
        }

        poi.setSync( DbSchema.NOT_SYNC );

        // Local edits reset the row to NOT_SYNC and refresh its time stamp.
        return updateDb( poi, true );
    }

    public void updateSyncedSilent( POI poi ) {
        if( isNull( poi ) ) {
            return;
        }
        poi.setSync( DbSchema.SYNC );
        // Like updateSynced, but keeps the POI's existing time stamp because setTimeStamp is
        // false.
        updateDb( poi, false );
    }

    public void updateSynced( POI poi ) {
        if( isNull( poi ) ) {
            return;
        }
        poi.setSync( DbSchema.SYNC );
        updateDb( poi, true );
    }

    private void insertDb( POI poi ) {

        if( isNull( poi ) ) {
            return;
        }

        try {
            // The insert time is written into the POI object as well as the row, so the caller
            // sees the new stamp.
            poi.setTimeStamp( Calendar.getInstance().getTime() );

            ContentValues values = getContentValues(poi);
            SQLiteDatabase db = DbSchemaHelper.get( getContext() ).getOperationDatabase();
            db.insert( "POIs", null, values );
        }
        catch ( Exception e ) {
            Log.e(TAG, "insertDb: " + e.getMessage() + "\n" + Debug.getStackTrace( e ) );
            // Errors are logged with a stack trace and rethrown, so callers of insert still see
            // them.
            throw e;
        }

    }

    private boolean updateDb( POI poi, boolean setTimeStamp ) {

        if( isNull( poi ) ) {
            return false;
        }

        try {
            if( setTimeStamp ) {
                poi.setTimeStamp( Calendar.getInstance().getTime() );
            }

            String uuidStr = poi.getUUID().toString();
            ContentValues values = getContentValues(poi);
            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            db.update( "POIs", values, "uuid =?", new String[]{uuidStr} );
            // Returns true once the update runs without an exception, whatever the number of rows
            // matched.
            return true;
        }
        catch( Exception e ) {
            Log.e( TAG, "updateDb: " + e.getMessage() + "\n" + Debug.getStackTrace( e ) );
            throw e;
        }
    }

    public void delete( POI poi ) {

        if( isNull( poi ) ) {
            return;
        }

        // Soft delete: the row stays, with active 0 and NOT_SYNC. The active filters then hide it,
        // while the not-synced queries, which ignore active, still report it.
        poi.setActive( 0 );
        poi.setSync( DbSchema.NOT_SYNC );
        poi.setTimeStamp( Calendar.getInstance().getTime() );

        SQLiteDatabase db = DbSchemaHelper.get( getContext() ).getOperationDatabase();
        String uuidStr = poi.getUUID().toString();
        ContentValues values = getContentValues( poi );
        db.update( "POIs", values, "uuid =?", new String[]{uuidStr} );
    }

    public void deleteReal( POI poi ) {
        if( isNull( poi ) ) {
            return;
        }

        SQLiteDatabase db = DbSchemaHelper.get( getContext() ).getOperationDatabase();
        // Removes the row outright, so nothing is left to sync.
        db.delete( "POIs", "uuid=?", new String[]{ poi.getUUID().toString() } );
    }

    // POIs of the current user (plus public POIs of others unless only own are shown) lying inside the bounds
    public List<POI> getPOIsByBounds( LatLngBounds bounds ) {

        List<POI> poiList = null;

        if( isNull( getContext() ) ) {
            return poiList;
        }

        String userUUIDStr = StringUtils.EMPTY_STRING;
        User currentUser = CurrentUser.get( getContext() ).getCurrentUser();
        if( !isNull( currentUser ) && !isNull( currentUser.getUUID() ) ) {
            userUUIDStr = currentUser.getUUID().toString();
        }

        // Placeholder order: one user arg for getUserWhereClause, a second for
        // getUserNotWhereClause only when other users' POIs are shown, then four longitude bounds
        // and four latitude bounds.
        List<String> listUUIDs = new ArrayList<>();
        listUUIDs.add( userUUIDStr );
        if( !Settings.get( getContext() ).isOnlyMyPOIs()) {
            listUUIDs.add( userUUIDStr );
        }
        // Each bound is passed twice because the test abs(2x - ne - sw) <= ne - sw (the column
        // minus itself is 0) holds exactly when sw <= x <= ne. Example: with sw 0 and ne 10, x 3
        // gives abs(6 - 10) = 4 <= 10, so it is inside; x 12 gives 14 > 10, so it is outside.
        listUUIDs.add( String.valueOf( bounds.northeast.longitude ) );
        listUUIDs.add( String.valueOf( bounds.southwest.longitude ) );
        listUUIDs.add( String.valueOf( bounds.northeast.longitude ) );
        listUUIDs.add( String.valueOf( bounds.southwest.longitude ) );

        listUUIDs.add( String.valueOf( bounds.northeast.latitude ) );
        listUUIDs.add( String.valueOf( bounds.southwest.latitude ) );
        listUUIDs.add( String.valueOf( bounds.northeast.latitude ) );
        listUUIDs.add( String.valueOf( bounds.southwest.latitude ) );

        // AND binds tighter than OR, so the parentheses group own active POIs OR other users'
        // active public POIs before the bounds test is applied.
        poiList = getPOIsWithWhereClause( "(" + getUserWhereClause()
                + " AND " + getActiveWhereClause()
                + (Settings.get(getContext()).isOnlyMyPOIs() ? StringUtils.EMPTY_STRING : " OR " + getUserNotWhereClause() + " AND " + getActiveAndPublicWhereClause() )
                + ") AND abs(" +
                "longitude+longitude - ? - ? " + ") <= " +
                "longitude-longitude + ? - ?  AND abs(" +
                "latitude+latitude - ? - ? " + ") <= " +
                "latitude-latitude + ? - ? "
                ,
                listUUIDs.toArray(new String[0])
        );

        return poiList;
    }

    private List<POI> getPOIsWithWhereClause( String whereClause, String[] whereArgs ) {
        List<POI> poiList = new ArrayList<POI>();
        // Starts as null so the finally block only closes a cursor that was actually obtained.
        POICursorWrapper cursor = null;
        try {
            // Newest first by create_time. Any exception, including a failed cast of the cursor,
            // is logged and leaves the list with the rows read so far.
            cursor = (POICursorWrapper) query( whereClause, whereArgs, "create_time desc" );
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                poiList.add( (POI)cursor.getObject() );
                cursor.moveToNext();
            }
        }
        catch ( Exception e ) {
            Log.e( TAG, "getPOIsWithWhereClause: " + e.toString() );
        }
        finally {
            if( !isNull( cursor ) ) {
                cursor.close();
            }
        }

        return poiList;
    }

    public List<POI> getMyPOIs() {
        List<POI> list = null;

        User currentUser = CurrentUser.get( getContext() ).getCurrentUser();
        // With no current user, only ownerless POIs are listed. Otherwise getPOIsByUserUUID
        // returns the user's POIs together with ownerless ones.
        if( isNull( currentUser ) ) {
            //if no one user was authorized
            list = getPOIsWithWhereClause( getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause(), null );
        }
        else {
            list = getPOIsByUserUUID( currentUser.getUUID() );
        }

        return list;
    }

    public List<POI> getPOIsByUserUUID( UUID userUUID ) {
        // The single argument fills the ? in getUserWhereClause, which matches the user's POIs and
        // those with a null owner.
        return getPOIsWithWhereClause( getUserWhereClause() + " AND " + getActiveWhereClause(),
                new String[]{ isNull( userUUID ) ? null : userUUID.toString() } );
    }

    public List<POI> getFriendPOIs() {
        User currentUser = CurrentUser.get( getContext() ).getCurrentUser();

        if( isNull( currentUser ) ) {
            // Returns null rather than an empty list when nobody is logged in.
            return null;
        }

        // Friends are the friend_user_uuid values of active Friends rows whose user_uuid is the
        // current user. Unlike getFriendPOIsCount, no public-access filter is applied.
        return getPOIsWithWhereClause( getFriendsWhereClause() + " AND " + getActiveWhereClause(),
                new String[]{ isNull( currentUser.getUUID() ) ? null : currentUser.getUUID().toString() } );

    }

    public long getFriendPOIsCount( long defVal ) {
        long count = defVal;

        User currentUser = CurrentUser.get( getContext() ).getCurrentUser();

        if( isNull( currentUser ) ) {
            // With no user this returns 0, not defVal; defVal is only returned when the query
            // fails.
            return 0;
        }

        try {
            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            count = DatabaseUtils.queryNumEntries(db, "POIs",
                    getActiveAndPublicWhereClause() + " AND user_uuid in ( select " +
                            "friend_user_uuid from Friends" +
                            " where user_uuid = ? AND active=1)",
                    new String[]{currentUser.getUUID().toString()});
        } catch ( Exception e ) {
            Log.e(TAG, "getFriendPOIsCount error occurred, returned def value. " + e.toString() );
        }

        return count;
    }

    private POICursorWrapper rawQuery( String sql, String[] whereArgs ) {
        SQLiteDatabase database = DbSchemaHelper.get(getContext()).getOperationDatabase();
        Cursor c = database.rawQuery( sql, whereArgs );
        return new POICursorWrapper( c );
    }

    /**
     * A null active counts as active here, and the access type value is written into the SQL text
     * rather than bound as an argument.
     */
    private String getActiveAndPublicWhereClause() {
        return "("
                + "(active = 1" + " OR " + "active is null " + ")"
                + " AND "
                + "access_type=" + AccessTypes.PUBLIC_TYPE.getValue()
                + ")";
    }

    /**
     * Rows never flagged (sync null) count as not synced.
     */
    private String getNotSynWhereClause() {
        return "("
                + "sync is null " +
                " OR " + "sync= " + DbSchema.NOT_SYNC + ")";
    }

    public long getMyPOIsCount( long defVal ) {
        long count = defVal;

        User currentUser = CurrentUser.get( getContext() ).getCurrentUser();
        try {
            String whereClause;
            List<String> listUUIDs = new ArrayList<>();
            // The clause builders' placeholders decide the args. The null-owner clause has none,
            // so the array stays empty; the user clause needs exactly one.
            if( isNull( currentUser ) ) {
                whereClause = getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause();
            }
            else {
                whereClause = getActiveWhereClause() + " AND " + getUserWhereClause();
                listUUIDs.add( currentUser.getUUID().toString() );
            }

            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            count = DatabaseUtils.queryNumEntries(db, "POIs",
                    whereClause,
                    listUUIDs.toArray(new String[0]));
        } catch ( Exception e ) {
            Log.e(TAG, "getPOIsCount: " + e.getMessage() + "\n" + Debug.getStackTrace( e ) );
        }

        return count;
    }

    public List<POI> getNotSyncPOIs() {
        List<POI> list = null;

        User currentUser = CurrentUser.get( getContext() ).getCurrentUser();
        // Returns null when nobody is logged in. Otherwise it matches the user's rows and
        // ownerless rows whose sync is null or NOT_SYNC, whether active or not.
        if( isNull( currentUser ) ) {
            return list;
        }

        return getPOIsWithWhereClause(
                getUserWhereClause() + " AND " + getNotSynWhereClause(),
                new String[]{ currentUser.getUUID().toString() } );
    }

    public long getNotSyncedPOIsCount( long defVal ) {
        long count = defVal;

        User currentUser = CurrentUser.get( getContext() ).getCurrentUser();

        // Counts with the same filter as getNotSyncPOIs: 0 with no user, defVal on failure.
        if( isNull( currentUser ) ) {
            return 0;
        }

        try {
            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            count = DatabaseUtils.queryNumEntries(db, "POIs",
                    getUserWhereClause() + " AND " + getNotSynWhereClause(),
                    new String[]{currentUser.getUUID().toString()});
        } catch ( Exception e ) {
            Log.e(TAG, "getNotSyncedPOIsCount error occurred, returned def value. " + e.toString() );
        }

        return count;
    }

    private String getActiveWhereClause() {
        return "(active = 1" + " OR " + "active is null " + ")";
    }

    private String getFriendsWhereClause() {
        return "(user_uuid in ( select " +
                "friend_user_uuid from Friends" +
                " where user_uuid = ? AND active=1)" + ")";
    }

    private String getUserNotWhereClause() {
        // In SQL a null user_uuid never satisfies <>, so ownerless POIs are excluded from this
        // branch.
        return "user_uuid<> ? ";
    }

    private String getUserWhereClause() {
        return "(user_uuid is null " +
                " OR user_uuid= ? )";
    }

    private String getUserWhereClauseWithoutUserUUID() {
        return "(user_uuid is null " + ")";
    }


}
