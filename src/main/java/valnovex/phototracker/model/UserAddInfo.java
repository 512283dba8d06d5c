/*
 * Holds a user's running statistics together with three account fields: the pro flag, an installer
 * package name and a missing-splits flag. The statistics are overall track, like, photo-like and
 * distance totals, the same four measures split over seven activity kinds (walk, run, bike, ski,
 * car, train, other), and friend and POI counts. All 34 totals are written through initTotals,
 * which both the full constructor and clearStatistics call. The per-activity getters fall back to
 * 0L for unset values, while the overall, friend and POI getters return the stored value, null
 * included. equalsTotals compares the totals only, and EMPTY_ADD_INFO_TEMPLATE is a shared
 * instance with every total at zero.
 */
package valnovex.phototracker.model;

import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * A mutable holder with a setter for every field and no validation. Every numeric field is a boxed
 * Long, so any of them may be null until assigned. The annotation switches off one static-analysis
 * rule, by its key, for the whole class.
 */
@SuppressWarnings("squid:S3776")
public class UserAddInfo {

    /**
     * Overall totals: these four fields have getters that return the stored value unchanged, so
     * callers must handle null.
     */
    private Long mTotalTracksCount;
    private Long mTotalLikesCount;
    private Long mTotalPhotoLikesCount;
    private Long mTotalDistance;
    /**
     * Per-activity track counts, one per activity kind in the order walk, run, bike, ski, car,
     * train, other.
     */
    private Long mTotalWalkCount;
    private Long mTotalRunCount;
    private Long mTotalBikeCount;
    private Long mTotalSkiCount;
    private Long mTotalCarCount;
    private Long mTotalTrainCount;
    private Long mTotalOtherCount;
    /**
     * Per-activity distances in the same seven-kind order as the counts. mTotalDistance is stored
     * on its own, and nothing here computes it from these fields.
     */
    private Long mTotalWalkDistance;
    private Long mTotalRunDistance;
    private Long mTotalBikeDistance;
    private Long mTotalSkiDistance;
    private Long mTotalCarDistance;
    private Long mTotalTrainDistance;
    private Long mTotalOtherDistance;
    /**
     * Per-activity likes counts, again in the seven-kind order.
     */
    private Long mTotalWalkLikesCount;
    private Long mTotalRunLikesCount;
    private Long mTotalBikeLikesCount;
    private Long mTotalSkiLikesCount;
    private Long mTotalCarLikesCount;
    private Long mTotalTrainLikesCount;
    private Long mTotalOtherLikesCount;
    /**
     * Per-activity photo likes counts in the seven-kind order. This is the last per-activity group
     * before the friend and POI totals.
     */
    private Long mTotalWalkPhotoLikesCount;
    private Long mTotalRunPhotoLikesCount;
    private Long mTotalBikePhotoLikesCount;
    private Long mTotalSkiPhotoLikesCount;
    private Long mTotalCarPhotoLikesCount;
    private Long mTotalTrainPhotoLikesCount;
    private Long mTotalOtherPhotoLikesCount;
    /**
     * Friend and POI totals are returned raw by their getters, like the four overall totals. Only
     * the friend count has an emptiness check.
     */
    private Long mTotalFriendsCount;
    private Long mTotalPOIsCount;
    /**
     * The three fields from here on are not totals. initTotals, clearStatistics and equalsTotals
     * leave them out, so they survive a reset and do not affect a comparison of totals.
     */
    private Boolean mProVersion;
    private String  mInstallerPackageName;
    /**
     * Two getter/setter pairs with different names both read and write this one field.
     */
    private Boolean  mIsMissingRequiredSplits;

    /**
     * Leaves every field null. The overall, friend and POI getters then return null, while the
     * per-activity getters go through their 0L fallback.
     */
    public UserAddInfo() {}

