/*
 * Turns one row of the joined Friends/Users query into a Friend that holds two User objects: the
 * owner side from the unprefixed name columns and the friend side from the friend_-prefixed
 * aliases. Each service access flag on the friend is derived from whether the matching token
 * column is non-blank, not from the token itself. The column names here must match the aliases
 * that FriendDbHelper.query selects.
 */
package valnovex.phototracker.database.friends;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;

public class FriendCursorWrapper extends BaseCursorWrapper {

    public FriendCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        Friend item = new Friend();

        // The owner's name columns come from the U1 join. They can be null when no Users row
        // matches, because that join is a LEFT OUTER JOIN.
        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        item.setUser(user);

        User friend = new User(UUID.fromString(getString(getColumnIndex("friend_user_uuid"))));
        friend.setName(getString(getColumnIndex("friend_name")));
        friend.setActive(getInt(getColumnIndex("friend_active")));
        friend.setFullName(getString(getColumnIndex("friend_full_name")));


        // The flag is true only when the token column holds non-blank text. For example, a null or
        // whitespace-only token gives false.
        boolean hasAccess = !(StringUtils.isNullOrBlank(getString(getColumnIndex("friend_flickr_access_token"))));
        friend.setHasFlickrAccess(hasAccess);

        // Pro builds read the VK and Google Photos tokens from the _pro columns, and other builds
        // read the plain ones. Flickr and Mail.ru use the same column in both builds.
        if (ProtectUtils.isProVersion()) {
            hasAccess = !(StringUtils.isNullOrBlank(getString(getColumnIndex("friend_vk_access_token_pro"))));
            friend.setHasVKAccess(hasAccess);

            hasAccess = !(StringUtils.isNullOrBlank(getString(getColumnIndex("friend_google_photos_access_token_pro"))));
            friend.setHasGooglePhotosAccess(hasAccess);
        }
        else {
            hasAccess = !(StringUtils.isNullOrBlank(getString(getColumnIndex("friend_vk_access_token"))));
            friend.setHasVKAccess(hasAccess);

            hasAccess = !(StringUtils.isNullOrBlank(getString(getColumnIndex("friend_google_photos_access_token"))));
            friend.setHasGooglePhotosAccess(hasAccess);
        }

        hasAccess = !(StringUtils.isNullOrBlank(getString(getColumnIndex("friend_mailru_access_token"))));
        friend.setHasMailRUAccess(hasAccess);

        friend.setGoogleId(getString(getColumnIndex("friend_google_id")));
        friend.setGoogleEmail(getString(getColumnIndex("friend_google_email")));
        friend.setShowAdds(getInt(getColumnIndex("show_adds")));

        item.setFriendUser(friend);
        item.setActive(getInt(getColumnIndex("active")));

        // The stored time_stamp is epoch milliseconds or null, matching
        // FriendDbHelper.getContentValues. getDateNull keeps the null case as a null Date.
        item.setTimeStamp(getDateNull("time_stamp"));
        item.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));

        return item;
    }
}
