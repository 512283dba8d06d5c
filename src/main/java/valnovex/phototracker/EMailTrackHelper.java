/*
 * Sends support e-mails and logs with a footer appended. The footer is made of a blank line, the
 * general e-mail suffix and the current-user suffix. The three methods build the same footer and
 * differ only in what they ask EMailHelper to send: a default message, given text, or the log.
 */
package valnovex.phototracker;

import android.content.Context;

import valnovex.phototracker.utils.EMailHelper;
import valnovex.phototracker.utils.EMailUtils;

public class EMailTrackHelper {

    public static void sendEMail(Context context) {
        // The leading blank line keeps the footer apart from whatever body EMailHelper writes
        // first.
        String userSuffix = "\n\n" + EMailUtils.getEMailSuffix(context) + EMailTrackUtils.getEMailSuffix(context);
        EMailHelper.sendEMail(userSuffix, context);
    }

    @SuppressWarnings("unused")
    public static void sendEMail(String text, Context context) {
        String userSuffix = "\n\n" + EMailUtils.getEMailSuffix(context) + EMailTrackUtils.getEMailSuffix(context);
        EMailHelper.sendEMail(text, userSuffix, context);
    }

    public static void sendLog(Context context) {
        String userSuffix = "\n\n" + EMailUtils.getEMailSuffix(context) + EMailTrackUtils.getEMailSuffix(context);
        EMailHelper.sendLog(userSuffix, context);
    }

}
