/*
 * Links a user to a friend user, with a local timestamp, an active flag and a server timestamp,
 * and can find a matching pair in a list.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;

public class Friend {

    private User mUser;
    private User mFriendUser;
    private Date mTimeStamp;
    private Integer mActive;
    private Long mServerTimeStamp;

//-------------------------- Accessors -----------------------------------

    public User getUser() {
        return mUser;
    }

    public void setUser(User value) {
        mUser = value;
    }

    public User getFriendUser() {
        return mFriendUser;
    }

    public void setFriendUser(User value) {
        mFriendUser = value;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date value) {
        mTimeStamp = value;
    }

    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer value) {
        mActive = value;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        this.mServerTimeStamp = serverTimeStamp;
    }

//-------------------------- Data helpers -----------------------------------

    public static Friend find(List<Friend> list, Friend value) {
        // Returns the first entry whose user UUID and friend-user UUID both equal those of value,
        // or null. Order matters: a stored pair (B, A) does not match a query for (A, B). An entry
        // or query with a null user or user UUID throws.
        for(Friend i : list) {
            if (i.getUser().getUUID().equals(value.getUser().getUUID()) && i.getFriendUser().getUUID().equals(value.getFriendUser().getUUID())) {
                return i;
            }
        }
        return null;
    }

}
