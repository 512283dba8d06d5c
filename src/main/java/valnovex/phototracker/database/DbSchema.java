/*
 * Holds the local database schema as constants. For each table, a nested class gives the table
 * name, a drop statement and a create statement. The create statement is built by joining the
 * column names from that class's own Cols class, and some tables also carry result-column aliases
 * or stored code values. Top-level integers are the codes written into the shared status columns
 * (active, sync, online, new, service desk). Two values read from the JVM when the class loads
 * supply the default time zone and locale baked into several create statements. The class only
 * builds strings and runs no SQL itself.
 */
package valnovex.phototracker.database;

import java.util.Locale;
import java.util.TimeZone;

import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;

/**
 * Has only static members, so it is never instantiated for state. Each nested table class can be
 * used on its own, and touching one that embeds the default time zone or locale first initializes
 * this outer class.
 */
public class DbSchema {

    // Database generic
    public static final String RECORD_COUNT = "record_count";
    /**
     * The name of the implicit row id that SQLite gives every table not declared WITHOUT ROWID.
     * None of the create statements below use that option, so every table here has one, including
     * TrackLocations, which has no primary key of its own.
     */
    public static final String ROW_ID = "rowid";
    /**
     * Codes for the various active columns. Tracks, Comments, Messages, Likes, PhotoLikes and POIs
     * default a new row to ACTIVE (1). Friends defaults to the literal 0, which equals NOT_ACTIVE.
     */
    public static final int NOT_ACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int DELETED = 2;
    /**
     * Codes for the Tracks online column. A row inserted without that column gets OFFLINE (0)
     * through the create statement's default.
     */
    public static final int ONLINE = 1;
    public static final int OFFLINE = 0;
    public static final int PREMIUM_USER = 1;
    /**
     * These are boxed Integers rather than ints. When concatenated into a create statement they
     * still render as 1 and 0, so the DEFAULT clause reads "DEFAULT 0" for NOT_SYNC.
     */
    public static final Integer SYNC = 1;
    public static final Integer NOT_SYNC = 0;
    /**
     * Values for the Messages service_desk column. A message inserted without that column defaults
     * to REGULAR_MESSAGE (0).
     */
    public static final int REGULAR_MESSAGE = 0;
    public static final int SERVICE_DESK_MESSAGE = 1;
    /**
     * Codes for the Messages new column. That column has no default in its create statement, so a
     * row inserted without it holds NULL, which matches neither code.
     */
    public static final int NEW = 1;
    public static final int NOT_NEW = 0;
    /**
     * Used as the DEFAULT for the Users show_adds column, so a user row inserted without that
     * column reads back 0.
     */
    public static final int SHOW_ADDS = 0;
    /**
     * Read once, when this class initializes, from the JVM's default time zone ID. The same string
     * is then placed between single quotes as the column default in every create statement that
     * uses it. If the zone ID is "UTC", the clause reads "time_zone TEXT DEFAULT 'UTC'". A later
     * change to the JVM default does not reach tables already created. Because the value is not a
     * compile-time constant, the create strings that embed it are built at class initialization
     * rather than inlined.
     */
    public static final String DEFAULT_TIME_ZONE = TimeZone.getDefault().getID();
    /**
     * Built from Locale.toString, which uses the underscore form such as "en_US" rather than a
     * language tag like "en-US". It is fixed at class initialization and quoted as the Users
     * locale default.
     */
    public static final String DEFAULT_LOCALE = Locale.getDefault().toString();

    // Tracks table
    public static final class TracksTable {

