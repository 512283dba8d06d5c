package valnovex.phototracker.flickr;

import java.util.List;

import valnovex.phototracker.utils.Utils;

/**
 * Keeps the last Flickr photos found for the map, so the photo pager opened from a marker can
 * show them.
 */
public class FlickrPhotosHolder {

    private static FlickrPhotosHolder   mHolder;

    private List<FlickrPhoto>           mFlickrPhotos;

    /**
     * Created on the first call and then reused.
     */
    public static FlickrPhotosHolder get() {
        if( Utils.isNull( mHolder ) ) {
            mHolder = new FlickrPhotosHolder();
        }
        return mHolder;
    }

    // should be singleton
    private FlickrPhotosHolder() {
    }

    public List<FlickrPhoto> getFlickrPhotos() {
        return mFlickrPhotos;
    }

    public void setFlickrPhotos(List<FlickrPhoto> flickrPhotos) {
        mFlickrPhotos = flickrPhotos;
    }
}
