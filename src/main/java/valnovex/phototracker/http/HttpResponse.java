/*
 * Builds the server's reply payloads: error replies are shared HttpResponse instances that pair a
 * numeric code from the nested CODE table with a user-facing description, and success replies are
 * ready-made strings computed once at class load. A caller takes an error constant and may derive
 * a copy with buildArgs, to fill format placeholders, and then addAdditionalErrorInfo, to attach
 * an exception message. It then calls toJson, which Gson serializes from the instance fields.
 * Nothing in the class mutates the shared constants, because each derivation returns a new object.
 * Success strings come in two forms: JSON objects built by SUCCESS, and bare description text from
 * SUCCESS_NO_CODE.
 */
package valnovex.phototracker.http;

import com.google.gson.Gson;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.utils.StringUtils;

public class HttpResponse {
    /**
     * Static, like TAG, so Gson leaves it out of every serialized reply; it is a compile-time
     * constant, so the message texts below concatenate it without depending on field order.
     */
    private static final String APPLICATION_NAME = "Travel Tracker";
    public static final String TAG = "TravelTracker";

    public int getErrorCode() {
        return ErrorCode;
    }

    public String getErrorDescription() {
        return ErrorDescription;
    }

    /**
     * These field names become the JSON keys "ErrorCode" and "ErrorDescription" when toJson or
     * SUCCESS serializes an instance, so renaming them changes what clients receive.
     */
    private int ErrorCode;
    private String ErrorDescription;

    /**
     * Serializes the whole instance with a fresh Gson. mAdditionalErrorInfo appears only when it
     * was set to a non-null message, since Gson skips null fields by default, and static fields
     * are never written. Example: ERROR_NO_TRACK_FOUND.toJson() yields an object with ErrorCode 10
     * and ErrorDescription "Track with provided id not found."
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Keeps the result as an object rather than a string, so callers can still derive formatted or
     * annotated copies before serializing.
     */
    private static HttpResponse ERROR(int code, String description) {
        return new HttpResponse(code, description);
    }

    /**
     * Serializes immediately, so every constant built with it is finished JSON text; for example
     * SUCCESS_DB_UPDATED holds an object with ErrorCode 0 and ErrorDescription "Database schema
     * was upgraded successfully." This runs once per constant during class initialization.
     */
    private static String SUCCESS(int code, String description) {
        return new Gson().toJson(new HttpResponse(code, description));
    }

    /**
     * Private, so instances come only from ERROR, SUCCESS and the two copying methods;
     * mAdditionalErrorInfo starts out null.
     */
    private HttpResponse(int code, String description) {
        ErrorCode = code;
        ErrorDescription = description;
    }

    /**
     * Returns the attached exception message, or StringUtils.EMPTY_STRING through
     * StringUtils.coalesce when nothing was attached, as on the shared constants themselves.
     */
    public String getAdditionalErrorInfo(){
        return StringUtils.coalesce(mAdditionalErrorInfo, StringUtils.EMPTY_STRING);
    }

    /**
     * Private and called only on a freshly built copy, which is what keeps the public constants
     * unchanged.
     */
    private void setAdditionalErrorInfo(String val) {
        mAdditionalErrorInfo = val;
    }

    /**
     * Null until addAdditionalErrorInfo sets it on a copy; serialized under the key
     * "mAdditionalErrorInfo" whenever it is non-null.
     */
    private String mAdditionalErrorInfo;

    /**
     * Returns a copy that carries the info, so the shared constants keep none. A null e throws
     * NullPointerException, and an exception with a null message leaves the getter returning the
     * empty fallback.
     */
    public HttpResponse addAdditionalErrorInfo(BackendException e){
        // Rebuilds from code and description only, so the new message replaces any info this
        // instance held rather than appending to it.
        HttpResponse response = new HttpResponse(ErrorCode, ErrorDescription);
        response.setAdditionalErrorInfo(e.getMessage());
        return response;
    }

    /**
     * Fills the printf-style placeholders in the description through String.format and returns a
     * new instance with the same code. Example: ERROR_USER_NO_ACCESS.buildArgs("abc") gives a
     * description whose second line reads "Your wrong access token is: abc.". String.format
     * ignores extra arguments and throws MissingFormatArgumentException when there are too few.
     * The copy drops any additional info, so call buildArgs before addAdditionalErrorInfo when
     * both are needed.
     */
    public HttpResponse buildArgs(Object... args){
        HttpResponse response = new HttpResponse(ErrorCode, String.format(ErrorDescription, args));
        return response;
    }

