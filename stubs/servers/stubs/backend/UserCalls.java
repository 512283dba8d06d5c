// Stand-in for the app's own backend server: the users/ calls (register, login, Google login, reset
// password, apply, delete, query, get). A registered user is confirmed at once.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.backend.BackendStandIn.Call;
import static stubs.backend.BackendStandIn.Failure;
import static stubs.backend.BackendStore.num;
import static stubs.backend.BackendStore.str;

class UserCalls {

    /** The new password that each reset mailed, by e-mail address. */
    static final Map<String, String> MAILED_PASSWORDS = new ConcurrentHashMap<>();

    /** Fields users/apply never takes from the posted user. */
    private static final String[] SERVER_FIELDS = {
            "mUUID", "mAccessToken", "mRegistrationToken", "mActive", "mShowAdds", "mCreateTimeStamp",
            "mServerTimeStamp", "mHasFlickrAccess", "mHasVKAccess", "mHasGooglePhotosAccess", "mHasMailRUAccess"
    };

    /** The add_info parameter (UserAddInfo JSON) as an object, or null. */
    private static JsonObject addInfo(Call call) {
        String text = call.param("add_info");
        if (text == null)
            return null;
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A new active user with its access token, stored and returned. */
    private static JsonObject newUser(BackendStore s, String email, String password, Call call) {
        long now = System.currentTimeMillis();
        JsonObject user = new JsonObject();
        String userUUID = BackendStore.newUUID();
        String token = BackendStore.newUUID();
        user.addProperty("mUUID", userUUID);
        user.addProperty("mEmail", email);
        user.addProperty("mPassword", password);
        user.addProperty("mName", call.param("name"));
        user.addProperty("mFullName", call.param("fullname"));
        user.addProperty("mRegistrationToken", BackendStore.newUUID());
        user.addProperty("mAccessToken", token);
        user.addProperty("mTimeStamp", now);
        user.addProperty("mCreateTimeStamp", now);
        user.addProperty("mActive", 1);
        user.addProperty("mShowAdds", 1);
        user.addProperty("mFlickrAccessToken", call.param("flickr_access_token"));
        user.addProperty("mFlickrAccessTokenSecret", call.param("flickr_access_token_secret"));
        user.addProperty("mLocale", call.param("locale"));
        user.add("mAddInfo", addInfo(call));
        user.addProperty("mServerTimeStamp", s.nextStamp());
        s.mUsers.put(userUUID, user);
        s.mTokens.put(token, userUUID);
        return user;
    }

    /** Takes the add_info and locale a login sends, with a new time stamp. */
    private static void updateOnLogin(BackendStore s, JsonObject user, Call call) {
        JsonObject addInfo = addInfo(call);
        if (addInfo != null)
            user.add("mAddInfo", addInfo);
        if (call.param("locale") != null)
            user.addProperty("mLocale", call.param("locale"));
        user.addProperty("mServerTimeStamp", s.nextStamp());
    }

    private static void checkCanLogin(JsonObject user) throws Failure {
        if (BackendStore.isDeleted(user))
            throw new Failure(BackendStandIn.ERROR_USER_HAS_BEEN_DELETED);
        if (num(user, "mActive", 0) != 1)
            throw new Failure(BackendStandIn.ERROR_USER_IS_NOT_ACTIVE);
    }

    /** email, password (md5), name, fullname, flickr tokens, add_info, locale: the new user. */
    static Object register(BackendStore s, Call call) throws Failure {
        String email = call.mandatory("email").trim();
        String password = call.mandatory("password");
        if (s.userByEmail(email) != null)
            throw new Failure(BackendStandIn.ERROR_EMAIL_EXISTS);
        return s.publicUser(str(newUser(s, email, password, call), "mUUID"));
    }

    /** email, password (md5), add_info, locale: the full own user with its access token. */
    static Object login(BackendStore s, Call call) throws Failure {
        JsonObject user = s.userByEmail(call.mandatory("email"));
        String password = call.param("password");
        if (user == null || password == null || !password.equalsIgnoreCase(str(user, "mPassword")))
            throw new Failure(BackendStandIn.ERROR_WRONG_EMAIL_OR_PASSWORD);
        checkCanLogin(user);
        updateOnLogin(s, user, call);
        return s.ownUser(user);
    }

    /**
     * google_id, google_email, name, fullname, flickr tokens, add_info, locale: the user with that
     * Google id, else the one with that e-mail (now linked), else a new one.
     */
    static Object loginRegisterGoogle(BackendStore s, Call call) throws Failure {
        String googleId = call.mandatory("google_id");
        String googleEmail = call.param("google_email");
        JsonObject user = null;
        for (JsonObject u : s.mUsers.values()) {
            if (googleId.equals(str(u, "mGoogleId")))
                user = u;
        }
        if (user == null)
            user = s.userByEmail(googleEmail);
        if (user == null)
            user = newUser(s, googleEmail != null ? googleEmail : googleId, null, call);
        checkCanLogin(user);
        user.addProperty("mGoogleId", googleId);
        user.addProperty("mGoogleEmail", googleEmail);
        updateOnLogin(s, user, call);
        return s.ownUser(user);
    }

    /**
     * email: the password becomes a new one that the stand-in makes up and "mails": it is printed to
     * the log and kept in MAILED_PASSWORDS; the user (with its e-mail) is returned.
     */
    static Object resetPassword(BackendStore s, Call call) throws Failure {
        JsonObject user = s.userByEmail(call.mandatory("email"));
        if (user == null)
            throw new Failure(BackendStandIn.ERROR_EMAIL_DOES_NOT_EXIST);
        if (BackendStore.isDeleted(user))
            throw new Failure(BackendStandIn.ERROR_USER_HAS_BEEN_DELETED);
        String password = BackendStore.newUUID().substring(0, 8);
        user.addProperty("mPassword", md5(password));
        user.addProperty("mServerTimeStamp", s.nextStamp());
        MAILED_PASSWORDS.put(str(user, "mEmail"), password);
        System.out.println("BackendStandIn: mail to " + str(user, "mEmail") + ": your new password is " + password);
        return s.publicUser(str(user, "mUUID"));
    }

    /** The md5 hex of the text, as the app sends passwords. */
    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Body User: replaces the caller's own fields with the posted ones (password, Google id and
     * e-mail kept when not sent); returns the full own user.
     */
    static Object apply(BackendStore s, Call call) throws Failure {
        JsonObject posted = call.body();
        JsonObject me = call.mMe;
        String email = str(posted, "mEmail");
        if (email != null) {
            JsonObject other = s.userByEmail(email);
            if (other != null && other != me)
                throw new Failure(BackendStandIn.ERROR_EMAIL_EXISTS);
        }
        JsonObject updated = posted.deepCopy();
        for (String name : SERVER_FIELDS) {
            updated.remove(name);
            if (me.has(name))
                updated.add(name, me.get(name));
        }
        for (String name : new String[] {"mEmail", "mPassword", "mGoogleId", "mGoogleEmail"}) {
            if (!updated.has(name) && me.has(name))
                updated.add(name, me.get(name));
        }
        for (String name : me.keySet().toArray(new String[0])) {
            me.remove(name);
        }
        for (Map.Entry<String, JsonElement> entry : updated.entrySet()) {
            me.add(entry.getKey(), entry.getValue());
        }
        me.addProperty("mServerTimeStamp", s.nextStamp());
        return s.ownUser(me);
    }

    /** Marks the caller deleted; its token stops working and login answers error 46. */
    static Object deleteCurrentUser(BackendStore s, Call call) {
        call.mMe.addProperty("mActive", BackendStore.USER_DELETED);
        call.mMe.addProperty("mServerTimeStamp", s.nextStamp());
        s.mLocations.remove(call.meUUID());
        return BackendStandIn.success("You are successfully deleted Your account :(");
    }

    /** server_time_stamp: every user changed after it, as others see them. */
    static Object query(BackendStore s, Call call) {
        long since = call.longParam("server_time_stamp");
        JsonArray result = new JsonArray();
        for (JsonObject user : s.mUsers.values()) {
            if (num(user, "mServerTimeStamp", 0) > since)
                result.add(s.publicUser(str(user, "mUUID")));
        }
        return result;
    }

    /** user_uuid: a list holding that user. */
    static Object get(BackendStore s, Call call) throws Failure {
        String userUUID = call.mandatory("user_uuid");
        if (!s.mUsers.containsKey(userUUID))
            throw new Failure(BackendStandIn.ERROR_USER_NOT_EXISTS);
        JsonArray result = new JsonArray();
        result.add(s.publicUser(userUUID));
        return result;
    }
}
