/*
 * Callback for a message-loading task: the list on success, a response message on failure.
 */
package valnovex.phototracker.others;

import java.util.List;

import valnovex.phototracker.model.Message;

public interface OnTaskMessagesFinished {
    void onTaskCompleted(List<Message> messages);
    void onTaskFailed(String responseMsg);
}
