/*
 * Adds executeAsync, which starts the task on the shared thread pool and turns a rejected start
 * into a logged error and a null return.
 */
package valnovex.phototracker.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

@Deprecated
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final String TAG = "AsyncTaskBase";

    public AsyncTask<Params, Progress, Result> executeAsync(Params... params) {
        // execute <code>onPreExecute</code> to take UI manipulations
        // and only then (asynchronously) execute <code>doInBackground</code>
        AsyncTask<Params, Progress, Result> taskResult = null;
        try {
            // THREAD_POOL_EXECUTOR lets tasks run in parallel rather than one after another.
            taskResult = executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch(RejectedExecutionException hException) {
            // The executor refused the task, so nothing runs and null is returned.
            Log.e(TAG, "executeAsync: " + hException.getMessage());
        }
        return taskResult;
    }

}
