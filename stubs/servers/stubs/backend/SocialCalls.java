// Stand-in for the app's own backend server: friends, messages, notifications, avatars and their
// blobs, online locations and the black-list flag.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import static stubs.backend.BackendStandIn.Call;
import static stubs.backend.BackendStandIn.Failure;
import static stubs.backend.BackendStore.num;
import static stubs.backend.BackendStore.refUUID;
import static stubs.backend.BackendStore.str;

class SocialCalls {

    //region Friends

    /** server_time_stamp: the friend rows with the caller on either side changed after it. */
    static Object queryFriends(BackendStore s, Call call) {
        String me = call.meUUID();
        long since = call.longParam("server_time_stamp");
        JsonArray result = new JsonArray();
        for (JsonObject row : s.mFriends.values()) {
            if ((me.equals(refUUID(row, "mUser")) || me.equals(refUUID(row, "mFriendUser")))
                    && num(row, "mServerTimeStamp", 0) > since)
                result.add(s.expand(row, "mUser", "mFriendUser"));
        }
        return result;
    }

    /** friend_user_uuid: a request from the caller (or the acceptance of that user's request). */
    static Object addFriend(BackendStore s, Call call) throws Failure {
        String me = call.meUUID();
        String friend = call.mandatory("friend_user_uuid");
        JsonObject friendUser = s.mUsers.get(friend);
        if (friendUser == null || BackendStore.isDeleted(friendUser))
            throw new Failure(BackendStandIn.ERROR_USER_NOT_EXISTS);
        if (friend.equals(me))
            throw new Failure(BackendStandIn.ERROR_ADD_FRIEND_FAILED);
        if (s.friendRow(friend, me) != null) {
            acceptRequest(s, friend, me);
        } else if (s.friendRow(me, friend) == null) {
            s.putFriendRow(me, friend, 0);
            s.notify(friend, me, BackendStore.NOTIFICATION_FRIEND_REQUEST, null, null, null);
        }
        return BackendStandIn.success("Friend has been successfully added");
    }

    /** Makes both rows active and tells the requester. */
    private static void acceptRequest(BackendStore s, String requester, String me) {
        boolean wereFriends = s.areFriends(requester, me) && s.areFriends(me, requester);
        if (wereFriends)
            return;
        s.putFriendRow(requester, me, 1);
        s.putFriendRow(me, requester, 1);
        s.notify(requester, me, BackendStore.NOTIFICATION_FRIEND_APPROVED, null, null, null);
    }

    /** user_uuid: accepts that user's request to the caller. */
    static Object acceptFriend(BackendStore s, Call call) throws Failure {
        String requester = call.mandatory("user_uuid");
        if (s.friendRow(requester, call.meUUID()) == null)
            throw new Failure(BackendStandIn.ERROR_ACCEPT_FRIEND_FAILED);
        acceptRequest(s, requester, call.meUUID());
        return BackendStandIn.success("Friend has been successfully accepted");
    }

    /** user_uuid: declines that user's request, or ends the friendship; both rows go. */
    static Object declineFriend(BackendStore s, Call call) throws Failure {
        String me = call.meUUID();
        String other = call.mandatory("user_uuid");
        boolean existed = s.mFriends.remove(other + "|" + me) != null;
        existed |= s.mFriends.remove(me + "|" + other) != null;
        if (existed)
            s.notify(other, me, BackendStore.NOTIFICATION_FRIEND_DECLINE, null, null, null);
        return BackendStandIn.success("Friend has been successfully declined");
    }

    //endregion

    //region Messages

