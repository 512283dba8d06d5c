package valnovex.phototracker.flickr;

import com.google.gson.annotations.SerializedName;

import valnovex.phototracker.model.BasePhoto;
import valnovex.phototracker.model.Translation;

/**
 * A public Flickr photo found by a map search, read by Gson from one item of the
 * flickr.photos.search reply (asked with the geo and url_* extras).
 */
public class FlickrPhoto implements BasePhoto {

    @SerializedName("id")
    private String mId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    /**
     * Original image address, when the owner allows it.
     */
    @SerializedName("url_o")
    private String mUrlOriginal;

    /**
     * Large (1024 px) image address; Flickr leaves it out for photos smaller than that.
     */
    @SerializedName("url_l")
    private String mUrlLarge;

    /**
     * Medium (640 px) image address.
     */
    @SerializedName("url_z")
    private String mUrlMedium;

    private Translation mCommentTranslated;

    /**
     * The photo's Flickr id, which names it uniquely among the search results.
     */
    @Override
    public String getName() {
        return mId;
    }

    @Override
    public String getFlickrPhotoid() {
        return mId;
    }

    /**
     * The photo's title on Flickr.
     */
    @Override
    public String getComment() {
        return mTitle;
    }

    @Override
    public Translation getCommentTranslated() {
        return mCommentTranslated;
    }

    @Override
    public void setCommentTranslated(Translation value) {
        mCommentTranslated = value;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getUrlOriginal() {
        return mUrlOriginal;
    }

    public String getUrlLarge() {
        return mUrlLarge;
    }

    public String getUrlMedium() {
        return mUrlMedium;
    }
}
