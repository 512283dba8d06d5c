/*
 * Callback interface for a photo search that receives either the resulting FlickrPhoto list or a
 * cancellation.
 */
package valnovex.phototracker.flickr;

import java.util.List;

public interface OnFlickrSearchTaskCompleted {
    void onTaskCompleted(List<FlickrPhoto> flickrPhotos);
    void onTaskCancelled();
}
