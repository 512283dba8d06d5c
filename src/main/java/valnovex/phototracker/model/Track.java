package valnovex.phototracker.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * A recorded track: its points, photos, totals and bounds, plus the likes, comments and photo
 * likes read with it. Distance is in kilometers, climbs and altitudes in meters. The field names
 * are the JSON keys the backend exchanges (mUUID, mTrackData, mPhotoFiles, ...).
 */
public class Track implements UploadTrackPhotoSupport {

    /**
     * The numbers are stored in the track_type column and sent to the backend; the order is the
     * order of the track type menu.
     */
    public enum TrackTypes {
        WALK_TRACK_TYPE(0),
        RUN_TRACK_TYPE(1),
        BIKE_TRACK_TYPE(2),
        SKI_TRACK_TYPE(3),
        CAR_TRACK_TYPE(4),
        TRAIN_TRACK_TYPE(5),
        OTHER_TRACK_TYPE(6);

        private final int value;

        TrackTypes(int value) {
            this.value = value;
        }

        /**
         * Unknown codes return null. A null argument throws NullPointerException when it is
         * unboxed for the switch.
         */
        public static TrackTypes fromInteger(Integer value) {
            switch (value) {
                case 0: return WALK_TRACK_TYPE;
                case 1: return RUN_TRACK_TYPE;
                case 2: return BIKE_TRACK_TYPE;
                case 3: return SKI_TRACK_TYPE;
                case 4: return CAR_TRACK_TYPE;
                case 5: return TRAIN_TRACK_TYPE;
                case 6: return OTHER_TRACK_TYPE;
                default: return null;
            }
        }

        public Integer getValue() {
            return value;
        }
    }

    private UUID mUUID;
    private UUID mUserUUID;
    /**
     * Only set when the backend sends the owner inside the track; getUser falls back to the
     * owner's UUID.
     */
    private User mUser;
    private Date mStartTime;
    private Date mEndTime;
    private double mDistance;
    private String mComment;
    private Translation mCommentTranslated;
    /**
     * Stays null until points are loaded: a light load leaves it unset, and the database keeps
     * the stored points of a track whose data is null. New tracks must set a list.
     */
    private List<TrackLocation> mTrackData;
    private List<TrackPhoto> mPhotoFiles;
    private Date mTimeStamp;
    private Integer mSync;
    private Integer mActive;
    private Long mServerTimeStamp;
    private TrackTypes mTrackType;
    private AccessTypes mAccessType;
    private String mTimeZone;
    private double mTotalClimb;
    private double mTotalClimbUp;
    private double mTotalClimbDown;
    private double mSouthwest_latitude;
    private double mSouthwest_longitude;
    private double mNortheast_latitude;
    private double mNortheast_longitude;
    private Integer mOnline;
    private double mMaxClimb;

    private List<TrackLike> mTrackLikes;
    private List<TrackComment> mTrackComments;
    private List<TrackPhotoLike> mTrackPhotoLikes;

    /**
     * A new track starts now in the device's time zone: active, not synced, offline, a public
     * walk with no photos. Its point list is left null (see mTrackData).
     */
    public Track(UUID uuid) {
        mUUID = uuid;
        mStartTime = new Date();
        mTimeZone = TimeZone.getDefault().getID();
        mPhotoFiles = new ArrayList<>();
        mSync = DbSchema.NOT_SYNC;
        mActive = DbSchema.ACTIVE;
        mServerTimeStamp = 0L;
        mTrackType = TrackTypes.WALK_TRACK_TYPE;
        mAccessType = AccessTypes.PUBLIC_TYPE;
        mOnline = DbSchema.OFFLINE;
        mTrackLikes = new ArrayList<>();
        mTrackComments = new ArrayList<>();
        mTrackPhotoLikes = new ArrayList<>();
    }

//-------------------------- Accessors -----------------------------------

    @Override
    public UUID getUUID() {
        return mUUID;
    }

    public UUID getUserUUID() {
        return mUserUUID;
    }

    public void setUserUUID(UUID userUUID) {
        mUserUUID = userUUID;
    }

    /**
     * The owner as sent by the backend, or else a User holding only the owner's UUID (null for an
     * ownerless track). Never null itself.
     */
    public User getUser() {
        if (!Utils.isNull(mUser)) return mUser;
        return new User(mUserUUID);
    }

