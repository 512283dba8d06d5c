/*
 * Callback for a long press on a menu item, given the view and its position.
 */
package valnovex.phototracker.contextmenu;

import android.view.View;

public interface OnMenuItemLongClickListener {
	void onMenuItemLongClick(View clickedView, int position);
}
