/*
 * Deletes one message on the backend by its UUID and reports the outcome to an
 * OnTaskMessagesFinished callback. The callback is invoked directly from doInBackground, with null
 * on success or the exception message on failure; the pre- and post-execute hooks do nothing.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.others.OnTaskMessagesFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;

public class DeleteMessageTask extends AsyncTaskRunner<Void> {

    private Message mMessage;
    private Context mContext;
    OnTaskMessagesFinished mCallback;

    public DeleteMessageTask(Message message, Context context, OnTaskMessagesFinished callback) {
        this.mMessage = message;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            PhotoTrackerBackend.deleteMessage( mMessage.getUUID(), mContext);

            // Reached only if deleteMessage returned without throwing.
            mCallback.onTaskCompleted(null);
        }
        catch (BackendException accessEx ) {
            mCallback.onTaskFailed(accessEx.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
    }
}
