/*
 * A message between two users, with original and translated text, an unread flag, local and server
 * timestamps, a time zone, a service-desk flag and an active flag. It gets a random UUID unless
 * one is given, and it supports UUID lookups in lists and a shallow clone.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.utils.Utils;

public class Message implements Cloneable {

    private UUID mUUID;
    private User mFromUser;
    private User mToUser;
    private String mMessage;
    private Translation mMessageTranslated;
    private Integer mNew;
    private Date mTimeStamp;
    private Long mCreatedServerTimeStamp;
    private String mTimeZone;
    private Integer mServiceDesk;
    private Long mServerTimeStamp;
    private Integer mActive;

    public Message() {
        this(UUID.randomUUID());
    }

    public Message(UUID UUID) {
        mUUID = UUID;
    }

//-------------------------- Accessors -----------------------------------

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID value) {
        mUUID = value;
    }

    public User getFromUser() {
        return mFromUser;
    }

    public void setFromUser(User value) {
        mFromUser = value;
    }

    public User getToUser() {
        return mToUser;
    }

    public void setToUser(User value) {
        mToUser = value;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String value) {
        mMessage = value;
    }

    public Translation getMessageTranslated() {
        return mMessageTranslated;
    }

    public void setMessageTranslated(Translation value) {
        mMessageTranslated = value;
    }

    public Integer getNew() {
        return mNew;
    }

    public void setNew(Integer aNew) {
        this.mNew = aNew;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public Long getCreatedServerTimeStamp() {
        return mCreatedServerTimeStamp;
    }

    public void setCreatedServerTimeStamp(Long value) {
        mCreatedServerTimeStamp = value;
    }

    public String getTimeZone() {
        // Lazily fills in the device's default time zone ID on first read. A getter call can
        // therefore change the object, and the stored ID stays until setTimeZone replaces it.
        if (Utils.isNull(mTimeZone)) {
            mTimeZone = TimeZone.getDefault().getID();
        }
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    public Integer getServiceDesk() {
        return mServiceDesk;
    }

    public void setServiceDesk(Integer value) {
        mServiceDesk = value;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        this.mServerTimeStamp = serverTimeStamp;
    }

    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer active) {
        this.mActive = active;
    }

//--------------------- Helper methods -----------------------

    public static Message find(List<Message> list, UUID value) {
        // Linear search that returns the first message with an equal UUID, or null. An entry with
        // a null UUID throws.
        for(Message i : list) {
            if (i.getUUID().equals(value)) {
                return i;
            }
        }
        return null;
    }

    public static boolean isExist(List<Message> list, Message value) {
        // Compares UUIDs only, so a message with different text but the same UUID counts as
        // present.
        return !Utils.isNull(find(list, value.getUUID()));
    }

    @Override
    public Message clone() {
        // The class implements Cloneable, so super.clone does not throw here. The copy shares its
        // User, Translation and Date objects with the original.
        try {
            return (Message)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

}
