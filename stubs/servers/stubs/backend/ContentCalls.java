// Stand-in for the app's own backend server: tracks, comments, likes, photo likes and POIs, and the
// web pages the app's share links point at (map/tracks/get, map/pois/get).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.backend.BackendStandIn.Call;
import static stubs.backend.BackendStandIn.Failure;
import static stubs.backend.BackendStore.isBlank;
import static stubs.backend.BackendStore.num;
import static stubs.backend.BackendStore.refUUID;
import static stubs.backend.BackendStore.str;

class ContentCalls {

    /** Lists the backend fills in itself when a track is read. */
    private static final String[] TRACK_SERVER_LISTS = {"mTrackLikes", "mTrackComments", "mTrackPhotoLikes"};

    private static boolean isActive(JsonObject row) {
        return num(row, "mActive", 1) == 1;
    }

    /** Whether a row's time stamp is newer than server_time_stamp or older than min_server_time_stamp. */
    private static boolean isWanted(JsonObject row, Call call) {
        if (call.param("server_time_stamp") == null)
            return true;
        long stamp = num(row, "mServerTimeStamp", 0);
        long min = call.longParam("min_server_time_stamp");
        return stamp > call.longParam("server_time_stamp") || (min > 0 && stamp < min);
    }

    //region Tracks and POIs

    /**
     * Stores a posted track or POI (key mUUID) as the caller's, with a new time stamp. Returns the
     * row it replaced, or null for a new one. Someone else's row gives error 7.
     */
    private static JsonObject store(BackendStore s, Map<String, JsonObject> rows, JsonObject posted, Call call) throws Failure {
        String uuid = str(posted, "mUUID");
        if (uuid == null)
            throw new Failure(BackendStandIn.ERROR_MANDATORY_PARAMETERS);
        JsonObject old = rows.get(uuid);
        if (old != null && !call.meUUID().equals(str(old, "mUserUUID")))
            throw new Failure(BackendStandIn.ERROR_USER_NO_ACCESS, call.param("access_token"));
        JsonObject stored = posted.deepCopy();
        stored.remove("mUser");
        stored.addProperty("mUserUUID", call.meUUID());
        stored.addProperty("mServerTimeStamp", s.nextStamp());
        rows.put(uuid, stored);
        return old;
    }

    /** Tells the owner's friends about a new or changed public track or POI. */
    private static void notifyFriends(BackendStore s, JsonObject stored, JsonObject old, boolean isTrack) {
        if (!isActive(stored) || BackendStore.isPrivate(stored))
            return;
        String owner = str(stored, "mUserUUID");
        String uuid = str(stored, "mUUID");
        boolean isNew = old == null || !isActive(old) || BackendStore.isPrivate(old);
        boolean online = isTrack && num(stored, "mOnline", 0) == 1;
        for (String friend : s.friendsOf(owner)) {
            if (isTrack) {
                if (isNew)
                    s.notify(friend, owner, online ? BackendStore.NOTIFICATION_NEW_TRACK_ONLINE : BackendStore.NOTIFICATION_NEW_TRACK, uuid, null, null);
                else if (!online && !s.hasPendingNotice(friend, uuid, null, BackendStore.NOTIFICATION_NEW_TRACK,
                        BackendStore.NOTIFICATION_UPDATE_TRACK, BackendStore.NOTIFICATION_NEW_TRACK_ONLINE))
                    s.notify(friend, owner, BackendStore.NOTIFICATION_UPDATE_TRACK, uuid, null, null);
            } else {
                if (isNew)
                    s.notify(friend, owner, BackendStore.NOTIFICATION_NEW_POI, null, uuid, null);
                else if (!s.hasPendingNotice(friend, null, uuid, BackendStore.NOTIFICATION_NEW_POI, BackendStore.NOTIFICATION_UPDATE_POI))
                    s.notify(friend, owner, BackendStore.NOTIFICATION_UPDATE_POI, null, uuid, null);
            }
        }
    }

