/*
 * Builds a TrackLike from one row of the Likes query joined with Users: the liked track's UUID,
 * the liking user with name and full name, and the time stamps. The active value falls back to 1
 * when read through getIntegerDefault. This matches LikeDbHelper.getActiveLikes, which treats a
 * NULL active as an active like.
 */
package valnovex.phototracker.database.likes;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.User;

public class LikeCursorWrapper extends BaseCursorWrapper {

    public LikeCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        TrackLike item = new TrackLike();

        item.setTrackUUID(UUID.fromString(getString(getColumnIndex("track_uuid"))));

        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        item.setUser(user);

        item.setTimeStamp(getDateNull("time_stamp"));
        item.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));

        item.setActive(getIntegerDefault("active", 1));

        return item;
    }

}
