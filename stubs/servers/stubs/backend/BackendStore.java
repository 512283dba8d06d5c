// Stand-in for the app's own backend server (which can't be had): the in-memory store behind
// BackendStandIn. Rows are kept as JSON objects keyed by the Java field names the app's gson uses
// (mUUID, mUserUUID, ...); dates are kept as they come (epoch milliseconds).
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Everything the backend stores, with the helpers the calls share. Not thread safe by itself:
 * BackendStandIn runs every call while holding this object's lock.
 */
class BackendStore {

    // Notification types as in the app's DbSchema.NotificationsTable
    static final int NOTIFICATION_FRIEND_REQUEST = 0;
    static final int NOTIFICATION_FRIEND_APPROVED = 1;
    static final int NOTIFICATION_FRIEND_DECLINE = 2;
    static final int NOTIFICATION_COMMENT = 3;
    static final int NOTIFICATION_LIKE = 4;
    static final int NOTIFICATION_NEW_TRACK = 5;
    static final int NOTIFICATION_UPDATE_TRACK = 6;
    static final int NOTIFICATION_REPLY_COMMENT = 7;
    static final int NOTIFICATION_MESSAGE = 8;
    static final int NOTIFICATION_PHOTO_LIKE = 9;
    static final int NOTIFICATION_PHOTO_COMMENT = 10;
    static final int NOTIFICATION_NEW_TRACK_ONLINE = 11;
    static final int NOTIFICATION_USER_LOCATION_ONLINE = 13;
    static final int NOTIFICATION_NEW_POI = 14;
    static final int NOTIFICATION_UPDATE_POI = 15;

    /** User.mActive of an account deleted by its owner. */
    static final int USER_DELETED = 2;

    /** The photo name the app gives comments placed on the map rather than on a photo. */
    static final String COMMENT_LOCATION = "COMMENT_LOCATION";

    /** Fields of a User that only its owner gets back. */
    private static final String[] PRIVATE_USER_FIELDS = {
            "mPassword", "mAccessToken", "mRegistrationToken", "mFlickrAccessToken",
            "mFlickrAccessTokenSecret", "mMailRURefreshToken", "mVKAccessToken", "mVKAccessTokenPro",
            "mGooglePhotosRefreshToken", "mGooglePhotosRefreshTokenPro", "mMailRUUid", "mGoogleId",
            "mHideTracks", "mFavoritesTracks"
    };

    /** A notification with its recipient, handed out once by notifications/query. */
    static class Notice {
        final String mRecipientUUID;
        final JsonObject mNotification;
        boolean mDelivered;

        Notice(String recipientUUID, JsonObject notification) {
            mRecipientUUID = recipientUUID;
            mNotification = notification;
        }
    }

    final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    final Map<String, String> mTokens = new LinkedHashMap<>();
    final Map<String, JsonObject> mTracks = new LinkedHashMap<>();
    final Map<String, JsonObject> mComments = new LinkedHashMap<>();
    /** Keyed by track UUID + "|" + user UUID. */
    final Map<String, JsonObject> mLikes = new LinkedHashMap<>();
    /** Keyed by track UUID + "|" + photo name + "|" + user UUID. */
    final Map<String, JsonObject> mPhotoLikes = new LinkedHashMap<>();
    /** Directed rows (mUser -> mFriendUser), keyed by user UUID + "|" + friend user UUID. */
    final Map<String, JsonObject> mFriends = new LinkedHashMap<>();
    final Map<String, JsonObject> mMessages = new LinkedHashMap<>();
    final List<Notice> mNotices = new ArrayList<>();
    final Map<String, JsonObject> mPOIs = new LinkedHashMap<>();
    final Map<String, JsonObject> mBlobs = new LinkedHashMap<>();
    /** Keyed by user UUID. */
    final Map<String, JsonObject> mAvatars = new LinkedHashMap<>();
    /** Keyed by user UUID. */
    final Map<String, JsonObject> mLocations = new LinkedHashMap<>();
    final Set<String> mBlackListed = new TreeSet<>();

    private long mLastStamp;

    /** The server time stamp for a create or update: epoch milliseconds, always increasing. */
    long nextStamp() {
        mLastStamp = Math.max(System.currentTimeMillis(), mLastStamp + 1);
        return mLastStamp;
    }

    static String newUUID() {
        return UUID.randomUUID().toString();
    }