    /** user_uuid (to), message_uuid, message, time_stamp (s), time_zone, service_desk. */
    static Object sendMessage(BackendStore s, Call call) throws Failure {
        String me = call.meUUID();
        String to = call.mandatory("user_uuid");
        if (!s.mUsers.containsKey(to))
            throw new Failure(BackendStandIn.ERROR_USER_NOT_EXISTS);
        String uuid = call.param("message_uuid");
        long stamp = s.nextStamp();
        long seconds = call.longParam("time_stamp");
        JsonObject message = new JsonObject();
        message.addProperty("mUUID", uuid != null ? uuid : BackendStore.newUUID());
        message.add("mFromUser", BackendStore.userRef(me));
        message.add("mToUser", BackendStore.userRef(to));
        message.addProperty("mMessage", call.param("message"));
        message.addProperty("mTimeStamp", seconds > 0 ? seconds * 1000 : System.currentTimeMillis());
        message.addProperty("mCreatedServerTimeStamp", stamp);
        message.addProperty("mTimeZone", call.param("time_zone"));
        String serviceDesk = call.param("service_desk");
        if (serviceDesk != null && serviceDesk.matches("-?\\d+"))
            message.addProperty("mServiceDesk", Integer.parseInt(serviceDesk));
        message.addProperty("mServerTimeStamp", stamp);
        message.addProperty("mActive", 1);
        s.mMessages.put(str(message, "mUUID"), message);
        s.notify(to, me, BackendStore.NOTIFICATION_MESSAGE, null, null, null);
        return BackendStandIn.success("Message has been successfully stored");
    }

    /**
     * user_uuid: the whole conversation of the caller with that user; else server_time_stamp: the
     * caller's messages changed after it. mNew is 1 on messages to the caller.
     */
    static Object queryMessages(BackendStore s, Call call) {
        String me = call.meUUID();
        String other = call.param("user_uuid");
        long since = call.longParam("server_time_stamp");
        JsonArray result = new JsonArray();
        for (JsonObject message : s.mMessages.values()) {
            String from = refUUID(message, "mFromUser");
            String to = refUUID(message, "mToUser");
            boolean listed = other != null
                    ? (me.equals(from) && other.equals(to)) || (other.equals(from) && me.equals(to))
                    : (me.equals(from) || me.equals(to)) && num(message, "mServerTimeStamp", 0) > since;
            if (listed) {
                JsonObject copy = s.expand(message, "mFromUser", "mToUser");
                copy.addProperty("mNew", me.equals(to) && !me.equals(from) ? 1 : 0);
                result.add(copy);
            }
        }
        return result;
    }

    /** message_uuid: marks a message of the caller's removed (mActive 0). */
    static Object deleteMessage(BackendStore s, Call call) throws Failure {
        String me = call.meUUID();
        JsonObject message = s.mMessages.get(call.mandatory("message_uuid"));
        if (message == null || (!me.equals(refUUID(message, "mFromUser")) && !me.equals(refUUID(message, "mToUser"))))
            throw new Failure(BackendStandIn.ERROR_NO_MESSAGE_FOUND);
        message.addProperty("mActive", 0);
        message.addProperty("mServerTimeStamp", s.nextStamp());
        return BackendStandIn.success("Message has been successfully deleted");
    }

    //endregion

    //region Notifications and black list

    /** The caller's notifications not handed out before (each is handed out once). */
    static Object queryNotifications(BackendStore s, Call call) {
        String me = call.meUUID();
        JsonArray result = new JsonArray();
        for (BackendStore.Notice notice : s.mNotices) {
            if (!notice.mDelivered && notice.mRecipientUUID.equals(me)) {
                notice.mDelivered = true;
                result.add(s.expand(notice.mNotification, "mUser", "mFriendUser"));
            }
        }
        return result;
    }

    /** A bare true or false. */
    static Object isBlackListed(BackendStore s, Call call) {
        return Boolean.toString(s.mBlackListed.contains(call.meUUID()));
    }

    /** Control call for tests (not made by the app): email, black_listed=true|false. */
    static Object setBlackListed(BackendStore s, Call call) throws Failure {
        JsonObject user = s.userByEmail(call.mandatory("email"));
        if (user == null)
            throw new Failure(BackendStandIn.ERROR_EMAIL_DOES_NOT_EXIST);
        if ("true".equalsIgnoreCase(call.param("black_listed")))
            s.mBlackListed.add(str(user, "mUUID"));
        else
            s.mBlackListed.remove(str(user, "mUUID"));
        return BackendStandIn.success("Black list flag has been set");
    }