    /**
     * The rows of tracks/query or pois/query: user_uuid (that owner), except_user_uuid (the
     * caller's friends but that user), the one id, and the time stamps. Without a filter: the
     * caller's and friends'. Others' private rows are never listed.
     */
    private static JsonArray query(BackendStore s, Map<String, JsonObject> rows, String idParam, Call call, String... dropFields) {
        String me = call.meUUID();
        String userUUID = call.param("user_uuid");
        String except = call.param("except_user_uuid");
        String id = call.param(idParam);
        JsonArray result = new JsonArray();
        for (JsonObject row : rows.values()) {
            String owner = str(row, "mUserUUID");
            if (id != null && !id.equals(str(row, "mUUID")))
                continue;
            if (userUUID != null && !userUUID.equals(owner))
                continue;
            if (except != null && (except.equals(owner) || !s.areFriends(me, owner)))
                continue;
            if (id == null && userUUID == null && except == null && !s.isOwnOrFriends(row, me))
                continue;
            if (!BackendStore.isVisible(row, me) || !isWanted(row, call))
                continue;
            JsonObject copy = row.deepCopy();
            for (String name : dropFields) {
                copy.remove(name);
            }
            copy.add("mUser", s.publicUser(owner));
            result.add(copy);
        }
        return result;
    }

    /** Body Track: stored as the caller's. */
    static Object saveTrack(BackendStore s, Call call) throws Failure {
        JsonObject posted = call.body();
        for (String name : TRACK_SERVER_LISTS) {
            posted.remove(name);
        }
        JsonObject old = store(s, s.mTracks, posted, call);
        notifyFriends(s, s.mTracks.get(str(posted, "mUUID")), old, true);
        return BackendStandIn.success("Track has been successfully updated in database.");
    }

    /** user_uuid, except_user_uuid, track_id, server_time_stamp, min_server_time_stamp: tracks without their points. */
    static Object queryTracks(BackendStore s, Call call) {
        return query(s, s.mTracks, "track_id", call, "mTrackData");
    }

    /** track_id: the full track with its likes, comments and photo likes. */
    static Object getTrack(BackendStore s, Call call) throws Failure {
        JsonObject track = s.mTracks.get(call.mandatory("track_id"));
        if (track == null || !BackendStore.isVisible(track, call.meUUID()))
            throw new Failure(BackendStandIn.ERROR_NO_TRACK_FOUND);
        String trackUUID = str(track, "mUUID");
        JsonObject result = track.deepCopy();
        result.add("mUser", s.publicUser(str(track, "mUserUUID")));
        JsonArray likes = new JsonArray();
        for (JsonObject like : s.mLikes.values()) {
            if (trackUUID.equals(str(like, "mTrackUUID")))
                likes.add(s.expand(like, "mUser"));
        }
        JsonArray comments = new JsonArray();
        for (JsonObject comment : s.mComments.values()) {
            if (trackUUID.equals(str(comment, "mTrackUUID")))
                comments.add(s.expand(comment, "mUser"));
        }
        JsonArray photoLikes = new JsonArray();
        for (JsonObject like : s.mPhotoLikes.values()) {
            if (trackUUID.equals(str(like, "mTrackUUID")))
                photoLikes.add(s.expand(like, "mUser"));
        }
        result.add("mTrackLikes", likes);
        result.add("mTrackComments", comments);
        result.add("mTrackPhotoLikes", photoLikes);
        return result;
    }

    /** Body POI: stored as the caller's. */
    static Object savePOI(BackendStore s, Call call) throws Failure {
        JsonObject posted = call.body();
        JsonObject old = store(s, s.mPOIs, posted, call);
        notifyFriends(s, s.mPOIs.get(str(posted, "mUUID")), old, false);
        return BackendStandIn.success("POI has been successfully updated in database.");
    }

    /** poi_uuid: marks the caller's POI removed (mActive 0). */
    static Object deletePOI(BackendStore s, Call call) throws Failure {
        JsonObject poi = s.mPOIs.get(call.mandatory("poi_uuid"));
        if (poi == null || !call.meUUID().equals(str(poi, "mUserUUID")))
            throw new Failure(BackendStandIn.ERROR_MANDATORY_PARAMETERS);
        poi.addProperty("mActive", 0);
        poi.addProperty("mServerTimeStamp", s.nextStamp());
        return BackendStandIn.success("POI has been successfully deleted from database");
    }

    /** user_uuid, except_user_uuid, poi_uuid, server_time_stamp, min_server_time_stamp: POIs. */
    static Object queryPOIs(BackendStore s, Call call) {
        return query(s, s.mPOIs, "poi_uuid", call);
    }

    //endregion

    //region Comments

