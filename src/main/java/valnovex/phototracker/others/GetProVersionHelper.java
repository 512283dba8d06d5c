/*
 * Starts GetProVersionActivity through UIUtils.startActivityNewTask, so callers need only a
 * Context, not an Activity.
 */
package valnovex.phototracker.others;

import android.content.Context;

import valnovex.phototracker.activity.GetProVersionActivity;
import valnovex.phototracker.utils.UIUtils;

public class GetProVersionHelper {

    public static void showDialog(Context context) {
        UIUtils.startActivityNewTask(GetProVersionActivity.newIntent(context), context);
    }

}
