/*
 * Builds new, not-yet-synced TrackComment objects for the current user and checks whether that
 * user has already commented. Both create methods go through createCommentObjectInner, which
 * returns null rather than a partial object when the track UUID, context, comment text or current
 * user is missing.
 */
package valnovex.phototracker.others;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackCommentHelper {
    /**
     * Empty text passes the inner null check, so this succeeds where createCommentObject would
     * reject the text.
     */
    public static TrackComment createBlankCommentObject(UUID trackUUID, String photoName, double latitude, double longitude, Context context) {
        return createCommentObjectInner(trackUUID, StringUtils.EMPTY_STRING, photoName, latitude, longitude, context);
    }

    public static TrackComment createCommentObject(UUID trackUUID, String comment, String photoName, double latitude, double longitude, Context context) {
        // Null or blank text yields null rather than an empty comment.
        if (StringUtils.isNullOrBlank(comment)) {
            return null;
        }
        return createCommentObjectInner(trackUUID, comment, photoName, latitude, longitude, context);
    }

    private static TrackComment createCommentObjectInner(UUID trackUUID, String comment, String photoName, double latitude, double longitude, Context context) {
        if (Utils.isNull(trackUUID) || Utils.isNull(context)) {
            return null;
        }
        if (Utils.isNull(comment)) {
            return null;
        }
        TrackComment trackComment = new TrackComment();
        trackComment.setTrackUUID(trackUUID);
        trackComment.setComment(comment);
        trackComment.setLatitude(latitude);
        trackComment.setLongitude(longitude);
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser)) {
            return null;
        }
        trackComment.setUser(currentUser);
        // Marked active and stamped with the current time, the device's default time zone ID and
        // NOT_SYNC.
        trackComment.setActive(1);
        trackComment.setTimeStamp(Calendar.getInstance().getTime());
        trackComment.setTimeZone(TimeZone.getDefault().getID());
        trackComment.setSync(DbSchema.NOT_SYNC);
        trackComment.setPhotoName(photoName);

        return trackComment;
    }

    /**
     * Scans the list comparing user UUIDs. It returns false for a null list or context or when
     * there is no current user, and each comment must carry a non-null user.
     */
    public static boolean isCurrentUserCommented(List<TrackComment> comments, Context context) {
        if (Utils.isNull(comments) || Utils.isNull(context)) {
            return false;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser)) {
            return false;
        }
        for(TrackComment comment : comments) {
            if (currentUser.getUUID().equals(comment.getUser().getUUID())) {
                return true;
            }
        }
        return false;
    }
}
