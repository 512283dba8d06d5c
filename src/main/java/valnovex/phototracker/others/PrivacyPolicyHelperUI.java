/*
 * Shows the terms of service and the privacy policy as web dialogs until the user accepts them,
 * saving each answer in Settings. Both methods stop early if the activity is null, the document is
 * already approved or there is no connection. Otherwise they post the dialog to the UI thread and
 * wrap the caller's callback so the approval flag is written before the answer is forwarded. The
 * boolean result only says whether the dialog was posted, not whether the user accepted.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

public class PrivacyPolicyHelperUI {
    private static final String TAG = "PrivacyPolicyHelperUI";

    /**
     * Returns false without showing anything when the activity is null, the terms are already
     * approved or the device is offline. silentMode selects ConnectivityStatus.isConnected instead
     * of isConnectedWithMessage for that check. callback may be null.
     */
    public static boolean showTermsOfServiceDialog(final boolean silentMode, final Activity activity, final MessageUtils.onDialogFinished callback) {
        if (Utils.isNull(activity)) {
            return false;
        }
        if (Settings.get(activity).isTermsOfServiceApproved()) {
            return false;
        }
        boolean connected = false;
        if (!silentMode) {
            connected = ConnectivityStatus.isConnectedWithMessage(activity);
        } else {
            connected = ConnectivityStatus.isConnected(activity);
        }
        if (!connected) {
            return false;
        }
        try {
            // runOnUiThread lets this be called from a background thread; when already on the UI
            // thread, the runnable runs at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessageUtils.showMessageBoxWeb(R.string.terms_of_service_title, R.string.terms_of_service_link,
                                R.string.privacy_policy_ok,
                                R.string.dialog_button_cancel,
                                200,
                                R.color.background_color,
                                activity, new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String value) {
                                // The flag is saved before the caller's callback runs, so the
                                // callback already sees the new approval state.
                                Settings.get(activity).setTermsOfServiceApproved(true);
                                if (!Utils.isNull(callback)) {
                                    callback.onOKPressed(value);
                                }
                            }
                            @Override
                            public void onCancelPressed() {
                                // Cancelling stores false, so the next call shows the dialog
                                // again.
                                Settings.get(activity).setTermsOfServiceApproved(false);
                                if (!Utils.isNull(callback)) {
                                    callback.onCancelPressed();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Failures while building the dialog are only logged here, and the outer
                        // method still returns true.
                        Log.e(TAG, "showTermsOfServiceDialog.run: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    }
                }
            });
            // true means the dialog was scheduled; the user's answer arrives later through
            // callback.
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "showTermsOfServiceDialog: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Same flow as showTermsOfServiceDialog, but it checks and stores the privacy policy flag and
     * loads the privacy_policy_pro_link resource.
     */
    public static boolean showPrivacyPolicyDialog(final boolean silentMode, final Activity activity, final MessageUtils.onDialogFinished callback) {
        if (Utils.isNull(activity)) {
            return false;
        }
        if (Settings.get(activity).isPrivacyPolicyApproved()) {
            return false;
        }
        boolean connected = false;
        if (!silentMode) {
            connected = ConnectivityStatus.isConnectedWithMessage(activity);
        } else {
            connected = ConnectivityStatus.isConnected(activity);
        }
        if (!connected) {
            return false;
        }
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessageUtils.showMessageBoxWeb(R.string.privacy_policy_title, R.string.privacy_policy_pro_link,
                                R.string.privacy_policy_ok,
                                R.string.dialog_button_cancel,
                                200,
                                R.color.background_color,
                                activity, new MessageUtils.onDialogFinished() {
                                    @Override
                                    public void onOKPressed(String value) {
                                        Settings.get(activity).setPrivacyPolicyApproved(true);
                                        if (!Utils.isNull(callback)) {
                                            callback.onOKPressed(value);
                                        }
                                    }

                                    @Override
                                    public void onCancelPressed() {
                                        // Cancel clears the approval, so a later call asks again.
                                        Settings.get(activity).setPrivacyPolicyApproved(false);
                                        if (!Utils.isNull(callback)) {
                                            callback.onCancelPressed();
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        Log.e(TAG, "showPrivacyPolicyDialog.run: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    }
                }
            });
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "showPrivacyPolicyDialog: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return false;
        }
    }
}