    /**
     * Copies all 37 fields by reference. Long, Boolean and String are immutable, so changing the
     * copy through its setters leaves info untouched. A null info throws NullPointerException at
     * the first field read.
     */
    public UserAddInfo(UserAddInfo info) {
        this.mTotalTracksCount = info.mTotalTracksCount;
        this.mTotalLikesCount = info.mTotalLikesCount;
        this.mTotalPhotoLikesCount = info.mTotalPhotoLikesCount;
        this.mTotalDistance = info.mTotalDistance;
        this.mTotalWalkCount = info.mTotalWalkCount;
        this.mTotalRunCount = info.mTotalRunCount;
        this.mTotalBikeCount = info.mTotalBikeCount;
        this.mTotalSkiCount = info.mTotalSkiCount;
        this.mTotalCarCount = info.mTotalCarCount;
        this.mTotalTrainCount = info.mTotalTrainCount;
        this.mTotalOtherCount = info.mTotalOtherCount;
        this.mTotalWalkDistance = info.mTotalWalkDistance;
        this.mTotalRunDistance = info.mTotalRunDistance;
        this.mTotalBikeDistance = info.mTotalBikeDistance;
        this.mTotalSkiDistance = info.mTotalSkiDistance;
        this.mTotalCarDistance = info.mTotalCarDistance;
        this.mTotalTrainDistance = info.mTotalTrainDistance;
        this.mTotalOtherDistance = info.mTotalOtherDistance;
        this.mTotalWalkLikesCount = info.mTotalWalkLikesCount;
        this.mTotalRunLikesCount = info.mTotalRunLikesCount;
        this.mTotalBikeLikesCount = info.mTotalBikeLikesCount;
        this.mTotalSkiLikesCount = info.mTotalSkiLikesCount;
        this.mTotalCarLikesCount = info.mTotalCarLikesCount;
        this.mTotalTrainLikesCount = info.mTotalTrainLikesCount;
        this.mTotalOtherLikesCount = info.mTotalOtherLikesCount;
        this.mTotalWalkPhotoLikesCount = info.mTotalWalkPhotoLikesCount;
        this.mTotalRunPhotoLikesCount = info.mTotalRunPhotoLikesCount;
        this.mTotalBikePhotoLikesCount = info.mTotalBikePhotoLikesCount;
        this.mTotalSkiPhotoLikesCount = info.mTotalSkiPhotoLikesCount;
        this.mTotalCarPhotoLikesCount = info.mTotalCarPhotoLikesCount;
        this.mTotalTrainPhotoLikesCount = info.mTotalTrainPhotoLikesCount;
        this.mTotalOtherPhotoLikesCount = info.mTotalOtherPhotoLikesCount;
        this.mTotalFriendsCount = info.mTotalFriendsCount;
        this.mTotalPOIsCount = info.mTotalPOIsCount;
        this.mProVersion = info.mProVersion;
        this.mInstallerPackageName = info.mInstallerPackageName;
        this.mIsMissingRequiredSplits = info.mIsMissingRequiredSplits;
    }