    /**
     * Each ERROR constant is one shared instance; hand out copies from buildArgs or
     * addAdditionalErrorInfo when a reply needs extra text. The codes come from CODE and are
     * distinct, so clients can tell errors apart by number alone.
     */
    public static final HttpResponse ERROR_MANDATORY_PARAMETERS =
            ERROR(CODE.ERROR_MANDATORY_PARAMETERS, "Mandatory parameters should be defined.");

    public static final HttpResponse ERROR_EMAIL_EXISTS =
            ERROR(CODE.ERROR_EMAIL_EXISTS,
                    "User with such e-mail is already existed. Please provide another e-mail address or use reset password function.");

    public static final HttpResponse ERROR_SAVE_USER_FAILED =
            ERROR(CODE.ERROR_SAVE_USER_FAILED,
                    "Error occurred when saving user information into database. Please try again.");

    public static final HttpResponse ERROR_USER_ALREADY_EXISTS =
            ERROR(CODE.ERROR_USER_ALREADY_EXISTS,
                    "Such user has not been registered. Please try to register the new user again.");

    public static final HttpResponse ERROR_USER_NOT_EXISTS =
            ERROR(CODE.ERROR_USER_NOT_EXISTS,
                    "Such user not exists. Please provide correct user information and try again.");

    public static final HttpResponse ERROR_WRONG_EMAIL_OR_PASSWORD =
            ERROR(CODE.ERROR_WRONG_EMAIL_OR_PASSWORD,
                    "Wrong user e-mail or password. Please try again.");

    /**
     * The embedded \n characters reach the JSON as escaped newlines, so clients can show the
     * message on several lines.
     */
    public static final HttpResponse ERROR_USER_IS_NOT_ACTIVE =
            ERROR(CODE.ERROR_USER_IS_NOT_ACTIVE,
                    "User is not active yet.\nYou should complete the registration process first in the provided e-mail box.\nThen try again to login.");

    /**
     * Carries code 46 from CODE.ERROR_USER_HAS_BEEN_DELETED; the constant name and the CODE entry
     * name are spelled differently, so search by either when tracing usages.
     */
    public static final HttpResponse ERROR_USER_HAS_BEE_DELETED =
            ERROR(CODE.ERROR_USER_HAS_BEEN_DELETED,
                    "This account has been deleted.\nIf you want to restore Your account please contact technical support.\nIt can be restored if it's not too late..");

    /**
     * The only error text here with a format specifier, %s, so it is meant to go through buildArgs
     * with the token value; calling toJson on it directly sends the literal %s.
     */
    public static final HttpResponse ERROR_USER_NO_ACCESS =
            ERROR(CODE.ERROR_USER_NO_ACCESS,
                    "You don't have access to " + APPLICATION_NAME + ".\nYour wrong access token is: %s.\nPlease log off and log in again.");

    public static final HttpResponse ERROR_INSERT_TRACK_FAILED =
            ERROR(CODE.ERROR_INSERT_TRACK_FAILED,
                    "Error occurred when inserting new track information into database. Please try again.");

    public static final HttpResponse ERROR_UPDATE_TRACK_FAILED =
            ERROR(CODE.ERROR_UPDATE_TRACK_FAILED,
                    "Error occurred when updating track information in database. Please try again.");

    public static final HttpResponse ERROR_NO_TRACK_FOUND =
            ERROR(CODE.ERROR_NO_TRACK_FOUND,
                    "Track with provided id not found.");

    public static final HttpResponse ERROR_DELETE_TRACK_FAILED =
            ERROR(CODE.ERROR_DELETE_TRACK_FAILED,
                    "Error occurred when deleting track information from database. Please try again.");

    public static final HttpResponse ERROR_QUERY_USER_FAILED =
            ERROR(CODE.ERROR_QUERY_USER_FAILED,
                    "Error occurred when trying to read user information from database. Please try again.");

    public static final HttpResponse ERROR_QUERY_TRACKS_FAILED =
            ERROR(CODE.ERROR_QUERY_TRACKS_FAILED,
                    "Error occurred when trying to read tracks from database. Please try again.");

