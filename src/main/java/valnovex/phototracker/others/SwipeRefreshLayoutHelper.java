/*
 * Gives a SwipeRefreshLayout the default indicator size and the app's swipe foreground and
 * background colour resources; a null layout is ignored.
 */
package valnovex.phototracker.others;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.Utils;

public class SwipeRefreshLayoutHelper {
    public static void init(SwipeRefreshLayout swipeRefreshLayout) {
        if (Utils.isNull(swipeRefreshLayout)) {
            return;
        }

        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_foreground_color);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_background_color);
    }
}