    /**
     * The argument order differs from the field declaration order: distance comes second, before
     * likes and photo likes. Positional callers, including EMPTY_ADD_INFO_TEMPLATE, must follow
     * this signature rather than the field list.
     */
    public UserAddInfo(
                       Long totalTracksCount,
                       Long totalDistance,
                       Long totalLikesCount,
                       Long totalPhotoLikesCount,
                       Long totalWalkCount,
                       Long totalRunCount,
                       Long totalBikeCount,
                       Long totalSkiCount,
                       Long totalCarCount,
                       Long totalTrainCount,
                       Long totalOtherCount,
                       Long totalWalkDistance,
                       Long totalRunDistance,
                       Long totalBikeDistance,
                       Long totalSkiDistance,
                       Long totalCarDistance,
                       Long totalTrainDistance,
                       Long totalOtherDistance,
                       Long totalWalkLikesCount,
                       Long totalRunLikesCount,
                       Long totalBikeLikesCount,
                       Long totalSkiLikesCount,
                       Long totalCarLikesCount,
                       Long totalTrainLikesCount,
                       Long totalOtherLikesCount,
                       Long totalWalkPhotoLikesCount,
                       Long totalRunPhotoLikesCount,
                       Long totalBikePhotoLikesCount,
                       Long totalSkiPhotoLikesCount,
                       Long totalCarPhotoLikesCount,
                       Long totalTrainPhotoLikesCountLong,
                       Long totalOtherPhotoLikesCountLong,
                       Long totalFriendsCount,
                       Long totalPOIsCount,
                       Boolean proVersion,
                       String installerPackageName,
                       Boolean isMissingRequiredSplits
    ) {
        // Delegating keeps the assignment of the 34 totals in the one method that clearStatistics
        // also uses, so the two paths cannot drift apart.
        initTotals(totalTracksCount,
                totalDistance,
                totalLikesCount,
                totalPhotoLikesCount,
                totalWalkCount,
                totalRunCount,
                totalBikeCount,
                totalSkiCount,
                totalCarCount,
                totalTrainCount,
                totalOtherCount,
                totalWalkDistance,
                totalRunDistance,
                totalBikeDistance,
                totalSkiDistance,
                totalCarDistance,
                totalTrainDistance,
                totalOtherDistance,
                totalWalkLikesCount,
                totalRunLikesCount,
                totalBikeLikesCount,
                totalSkiLikesCount,
                totalCarLikesCount,
                totalTrainLikesCount,
                totalOtherLikesCount,
                totalWalkPhotoLikesCount,
                totalRunPhotoLikesCount,
                totalBikePhotoLikesCount,
                totalSkiPhotoLikesCount,
                totalCarPhotoLikesCount,
                totalTrainPhotoLikesCountLong,
                totalOtherPhotoLikesCountLong,
                totalFriendsCount,
                totalPOIsCount);
        // The three non-total fields are set here because initTotals takes no parameters for them.
        this.mProVersion = proVersion;
        this.mInstallerPackageName = installerPackageName;
        this.mIsMissingRequiredSplits = isMissingRequiredSplits;
    }

    /**
     * Overwrites all 34 totals in one call, nulls included, in the same positional order as the
     * full constructor; the three flag fields are untouched. Adding a total means a new parameter
     * here, a line in the copy constructor, a line in equalsTotals and an extra zero in
     * clearStatistics and in the template.
     */
    public void initTotals(
                           Long totalTracksCount,
                           Long totalDistance,
                           Long totalLikesCount,
                           Long totalPhotoLikesCount,
                           Long totalWalkCount,
                           Long totalRunCount,
                           Long totalBikeCount,
                           Long totalSkiCount,
                           Long totalCarCount,
                           Long totalTrainCount,
                           Long totalOtherCount,
                           Long totalWalkDistance,
                           Long totalRunDistance,
                           Long totalBikeDistance,
                           Long totalSkiDistance,
                           Long totalCarDistance,
                           Long totalTrainDistance,
                           Long totalOtherDistance,
                           Long totalWalkLikesCount,
                           Long totalRunLikesCount,
                           Long totalBikeLikesCount,
                           Long totalSkiLikesCount,
                           Long totalCarLikesCount,
                           Long totalTrainLikesCount,
                           Long totalOtherLikesCount,
                           Long totalWalkPhotoLikesCount,
                           Long totalRunPhotoLikesCount,
                           Long totalBikePhotoLikesCount,
                           Long totalSkiPhotoLikesCount,
                           Long totalCarPhotoLikesCount,
                           Long totalTrainPhotoLikesCount,
                           Long totalOtherPhotoLikesCount,
                           Long totalFriendsCount,
                           Long totalPOIsCount) {
        this.mTotalTracksCount = totalTracksCount;
        this.mTotalDistance = totalDistance;
        this.mTotalLikesCount = totalLikesCount;
        this.mTotalPhotoLikesCount = totalPhotoLikesCount;
        this.mTotalWalkCount = totalWalkCount;
        this.mTotalRunCount = totalRunCount;
        this.mTotalBikeCount = totalBikeCount;
        this.mTotalSkiCount = totalSkiCount;
        this.mTotalCarCount = totalCarCount;
        this.mTotalTrainCount = totalTrainCount;
        this.mTotalOtherCount = totalOtherCount;
        this.mTotalWalkDistance = totalWalkDistance;
        this.mTotalRunDistance = totalRunDistance;
        this.mTotalBikeDistance = totalBikeDistance;
        this.mTotalSkiDistance = totalSkiDistance;
        this.mTotalCarDistance = totalCarDistance;
        this.mTotalTrainDistance = totalTrainDistance;
        this.mTotalOtherDistance = totalOtherDistance;
        this.mTotalWalkLikesCount = totalWalkLikesCount;
        this.mTotalRunLikesCount = totalRunLikesCount;
        this.mTotalBikeLikesCount = totalBikeLikesCount;
        this.mTotalSkiLikesCount = totalSkiLikesCount;
        this.mTotalCarLikesCount = totalCarLikesCount;
        this.mTotalTrainLikesCount = totalTrainLikesCount;
        this.mTotalOtherLikesCount = totalOtherLikesCount;
        this.mTotalWalkPhotoLikesCount = totalWalkPhotoLikesCount;
        this.mTotalRunPhotoLikesCount = totalRunPhotoLikesCount;
        this.mTotalBikePhotoLikesCount = totalBikePhotoLikesCount;
        this.mTotalSkiPhotoLikesCount = totalSkiPhotoLikesCount;
        this.mTotalCarPhotoLikesCount = totalCarPhotoLikesCount;
        this.mTotalTrainPhotoLikesCount = totalTrainPhotoLikesCount;
        this.mTotalOtherPhotoLikesCount = totalOtherPhotoLikesCount;
        this.mTotalFriendsCount = totalFriendsCount;
        this.mTotalPOIsCount = totalPOIsCount;
    }

