/*
 * Starts a photo upload for one UploadTrackPhotoSupport by creating a VKUploadPhotosHelper and
 * calling start on it.
 */
package valnovex.phototracker.vk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class VKHelper {

    /**
     * The started helper is returned so the caller can keep it, for example to cancel it later;
     * listener may be null.
     */
    public static VKUploadPhotosHelper startUpload(@NonNull UploadTrackPhotoSupport uploadPhotoSupport,
                                                                  @NonNull Context context,
                                                                  @Nullable SyncUploadTask.OnFinished listener) {
        VKUploadPhotosHelper vkUploadPhotosHelper = new VKUploadPhotosHelper(uploadPhotoSupport, context, listener);
        vkUploadPhotosHelper.start();
        return vkUploadPhotosHelper;
    }

}