    /**
     * Schema errors (14, 24, 25) are reported with the same shape as data errors, so a client
     * handles them through the same code switch.
     */
    public static final HttpResponse ERROR_SCHEMA_INIT_FAILED =
            ERROR(CODE.ERROR_SCHEMA_INIT_FAILED,
                    "Error occurred when init database. Please try again.");

    public static final HttpResponse ERROR_TRACK_LIKE_FAILED =
            ERROR(CODE.ERROR_TRACK_LIKE_FAILED,
                    "Error occurred when trying to like(unlike) track. Please try again.");

    public static final HttpResponse ERROR_QUERY_COMMENTS_FAILED =
            ERROR(CODE.ERROR_QUERY_COMMENTS_FAILED,
                    "Error occurred when trying to read comments from database. Please try again.");

    public static final HttpResponse ERROR_NO_COMMENT_FOUND =
            ERROR(CODE.ERROR_NO_COMMENT_FOUND,
                    "Comment with provided id not found.");

    public static final HttpResponse ERROR_UPDATE_COMMENT_FAILED =
            ERROR(CODE.ERROR_UPDATE_COMMENT_FAILED,
                    "Error occurred when trying to update comment. Please try again.");

    public static final HttpResponse ERROR_INSERT_COMMENT_FAILED =
            ERROR(CODE.ERROR_INSERT_COMMENT_FAILED,
                    "Error occurred when trying to insert new comment. Please try again.");

    public static final HttpResponse ERROR_QUERY_LIKES_FAILED =
            ERROR(CODE.ERROR_QUERY_LIKES_FAILED,
                    "Error occurred when trying to read likes information from database. Please try again.");

    public static final HttpResponse ERROR_QUERY_FRIENDS_FAILED =
            ERROR(CODE.ERROR_QUERY_FRIENDS_FAILED,
                    "Error occurred when trying to read friends information from database. Please try again.");

    public static final HttpResponse ERROR_ADD_FRIEND_FAILED =
            ERROR(CODE.ERROR_ADD_FRIEND_FAILED,
                    "Error occurred when trying to add new friend. Please try again.");

    public static final HttpResponse ERROR_ACCEPT_FRIEND_FAILED =
            ERROR(CODE.ERROR_ACCEPT_FRIEND_FAILED,
                    "Error occurred when trying to accept friend request. Please try again.");

    public static final HttpResponse ERROR_SCHEMA_GET_VERSION_FAILED =
            ERROR(CODE.ERROR_SCHEMA_GET_VERSION_FAILED,
                    "Error occurred when getting db version. Please try again.");

    public static final HttpResponse ERROR_SCHEMA_UPGRADE_FAILED =
            ERROR(CODE.ERROR_SCHEMA_UPGRADE_FAILED,
                    "Error occurred when upgrading db schema. Please try again.");

    /**
     * Unlike most neighbours, its name has no FAILED suffix, but it follows the same ERROR pattern
     * with its own code, 27.
     */
    public static final HttpResponse ERROR_CREATE_NOTIFICATION =
            ERROR(CODE.ERROR_CREATE_NOTIFICATION,
                    "Error creating notification. Please try again.");


    public static final HttpResponse ERROR_QUERY_NOTIFICATIONS_FAILED =
            ERROR(CODE.ERROR_QUERY_NOTIFICATIONS_FAILED,
                    "Error occurred when trying to read notifications from database. Please try again.");


    public static final HttpResponse ERROR_QUERY_MESSAGES_FAILED =
            ERROR(CODE.ERROR_QUERY_MESSAGES_FAILED,
                    "Error occurred when trying to read messages from database. Please try again.");

    public static final HttpResponse ERROR_NO_MESSAGE_FOUND =
            ERROR(CODE.ERROR_NO_MESSAGE_FOUND,
                    "Message with provided id not found.");

    public static final HttpResponse ERROR_UPDATE_MESSAGE_FAILED =
            ERROR(CODE.ERROR_UPDATE_MESSAGE_FAILED,
                    "Error occurred when trying to update message. Please try again.");

    public static final HttpResponse ERROR_INSERT_MESSAGE_FAILED =
            ERROR(CODE.ERROR_INSERT_MESSAGE_FAILED,
                    "Error occurred when trying to insert new message. Please try again.");

    public static final HttpResponse ERROR_DELETE_USER_FAILED =
            ERROR(CODE.ERROR_DELETE_USER_FAILED,
                    "Error occurred when deleting user from database. Please try again.");

