/*
 * Creates a GooglePhotosUploadTask for the given upload object, starts it with executeAsync and
 * returns it, so the caller can keep or cancel the running task.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;

import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class GooglePhotosHelper {

    public static GooglePhotosUploadTask startUpload(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished onFinished) {
        GooglePhotosUploadTask uploadTask = new GooglePhotosUploadTask(obj, context, onFinished);
        uploadTask.executeAsync();
        return uploadTask;
    }

}
