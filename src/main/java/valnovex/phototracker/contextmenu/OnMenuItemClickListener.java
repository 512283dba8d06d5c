/*
 * Callback for a menu item click, given the clicked view, its position and a selection flag.
 */
package valnovex.phototracker.contextmenu;

import android.view.View;

public interface OnMenuItemClickListener {
	void onMenuItemClick(View clickedView, int position, boolean menuItemSelected);
}