    //region Field helpers

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String name, long def) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull())
            return def;
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            return (long) e.getAsDouble();
        }
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A reference to a user by UUID, expanded to the user's public view on output. */
    static JsonObject userRef(String userUUID) {
        JsonObject ref = new JsonObject();
        ref.addProperty("mUUID", userUUID);
        return ref;
    }

    /** The UUID of an embedded user object, or null. */
    static String refUUID(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? str(e.getAsJsonObject(), "mUUID") : null;
    }

    //endregion

    //region Users

    JsonObject userByEmail(String email) {
        if (isBlank(email))
            return null;
        for (JsonObject user : mUsers.values()) {
            if (email.trim().equalsIgnoreCase(str(user, "mEmail")))
                return user;
        }
        return null;
    }

    JsonObject userByToken(String token) {
        String userUUID = token == null ? null : mTokens.get(token);
        return userUUID == null ? null : mUsers.get(userUUID);
    }

    static boolean isDeleted(JsonObject user) {
        return num(user, "mActive", 1) == USER_DELETED;
    }

    /** Sets the mHas...Access flags from the cloud tokens the user holds. */
    private static void setAccessFlags(JsonObject user) {
        user.addProperty("mHasFlickrAccess", !isBlank(str(user, "mFlickrAccessToken")));
        user.addProperty("mHasVKAccess", !isBlank(str(user, "mVKAccessToken")) || !isBlank(str(user, "mVKAccessTokenPro")));
        user.addProperty("mHasGooglePhotosAccess", !isBlank(str(user, "mGooglePhotosRefreshToken")) || !isBlank(str(user, "mGooglePhotosRefreshTokenPro")));
        user.addProperty("mHasMailRUAccess", !isBlank(str(user, "mMailRURefreshToken")));
    }

    /** The full user as its owner gets it back (password and tokens included). */
    JsonObject ownUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        setAccessFlags(copy);
        return copy;
    }

    /** Another user as embedded in replies: no password, tokens or cloud tokens. */
    JsonObject publicUser(String userUUID) {
        JsonObject user = userUUID == null ? null : mUsers.get(userUUID);
        if (user == null)
            return userRef(userUUID);
        JsonObject copy = user.deepCopy();
        setAccessFlags(copy);
        for (String name : PRIVATE_USER_FIELDS) {
            copy.remove(name);
        }
        return copy;
    }

    /** A copy of the row with each named user reference replaced by that user's public view. */
    JsonObject expand(JsonObject row, String... userFields) {
        JsonObject copy = row.deepCopy();
        for (String name : userFields) {
            String userUUID = refUUID(row, name);
            if (userUUID != null)
                copy.add(name, publicUser(userUUID));
        }
        return copy;
    }

    //endregion

    //region Friends

    JsonObject friendRow(String userUUID, String friendUUID) {
        return mFriends.get(userUUID + "|" + friendUUID);
    }

    boolean areFriends(String userUUID, String otherUUID) {
        JsonObject row = friendRow(userUUID, otherUUID);
        return row != null && num(row, "mActive", 0) == 1;
    }

    void putFriendRow(String userUUID, String friendUUID, int active) {
        JsonObject row = new JsonObject();
        row.add("mUser", userRef(userUUID));
        row.add("mFriendUser", userRef(friendUUID));
        row.addProperty("mTimeStamp", System.currentTimeMillis());
        row.addProperty("mActive", active);
        row.addProperty("mServerTimeStamp", nextStamp());
        mFriends.put(userUUID + "|" + friendUUID, row);
    }

    /** The users who are friends of the given one (active both ways). */
    List<String> friendsOf(String userUUID) {
        List<String> result = new ArrayList<>();
        for (JsonObject row : mFriends.values()) {
            if (userUUID.equals(refUUID(row, "mUser")) && num(row, "mActive", 0) == 1)
                result.add(refUUID(row, "mFriendUser"));
        }
        return result;
    }

    //endregion

    //region Tracks and POIs

    static boolean isPrivate(JsonObject trackOrPOI) {
        return "PRIVATE_TYPE".equals(str(trackOrPOI, "mAccessType"));
    }

    /** Whether the user may see this track or POI: the owner always, anyone else when public. */
    static boolean isVisible(JsonObject trackOrPOI, String userUUID) {
        return userUUID.equals(str(trackOrPOI, "mUserUUID")) || !isPrivate(trackOrPOI);
    }

    /** Whether the track or POI belongs to the user or one of the user's friends. */
    boolean isOwnOrFriends(JsonObject trackOrPOI, String userUUID) {
        String ownerUUID = str(trackOrPOI, "mUserUUID");
        return userUUID.equals(ownerUUID) || (ownerUUID != null && areFriends(userUUID, ownerUUID));
    }

    //endregion

    //region Notifications

    /**
     * Stores a notification for the recipient from the actor. The track or POI UUID and the tag may
     * be null. Nothing is stored when the recipient is the actor or does not exist.
     */
    void notify(String recipientUUID, String actorUUID, int type, String trackUUID, String poiUUID, String tag) {
        if (recipientUUID == null || recipientUUID.equals(actorUUID) || !mUsers.containsKey(recipientUUID))
            return;
        JsonObject notification = new JsonObject();
        notification.addProperty("mUUID", newUUID());
        notification.add("mUser", userRef(recipientUUID));
        notification.add("mFriendUser", userRef(actorUUID));
        notification.addProperty("mNotificationType", type);
        notification.addProperty("mActive", 1);
        notification.addProperty("mTrackUUID", trackUUID);
        notification.addProperty("mPOIUUID", poiUUID);
        notification.addProperty("mTimeStamp", System.currentTimeMillis());
        notification.addProperty("mTimeZone", TimeZone.getDefault().getID());
        notification.addProperty("mTag", tag);
        mNotices.add(new Notice(recipientUUID, notification));
    }

    /**
     * Whether the recipient still has a notification of one of these types about this track or
     * POI that notifications/query has not handed out yet.
     */
    boolean hasPendingNotice(String recipientUUID, String trackUUID, String poiUUID, int... types) {
        for (Notice notice : mNotices) {
            if (notice.mDelivered || !notice.mRecipientUUID.equals(recipientUUID))
                continue;
            JsonObject n = notice.mNotification;
            if (trackUUID != null && !trackUUID.equals(str(n, "mTrackUUID")))
                continue;
            if (poiUUID != null && !poiUUID.equals(str(n, "mPOIUUID")))
                continue;
            long type = num(n, "mNotificationType", -1);
            for (int t : types) {
                if (t == type)
                    return true;
            }
        }
        return false;
    }

    //endregion
}
