/*
 * Keeps one lazily created, process-wide map from notification id to upload helper, so code
 * holding only an id can reach the running upload. Putting an existing id replaces its helper, and
 * getting an unknown id returns null.
 */
package valnovex.phototracker.vk;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

public class VKUploadNotificationTasksHolder {
    private static VKUploadNotificationTasksHolder mHolder;
    private Map<Integer, VKUploadPhotosHelper> mTasks;

    /**
     * Creates the instance on first call; every later call returns that same instance and its map.
     */
    public static VKUploadNotificationTasksHolder get() {
        if (Utils.isNull(mHolder)) {
            mHolder = new VKUploadNotificationTasksHolder();
        }
        return mHolder;
    }

    private VKUploadNotificationTasksHolder() {
        mTasks = new HashMap<>();
    }

    public void put(Integer notificationId, VKUploadPhotosHelper task) {
        mTasks.put(notificationId, task);
    }

    public VKUploadPhotosHelper get(Integer notificationId) {
        return mTasks.get(notificationId);
    }

    public void remove(Integer notificationId) {
        mTasks.remove(notificationId);
    }

}
