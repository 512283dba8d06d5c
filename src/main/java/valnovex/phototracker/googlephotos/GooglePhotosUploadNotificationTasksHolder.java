/*
 * Process-wide registry that maps notification ids to their upload tasks, so a dismiss broadcast
 * can find the task to cancel. get creates the single instance on first use. Entries are added
 * when a dismiss intent is created and removed when the notification finishes.
 */
package valnovex.phototracker.googlephotos;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

public class GooglePhotosUploadNotificationTasksHolder {

    private Map<Integer, GooglePhotosUploadTask> mTasks = new HashMap<>();

    private static GooglePhotosUploadNotificationTasksHolder mHolder;

    public static GooglePhotosUploadNotificationTasksHolder get() {
        if (Utils.isNull(mHolder)) {
            mHolder = new GooglePhotosUploadNotificationTasksHolder();
        }
        return mHolder;
    }

    private GooglePhotosUploadNotificationTasksHolder() {
    }

    public void put(Integer notificationId, GooglePhotosUploadTask task) {
        mTasks.put(notificationId, task);
    }

    /**
     * Returns null for an unknown or already removed id.
     */
    public GooglePhotosUploadTask get(Integer notificationId) {
        return mTasks.get(notificationId);
    }

    public void remove(Integer notificationId) {
        mTasks.remove(notificationId);
    }

}
