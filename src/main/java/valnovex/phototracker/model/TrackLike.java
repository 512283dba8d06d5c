/*
 * Records one user's like of a track: the track UUID, the user, a local Date time stamp, a server
 * time stamp as a Long and an Integer active flag. It has only plain accessors and no equals, so
 * two likes compare by reference.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.UUID;

public class TrackLike {

    private UUID mTrackUUID;
    private User mUser;

    private Date mTimeStamp;
    private Long mServerTimeStamp;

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

    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }
    public void setServerTimeStamp(Long timeStamp) {
        this.mServerTimeStamp = timeStamp;
    }

    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer active) {
        mActive = active;
    }

}
