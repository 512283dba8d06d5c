/*
 * Process-wide map from a notification id to the MailRUUploadTask it shows, created lazily on the
 * first get. Entries are added when a dismiss intent is built and removed when the upload
 * notification finishes. get returns null for an id with no entry.
 */
package valnovex.phototracker.mailru;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

public class MailRUUploadNotificationTasksHolder {

    private static MailRUUploadNotificationTasksHolder mHolder;

    public static MailRUUploadNotificationTasksHolder get() {
        if( Utils.isNull(mHolder) ) {
            mHolder = new MailRUUploadNotificationTasksHolder();
        }
        return mHolder;
    }

    private Map<Integer, MailRUUploadTask> mMailRUTasks;

    private MailRUUploadNotificationTasksHolder() {
        mMailRUTasks = new HashMap<>();
    }

    public void put(Integer key, MailRUUploadTask value) {
        mMailRUTasks.put(key, value);
    }

    public MailRUUploadTask get(Integer key) {
        return mMailRUTasks.get(key);
    }

    public void remove(Integer key) {
        mMailRUTasks.remove(key);
    }
}
