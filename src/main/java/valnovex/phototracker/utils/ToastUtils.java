/*
 * Shows short or long toasts from a string resource id or from text. Each public method fixes the
 * duration and hands off to a private showToast; the id version resolves the text first. All
 * display goes through ToastCompat. A null context makes every call do nothing, and an exception
 * while showing is logged with its stack trace instead of being thrown.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import org.apache.sanselan.util.Debug;

public class ToastUtils {

    private static final String TAG = ToastUtils.class.getSimpleName();


    public static void showToastShort(Integer messageId, Context context){

        showToast(messageId, Toast.LENGTH_SHORT, context);
    }


    public static void showToastShort(String message, Context context){

        showToast(message, Toast.LENGTH_SHORT, context);
    }


    public static void showToastLong(Integer messageId, Context context){

        showToast(messageId, Toast.LENGTH_LONG, context);
    }


    public static void showToastLong(String message, Context context){

        showToast(message, Toast.LENGTH_LONG, context);
    }


    private static void showToast(Integer messageId, final int length, final Context context){
        // The context is checked before getString because the id is resolved through it.
        if (Utils.isNull(context)) return;
        showToast(context.getString(messageId), length, context);
    }


    private static void showToast(final String message, final int length, final Context context){
        if (Utils.isNull(context)) return;
        try {
            ToastCompat.makeText(context, message, length).show();
        } catch(final Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }
}
