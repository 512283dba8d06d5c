/*
 * Text view that forwards every selection change to a list of registered listeners before running
 * the framework's own handling.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class CustomTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Listeners are called in the order added; duplicates are allowed and are called once per
     * entry.
     */
    private List<CustomOnSelectionChangedListener> mOnSelectionChangedListeners = new ArrayList<>();

    public CustomTextView(@NonNull Context context)
    {
        super(context);
    }

    public CustomTextView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void addOnSelectionChangedListener(CustomOnSelectionChangedListener onSelectionChangedListener) {
        mOnSelectionChangedListeners.add(onSelectionChangedListener);
    }

    /**
     * ArrayList.remove drops only the first matching entry.
     */
    public void removeOnSelectionChangedListener(CustomOnSelectionChangedListener onSelectionChangedListener) {
        mOnSelectionChangedListeners.remove(onSelectionChangedListener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        // the list is not yet initialized while the super constructor runs
        if (Utils.isNull(mOnSelectionChangedListeners)) {
            return;
        }
        // Null entries are skipped. A listener that adds or removes listeners during this loop
        // makes the iterator throw ConcurrentModificationException.
        for (CustomOnSelectionChangedListener onSelectionChangedListener : mOnSelectionChangedListeners) {
            if (!Utils.isNull(onSelectionChangedListener)) {
                onSelectionChangedListener.onSelectionChanged(this, selStart, selEnd);
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

}
