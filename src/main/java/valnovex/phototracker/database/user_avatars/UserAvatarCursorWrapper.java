/*
 * Turns the current row of a UserAvatars query cursor into a UserAvatar. UserAvatarDbHelper calls
 * it once per row after positioning the cursor.
 */
package valnovex.phototracker.database.user_avatars;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.Utils;

public class UserAvatarCursorWrapper extends BaseCursorWrapper {

    public UserAvatarCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        // A malformed user_uuid value makes UUID.fromString throw, which aborts reading this row.
        UserAvatar userAvatar = new UserAvatar(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        userAvatar.setTimeStamp(getDateNull("time_stamp"));
        String blobUUID = getString(getColumnIndex("blob_uuid"));
        // A NULL blob_uuid still produces a Blob object, only with a null UUID, so getBlob() is
        // never null on an avatar built here.
        userAvatar.setBlob(new Blob(Utils.isNull(blobUUID) ? null : UUID.fromString(blobUUID)));
        // Rows whose sync value is missing read as DbSchema.NOT_SYNC.
        userAvatar.setSync(getIntegerDefault("sync", DbSchema.NOT_SYNC));
        userAvatar.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        return userAvatar;
    }

}