    @Override
    public Date getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }

    /**
     * Null while the track has not been finished.
     */
    public Date getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Date endTime) {
        mEndTime = endTime;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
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
        mCommentTranslated = commentTranslated;
    }

    public List<TrackLocation> getTrackData() {
        return mTrackData;
    }

    public void setTrackData(List<TrackLocation> trackData) {
        mTrackData = trackData;
    }

    @Override
    public List<TrackPhoto> getPhotoFiles() {
        return mPhotoFiles;
    }

    public void setPhotoFiles(List<TrackPhoto> photoFiles) {
        mPhotoFiles = photoFiles;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public Integer getSync() {
        return mSync;
    }

    public void setSync(Integer sync) {
        mSync = sync;
    }

    @Override
    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer active) {
        mActive = active;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }

    public TrackTypes getTrackType() {
        return mTrackType;
    }

    public void setTrackType(TrackTypes trackType) {
        mTrackType = trackType;
    }

    public AccessTypes getAccessType() {
        return mAccessType;
    }

    public void setAccessType(AccessTypes accessType) {
        mAccessType = accessType;
    }

    /**
     * Like TrackComment, a missing zone is replaced by the device's default zone on first read.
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

    public double getTotalClimb() {
        return mTotalClimb;
    }

    public void setTotalClimb(double totalClimb) {
        mTotalClimb = totalClimb;
    }

    public double getTotalClimbUp() {
        return mTotalClimbUp;
    }

    public void setTotalClimbUp(double totalClimbUp) {
        mTotalClimbUp = totalClimbUp;
    }

    public double getTotalClimbDown() {
        return mTotalClimbDown;
    }

    public void setTotalClimbDown(double totalClimbDown) {
        mTotalClimbDown = totalClimbDown;
    }

    public double getSouthwest_latitude() {
        return mSouthwest_latitude;
    }

    public void setSouthwest_latitude(double southwest_latitude) {
        mSouthwest_latitude = southwest_latitude;
    }

    public double getSouthwest_longitude() {
        return mSouthwest_longitude;
    }

    public void setSouthwest_longitude(double southwest_longitude) {
        mSouthwest_longitude = southwest_longitude;
    }

    public double getNortheast_latitude() {
        return mNortheast_latitude;
    }

    public void setNortheast_latitude(double northeast_latitude) {
        mNortheast_latitude = northeast_latitude;
    }

    public double getNortheast_longitude() {
        return mNortheast_longitude;
    }

    public void setNortheast_longitude(double northeast_longitude) {
        mNortheast_longitude = northeast_longitude;
    }

    /**
     * DbSchema.ONLINE while the track is being recorded live, DbSchema.OFFLINE otherwise.
     */
    public Integer getOnline() {
        return mOnline;
    }

    public void setOnline(Integer online) {
        mOnline = online;
    }

    public boolean isOnline() {
        return !Utils.isNull(mOnline) && mOnline.equals(DbSchema.ONLINE);
    }

    /**
     * The highest altitude of the track's points, in meters.
     */
    public double getMaxClimb() {
        return mMaxClimb;
    }

    public void setMaxClimb(double maxClimb) {
        mMaxClimb = maxClimb;
    }

    public List<TrackLike> getTrackLikes() {
        return mTrackLikes;
    }

    public void setTrackLikes(List<TrackLike> trackLikes) {
        mTrackLikes = trackLikes;
    }

    public List<TrackComment> getTrackComments() {
        return mTrackComments;
    }

    public void setTrackComments(List<TrackComment> trackComments) {
        mTrackComments = trackComments;
    }

    public List<TrackPhotoLike> getTrackPhotoLikes() {
        return mTrackPhotoLikes;
    }

    public void setTrackPhotoLikes(List<TrackPhotoLike> trackPhotoLikes) {
        mTrackPhotoLikes = trackPhotoLikes;
    }

