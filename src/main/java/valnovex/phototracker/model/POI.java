/*
 * A point of interest with an owner, a description, photos, sync and active flags, an access
 * level, timestamps, a time zone and coordinates. It acts as an upload source through
 * UploadTrackPhotoSupport, where the start time is the creation time. It also picks a main photo
 * and finds POIs by UUID in lists.
 */
package valnovex.phototracker.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class POI implements UploadTrackPhotoSupport {

    private UUID mUUID;
    private UUID mUserUUID;
    private User mUser;
    private String mDescription;
    private Date mCreateTime;
    private List<TrackPhoto> mPhotoFiles;
    private Integer mSync;
    private Integer mActive;
    /**
     * New POIs default to public access.
     */
    private AccessTypes mAccessType = AccessTypes.PUBLIC_TYPE;
    private Date mTimeStamp;
    private String mTimeZone;
    /**
     * Primitive doubles, so a POI whose location is never set reads as 0, 0.
     */
    private double mLatitude;
    private double mLongitude;
    private Long mServerTimeStamp;

    /**
     * Sets the creation time to the moment of construction and starts with an empty, mutable photo
     * list.
     */
    public POI(UUID UUID) {
        mUUID = UUID;
        mCreateTime = new Date();
        mPhotoFiles = new ArrayList<>();
    }

    public POI() { this(UUID.randomUUID()); }

    /**
     * Passes longitude first, then latitude, to the TrackLocation constructor. Each call builds a
     * new object from the stored values, so changing the result does not move the POI.
     */
    public TrackLocation getTrackLocation() {return new TrackLocation(mLongitude, mLatitude);}

    public void setTrackLocation(TrackLocation trackLocation) {
        // A null location is ignored, and the old coordinates are kept.
        if (Utils.isNull(trackLocation)) return;
        mLatitude = trackLocation.getLatitude();
        mLongitude = trackLocation.getLongitude();
    }

//-------------------------- Accessors -----------------------------------

    @Override
    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID value) {
        mUUID = value;
    }

    public UUID getUserUUID() {
        return mUserUUID;
    }

    public void setUserUUID(UUID userUUID) {
        mUserUUID = userUUID;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User value) {
        mUser = value;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String value) {
        mDescription = value;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    /**
     * For the upload interface, the start time is the creation time.
     */
    @Override
    public Date getStartTime() {
        return getCreateTime();
    }

    public String getCreateTimeFormatted() {
        // The time part uses getTimeZone, which has no default here and may be null.
        return DateUtils.getShortDateFormatted(getCreateTime()) + " " + DateUtils.getShortTimeFormatted(getCreateTime(), getTimeZone());
    }

    public void setCreateTime(Date createTime) {
        this.mCreateTime = createTime;
    }

    @Override
    public List<TrackPhoto> getPhotoFiles() {
        return mPhotoFiles;
    }

    public void setPhotoFiles(List<TrackPhoto> photoFiles) {
        this.mPhotoFiles = photoFiles;
    }

    public Integer getSync() {
        return mSync;
    }

    public void setSync(Integer value) {
        mSync = value;
    }

    @Override
    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer value) {
        mActive = value;
    }

    public AccessTypes getAccessType() {
        return mAccessType;
    }

    public void setAccessType(AccessTypes value) {
        mAccessType = value;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public String getTimeStampFormatted() {
        return DateUtils.getDateFormatted(getTimeStamp());
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        this.mServerTimeStamp = serverTimeStamp;
    }

    public String getTimeZone() {
        // Unlike Message and Notification, this getter has no fallback: it returns null until
        // setTimeZone is called.
        return mTimeZone;
    }

    public void setTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    public TrackPhoto getMainPhoto() {
        // Returns null for a null or empty list. Otherwise it returns the first photo flagged as
        // main, or the first photo if none is flagged. Example: [a, b(main), c] gives b, and [a,
        // b, c] with no flag gives a.
        if (ListUtils.isEmpty(getPhotoFiles())) return null;
        for(TrackPhoto photo : getPhotoFiles()) {
            if (photo.isMainPhoto())
                return photo;
        }
        return ListUtils.getFirst(getPhotoFiles());
    }

//--------------------- Helper methods -----------------------

    public static POI findPOI(List<POI> list, UUID value) {
        // Skips null entries and entries with a null UUID. A null value matches nothing, because
        // equals(null) is false.
        if(Utils.isNull(list)) return null;
        for(POI i : list) {
            if (!Utils.isNull(i) && !Utils.isNull(i.getUUID()) && i.getUUID().equals(value)) {
                return i;
            }
        }
        return null;
    }

}
