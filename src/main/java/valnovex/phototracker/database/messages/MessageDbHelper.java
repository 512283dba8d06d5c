/*
 * Stores and reads chat messages in the Messages table of the operation database that
 * DbSchemaHelper supplies. Writers turn a Message into ContentValues, with the translation
 * serialized to JSON, and insert, update or delete the row by its uuid. Readers build one joined
 * SELECT in query, which adds sender and recipient names from Users, and turn each row back into a
 * Message through MessageDbWrapper. The count methods run queryNumEntries with the same where
 * fragments and return the caller's default on a null user or any exception. The placeholders in
 * those fragments must be filled in a fixed order, described at getBetweenUsersWhereClause.
 */
package valnovex.phototracker.database.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MessageDbHelper {
    private static final String TAG = "MessageDbHelper";

    /**
     * The single shared instance, created on the first call to get and reused after that whatever
     * context later calls pass.
     */
    private static MessageDbHelper messageDbHelper;
    private Context mContext;

    public static MessageDbHelper get(Context context) {
        if (messageDbHelper == null) {
            messageDbHelper = new MessageDbHelper(context);
        }
        return messageDbHelper;
    }

    private MessageDbHelper(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived instance does
        // not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Every column of a row comes from here, so insert and update always write the whole row. The
     * message, both users and their UUIDs must be non-null, or a NullPointerException follows.
     */
    private static ContentValues getContentValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("uuid", message.getUUID().toString());
        values.put("from_user_uuid", message.getFromUser().getUUID().toString());
        values.put("to_user_uuid", message.getToUser().getUUID().toString());
        values.put("message", message.getMessage());
        // The translation is stored as a JSON string, and MessageDbWrapper parses it back with the
        // same Gson setup.
        values.put("message_translated", AppGson.get().getGson().toJson(message.getMessageTranslated(), Translation.class));
        values.put("new", message.getNew());
        // The local time is stored as epoch milliseconds, or as SQL NULL when the message has
        // none.
        values.put("time_stamp", Utils.isNull(message.getTimeStamp()) ? null : message.getTimeStamp().getTime());
        // The server_time_stamp column takes the created server time, which query sorts by and
        // getLastMessageTimeStamp takes the maximum of. real_server_time_stamp takes
        // getServerTimeStamp.
        values.put("server_time_stamp", message.getCreatedServerTimeStamp());
        values.put("time_zone", message.getTimeZone());
        values.put("service_desk", message.getServiceDesk());
        values.put("real_server_time_stamp", message.getServerTimeStamp());
        values.put("active", message.getActive());
        return values;
    }

    /**
     * Counts unread, active messages in the conversation between two users, in either direction.
     * The arguments go in the order current, other, other, current to match
     * getBetweenUsersWhereClause. A null UUID ends in the catch and yields defValue.
     */
    public long getNewMessagesCount(UUID currentUserUUID, UUID toUserUUID, long defValue)
    {
        try	{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",
                    getNewWhereClause()+" AND " + getActiveWhereClause()+ " AND " + getBetweenUsersWhereClause(), new String[]{currentUserUUID.toString(), toUserUUID.toString(), toUserUUID.toString(), currentUserUUID.toString()});
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Uses the same conversation filter as above but counts all active messages, read or not.
     */
    public long getActiveMessagesCount(UUID currentUserUUID, UUID toUserUUID, long defValue)
    {
        try	{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",
                    getActiveWhereClause() + " AND " + getBetweenUsersWhereClause(),  new String[]{currentUserUUID.toString(), toUserUUID.toString(), toUserUUID.toString(), currentUserUUID.toString()});
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Counts unread, active messages addressed to the given user from anyone, unlike the two-user
     * overload.
     */
    public long getNewMessagesCount(User currentUser, long defValue)
    {
        if (Utils.isNull(currentUser))
            return defValue;
        try	{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",
                    getNewWhereClause()+" AND " + getActiveWhereClause() + " AND to_user_uuid=?",  new String[] { currentUser.getUUID().toString() });
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Counts every message in the conversation, inactive ones included. Only a null
     * currentUserUUID is checked up front; a null toUserUUID is caught and yields defValue.
     */
    public long getMessagesCount(UUID currentUserUUID, UUID toUserUUID, long defValue)
    {
        if (Utils.isNull(currentUserUUID))
            return defValue;
        try	{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",
                    getBetweenUsersWhereClause(),  new String[]{currentUserUUID.toString(), toUserUUID.toString(), toUserUUID.toString(), currentUserUUID.toString()});
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Counts unread rows across all users, inactive ones included.
     */
    public long getNewMessagesCount(long defValue)
    {
        try	{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",  getNewWhereClause());
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    public long getMessagesCount(long defValue)
    {
        try	{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages");
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Counts only the messages whose sender is the given user.
     */
    public long getMessagesCount(User currentUser, long defValue)
    {
        if (Utils.isNull(currentUser))
            return defValue;
        try	{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",
                    "from_user_uuid=?",  new String[]{currentUser.getUUID().toString()});
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    /**
     * Returns every message the user sent or received, in any conversation and active or not,
     * oldest first.
     */
    public List<Message> getMessages(UUID currentUserUUID) {
        return getMessagesWithWhereClause("Messages.to_user_uuid = ? OR Messages.from_user_uuid = ? ", new String[]{currentUserUUID.toString(),currentUserUUID.toString()});
    }

    public List<Message> getMessages(UUID currentUserUUID, UUID toUserUUID) {
        return getMessagesWithWhereClause(getBetweenUsersWhereClause(), new String[]{currentUserUUID.toString(), toUserUUID.toString(), toUserUUID.toString(), currentUserUUID.toString()});
    }

    public List<Message> getActiveMessages(UUID currentUserUUID, UUID toUserUUID) {
        return getMessagesWithWhereClause(getActiveWhereClause() + " AND " + getBetweenUsersWhereClause(), new String[]{currentUserUUID.toString(), toUserUUID.toString(), toUserUUID.toString(), currentUserUUID.toString()});
    }

    /**
     * Reads rows through query and maps each one with MessageDbWrapper.getObject. An exception
     * part way through is logged, and the rows read so far are returned, so the list can be
     * partial. An empty result gives an empty list. The cursor is closed in every case.
     */
    public List<Message> getMessagesWithWhereClause(String whereClause, String[] whereArgs) {
        List<Message> messages = new ArrayList<>();
        MessageDbWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message message = (Message) cursor.getObject();
                messages.add(message);
                cursor.moveToNext();
            }
        }
        catch (Exception ex) {
            android.util.Log.d(TAG,"getMessagesWithWhereClause: "+ ex.toString());
        }
        finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Builds the joined SELECT shared by all list and single-message reads. The left outer joins
     * keep a message whose sender or recipient has no Users row; its name columns are then NULL.
     * MessageDbWrapper looks up the aliases from_user_name, from_user_full_name, to_user_name and
     * to_user_full_name by name, so the two must change together. The caller owns the returned
     * cursor and must close it.
     */
    public MessageDbWrapper query(String whereClause, String[] whereArgs) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("select Messages.*,  U1.name as from_user_name, U1.full_name as from_user_full_name,  U2.name as to_user_name, U2.full_name as to_user_full_name from Messages");
        queryString.append(" left outer join Users U1 on Messages.from_user_uuid = U1.uuid");
        queryString.append(" left outer join Users U2 on Messages.to_user_uuid = U2.uuid");
        if (!StringUtils.isNullOrBlank(whereClause))
            queryString.append(" where " + whereClause);
        // Sorting by created server time in ascending order puts the oldest message first.
        queryString.append(" order by Messages.server_time_stamp asc");

        Cursor wrapped = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(queryString.toString(), whereArgs);
        return new MessageDbWrapper(wrapped);
    }

    public void insert(Message message) {
        ContentValues values = getContentValues(message);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Messages", null, values);
    }

    /**
     * Writes the full row for the message's uuid. If no row has that uuid, nothing changes.
     */
    public void update(Message message) {
        String uuidString = message.getUUID().toString();
        ContentValues values = getContentValues(message);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Messages", values, "uuid =?",
                new String[] { uuidString });
    }

    public void delete(Message message) {
        DbSchemaHelper.get(mContext).getOperationDatabase().
                delete("Messages", "uuid =?",
                        new String[]{ message.getUUID().toString() });
    }

    /**
     * Rewrites the row without touching the message's local time stamp.
     */
    public void updateSilent(Message message)
    {
        if (Utils.isNull(message)) return;

        updateDb(message, false);
    }

    /**
     * When change_timestamp is true, the local time is set to now on the Message object itself
     * before the row is written, so the caller sees the new value too.
     */
    private void updateDb(Message message, boolean change_timestamp) {
        if (Utils.isNull(message))
            return;
        if (change_timestamp)
            message.setTimeStamp(Calendar.getInstance().getTime());
        String uuidString = message.getUUID().toString();
        ContentValues values = getContentValues(message);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Messages", values, "uuid =?",
                new String[] { uuidString });
    }

    /**
     * Returns null when no row has the key, and otherwise the first matching row. Unlike the list
     * readers, this method does not catch exceptions from the cursor.
     */
    public Message getMessage(UUID key) {

        MessageDbWrapper cursor = query("Messages.uuid = ?", new String[]{key.toString()});
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return (Message) cursor.getObject();
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Returns the latest created server time in the conversation between the two users, in either
     * direction. It returns defValue when either UUID is null or the query throws.
     */
    public long getLastMessageTimeStamp(UUID currentUserUUID, UUID toUserUUID, long defValue)
    {
        if (Utils.isNull(currentUserUUID) || Utils.isNull(toUserUUID))
            return defValue;
        try	{
            return DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(), "select max(server_time_stamp) from Messages where " + getBetweenUsersWhereClause(), new String[]{currentUserUUID.toString(), toUserUUID.toString(), toUserUUID.toString(), currentUserUUID.toString()});
        } catch (Exception ex) {
            android.util.Log.e(TAG, "getLastMessageTimeStamp error occurred, returned def value. " + ex.toString());
        }
        return defValue;
    }

    private String getActiveWhereClause() {
        return "Messages.active =1";
    }

    /**
     * Has four placeholders. With the arguments A, B, B, A it matches messages from B to A and
     * from A to B, so it reads one conversation whoever sent each message.
     */
    private String getBetweenUsersWhereClause() {
        return "((Messages.to_user_uuid = ? AND Messages.from_user_uuid = ? ) OR (Messages.to_user_uuid = ? AND Messages.from_user_uuid = ? ))";
    }

    /**
     * The new and active flags are stored as integers, and 1 means set.
     */
    private String getNewWhereClause() {
        return "Messages.new =1";
    }
}
