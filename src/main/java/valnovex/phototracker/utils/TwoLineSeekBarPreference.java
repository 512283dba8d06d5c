/*
 * Seek-bar preference whose title may wrap onto several lines: after the standard binding it finds
 * the title view by android.R.id.title and turns off single-line mode. The three constructors only
 * pass through to SeekBarPreference.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

public class TwoLineSeekBarPreference extends SeekBarPreference {

    public TwoLineSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLineSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineSeekBarPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.itemView.findViewById(android.R.id.title);
        // A layout without a view under android.R.id.title keeps the title exactly as the parent
        // bound it.
        if (title != null) {
            title.setSingleLine(false);
        }
    }

}