    public Long getTotalTracksCount() {
        return mTotalTracksCount;
    }

    public void setTotalTracksCount(Long totalTracksCount) {
        this.mTotalTracksCount = totalTracksCount;
    }

    /**
     * Treats an unset count and a zero count alike. Utils.isNull is evaluated first, and || skips
     * equals whenever it is true. The comparison uses 0L because the literal 0 would box to
     * Integer, and Long.equals of an Integer is always false. Example: 7L gives false, and 0L
     * gives true.
     */
    public boolean isTotalTracksCountEmpty() {
        return Utils.isNull(mTotalTracksCount) || mTotalTracksCount.equals(0L);
    }

    public Long getTotalLikesCount() {
        return mTotalLikesCount;
    }

    public void setTotalLikesCount(Long totalLikesCount) {
        this.mTotalLikesCount = totalLikesCount;
    }

    public Long getTotalPhotoLikesCount() {
        return mTotalPhotoLikesCount;
    }

    public void setTotalPhotoLikesCount(Long totalPhotoLikesCount) {
        this.mTotalPhotoLikesCount = totalPhotoLikesCount;
    }

    /**
     * Returned as stored, so it may be null, unlike the per-activity distance getters below.
     */
    public Long getTotalDistance() {
        return mTotalDistance;
    }

    public void setTotalDistance(Long totalDistance) {
        this.mTotalDistance = totalDistance;
    }

    /**
     * Passes the field and 0L to Utils.coalesce and casts the result back to Long, with 0L as the
     * fallback for an unset field. The stored value itself is not changed. Every per-activity
     * getter below follows this pattern.
     */
    public Long getTotalWalkDistance() {
        return (Long)Utils.coalesce(mTotalWalkDistance, 0L);
    }

    public void setTotalWalkDistance(Long totalWalkDistance) {
        this.mTotalWalkDistance = totalWalkDistance;
    }

    public Long getTotalRunDistance() {
        return (Long)Utils.coalesce(mTotalRunDistance, 0L);
    }

    public void setTotalRunDistance(Long totalRunDistance) {
        this.mTotalRunDistance = totalRunDistance;
    }