    //endregion

    //region Online locations

    /** Body UserLocation: the caller's position; friends hear when the caller comes online. */
    static Object saveLocation(BackendStore s, Call call) throws Failure {
        String me = call.meUUID();
        JsonObject location = call.body().deepCopy();
        location.addProperty("mUserUUID", me);
        location.addProperty("mServerTimeStamp", s.nextStamp());
        boolean wasOnline = s.mLocations.containsKey(me);
        s.mLocations.put(me, location);
        if (!wasOnline) {
            for (String friend : s.friendsOf(me)) {
                s.notify(friend, me, BackendStore.NOTIFICATION_USER_LOCATION_ONLINE, null, null, null);
            }
        }
        return BackendStandIn.success("User location has been successfully stored");
    }

    /** The caller goes offline. */
    static Object deleteLocation(BackendStore s, Call call) {
        s.mLocations.remove(call.meUUID());
        return BackendStandIn.success("User location has been successfully deleted");
    }

    /** The positions of the caller's friends who are online. */
    static Object queryLocations(BackendStore s, Call call) {
        String me = call.meUUID();
        JsonArray result = new JsonArray();
        for (JsonObject location : s.mLocations.values()) {
            if (s.areFriends(me, str(location, "mUserUUID")))
                result.add(location.deepCopy());
        }
        return result;
    }

    //endregion

    //region Avatars and blobs

    /** Body UserAvatar with mBlob.mData: the caller's avatar; its image is kept as a blob. */
    static Object saveAvatar(BackendStore s, Call call) throws Failure {
        String me = call.meUUID();
        JsonObject posted = call.body();
        JsonElement blobElement = posted.get("mBlob");
        if (blobElement == null || !blobElement.isJsonObject())
            throw new Failure(BackendStandIn.ERROR_MANDATORY_PARAMETERS);
        JsonObject blob = blobElement.getAsJsonObject().deepCopy();
        if (str(blob, "mUUID") == null)
            blob.addProperty("mUUID", BackendStore.newUUID());
        String blobUUID = str(blob, "mUUID");
        s.mBlobs.put(blobUUID, blob);

        JsonObject avatar = new JsonObject();
        JsonObject blobRef = new JsonObject();
        blobRef.addProperty("mUUID", blobUUID);
        avatar.addProperty("mUserUUID", me);
        avatar.add("mTimeStamp", posted.has("mTimeStamp") ? posted.get("mTimeStamp") : new JsonPrimitive(System.currentTimeMillis()));
        avatar.add("mBlob", blobRef);
        avatar.addProperty("mSync", 1);
        avatar.addProperty("mServerTimeStamp", s.nextStamp());
        s.mAvatars.put(me, avatar);
        return BackendStandIn.success("User avatar information has been successfully updated in database.");
    }

    /** user_uuid: that user's avatar (blob id only), or every avatar without user_uuid. */
    static Object queryAvatars(BackendStore s, Call call) {
        String userUUID = call.param("user_uuid");
        JsonArray result = new JsonArray();
        for (JsonObject avatar : s.mAvatars.values()) {
            if (userUUID == null || userUUID.equals(str(avatar, "mUserUUID")))
                result.add(avatar.deepCopy());
        }
        return result;
    }

    /** blob_uuid: the blob {mUUID, mData}. */
    static Object getBlob(BackendStore s, Call call) throws Failure {
        JsonObject blob = s.mBlobs.get(call.mandatory("blob_uuid"));
        if (blob == null)
            throw new Failure(BackendStandIn.ERROR_NO_BLOB_FOUND);
        return blob.deepCopy();
    }

    //endregion
}
