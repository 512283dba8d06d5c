package valnovex.phototracker.translate;

import android.content.Context;

import java.util.Locale;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.Utils;

public class TranslateUtils {
    /**
     * Uses each Locale's language code, e.g. "en"; a Locale with no language gives an empty source
     * code, which TranslateTask leaves out of the request.
     */
    public static void translate(String text, Locale sourceLanguage, Locale destLanguage, Context context, OnTranslateCompleted callback) {
        translate(text, sourceLanguage.getLanguage(), destLanguage.getLanguage(), context, callback);
    }

    public static void translate(String text, String sourceLanguageCode, String destLanguageCode, Context context, OnTranslateCompleted callback) {
        // Returns without calling the callback.
        if(Utils.isNull(context)) {
            return;
        }
        // When offline or not licensed, a dialog is shown instead and the callback is never
        // called, so callers can't count on getting a reply.
        if(!ConnectivityStatus.isConnected(context)) {
            MessageUtils.showMessageBox(R.string.no_connection_title, R.string.no_connection_message, context);
        } else {
            boolean legalVersion = ProtectUtils.isProLegalVersion(context);
            if(!legalVersion) {
                GetProVersionHelper.showDialog(context);
            } else {
                TranslateTask task = new TranslateTask(text, sourceLanguageCode, destLanguageCode, context, callback);
                task.executeAsync();
            }
        }
    }
}
