package valnovex.phototracker.flickr;

import android.content.Context;

import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class FlickrHelper {

    /**
     * Starts the upload of the object's photos at once and returns the task, so the caller can
     * keep or cancel it. callback may be null.
     */
    public static FlickrUploadTask startUpload(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        FlickrUploadTask uploadTask = new FlickrUploadTask(obj, context, callback);
        uploadTask.executeAsync();
        return uploadTask;
    }

    /**
     * Image address of a photo found by the map search: the original size when the setting asks
     * for it and Flickr gave one, otherwise the large, otherwise the medium one. No network call.
     */
    public static String getPhotoUrl(FlickrPhoto photo, Context context) {
        if (Utils.isNull(photo)) {
            return null;
        }
        if (Settings.get(context).isFlickrOriginalPhotoSize()) {
            return StringUtils.coalesce(photo.getUrlOriginal(), photo.getUrlLarge(), photo.getUrlMedium());
        }
        return StringUtils.coalesce(photo.getUrlLarge(), photo.getUrlMedium());
    }
}