        public static final String NAME = "Tracks";
        /**
         * "if exists" makes this statement succeed when the table is absent. Running it followed
         * by SQL_CREATE_CLAUSE yields an empty table with the current column set, and every stored
         * row is lost.
         */
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * Columns written without a type (uuid, user_uuid, the times, comment, photo_files and
         * others) get no declared type and no default, so omitting them on insert stores NULL.
         * Only the typed columns carry defaults here. Sync starts at NOT_SYNC, active at ACTIVE,
         * track_type at the walk type, access_type at public, time_zone at the device zone, and
         * every climb and bounding-box value at 0. The primary key on uuid rejects a second row
         * with the same uuid unless the insert uses a conflict clause.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                + Cols.UUID + ", "
                + Cols.USER_UUID + ", "
                + Cols.START_TIME + ", "
                + Cols.END_TIME + ", "
                + Cols.DISTANCE + " real, "
                + Cols.COMMENT + ", "
                + Cols.COMMENT_TRANSLATED + ", "
                + Cols.TRACK_DATA + ", "
                + Cols.PHOTO_FILES + ", "
                + Cols.TIME_STAMP + ", "
                + Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", "
                + Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", "
                + Cols.SERVER_TIME_STAMP + ", "
                + Cols.TRACK_TYPE + " integer DEFAULT " + Track.TrackTypes.WALK_TRACK_TYPE + ", "
                + Cols.ACCESS_TYPE + " integer DEFAULT " + AccessTypes.PUBLIC_TYPE + ", "
                + Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', "
                + Cols.TOTAL_CLIMB + " real DEFAULT 0, "
                + Cols.TOTAL_CLIMB_UP + " real DEFAULT 0, "
                + Cols.TOTAL_CLIMB_DOWN + " real DEFAULT 0, "
                + Cols.SOUTHWEST_LATITUDE + " real DEFAULT 0, "
                + Cols.SOUTHWEST_LONGITUDE + " real DEFAULT 0, "
                + Cols.NORTHEAST_LATITUDE + " real DEFAULT 0, "
                + Cols.NORTHEAST_LONGITUDE + " real DEFAULT 0, "
                + Cols.ONLINE + " integer DEFAULT " + OFFLINE + ", "
                + Cols.MAX_CLIMB + " real DEFAULT 0, "
                + "PRIMARY KEY (" + Cols.UUID + ")"
                + ")";

