/*
 * Loads the messages exchanged with one other user, identified by that user's UUID, and passes the
 * list to an OnTaskMessagesFinished callback. Both the success and the failure callback are called
 * from doInBackground; the pre- and post-execute hooks are empty.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskMessagesFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;

public class GetMessagesTask extends AsyncTaskRunner<Void> {

    private User mContragentUser;
    private Context mContext;
    OnTaskMessagesFinished mCallback;

    /**
     * The user must be non-null, because doInBackground reads its UUID without any null check.
     */
    public GetMessagesTask(User pContragentUser, Context pContext, OnTaskMessagesFinished pCallback) {
        this.mContragentUser = pContragentUser;
        this.mContext = pContext;
        this.mCallback = pCallback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            List<Message> messages =
                    PhotoTrackerBackend.getMessages( mContragentUser.getUUID(),
                    mContext);

            // The list goes to the callback as the backend returned it.
            mCallback.onTaskCompleted(messages);
        }
        catch (BackendException accessEx ) {
            // The error is printed and the callback is told of the failure.
            accessEx.printStackTrace();
            mCallback.onTaskFailed(accessEx.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute() {

    }
}
