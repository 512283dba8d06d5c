package valnovex.phototracker.flickr;

import com.google.gson.annotations.SerializedName;

/**
 * One size of a Flickr photo, as flickr.photos.getSizes lists it: its label ("Square", "Large",
 * "Original"...) and the address of the image in that size.
 */
public class FlickrPhotoSize {

    @SerializedName("label")
    private String mLabel;

    @SerializedName("source")
    private String mSource;

    public String getLabel() {
        return mLabel;
    }

    public String getSource() {
        return mSource;
    }
}
