/*
 * Stores and reads recorded tracks in the SQLite table Tracks, turning each Track into columns
 * (dates as epoch milliseconds, photo lists and translations as Gson JSON) and rebuilding tracks
 * through TrackCursorWrapper. Writes go through insertDb or updateDb, which set the sync flag and
 * time stamp and then save the Tracks row and the track's location rows in one transaction; likes,
 * comments and photo likes go through their own helpers. Reads build WHERE fragments for owner,
 * active flag, online state, access type, date period and map bounds, and most list reads attach
 * likes and comments after the cursor is closed. It also works out the week, month, quarter,
 * half-year and year periods that contain track start dates, so tracks can be paged by period.
 */
package valnovex.phototracker.database.tracks;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Single instance obtained through get. It keeps only the application context and reaches the
 * database through DbSchemaHelper on each call, so it holds no open database handle of its own.
 */
public class TrackDbHelper {

    private static final String TAG = "TrackDbHelper";

    /*
     *  Classes
     */

    public enum LoadTypes {
        /**
         * LIGHT reads the explicit column list from getLightColumnsList. In readTrackObjectById,
         * FULL also attaches the track's location data from TrackLocationsDbHelper. In the query
         * helpers, any value other than LIGHT selects every column.
         */
        LIGHT,
        FULL
    }

    /*
     *  Params, getters, setters
     */

    public Context getContext() {
        return mContext;
    }

    /**
     * Application context, taken in the constructor so the long-lived singleton does not keep a
     * shorter-lived context such as an activity alive.
     */
    private Context mContext;


    /*
     *  Init
     */

    private static TrackDbHelper trackDbHelper = null;

    /**
     * Creates the single instance on the first call. The context passed on later calls is ignored.
     */
    public static TrackDbHelper get(Context context) {
        if (trackDbHelper==null)
            trackDbHelper = new TrackDbHelper(context);
        return trackDbHelper;
    }

    private TrackDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /*
     *  Private methods
     */

    private static ContentValues getContentValues(Track track) {
        // Returns null for a null track. insertDb, updateDb and delete all return earlier on a
        // null track, so the values are only built for real tracks.
        if (Utils.isNull(track)) {
            return null;
        }

        ContentValues values = new ContentValues();
        // The uuid, start time, track type and access type are dereferenced without checks, so
        // they must be set. A null user UUID, end time or time stamp is stored as SQL NULL.
        values.put("uuid", track.getUUID().toString());
        values.put("user_uuid", (Utils.isNull(track.getUserUUID())? null: track.getUserUUID().toString()));
        // Dates are stored as epoch milliseconds, which is why the date filters compare start_time
        // with Date.getTime values.
        values.put("start_time", track.getStartTime().getTime());
        if (!Utils.isNull(track.getEndTime())) {
            values.put("end_time", track.getEndTime().getTime());
        } else {
            values.put("end_time", (Long)null);
        }
        values.put("distance", track.getDistance());
        values.put("comment", track.getComment());

        // Serialised as JSON through the shared Gson instance, with Translation as the declared
        // type.
        values.put("comment_translated", AppGson.get().getGson().toJson(track.getCommentTranslated(), Translation.class));

        // Copying into an ArrayList and passing a TypeToken for ArrayList<TrackPhoto> gives Gson
        // the element type. Erasure removes that type from a plain generic collection.
        java.util.List<TrackPhoto> arrayList = new java.util.ArrayList<>(track.getPhotoFiles());
        Type photoFilesListType = new TypeToken<java.util.ArrayList<TrackPhoto>>(){}.getType();
        values.put("photo_files", AppGson.get().getGson().toJson(arrayList, photoFilesListType));
        if ( ! Utils.isNull(track.getTimeStamp()) )
            values.put("time_stamp", track.getTimeStamp().getTime());
        else
            values.put("time_stamp", (Long)null);
        values.put("sync", track.getSync());
        values.put("active", track.getActive());
        values.put("server_time_stamp", track.getServerTimeStamp());
        values.put("track_type", track.getTrackType().getValue());
        values.put("access_type", track.getAccessType().getValue());
        values.put("time_zone", track.getTimeZone());
        values.put("total_climb", track.getTotalClimb());
        values.put("total_climb_up", track.getTotalClimbUp());
        values.put("total_climb_down", track.getTotalClimbDown());
        values.put("southwest_latitude", track.getSouthwest_latitude());
        values.put("southwest_longitude", track.getSouthwest_longitude());
        values.put("northeast_latitude", track.getNortheast_latitude());
        values.put("northeast_longitude", track.getNortheast_longitude());
        values.put("online", track.getOnline());
        values.put("max_climb", track.getMaxClimb());

        return values;
    }

    /*
     *  Db operations
     */

    public void insert(Track track) {
        // insert marks the track NOT_SYNC before saving, so getNotSyncedTracksCount counts it and
        // getNotSyncTracks returns it. insertSynced marks SYNC instead, which keeps the row out of
        // both.
        if (Utils.isNull(track)) {
            return;
        }
        track.setSync(DbSchema.NOT_SYNC);
        insertDb(track);
    }

    public void insertSynced(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        // SYNC keeps the row out of the not-synced queries, which accept only a NULL sync or
        // NOT_SYNC.
        track.setSync(DbSchema.SYNC);
        insertDb(track);
    }

    public void update(Track track) {
        update(track, true);
    }

    /**
     * Marks the track NOT_SYNC, refreshes its time stamp and writes it. updateTrackDataAlso is
     * forwarded to TrackLocationsDbHelper. Returns false only for a null track; a database failure
     * is rethrown, not returned as false.
     */
    public boolean update(Track track, boolean updateTrackDataAlso)
    {
        if (Utils.isNull(track)) {
            return false;
        }
        track.setSync(DbSchema.NOT_SYNC);
        return updateDb(track, true, updateTrackDataAlso);
    }

    /**
     * Saves the track row and locations first. It then replaces the stored likes, comments and
     * photo likes with the lists carried on the track object.
     */
    public void updateLiveTrack(Track track)
    {
        update(track);
        updateTrackAdditionalInfo(track);
    }

