package valnovex.phototracker.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference whose title and summary may wrap onto several lines instead of being cut short.
 */
public class TwoLinePreference extends Preference {

    public TwoLinePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLinePreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Either view may be missing from a custom layout; the row is then left unchanged.
        TextView title = (TextView) holder.itemView.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
        TextView summary = (TextView) holder.itemView.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setSingleLine(false);
            summary.setMaxLines(Integer.MAX_VALUE);
        }
    }
}
