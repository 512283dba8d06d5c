/*
 * Turns one row of the Comments join with Users into a TrackComment with its author, parent link,
 * translation, time and location fields. It expects the name and full_name columns that
 * CommentDbHelper's query adds from Users, and falls back to defaults when active or sync is NULL.
 */
package valnovex.phototracker.database.comments;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;

public class CommentCursorWrapper extends BaseCursorWrapper {

    public CommentCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Return object by using cursor
     * @return object
     * NOTE: Relative to cursor
     */
    @Override
    public Object getObject() {
        // uuid, track_uuid and user_uuid must hold valid UUID strings, since UUID.fromString
        // throws on anything else.
        TrackComment comment = new TrackComment(UUID.fromString(getString(getColumnIndex("uuid"))));
        comment.setTrackUUID(UUID.fromString(getString(getColumnIndex("track_uuid"))));
        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        comment.setUser(user);
        // A null or blank parent id marks a top-level comment.
        String commentUUIDStr = getString(getColumnIndex("parent_comment_uuid"));
        comment.setParentCommentUUID(StringUtils.isNullOrBlank(commentUUIDStr) ? null : UUID.fromString(commentUUIDStr));
        comment.setComment(getString(getColumnIndex("comment")));
        // The translation is kept as JSON text and parsed back into a Translation here.
        comment.setCommentTranslated(AppGson.get().fromJsonNoException(getString(getColumnIndex("comment_translated")), Translation.class));
        // A stored time of 0 reads as no time stamp.
        comment.setTimeStamp(getDateNull("time_stamp"));
        comment.setTimeZone(getString(getColumnIndex("time_zone")));
        comment.setPhotoName(getString(getColumnIndex("photo_name")));
        comment.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        // A NULL active counts as 1 and a NULL sync as not synced, matching the active and sync
        // filters used in CommentDbHelper.
        comment.setActive(getIntegerDefault("active", 1));
        comment.setLatitude(getDouble(getColumnIndex("latitude")));
        comment.setLongitude(getDouble(getColumnIndex("longitude")));
        comment.setSync(getIntegerDefault("sync", DbSchema.NOT_SYNC));
        return comment;
    }
}
