/*
 * Keeps one process-wide map from a notification id to the upload task behind it. put, get and
 * remove work by id, and FlickrUploadNotification removes its entry when it finishes. Putting a
 * second task under the same id replaces the first.
 */
package valnovex.phototracker.flickr;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

public class FlickrUploadNotificationTasksHolder {

    private static FlickrUploadNotificationTasksHolder    mHolder;

    private Map<Integer, FlickrUploadTask>          mFlickrTasks;

    public static FlickrUploadNotificationTasksHolder get() {

        // Created lazily on the first call.
        if( Utils.isNull( mHolder ) ) {
            mHolder = new FlickrUploadNotificationTasksHolder();
        }
        return mHolder;
    }

    // should be singleton
    private FlickrUploadNotificationTasksHolder() {
        mFlickrTasks = new HashMap<>();
    }

    public void put(Integer id, FlickrUploadTask flickrTask) {
        mFlickrTasks.put( id, flickrTask );
    }

    public FlickrUploadTask get(Integer id) {
        return mFlickrTasks.get( id );
    }

    public void remove(Integer id) {
        mFlickrTasks.remove( id );
    }
}
