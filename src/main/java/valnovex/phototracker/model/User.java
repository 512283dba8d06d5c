/*
 * User holds one account's data: identity, credentials, timestamps, avatar, photo-cloud tokens and
 * flags, and two lists of track UUIDs for favorite and hidden tracks. Most members are plain
 * accessors with no checks. The processor region edits those lists through private helpers that
 * create a missing list, skip duplicates and treat null as empty. It also filters Track lists
 * against them. Static helpers search a list of users by UUID, and PhotoCloudTypes maps stored
 * integer codes to a cloud choice.
 */
package valnovex.phototracker.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class User {

    private UUID mUUID;
    private String mEmail;
    private String mPassword;
    private String mName;
    private String mFullName;
    private UUID mRegistrationToken;
    private UUID mAccessToken;
    private Date mTimeStamp;
    private Integer mActive;
    private String mFlickrAccessToken;
    private String mFlickrAccessTokenSecret;
    private Boolean mHasFlickrAccess;
    private Boolean mHasVKAccess;
    private Boolean mHasGooglePhotosAccess;
    private Boolean mHasMailRUAccess;
    /**
     * Created when the field is declared, so favorites start empty rather than null;
     * setFavoritesTracks can still put null here, and addFavoritesTrack then builds a new list.
     */
    private List<UUID> mFavoritesTracks = new ArrayList<>();
    private UserAvatar mUserAvatar;
    private Integer mShowAdds;
    private String mLocale;
    private UserAddInfo mAddInfo;
    private String mGoogleId;
    private String mGoogleEmail;
    private Date mCreateTimeStamp;
    private List<UUID> mHideTracks;
    /**
     * No constructor sets this field, so a new user holds null here, not NONE, until
     * setPhotoCloudType is called.
     */
    private PhotoCloudTypes mPhotoCloudType;
    private String mMailRURefreshToken;
    private String mVKAccessToken;
    private String mVKAccessTokenPro;
    private String mGooglePhotosRefreshToken;
    private String mGooglePhotosRefreshTokenPro;
    private String mMailRUUid;
    private Long mServerTimeStamp;

    /**
     * Builds a fresh add-info object and an empty hidden-track list, and stamps mTimeStamp with
     * the current time. mCreateTimeStamp and every token field stay null.
     */
    public User(UUID uuid) {
        mAddInfo = new UserAddInfo();
        mHideTracks = new ArrayList<>();
        mUUID = uuid;
        mTimeStamp = new Date();
        mUserAvatar = null;
    }

    public User() {
        this(UUID.randomUUID());
        // The chained constructor has already created add info; this line replaces it with another
        // new, empty instance.
        mAddInfo = new UserAddInfo();
    }

    public enum PhotoCloudTypes {
        NONE(0),
        FLICKR(1),
        MAIL_RU(2),
        VK(3),
        GOOGLE_PHOTOS(4);

        private final int value;

        PhotoCloudTypes(int i) {
            this.value = i;
        }

        /**
         * The Integer argument is unboxed by the switch, so null throws NullPointerException. Any
         * code outside 0 to 4 returns null instead of a constant; for example, 7 gives null and 3
         * gives VK.
         */
        public static PhotoCloudTypes fromInteger(Integer value) {
            switch (value) {
                case 1: return FLICKR;
                case 2: return MAIL_RU;
                case 3: return VK;
                case 4: return GOOGLE_PHOTOS;
                case 0: return NONE;
                default: return null;
            }
        }

        public Integer getValue() {
            return value;
        }


    }

    public UUID getUUID() {
        return mUUID;
    }
    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }
    public void setPassword(String password) {
        mPassword = password;
    }

    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }

    public String getFullName() {
        return mFullName;
    }
    public void setFullName(String fullName) {
        mFullName = fullName;
    }
    public String getNameCoalesce() {
        return StringUtils.coalesce(getFullName(), getName());
    }

    public UUID getRegistrationToken() {
        return mRegistrationToken;
    }
    public void setRegistrationToken(UUID registrationToken) {
        mRegistrationToken = registrationToken;
    }

    public UUID getAccessToken() {
        return mAccessToken;
    }
    public void setAccessToken(UUID accessToken) {
        mAccessToken = accessToken;
    }

    public Integer getActive() {
        return mActive;
    }
    public void setActive(Integer active) {
        mActive = active;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getFlickrAccessToken() {
        return mFlickrAccessToken;
    }
    public void setFlickrAccessToken(String flickrAccessToken) {
        mFlickrAccessToken = flickrAccessToken;
    }

    public String getFlickrAccessTokenSecret() {
        return mFlickrAccessTokenSecret;
    }
    public void setFlickrAccessTokenSecret(String flickrAccessTokenSecret) {
        mFlickrAccessTokenSecret = flickrAccessTokenSecret;
    }

    public Boolean getHasFlickrAccess() {
        return mHasFlickrAccess;
    }
    public void setHasFlickrAccess(Boolean hasFlickrAccess) {
        mHasFlickrAccess = hasFlickrAccess;
    }

    public Boolean getHasVKAccess() {
        return mHasVKAccess;
    }
    public void setHasVKAccess(Boolean hasVKAccess) {
        mHasVKAccess = hasVKAccess;
    }

    public Boolean getHasGooglePhotosAccess() {
        return mHasGooglePhotosAccess;
    }
    public void setHasGooglePhotosAccess(Boolean hasGooglePhotosAccess) {
        mHasGooglePhotosAccess = hasGooglePhotosAccess;
    }

    public Boolean getHasMailRUAccess() {
        return mHasMailRUAccess;
    }
    public void setHasMailRUAccess(Boolean hasMailRUAccess) {
        mHasMailRUAccess = hasMailRUAccess;
    }

    /**
     * Returns the stored list itself, so a caller who adds to or removes from it changes this
     * user's favorites directly.
     */
    public List<UUID> getFavoritesTracks() {
        return mFavoritesTracks;
    }
    public void setFavoritesTracks(List<UUID> favoritesTracks) {
        mFavoritesTracks = favoritesTracks;
    }

    public UserAvatar getUserAvatar() {
        return mUserAvatar;
    }
    public void setUserAvatar(UserAvatar userAvatar) {
        mUserAvatar = userAvatar;
    }

    public Integer getShowAdds() {
        return mShowAdds;
    }
    public void setShowAdds(Integer showAdds) {
        mShowAdds = showAdds;
    }

    public UserAddInfo getAddInfo() {
        return mAddInfo;
    }
    public void setAddInfo(UserAddInfo addInfo) {
        // A null argument stores the shared static template rather than a new object, so every
        // user set this way refers to the same instance.
        mAddInfo = Utils.isNull(addInfo) ? UserAddInfo.EMPTY_ADD_INFO_TEMPLATE : addInfo;
    }

    public String getLocale() {
        return mLocale;
    }
    public void setLocale(String locale) {
        mLocale = locale;
    }

    public String getGoogleId() {
        return mGoogleId;
    }
    public void setGoogleId(String googleId) {
        mGoogleId = googleId;
    }
    /**
     * True only when the Google id holds non-blank text; an empty or whitespace-only id counts as
     * not linked.
     */
    public boolean isGoogleAccount() {
        return !StringUtils.isNullOrBlank(mGoogleId);
    }

    public String getGoogleEmail() {
        return mGoogleEmail;
    }
    public void setGoogleEmail(String googleEmail) {
        mGoogleEmail = googleEmail;
    }

    public Date getCreateTimeStamp() {
        return mCreateTimeStamp;
    }
    public void setCreateTimeStamp(Date createTimeStamp) {
        mCreateTimeStamp = createTimeStamp;
    }

    public List<UUID> getHideTracks() {
        return mHideTracks;
    }
    /**
     * Accepts null; the no-argument getter then returns null until addHideTrack creates a new
     * list.
     */
    public void setHideTracks(List<UUID> hideTracks) {
        mHideTracks = hideTracks;
    }

    public PhotoCloudTypes getPhotoCloudType() {
        return mPhotoCloudType;
    }
    public void setPhotoCloudType(PhotoCloudTypes photoCloudType) {
        mPhotoCloudType = photoCloudType;
    }
    public String getMailRURefreshToken() {
        return mMailRURefreshToken;
    }
    public void setMailRURefreshToken(String mailRURefreshToken) {
        mMailRURefreshToken = mailRURefreshToken;
    }
    public String getMailRUUid() {
        return mMailRUUid;
    }
    public void setMailRUUid(String mailRUUid) {
        mMailRUUid = mailRUUid;
    }

    public String getVKAccessToken() { return mVKAccessToken; }
    public void setVKAccessToken(String vkAccessToken) { mVKAccessToken = vkAccessToken; }

    public String getVKAccessTokenPro() { return mVKAccessTokenPro; }
    public void setVKAccessTokenPro(String vkAccessTokenPro) { mVKAccessTokenPro = vkAccessTokenPro; }

    public String getGooglePhotosRefreshToken() { return mGooglePhotosRefreshToken; }
    public void setGooglePhotosRefreshToken(String googlePhotosRefreshToken) { mGooglePhotosRefreshToken = googlePhotosRefreshToken; }

    public String getGooglePhotosRefreshTokenPro() { return mGooglePhotosRefreshTokenPro; }
    public void setGooglePhotosRefreshTokenPro(String googlePhotosRefreshTokenPro) { mGooglePhotosRefreshTokenPro = googlePhotosRefreshTokenPro; }

    public Long getServerTimeStamp() { return mServerTimeStamp; }
    public void setServerTimeStamp(Long serverTimeStamp) { mServerTimeStamp = serverTimeStamp; }

//region Processors
    public void addFavoritesTrack(UUID uuid) {
        // The result is assigned back because addListItem returns a newly created list when the
        // field was null.
        mFavoritesTracks = addListItem(mFavoritesTracks, uuid);
    }
    public void removeFavoritesTrack(UUID uuid) {
        // Nothing is reassigned here, since removing never creates a list; a null list simply
        // stays null.
        removeListItem(mFavoritesTracks, uuid);
    }
    public boolean isTrackInFavorites(UUID uuid) {
        return isItemInList(mFavoritesTracks, uuid);
    }
    /**
     * Keeps source tracks whose UUID is a favorite, in source order. For example, source [A, B, C]
     * with favorites [C, A] gives [A, C]. A null source returns null, and no favorites gives an
     * empty list.
     */
    public List<Track> processFavorites(List<Track> tracksSource) {
        if (!Utils.isNull(tracksSource)) {
            List<Track> tracks = new ArrayList<Track>();
            for (Track t: tracksSource) {
                if (isTrackInFavorites(t.getUUID())) tracks.add(t);
            }
            return tracks;
        } else {
            return null;
        }
    }
    /**
     * Matches by UUID only and skips null entries and entries with no UUID. If the searched user's
     * UUID is null, equals(null) is false for every entry, so the result is false.
     */
    public static boolean isExist(List<User> users, User user) {
        if (Utils.isNull(users)) return false;
        if (Utils.isNull(user)) return false;
        for (User u : users) {
            if (Utils.isNull(u)) continue;
            if (Utils.isNull(u.getUUID())) continue;
            if (u.getUUID().equals(user.getUUID())) return true;
        }
        return false;
    }
    /**
     * Unlike isExist, entries are not skipped, so every element and its UUID must be non-null. The
     * first entry with an equal UUID is returned, or null when none matches.
     */
    public static User findUser(List<User> users, User user) {
        if (Utils.isNull(users)) return null;
        if (Utils.isNull(user)) return null;
        User res = null;
        for (User u : users) {
            if (u.getUUID().equals(user.getUUID())) {
                res = u;
                break;
            }
        }
        return res;
    }
    /**
     * Returns the raw bytes of the avatar blob, or null when the user has no avatar or the avatar
     * has no blob.
     */
    public byte[] getAvatarBitmap() {
        if ((Utils.isNull(this))||(Utils.isNull(this.getUserAvatar()))||(Utils.isNull(this.getUserAvatar().getBlob()))) {
            return null;
        } else {
            return this.getUserAvatar().getBlob().getData();
        }
    }
    public void addHideTrack(UUID uuid) {
        mHideTracks = addListItem(mHideTracks, uuid);
    }
    public void removeHideTrack(UUID uuid) {
        removeListItem(mHideTracks, uuid);
    }
    public boolean isTrackInHideTracks(UUID uuid) {
        return isItemInList(mHideTracks, uuid);
    }
    /**
     * Inverse of getHideTracks(List): keeps tracks that are not hidden. For example, source [A, B,
     * C] with hidden [B] gives [A, C]. A null source returns null.
     */
    public List<Track> processHideTracks(List<Track> tracksSource) {
        if (!Utils.isNull(tracksSource)) {
            List<Track> tracks = new ArrayList<Track>();
            for (Track t: tracksSource) {
                if (!isTrackInHideTracks(t.getUUID())) tracks.add(t);
            }
            return tracks;
        } else {
            return null;
        }
    }
    /**
     * Unlike the no-argument getter, which returns hidden UUIDs, this overload returns the Track
     * objects from the source that are hidden, in source order.
     */
    public List<Track> getHideTracks(List<Track> tracksSource) {
        if (!Utils.isNull(tracksSource)) {
            List<Track> tracks = new ArrayList<Track>();
            for (Track t: tracksSource) {
                if (isTrackInHideTracks(t.getUUID())) tracks.add(t);
            }
            return tracks;
        } else {
            return null;
        }
    }
    /**
     * Treats a non-negative index from ListUtils.getIndex as already present, so a UUID is never
     * added twice. The list is returned so a caller can store the list created when the argument
     * was null.
     */
    private List<UUID> addListItem(List<UUID> list, UUID item) {
        if (Utils.isNull(list)) list = new ArrayList<>();
        if (ListUtils.getIndex(list, item) >= 0) return list;
        list.add(item);
        return list;
    }
    private void removeListItem(List<UUID> list, UUID item) {
        if (Utils.isNull(list)) return;
        // List.remove(Object) deletes only the first equal entry; lists built through addListItem
        // hold each UUID once, so one call clears it.
        list.remove(item);
    }
    /**
     * Compares each stored UUID with equals, so a null item is never reported as present. The
     * isEmpty check only returns early and does not change the result.
     */
    private boolean isItemInList(List<UUID> list, UUID item) {
        if (Utils.isNull(list)) return false;
        if (list.isEmpty()) return false;
        for (UUID aList : list) {
            if (aList.equals(item)) return true;
        }
        return false;
    }

//endregion
}