    public static final HttpResponse ERROR_QUERY_PHOTO_LIKES_FAILED =
            ERROR(CODE.ERROR_QUERY_PHOTO_LIKES_FAILED,
                    "Error occurred when trying to read photo likes information from database. Please try again.");

    public static final HttpResponse ERROR_TRACK_PHOTO_LIKE_FAILED =
            ERROR(CODE.ERROR_TRACK_PHOTO_LIKE_FAILED,
                    "Error occurred when trying to like(unlike) photo in track. Please try again.");

    public static final HttpResponse ERROR_QUERY_USER_AVATARS_FAILED =
            ERROR(CODE.ERROR_QUERY_USER_AVATARS_FAILED,
                    "Error occurred when trying to read user avatars from database. Please try again.");

    public static final HttpResponse ERROR_INSERT_USER_AVATAR_FAILED =
            ERROR(CODE.ERROR_INSERT_USER_AVATAR_FAILED,
                    "Error occurred when inserting new user avatar information into database. Please try again.");

    public static final HttpResponse ERROR_UPDATE_USER_AVATAR_FAILED =
            ERROR(CODE.ERROR_UPDATE_USER_AVATAR_FAILED,
                    "Error occurred when updating user avatar information in database. Please try again.");

    public static final HttpResponse ERROR_QUERY_BLOBS_FAILED =
            ERROR(CODE.ERROR_QUERY_BLOBS_FAILED,
                    "Error occurred when trying to read blobs from database. Please try again.");

    public static final HttpResponse ERROR_NO_BLOB_FOUND =
            ERROR(CODE.ERROR_NO_BLOB_FOUND,
                    "Blob with provided id not found.");

    public static final HttpResponse ERROR_INSERT_BLOB_FAILED =
            ERROR(CODE.ERROR_INSERT_BLOB_FAILED,
                    "Error occurred when inserting new blob into database. Please try again.");

    public static final HttpResponse ERROR_UPDATE_BLOB_FAILED =
            ERROR(CODE.ERROR_UPDATE_BLOB_FAILED,
                    "Error occurred when updating blob in database. Please try again.");

    public static final HttpResponse ERROR_EMAIL_DOES_NOT_EXIST =
            ERROR(CODE.ERROR_EMAIL_DOES_NOT_EXIST,
                    "User with such e-mail are not registered. Please provide correct e-mail address and try again.");

    public static final HttpResponse ERROR_SEND_EMAIL_FAILED =
            ERROR(CODE.ERROR_SEND_EMAIL_FAILED,
                    "Error occurred when trying to send email to user. Please try again.");

    public static final HttpResponse ERROR_ASSIGN_ACCESS_TOKEN_FAILED =
            ERROR(CODE.ERROR_ASSIGN_ACCESS_TOKEN_FAILED, "Error occurred when assigning access token to the user. Please try again.");

    public static final HttpResponse ERROR_USER_IS_NOT_DELETED =
            ERROR(CODE.ERROR_USER_IS_NOT_DELETED, "User is not deleted. Nothing to restore.");

    /**
     * Error counterpart of SUCCESS_ALL_USERS_REGULAR.
     */
    public static final HttpResponse ERROR_MAKE_ALL_REGULAR =
            ERROR(CODE.ERROR_MAKE_ALL_REGULAR,
            "Error occurred when trying to make all users as regular users.");

    /**
     * Built with SUCCESS_NO_CODE, so this constant is the bare sentence, not JSON: the code
     * argument is accepted but discarded. Callers must not parse it as JSON or expect an ErrorCode
     * field. The same holds for both reset-password messages and the delete, restore and ads
     * user-completion messages below.
     */
    public static final String SUCCESS_REGISTRATION_COMPLETED =
            SUCCESS_NO_CODE(CODE.SUCCESS,
                    "Congratulations! You are successfully completed registration process. Now you can login in " + APPLICATION_NAME + ".");

    /**
     * Constants made with SUCCESS are JSON text with ErrorCode 0, the same shape as a serialized
     * error, so clients can branch on the code. They never carry additional info, since no
     * instance survives the serialization.
     */
    public static final String SUCCESS_DB_CREATED =
            SUCCESS(CODE.SUCCESS,
                    "Congratulations!!! Database was created. You are the true hacker :)");

    public static final String SUCCESS_DB_UPDATED =
            SUCCESS(CODE.SUCCESS,
                    "Database schema was upgraded successfully.");

