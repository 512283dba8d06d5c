/*
 * Stores TrackComment models in the Comments table and reads them back joined with Users for the
 * author's name and full name, through one shared instance. Every read goes through the overridden
 * query, so the inherited id lookup uses the join too, and getCommentsWithWhereClause then fills
 * in more user details. reorderChildComments turns a flat list into depth-first thread order with
 * nesting levels. Writes replace whole rows keyed by uuid.
 */
package valnovex.phototracker.database.comments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Data access object (DAO) for "Comments" table
 */
public class CommentDbHelper extends BaseDbHelper {

    private static final String TAG = "CommentDbHelper";

    /**
     * Made on the first get call and reused, so contexts passed later are ignored.
     */
    private static CommentDbHelper userDbHelper;
    private Context mContext;

    public static CommentDbHelper get(Context context) {
        if (userDbHelper == null) {
            userDbHelper = new CommentDbHelper(context);
        }
        return userDbHelper;
    }

    private CommentDbHelper(Context context) {
        super("Comments", context);
        if (!Utils.isNull(context)) {
            mContext = context.getApplicationContext();
        }
    }

    @Override
    protected ContentValues getContentValues(Object item) {
        TrackComment comment = (TrackComment) item;
        // Every column is written on each insert and update; track uuid, user and user uuid must
        // be non-null because toString is called on them.
        ContentValues values = new ContentValues();
        values.put("uuid", comment.getUUID().toString());
        values.put("track_uuid", comment.getTrackUUID().toString());
        values.put("user_uuid", comment.getUser().getUUID().toString());
        values.put("parent_comment_uuid", Utils.isNull(comment.getParentCommentUUID()) ? null :comment.getParentCommentUUID().toString());
        values.put("comment", comment.getComment());
        values.put("comment_translated", AppGson.get().getGson().toJson(comment.getCommentTranslated(), Translation.class));
        // Stored as epoch milliseconds, or NULL when there is no date.
        values.put("time_stamp", !Utils.isNull(comment.getTimeStamp()) ? comment.getTimeStamp().getTime(): null );
        values.put("time_zone", comment.getTimeZone());
        values.put("photo_name", comment.getPhotoName());
        values.put("server_time_stamp", comment.getServerTimeStamp());
        values.put("active", comment.getActive());
        values.put("latitude", comment.getLatitude());
        values.put("longitude", comment.getLongitude());
        values.put("sync", comment.getSync());
        return values;
    }

    @Override
    protected String getIDWhereClause() {
        // Qualified with the table name because the query joins Users, which also has a uuid
        // column, so a bare uuid would be ambiguous.
        return "Comments.uuid=?";
    }

    @Override
    protected String[] getID(Object item) {
        TrackComment comment = (TrackComment) item;
        return new String[] { comment.getUUID().toString() };
    }

    @Override
    protected BaseCursorWrapper newInstance(Cursor cursor) {
        return new CommentCursorWrapper(cursor);
    }

    /**
     * Return object
     * @param id (UUID)
     * @return comment
     */
    public TrackComment getCommentById(UUID id) {
        if(Utils.isNull(id)) return null;
        return (TrackComment) getObjectById(id.toString());
    }

    /**
     * Return all comments
     * @return comments list
     */
    public List<TrackComment> getComments() {
        return getCommentsWithWhereClause(null, null);
    }

    public List<TrackComment> getNotSyncTrackComments() {
        // Returns null, not an empty list, when CurrentUser has no current user.
        User user =CurrentUser.get(mContext).getCurrentUser();
        if(Utils.isNull(user)) return null;
        // Selects unsynced comments owned by the current user or by no user; the one argument
        // fills the user_uuid placeholder.
        return getCommentsWithWhereClause(
                getUserWhereClause() + " AND " + getNotSynWhereClause(),
                new String[] {user.getUUID().toString()});
    }

    /**
     * A NULL sync counts as not synced, as in CommentCursorWrapper's default.
     */
    private String getNotSynWhereClause() {
        return "(sync is null " +
                " OR sync= " + DbSchema.NOT_SYNC +
                ")";
    }

    /**
     * Depth-first walk: each comment whose parent is the given one (or that has no parent when
     * parent is null) gets the level, is added, and is followed right away by its own subtree.
     * Example with A top-level, B replying to A and C top-level: the result is A level 0, B level
     * 1, C level 0. Comments whose parent is absent from the list never appear, and levels are set
     * on the shared objects.
     */
    public List<TrackComment> reorderChildComments(TrackComment parent, List<TrackComment> commentList, long level) {
        List<TrackComment> list = new ArrayList<>();
        for(TrackComment comment : commentList) {
            if((Utils.isNull(parent) && Utils.isNull(comment.getParentCommentUUID())) ||
                (!Utils.isNull(parent) && parent.getUUID().equals(comment.getParentCommentUUID()))) {
                comment.setLevel(level);
                list.add(comment);
                List<TrackComment> sublist = reorderChildComments(comment, commentList,level + 1);
                list.addAll(sublist);
            }
        }
        return list;
    }

    public List<TrackComment> getComments(UUID trackUUID) {
        List<TrackComment> list = getCommentsWithWhereClause("track_uuid=?",
                new String[]{trackUUID.toString()});
        return reorderChildComments(null, list, 0);
    }

