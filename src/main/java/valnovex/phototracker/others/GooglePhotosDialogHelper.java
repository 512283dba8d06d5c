/*
 * Holds back a caller's next step behind a confirmation dialog when the user already has a Google
 * Photos refresh token. showConfirmDialogForCurrentUser resolves the signed-in user and hands off
 * to showConfirmDialog. showConfirmDialog either calls back at once when no token is stored, or
 * shows a cancelable dialog whose positive button calls back. The callback is the only signal to
 * proceed; cancel and back produce no call.
 */
package valnovex.phototracker.others;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosDialogHelper {

    /**
     * Signals that the caller may continue; it is never called when the user cancels.
     */
    public interface OnFinished {
        void onCompleted();
    }

    /**
     * Without a context or a signed-in user this returns without calling the callback, so the
     * caller's step is skipped silently.
     */
    public static void showConfirmDialogForCurrentUser(final Context context,
                                                       final OnFinished callback) {
        if (Utils.isNull(context))
            return;
        //-----------------------------
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser))
            return;
        //-----------------------------
        GooglePhotosDialogHelper.showConfirmDialog(currentUser, context, callback);
    }

    /**
     * callback must be non-null, because it is invoked directly both on the no-token path and from
     * the OK button.
     */
    public static void showConfirmDialog(final User user,
                                         final Context context,
                                         final OnFinished callback) {
        // With no stored refresh token there is nothing to confirm, so the callback runs
        // synchronously and no dialog is built.
        if (StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(user))) {
            callback.onCompleted();
            return;
        }
        //-----------------------------
        //Custom layout
        TextView messageText = new TextView(context);
        SpannableString s = new SpannableString(context.getText(R.string.google_photos_already_configured_message));
        // Linkify turns web URLs in the message resource into clickable spans, and the movement
        // method set next makes them react to taps.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        messageText.setText(s);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        //-----------------------------
        FrameLayout container = new FrameLayout(context);
        // The message is wrapped in a FrameLayout so that margins from dialog_margin can be
        // applied on the left, right and top; the bottom margin stays zero.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        //-----------------------------
        int dialogPadding = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        //-----------------------------
        params.rightMargin = dialogPadding;
        params.leftMargin = dialogPadding;
        params.topMargin = dialogPadding;
        //-----------------------------
        messageText.setLayoutParams(params);
        container.addView(messageText);
        //-----------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Cancelable, so the back key closes the dialog the same way as the cancel button, without
        // a callback.
        builder.setCancelable(true);
        builder.setIcon(R.mipmap.ic_google_photos);
        builder.setTitle(R.string.google_photos_already_configured_title);
        builder.setView(container);
        //-----------------------------
        builder.setPositiveButton(R.string.google_photos_configure_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.onCompleted();
            }
        });
        //-----------------------------
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog; the callback is not called.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        //-----------------------------
        AlertDialog alert = builder.create();
        alert.show();
    }

}
