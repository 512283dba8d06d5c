/*
 * Holds one comment on a track: its own UUID, the track's UUID, the author, an optional parent
 * comment for threading, text with an optional translation, time stamps, sync and active flags and
 * a position. Identity is the UUID alone, which equals, hashCode and the static find lookup all
 * rely on. The photo name field doubles as a marker, where the COMMENT_LOCATION value tags a
 * comment that carries a location instead of a photo.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.utils.Utils;

public class TrackComment  {

    private UUID mUUID;
    private UUID mTrackUUID;
    private User mUser;

    private UUID mParentCommentUUID;

    private String mComment;
    private Translation mCommentTranslated;

    private Date mTimeStamp;
    private long mLevel = 0; // level of nesting comment

    private String mTimeZone;
    private Long mServerTimeStamp;

    private String mPhotoName;

    private Integer mActive;
    private Integer mSync;

    private double mLatitude;
    private double mLongitude;

    public static final String COMMENT_LOCATION = "COMMENT_LOCATION";

    public TrackComment(UUID uuid) {
        this.mUUID = uuid;
    }

    /**
     * Each comment made this way gets a fresh random UUID, so separately created comments do not
     * compare equal.
     */
    public TrackComment() {
        this(UUID.randomUUID());
    }

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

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

    public UUID getParentCommentUUID() {
        return mParentCommentUUID;
    }

    public void setParentCommentUUID(UUID parentCommentUUID) {
        mParentCommentUUID = parentCommentUUID;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public Translation getCommentTranslated() {
        return mCommentTranslated;
    }

    public void setCommentTranslated(Translation commentTranslated) {
        this.mCommentTranslated = commentTranslated;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    /**
     * The field is a primitive long, so passing null to setLevel throws a NullPointerException on
     * unboxing.
     */
    public Long getLevel() { return mLevel; }
    public void setLevel(Long level) {
        this.mLevel = level;
    }

    /**
     * Fills an unset zone with the device's default zone ID on first read and keeps it, so later
     * changes to the default do not alter this comment.
     */
    public String getTimeZone() {
        if (Utils.isNull(mTimeZone)) {
            mTimeZone = TimeZone.getDefault().getID();
        }
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public String getPhotoName() {
        return mPhotoName;
    }
    public void setPhotoName(String photoName) {
        mPhotoName = photoName;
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

    public Integer getSync() {
        return mSync;
    }
    /**
     * False when sync is null; otherwise true only if it equals DbSchema.SYNC.
     */
    public boolean isSynced() {
        return !Utils.isNull(mSync) && mSync.equals(DbSchema.SYNC);
    }

    public void setSync(Integer sync) {
        mSync = sync;
    }

    public boolean isCommentLocation() {
        return !Utils.isNull(mPhotoName) && mPhotoName.equals(COMMENT_LOCATION);
    }
    /**
     * Overwrites any photo name already set, so a location comment cannot also keep a photo.
     */
    public void setCommentLocationFlag() { mPhotoName = COMMENT_LOCATION; }

    /**
     * Linear scan returning the first comment whose UUID equals commentId, or null if none does; a
     * null list or an element without a UUID throws.
     */
    public static TrackComment find(List<TrackComment> trackComments, UUID commentId) {
        TrackComment result = null;
        for( TrackComment trackComment: trackComments) {
            if (trackComment.getUUID().equals(commentId)) {
                result = trackComment;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TrackComment) && this.getUUID().equals(((TrackComment) obj).getUUID());
    }

    /**
     * Hashes the UUID alone to stay consistent with equals; a null UUID hashes to 0.
     */
    @Override
    public int hashCode() {
        return mUUID == null ? 0 : mUUID.hashCode();
    }
}