    /**
     * Stores a comment (key mUUID) by the caller, or a change to one by its author or the track's
     * owner, with a new time stamp, and tells the track's owner and the author of the comment it
     * answers about a new one.
     */
    private static void storeComment(BackendStore s, JsonObject comment, Call call) throws Failure {
        String uuid = str(comment, "mUUID");
        if (uuid == null || str(comment, "mTrackUUID") == null)
            throw new Failure(BackendStandIn.ERROR_MANDATORY_PARAMETERS);
        String me = call.meUUID();
        String trackUUID = str(comment, "mTrackUUID");
        JsonObject track = s.mTracks.get(trackUUID);
        String owner = track == null ? null : str(track, "mUserUUID");
        JsonObject old = s.mComments.get(uuid);
        String author = old == null ? me : refUUID(old, "mUser");
        if (!me.equals(author) && !me.equals(owner))
            throw new Failure(BackendStandIn.ERROR_USER_NO_ACCESS, call.param("access_token"));
        JsonObject stored = comment.deepCopy();
        stored.add("mUser", BackendStore.userRef(author));
        stored.addProperty("mServerTimeStamp", s.nextStamp());
        s.mComments.put(uuid, stored);

        if (old != null || !isActive(stored))
            return;
        String parentUUID = str(stored, "mParentCommentUUID");
        String parentAuthor = parentUUID == null ? null : refUUID(s.mComments.get(parentUUID), "mUser");
        String photo = str(stored, "mPhotoName");
        boolean onPhoto = !isBlank(photo) && !BackendStore.COMMENT_LOCATION.equals(photo);
        if (parentAuthor != null)
            s.notify(parentAuthor, me, BackendStore.NOTIFICATION_REPLY_COMMENT, trackUUID, null, uuid);
        if (owner != null && !owner.equals(parentAuthor))
            s.notify(owner, me, onPhoto ? BackendStore.NOTIFICATION_PHOTO_COMMENT : BackendStore.NOTIFICATION_COMMENT,
                    trackUUID, null, onPhoto ? photo : null);
    }

    /** Body TrackComment (a removed one has mActive 2). */
    static Object saveComment(BackendStore s, Call call) throws Failure {
        storeComment(s, call.body(), call);
        return BackendStandIn.success("Comment has been successfully stored");
    }

    /** The older form: track_id, photo_name, comment_uuid, comment, parent_comment_uuid, time_stamp (s), time_zone. */
    static Object addComment(BackendStore s, Call call) throws Failure {
        JsonObject comment = new JsonObject();
        String uuid = call.param("comment_uuid");
        comment.addProperty("mUUID", uuid != null ? uuid : BackendStore.newUUID());
        comment.addProperty("mTrackUUID", call.mandatory("track_id"));
        comment.addProperty("mParentCommentUUID", call.param("parent_comment_uuid"));
        comment.addProperty("mComment", call.param("comment"));
        long seconds = call.longParam("time_stamp");
        comment.addProperty("mTimeStamp", seconds > 0 ? seconds * 1000 : System.currentTimeMillis());
        comment.addProperty("mTimeZone", call.param("time_zone"));
        comment.addProperty("mPhotoName", call.param("photo_name"));
        comment.addProperty("mActive", 1);
        storeComment(s, comment, call);
        return BackendStandIn.success("Comment has been successfully stored");
    }

    /** comment_uuid: marks the comment removed (mActive 2). */
    static Object deleteComment(BackendStore s, Call call) throws Failure {
        JsonObject comment = s.mComments.get(call.mandatory("comment_uuid"));
        if (comment == null)
            throw new Failure(BackendStandIn.ERROR_NO_COMMENT_FOUND);
        JsonObject changed = comment.deepCopy();
        changed.addProperty("mActive", 2);
        storeComment(s, changed, call);
        return BackendStandIn.success("Comment has been successfully deleted");
    }

    /**
     * Whether a comment or like on a track belongs in a reply: track_id (that track), user_uuid
     * (on that user's tracks or by that user); without either, on the caller's and friends'
     * tracks or by the caller. Rows on tracks the caller may not see are left out.
     */
    private static boolean isListed(BackendStore s, JsonObject row, Call call) {
        String me = call.meUUID();
        String trackId = call.param("track_id");
        String userUUID = call.param("user_uuid");
        String trackUUID = str(row, "mTrackUUID");
        String author = refUUID(row, "mUser");
        JsonObject track = trackUUID == null ? null : s.mTracks.get(trackUUID);
        String owner = track == null ? null : str(track, "mUserUUID");
        if (trackId != null && !trackId.equals(trackUUID))
            return false;
        if (userUUID != null && !userUUID.equals(owner) && !userUUID.equals(author))
            return false;
        if (trackId == null && userUUID == null && !me.equals(author) && (track == null || !s.isOwnOrFriends(track, me)))
            return false;
        if (track != null && !BackendStore.isVisible(track, me))
            return false;
        return num(row, "mServerTimeStamp", 0) > call.longParam("server_time_stamp");
    }

