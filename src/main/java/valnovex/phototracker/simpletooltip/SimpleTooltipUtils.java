/*
 * Shows a tooltip above an anchor view with fixed light colours and no animation, and closes it by
 * itself after a fixed delay. The resource-id overload resolves the text and passes it to the
 * string overload, which builds the tooltip, shows it and schedules its dismissal.
 */
package valnovex.phototracker.simpletooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.Utils;

/**
 * Short hints shown next to a view that close on a touch or by themselves after a delay.
 */
public class SimpleTooltipUtils {

    private static final long AUTO_HIDE_DELAY_MS = 3000;

    public static void showAutoHide(int textResId, View anchorView, Context context, SimpleTooltip.OnDismissListener onDismissListener) {
        // A missing context or anchor shows nothing, and the dismiss listener is then never
        // called.
        if (Utils.isNull(context)) {
            return;
        }
        showAutoHide(context.getString(textResId), anchorView, context, onDismissListener);
    }

    public static void showAutoHide(String text, View anchorView, Context context, SimpleTooltip.OnDismissListener onDismissListener) {
        if (Utils.isNull(context) || Utils.isNull(anchorView)) {
            return;
        }
        final SimpleTooltip tooltip = new SimpleTooltip.Builder(context)
                .anchorView(anchorView)
                .text(text)
                .textColor(R.color.dark_gray)
                .backgroundColor(ContextCompat.getColor(context, R.color.white_smoke))
                .arrowColor(ContextCompat.getColor(context, R.color.white_smoke))
                .gravity(Gravity.TOP)
                .animated(false)
                .transparentOverlay(true)
                .onDismissListener(onDismissListener)
                .build();
        tooltip.show();
        // Queued on the anchor view, so the tooltip closes after AUTO_HIDE_DELAY_MS even without a
        // touch. The queued call is not removed when a touch closes the tooltip first.
        anchorView.postDelayed(tooltip::dismiss, AUTO_HIDE_DELAY_MS);
    }
}
