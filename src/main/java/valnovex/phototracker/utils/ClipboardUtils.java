/*
 * Puts plain text on the system clipboard under the label "text", replacing the current primary
 * clip.
 */
package valnovex.phototracker.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

public class ClipboardUtils {

    /**
     * Does nothing when the view or its text is null; styled text is reduced to a plain string
     * before copying.
     */
    public static void copy(TextView textView, Context context) {
        if (Utils.isNull(textView) || Utils.isNull(textView.getText())) {
            return;
        }

        copy(textView.getText().toString(), context);
    }

    public static void copy(String text, Context context) {
        if(Utils.isNull(context)) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (Utils.isNull(clipboard)) {
            return;
        }
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }
}
