/*
 * A notification from one user to another about a track or a POI, with a type code, an active
 * flag, a timestamp, a time zone and a tag. Each instance gets a random UUID unless one is given.
 * The factories fill in the fields for a track or a POI.
 */
package valnovex.phototracker.model;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.utils.Utils;

public class Notification {

    private UUID mUUID;
    private User mUser;
    private User mFriendUser;
    private Integer mNotificationType;
    private Integer mActive;
    private UUID mTrackUUID;
    private UUID mPOIUUID;
    private Date mTimeStamp;
    private String mTimeZone;
    private String mTag;

    public Notification() {
        this(UUID.randomUUID());
    }

    public Notification(UUID UUID) {
        mUUID = UUID;
    }

//-------------------------- Accessors -----------------------------------

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID value) {
        mUUID = value;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User value) {
        mUser = value;
    }

    /**
     * Reads mFriendUser; this getter and its setter are the only access to that field.
     */
    public User getContragentUser() {
        return mFriendUser;
    }

    public void setContragentUser(User value) {
        mFriendUser = value;
    }

    public Integer getNotificationType() {
        return mNotificationType;
    }

    public void setNotificationType(Integer notificationType) {
        this.mNotificationType = notificationType;
    }

    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer value) {
        mActive = value;
    }

    public UUID getTrackUUID() {
        return mTrackUUID;
    }

    public void setTrackUUID(UUID trackUUID) {
        this.mTrackUUID = trackUUID;
    }

    public UUID getPOIUUID() {
        return mPOIUUID;
    }

    public void setPOIUUID(UUID value) {
        mPOIUUID = value;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public String getTimeZone() {
        // Lazily fills in the device's default time zone ID on the first read, as Message does.
        if (Utils.isNull(mTimeZone)) {
            mTimeZone = TimeZone.getDefault().getID();
        }
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String mTag) {
        this.mTag = mTag;
    }

//--------------------- Helper methods -----------------------

    public static boolean isExist(List<Notification> list, Notification notification) {
        // Compares UUIDs only and stops at the first match. An entry with a null UUID throws.
        for(Notification i : list) {
            if (i.getUUID().equals(notification.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an active notification (active = 1) stamped with the current time and the device time
     * zone, leaving the POI id null. A null track throws, because its UUID is read.
     */
    public static Notification createNotification(Integer notificationType, Track track, User userFrom, User userTo) {
        Notification notification = new Notification();

        notification.setNotificationType(notificationType);
        notification.setTrackUUID(track.getUUID());
        notification.setUser(userFrom);
        notification.setContragentUser(userTo);
        notification.setActive(1);
        notification.setTimeStamp(Calendar.getInstance().getTime());
        // Set explicitly, although getTimeZone would fill in the same default lazily.
        notification.setTimeZone(TimeZone.getDefault().getID());

        return notification;
    }

    /**
     * The same as the track factory, but this one refers only to the POI.
     */
    public static Notification createNotification(Integer notificationType, POI poi, User userFrom, User userTo) {
        Notification notification = new Notification();

        notification.setNotificationType(notificationType);
        // Explicitly keeps the track id null, so the notification points at the POI alone.
        notification.setTrackUUID(null);
        notification.setPOIUUID(poi.getUUID());
        notification.setUser(userFrom);
        notification.setContragentUser(userTo);
        notification.setActive(1);
        notification.setTimeStamp(Calendar.getInstance().getTime());
        notification.setTimeZone(TimeZone.getDefault().getID());

        return notification;
    }

}
