/*
 * Manages the app's single SQLite database through one lazily created helper instance, which hands
 * out a shared writable connection with write-ahead logging. A fresh install gets the whole
 * current table set in one pass. An older database is migrated step by step: onUpgrade runs every
 * numbered step above the stored version, in ascending order, so a database at version 50 receives
 * steps 51 through 60. Step 34 drops and rebuilds all tables, and the later steps then run against
 * those fresh tables. Some steps move data as well as schema: track data is copied into
 * TracksData, access tokens are duplicated, and per-track locations are copied row by row into
 * TrackLocations.
 */
package valnovex.phototracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.tracks.TrackCursorWrapper;
import valnovex.phototracker.database.tracks_data.TracksDataDbHelper;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.DbUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Opens the database file named by DATABASE_NAME; the framework compares the file's stored version
 * with VERSION to decide between onCreate, onUpgrade and onDowngrade.
 */
public class DbSchemaHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "trackerDatabase.db";

    /**
     * Process-wide instance created on the first get call; every later caller receives this same
     * object.
     */
    private static DbSchemaHelper dbSchemaHelper;

    /**
     * Connection shared by all callers of getOperationDatabase; null until first requested and
     * again after closeOperationDatabase.
     */
    private SQLiteDatabase mOperationDatabase;

    private static final String TAG = "DbSchemaHelper";
    /**
     * Must equal the highest step handled in onUpgrade; raising it requires a matching upgrade_N
     * method and its branch there.
     */
    private static final int VERSION = 60;

    Context mContext;

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored once the instance exists.
     */
    public static DbSchemaHelper get(Context context) {
        if(dbSchemaHelper == null)
            dbSchemaHelper = new DbSchemaHelper(context);

        return dbSchemaHelper;
    }
    private DbSchemaHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        mContext = context;
    }

    /**
     * Opens the writable database on first use and turns on write-ahead logging once per open;
     * after closeOperationDatabase the next call reopens it and enables logging again.
     */
    public SQLiteDatabase getOperationDatabase() {
        if(Utils.isNull(mOperationDatabase)) {
            mOperationDatabase = getWritableDatabase();
            mOperationDatabase.enableWriteAheadLogging();
        }

        return mOperationDatabase;
    }

    /**
     * Clears the field even when it was already null, so the next getOperationDatabase call always
     * opens a new connection.
     */
    public void closeOperationDatabase() {
        if(!Utils.isNull(mOperationDatabase))
            mOperationDatabase.close();

        mOperationDatabase = null;
    }

    /**
     * Runs only for a database file with no stored version; it builds the current schema directly,
     * and no upgrade_N step runs.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createSchemaTables(sqLiteDatabase);
    }

    /**
     * A fresh install gets exactly this table set, while an upgraded install gets the sum of the
     * upgrade steps, so a new table or column belongs both here and in a new step. Columns
     * declared without a type take SQLite's untyped affinity.
     */
    private void createSchemaTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DbSchema.TracksTable.SQL_CREATE_CLAUSE);
        sqLiteDatabase.execSQL(DbSchema.UsersTable.SQL_CREATE_CLAUSE);
        // The composite key allows one like per track and user; active defaults to 1 here, whereas
        // Friends below defaults it to 0.
        sqLiteDatabase.execSQL("create table Likes(track_uuid, user_uuid, time_stamp, server_time_stamp, active integer DEFAULT 1, PRIMARY KEY (track_uuid, user_uuid))");
        sqLiteDatabase.execSQL(DbSchema.CommentsTable.SQL_CREATE_CLAUSE);
        sqLiteDatabase.execSQL("create table Friends(user_uuid, friend_user_uuid, time_stamp, active integer DEFAULT 0, server_time_stamp, PRIMARY KEY (user_uuid, friend_user_uuid))");
        sqLiteDatabase.execSQL(DbSchema.NotificationsTable.SQL_CREATE_CLAUSE);
        sqLiteDatabase.execSQL(DbSchema.MessagesTable.SQL_CREATE_CLAUSE);
        sqLiteDatabase.execSQL("create table PhotoLikes(track_uuid, user_uuid, photo_name, time_stamp, server_time_stamp, active integer DEFAULT 1, PRIMARY KEY (track_uuid, user_uuid, photo_name))");
        sqLiteDatabase.execSQL(DbSchema.UserAvatarsTable.SQL_CREATE_CLAUSE);

        sqLiteDatabase.execSQL("create table Blobs(uuid, data BLOB, PRIMARY KEY (uuid))");
        // The key (track_uuid, track_data_index) lets a track hold several data rows, one per
        // index.
        sqLiteDatabase.execSQL("create table TracksData(track_uuid, track_data_index integer DEFAULT 0, track_data, PRIMARY KEY (track_uuid,track_data_index))");
        // No primary key, so a track can have any number of location rows, duplicates included.
        sqLiteDatabase.execSQL("create table TrackLocations(track_uuid, time_stamp, longitude real, latitude real, altitude real DEFAULT 0)");
        sqLiteDatabase.execSQL(DbSchema.UserLocationsTable.SQL_CREATE_CLAUSE);
        sqLiteDatabase.execSQL(DbSchema.POITable.SQL_CREATE_CLAUSE);
    }

    /**
     * The if-exists form lets the drops run on a database that lacks any of these tables without
     * raising an error.
     */
    private void dropSchemaTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("drop table if exists Tracks");
        sqLiteDatabase.execSQL("drop table if exists Users");
        sqLiteDatabase.execSQL("drop table if exists Likes");
        sqLiteDatabase.execSQL("drop table if exists Comments");
        sqLiteDatabase.execSQL("drop table if exists Friends");
        sqLiteDatabase.execSQL("drop table if exists Notifications");
        sqLiteDatabase.execSQL("drop table if exists Messages");
        sqLiteDatabase.execSQL("drop table if exists PhotoLikes");
        sqLiteDatabase.execSQL("drop table if exists UserAvatars");
        sqLiteDatabase.execSQL("drop table if exists Blobs");
        sqLiteDatabase.execSQL("drop table if exists TracksData");
        sqLiteDatabase.execSQL("drop table if exists TrackLocations");
        sqLiteDatabase.execSQL("drop table if exists UserLocations");
        sqLiteDatabase.execSQL("drop table if exists POIs");
    }

    /**
     * Overriding this replaces the framework's default, which throws on a downgrade; here the
     * schema is left untouched and only a log line is written.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Downgrading db...");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading db...");

        if(oldVersion < 34) {
            upgrade_34_schema_from_blank(sqLiteDatabase);
        }

        if(oldVersion < 35) {
            upgrade_35(sqLiteDatabase);
        }

        if(oldVersion < 36) {
            upgrade_36(sqLiteDatabase);
        }

        if(oldVersion < 37) {
            upgrade_37(sqLiteDatabase);
        }

        if(oldVersion < 38) {
            upgrade_38(sqLiteDatabase);
        }

        if(oldVersion < 39) {
            upgrade_39(sqLiteDatabase);
        }

        if(oldVersion < 40) {
            upgrade_40(sqLiteDatabase);
        }

        if(oldVersion < 41) {
            upgrade_41(sqLiteDatabase);
        }

        if(oldVersion < 42) {
            upgrade_42(sqLiteDatabase);
        }

        if(oldVersion < 43) {
            upgrade_43(sqLiteDatabase);
        }

        if(oldVersion < 44) {
            upgrade_44(sqLiteDatabase);
        }

        if(oldVersion < 45) {
            upgrade_45(sqLiteDatabase);
        }

        if(oldVersion < 46) {
            upgrade_46(sqLiteDatabase);
        }

        if(oldVersion < 47) {
            upgrade_47(sqLiteDatabase);
        }

        if(oldVersion < 48) {
            upgrade_48(sqLiteDatabase);
        }

        if(oldVersion < 49) {
            upgrade_49(sqLiteDatabase);
        }

        if(oldVersion < 50) {
            upgrade_50(sqLiteDatabase);
        }

        if(oldVersion < 51) {
            upgrade_51(sqLiteDatabase);
        }

        if(oldVersion < 52) {
            upgrade_52(sqLiteDatabase);
        }

        if(oldVersion < 53) {
            upgrade_53(sqLiteDatabase);
        }

        if(oldVersion < 54) {
            upgrade_54(sqLiteDatabase);
        }

        if(oldVersion < 55) {
            upgrade_55(sqLiteDatabase);
        }

        if(oldVersion < 56) {
            upgrade_56(sqLiteDatabase);
        }

        if(oldVersion < 57) {
            upgrade_57(sqLiteDatabase);
        }

        if(oldVersion < 58) {
            upgrade_58(sqLiteDatabase);
        }

        if(oldVersion < 59) {
            upgrade_59(sqLiteDatabase);
        }

        if(oldVersion < 60) {
            upgrade_60(sqLiteDatabase);
        }
    }
    /**
     * Recreating POIs discards any existing POI rows. The new Notifications column uses the
     * definition DbUtils applies when none is given.
     */
    private void upgrade_60(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("drop table if exists POIs");
        DbUtils.addTable(sqLiteDatabase, "POIs", DbSchema.POITable.SQL_CREATE_CLAUSE);
        DbUtils.addColumn(sqLiteDatabase, "Notifications", "poi_uuid");
    }

    private void upgrade_59(SQLiteDatabase sqLiteDatabase) {
        // The 0 default gives existing tracks a climb total of zero instead of an empty value.
        DbUtils.addColumn(sqLiteDatabase, "Tracks", "total_climb_up", " real DEFAULT 0");
        DbUtils.addColumn(sqLiteDatabase, "Tracks", "total_climb_down", " real DEFAULT 0");
    }

    private void upgrade_58(SQLiteDatabase sqLiteDatabase) {
        DbUtils.addColumn(sqLiteDatabase, "UserLocations",
                "time_stamp");
        // The default is embedded inside single quotes as an SQL text literal, so
        // DbSchema.DEFAULT_TIME_ZONE must not contain a quote itself.
        String sql = "TEXT DEFAULT '" + DbSchema.DEFAULT_TIME_ZONE + "'";
        DbUtils.addColumn(sqLiteDatabase, "UserLocations",
                "time_zone", sql);
    }

    /**
     * Rebuilds UserLocations empty, so stored user locations are discarded; step 58 then adds
     * columns to this fresh table.
     */
    private void upgrade_57(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("drop table if exists UserLocations");
        sqLiteDatabase.execSQL(DbSchema.UserLocationsTable.SQL_CREATE_CLAUSE);
    }

    /**
     * TrackLocations is rebuilt empty and then refilled from track data, which relies on
     * TracksData already having been rebuilt by step 54 earlier in the same onUpgrade pass.
     */
    private void upgrade_56(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("drop table if exists TrackLocations");
        sqLiteDatabase.execSQL("create table TrackLocations(track_uuid, time_stamp, longitude real, latitude real, altitude real DEFAULT 0)");

        migrateTrackLocationsToNewSchema(sqLiteDatabase);
    }

    /**
     * Gathers every track uuid first and closes that cursor before any insert, so the reads and
     * writes don't interleave. Locations are read through the upgrade's own connection because the
     * helper's database is still being opened at this point. Any exception, for example
     * UUID.fromString rejecting a malformed uuid, ends the whole migration: it is logged with its
     * stack trace and the method returns normally, so the upgrade continues with whatever rows
     * were already inserted.
     */
    private void migrateTrackLocationsToNewSchema(SQLiteDatabase sqLiteDatabase) {
       try {
           Cursor cursor = sqLiteDatabase.query("Tracks", new String[] {"uuid"}, null, null, null, null, null);
           TrackCursorWrapper trackCursorWrapper = new TrackCursorWrapper(cursor);
           List<UUID> tracksUUIDs = new ArrayList<>();
           // On an empty Tracks table, moveToFirst leaves the cursor after the last row, so the
           // loop body never runs and the log reports zero tracks.
           trackCursorWrapper.moveToFirst();
           while (!trackCursorWrapper.isAfterLast()) {
               tracksUUIDs.add(UUID.fromString(trackCursorWrapper.getString(0)));
               trackCursorWrapper.moveToNext();
           }
           cursor.close();
           Log.i(TAG,"Total tracks: " + tracksUUIDs.size());
           long tracks_processed = 0;
           for (UUID track_uuid : tracksUUIDs) {
               tracks_processed++;
               // The counter is incremented before this check, so with 25 tracks progress is
               // logged at 10 and 20 only.
               if((tracks_processed % 10) == 0) {
                   Log.i(TAG,"Processing tracks: " + tracks_processed + " of " + tracksUUIDs.size() + "...");
               }
               if(Utils.isNull(track_uuid)) {
                   continue;
               }
               String track_uuid_str = track_uuid.toString();
               if(StringUtils.isNullOrBlank(track_uuid_str)) {
                   continue;
               }
               // Skips tracks whose stored data yields no locations, so they get no rows in
               // TrackLocations.
               List<TrackLocation> trackLocations = TracksDataDbHelper.getTrackLocationsFull(track_uuid, sqLiteDatabase);
               if(trackLocations.isEmpty()) {
                   continue;
               }
               // copy each location of the track into the TrackLocations table
               ContentValues values;
               for (TrackLocation location : trackLocations) {
                   if(Utils.isNull(location)) {
                       continue;
                   }
                   values = new ContentValues();
                   values.put("track_uuid", track_uuid_str);
                   // Stores the long returned by getTime(), or SQL NULL when the location has no
                   // time stamp.
                   values.put("time_stamp", Utils.isNull(location.getTimeStamp()) ? null : location.getTimeStamp().getTime());
                   values.put("longitude", location.getLongitude());
                   values.put("latitude", location.getLatitude());
                   values.put("altitude", location.getAltitude());
                   // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing,
                   // so a rejected row is skipped and the loop goes on.
                   sqLiteDatabase.insert("TrackLocations", null, values);
               }
           }

           Log.i(TAG,"All tracks have been processed successfully.");
       } catch (Exception ex) {
           Log.e(TAG,"migrateTrackLocationsToNewSchema: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
       }
    }

    private void upgrade_55(SQLiteDatabase sqLiteDatabase) {
        // Existing tracks get 0 as their maximum climb.
        DbUtils.addColumn(sqLiteDatabase, "Tracks", "max_climb", " real DEFAULT 0");
    }

    private void upgrade_54(SQLiteDatabase sqLiteDatabase) {
        // Drops and recreates TracksData, then refills it with one row per track at index 0.
        // Example: a Tracks row with uuid A and data D becomes the row (A, 0, D). The copy has no
        // WHERE clause, so tracks whose track_data is empty are copied as well.
        sqLiteDatabase.execSQL("drop table if exists TracksData");
        DbUtils.addTable(sqLiteDatabase, "TracksData", "create table TracksData(track_uuid, track_data_index integer DEFAULT 0, track_data, PRIMARY KEY (track_uuid,track_data_index))");
        // copy the track data from Tracks into the new table
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" INSERT INTO ");
        stringBuilder.append(" TracksData");
        stringBuilder.append("(");
        stringBuilder.append("track_uuid");
        stringBuilder.append(", ");
        stringBuilder.append("track_data_index");
        stringBuilder.append(", ");
        stringBuilder.append("track_data");
        stringBuilder.append(")");
        stringBuilder.append(" SELECT ");
        stringBuilder.append("uuid");
        stringBuilder.append(", ");
        stringBuilder.append("0");
        stringBuilder.append(", ");
        stringBuilder.append("track_data");
        stringBuilder.append(" FROM ");
        stringBuilder.append("Tracks");
        sqLiteDatabase.execSQL(stringBuilder.toString());
    }

    /**
     * Comment coordinates default to 0, and existing comments get DbSchema.SYNC as their sync
     * value.
     */
    private void upgrade_53(SQLiteDatabase sqLiteDatabase) {
        DbUtils.addColumn(sqLiteDatabase,"Tracks", "comment_translated");
        DbUtils.addColumn(sqLiteDatabase,"Comments", "comment_translated");
        DbUtils.addColumn(sqLiteDatabase,"Messages", "message_translated");
        DbUtils.addColumn(sqLiteDatabase,"Comments", "latitude", " real DEFAULT 0");
        DbUtils.addColumn(sqLiteDatabase,"Comments", "longitude", " real DEFAULT 0");
        DbUtils.addColumn(sqLiteDatabase,"Comments", "sync", " integer DEFAULT " + DbSchema.SYNC);
    }

    private void upgrade_52(SQLiteDatabase sqLiteDatabase) {
        // Existing messages get 1 in the new active column.
        DbUtils.addColumn(sqLiteDatabase,"Messages", "active", "integer DEFAULT 1");
    }

    /**
     * The two-argument addColumn form is used, so these columns take DbUtils' default definition
     * rather than the DEFAULT 1 written for Likes and PhotoLikes in createSchemaTables.
     */
    private void upgrade_51(SQLiteDatabase sqLiteDatabase) {
        DbUtils.addColumn(sqLiteDatabase,"Users", "server_time_stamp");
        DbUtils.addColumn(sqLiteDatabase,"Friends", "server_time_stamp");
        DbUtils.addColumn(sqLiteDatabase,"Likes", "server_time_stamp");
        DbUtils.addColumn(sqLiteDatabase,"Likes", "active");
        DbUtils.addColumn(sqLiteDatabase,"PhotoLikes", "server_time_stamp");
        DbUtils.addColumn(sqLiteDatabase,"PhotoLikes", "active");
        DbUtils.addColumn(sqLiteDatabase,"Comments", "server_time_stamp");
        DbUtils.addColumn(sqLiteDatabase,"Comments", "active");
        DbUtils.addColumn(sqLiteDatabase,"Messages", "real_server_time_stamp");
    }

    /**
     * Adds the pro token columns, then copies each user's current token into them. Neither update
     * has a WHERE clause, so every row is updated; a user with a null token gets a null pro token.
     */
    private void upgrade_50(SQLiteDatabase sqLiteDatabase) {
        DbUtils.addColumn(sqLiteDatabase,"Users", "vk_access_token_pro");
        DbUtils.addColumn(sqLiteDatabase,"Users", "google_photos_access_token_pro");
        StringBuilder sb = new StringBuilder();
        sb.append("update ")
                .append("Users")
                .append(" set ")
                .append("vk_access_token_pro")
                .append("=")
                .append("vk_access_token");
        sqLiteDatabase.execSQL(sb.toString());

        sb = new StringBuilder();
        sb.append("update ")
                .append("Users")
                .append(" set ")
                .append("google_photos_access_token_pro")
                .append("=")
                .append("google_photos_access_token");
        sqLiteDatabase.execSQL(sb.toString());
    }

    private void upgrade_49(SQLiteDatabase sqLiteDatabase) {
        // Adds the token column only; step 50 later copies its value into a separate column.
        DbUtils.addColumn(sqLiteDatabase,"Users", "google_photos_access_token");
    }

    private void upgrade_48(SQLiteDatabase sqLiteDatabase) {
        DbUtils.addColumn(sqLiteDatabase,"Users", "vk_access_token");
    }

    private void upgrade_47(SQLiteDatabase sqLiteDatabase) {
        DbUtils.addColumn(sqLiteDatabase,"Users", "mailru_access_token");
        DbUtils.addColumn(sqLiteDatabase,"Users", "mailru_uid");
    }

    private void upgrade_46(SQLiteDatabase sqLiteDatabase) {
        // Existing users start with the numeric value of PhotoCloudTypes.NONE.
        DbUtils.addColumn(sqLiteDatabase,"Users", "photo_cloud_type", " integer DEFAULT " + User.PhotoCloudTypes.NONE.getValue());
    }

    private void upgrade_45(SQLiteDatabase sqLiteDatabase) {
        // Column added with DbUtils' default definition and no explicit default value.
        DbUtils.addColumn(sqLiteDatabase,"Users", "hide_tracks_data");
    }

    private void upgrade_44(SQLiteDatabase sqLiteDatabase) {
        // Existing messages get 0 in the new service_desk column.
        DbUtils.addColumn(sqLiteDatabase,"Messages", "service_desk", "integer DEFAULT 0");
    }

    private void upgrade_43(SQLiteDatabase sqLiteDatabase) {
        // Existing tracks get 0 in the new online column.
        DbUtils.addColumn(sqLiteDatabase,"Tracks", "online", "INTEGER DEFAULT 0");
    }

    private void upgrade_42(SQLiteDatabase sqLiteDatabase) {
        // Existing users get no creation time stamp from this step.
        DbUtils.addColumn(sqLiteDatabase,"Users", "create_time_stamp");
    }

    private void upgrade_41(SQLiteDatabase sqLiteDatabase) {
        // Adds both columns in one step with DbUtils' default definition.
        DbUtils.addColumn(sqLiteDatabase,"Users", "google_id");
        DbUtils.addColumn(sqLiteDatabase,"Users", "google_email");
    }

    private void upgrade_40(SQLiteDatabase sqLiteDatabase) {
        // As in step 58, the default locale sits inside single quotes, so it must not contain a
        // quote itself.
        String sql = "TEXT DEFAULT '" + DbSchema.DEFAULT_LOCALE + "'";
        DbUtils.addColumn(sqLiteDatabase,"Users", "locale", sql);
    }

    private void upgrade_39(SQLiteDatabase sqLiteDatabase) {
        // Column added with DbUtils' default definition and no explicit default value.
        DbUtils.addColumn(sqLiteDatabase,"Users", "add_info");
    }

    private void upgrade_38(SQLiteDatabase sqLiteDatabase) {
        // Existing users get 0 in the new show_adds column.
        DbUtils.addColumn(sqLiteDatabase,"Users", "show_adds", "integer DEFAULT 0");
    }

    /**
     * Both tables are dropped before either is recreated, so any cached avatars and blobs are
     * discarded and the tables come back empty.
     */
    private void upgrade_37(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("drop table if exists UserAvatars");
        sqLiteDatabase.execSQL("drop table if exists Blobs");
        DbUtils.addTable(sqLiteDatabase,"UserAvatars", DbSchema.UserAvatarsTable.SQL_CREATE_CLAUSE);
        DbUtils.addTable(sqLiteDatabase,"Blobs", "create table Blobs(uuid, data BLOB, PRIMARY KEY (uuid))");
    }

    private void upgrade_36(SQLiteDatabase sqLiteDatabase) {
        // Column added with DbUtils' default definition and no explicit default value.
        DbUtils.addColumn(sqLiteDatabase,"Notifications", "tag");
    }

    private void upgrade_35(SQLiteDatabase sqLiteDatabase) {
        // Creates the photo-level like table and links comments to a photo by name.
        DbUtils.addTable(sqLiteDatabase,"PhotoLikes", "create table PhotoLikes(track_uuid, user_uuid, photo_name, time_stamp, server_time_stamp, active integer DEFAULT 1, PRIMARY KEY (track_uuid, user_uuid, photo_name))");
        DbUtils.addColumn(sqLiteDatabase,"Comments", "photo_name");
    }

    /**
     * Drops and recreates every table with the current schema, deleting all stored rows; later
     * steps then run on the rebuilt tables.
     */
    private void upgrade_34_schema_from_blank(SQLiteDatabase sqLiteDatabase) {
        dropSchemaTables(sqLiteDatabase);
        createSchemaTables(sqLiteDatabase);
    }

}
