/*
 * Callback that receives the text view and its new selection bounds.
 */
package valnovex.phototracker.utils;

import android.widget.TextView;

public interface CustomOnSelectionChangedListener {
    void onSelectionChanged(TextView textView, int selStart, int selEnd);
}
