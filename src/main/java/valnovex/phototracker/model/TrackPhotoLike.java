/*
 * Records one like on a track photo: track UUID, liking user, photo name, a local Date, a Long
 * server timestamp and an Integer active flag, each behind plain getters and setters.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.UUID;

public class TrackPhotoLike {
    private UUID mTrackUUID;
    private User mUser;
    /**
     * Unlike the other fields it has no private modifier, so code in the same package can reach it
     * directly.
     */
    String mPhotoName;
    private Date mTimeStamp;
    private Long mServerTimeStamp;
    /**
     * Boxed, so it stays null until setActive is called.
     */
    private Integer mActive;

    public UUID getTrackUUID() {
        return mTrackUUID;
    }

    public void setTrackUUID(UUID trackUUID) {
        mTrackUUID = trackUUID;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public String getPhotoName() {
        return mPhotoName;
    }

    public void setPhotoName(String photoName) {
        mPhotoName = photoName;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }

    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer active) {
        mActive = active;
    }
}