    /**
     * Replaces rather than merges. Every stored like, comment and photo like of the track is
     * deleted one by one, and then each item on the track is inserted. If the track carries a null
     * list, nothing of that kind is inserted, so the stored items of that kind are simply cleared.
     * These writes run outside a transaction.
     */
    public void updateTrackAdditionalInfo(Track track) {
        /* LIKES */
        java.util.List<TrackLike> existsLikes = LikeDbHelper.get(mContext).getLikes(track.getUUID());
        java.util.List<TrackLike> newLikes = track.getTrackLikes();
        if (!Utils.isNull(existsLikes)) {
            for (TrackLike l : existsLikes) {
                LikeDbHelper.get(mContext).delete(l);
            }
        }
        if (!Utils.isNull(newLikes)) {
            for (TrackLike l : newLikes) {
                LikeDbHelper.get(mContext).insert(l);
            }
        }
        /* COMMENTS */
        java.util.List<TrackComment> existsComments = CommentDbHelper.get(mContext).getComments(track.getUUID());
        java.util.List<TrackComment> newComments = track.getTrackComments();
        if (!Utils.isNull(existsComments)) {
            for (TrackComment c : existsComments) {
                CommentDbHelper.get(mContext).delete(c);
            }
        }
        if (!Utils.isNull(newComments)) {
            for (TrackComment c : newComments) {
                CommentDbHelper.get(mContext).insert(c);
            }
        }
        /* PHOTO LIKES */
        java.util.List<TrackPhotoLike> existsPhotoLikes = PhotoLikeDbHelper.get(mContext).getPhotoLikes(track.getUUID());
        java.util.List<TrackPhotoLike> newPhotoLikes = track.getTrackPhotoLikes();
        if (!Utils.isNull(existsPhotoLikes)) {
            for (TrackPhotoLike l : existsPhotoLikes) {
                PhotoLikeDbHelper.get(mContext).delete(l);
            }
        }
        if (!Utils.isNull(newPhotoLikes)) {
            for (TrackPhotoLike l : newPhotoLikes) {
                PhotoLikeDbHelper.get(mContext).insert(l);
            }
        }
    }

    /**
     * Marks SYNC and refreshes time_stamp. updateSyncedSilent differs only in keeping the time
     * stamp the track object already carries.
     */
    public void updateSynced(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setSync(DbSchema.SYNC);
        updateDb(track, true);
    }

    /**
     * Passes updateTimeStamp false, so the stored time_stamp is whatever the track object holds.
     */
    public void updateSyncedSilent(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setSync(DbSchema.SYNC);
        updateDb(track, false);
    }

    /**
     * Sets time_stamp to now, then inserts the Tracks row and all location rows in one
     * transaction. endTransaction in finally commits only if setTransactionSuccessful was reached,
     * so a failure in either insert rolls both back. The exception is logged and rethrown to the
     * caller.
     */
    private void insertDb(Track track) {
        if (Utils.isNull(track)) {
            return;
        }

        try {
            // The time stamp is set before the ContentValues are built, so the stored row and the
            // caller's object carry the same value.
            track.setTimeStamp(Calendar.getInstance().getTime());
            ContentValues values = getContentValues(track);
            DbSchemaHelper.get(getContext()).getOperationDatabase().beginTransaction();
            DbSchemaHelper.get(getContext()).getOperationDatabase().insert("Tracks", null, values);
            // The second argument is always true here, whereas updateDb lets its caller choose it.
            TrackLocationsDbHelper.get(getContext()).insertOrUpdateAllTrackLocations(track, true);
            DbSchemaHelper.get(getContext()).getOperationDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "insertDb: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            throw e;
        } finally {
            DbSchemaHelper.get(mContext).getOperationDatabase().endTransaction();
        }
    }

    private void updateDb(Track track, boolean updateTimeStamp) {
        updateDb(track, updateTimeStamp, true);
    }

    /**
     * Uses the same transaction pattern as insertDb, updating the row by uuid. An update that
     * matches no row is not detected, so true means only that no exception occurred.
     */
    private boolean updateDb(Track track, boolean updateTimeStamp, boolean updateTrackDataAlso) {
        if (Utils.isNull(track)) {
            return false;
        }
        try {
            if (updateTimeStamp)
                track.setTimeStamp(Calendar.getInstance().getTime());

            String uuidString = track.getUUID().toString();
            ContentValues values = getContentValues(track);

            DbSchemaHelper.get(getContext()).getOperationDatabase().beginTransaction();
            DbSchemaHelper.get(getContext()).getOperationDatabase().update("Tracks", values,
                    "uuid =?",
                    new String[]{uuidString});
            // updateTrackDataAlso is forwarded unchanged to the location helper inside the same
            // transaction as the row update.
            TrackLocationsDbHelper.get(getContext()).insertOrUpdateAllTrackLocations(track, updateTrackDataAlso);
            DbSchemaHelper.get(getContext()).getOperationDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "updateDb: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            throw e;
        } finally {
            DbSchemaHelper.get(mContext).getOperationDatabase().endTransaction();
        }
        return true;
    }

