package valnovex.phototracker.contextmenu;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when a view is clicked.
 */
public interface OnItemClickListener {
    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    void onClick(View view);
}
