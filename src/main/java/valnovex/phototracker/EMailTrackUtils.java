/*
 * Builds the user part of an e-mail footer from the currently signed-in user. If the context is
 * null or there is no current user, it returns an empty string.
 */
package valnovex.phototracker;

import android.content.Context;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class EMailTrackUtils {

    public static String getEMailSuffix(Context context) {
        if (Utils.isNull(context)) {
            return StringUtils.EMPTY_STRING;
        }
        String userSuffix = StringUtils.EMPTY_STRING;
        User user = CurrentUser.get(context).getCurrentUser();
        if (!Utils.isNull(user)) {
            // The full name is preferred, and getName() is used when that yields nothing.
            userSuffix += "\nUser Name: " + StringUtils.coalesce(user.getFullName(), user.getName());
            // The user's UUID must be non-null, since toString() is called on it directly.
            userSuffix += "\nUser Id: " + user.getUUID().toString();
        }
        return userSuffix;
    }

}