    /**
     * Soft delete. The row stays, with active 0 and sync NOT_SYNC, so the active filters hide it
     * while the not-synced queries still pick it up. Only the Tracks row is written; location
     * rows, likes and comments are left in place.
     */
    public void delete(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setActive(0);
        track.setSync(DbSchema.NOT_SYNC);
        track.setTimeStamp(Calendar.getInstance().getTime());
        String uuidString = track.getUUID().toString();
        ContentValues values = getContentValues(track);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Tracks", values,
                "uuid =?",
                new String[]{uuidString});
    }

    /**
     * Hard delete. Removes the Tracks row and then the track's location rows, as two separate
     * statements with no transaction around them.
     */
    public void deleteReal(Track track) {
        if (Utils.isNull(track)) {
            return;
        }

        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Tracks",
                "uuid=?",
                new String[]{track.getUUID().toString()});
        TrackLocationsDbHelper.get(mContext).deleteAllTrackLocations(track);
    }

    /**
     * LIGHT selects the explicit column list. Any other load type passes null, which selects every
     * column of Tracks.
     */
    private TrackCursorWrapper query(String whereClause, String[] whereArgs, LoadTypes loadType) {
        String[] mColumnList = null;
        if (loadType == LoadTypes.LIGHT) {
            mColumnList = getLightColumnsList();
        }
        return query(mColumnList, whereClause, whereArgs);
    }


    private TrackCursorWrapper query(String[] columnList, String whereClause, String[] whereArgs) {
        // Every query through this helper is ordered by start_time descending, so the first row is
        // the track that started most recently. getNotEndedTrack, getLastNotVeryOldTrack and the
        // online/offline list halves depend on this.
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().query(
                "Tracks",
                columnList, // Columns - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                "start_time desc"
        );
        return new TrackCursorWrapper(cursor);
    }

    /**
     * Raw SQL gets no ordering from this helper; any order must be written into the SQL itself.
     */
    private TrackCursorWrapper rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(sql, selectionArgs);
        return new TrackCursorWrapper(cursor);
    }

    /**
     * Returns a SQL fragment on start_time in epoch milliseconds. A page item supplies its own
     * from and to dates. Without a page item, the period type sets only a lower bound counted back
     * from now; for example, WEEK gives start_time >= now minus 7 days with no upper bound. Period
     * types other than the five listed keep the always-true 0=0, so no date filter applies.
     */
    private String getDateWhereClause(Settings.TrackPeriodTypes trackPeriodType, PageItemContent pageItemContent) {
        String result = "0=0";
        Date dateFrom = null;
        Date dateTo = null;
        Calendar cal = Calendar.getInstance();
        if (!Utils.isNull(pageItemContent)) {
            dateFrom = pageItemContent.getDateFrom();
            dateTo = pageItemContent.getDateTo();
        } else {
            switch (trackPeriodType) {
                case WEEK:
                    cal.add(Calendar.DATE, -7); // 7 day ago
                    dateFrom = cal.getTime();
                    break;
                case MONTH:
                    cal.add(Calendar.DATE, -30); // 30 day ago
                    dateFrom = cal.getTime();
                    break;
                case QUARTER:
                    cal.add(Calendar.DATE, -90); // 90 day ago
                    dateFrom = cal.getTime();
                    break;
                case HALF_YEAR:
                    cal.add(Calendar.DATE, -182); // 182 day ago
                    dateFrom = cal.getTime();
                    break;
                case YEAR:
                    cal.add(Calendar.DATE, -365); // 365 day ago
                    dateFrom = cal.getTime();
                    break;
            }
        }
        switch (trackPeriodType) {
            case WEEK:
            case MONTH:
            case QUARTER:
            case HALF_YEAR:
            case YEAR:
            {
                // The upper bound is added only when a to date exists, so a page item with a null
                // dateTo yields just start_time >= from. Example: from 1000 and to 2000 give
                // (start_time >= 1000 AND start_time <= 2000).
                result = "(start_time >= " + dateFrom.getTime() +
                        (!Utils.isNull(dateTo)? (" AND start_time <= " + dateTo.getTime()) : "") +
                        ")";
            }
        }
        return result;
    }

    /**
     * A row counts as active when active is 1 or NULL, so rows written without the flag count as
     * active. Only the PUBLIC access type passes.
     */
    private String getActiveAndPublicWhereClause() {
        return "((active = 1 OR active is null )" +
                " AND access_type=" + AccessTypes.PUBLIC_TYPE.getValue() + ")";
    }

    /**
     * A NULL sync counts as not synced, so it matches rows that never had the flag set.
     */
    private String getNotSynWhereClause() {
        return "(sync is null  OR sync" +
                "= " + DbSchema.NOT_SYNC + ")";
    }

    /*
     *  GET Tracks
     */

    public List<Track> getTracks(Settings.TrackPeriodTypes trackPeriodType, PageItemContent pageItemContent)
    {
        List<Track> result;
        String whereClause;
        // With no current user, only tracks with no owner are listed. With a current user, the
        // list holds that user's own tracks plus unowned ones.
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(userObj)) {
            whereClause = getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause() + " AND " +
                    getOnlineWhereClause() + " AND " +
                    getDateWhereClause(trackPeriodType, pageItemContent);
            // Online and offline tracks are queried separately and then concatenated. Online
            // tracks therefore come first, and each half is ordered by start time descending.
            // Light columns are read, and likes and comments are attached.
            List<Track> resultTracksOnline = getTracksWithWhereClause(getLightColumnsList(), whereClause, null, true);
            whereClause = getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause() + " AND " +
                    getOfflineWhereClause() + " AND " +
                    getDateWhereClause(trackPeriodType, pageItemContent);
            List<Track> resultTracksOffline = getTracksWithWhereClause(getLightColumnsList(), whereClause, null, true);

            result = ListUtils.concat(resultTracksOnline, resultTracksOffline);
        } else {
            whereClause = getUserWhereClause() + " AND " +
                    getActiveWhereClause() + " AND " +
                    getOnlineWhereClause() + " AND " +
                    getDateWhereClause(trackPeriodType, pageItemContent);
            // The single argument fills the one ? in getUserWhereClause.
            List<Track> resultTracksOnline = getTracksWithWhereClause(getLightColumnsList(), whereClause, new String[] {
                    (!Utils.isNull(userObj.getUUID())? userObj.getUUID().toString() : null)
            }, true);
            whereClause = getUserWhereClause() + " AND " +
                    getActiveWhereClause() + " AND " +
                    getOfflineWhereClause() + " AND " +
                    getDateWhereClause(trackPeriodType, pageItemContent);
            List<Track> resultTracksOffline = getTracksWithWhereClause(getLightColumnsList(), whereClause, new String[] {
                    (!Utils.isNull(userObj.getUUID())? userObj.getUUID().toString() : null)
            }, true);
            result = ListUtils.concat( resultTracksOnline, resultTracksOffline);
        }
        return result;
    }

    private String getActiveWhereClause() {
        return "(active = 1 OR active is null )";
    }

    /**
     * A NULL online counts as offline, and a row with online 1 goes to the online half.
     */
    private String getOfflineWhereClause() {
        return "(online = 0 OR online is null )";
    }

    private String getOnlineWhereClause() {
        return "(online = 1)";
    }

    /**
     * Matches the given user's own tracks and the tracks of users listed as that user's active
     * friends in Friends. Both placeholders take the same user UUID.
     */
    private String getUserAndFriendsWhereClause() {
        return "(user_uuid= ? OR user_uuid in ( select friend_user_uuid from Friends where user_uuid = ? AND active=1))";
    }

    /**
     * Includes rows with a NULL user_uuid alongside the given user's rows, so tracks stored
     * without an owner are shown to any current user.
     */
    private String getUserWhereClause() {
        return "(user_uuid is null  OR user_uuid= ? )";
    }

    private String getUserWhereClauseWithoutUserUUID() {
        return "(user_uuid is null )";
    }

    /**
     * Counts active tracks of the current user plus unowned ones, or only unowned ones when nobody
     * is signed in, optionally narrowed to one track type. The argument list grows with the
     * clause, so each ? has a value. Any exception yields defValue, including a current user
     * without a UUID.
     */
    public long getTracksCount(Track.TrackTypes trackType, long defValue) {
        long result;
        String whereClause = "";
        List<String> whereClauseArgs = new ArrayList<String>();
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        try {
            if (!Utils.isNull(userObj)) {
                whereClause = getActiveWhereClause() + " AND " + getUserWhereClause();
                whereClauseArgs.add(userObj.getUUID().toString());
            } else {
                whereClause = getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause();
            }
            if (!Utils.isNull(trackType)) {
                whereClause +=  " AND track_type=?";
                whereClauseArgs.add(trackType.getValue().toString());
            }
            result = DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks",
                    whereClause, whereClauseArgs.toArray(new String[]{}));
        } catch (Exception e) {
            Log.e(TAG, "getTracksCount error occurred, returned def value. " + e.toString());
            result = defValue;
        }
        return result;
    }

    /**
     * Returns null when nobody is signed in. With userUUID, lists that user's active public
     * tracks. Without it, lists the active public tracks of the signed-in user and their friends.
     * In both cases online tracks come before offline ones, and both halves are filtered by the
     * period.
     */
    public List<Track> getFeedTracks(UUID userUUID, Settings.TrackPeriodTypes trackPeriodType, PageItemContent pageItemContent)
    {
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(userObj)) {
            return null;
        }

        if (!Utils.isNull(userUUID)) {
            String whereClause = getActiveAndPublicWhereClause() + " AND " +
                        "user_uuid= ? " +
                        " AND " + getOnlineWhereClause() + " AND " +
                        getDateWhereClause(trackPeriodType, pageItemContent);
            String whereClause2 = getActiveAndPublicWhereClause() + " AND " +
                    "user_uuid= ? " +
                    " AND " + getOfflineWhereClause() + " AND " +
                    getDateWhereClause(trackPeriodType, pageItemContent);
            List<Track> resultTracksOnline = getTracksWithWhereClause(getLightColumnsList(), whereClause, new String[] {
                    userUUID.toString()
            }, true);
            List<Track> resultTracksOffline = getTracksWithWhereClause(getLightColumnsList(), whereClause2, new String[] {
                    userUUID.toString()
            }, true);

            return ListUtils.concat(resultTracksOnline, resultTracksOffline);
        } else {
            String whereClause = (getActiveAndPublicWhereClause()) + " AND " +
                    getUserAndFriendsWhereClause() +
                    " AND " + getOnlineWhereClause() + " AND " +
                    getDateWhereClause(trackPeriodType, pageItemContent);
            String whereClause2 = (getActiveAndPublicWhereClause()) + " AND " +
                    getUserAndFriendsWhereClause() +
                    " AND " + getOfflineWhereClause() + " AND " +
                    getDateWhereClause(trackPeriodType, pageItemContent);
            // Both ? in getUserAndFriendsWhereClause take the signed-in user's UUID.
            List<Track> resultTracksOnline = getTracksWithWhereClause(getLightColumnsList(), whereClause, new String[] {
                    userObj.getUUID().toString(),
                    userObj.getUUID().toString()
            }, true);
            List<Track> resultTracksOffline = getTracksWithWhereClause(getLightColumnsList(), whereClause2, new String[] {
                    userObj.getUUID().toString(),
                    userObj.getUUID().toString()
            }, true);

            return ListUtils.concat(resultTracksOnline, resultTracksOffline);
        }
    }

    /**
     * Counts the active public tracks of the user and friends, without the period and online
     * filters used by getFeedTracks. Returns 0, not defValue, when nobody is signed in; defValue
     * is returned only on a query error.
     */
    public long getFeedCount(long defValue) {
        long result = 0;
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(userObj)) {
            return 0;
        }

        try {
            result = DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks",
                    (getActiveAndPublicWhereClause()) +
                            " AND (" +
                            "user_uuid= ? OR " +
                            "user_uuid in ( select friend_user_uuid from Friends where user_uuid = ? AND active=1))",
                    new String[]{userObj.getUUID().toString(), userObj.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getFeedCount error occurred, returned def value. " + e.toString());
            result = defValue;
        }
        return result;
    }

    /**
     * The names are qualified with the table so the columns stay unambiguous in the Friends join
     * of getUserAndFriendsTracks. The list omits track_data, which readTrackDataStringById reads
     * on its own.
     */
    private String[] getLightColumnsList() {
        return new String[] {
                "Tracks.uuid",
                "Tracks.user_uuid",
                "Tracks.start_time",
                "Tracks.end_time",
                "Tracks.comment",
                "Tracks.comment_translated",
                "Tracks.distance",
                "Tracks.photo_files",
                "Tracks.time_stamp",
                "Tracks.sync",
                "Tracks.active",
                "Tracks.server_time_stamp",
                "Tracks.track_type",
                "Tracks.access_type",
                "Tracks.time_zone",
                "Tracks.total_climb",
                "Tracks.total_climb_up",
                "Tracks.total_climb_down",
                "Tracks.southwest_latitude",
                "Tracks.southwest_longitude",
                "Tracks.northeast_latitude",
                "Tracks.northeast_longitude",
                "Tracks.online",
                "Tracks.max_climb"
        };
    }

    /**
     * Returns every row, active or not and of any owner, with light columns and with likes and
     * comments attached.
     */
    public List<Track> getAllTracks() {
        return getTracksWithWhereClause(null, null, LoadTypes.LIGHT, true);
    }

    /**
     * Returns the given user's own tracks and friends' tracks, combined with union all and not
     * filtered by active or date. Three arguments: one for the own-track clause, one for
     * Friends.user_uuid, and one for the check that drops a friend row pointing back at the user.
     * The SQL has no ORDER BY.
     */
    public List<Track> getUserAndFriendsTracks(User user) {
        if (Utils.isNull(user)) {
            return null;
        }
        String sql = "select " + StringUtils.array2String(getLightColumnsList()) + " from Tracks where " + getUserWhereClauseWithoutNull() +
                " union all select " + StringUtils.array2String(getLightColumnsList()) +
                " from Tracks inner join Friends on Tracks.user_uuid=Friends.friend_user_uuid where Friends.user_uuid= ? AND Friends.friend_user_uuid<> ? ";
        return getTracksWithSQL(sql, new String[] { user.getUUID().toString(), user.getUUID().toString(), user.getUUID().toString() } );
    }

    /**
     * Returns tracks whose stored bounding box intersects the visible map bounds. These are the
     * current user's and unowned active tracks within the period, plus, unless the setting limits
     * the map to own tracks, other users' active public tracks in the period. Returns null without
     * a context; without a user, the UUID argument is the empty string.
     */
    public List<Track> getTracksByBounds(Settings.TrackPeriodTypes trackPeriodType,
                                         PageItemContent pageItemContent, LatLngBounds latLngBounds) {
        if (Utils.isNull(mContext)) {
            return null;
        }
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        String userUUID = "";
        if ( !Utils.isNull(userObj) && ! Utils.isNull(userObj.getUUID())) {
            userUUID = userObj.getUUID().toString();
        }
        // The argument order must follow the placeholders: the user UUID for getUserWhereClause, a
        // second copy for getUserNotWhereClause only when other users' tracks are included, then
        // four longitudes and four latitudes.
        List<String> queryParams = new ArrayList<>();
        queryParams.add(userUUID);
        if (!Settings.get(mContext).isOtherTracksMapOnlyMyTracks()) {
            queryParams.add(userUUID);
        }
        // The two abs comparisons compare doubled centres with full widths. Example on longitude:
        // a track from 10 to 12 and a view from 11 to 15 give |22 - 26| = 4 <= 2 + 4 = 6, so they
        // intersect. A view from 13 to 15 gives |22 - 28| = 6 > 2 + 2 = 4, so they do not.
        queryParams.add(String.valueOf(latLngBounds.northeast.longitude));
        queryParams.add(String.valueOf(latLngBounds.southwest.longitude));
        queryParams.add(String.valueOf(latLngBounds.northeast.longitude));
        queryParams.add(String.valueOf(latLngBounds.southwest.longitude));
        queryParams.add(String.valueOf(latLngBounds.northeast.latitude));
        queryParams.add(String.valueOf(latLngBounds.southwest.latitude));
        queryParams.add(String.valueOf(latLngBounds.northeast.latitude));
        queryParams.add(String.valueOf(latLngBounds.southwest.latitude));
        // bounding boxes intersect when the distance between centers is within the sum of half-sizes
        String whereClause = "(" + getUserWhereClause() + " AND " + getActiveWhereClause() + " AND "
                + getDateWhereClause(trackPeriodType, pageItemContent)
                + ((!Settings.get(mContext).isOtherTracksMapOnlyMyTracks())? (" OR " + getUserNotWhereClause() + " AND "
                    + getActiveAndPublicWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent))
                : "")
                + ")"
                + " AND (abs(northeast_longitude+southwest_longitude - ? - ? ) <= "
                + "northeast_longitude-southwest_longitude + ? - ? "
                + " AND abs(northeast_latitude+southwest_latitude - ? - ? ) <= "
                + "northeast_latitude-southwest_latitude + ? - ? "
                + ")";
        // The one-slot array given to toArray only fixes the element type; when the list is
        // longer, toArray returns a new array of the right size. Likes and comments are not read
        // for map results.
        return getTracksWithWhereClause(whereClause,
                queryParams.toArray(new String[] {""}),
                LoadTypes.LIGHT, false);
    }

    private String getUserNotWhereClause() {
        return "user_uuid<> ? ";
    }

    /**
     * Qualified with the table because getUserAndFriendsTracks joins Tracks with Friends, and both
     * tables have a user_uuid column.
     */
    private String getUserWhereClauseWithoutNull() {
        return "(Tracks.user_uuid= ? )";
    }

    /**
     * Returns null when nobody is signed in. Otherwise returns the user's and unowned tracks whose
     * sync is NULL or NOT_SYNC, each with its full location data and with likes and comments
     * attached.
     */
    public List<Track> getNotSyncTracks() {
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(userObj)) {
            return null;
        }
        String whereClause = getUserWhereClause() + " AND " + getNotSynWhereClause();
        List<Track> result = getTracksWithWhereClause(whereClause, new String[]{userObj.getUUID().toString()},
                LoadTypes.LIGHT, true);

        readTrackData(result, TrackLocationsDbHelper.DataViewTypes.FULL);

        return result;
    }

    /**
     * Location data is loaded only for FULL. Likes, comments and photo likes are refreshed for
     * every track.
     */
    private void readTrackData(List<Track> result, TrackLocationsDbHelper.DataViewTypes dataViewType) {
        for (Track trackItem : result) {
            if (TrackLocationsDbHelper.DataViewTypes.FULL.equals(dataViewType)) {
                trackItem.setTrackData(
                        TrackLocationsDbHelper.get(mContext).getTrackLocations(trackItem.getUUID(), dataViewType)
                );
            }
            readAdditionalInfo(trackItem);
        }
    }

    /**
     * Reads every row of the cursor into a list. A query or read error is logged, and the rows
     * read so far are returned. The cursor is closed before likes and comments are attached, so
     * those extra queries never run while it is open.
     */
    private List<Track> getTracksWithWhereClause(String[] lightColumnsList, String whereClause, String[] whereArgs, boolean readAdditional)
    {
        List<Track> trackList = new ArrayList<>();
        TrackCursorWrapper trackCursor = null;

        try {
            trackCursor = query(lightColumnsList, whereClause, whereArgs);
            trackCursor.moveToFirst();
            while (!trackCursor.isAfterLast()) {
                Track track = (Track) trackCursor.getObject();
                trackList.add(track);
                trackCursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getTracksWithWhereClause: " + e.toString());
        } finally {
            if (!Utils.isNull(trackCursor))
                trackCursor.close();
        }

        if (readAdditional)
            for (Track track : trackList)
                readAdditionalInfo(track);
        return trackList;
    }

    /**
     * Uses the same reading loop as getTracksWithWhereClause, for raw SQL. Likes and comments are
     * always attached.
     */
    private List<Track> getTracksWithSQL(String sql, String[] params)
    {
        List<Track> trackList = new ArrayList<>();
        TrackCursorWrapper trackCursor = null;

        try {
            trackCursor = rawQuery(sql, params);
            trackCursor.moveToFirst();
            while (!trackCursor.isAfterLast()) {
                Track track = (Track) trackCursor.getObject();
                trackList.add(track);
                trackCursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getTracksWithWhereClause: " + e.toString());
        } finally {
            if (!Utils.isNull(trackCursor))
                trackCursor.close();
        }

        for (Track track : trackList)
            readAdditionalInfo(track);

        return trackList;
    }

    /**
     * Likes and comments are read through getActiveLikes and getActiveComments, and photo likes
     * through getPhotoLikes. Nothing is set when the context is null.
     */
    public void readAdditionalInfo(Track track)
    {
        if (Utils.isNull(track)) {
            return;
        }
        if (!Utils.isNull(mContext)) {
            track.setTrackLikes(LikeDbHelper.get(mContext).getActiveLikes(track.getUUID()));
            track.setTrackComments(CommentDbHelper.get(mContext).getActiveComments(track.getUUID()));
            track.setTrackPhotoLikes(PhotoLikeDbHelper.get(mContext).getPhotoLikes(track.getUUID()));
        }
    }

    /**
     * Picks the column list from the load type and delegates to the column-list overload.
     */
    private List<Track> getTracksWithWhereClause(String whereClause, String[] whereArgs, LoadTypes loadType, boolean readAdditional)
    {
        String[] mColumnList = null;
        if (loadType == LoadTypes.LIGHT) {
            mColumnList = getLightColumnsList();
        }
        return getTracksWithWhereClause(mColumnList, whereClause, whereArgs, readAdditional);
    }

    /**
     * Full load: the track row plus its location data, likes and comments.
     */
    public Track getTrack(UUID uuid) {
        return readTrackObjectById(uuid, LoadTypes.FULL);
    }

    /**
     * Returns the track only when its active value equals 1; otherwise returns null.
     */
    public Track getActiveTrack(UUID uuid)  {
        Track track = getTrack(uuid);
        if ( !Utils.isNull(track) && track.getActive() == 1 )
            return track;
        else
            return null;
    }

    public Track getTrackLight(UUID uuid)  {
        return readTrackObjectById(   uuid, LoadTypes.LIGHT);
    }

    /**
     * Always selects the light columns; the load type decides only whether location data is
     * attached. A SQLiteBlobTooBigException is logged and the result is kept as read so far, which
     * may still be null.
     */
    private Track readTrackObjectById(UUID uuid, LoadTypes loadType)  {
        if (Utils.isNull(uuid)) {
            return null;
        }
        TrackCursorWrapper cursor = query( getLightColumnsList(), "uuid = ?", new String[]{ uuid.toString() } );

        Track result = null;
        try {
            // The early return still passes through finally, so the cursor is closed.
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            result = (Track) cursor.getObject();
            if (LoadTypes.FULL.equals(loadType))
                result.setTrackData( TrackLocationsDbHelper.get(mContext).getTrackLocations(result.getUUID(), TrackLocationsDbHelper.DataViewTypes.FULL) );
        } catch (SQLiteBlobTooBigException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        // Runs after the cursor is closed. readAdditionalInfo ignores a null result.
        readAdditionalInfo(result);

        return result;
    }

    /**
     * Reads the raw track_data column of one track as a string. Returns null when the uuid matches
     * no row or the read fails.
     */
    @Deprecated
    public String readTrackDataStringById(UUID uuid)  {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery("select track_data from Tracks where uuid=?",
                new String[]{uuid.toString()}); // last param is 'selection argument String array' -- replaces the "?"

        String result = null;
        // On Android P and later, a 10 MB window (10 * 1024 * 1024 = 10,485,760 bytes) is set so a
        // large track_data value fits in one row. Older versions have no size constructor and get
        // the default window. The cast relies on the database returning a windowed cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((AbstractWindowedCursor) cursor).setWindow(new CursorWindow("TrackData", 10 * 1024 * 1024));
        } else { // compatible with old API
            ((AbstractWindowedCursor) cursor).setWindow(new CursorWindow("TrackData"));
        }

        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("track_data");
                result = cursor.getString(index);
            }
        } catch (Exception e) {
            Log.e(TAG, "track uuid: " + uuid + "\n" +e.getMessage(), e);
        } finally {
            if (!Utils.isNull(cursor))
                cursor.close();
        }

        return result;
    }

    /**
     * Counts the user's and unowned tracks whose sync is NULL or NOT_SYNC, which is the same set
     * getNotSyncTracks returns. Returns 0 when nobody is signed in and defValue on error.
     */
    public long getNotSyncedTracksCount(long defValue) {
        long result;
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(userObj)) {
            return 0;
        }

        try {
            result = DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks",
                    getUserWhereClause() + " AND " + getNotSynWhereClause(),
                    new String[]{userObj.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getNotSyncedTracksCount error occurred, returned def value. " + e.toString());
            result = defValue;
        }
        return result;
    }

    /**
     * Finds a track still being recorded: no end_time and active, owned by the current user or
     * unowned, or only unowned when nobody is signed in. If several match, the query ordering
     * returns the one with the latest start_time. A read error gives null.
     */
    public Track getNotEndedTrack() {
        Track result = null;
        TrackCursorWrapper cursor = null;
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        if (!Utils.isNull(userObj)) {
            cursor = query( "end_time IS NULL " +
                            " AND " + getActiveWhereClause() + " AND " + getUserWhereClause(),
                                new String[] { userObj.getUUID().toString() },

                    LoadTypes.LIGHT);
        } else {
            cursor = query( "end_time IS NULL " +
                            " AND " + getActiveWhereClause() +
                            " AND user_uuid is null ", null,
                    LoadTypes.LIGHT);
        }
        if (Utils.isNull(cursor)) {
            return null;
        }
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = (Track) cursor.getObject();
            }
        } catch (Exception e) {
            Log.d(TAG, "getNotEndedTrack: " + e.toString());
        } finally {
            cursor.close();
        }
        return  result;
    }

    /**
     * Takes the most recently started track that has ended, is active and is NOT_SYNC, and returns
     * it only if it ended at most 3 hours ago. Unlike getNotSynWhereClause, a NULL sync does not
     * match here. Only that newest row is checked, never an older one.
     */
    public Track getLastNotVeryOldTrack() {
        Track result = null;
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        String whereClause = "end_time IS NOT NULL " +
                " AND " + getActiveWhereClause() +
                " AND sync=" + DbSchema.NOT_SYNC +
                ((Utils.isNull(userObj)) ? "" : " AND " + getUserWhereClause());

        TrackCursorWrapper cursor = query(whereClause,
                ((Utils.isNull(userObj)) ? null : new String[] { userObj.getUUID().toString() }),
                LoadTypes.LIGHT);

        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = (Track) cursor.getObject();
                if (!Utils.isNull(result)) {
                    Date nowDate = Calendar.getInstance().getTime();
                    // 1000 * 60 * 60 * 3 = 10,800,000 ms. Example: a track that ended 2 hours ago
                    // is returned; one that ended 4 hours ago gives null.
                    long diffIn3Hours = 1000 * 60 * 60 * 3;
                    if (nowDate.getTime() - result.getEndTime().getTime() > diffIn3Hours) {
                        result = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getLastNotVeryOldTrack: " + e.toString());
        } finally {
            cursor.close();
        }
        return  result;
    }

    /**
     * Returns the largest server_time_stamp among the user's and unowned not-synced tracks, or
     * null on error. The alias gives the aggregate the column name server_time_stamp, which is the
     * column the wrapper's getServerTimeStamp reads.
     */
    public Date getMaxServerTimeStamp() {
        Date result;
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        String whereClause = getUserWhereClause() + " AND " + getNotSynWhereClause();
        String[] columnsList =  new String[] {
                "max(server_time_stamp) as server_time_stamp"
        };
        TrackCursorWrapper cursor = query(columnsList, whereClause,
                ((Utils.isNull(userObj)) ? null : new String[] { userObj.getUUID().toString() }));

        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }
            result = cursor.getServerTimeStamp();
        } catch (Exception e) {
            Log.d(TAG, "getMaxServerTimeStamp: " + e.toString());
            result = null;
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Sums distance over the user's and unowned active tracks, optionally of one track type.
     * Returns defValue when nobody is signed in or on error.
     */
    public long getTotalDistance(Track.TrackTypes trackType, long defValue) {
        long result = defValue;
        User userObj = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(userObj)) {
            return result;
        }

        try {
            if (Utils.isNull(trackType)) {
                result = DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(),
                        "select sum(distance) from Tracks where " + getUserWhereClause() + " and " + getActiveWhereClause(),
                        new String[]{userObj.getUUID().toString()});
            } else {
                result = DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(),
                        "select sum(distance) from Tracks where " + getUserWhereClause() + " and " + getActiveWhereClause() + " and track_type=?",
                        new String[]{userObj.getUUID().toString(), trackType.getValue().toString()});
            }
        } catch (Exception e) {
            Log.e(TAG, "getTotalDistance error occurred, returned def value. " + e.toString());
            result = defValue;
        }
        return result;
    }

    /**
     * Sorts the periods in ascending order of start date. The inner compare on longs avoids
     * subtracting millisecond values, which could overflow an int result.
     */
    private void sortPeriods(List<PageItemContent> listPageIC) {
        if (Utils.isNull(listPageIC)) {
            return;
        }
        Collections.sort(listPageIC, new Comparator<PageItemContent>() {
            @Override
            public int compare(PageItemContent lhs, PageItemContent rhs) {
                return compare(lhs.getDateFrom().getTime(), rhs.getDateFrom().getTime());
            }
            private int compare(long lhs, long rhs) {
                return (lhs < rhs) ? -1 : ((lhs == rhs) ? 0 : 1);
            }
        });
    }

    /**
     * Lists the distinct start_time values of active tracks plus the current time as one extra
     * row, in ascending order. The extra row means the period containing today is always produced,
     * even with no tracks. The current time is written into the SQL as a literal when the string
     * is built.
     */
    private Cursor getTrackDatesCursor() {
        final String SELECT_TRACK_START_DATES_SQL = "select distinct date from ( " +
                "select distinct start_time as date from Tracks where " + getActiveWhereClause() + " union all " +
                " select " + Calendar.getInstance().getTime().getTime() + " as date) " +
                "as T order by T.date";
        return DbSchemaHelper.get(getContext()).getOperationDatabase().rawQuery(SELECT_TRACK_START_DATES_SQL, null);
    }

    /**
     * Maps each date to the week that contains it under the configured first day of the week, and
     * keeps one PageItemContent per week. Periods are keyed by their start and end dates, so many
     * tracks in one week yield one entry. The HashMap loses order, hence the sort at the end.
     */
    public List<PageItemContent> getWeekPeriods() {
        HashMap<String, PageItemContent> mapPageIC = new HashMap<>();
        Date weekStartDate;
        Date weekEndDate;
        Integer firstDayOfWeek = Settings.get(getContext()).getFirstDayOfWeek();
        Cursor cursor = null;
        try {
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Negative times (before 1970) are skipped. A read error stops the loop, and the
                // periods collected so far are returned.
                if (cursor.getLong(0) < 0) {
                    cursor.moveToNext();
                    continue;
                }
                Date trackDateTime = DateUtils.resetTimeToDateStart(new Date(cursor.getLong(0)));
                Calendar calendarWeek = Calendar.getInstance();
                calendarWeek.setTime(trackDateTime);
                weekStartDate = DateUtils.resetTimeToDateStart(DateUtils.getWeekStartDate(calendarWeek.getTime(), firstDayOfWeek));
                weekEndDate = DateUtils.resetTimeToDateEnd(DateUtils.getWeekEndDate(calendarWeek.getTime(), firstDayOfWeek));
                String mapKey = DateUtils.Date2SQL(weekStartDate) + "_" + DateUtils.Date2SQL(weekEndDate);
                if (Utils.isNull(mapPageIC.get(mapKey)))
                    mapPageIC.put(mapKey, new PageItemContent(weekStartDate, weekEndDate, Settings.TrackPeriodTypes.WEEK, firstDayOfWeek));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getWeekPeriods: " + e.toString());
        } finally {
            if (!Utils.isNull(cursor))
                cursor.close();
        }
        List<PageItemContent> listIC = new ArrayList<>(mapPageIC.values());
        sortPeriods(listIC);
        return listIC;
    }

    /**
     * Months may start on a configured day. Example with first day 15: a track on 10 March first
     * gives 15 March, which is after the track, so the start moves back to 15 February. The end is
     * one month later on day 14, giving 15 February to 14 March. With first day 1, the period is
     * the calendar month, for example 1 to 31 March.
     */
    public List<PageItemContent> getMonthPeriods() {
        HashMap<String, PageItemContent> mapPageIC = new HashMap<>();
        Date monthStartDate;
        Date monthEndDate;
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try {
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getLong(0) < 0) {
                    cursor.moveToNext();
                    continue;
                }
                Date trackDateTime = DateUtils.resetTimeToDateStart(new Date(cursor.getLong(0)));
                Calendar calendarMonth = Calendar.getInstance();
                calendarMonth.setTime(trackDateTime);
                // With the default lenient Calendar, a day past the month's length rolls over into
                // the next month. A first day such as 31 therefore does not land on the same day
                // in every month.
                calendarMonth.set(Calendar.DAY_OF_MONTH, firstDayOfMonth);
                monthStartDate = DateUtils.resetTimeToDateStart(calendarMonth.getTime());
                if (monthStartDate.after(trackDateTime)) {
                    calendarMonth.add(Calendar.MONTH, -1);
                    monthStartDate = DateUtils.resetTimeToDateStart(calendarMonth.getTime());
                }
                if (firstDayOfMonth.equals(1)) {
                    calendarMonth.set(Calendar.DAY_OF_MONTH, calendarMonth.getActualMaximum(Calendar.DATE));
                } else {
                    calendarMonth.add(Calendar.MONTH, 1);
                    calendarMonth.set(Calendar.DAY_OF_MONTH, firstDayOfMonth - 1);
                }
                monthEndDate = DateUtils.resetTimeToDateEnd(calendarMonth.getTime());
                String mapKey = DateUtils.Date2SQL(monthStartDate) + "_" + DateUtils.Date2SQL(monthEndDate);
                if (Utils.isNull(mapPageIC.get(mapKey)))
                    mapPageIC.put(mapKey, new PageItemContent(monthStartDate, monthEndDate, Settings.TrackPeriodTypes.MONTH, firstDayOfMonth));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getMonthPeriods: " + e.toString());
        } finally {
            if (!Utils.isNull(cursor))
                cursor.close();
        }
        List<PageItemContent> listIC = new ArrayList<>(mapPageIC.values());
        sortPeriods(listIC);
        return listIC;
    }

    /**
     * Quarters are calendar quarters whatever the first-day setting; that setting is only stored
     * on each period. All four quarter bounds of the date's year are built, and then the one that
     * contains the date is chosen; for example, 10 May falls in 1 April to 30 June.
     */
    public List<PageItemContent> getQuarterPeriods() {
        HashMap<String, PageItemContent> mapPageIC = new HashMap<>();
        Date quarterStartDate;
        Date quarterEndDate;
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try {
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getLong(0) < 0) {
                    cursor.moveToNext();
                    continue;
                }
                Date periodDate = DateUtils.resetTimeToDateStart(new Date(cursor.getLong(0)));
                Calendar calendarQuarter = Calendar.getInstance();
                calendarQuarter.setTime(periodDate);
                // calendarDate starts from now, then takes the year of the track date and is moved
                // to 1 January.
                Calendar calendarDate = Calendar.getInstance();
                //first quarter
                calendarDate.set(Calendar.YEAR, calendarQuarter.get(Calendar.YEAR));
                calendarDate.set(Calendar.MONTH, 0);
                calendarDate.set(Calendar.DAY_OF_MONTH, 1);
                Date date1 = DateUtils.resetTimeToDateStart(calendarDate.getTime());
                // Adding 3 months and stepping back one day gives the last day of the quarter, 31
                // March here.
                calendarDate.add(Calendar.MONTH, 3);
                calendarDate.add(Calendar.DAY_OF_MONTH, -1);
                Date date2 = DateUtils.resetTimeToDateEnd(calendarDate.getTime());
                //second quarter
                calendarDate.set(Calendar.DAY_OF_MONTH, 1);
                // Going back to day 1 and adding a month moves from the last day of one quarter to
                // the first day of the next, 1 April here. The same two steps repeat for July and
                // October.
                calendarDate.add(Calendar.MONTH, 1);
                Date date3 = DateUtils.resetTimeToDateStart(calendarDate.getTime());
                calendarDate.add(Calendar.MONTH, 3);
                calendarDate.add(Calendar.DAY_OF_MONTH, -1);
                Date date4 = DateUtils.resetTimeToDateEnd(calendarDate.getTime());
                //third quarter
                calendarDate.set(Calendar.DAY_OF_MONTH, 1);
                calendarDate.add(Calendar.MONTH, 1);
                Date date5 = DateUtils.resetTimeToDateStart(calendarDate.getTime());
                calendarDate.add(Calendar.MONTH, 3);
                calendarDate.add(Calendar.DAY_OF_MONTH, -1);
                Date date6 = DateUtils.resetTimeToDateEnd(calendarDate.getTime());
                //fourth quarter
                calendarDate.set(Calendar.DAY_OF_MONTH, 1);
                calendarDate.add(Calendar.MONTH, 1);
                Date date7 = DateUtils.resetTimeToDateStart(calendarDate.getTime());
                calendarDate.add(Calendar.MONTH, 3);
                calendarDate.add(Calendar.DAY_OF_MONTH, -1);
                Date date8 = DateUtils.resetTimeToDateEnd(calendarDate.getTime());
                //find quarter
                quarterStartDate = date1;
                quarterEndDate = date2;
                // Before the tests, the track date and the period starts pass through
                // resetTimeToDateStart and the period ends through resetTimeToDateEnd. If no
                // branch matches, the first quarter stays chosen.
                if (!periodDate.before(quarterStartDate) && periodDate.before(quarterEndDate)) {
                } else if (!periodDate.before(date3) && periodDate.before(date4)) {
                    quarterStartDate = date3;
                    quarterEndDate = date4;
                } else if (!periodDate.before(date5) && periodDate.before(date6)) {
                    quarterStartDate = date5;
                    quarterEndDate = date6;
                } else if (!periodDate.before(date7) && periodDate.before(date8)) {
                    quarterStartDate = date7;
                    quarterEndDate = date8;
                }
                String mapKey = DateUtils.Date2SQL(quarterStartDate) + "_" + DateUtils.Date2SQL(quarterEndDate);
                if (Utils.isNull(mapPageIC.get(mapKey)))
                    mapPageIC.put(mapKey, new PageItemContent(quarterStartDate, quarterEndDate, Settings.TrackPeriodTypes.QUARTER, firstDayOfMonth));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getQuarterPeriods: " + e.toString());
        } finally {
            if (!Utils.isNull(cursor))
                cursor.close();
        }
        List<PageItemContent> listIC = new ArrayList<>(mapPageIC.values());
        sortPeriods(listIC);
        return listIC;
    }

    /**
     * Uses the same scheme as quarters, with two halves: 1 January to 30 June and 1 July to 31
     * December of the track date's year. The first half is kept if neither test matches.
     */
    public List<PageItemContent> getHalfYearPeriods() {
        HashMap<String, PageItemContent> mapPageIC = new HashMap<>();
        Date halfYearStartDate;
        Date halfYearEndDate;
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try {
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getLong(0) < 0) {
                    cursor.moveToNext();
                    continue;
                }
                Date periodDate = DateUtils.resetTimeToDateStart(new Date(cursor.getLong(0)));
                Calendar calendarQuarter = Calendar.getInstance();
                calendarQuarter.setTime(periodDate);
                Calendar calendarDate = Calendar.getInstance();
                //first half year
                calendarDate.set(Calendar.YEAR, calendarQuarter.get(Calendar.YEAR));
                calendarDate.set(Calendar.MONTH, 0);
                calendarDate.set(Calendar.DAY_OF_MONTH, 1);
                Date date1 = DateUtils.resetTimeToDateStart(calendarDate.getTime());
                calendarDate.add(Calendar.MONTH, 6);
                calendarDate.add(Calendar.DAY_OF_MONTH, -1);
                Date date2 = DateUtils.resetTimeToDateEnd(calendarDate.getTime());
                //second half year
                calendarDate.set(Calendar.DAY_OF_MONTH, 1);
                calendarDate.add(Calendar.MONTH, 1);
                Date date3 = DateUtils.resetTimeToDateStart(calendarDate.getTime());
                // Adding 6 months to 1 July and stepping back a day gives 31 December.
                calendarDate.add(Calendar.MONTH, 6);
                calendarDate.add(Calendar.DAY_OF_MONTH, -1);
                Date date4 = DateUtils.resetTimeToDateEnd(calendarDate.getTime());
                //find halfYear
                halfYearStartDate = date1;
                halfYearEndDate = date2;
                if (!periodDate.before(halfYearStartDate) && periodDate.before(halfYearEndDate)) {
                } else if (!periodDate.before(date3) && periodDate.before(date4)) {
                    halfYearStartDate = date3;
                    halfYearEndDate = date4;
                }
                String mapKey = DateUtils.Date2SQL(halfYearStartDate) + "_" + DateUtils.Date2SQL(halfYearEndDate);
                if (Utils.isNull(mapPageIC.get(mapKey)))
                    mapPageIC.put(mapKey, new PageItemContent(halfYearStartDate, halfYearEndDate, Settings.TrackPeriodTypes.HALF_YEAR, firstDayOfMonth));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getHalfYearPeriods: " + e.toString());
        } finally {
            if (!Utils.isNull(cursor))
                cursor.close();
        }
        List<PageItemContent> listIC = new ArrayList<>(mapPageIC.values());
        sortPeriods(listIC);
        return listIC;
    }

    /**
     * Produces one period per calendar year that has an active track, plus the current year from
     * the extra row, each running from 1 January to 31 December.
     */
    public List<PageItemContent> getYearPeriods() {
        HashMap<String, PageItemContent> mapPageIC = new HashMap<>();
        Date yearStartDate;
        Date yearEndDate;
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try {
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getLong(0) < 0) {
                    cursor.moveToNext();
                    continue;
                }
                Date periodDate = DateUtils.resetTimeToDateStart(new Date(cursor.getLong(0)));
                Calendar calendarYear = Calendar.getInstance();
                calendarYear.setTime(periodDate);
                // Setting YEAR to its own value leaves the year unchanged; only the month and day
                // are reset.
                calendarYear.set(Calendar.YEAR, calendarYear.get(Calendar.YEAR));
                calendarYear.set(Calendar.MONTH, 0);
                calendarYear.set(Calendar.DAY_OF_MONTH, 1);
                yearStartDate = DateUtils.resetTimeToDateStart(calendarYear.getTime());
                calendarYear.set(Calendar.MONTH, 11);
                // getActualMaximum for December is 31, so the period ends on 31 December.
                calendarYear.set(Calendar.DAY_OF_MONTH, calendarYear.getActualMaximum(Calendar.DATE));
                yearEndDate = DateUtils.resetTimeToDateEnd(calendarYear.getTime());
                String mapKey = DateUtils.Date2SQL(yearStartDate) + "_" + DateUtils.Date2SQL(yearEndDate);
                if (Utils.isNull(mapPageIC.get(mapKey)))
                    mapPageIC.put(mapKey, new PageItemContent(yearStartDate, yearEndDate, Settings.TrackPeriodTypes.YEAR, firstDayOfMonth));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getYearPeriods: " + e.toString());
        } finally {
            if (!Utils.isNull(cursor))
                cursor.close();
        }
        List<PageItemContent> listIC = new ArrayList<>(mapPageIC.values());
        sortPeriods(listIC);
        return listIC;
    }
}
