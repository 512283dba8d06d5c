/*
 * Callback fired when a view is long-pressed, receiving that view.
 */
package valnovex.phototracker.contextmenu;

import android.view.View;

public interface OnItemLongClickListener
{
    void onLongClick(View view);
}