//--------------------- Comments and likes -----------------------

    /**
     * Comments on one photo, by photo name. A null name gives the comments on the track itself,
     * those with no photo name. Never null.
     */
    public List<TrackComment> getTrackComments(String photoName) {
        List<TrackComment> result = new ArrayList<>();
        if (Utils.isNull(mTrackComments)) return result;
        for (TrackComment comment : mTrackComments) {
            if (Utils.isNull(comment)) continue;
            if (StringUtils.isNullOrBlank(photoName)) {
                if (StringUtils.isNullOrBlank(comment.getPhotoName())) result.add(comment);
            } else if (photoName.equals(comment.getPhotoName())) {
                result.add(comment);
            }
        }
        return result;
    }

    /**
     * Comments on any of the track's photos; location comments are not included. Never null.
     */
    public List<TrackComment> getTrackPhotoComments() {
        List<TrackComment> result = new ArrayList<>();
        if (Utils.isNull(mTrackComments)) return result;
        for (TrackComment comment : mTrackComments) {
            if (!Utils.isNull(comment) && !StringUtils.isNullOrBlank(comment.getPhotoName())
                    && !comment.isCommentLocation()) {
                result.add(comment);
            }
        }
        return result;
    }

    /**
     * Comments placed at a map location of the track. Never null.
     */
    public List<TrackComment> getTrackLocationComments() {
        List<TrackComment> result = new ArrayList<>();
        if (Utils.isNull(mTrackComments)) return result;
        for (TrackComment comment : mTrackComments) {
            if (!Utils.isNull(comment) && comment.isCommentLocation()) {
                result.add(comment);
            }
        }
        return result;
    }

    /**
     * Photo likes that are active (1) or carry no active flag, on all photos. Never null.
     */
    public List<TrackPhotoLike> getTrackActivePhotoLikes() {
        List<TrackPhotoLike> result = new ArrayList<>();
        if (Utils.isNull(mTrackPhotoLikes)) return result;
        for (TrackPhotoLike like : mTrackPhotoLikes) {
            if (!Utils.isNull(like) && (Utils.isNull(like.getActive()) || like.getActive().equals(DbSchema.ACTIVE))) {
                result.add(like);
            }
        }
        return result;
    }

    /**
     * Active photo likes of the photo with this name. Never null.
     */
    public List<TrackPhotoLike> getTrackActivePhotoLikes(String photoName) {
        List<TrackPhotoLike> result = new ArrayList<>();
        for (TrackPhotoLike like : getTrackActivePhotoLikes()) {
            if (!Utils.isNull(photoName) && photoName.equals(like.getPhotoName())) {
                result.add(like);
            }
        }
        return result;
    }

//--------------------- Photos and points -----------------------

    /**
     * Null when the track has no photos.
     */
    public TrackPhoto getFirstPhotoItem() {
        if (ListUtils.isEmpty(mPhotoFiles)) return null;
        return ListUtils.getFirst(mPhotoFiles);
    }

    /**
     * The newest photo, shown for live tracks. Null when the track has no photos.
     */
    public TrackPhoto getLastPhotoItem() {
        if (ListUtils.isEmpty(mPhotoFiles)) return null;
        return ListUtils.getLast(mPhotoFiles);
    }

    /**
     * The first photo flagged as main, or null when none is flagged (unlike POI.getMainPhoto,
     * there is no fallback to the first photo).
     */
    public TrackPhoto getFirstMainPhotoItem() {
        if (ListUtils.isEmpty(mPhotoFiles)) return null;
        for (TrackPhoto photo : mPhotoFiles) {
            if (!Utils.isNull(photo) && photo.isMainPhoto()) return photo;
        }
        return null;
    }

    /**
     * The last recorded point, or null when no points are loaded.
     */
    public TrackLocation getLastTrackItem() {
        if (ListUtils.isEmpty(mTrackData)) return null;
        return ListUtils.getLast(mTrackData);
    }

    /**
     * Southwest corner of the points: lowest latitude and lowest longitude. Null without points.
     */
    public TrackLocation getMinTrackLocation() {
        TrackBounds bounds = DistanceUtils.getTrackBoundsBackend(this);
        if (Utils.isNull(bounds)) return null;
        return new TrackLocation(bounds.getSouthwest_longitude(), bounds.getSouthwest_latitude());
    }

    /**
     * Northeast corner of the points: highest latitude and highest longitude. Null without
     * points.
     */
    public TrackLocation getMaxTrackLocation() {
        TrackBounds bounds = DistanceUtils.getTrackBoundsBackend(this);
        if (Utils.isNull(bounds)) return null;
        return new TrackLocation(bounds.getNortheast_longitude(), bounds.getNortheast_latitude());
    }