    public static final String SUCCESS_TRACK_SAVED =
            SUCCESS(CODE.SUCCESS,
                    "Track has been successfully updated in database.");

    public static final String SUCCESS_TRACK_DELETED =
            SUCCESS(CODE.SUCCESS,
                    "Track has been successfully deleted from database");

    public static final String SUCCESS_TRACK_LIKED =
            SUCCESS(CODE.SUCCESS,
                    "Track has been successfully liked");

    public static final String SUCCESS_COMMENTED =
            SUCCESS(CODE.SUCCESS,
                    "Comment has been successfully stored");

    public static final String SUCCESS_COMMENT_DELETED =
            SUCCESS(CODE.SUCCESS,
                    "Comment has been successfully deleted");

    public static final String SUCCESS_FRIEND_ADDED =
            SUCCESS(CODE.SUCCESS,
                    "Friend has been successfully added");

    public static final String SUCCESS_FRIEND_ACCEPTED =
            SUCCESS(CODE.SUCCESS,
                    "Friend has been successfully accepted");

    public static final String SUCCESS_FRIEND_DECLINED =
            SUCCESS(CODE.SUCCESS,
                    "Friend has been successfully declined");

    public static final String SUCCESS_MESSAGED =
            SUCCESS(CODE.SUCCESS,
                    "Message has been successfully stored");

    public static final String SUCCESS_MESSAGE_DELETED =
            SUCCESS(CODE.SUCCESS,
                    "Message has been successfully deleted");

    public static final String SUCCESS_CLEARED_INACTIVE_USERS =
            SUCCESS(CODE.SUCCESS,
                    "Inactive users were successfully deleted");

    public static final String SUCCESS_PHOTO_LIKED =
            SUCCESS(CODE.SUCCESS,
                    "Photo has been successfully liked");

    public static final String SUCCESS_USER_AVATAR_SAVED =
            SUCCESS(CODE.SUCCESS,
                    "User avatar information has been successfully updated in database.");

    public static final String SUCCESS_BLOB_SAVED =
            SUCCESS(CODE.SUCCESS,
                    "Blob has been successfully updated in database.");

    /**
     * Plain text; APPLICATION_NAME is joined into the sentence at compile time, and the whole
     * string is returned unchanged by SUCCESS_NO_CODE.
     */
    public static final String SUCCESS_RESET_PASSWORD_SEND =
            SUCCESS_NO_CODE(CODE.SUCCESS,
                    "Great! You are successfully reset Your password. Now you can login with blank password. After you will logged in " +
                            APPLICATION_NAME + " we are strongly recommend you to set New password (please do not leave them blank for a long time)");

    public static final String SUCCESS_RESET_PASSWORD_COMPLETED =
            SUCCESS_NO_CODE(CODE.SUCCESS,
                    "Congratulations!\nYou are successfully reset Your password.\nNow you can login with blank password.\nAfter you will logged in " +
                    APPLICATION_NAME + " we are strongly recommend you to set New password\nPlease do not leave them blank for a long time.");

    public static final String SUCCESS_RECALC_ADD_INFO_USERS =
            SUCCESS(CODE.SUCCESS,
                    "Additional info of users were successfully updated");

    public static final String SUCCESS_DELETE_USER_COMPLETED =
            SUCCESS_NO_CODE(CODE.SUCCESS,
                    "You are successfully deleted Your account :(");

    public static final String SUCCESS_RESTORE_USER_COMPLETED =
            SUCCESS_NO_CODE(CODE.SUCCESS,
                    "The user has been restored. Now it is Active");

    public static final String SUCCESS_REMOVE_ADS_USER_COMPLETED =
            SUCCESS_NO_CODE(CODE.SUCCESS,
                    "The user has been freed from Ads. Now it is Premium user");

    public static final String SUCCESS_ADD_ADS_USER_COMPLETED =
            SUCCESS_NO_CODE(CODE.SUCCESS,
                    "The user has been assigned to watch Ads. Now it is regular user");

    /**
     * The JSON success counterpart of ERROR_MAKE_ALL_REGULAR, again carrying code 0.
     */
    public static final String SUCCESS_ALL_USERS_REGULAR =
            SUCCESS(CODE.SUCCESS, "All users are Regular now");

