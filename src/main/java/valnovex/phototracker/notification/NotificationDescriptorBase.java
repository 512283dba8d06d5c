package valnovex.phototracker.notification;

/**
 * Plain holder for id, channel and importance. Values are stored as given, with no check for null
 * or duplicate ids.
 */
public class NotificationDescriptorBase {

    //region Members
    private Integer mId;
    private String mChannelId;
    private String mChannelName;
    private Integer mImportanceLevel;
    //endregion

    //region Accessors
    public Integer getId() {
        return this.mId;
    }

    public String getChannelId() {
        return this.mChannelId;
    }

    public String getChannelName() {
        return this.mChannelName;
    }

    public Integer getImportanceLevel() {
        return this.mImportanceLevel;
    }
    //endregion

    //region Constructors
    // copies the channel of the given descriptor under a new id derived from the current time
    public NotificationDescriptorBase(NotificationDescriptor anotification) {
        // Long.hashCode() folds the high 32 bits into the low ones, (int)(v ^ (v >>> 32)). For
        // example, 4294967297 (2^32 + 1) gives 1 ^ 1 = 0. Two copies made in the same millisecond
        // get the same id.
        this(Long.valueOf(System.currentTimeMillis()).hashCode(),
                anotification.getChannelId(),
                anotification.getChannelName(),
                anotification.getImportanceLevel());
    }

    // low importance by default
    public NotificationDescriptorBase(Integer id, String channelId, String channelName) {
        this(id, channelId, channelName, 2);
    }

    /**
     * Id, channel id, channel name and importance are stored by reference, with no defaults
     * applied for null.
     */
    public NotificationDescriptorBase(Integer id, String channelId, String channelName, Integer importanceLevel) {
        this.mId = id;
        this.mChannelId = channelId;
        this.mChannelName = channelName;
        this.mImportanceLevel = importanceLevel;
    }
    //endregion
}