    // only active comments
    public List<TrackComment> getActiveComments(UUID trackUUID) {
        List<TrackComment> list = getCommentsWithWhereClause("track_uuid=? AND (Comments.active=1 OR Comments.active is null )",
                new String[]{trackUUID.toString()});
        return reorderChildComments(null, list, 0);
    }

    public List<TrackComment> getActiveCommentsTopLevel(UUID trackUUID, String photoName) {
        List<TrackComment> list = getActiveComments(trackUUID);
        List<TrackComment> resultList = new ArrayList<>();
        for(TrackComment comment : list) {
            // Keeps only level-0 comments tied to the given photo name; comments without a photo
            // name never match.
            if(comment.getLevel() == 0 &&
                    !StringUtils.isNullOrBlank(comment.getPhotoName()) &&
                    comment.getPhotoName().equals(photoName)) resultList.add(comment);
        }
        return resultList;
    }

    // include active comments and their children
    public List<TrackComment> getActiveCommentWithChildsById(UUID trackUUID, UUID commentUUID) {
        // The track id is not used to find the comment itself, only to find its children below.
        List<TrackComment> list = getCommentsWithWhereClause("Comments.uuid=? AND (Comments.active=1 OR Comments.active is null )",
                new String[]{commentUUID.toString()});
        // Returns null, not an empty list, when the comment is missing or inactive.
        if(Utils.isNull(list) || list.size() == 0) return null;
        TrackComment comment = list.get(0);
        // The root is level 0 so the children that getChildComments returns start at level 1.
        comment.setLevel(0L);
        return ListUtils.concat(
                ListUtils.createObjectList(comment),
                getChildComments(trackUUID, comment));
    }

    public List<TrackComment> getChildComments(UUID trackUUID, TrackComment parent) {
        List<TrackComment> comments = getActiveComments(trackUUID);
        return reorderChildComments(parent, comments, 1);
    }

    public  List<TrackComment> getCommentsWithWhereClause(String whereClause, String[] whereClauseArgs) {
        List<TrackComment> comments = new ArrayList<TrackComment>();
        // Calls the overridden query, so rows carry the joined name and full_name.
        CommentCursorWrapper cursor = query(whereClause, whereClauseArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                comments.add((TrackComment) cursor.getObject());
                cursor.moveToNext();
            }
        }
        catch (Exception ex) {
            // A failing row ends the loop, and the comments read so far are still returned.
            Log.d(TAG, "getLikesWithWhereClause: "+ex.toString());
        }
        finally {
            cursor.close();
        }
        // Runs after the cursor is closed; each comment's User object is passed to
        // UserDbHelper.readAdditionalInfo.
        for(TrackComment comment : comments) {
            UserDbHelper.get(mContext).readAdditionalInfo(comment.getUser());
        }
        return comments;
    }

    public void updateSynced(TrackComment object) {
        if(Utils.isNull(object)) return;
        // Marks the comment synced and, through updateDb, also sets its time stamp to now.
        object.setSync(DbSchema.SYNC);
        updateDb(object, true);
    }

    /**
     * Insert object (standard insert)
     * @param object
     */
    public void insert(TrackComment object) {
        ContentValues contentValues = getContentValues(object);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .insert("Comments", null, contentValues);
    }

    /**
     * Delete object (standard delete)
     * @param object
     */
    public void delete(TrackComment object) {
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .delete("Comments", "uuid =?",
                        new String[]{object.getUUID().toString()});
    }

    /**
     * Update object (not update time stamp)
     * @param object
     */
    public void updateSilent(TrackComment object) {
        if(Utils.isNull(object)) return;
        updateDb(object, false);
    }

    /**
     * Update object, optionally assigning the current time stamp
     * @param object
     */
    private void updateDb(TrackComment object, boolean assignTimeStamp) {
        if(Utils.isNull(object)) return;

        // The caller's object is changed as well, so it keeps the new time stamp.
        if(assignTimeStamp)
            object.setTimeStamp(Calendar.getInstance().getTime());

        String uuidString = object.getUUID().toString();
        ContentValues contentValues = getContentValues(object);

        DbSchemaHelper.get(mContext).getOperationDatabase()
                .update("Comments", contentValues,
                        "uuid =?",
                        new String[]{uuidString});
    }

    @Override
    protected CommentCursorWrapper query(String whereClause, String[] whereClauseArgs){

        // The left join keeps comments whose author has no Users row, with name and full_name
        // NULL; the where clause is appended only when non-blank, its placeholders filled from
        // whereClauseArgs.
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase()
                .rawQuery(
                        "select Comments.*, name, full_name from Comments " +
                                "left join Users on Comments.user_uuid = Users.uuid" +
                                (StringUtils.isNullOrBlank(whereClause) ? "" : " where " + whereClause),
                        whereClauseArgs);
        return new CommentCursorWrapper(cursor);
    }

    private String getUserWhereClause() {
        // Matches rows with no owner as well as rows owned by the user given as the argument.
        return "(user_uuid is null " +
                " OR user_uuid= ? " +
                ")";
    }

}