//--------------------- Totals and times -----------------------

    /**
     * Recomputes distance, climbs, highest altitude and bounds from the points. A track whose
     * points are not loaded keeps its stored totals; an empty point list zeroes them but keeps
     * the bounds.
     */
    public void recalculateTotals() {
        if (Utils.isNull(mTrackData)) return;

        mDistance = DistanceUtils.getTrackDistance(this);

        if (mTrackData.isEmpty()) {
            mTotalClimb = 0D;
            mTotalClimbUp = 0D;
            mTotalClimbDown = 0D;
            mMaxClimb = 0D;
            return;
        }

        // A failed climb calculation (null) keeps the previous climbs.
        DistanceUtils.TotalClimbs totalClimbs = DistanceUtils.getTrackTotalClimb(this);
        if (!Utils.isNull(totalClimbs)) {
            mTotalClimb = totalClimbs.mTotal;
            mTotalClimbUp = totalClimbs.mTotalUp;
            mTotalClimbDown = totalClimbs.mTotalDown;
        }

        mMaxClimb = DistanceUtils.getTrackMaxClimb(this);

        TrackBounds bounds = DistanceUtils.getTrackBoundsBackend(this);
        if (!Utils.isNull(bounds)) {
            mSouthwest_latitude = bounds.getSouthwest_latitude();
            mSouthwest_longitude = bounds.getSouthwest_longitude();
            mNortheast_latitude = bounds.getNortheast_latitude();
            mNortheast_longitude = bounds.getNortheast_longitude();
        }
    }

    /**
     * Start time becomes the time of the first point; without points nothing changes.
     */
    public void recalcStartTime() {
        TrackLocation first = ListUtils.isEmpty(mTrackData) ? null : ListUtils.getFirst(mTrackData);
        if (!Utils.isNull(first) && !Utils.isNull(first.getTimeStamp())) {
            mStartTime = first.getTimeStamp();
        }
    }

    /**
     * End time becomes the time of the last point; without points nothing changes.
     */
    public void recalcEndTime() {
        TrackLocation last = getLastTrackItem();
        if (!Utils.isNull(last) && !Utils.isNull(last.getTimeStamp())) {
            mEndTime = last.getTimeStamp();
        }
    }

    /**
     * Milliseconds from start to end. An unfinished track counts to its last point, and without
     * points the duration is 0.
     */
    private long getDurationTime() {
        if (Utils.isNull(mStartTime)) return 0L;
        Date end = mEndTime;
        if (Utils.isNull(end)) {
            TrackLocation last = getLastTrackItem();
            end = Utils.isNull(last) ? null : last.getTimeStamp();
        }
        if (Utils.isNull(end)) return 0L;
        return Math.max(0L, end.getTime() - mStartTime.getTime());
    }

    /**
     * Milliseconds from start until now, for a track still being recorded.
     */
    public long getDurationTimeStillRunning() {
        if (Utils.isNull(mStartTime)) return 0L;
        return Math.max(0L, Calendar.getInstance().getTimeInMillis() - mStartTime.getTime());
    }

    /**
     * For example "01:02:03", or "02:03" under an hour.
     */
    public String getDurationTimeFormatted() {
        return DateUtils.getDurationFormatted(getDurationTime());
    }

    /**
     * Hours and minutes, for example "01:30".
     */
    public String getDurationTimeShortFormatted() {
        return DateUtils.getShortDurationFormatted(getDurationTime());
    }

    /**
     * Start date as "dd MMMM yyyy" in the track's own time zone, so a track shows the date where
     * it was recorded.
     */
    public String getStartDateFormatted() {
        if (Utils.isNull(mStartTime)) return StringUtils.EMPTY_STRING;
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(getTimeZone()));
        return format.format(mStartTime);
    }

    /**
     * Start time as "HH:mm:ss" in the track's time zone.
     */
    public String getStartTimeFormatted() {
        return DateUtils.getTimeFormatted(mStartTime, getTimeZone());
    }

    /**
     * Start time as "HH:mm" in the track's time zone.
     */
    public String getStartTimeShortFormatted() {
        return DateUtils.getShortTimeFormatted(mStartTime, getTimeZone());
    }

//--------------------- Helper methods -----------------------

    /**
     * A new unique name for a photo file, for example "IMG_20240131_154500_<uuid>.jpg". The name
     * also keys the photo's comments and likes, so it must be unique across users.
     */
    public static String getNewPhotoFileName() {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "IMG_" + stamp + "_" + UUID.randomUUID().toString() + ".jpg";
    }

    /**
     * A null list, null items and items without a UUID are skipped. Returns null when nothing
     * matches.
     */
    public static Track findTrack(List<Track> list, UUID value) {
        if (Utils.isNull(list)) return null;
        for (Track i : list) {
            if (!Utils.isNull(i) && !Utils.isNull(i.getUUID()) && i.getUUID().equals(value)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Puts track in place of every item with the same UUID. Nothing is added when none matches.
     */
    public static void replaceTrack(List<Track> list, Track track) {
        if (Utils.isNull(list) || Utils.isNull(track) || Utils.isNull(track.getUUID())) return;
        for (int i = 0; i < list.size(); i++) {
            Track item = list.get(i);
            if (!Utils.isNull(item) && track.getUUID().equals(item.getUUID())) {
                list.set(i, track);
            }
        }
    }
}