    public Long getTotalBikeDistance() {
        return (Long)Utils.coalesce(mTotalBikeDistance, 0L);
    }

    public void setTotalBikeDistance(Long totalBikeDistance) {
        this.mTotalBikeDistance = totalBikeDistance;
    }

    public Long getTotalSkiDistance() {
        return (Long)Utils.coalesce(mTotalSkiDistance, 0L);
    }

    public void setTotalSkiDistance(Long totalSkiDistance) {
        this.mTotalSkiDistance = totalSkiDistance;
    }

    public Long getTotalCarDistance() {
        return (Long)Utils.coalesce(mTotalCarDistance, 0L);
    }

    public void setTotalCarDistance(Long totalCarDistance) {
        this.mTotalCarDistance = totalCarDistance;
    }

    public Long getTotalTrainDistance() {
        return (Long)Utils.coalesce(mTotalTrainDistance, 0L);
    }

    public void setTotalTrainDistance(Long totalTrainDistance) {
        this.mTotalTrainDistance = totalTrainDistance;
    }

    /**
     * Returned raw and possibly null. Use isTotalFriendsCountEmpty to treat null and zero alike.
     */
    public Long getTotalFriendsCount() {
        return mTotalFriendsCount;
    }

    public void setTotalFriendsCount(Long totalFriendCount) {
        this.mTotalFriendsCount = totalFriendCount;
    }

    /**
     * Applies the same null-or-zero rule as isTotalTracksCountEmpty, with the null check again
     * evaluated first.
     */
    public boolean isTotalFriendsCountEmpty() {
        return Utils.isNull(mTotalFriendsCount) || mTotalFriendsCount.equals(0L);
    }

    /**
     * There is no emptiness helper for POIs, so callers must test for null and zero themselves.
     */
    public Long getTotalPOIsCount() {
        return mTotalPOIsCount;
    }

    public void setTotalPOIsCount(Long totalPOIcount) {
        this.mTotalPOIsCount = totalPOIcount;
    }

    /**
     * Activity counts use the same coalescing rule as the distance getters: an unset count comes
     * back as the 0L fallback.
     */
    public Long getTotalWalkCount() {
        return (Long)Utils.coalesce(mTotalWalkCount, 0L);
    }

    public void setTotalWalkCount(Long walkCount) {
        this.mTotalWalkCount = walkCount;
    }

    public Long getTotalRunCount() {
        return (Long)Utils.coalesce(mTotalRunCount, 0L);
    }

    public void setTotalRunCount(Long runCount) {
        this.mTotalRunCount = runCount;
    }

    public Long getTotalBikeCount() {
        return (Long)Utils.coalesce(mTotalBikeCount, 0L);
    }

    public void setTotalBikeCount(Long bikeCount) {
        this.mTotalBikeCount = bikeCount;
    }

    public Long getTotalSkiCount() {
        return (Long)Utils.coalesce(mTotalSkiCount, 0L);
    }

    public void setTotalSkiCount(Long skiCount) {
        this.mTotalSkiCount = skiCount;
    }

    public Long getTotalCarCount() {
        return (Long)Utils.coalesce(mTotalCarCount, 0L);
    }

    public void setTotalCarCount(Long carCount) {
        this.mTotalCarCount = carCount;
    }

    public Long getTotalTrainCount() {
        return (Long)Utils.coalesce(mTotalTrainCount, 0L);
    }

    public void setTotalTrainCount(Long trainCount) {
        this.mTotalTrainCount = trainCount;
    }

    /**
     * Likes counts per activity use the 0L fallback too, unlike getTotalLikesCount, which may
     * return null.
     */
    public Long getTotalWalkLikesCount() {
        return (Long)Utils.coalesce(mTotalWalkLikesCount, 0L);
    }

    public void setTotalWalkLikesCount(Long totalWalkLikesCount) {
        this.mTotalWalkLikesCount = totalWalkLikesCount;
    }

