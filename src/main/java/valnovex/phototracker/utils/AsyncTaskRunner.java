package valnovex.phototracker.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's background tasks. onPreExecute runs on the main thread, doInBackground on a
 * pooled background thread, then onPostExecute on the main thread, or onCancelled instead once
 * cancel was called. Results are always posted to the main Looper, never run inline.
 */
public abstract class AsyncTaskRunner<Params> {

    private static final String TAG = "AsyncTaskRunner";

    /**
     * Shared by all tasks, so tasks run in parallel. Threads are daemons and die when idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG + " #" + mCount.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile boolean mCancelled = false;
    private volatile boolean mFinished = false;
    /**
     * The worker thread while doInBackground runs, so cancel(true) can interrupt it. Guarded by
     * mLock.
     */
    private Thread mThread;
    private final Object mLock = new Object();

    protected void onPreExecute() {
    }

    protected abstract Void doInBackground(Params... params) throws InterruptedException;

    protected void onPostExecute() {
    }

    protected void onCancelled() {
    }

    /**
     * Called on the main thread, onPreExecute runs at once; called elsewhere, it is posted to the
     * main thread and the background work starts after it.
     */
    @SafeVarargs
    public final void executeAsync(final Params... params) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onPreExecute();
            EXECUTOR.execute(() -> runInBackground(params));
        } else {
            getMainHandler().post(() -> {
                onPreExecute();
                EXECUTOR.execute(() -> runInBackground(params));
            });
        }
    }

    /**
     * Marks the task cancelled; with mayInterruptIfRunning the worker thread is interrupted too.
     * Returns false when the task already finished or was already cancelled.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (mFinished || mCancelled) {
            return false;
        }
        mCancelled = true;
        if (mayInterruptIfRunning) {
            synchronized (mLock) {
                if (mThread != null) {
                    mThread.interrupt();
                }
            }
        }
        return true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * For long loops in doInBackground: throws once the task is cancelled or its thread
     * interrupted.
     */
    public void checkInterrupted() throws InterruptedException {
        if (isCancelled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException(TAG + ": task cancelled");
        }
    }

    private void runInBackground(Params[] params) {
        RuntimeException error = null;
        synchronized (mLock) {
            mThread = Thread.currentThread();
        }
        try {
            if (!mCancelled) {
                doInBackground(params);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "doInBackground interrupted: " + getClass().getName());
        } catch (RuntimeException | Error e) {
            Log.e(TAG, "doInBackground failed: " + getClass().getName(), e);
            error = new RuntimeException("An error occurred while executing doInBackground()", e);
        } finally {
            synchronized (mLock) {
                mThread = null;
                // The pooled thread must not carry this task's interrupt into the next task.
                Thread.interrupted();
            }
        }
        final RuntimeException finalError = error;
        getMainHandler().post(() -> finish(finalError));
    }

    /**
     * Runs on the main thread. A failure in doInBackground is rethrown here, as AsyncTask does.
     */
    private void finish(RuntimeException error) {
        mFinished = true;
        if (error != null) {
            throw error;
        }
        if (mCancelled) {
            onCancelled();
        } else {
            onPostExecute();
        }
    }

    private static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
