/*
 * Starts the MailRU OAuth activity for a result, which the caller's onActivityResult receives
 * under REQUEST_CODE_MAILRU_AUTH, value 200.
 */
package valnovex.phototracker.mailru;

import android.app.Activity;
import android.content.Intent;

public class MailRURunAuthHelper {

    public static final int REQUEST_CODE_MAILRU_AUTH = 200;

    public static void run(Activity activity) {
        Intent intent = OAuth2ActivityMailRU.newIntent(activity.getApplicationContext());
        activity.startActivityForResult(intent, REQUEST_CODE_MAILRU_AUTH);
    }

}
