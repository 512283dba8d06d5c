/*
 * Turns the current row of the joined message query into a Message. It reads columns by name,
 * including the sender and recipient name aliases that MessageDbHelper.query adds, so it only
 * works on cursors built by that query.
 */
package valnovex.phototracker.database.messages;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;

public class MessageDbWrapper extends BaseCursorWrapper {
    public MessageDbWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        Message message = new Message();
        message.setUUID(UUID.fromString(getString(getColumnIndex("uuid"))));
        User user = new User(UUID.fromString(getString(getColumnIndex("from_user_uuid"))));
        user.setName(getString(getColumnIndex("from_user_name")));
        user.setFullName(getString(getColumnIndex("from_user_full_name")));
        message.setFromUser(user);
        User userTo = new User(UUID.fromString(getString(getColumnIndex("to_user_uuid"))));
        userTo.setName(getString(getColumnIndex("to_user_name")));
        userTo.setFullName(getString(getColumnIndex("to_user_full_name")));
        message.setToUser(userTo);

        message.setMessage(getString(getColumnIndex("message")));

        // This is the JSON that MessageDbHelper.getContentValues wrote, parsed back into a
        // Translation.
        String messageTranslatedJson = getString(getColumnIndex("message_translated"));
        Translation messageTranslated = AppGson.get().fromJsonNoException(messageTranslatedJson, Translation.class);
        message.setMessageTranslated(messageTranslated);

        message.setNew(getInt(getColumnIndex("new")));

        message.setTimeStamp(getDateNull("time_stamp"));
        // server_time_stamp holds the created server time and real_server_time_stamp holds the
        // server time, the same way getContentValues writes them.
        message.setCreatedServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        message.setTimeZone(getString(getColumnIndex("time_zone")));

        message.setServiceDesk(getInt(getColumnIndex("service_desk")));
        message.setServerTimeStamp(getLong(getColumnIndex("real_server_time_stamp")));

        message.setActive(getInt(getColumnIndex("active")));

        return message;
    }
}