    public Long getTotalRunLikesCount() {
        return (Long)Utils.coalesce(mTotalRunLikesCount, 0L);
    }

    public void setTotalRunLikesCount(Long runLikesCount) {
        this.mTotalRunLikesCount = runLikesCount;
    }

    public Long getTotalBikeLikesCount() {
        return (Long)Utils.coalesce(mTotalBikeLikesCount, 0L);
    }

    public void setTotalBikeLikesCount(Long bikeLikesCount) {
        this.mTotalBikeLikesCount = bikeLikesCount;
    }

    public Long getTotalSkiLikesCount() {
        return (Long)Utils.coalesce(mTotalSkiLikesCount, 0L);
    }

    public void setTotalSkiLikesCount(Long skiLikesCount) {
        this.mTotalSkiLikesCount = skiLikesCount;
    }

    public Long getTotalCarLikesCount() {
        return (Long)Utils.coalesce(mTotalCarLikesCount, 0L);
    }

    public void setTotalCarLikesCount(Long carLikesCount) {
        this.mTotalCarLikesCount = carLikesCount;
    }

    public Long getTotalTrainLikesCount() {
        return (Long)Utils.coalesce(mTotalTrainLikesCount, 0L);
    }

    public void setTotalTrainLikesCount(Long trainLikesCount) {
        this.mTotalTrainLikesCount = trainLikesCount;
    }

    /**
     * Photo likes per activity use the same fallback, unlike getTotalPhotoLikesCount.
     */
    public Long getTotalWalkPhotoLikesCount() {
        return (Long)Utils.coalesce(mTotalWalkPhotoLikesCount, 0L);
    }

    public void setTotalWalkPhotoLikesCount(Long walkPhotoLikesCount) {
        this.mTotalWalkPhotoLikesCount = walkPhotoLikesCount;
    }

    public Long getTotalRunPhotoLikesCount() {
        return (Long)Utils.coalesce(mTotalRunPhotoLikesCount, 0L);
    }

    public void setTotalRunPhotoLikesCount(Long runPhotoLikesCount) {
        this.mTotalRunPhotoLikesCount = runPhotoLikesCount;
    }

    public Long getTotalBikePhotoLikesCount() {
        return (Long)Utils.coalesce(mTotalBikePhotoLikesCount, 0L);
    }

    public void setTotalBikePhotoLikesCount(Long bikePhotoLikesCount) {
        this.mTotalBikePhotoLikesCount = bikePhotoLikesCount;
    }

    public Long getTotalSkiPhotoLikesCount() {
        return (Long)Utils.coalesce(mTotalSkiPhotoLikesCount, 0L);
    }

    public void setTotalSkiPhotoLikesCount(Long skiPhotoLikesCount) {
        this.mTotalSkiPhotoLikesCount = skiPhotoLikesCount;
    }

    public Long getTotalCarPhotoLikesCount() {
        return (Long)Utils.coalesce(mTotalCarPhotoLikesCount, 0L);
    }

    public void setTotalCarPhotoLikesCount(Long carPhotoLikesCount) {
        this.mTotalCarPhotoLikesCount = carPhotoLikesCount;
    }

    public Long getTotalTrainPhotoLikesCount() {
        return (Long)Utils.coalesce(mTotalTrainPhotoLikesCount, 0L);
    }

    public void setTotalTrainPhotoLikesCount(Long trainPhotoLikesCount) {
        this.mTotalTrainPhotoLikesCount = trainPhotoLikesCount;
    }

    /**
     * The other-activity accessors sit apart from the rest but follow the same 0L-fallback rule
     * for all four measures.
     */
    public Long getTotalOtherCount() {
        return (Long)Utils.coalesce(mTotalOtherCount, 0L);
    }

    public void setTotalOtherCount(Long otherCount) {
        this.mTotalOtherCount = otherCount;
    }

    public Long getTotalOtherDistance() {
        return (Long)Utils.coalesce(mTotalOtherDistance, 0L);
    }

