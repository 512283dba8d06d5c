/*
 * Holds one user's avatar record (user UUID, local creation time, image blob, a sync value and a
 * server time) and offers static lookups over a list of such records. find walks the list in order
 * and isExist reduces its answer to yes or no; both match on the user UUID alone.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.utils.Utils;

public class UserAvatar {

    private UUID mUserUUID;
    private Date mTimeStamp;
    private Blob mBlob;
    private Integer mSync;
    private Long mServerTimeStamp;

    public UUID getUserUUID() {
        return mUserUUID;
    }
    public void setUserUUID(UUID userUUID) {
        mUserUUID = userUUID;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public Blob getBlob() {
        return mBlob;
    }
    public void setBlob(Blob blob) {
        mBlob = blob;
    }

    public Integer getSync() { return mSync; }
    public void setSync(Integer sync) { mSync = sync; }

    public Long getServerTimeStamp() { return mServerTimeStamp; }
    public void setServerTimeStamp(Long serverTimeStamp) { mServerTimeStamp = serverTimeStamp; }

    /**
     * The local time stamp is the moment of construction; blob, sync and server time stay null
     * until set.
     */
    public UserAvatar(UUID userUUID) {
        mUserUUID = userUUID;
        mTimeStamp = new Date();
    }

    /**
     * Returns the first record whose UUID equals the given one, or null if none does; a null
     * argument simply never matches, but a record holding a null UUID throws NullPointerException.
     */
    public static UserAvatar find(List<UserAvatar> list, UUID userUUID) {
        for (UserAvatar x : list) {
            if (x.getUserUUID().equals(userUUID))
                return x;
        }

        return null;
    }

    /**
     * The item must be non-null; two records with the same UUID count as the same entry even if
     * their blobs differ.
     */
    public static boolean isExist(List<UserAvatar> list, UserAvatar item) {
        return !Utils.isNull(find(list, item.getUserUUID()));
    }
}
