/*
 * Defines a fixed set of notification descriptors, each pairing a numeric id with a channel id
 * string, a channel name and an importance level, all held by NotificationDescriptorBase. Private
 * string constants feed the public static descriptors, and ErrorNotification, for example, builds
 * on ERROR. Most descriptors take the base default importance of 2, while ERROR and NEW_TRACK_LIVE
 * pass 3. The copy constructor keeps a descriptor's channel and importance but draws a new id from
 * the clock, which lets template descriptors be copied under distinct ids.
 */
package valnovex.phototracker.notification;

/**
 * Static fields initialise in textual order, and Java rejects a forward reference by simple name
 * in a static initializer, so DEFAULT and FLICKR_UPLOAD_GROUP must stay declared above the
 * descriptors that call getId on them.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class NotificationDescriptor extends NotificationDescriptorBase {

    //region Channels

    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "DEFAULT_NOTIFICATION_CHANNEL_ID";
    // Each channel is a pair: the _ID string is what getChannelId returns and the _NAME string is
    // what getChannelName returns. These private strings are read only by the descriptor constants
    // further down, so renaming an _ID changes the channel id every descriptor built on it
    // reports.
    private static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Default";

    private static final String USER_ADD_NOTIFICATION_CHANNEL_ID = "USER_ADD_NOTIFICATION_CHANNEL_ID";
    private static final String USER_ADD_NOTIFICATION_CHANNEL_NAME = "Friend requestUpdates received";

    private static final String USER_ACCEPT_NOTIFICATION_CHANNEL_ID = "USER_ACCEPT_NOTIFICATION_CHANNEL_ID";
    private static final String USER_ACCEPT_NOTIFICATION_CHANNEL_NAME = "Friend requestUpdates accepted";

    private static final String USER_DECLINE_NOTIFICATION_CHANNEL_ID = "USER_DECLINE_NOTIFICATION_CHANNEL_ID";
    private static final String USER_DECLINE_NOTIFICATION_CHANNEL_NAME = "Friend requestUpdates declined";

    private static final String LIKE_NOTIFICATION_CHANNEL_ID = "LIKE_NOTIFICATION_CHANNEL_ID";
    private static final String LIKE_NOTIFICATION_CHANNEL_NAME = "Track was liked";

    private static final String COMMENT_NOTIFICATION_CHANNEL_ID = "COMMENT_NOTIFICATION_CHANNEL_ID";
    private static final String COMMENT_NOTIFICATION_CHANNEL_NAME = "Track was comment";

    private static final String NEW_TRACK_NOTIFICATION_CHANNEL_ID = "NEW_TRACK_NOTIFICATION_CHANNEL_ID";
    private static final String NEW_TRACK_NOTIFICATION_CHANNEL_NAME = "New track was recorded";

    private static final String UPDATE_TRACK_NOTIFICATION_CHANNEL_ID = "UPDATE_TRACK_NOTIFICATION_CHANNEL_ID";
    private static final String UPDATE_TRACK_NOTIFICATION_CHANNEL_NAME = "Track was updated";

    private static final String GPX_UPLOADED_NOTIFICATION_CHANNEL_ID = "GPX_UPLOADED_NOTIFICATION_CHANNEL_ID";
    private static final String GPX_UPLOADED_NOTIFICATION_CHANNEL_NAME = "Created from GPX file";

    // The per-service upload channels for the track, Flickr, Mail.ru and Google Photos stay
    // separate from the _GROUP channels below. A running upload and a finished group therefore
    // never report the same channel id.
    private static final String UPLOAD_TRACK_NOTIFICATION_CHANNEL_ID = "UPLOAD_TRACK_NOTIFICATION_CHANNEL_ID";
    private static final String UPLOAD_TRACK_NOTIFICATION_CHANNEL_NAME = "Track uploading";

    private static final String FLICKR_UPLOAD_NOTIFICATION_CHANNEL_ID = "FLICKR_UPLOAD_NOTIFICATION_CHANNEL_ID";
    private static final String FLICKR_UPLOAD_NOTIFICATION_CHANNEL_NAME = "Flickr uploading";

    private static final String MAILRU_UPLOAD_NOTIFICATION_CHANNEL_ID = "MAILRU_UPLOAD_NOTIFICATION_CHANNEL_ID";
    private static final String MAILRU_UPLOAD_NOTIFICATION_CHANNEL_NAME = "Mailru uploading";

    private static final String GOOGLE_PHOTOS_UPLOAD_NOTIFICATION_CHANNEL_ID = "GOOGLE_PHOTOS_UPLOAD_NOTIFICATION_CHANNEL_ID";
    private static final String GOOGLE_PHOTOS_UPLOAD_NOTIFICATION_CHANNEL_NAME = "Google photos uploading";

    private static final String FLICKR_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID = "FLICKR_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID";
    private static final String FLICKR_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME = "Flickr upload was finished";

    private static final String MAILRU_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID = "MAILRU_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID";
    private static final String MAILRU_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME = "Mail.ru upload was finished";

    private static final String GOOGLE_PHOTOS_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID = "GOOGLE_PHOTOS_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID";
    private static final String GOOGLE_PHOTOS_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME = "Google Photos upload was finished";

    // VK has only a group channel here; there is no per-upload VK channel or template descriptor.
    private static final String VK_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID = "VK_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID";
    private static final String VK_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME = "VK upload was finished";

    private static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "DOWNLOAD_NOTIFICATION_CHANNEL_ID";
    private static final String DOWNLOAD_NOTIFICATION_CHANNEL_NAME = "Track downloading";

    private static final String DOWNLOAD_GROUP_NOTIFICATION_CHANNEL_ID = "DOWNLOAD_GROUP_NOTIFICATION_CHANNEL_ID";
    private static final String DOWNLOAD_GROUP_NOTIFICATION_CHANNEL_NAME = "Downloading results";

    private static final String UPLOAD_TRACK_GROUP_NOTIFICATION_CHANNEL_ID = "UPLOAD_TRACK_GROUP_NOTIFICATION_CHANNEL_ID";
    private static final String UPLOAD_TRACK_GROUP_NOTIFICATION_CHANNEL_NAME = "Uploading results";

    private static final String ERROR_NOTIFICATION_CHANNEL_ID = "ERROR_NOTIFICATION_CHANNEL_ID";
    private static final String ERROR_NOTIFICATION_CHANNEL_NAME = "Error occurred";

    // The GPS, live GPS, sync and current-location channels are the ones used for the service
    // descriptors GPS_SERVICE, GPS_SERVICE_LIVE, SYNC_SERVICE and
    // GPS_CURRENT_LOCATION_SERVICE_LIVE.
    private static final String GPS_SERVICE_NOTIFICATION_CHANNEL_ID = "GPS_SERVICE_NOTIFICATION_CHANNEL_ID";
    private static final String GPS_SERVICE_NOTIFICATION_CHANNEL_NAME = "Track in process of recording";

    private static final String GPS_SERVICE_NOTIFICATION_LIVE_CHANNEL_ID = "GPS_SERVICE_NOTIFICATION_LIVE_CHANNEL_ID";
    private static final String GPS_SERVICE_LIVE_NOTIFICATION_CHANNEL_NAME = "Live track in process of recording";

    private static final String SYNC_SERVICE_NOTIFICATION_CHANNEL_ID = "SYNC_SERVICE_NOTIFICATION_CHANNEL_ID";
    private static final String SYNC_SERVICE_NOTIFICATION_CHANNEL_NAME = "Synchronizing data with backend";

    private static final String GPS_CURRENT_LOCATION_SERVICE_NOTIFICATION_LIVE_CHANNEL_ID = "GPS_CURRENT_LOCATION_SERVICE_NOTIFICATION_LIVE_CHANNEL_ID";
    private static final String GPS_CURRENT_LOCATION_SERVICE_LIVE_NOTIFICATION_CHANNEL_NAME = "Current location inline processing";

    // The reply, message, photo and live track channels each map to exactly one descriptor below,
    // with ids 16 to 20.
    private static final String REPLY_COMMENT_NOTIFICATION_CHANNEL_ID = "REPLY_COMMENT_NOTIFICATION_CHANNEL_ID";
    private static final String REPLY_COMMENT_NOTIFICATION_CHANNEL_NAME = "Someone replied to your comment";

    private static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "MESSAGE_NOTIFICATION_CHANNEL_ID";
    private static final String MESSAGE_NOTIFICATION_CHANNEL_NAME = "Someone send you a private message";

    private static final String PHOTO_LIKE_NOTIFICATION_CHANNEL_ID = "PHOTO_LIKE_NOTIFICATION_CHANNEL_ID";
    private static final String PHOTO_LIKE_NOTIFICATION_CHANNEL_NAME = "Photo was liked";

    private static final String PHOTO_COMMENT_NOTIFICATION_CHANNEL_ID = "PHOTO_COMMENT_NOTIFICATION_CHANNEL_ID";
    private static final String PHOTO_COMMENT_NOTIFICATION_CHANNEL_NAME = "Photo was commented";

    private static final String NEW_TRACK_LIVE_NOTIFICATION_CHANNEL_ID = "NEW_TRACK_LIVE_NOTIFICATION_CHANNEL_ID";
    private static final String NEW_TRACK_LIVE_NOTIFICATION_CHANNEL_NAME = "Start track live";

    // The point-of-interest channels back NEW_POI, UPDATE_POI and UPLOAD_POI, the last three
    // descriptors.
    private static final String NEW_POI_NOTIFICATION_CHANNEL_ID = "NEW_POI_NOTIFICATION_CHANNEL_ID";
    private static final String NEW_POI_NOTIFICATION_CHANNEL_NAME = "New POI was recorded";

    private static final String UPDATE_POI_NOTIFICATION_CHANNEL_ID = "UPDATE_POI_NOTIFICATION_CHANNEL_ID";
    private static final String UPDATE_POI_NOTIFICATION_CHANNEL_NAME = "POI was updated";

    private static final String UPLOAD_POI_NOTIFICATION_CHANNEL_ID = "UPLOAD_POI_NOTIFICATION_CHANNEL_ID";
    private static final String UPLOAD_POI_NOTIFICATION_CHANNEL_NAME = "POI uploading";


    // DEFAULT takes id 0, the value the three upload templates below copy through DEFAULT.getId(),
    // so changing it here moves them too.
    public static final NotificationDescriptor DEFAULT = new NotificationDescriptor(0, DEFAULT_NOTIFICATION_CHANNEL_ID, DEFAULT_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor USER_ADD = new NotificationDescriptor(1, USER_ADD_NOTIFICATION_CHANNEL_ID, USER_ADD_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor USER_ACCEPT = new NotificationDescriptor(2, USER_ACCEPT_NOTIFICATION_CHANNEL_ID, USER_ACCEPT_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor USER_DECLINE = new NotificationDescriptor(3, USER_DECLINE_NOTIFICATION_CHANNEL_ID, USER_DECLINE_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor LIKE = new NotificationDescriptor(4, LIKE_NOTIFICATION_CHANNEL_ID, LIKE_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor COMMENT = new NotificationDescriptor(5, COMMENT_NOTIFICATION_CHANNEL_ID, COMMENT_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor NEW_TRACK = new NotificationDescriptor(6, NEW_TRACK_NOTIFICATION_CHANNEL_ID, NEW_TRACK_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor UPDATE_TRACK = new NotificationDescriptor(7, UPDATE_TRACK_NOTIFICATION_CHANNEL_ID, UPDATE_TRACK_NOTIFICATION_CHANNEL_NAME);
    // Track upload uses id 8 on its own channel, while the three service-specific templates after
    // it share DEFAULT's id 0 and differ only in channel. Copying a template with the copy
    // constructor replaces that 0 with a clock-derived id and keeps the channel.
    public static final NotificationDescriptor UPLOAD_TRACK = new NotificationDescriptor(8, UPLOAD_TRACK_NOTIFICATION_CHANNEL_ID, UPLOAD_TRACK_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor FLICKR_UPLOAD_TEMPLATE = new NotificationDescriptor(DEFAULT.getId(), FLICKR_UPLOAD_NOTIFICATION_CHANNEL_ID, FLICKR_UPLOAD_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor MAILRU_UPLOAD_TEMPLATE = new NotificationDescriptor(DEFAULT.getId(), MAILRU_UPLOAD_NOTIFICATION_CHANNEL_ID, MAILRU_UPLOAD_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor GOOGLE_PHOTOS_UPLOAD_TEMPLATE = new NotificationDescriptor(DEFAULT.getId(), GOOGLE_PHOTOS_UPLOAD_NOTIFICATION_CHANNEL_ID, GOOGLE_PHOTOS_UPLOAD_NOTIFICATION_CHANNEL_NAME);

    // Numbering continues at 10; no descriptor here takes id 9.
    public static final NotificationDescriptor FLICKR_UPLOAD_GROUP = new NotificationDescriptor(10, FLICKR_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID, FLICKR_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor DOWNLOAD = new NotificationDescriptor(11, DOWNLOAD_NOTIFICATION_CHANNEL_ID, DOWNLOAD_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor DOWNLOAD_GROUP = new NotificationDescriptor(12, DOWNLOAD_GROUP_NOTIFICATION_CHANNEL_ID, DOWNLOAD_GROUP_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor UPLOAD_TRACK_GROUP = new NotificationDescriptor(13, UPLOAD_TRACK_GROUP_NOTIFICATION_CHANNEL_ID, UPLOAD_TRACK_GROUP_NOTIFICATION_CHANNEL_NAME);
    // Built with the four-argument constructor so its importance is 3 instead of the default 2;
    // ErrorNotification passes this descriptor to its base class.
    public static final NotificationDescriptor ERROR = new NotificationDescriptor(14, ERROR_NOTIFICATION_CHANNEL_ID, ERROR_NOTIFICATION_CHANNEL_NAME, 3);
    public static final NotificationDescriptor GPS_SERVICE = new NotificationDescriptor(15, GPS_SERVICE_NOTIFICATION_CHANNEL_ID, GPS_SERVICE_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor REPLY_COMMENT = new NotificationDescriptor(16, REPLY_COMMENT_NOTIFICATION_CHANNEL_ID, REPLY_COMMENT_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor MESSAGE = new NotificationDescriptor(17, MESSAGE_NOTIFICATION_CHANNEL_ID, MESSAGE_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor PHOTO_LIKE = new NotificationDescriptor(18, PHOTO_LIKE_NOTIFICATION_CHANNEL_ID, PHOTO_LIKE_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor PHOTO_COMMENT = new NotificationDescriptor(19, PHOTO_COMMENT_NOTIFICATION_CHANNEL_ID, PHOTO_COMMENT_NOTIFICATION_CHANNEL_NAME);
    // The second descriptor with importance 3; every other descriptor built with a literal id uses
    // the three-argument constructor and gets 2.
    public static final NotificationDescriptor NEW_TRACK_LIVE = new NotificationDescriptor(20, NEW_TRACK_LIVE_NOTIFICATION_CHANNEL_ID, NEW_TRACK_LIVE_NOTIFICATION_CHANNEL_NAME, 3);
    public static final NotificationDescriptor GPS_SERVICE_LIVE = new NotificationDescriptor(21, GPS_SERVICE_NOTIFICATION_LIVE_CHANNEL_ID, GPS_SERVICE_LIVE_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor MAILRU_UPLOAD_GROUP = new NotificationDescriptor(22, MAILRU_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID, MAILRU_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor VK_UPLOAD_GROUP = new NotificationDescriptor(23, VK_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID, VK_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME);
    // Reads FLICKR_UPLOAD_GROUP's id, so both group descriptors carry 10 and follow it if that
    // value changes, while each keeps its own channel id and name.
    public static final NotificationDescriptor GOOGLE_PHOTOS_UPLOAD_GROUP = new NotificationDescriptor(FLICKR_UPLOAD_GROUP.getId(), GOOGLE_PHOTOS_UPLOAD_GROUP_NOTIFICATION_CHANNEL_ID, GOOGLE_PHOTOS_UPLOAD_GROUP_NOTIFICATION_CHANNEL_NAME);
    // Declared after the Google Photos group but numbered 24, continuing the literal ids after
    // VK_UPLOAD_GROUP's 23.
    public static final NotificationDescriptor GPX_UPLOADED = new NotificationDescriptor(24, GPX_UPLOADED_NOTIFICATION_CHANNEL_ID, GPX_UPLOADED_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor GPS_CURRENT_LOCATION_SERVICE_LIVE = new NotificationDescriptor(25, GPS_CURRENT_LOCATION_SERVICE_NOTIFICATION_LIVE_CHANNEL_ID, GPS_CURRENT_LOCATION_SERVICE_LIVE_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor SYNC_SERVICE = new NotificationDescriptor(25, SYNC_SERVICE_NOTIFICATION_CHANNEL_ID, SYNC_SERVICE_NOTIFICATION_CHANNEL_NAME);

    // The point-of-interest descriptors take ids 26, 27 and 28, in the order recorded, updated,
    // uploaded.
    public static final NotificationDescriptor NEW_POI = new NotificationDescriptor(26, NEW_POI_NOTIFICATION_CHANNEL_ID, NEW_POI_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor UPDATE_POI = new NotificationDescriptor(27, UPDATE_POI_NOTIFICATION_CHANNEL_ID, UPDATE_POI_NOTIFICATION_CHANNEL_NAME);
    public static final NotificationDescriptor UPLOAD_POI = new NotificationDescriptor(28, UPLOAD_POI_NOTIFICATION_CHANNEL_ID, UPLOAD_POI_NOTIFICATION_CHANNEL_NAME);
    //endregion


    public NotificationDescriptor(Integer id, String channelId, String channelName) {
        // Leaves importance to the base class, which fills in 2 through its own three-argument
        // constructor.
        super(id, channelId, channelName);
    }

    // Delegates to the base copy constructor, which keeps the channel id, name and importance and
    // sets the id to the hash of System.currentTimeMillis(). Long.hashCode folds the upper and
    // lower 32 bits with XOR, so a value of 1000 ms gives id 1000. Two copies made in the same
    // millisecond get equal ids, and a null argument throws NullPointerException.
    public NotificationDescriptor(NotificationDescriptor notificationDescriptor) {
        super(notificationDescriptor);
    }

    // Sets the importance level explicitly; in this class only ERROR and NEW_TRACK_LIVE are built
    // this way, both with 3.
    public NotificationDescriptor(Integer id, String channelId, String channelName, Integer importanceLevel) {
        super(id, channelId, channelName, importanceLevel);
    }
}