    /**
     * Takes a code only to keep the same call shape as SUCCESS, and returns the description
     * unchanged. Because this is a method, the field initializers above can call it even though it
     * is declared after them.
     */
    private static String SUCCESS_NO_CODE(int code, String description) {
        return description;
    }

    /**
     * Numeric codes: 0 for every success and 1 to 48 for errors, each error value used by exactly
     * one ERROR constant above. The values are compile-time constants, so they are inlined
     * wherever they are used, and any change to a number changes what clients receive. Although
     * CODE is an inner class, its constants are read as HttpResponse.CODE.NAME without an
     * instance.
     */
    public class CODE {
        public static final int SUCCESS = 0;
        public static final int ERROR_MANDATORY_PARAMETERS = 1;
        public static final int ERROR_EMAIL_EXISTS = 2;
        public static final int ERROR_SAVE_USER_FAILED = 3;
        public static final int ERROR_USER_ALREADY_EXISTS = 4;
        public static final int ERROR_WRONG_EMAIL_OR_PASSWORD = 5;
        public static final int ERROR_USER_IS_NOT_ACTIVE = 6;
        public static final int ERROR_USER_NO_ACCESS = 7;
        public static final int ERROR_INSERT_TRACK_FAILED = 8;
        public static final int ERROR_UPDATE_TRACK_FAILED = 9;
        public static final int ERROR_NO_TRACK_FOUND = 10;
        public static final int ERROR_DELETE_TRACK_FAILED = 11;
        public static final int ERROR_QUERY_USER_FAILED = 12;
        public static final int ERROR_QUERY_TRACKS_FAILED = 13;
        public static final int ERROR_SCHEMA_INIT_FAILED = 14;
        public static final int ERROR_TRACK_LIKE_FAILED = 15;
        public static final int ERROR_QUERY_COMMENTS_FAILED = 16;
        public static final int ERROR_NO_COMMENT_FOUND = 17;
        public static final int ERROR_UPDATE_COMMENT_FAILED = 18;
        public static final int ERROR_INSERT_COMMENT_FAILED = 19;
        public static final int ERROR_QUERY_LIKES_FAILED = 20;
        public static final int ERROR_QUERY_FRIENDS_FAILED = 21;
        public static final int ERROR_ADD_FRIEND_FAILED = 22;
        public static final int ERROR_ACCEPT_FRIEND_FAILED = 23;
        public static final int ERROR_SCHEMA_GET_VERSION_FAILED = 24;
        public static final int ERROR_SCHEMA_UPGRADE_FAILED = 25;
        /**
         * Listed out of numeric order among the later entries; the highest code in use is 48, so a
         * new code that reuses a lower value would collide with an existing error.
         */
        public static final int ERROR_USER_NOT_EXISTS = 26;
        public static final int ERROR_CREATE_NOTIFICATION = 27;
        public static final int ERROR_QUERY_NOTIFICATIONS_FAILED = 28;
        public static final int ERROR_QUERY_MESSAGES_FAILED = 29;
        public static final int ERROR_NO_MESSAGE_FOUND = 30;
        public static final int ERROR_UPDATE_MESSAGE_FAILED = 31;
        public static final int ERROR_INSERT_MESSAGE_FAILED = 32;
        public static final int ERROR_DELETE_USER_FAILED = 33;
        public static final int ERROR_QUERY_PHOTO_LIKES_FAILED = 34;
        public static final int ERROR_TRACK_PHOTO_LIKE_FAILED = 35;
        public static final int ERROR_QUERY_USER_AVATARS_FAILED = 36;
        public static final int ERROR_INSERT_USER_AVATAR_FAILED = 37;
        public static final int ERROR_UPDATE_USER_AVATAR_FAILED = 38;
        public static final int ERROR_QUERY_BLOBS_FAILED = 39;
        public static final int ERROR_NO_BLOB_FOUND = 40;
        public static final int ERROR_INSERT_BLOB_FAILED = 41;
        public static final int ERROR_UPDATE_BLOB_FAILED = 42;
        public static final int ERROR_EMAIL_DOES_NOT_EXIST = 43;
        public static final int ERROR_SEND_EMAIL_FAILED = 44;
        public static final int ERROR_ASSIGN_ACCESS_TOKEN_FAILED = 45;
        public static final int ERROR_USER_HAS_BEEN_DELETED = 46;
        public static final int ERROR_USER_IS_NOT_DELETED = 47;
        public static final int ERROR_MAKE_ALL_REGULAR = 48;
    }

}