    /** track_id, user_uuid, server_time_stamp: comments (mSync 1). */
    static Object queryComments(BackendStore s, Call call) {
        JsonArray result = new JsonArray();
        for (JsonObject comment : s.mComments.values()) {
            if (isListed(s, comment, call)) {
                JsonObject copy = s.expand(comment, "mUser");
                copy.addProperty("mSync", 1);
                result.add(copy);
            }
        }
        return result;
    }

    //endregion

    //region Likes

    /** track_id, [photo_name], like=true|false: the caller's like on the track or photo. */
    static Object like(BackendStore s, Call call, boolean photo) throws Failure {
        String me = call.meUUID();
        String trackUUID = call.mandatory("track_id");
        String photoName = photo ? call.mandatory("photo_name") : null;
        JsonObject track = s.mTracks.get(trackUUID);
        if (track == null || !BackendStore.isVisible(track, me))
            throw new Failure(BackendStandIn.ERROR_NO_TRACK_FOUND);
        boolean like = "true".equalsIgnoreCase(call.param("like"));
        Map<String, JsonObject> likes = photo ? s.mPhotoLikes : s.mLikes;
        String key = photo ? trackUUID + "|" + photoName + "|" + me : trackUUID + "|" + me;
        JsonObject old = likes.get(key);
        boolean wasLiked = old != null && num(old, "mActive", 0) == 1;

        JsonObject row = new JsonObject();
        row.addProperty("mTrackUUID", trackUUID);
        row.add("mUser", BackendStore.userRef(me));
        if (photo)
            row.addProperty("mPhotoName", photoName);
        row.addProperty("mTimeStamp", System.currentTimeMillis());
        row.addProperty("mServerTimeStamp", s.nextStamp());
        row.addProperty("mActive", like ? 1 : 0);
        likes.put(key, row);

        if (like && !wasLiked)
            s.notify(str(track, "mUserUUID"), me, photo ? BackendStore.NOTIFICATION_PHOTO_LIKE : BackendStore.NOTIFICATION_LIKE,
                    trackUUID, null, photoName);
        return BackendStandIn.success(photo ? "Photo has been successfully liked" : "Track has been successfully liked");
    }

    /** track_id, user_uuid, server_time_stamp: likes or photo likes. */
    static Object getLikes(BackendStore s, Call call, boolean photo) {
        JsonArray result = new JsonArray();
        for (JsonObject like : (photo ? s.mPhotoLikes : s.mLikes).values()) {
            if (isListed(s, like, call))
                result.add(s.expand(like, "mUser"));
        }
        return result;
    }

    //endregion

    //region Share pages

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** map/tracks/get?track_id=, map/pois/get?poi_uuid=: a small page about a public track or POI. */
    static Object mapPage(BackendStore s, String path, Call call) {
        JsonObject row;
        String text;
        if (path.equals("map/tracks/get")) {
            String id = call.param("track_id");
            row = id == null ? null : s.mTracks.get(id);
            text = row == null ? null : str(row, "mComment");
        } else if (path.equals("map/pois/get")) {
            String id = call.param("poi_uuid");
            row = id == null ? null : s.mPOIs.get(id);
            text = row == null ? null : str(row, "mDescription");
        } else {
            return null;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Travel Tracker</title></head><body>\n");
        if (row == null || BackendStore.isPrivate(row) || !isActive(row)) {
            page.append("<p>Not found.</p>\n");
        } else {
            JsonObject owner = s.publicUser(str(row, "mUserUUID"));
            String name = str(owner, "mFullName");
            page.append("<h1>").append(html(isBlank(text) ? str(row, "mUUID") : text)).append("</h1>\n");
            page.append("<p>").append(html(isBlank(name) ? str(owner, "mName") : name)).append("</p>\n");
            if (row.has("mLatitude") && row.has("mLongitude"))
                page.append("<p>").append(row.get("mLatitude").getAsDouble()).append(", ")
                        .append(row.get("mLongitude").getAsDouble()).append("</p>\n");
        }
        return page.append("</body></html>\n").toString();
    }

    //endregion
}
