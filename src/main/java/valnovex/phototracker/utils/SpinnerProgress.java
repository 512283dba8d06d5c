/*
 * Wraps a non-cancelable ProgressDialog. newInstanceAndStart creates and shows it at once, and
 * stop or stop(message) later dismisses it on the UI thread, the latter also showing a long toast.
 * The instance holds the only reference to the dialog, and stop clears it, so a repeated stop does
 * nothing. With a null context or a finishing activity, no dialog is created and stop is harmless.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import valnovex.phototracker.R;

/**
 * Modal spinner shown while a backend request runs. stop(message) also shows the error message.
 */
@SuppressWarnings("deprecation")
public class SpinnerProgress {

    private static final String TAG = SpinnerProgress.class.getSimpleName();

    private final Context mContext;
    /**
     * Null when start was skipped or failed, and again after stop.
     */
    private ProgressDialog mProgressDialog;

    private SpinnerProgress(Context context) {
        mContext = context;
    }

    public static SpinnerProgress newInstanceAndStart(int messageResId, Context context) {
        SpinnerProgress spinnerProgress = new SpinnerProgress(context);
        spinnerProgress.start(messageResId);
        return spinnerProgress;
    }

    /**
     * Null-safe stop, for callers holding a spinner that may not have been created.
     */
    public static void stopSpinner(SpinnerProgress spinnerProgress) {
        if (!Utils.isNull(spinnerProgress)) {
            spinnerProgress.stop();
        }
    }

    private void start(int messageResId) {
        // A finishing activity gets no spinner, so mProgressDialog stays null and a later stop
        // finds nothing to dismiss.
        if (Utils.isNull(mContext) || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
            return;
        }
        try {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(messageResId));
            // Back and outside taps can't close it, so only stop() ends the spinner.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            UIUtils.showDialog(mProgressDialog);
            UIUtils.setDialogBackground(mProgressDialog, R.color.dialog_background);
        } catch (Exception ex) {
            // A failure to show leaves the caller's request running without a spinner, and stop()
            // then dismisses only if a dialog is showing.
            Log.e(TAG, "start: " + ex.getMessage());
        }
    }

    public void stop() {
        // stop may be called from the thread that got the backend reply, so dismissal is posted to
        // the activity's UI thread.
        runOnUiThread(() -> {
            try {
                if (!Utils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception ex) {
                // the activity may be gone already
                Log.e(TAG, "stop: " + ex.getMessage());
            }
            // Clearing the field makes any later stop a no-op.
            mProgressDialog = null;
        });
    }

    /**
     * Stops the spinner and shows the message, if there is one.
     */
    public void stop(String message) {
        stop();
        if (!StringUtils.isNullOrBlank(message)) {
            // Queued after the dismissal through the same runOnUiThread, so the toast follows the
            // spinner's removal.
            runOnUiThread(() -> ToastUtils.showToastLong(message, mContext));
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // A non-Activity context offers no UI thread here, so the runnable runs directly on the
        // caller's thread.
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }
}
