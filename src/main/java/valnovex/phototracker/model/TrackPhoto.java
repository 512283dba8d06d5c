/*
 * Holds one photo of a track: its file name, location, comment and translation, main-photo flag,
 * and the ids and source links it has on each photo service. VK sizes are kept in two forms: a
 * list of VKPhoto entries and a set of deprecated per-size string fields. processOldVKPhotos
 * copies the fields into the list when the list is empty. The getVKSrc_* methods prefer the list
 * and fall back to the fields. Static helpers work over lists of photos and match them by file
 * name, and the clear*Info methods reset one service's data at a time.
 */
package valnovex.phototracker.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackPhoto implements Serializable, BasePhoto {
    private String mFlickrPhotoid;
    private String mGooglePhotosPhotoid;
    /**
     * Paired with mGooglePhotosPhotoid; clearGooglePhotosInfo resets both together.
     */
    private String mGooglePhotosShareToken;    
    private String mVKPhotoid;
    /**
     * Each deprecated field holds the source for one size number and is still read in two places:
     * by getVKSrc_* as a fallback, and by processOldVKPhotos to build mVKPhotos.
     */
    @Deprecated private String mVKphoto_2560;
    @Deprecated private String mVKphoto_2160;
    @Deprecated private String mVKphoto_1440;
    @Deprecated private String mVKphoto_1280;
    @Deprecated private String mVKphoto_1080;
    @Deprecated private String mVKphoto_807;
    @Deprecated private String mVKphoto_720;
    @Deprecated private String mVKphoto_604;
    @Deprecated private String mVKphoto_454;
    @Deprecated private String mVKphoto_340;
    @Deprecated private String mVKphoto_213;
    @Deprecated private String mVKphoto_130;
    @Deprecated private String mVKphoto_87;
    @Deprecated private String mVKphoto_75;
    @Deprecated private String mVKphoto_73;
    @Deprecated private String mVKphoto_42;
    /**
     * Starts as an empty list, but setVKPhotos and clearVKInfo can make it null, so readers of
     * getVKPhotos must allow for null; addVKPhoto recreates it on demand.
     */
    private List<VKPhoto> mVKPhotos = new ArrayList<>();
    private String mMailRUPhotoid;
    private String mMailRUAlbumId;
    private String mMailRUSrc;
    private String mMailRUSrc_small;
    private String mMailRUSrc_big;
    private String mComment;
    private Translation mCommentTranslated;
    private TrackLocation mTrackLocation;
    private String mPhotoFileName;

    /**
     * Boxed so it can stay unset; isMainPhoto reports an unset flag as false.
     */
    private Boolean mMainPhoto;


    public TrackPhoto() {
    }

    public TrackPhoto(String photoFileName, TrackLocation trackLocation) {
        mTrackLocation = trackLocation;
        mPhotoFileName = photoFileName;
    }

    public TrackLocation getTrackLocation() {
        return mTrackLocation;
    }

    public void setTrackLocation(TrackLocation trackLocation) {
        mTrackLocation = trackLocation;
    }

    public String getPhotoFileName() {
        return mPhotoFileName;
    }

    public void setPhotoFileName(String photoFileName) {
        mPhotoFileName = photoFileName;
    }

    @Override
    public String getName() {
        return getPhotoFileName();
    }

    @Override
    public String getFlickrPhotoid() {
        return mFlickrPhotoid;
    }

    public void setFlickrPhotoid(String flickrPhotoid) {
        mFlickrPhotoid = flickrPhotoid;
    }

    @Override
    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    @Override
    public Translation getCommentTranslated() {
        return mCommentTranslated;
    }

    @Override
    public void setCommentTranslated(Translation commentTranslated) {
        mCommentTranslated = commentTranslated;
    }

    public Boolean isMainPhoto() {
        // Falls back to false when the flag was never set, so callers get a value instead of null.
        return (Boolean) Utils.coalesce(mMainPhoto, false);
    }

    public void setMainPhoto(Boolean mainPhoto) {
        mMainPhoto = mainPhoto;
    }

    public String getMailRUPhotoid() {
        return mMailRUPhotoid;
    }

    public void setMailRUPhotoid(String MailRUPhotoid) {
        mMailRUPhotoid = MailRUPhotoid;
    }

    public String getMailRUAlbumId() {
        return mMailRUAlbumId;
    }

    public void setMailRUAlbumId(String albumId) {
        mMailRUAlbumId = albumId;
    }

    public String getMailRUSrc() {
        return mMailRUSrc;
    }

    public void setMailRUSrc(String src) {
        mMailRUSrc = src;
    }

    public String getMailRUSrc_small() {
        return mMailRUSrc_small;
    }

    public String getMailRUSrc_big() {
        return mMailRUSrc_big;
    }

    public void setMailRUSrc_big(String mailRUSrc_big) {
        mMailRUSrc_big = mailRUSrc_big;
    }

    public void setMailRUSrc_small(String mailRUSrc_small) {
        mMailRUSrc_small = mailRUSrc_small;
    }

    public String getVKPhotoid() {
        return mVKPhotoid;
    }

    public void setVKPhotoid(String VKPhotoid) {
        mVKPhotoid = VKPhotoid;
    }

    public List<VKPhoto> getVKPhotos() {
        // Returns the live field, not a copy, so changes made to the returned list change this
        // photo; it is null after clearVKInfo or setVKPhotos(null).
        return mVKPhotos;
    }

    public void setVKPhotos(List<VKPhoto> VKPhotos) {
        // Stores the given reference as is; null is accepted and later replaced by addVKPhoto.
        mVKPhotos = VKPhotos;
    }

    public void addVKPhoto(VKPhoto photo) {
        // Recreates the list when clearVKInfo or setVKPhotos(null) has left it null, so adding
        // always works on a fresh or existing list.
        if(Utils.isNull(mVKPhotos))
            mVKPhotos = new ArrayList<>();
        mVKPhotos.add(photo);
    }


    @Deprecated
    public String getVKphoto_1280() {
        return mVKphoto_1280;
    }

    @Deprecated
    public void setVKphoto_1280(String VKphoto_1280) {
        mVKphoto_1280 = VKphoto_1280;
    }

    @Deprecated
    public String getVKphoto_130() {
        return mVKphoto_130;
    }

    @Deprecated
    public void setVKphoto_130(String VKphoto_130) {
        mVKphoto_130 = VKphoto_130;
    }

    @Deprecated
    public String getVKphoto_2560() {
        return mVKphoto_2560;
    }

    @Deprecated
    public void setVKphoto_2560(String VKphoto_2560) {
        mVKphoto_2560 = VKphoto_2560;
    }

    @Deprecated
    public String  getVKphoto_604() {
        return mVKphoto_604;
    }

    @Deprecated
    public void setVKphoto_604(String VKphoto_604) {
        mVKphoto_604 = VKphoto_604;
    }

    @Deprecated
    public String getVKphoto_75() {
        return mVKphoto_75;
    }

    @Deprecated
    public void setVKphoto_75(String VKphoto_75) {
        mVKphoto_75 = VKphoto_75;
    }

    @Deprecated
    public String  getVKphoto_807() {
        return mVKphoto_807;
    }

    @Deprecated
    public void setVKphoto_807(String VKphoto_807) {
        mVKphoto_807 = VKphoto_807;
    }

    @Deprecated
    public String getVKphoto_2160() {
        return mVKphoto_2160;
    }

    @Deprecated
    public void setVKphoto_2160(String VKphoto_2160) {
        mVKphoto_2160 = VKphoto_2160;
    }

    @Deprecated
    public String getVKphoto_1440() {
        return mVKphoto_1440;
    }

    @Deprecated
    public void setVKphoto_1440(String VKphoto_1440) {
        mVKphoto_1440 = VKphoto_1440;
    }

    @Deprecated
    public String getVKphoto_1080() {
        return mVKphoto_1080;
    }

    @Deprecated
    public void setVKphoto_1080(String VKphoto_1080) {
        mVKphoto_1080 = VKphoto_1080;
    }

    @Deprecated
    public String  getVKphoto_720() {
        return mVKphoto_720;
    }

    @Deprecated
    public void setVKphoto_720(String VKphoto_720) {
        mVKphoto_720 = VKphoto_720;
    }

    @Deprecated
    public String  getVKphoto_454() {
        return mVKphoto_454;
    }

    @Deprecated
    public void setVKphoto_454(String VKphoto_454) {
        mVKphoto_454 = VKphoto_454;
    }

    @Deprecated
    public String  getVKphoto_340() {
        return mVKphoto_340;
    }

    @Deprecated
    public void setVKphoto_340(String VKphoto_340) {
        mVKphoto_340 = VKphoto_340;
    }

    @Deprecated
    public String  getVKphoto_213() {
        return mVKphoto_213;
    }

    @Deprecated
    public void setVKphoto_213(String VKphoto_213) {
        mVKphoto_213 = VKphoto_213;
    }

    @Deprecated
    public String getVKphoto_87() {
        return mVKphoto_87;
    }

    @Deprecated
    public void setVKphoto_87(String VKphoto_87) {
        mVKphoto_87 = VKphoto_87;
    }

    @Deprecated
    public String getVKphoto_73() {
        return mVKphoto_73;
    }

    @Deprecated
    public void setVKphoto_73(String VKphoto_73) {
        mVKphoto_73 = VKphoto_73;
    }

    @Deprecated
    public String getVKphoto_42() {
        return mVKphoto_42;
    }

    @Deprecated
    public void setVKphoto_42(String VKphoto_42) {
        mVKphoto_42 = VKphoto_42;
    }

    /**
     * Tries what VKPhoto.getVKSrc_large derives from the list first, then the deprecated fields
     * from 2560 down to 454, and keeps the first value StringUtils.coalesce accepts. Example: if
     * the list yields nothing and only mVKphoto_1080 and mVKphoto_604 are set, the 1080 value is
     * returned.
     */
    public String getVKSrc_large() {
        return StringUtils.coalesce(
            VKPhoto.getVKSrc_large(mVKPhotos),
            mVKphoto_2560,
            mVKphoto_2160,
            mVKphoto_1440,
            mVKphoto_1280,
            mVKphoto_1080,
            mVKphoto_807,
            mVKphoto_720,
            mVKphoto_604,
            mVKphoto_454
        );
    }

    /**
     * The fallbacks are only 1280, 807 and 604, so a record whose sole legacy field is 720 gets
     * nothing from them here, although getVKSrc_large would use it.
     */
    public String getVKSrc_medium() {
        return StringUtils.coalesce(
            VKPhoto.getVKSrc_medium(mVKPhotos),
            mVKphoto_1280,
            mVKphoto_807,
            mVKphoto_604
        );
    }

    /**
     * After 130, the fallback jumps to the 604 field, so a larger image stands in when no 130
     * source exists.
     */
    public String getVKSrc_small() {
        return StringUtils.coalesce(
            VKPhoto.getVKSrc_small(mVKPhotos),
            mVKphoto_130,
            mVKphoto_604
        );
    }

    /**
     * Fills the VK photo list from the deprecated per-size fields when the list is empty.
     */
    private void processOldVKPhotos() {
        // Leaves a list that already has entries untouched, so list and legacy fields are never
        // mixed, and a second call after a successful fill adds no duplicates.
        if(!ListUtils.isEmpty(mVKPhotos))
            return;

        // Each field that is neither null nor blank becomes one VKPhoto tagged with the size
        // number from its field name; for example, mVKphoto_1280 = s adds VKPhoto(1280, s).
        if (!StringUtils.isNullOrBlank(mVKphoto_2560))
            addVKPhoto(new VKPhoto(2560,mVKphoto_2560));

        if (!StringUtils.isNullOrBlank(mVKphoto_2160))
            addVKPhoto(new VKPhoto(2160,mVKphoto_2160));

        if (!StringUtils.isNullOrBlank(mVKphoto_1440))
            addVKPhoto(new VKPhoto(1440,mVKphoto_1440));

        if (!StringUtils.isNullOrBlank(mVKphoto_1280))
            addVKPhoto(new VKPhoto(1280,mVKphoto_1280));

        if (!StringUtils.isNullOrBlank(mVKphoto_1080))
            addVKPhoto(new VKPhoto(1080,mVKphoto_1080));

        if (!StringUtils.isNullOrBlank(mVKphoto_807))
            addVKPhoto(new VKPhoto(807,mVKphoto_807));

        if (!StringUtils.isNullOrBlank(mVKphoto_720))
            addVKPhoto(new VKPhoto(720,mVKphoto_720));

        if (!StringUtils.isNullOrBlank(mVKphoto_604))
            addVKPhoto(new VKPhoto(604,mVKphoto_604));

        if (!StringUtils.isNullOrBlank(mVKphoto_454))
            addVKPhoto(new VKPhoto(454,mVKphoto_454));

        if (!StringUtils.isNullOrBlank(mVKphoto_340))
            addVKPhoto(new VKPhoto(340,mVKphoto_340));

        if (!StringUtils.isNullOrBlank(mVKphoto_213))
            addVKPhoto(new VKPhoto(213,mVKphoto_213));

        if (!StringUtils.isNullOrBlank(mVKphoto_130))
            addVKPhoto(new VKPhoto(130,mVKphoto_130));

        if (!StringUtils.isNullOrBlank(mVKphoto_87))
            addVKPhoto(new VKPhoto(87,mVKphoto_87));

        if (!StringUtils.isNullOrBlank(mVKphoto_75))
            addVKPhoto(new VKPhoto(75,mVKphoto_75));

        if (!StringUtils.isNullOrBlank(mVKphoto_73))
            addVKPhoto(new VKPhoto(73,mVKphoto_73));

        if (!StringUtils.isNullOrBlank(mVKphoto_42))
            addVKPhoto(new VKPhoto(42,mVKphoto_42));

        // Sorting after all adds makes the final order come from VKPhoto.sortVKPhotos, not from
        // the order in which fields are checked above.
        VKPhoto.sortVKPhotos(mVKPhotos);
    }

    /**
     * Upgrades each photo of a list in place; a null list is ignored, but every element must be
     * non-null.
     */
    public static void processOldVKPhotos(List<TrackPhoto> trackPhotos) {
        if(Utils.isNull(trackPhotos))
            return;

        for(TrackPhoto trackPhoto : trackPhotos)
            trackPhoto.processOldVKPhotos();
    }


    public String getGooglePhotosPhotoid() {
        return mGooglePhotosPhotoid;
    }

    public void setGooglePhotosPhotoid(String googlePhotosPhotoid) {
        mGooglePhotosPhotoid = googlePhotosPhotoid;
    }

    public String getGooglePhotosShareToken() {
        return mGooglePhotosShareToken;
    }

    public void setGooglePhotosShareToken(String googlePhotosShareToken) {
        mGooglePhotosShareToken = googlePhotosShareToken;
    }

    /**
     * Returns the first entry whose file name equals trackPhoto's, or null if none matches. photos
     * and trackPhoto must be non-null, and so must each item's file name, because equals is called
     * on it. A null name on trackPhoto simply matches nothing.
     */
    public static TrackPhoto findTrackPhoto(List<TrackPhoto> photos, TrackPhoto trackPhoto) {
        for(TrackPhoto item : photos) {
            if(item.getPhotoFileName().equals(trackPhoto.getPhotoFileName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sets the VK id and every legacy field to StringUtils.EMPTY_STRING and the list to null.
     * After this, getVKPhotos returns null until addVKPhoto or setVKPhotos supplies a list.
     */
    public void clearVKInfo() {
        mVKPhotoid = StringUtils.EMPTY_STRING;
        setVKPhotos(null);
        mVKphoto_2560 = StringUtils.EMPTY_STRING;
        mVKphoto_2160 = StringUtils.EMPTY_STRING;
        mVKphoto_1440 = StringUtils.EMPTY_STRING;
        mVKphoto_1280 = StringUtils.EMPTY_STRING;
        mVKphoto_1080 = StringUtils.EMPTY_STRING;
        mVKphoto_807 = StringUtils.EMPTY_STRING;
        mVKphoto_720 = StringUtils.EMPTY_STRING;
        mVKphoto_604 = StringUtils.EMPTY_STRING;
        mVKphoto_454 = StringUtils.EMPTY_STRING;
        mVKphoto_340 = StringUtils.EMPTY_STRING;
        mVKphoto_213 = StringUtils.EMPTY_STRING;
        mVKphoto_130 = StringUtils.EMPTY_STRING;
        mVKphoto_87 = StringUtils.EMPTY_STRING;
        mVKphoto_75 = StringUtils.EMPTY_STRING;
        mVKphoto_73 = StringUtils.EMPTY_STRING;
        mVKphoto_42 = StringUtils.EMPTY_STRING;
    }

    /**
     * Touches only the Google Photos id and share token; data for the other services stays as it
     * is.
     */
    public void clearGooglePhotosInfo() {
        mGooglePhotosPhotoid = StringUtils.EMPTY_STRING;
        mGooglePhotosShareToken = StringUtils.EMPTY_STRING;
    }

    public void clearFlickrInfo() {
        mFlickrPhotoid = StringUtils.EMPTY_STRING;
    }

    /**
     * Resets all five Mail.ru values together: id, album id and the three source links.
     */
    public void clearMailRUInfo() {
        mMailRUPhotoid = StringUtils.EMPTY_STRING;
        mMailRUAlbumId = StringUtils.EMPTY_STRING;
        mMailRUSrc = StringUtils.EMPTY_STRING;
        mMailRUSrc_small = StringUtils.EMPTY_STRING;
        mMailRUSrc_big = StringUtils.EMPTY_STRING;
    }
}