        /**
         * Each string here is the column name written into SQL_CREATE_CLAUSE and used when reading
         * or writing that column. Changing a value changes the name only for tables created
         * afterwards, so an existing database keeps the old column name.
         */
        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String START_TIME = "start_time";
            public static final String END_TIME = "end_time";
            public static final String DISTANCE = "distance";
            public static final String COMMENT = "comment";
            public static final String COMMENT_TRANSLATED = "comment_translated";
            /**
             * Although this constant is marked deprecated, it is still listed in the Tracks create
             * statement, so new Tracks tables still get a track_data column.
             */
            @Deprecated
            public static final String TRACK_DATA = "track_data";
            public static final String PHOTO_FILES = "photo_files";
            public static final String TIME_STAMP = "time_stamp";
            public static final String SYNC = "sync";
            public static final String ACTIVE = "active";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String TRACK_TYPE = "track_type";
            public static final String ACCESS_TYPE = "access_type";
            public static final String TIME_ZONE = "time_zone";
            public static final String TOTAL_CLIMB = "total_climb";
            public static final String TOTAL_CLIMB_UP = "total_climb_up";
            public static final String TOTAL_CLIMB_DOWN = "total_climb_down";
            /**
             * The four bounding-box columns all default to 0. A track whose box was never written
             * therefore reads back as a box from (0, 0) to (0, 0), which cannot be told apart from
             * a real point at latitude 0, longitude 0.
             */
            public static final String SOUTHWEST_LATITUDE = "southwest_latitude";
            public static final String SOUTHWEST_LONGITUDE = "southwest_longitude";
            public static final String NORTHEAST_LATITUDE = "northeast_latitude";
            public static final String NORTHEAST_LONGITUDE = "northeast_longitude";
            public static final String ONLINE = "online";
            public static final String MAX_CLIMB = "max_climb";
        }
    }

    // TracksData table
    @Deprecated
    public static final class TracksDataTable {

        public static final String NAME = "TracksData";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * The key is the pair (track_uuid, track_data_index), so one track can own many rows, one
         * per index. Inserting an index already present for that track violates the key. An insert
         * that omits the index gets 0, so a second such insert for the same track collides.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.TRACK_UUID + ", "
                        + Cols.TRACK_DATA_INDEX + " integer DEFAULT 0, "
                        + Cols.TRACK_DATA + ", "
                        + "PRIMARY KEY (" + Cols.TRACK_UUID + "," + Cols.TRACK_DATA_INDEX + ")"
                        + ")";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String TRACK_DATA_INDEX = "track_data_index";
            public static final String TRACK_DATA = "track_data";
        }

        /**
         * These are separate constants from the one in TrackLocationsTable even where the value
         * matches. Editing one leaves the other unchanged.
         */
        public static final int TRACK_DATA_SHORT_PREVIEW_STEP = 10;
        public static final int TRACK_DATA_MAX_LENGTH = 1000;
    }

    // TrackLocations table
    public static final class TrackLocationsTable {

        public static final String NAME = "TrackLocations";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * No primary key is declared, so the same track_uuid and time_stamp pair may be inserted
         * any number of times. The only built-in per-row identity is rowid. Longitude and latitude
         * have no default and are NULL when omitted, while altitude defaults to 0.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.TRACK_UUID + ", "
                        + Cols.TIME_STAMP + ", "
                        + Cols.LONGITUDE + " real, "
                        + Cols.LATITUDE + " real, "
                        + Cols.ALTITUDE + " real DEFAULT 0"
                        + ")";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String LONGITUDE = "longitude";
            public static final String LATITUDE = "latitude";
            public static final String ALTITUDE = "altitude";
        }

        /**
         * Has the same value, 10, as TracksDataTable's constant but is a separate field, so the
         * two can drift apart if only one is changed.
         */
        public static final int TRACK_DATA_SHORT_PREVIEW_STEP = 10;
    }

    // Blobs table
    public static final class BlobsTable {

        public static final String NAME = "Blobs";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * One blob per uuid. The data column is declared BLOB, while uuid has no declared type.
         * UserAvatars refers to rows here only by holding a uuid string in blob_uuid. No foreign
         * key is declared, so deleting a blob leaves that reference in place.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                + Cols.UUID + ", "
                + Cols.DATA + " BLOB, "
                + "PRIMARY KEY (" + Cols.UUID + ")"
                + ")";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String DATA = "data";
        }
    }

    // Users table
    public static final class UsersTable {

        public static final String NAME = "Users";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * Only active, show_adds, locale and photo_cloud_type carry a type. Active has no default,
         * so a user row inserted without it reads NULL rather than ACTIVE or NOT_ACTIVE.
         * Photo_cloud_type defaults to User.PhotoCloudTypes.NONE, and locale defaults to the
         * device locale captured at class load. The primary key on uuid allows one row per user.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.UUID + ", "
                        + Cols.EMAIL + ", "
                        + Cols.PASSWORD + ", "
                        + Cols.NAME + ", "
                        + Cols.FULL_NAME + ", "
                        + Cols.REGISTRATION_TOKEN + ", "
                        + Cols.ACCESS_TOKEN + ", "
                        + Cols.ACTIVE + " integer" + ", "
                        + Cols.TIME_STAMP + ", "
                        + Cols.FLICKR_ACCESS_TOKEN + ", "
                        + Cols.FLICKR_ACCESS_TOKEN_SECRET + ", "
                        + Cols.FAVORITES_DATA + ", "
                        + Cols.SHOW_ADDS + " integer DEFAULT " + SHOW_ADDS + ", "
                        + Cols.ADD_INFO + ", "
                        + Cols.LOCALE + " TEXT DEFAULT '" + DEFAULT_LOCALE + "', "
                        + Cols.GOOGLE_ID + ", "
                        + Cols.GOOGLE_EMAIL + ", "
                        + Cols.CREATE_TIME_STAMP + ", "
                        + Cols.HIDE_TRACKS_DATA + ", "
                        + Cols.PHOTO_CLOUD_TYPE + " integer DEFAULT " + User.PhotoCloudTypes.NONE + ", "
                        + Cols.MAILRU_REFRESH_TOKEN + ", "
                        + Cols.MAILRU_UID + ", "
                        + Cols.VK_ACCESS_TOKEN + ", "
                        + Cols.VK_ACCESS_TOKEN_PRO + ", "
                        + Cols.GOOGLE_PHOTOS_ACCESS_TOKEN + ", "
                        + Cols.GOOGLE_PHOTOS_ACCESS_TOKEN_PRO + ", "
                        + Cols.SERVER_TIME_STAMP + ", "
                        + "PRIMARY KEY (" + Cols.UUID + ")"
                        + ")";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String EMAIL = "email";
            public static final String PASSWORD = "password";
            public static final String NAME = "name";
            public static final String FULL_NAME = "full_name";
            public static final String REGISTRATION_TOKEN = "registration_token";
            public static final String ACCESS_TOKEN = "access_token";
            public static final String ACTIVE = "active";
            public static final String TIME_STAMP = "time_stamp";
            public static final String FLICKR_ACCESS_TOKEN = "flickr_access_token";
            public static final String FLICKR_ACCESS_TOKEN_SECRET = "flickr_access_token_secret";
            public static final String FAVORITES_DATA = "favorites_data";
            public static final String SHOW_ADDS = "show_adds";
            public static final String ADD_INFO = "add_info";
            public static final String LOCALE = "locale";
            public static final String GOOGLE_ID = "google_id";
            public static final String GOOGLE_EMAIL = "google_email";
            public static final String CREATE_TIME_STAMP = "create_time_stamp";
            public static final String HIDE_TRACKS_DATA = "hide_tracks_data";
            public static final String PHOTO_CLOUD_TYPE = "photo_cloud_type";
            /**
             * This constant's name says refresh token, but its value is a column name ending in
             * _access_token. Queries must go through the constant, not a name guessed from it.
             */
            public static final String MAILRU_REFRESH_TOKEN = "mailru_access_token";
            public static final String MAILRU_UID = "mailru_uid";
            public static final String VK_ACCESS_TOKEN = "vk_access_token";
            public static final String VK_ACCESS_TOKEN_PRO = "vk_access_token_pro";
            public static final String GOOGLE_PHOTOS_ACCESS_TOKEN = "google_photos_access_token";
            public static final String GOOGLE_PHOTOS_ACCESS_TOKEN_PRO = "google_photos_access_token_pro";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }
    }

    // Comments table
    public static final class CommentsTable {

        public static final String NAME = "Comments";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * Replies are stored in the same table. parent_comment_uuid holds another comment's uuid,
         * with no foreign key, so nothing in the schema stops a reply from pointing at a removed
         * or missing comment. Latitude and longitude default to 0, sync to NOT_SYNC and active to
         * ACTIVE.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                + Cols.UUID + ", "
                + Cols.TRACK_UUID + ", "
                + Cols.USER_UUID + ", "
                + Cols.PARENT_COMMENT_UUID + ", "
                + Cols.COMMENT + ", "
                + Cols.COMMENT_TRANSLATED + ", "
                + Cols.TIME_STAMP + ", "
                + Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', "
                + Cols.PHOTO_NAME + ", "
                + Cols.SERVER_TIME_STAMP + ", "
                + Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", "
                + Cols.LATITUDE + " real DEFAULT 0, "
                + Cols.LONGITUDE + " real DEFAULT 0, "
                + Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", "
                + "PRIMARY KEY (" + Cols.UUID + ")"
                + ")";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String TRACK_UUID = "track_uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String PARENT_COMMENT_UUID = "parent_comment_uuid";
            public static final String COMMENT = "comment";
            public static final String COMMENT_TRANSLATED = "comment_translated";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            public static final String PHOTO_NAME = "photo_name";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String ACTIVE = "active";
            public static final String LATITUDE = "latitude" ;
            public static final String LONGITUDE = "longitude";
            public static final String SYNC = "sync";
        }
    }

    // Messages table
    public static final class MessagesTable {

        public static final String NAME = "Messages";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * The new column is untyped and has no default, unlike service_desk (REGULAR_MESSAGE) and
         * active (ACTIVE). An insert that leaves it out stores NULL rather than NEW or NOT_NEW.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                + Cols.UUID + ", "
                + Cols.FROM_USER_UUID + ", "
                + Cols.TO_USER_UUID + ", "
                + Cols.MESSAGE + ", "
                + Cols.MESSAGE_TRANSLATED + ", "
                + Cols.NEW + ", "
                + Cols.TIME_STAMP + ", "
                + Cols.CREATED_SERVER_TIME_STAMP + ", "
                + Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', "
                + Cols.SERVICE_DESK + " integer DEFAULT " + REGULAR_MESSAGE + ", "
                + Cols.SERVER_TIME_STAMP + ", "
                + Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", "
                + "PRIMARY KEY (" + Cols.UUID + ")"
                + ")";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String FROM_USER_UUID = "from_user_uuid";
            public static final String TO_USER_UUID = "to_user_uuid";
            public static final String MESSAGE = "message";
            public static final String MESSAGE_TRANSLATED = "message_translated";
            public static final String NEW = "new";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            /**
             * These two names are crossed. CREATED_SERVER_TIME_STAMP resolves to the column
             * literally named server_time_stamp, while SERVER_TIME_STAMP resolves to
             * real_server_time_stamp. Code that writes the literal "server_time_stamp" for
             * Messages hits the created-time column.
             */
            public static final String CREATED_SERVER_TIME_STAMP = "server_time_stamp";
            public static final String SERVICE_DESK = "service_desk";
            public static final String SERVER_TIME_STAMP = "real_server_time_stamp";
            public static final String ACTIVE = "active";
        }

        /**
         * None of these names appear in the Messages create statement, so they name no stored
         * column of this table.
         */
        public static final class ColAliases {
            public static final String FROM_USER_NAME = "from_user_name";
            public static final String FROM_USER_FULL_NAME = "from_user_full_name";
            public static final String TO_USER_NAME = "to_user_name";
            public static final String TO_USER_FULL_NAME = "to_user_full_name";
        }
    }

    // Friends table
    public static final class FriendsTable {

        public static final String NAME = "Friends";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * The key (user_uuid, friend_user_uuid) is ordered. The rows (A, B) and (B, A) are
         * distinct, so one row does not by itself make a link visible from both sides. Active
         * defaults to the literal 0 here, unlike the other tables.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                + Cols.USER_UUID + ", "
                + Cols.FRIEND_USER_UUID + ", "
                + Cols.TIME_STAMP + ", "
                + Cols.ACTIVE + " integer DEFAULT 0, "
                + Cols.SERVER_TIME_STAMP + ", "
                + "PRIMARY KEY (" + Cols.USER_UUID + ", " + Cols.FRIEND_USER_UUID + ")"
                + ")";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String FRIEND_USER_UUID = "friend_user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String ACTIVE = "active";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }

        /**
         * These names are not columns of the Friends create statement. Their spellings are used
         * exactly as written, including FRIEND_GOGLE_ID, whose value is friend_google_id.
         */
        public static final class ColAliases {
            public static final String FRIEND_NAME = "friend_name";
            public static final String FRIEND_FULL_NAME = "friend_full_name";
            public static final String FRIEND_ACTIVE = "friend_active";
            public static final String FRIEND_FLICKR_ACCESS_TOKEN = "friend_flickr_access_token";
            public static final String FRIEND_GOGLE_ID = "friend_google_id";
            public static final String FRIEND_GOOGLE_EMAIL = "friend_google_email";
            /**
             * Its value is the same string as UsersTable.Cols.SHOW_ADDS, with no friend_ prefix. A
             * result set holding both would see two columns named show_adds.
             */
            public static final String SHOW_ADDS = "show_adds";
            public static final String FRIEND_MAILRU_ACCESS_TOKEN = "friend_mailru_access_token";
            public static final String FRIEND_VK_ACCESS_TOKEN = "friend_vk_access_token";
            public static final String FRIEND_VK_ACCESS_TOKEN_PRO = "friend_vk_access_token_pro";
            public static final String FRIEND_GOOGLE_PHOTOS_ACCESS_TOKEN = "friend_google_photos_access_token";
            public static final String FRIEND_GOOGLE_PHOTOS_ACCESS_TOKEN_PRO = "friend_google_photos_access_token_pro";
        }
    }

    // UserAvatars table
    public static final class UserAvatarsTable {

        public static final String NAME = "UserAvatars";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * The primary key on user_uuid allows at most one avatar row per user. Sync defaults to
         * NOT_SYNC, so a newly inserted avatar row starts unsynced unless the insert sets it.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.USER_UUID + ", "
                        + Cols.TIME_STAMP + ", "
                        + Cols.BLOB_UUID + ", "
                        + Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", "
                        + Cols.SERVER_TIME_STAMP + ", "
                        + "PRIMARY KEY (" + Cols.USER_UUID + ")"
                        + ")";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String BLOB_UUID = "blob_uuid";
            public static final String SYNC = "sync";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }
    }

    // Likes table
    public static final class LikesTable {

        public static final String NAME = "Likes";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * One row per (track_uuid, user_uuid) pair. A second like by the same user on the same
         * track violates the key, so it has to update the existing row, for example to change
         * active. Active defaults to ACTIVE.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.TRACK_UUID + ", "
                        + Cols.USER_UUID + ", "
                        + Cols.TIME_STAMP + ", "
                        + Cols.SERVER_TIME_STAMP + ", "
                        + Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", "
                        + "PRIMARY KEY (" + Cols.TRACK_UUID + ", " + Cols.USER_UUID + ")"
                        + ")";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String ACTIVE = "active";
        }
    }

    // PhotoLikes table
    public static final class PhotoLikesTable {

        public static final String NAME = "PhotoLikes";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * The key adds photo_name to the track and user pair. One user can like several photos of
         * a track, but each photo only once, and a repeat insert violates the key.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.TRACK_UUID + ", "
                        + Cols.USER_UUID + ", "
                        + Cols.PHOTO_NAME + ", "
                        + Cols.TIME_STAMP + ", "
                        + Cols.SERVER_TIME_STAMP + ", "
                        + Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", "
                        + "PRIMARY KEY (" + Cols.TRACK_UUID + ", " + Cols.USER_UUID + ", " + Cols.PHOTO_NAME + ")"
                        + ")";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String PHOTO_NAME = "photo_name";
            public static final String TIME_STAMP = "time_stamp";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String ACTIVE = "active";
        }
    }

    // UserLocations table
    public static final class UserLocationsTable {

        public static final String NAME = "UserLocations";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * Keyed on user_uuid alone, so the table holds one location row per user, and a second
         * insert for the same user conflicts. Coordinates and altitude default to 0, and
         * history_data is untyped with no default.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                + Cols.USER_UUID + ", "
                + Cols.TIME_STAMP + ", "
                + Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', "
                + Cols.SERVER_TIME_STAMP + ", "
                + Cols.LONGITUDE + " real DEFAULT 0, "
                + Cols.LATITUDE + " real DEFAULT 0, "
                + Cols.ALTITUDE + " real DEFAULT 0, "
                + Cols.HISTORY_DATA + ", "
                + "PRIMARY KEY (" + Cols.USER_UUID + ")"
                + ")";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String ALTITUDE = "altitude";
            public static final String HISTORY_DATA = "history_data";
        }
    }

    // UserBlackList table
    public static final class UserBlackListTable {

        public static final String NAME = "UserBlackList";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * One row per user_uuid, with an untyped comment and server time stamp. No column here
         * records who made the entry.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.USER_UUID + ", "
                        + Cols.COMMENT + ", "
                        + Cols.SERVER_TIME_STAMP + ", "
                        + "PRIMARY KEY (" + Cols.USER_UUID + ")"
                        + ")";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String COMMENT = "comment";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }
    }

    // Notifications table
    public static final class NotificationsTable {

        public static final String NAME = "Notifications";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * Active here has no type and no default, unlike the other tables, so a notification
         * inserted without it stores NULL. Notification_type is also untyped and is meant to hold
         * one of the integer codes listed below. Only time_zone carries a default.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                        + Cols.UUID + ", "
                        + Cols.USER_UUID + ", "
                        + Cols.FRIEND_USER_UUID + ", "
                        + Cols.NOTIFICATION_TYPE + ", "
                        + Cols.ACTIVE + ", "
                        + Cols.TRACK_UUID + ", "
                        + Cols.POI_UUID + ", "
                        + Cols.TIME_STAMP + ", "
                        + Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', "
                        + Cols.TAG + ", "
                        + "PRIMARY KEY (" + Cols.UUID + ")"
                        + ")";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String FRIEND_USER_UUID = "friend_user_uuid";
            public static final String NOTIFICATION_TYPE = "notification_type";
            public static final String ACTIVE = "active";
            public static final String TRACK_UUID = "track_uuid";
            public static final String POI_UUID = "poi_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            public static final String TAG = "tag";
        }

        public static final class ColAliases {
            public static final String FRIEND_NAME = "friend_name";
            public static final String FRIEND_FULL_NAME = "friend_full_name";
        }

        /**
         * Codes for the notification_type column, numbered consecutively from 0 to 15. Stored rows
         * hold these numbers, so renumbering an existing code changes the meaning of rows already
         * written.
         */
        public static final int NOTIFICATION_FRIEND_REQUEST = 0;
        public static final int NOTIFICATION_FRIEND_APPROVED = 1;
        public static final int NOTIFICATION_FRIEND_DECLINE = 2;
        public static final int NOTIFICATION_COMMENT = 3;
        public static final int NOTIFICATION_LIKE = 4;
        public static final int NOTIFICATION_NEW_TRACK = 5;
        public static final int NOTIFICATION_UPDATE_TRACK = 6;
        public static final int NOTIFICATION_REPLY_COMMENT = 7;
        public static final int NOTIFICATION_MESSAGE = 8;
        public static final int NOTIFICATION_PHOTO_LIKE = 9;
        public static final int NOTIFICATION_PHOTO_COMMENT = 10;
        public static final int NOTIFICATION_NEW_TRACK_ONLINE = 11;
        public static final int NOTIFICATION_GPX_UPLOADED = 12;
        public static final int NOTIFICATION_USER_LOCATION_ONLINE = 13;
        public static final int NOTIFICATION_NEW_POI = 14;
        public static final int NOTIFICATION_UPDATE_POI = 15;
    }

    // POIs table
    public static final class POITable {

        public static final String NAME = "POIs";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
        /**
         * Shares the track defaults: sync starts at NOT_SYNC, active at ACTIVE and access_type at
         * AccessTypes.PUBLIC_TYPE. Latitude and longitude default to 0, so an unplaced point reads
         * as (0, 0). Description, create_time and photo_files are untyped and NULL when omitted.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME + "("
                + Cols.UUID + ", "
                + Cols.USER_UUID + ", "
                + Cols.DESCRIPTION + ", "
                + Cols.CREATE_TIME + ", "
                + Cols.PHOTO_FILES + ", "
                + Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", "
                + Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", "
                + Cols.ACCESS_TYPE + " integer DEFAULT " + AccessTypes.PUBLIC_TYPE + ", "
                + Cols.LATITUDE + " real DEFAULT 0, "
                + Cols.LONGITUDE + " real DEFAULT 0, "
                + Cols.TIME_STAMP + ", "
                + Cols.SERVER_TIME_STAMP + ", "
                + Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', "
                + "PRIMARY KEY (" + Cols.UUID + ")"
                + ")";

        /**
         * The order of constants here does not matter. Column order in the table comes from
         * SQL_CREATE_CLAUSE, which for example places time_stamp before time_zone even though they
         * are listed the other way round here.
         */
        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String DESCRIPTION = "description";
            public static final String CREATE_TIME = "create_time";
            public static final String PHOTO_FILES = "photo_files";
            public static final String SYNC = "sync";
            public static final String ACTIVE = "active";
            public static final String ACCESS_TYPE = "access_type";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String TIME_ZONE = "time_zone";
            public static final String TIME_STAMP = "time_stamp";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }
    }
}