    public void setTotalOtherDistance(Long otherDistance) {
        this.mTotalOtherDistance = otherDistance;
    }

    public Long getTotalOtherLikesCount() {
        return (Long)Utils.coalesce(mTotalOtherLikesCount, 0L);
    }

    public void setTotalOtherLikesCount(Long otherLikesCount) {
        this.mTotalOtherLikesCount = otherLikesCount;
    }

    public Long getTotalOtherPhotoLikesCount() {
        return (Long)Utils.coalesce(mTotalOtherPhotoLikesCount, 0L);
    }

    public void setTotalOtherPhotoLikesCount(Long otherPhotoLikesCount) {
        this.mTotalOtherPhotoLikesCount = otherPhotoLikesCount;
    }

    /**
     * Reads the same field as getIsMissingRequiredSplits. The Boolean is returned as stored, so it
     * can be null, and unboxing a null into a boolean throws NullPointerException.
     */
    public Boolean getMissingRequiredSplits() {
        return mIsMissingRequiredSplits;
    }

    /**
     * Writes the same field as setIsMissingRequiredSplits, so either setter may be used.
     */
    public void setMissingRequiredSplits(Boolean missingRequiredSplits) {
        this.mIsMissingRequiredSplits = missingRequiredSplits;
    }

    /**
     * A boxed Boolean that stays null unless set by the full constructor or by this setter. The
     * same unboxing caution applies.
     */
    public Boolean getProVersion() {
        return mProVersion;
    }

    public void setProVersion(Boolean proVersion) {
        this.mProVersion = proVersion;
    }

    public String getInstallerPackageName() {
        return mInstallerPackageName;
    }

    public void setInstallerPackageName(String installerPackageName) {
        this.mInstallerPackageName = installerPackageName;
    }

    /**
     * Alias of getMissingRequiredSplits over the same field.
     */
    public Boolean getIsMissingRequiredSplits() {
        return mIsMissingRequiredSplits;
    }

    public void setIsMissingRequiredSplits(Boolean missingRequiredSplits) {
        this.mIsMissingRequiredSplits = missingRequiredSplits;
    }

