/*
 * Rebuilds a Notification from the current row of the joined query in NotificationDbHelper,
 * reading columns by name. The owner comes from user_uuid with the unaliased name and full_name
 * columns. The other user comes from friend_user_uuid with the friend_ aliases. The query and this
 * mapping must therefore change together.
 */
package valnovex.phototracker.database.notifications;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;

public class NotificationDbWrapper extends BaseCursorWrapper {
    public NotificationDbWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        Notification notification = new Notification();
        notification.setUUID(UUID.fromString(getString(getColumnIndex("uuid"))));
        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        notification.setUser(user);
        User friendUser = new User(UUID.fromString(getString(getColumnIndex("friend_user_uuid"))));
        friendUser.setName(getString(getColumnIndex("friend_name")));
        friendUser.setFullName(getString(getColumnIndex("friend_full_name")));
        notification.setContragentUser(friendUser);
        notification.setNotificationType(getInt(getColumnIndex("notification_type")));
        notification.setActive(getInt(getColumnIndex("active")));
        // The track and POI columns may be NULL, because getContentValues writes NULL when those
        // references are absent.
        notification.setTrackUUID(getUUID(getString(getColumnIndex("track_uuid"))));
        notification.setPOIUUID(getUUID(getString(getColumnIndex("poi_uuid"))));
        notification.setTimeStamp(getDateNull("time_stamp"));
        notification.setTimeZone(getString(getColumnIndex("time_zone")));
        notification.setTag(getString(getColumnIndex("tag")));
        return notification;
    }
}