    /**
     * Compares the 34 totals field by field and ignores the pro flag, installer name and
     * missing-splits flag. Two infos that differ only in those three therefore count as equal
     * here. It reads the stored fields rather than the getters, so the 0L fallback does not apply,
     * and Utils.equalsNull decides whether a null matches 0L.
     */
    public boolean equalsTotals(UserAddInfo userAddInfo) {
        // A null argument returns false instead of throwing.
        if (Utils.isNull(userAddInfo))
            return false;

        // The && chain stops at the first pair that differs. Each line pairs the same field on
        // both sides, and a total with no line here is ignored by the comparison.
        return
                Utils.equalsNull(this.mTotalTracksCount, userAddInfo.mTotalTracksCount) &&
                Utils.equalsNull(this.mTotalDistance, userAddInfo.mTotalDistance) &&
                Utils.equalsNull(this.mTotalLikesCount, userAddInfo.mTotalLikesCount) &&
                Utils.equalsNull(this.mTotalPhotoLikesCount, userAddInfo.mTotalPhotoLikesCount) &&
                Utils.equalsNull(this.mTotalWalkCount, userAddInfo.mTotalWalkCount) &&
                Utils.equalsNull(this.mTotalRunCount, userAddInfo.mTotalRunCount) &&
                Utils.equalsNull(this.mTotalBikeCount, userAddInfo.mTotalBikeCount) &&
                Utils.equalsNull(this.mTotalSkiCount, userAddInfo.mTotalSkiCount) &&
                Utils.equalsNull(this.mTotalCarCount, userAddInfo.mTotalCarCount) &&
                Utils.equalsNull(this.mTotalTrainCount, userAddInfo.mTotalTrainCount) &&
                Utils.equalsNull(this.mTotalOtherCount, userAddInfo.mTotalOtherCount) &&
                Utils.equalsNull(this.mTotalWalkDistance, userAddInfo.mTotalWalkDistance) &&
                Utils.equalsNull(this.mTotalRunDistance, userAddInfo.mTotalRunDistance) &&
                Utils.equalsNull(this.mTotalBikeDistance, userAddInfo.mTotalBikeDistance) &&
                Utils.equalsNull(this.mTotalSkiDistance, userAddInfo.mTotalSkiDistance) &&
                Utils.equalsNull(this.mTotalCarDistance, userAddInfo.mTotalCarDistance) &&
                Utils.equalsNull(this.mTotalTrainDistance, userAddInfo.mTotalTrainDistance) &&
                Utils.equalsNull(this.mTotalOtherDistance, userAddInfo.mTotalOtherDistance) &&
                Utils.equalsNull(this.mTotalWalkLikesCount, userAddInfo.mTotalWalkLikesCount) &&
                Utils.equalsNull(this.mTotalRunLikesCount, userAddInfo.mTotalRunLikesCount) &&
                Utils.equalsNull(this.mTotalBikeLikesCount, userAddInfo.mTotalBikeLikesCount) &&
                Utils.equalsNull(this.mTotalSkiLikesCount, userAddInfo.mTotalSkiLikesCount) &&
                Utils.equalsNull(this.mTotalCarLikesCount, userAddInfo.mTotalCarLikesCount) &&
                Utils.equalsNull(this.mTotalTrainLikesCount, userAddInfo.mTotalTrainLikesCount) &&
                Utils.equalsNull(this.mTotalOtherLikesCount, userAddInfo.mTotalOtherLikesCount) &&
                Utils.equalsNull(this.mTotalWalkPhotoLikesCount, userAddInfo.mTotalWalkPhotoLikesCount) &&
                Utils.equalsNull(this.mTotalRunPhotoLikesCount, userAddInfo.mTotalRunPhotoLikesCount) &&
                Utils.equalsNull(this.mTotalBikePhotoLikesCount, userAddInfo.mTotalBikePhotoLikesCount) &&
                Utils.equalsNull(this.mTotalSkiPhotoLikesCount, userAddInfo.mTotalSkiPhotoLikesCount) &&
                Utils.equalsNull(this.mTotalCarPhotoLikesCount, userAddInfo.mTotalCarPhotoLikesCount) &&
                Utils.equalsNull(this.mTotalTrainPhotoLikesCount, userAddInfo.mTotalTrainPhotoLikesCount) &&
                Utils.equalsNull(this.mTotalOtherPhotoLikesCount, userAddInfo.mTotalOtherPhotoLikesCount) &&
                Utils.equalsNull(this.mTotalFriendsCount, userAddInfo.mTotalFriendsCount) &&
                Utils.equalsNull(this.mTotalPOIsCount, userAddInfo.mTotalPOIsCount);
    }

    /**
     * Resets every total to 0L, not to null, through initTotals and keeps the three flag fields.
     * One boxed zero fills all slots, which is harmless because Long is immutable.
     */
    public void clearStatistics() {
        Long zero = 0L;
        // Thirty-four zeros, one for each initTotals parameter. A wrong count fails to compile
        // rather than shifting values into the wrong field.
        initTotals(zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero);
    }

    /**
     * A static instance with every total 0L, both flags false and the installer name set to
     * StringUtils.EMPTY_STRING. Because the object has setters, a change made through it is seen
     * by every reader of this field, so make a copy with the copy constructor before modifying.
     * The arguments follow the full constructor's order: 34 totals, then the pro flag, installer
     * name and missing-splits flag.
     */
    public static UserAddInfo EMPTY_ADD_INFO_TEMPLATE = new UserAddInfo(0L, 0L, 0L, 0L,
            0L,0L,0L,0L,0L,0L,0L,
            0L,0L,0L,0L,0L,0L,0L,
            0L,0L,0L,0L,0L,0L,0L,
            0L,0L,0L,0L,0L,0L,0L,
            0L,0L, false, StringUtils.EMPTY_STRING, false);

}
