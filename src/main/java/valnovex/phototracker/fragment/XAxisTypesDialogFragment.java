/*
 * Shows a dialog that offers time or distance as a chart's X axis. Tapping either choice's icon or
 * its description sends the choice to the target fragment. The choice goes to onActivityResult
 * with RESULT_OK, stored under X_AXIS_TYPE, and then the dialog closes.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.MetricsUtils;

public class XAxisTypesDialogFragment extends valnovex.phototracker.utils.BaseDialogFragment {
    /**
     * The key under which the chosen XAxisTypes value is stored in the result intent's extras.
     */
    public static final String X_AXIS_TYPE = "XAxisType";

    private ImageButton mTimeButton;
    private ImageButton mDistanceButton;
    private TextView mTimeTextView;
    private TextView mDistanceTextView;

    public enum XAxisTypes {
        TIME(0),
        DISTANCE(1);

        private final int value;

        XAxisTypes(int value) {
            this.value = value;
        }

        /**
         * Maps 0 to TIME and 1 to DISTANCE. Any other number gives null. A null argument throws
         * NullPointerException when the switch unboxes it.
         */
        public static XAxisTypes fromInteger(Integer value) {
            switch(value) {
                case 0:
                    return TIME;
                case 1:
                    return DISTANCE;
            }
            return null;
        }

        public Integer getValue() {
            return value;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_x_axis_types, container, false);

        mTimeButton = (ImageButton)view.findViewById(R.id.time_button);
        mTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAxisTypeAndDismiss(XAxisTypes.TIME);
            }
        });
        mTimeTextView = (TextView)view.findViewById(R.id.time_description_text_view);
        mTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAxisTypeAndDismiss(XAxisTypes.TIME);
            }
        });

        mDistanceButton = (ImageButton)view.findViewById(R.id.distance_button);
        mDistanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAxisTypeAndDismiss(XAxisTypes.DISTANCE);
            }
        });

        mDistanceTextView = (TextView)view.findViewById(R.id.distance_description_text_view);
        // The distance description is built from a format string plus a unit string that
        // MetricsUtils picks from a miles resource and a metrics resource.
        mDistanceTextView.setText(getString(R.string.x_axis_chat_distance, MetricsUtils.getStringMetrics(R.string.distance_full_miles_2, R.string.distance_full_metrics_2, getContext())));

        mDistanceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAxisTypeAndDismiss(XAxisTypes.DISTANCE);
            }
        });

        return view;
    }

    /**
     * The caller must set a target fragment and request code. The result goes straight to that
     * fragment's onActivityResult before the dialog dismisses itself.
     */
    private void selectAxisTypeAndDismiss(XAxisTypes type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(X_AXIS_TYPE, type);
        Intent restoreIntent = new Intent().putExtras(bundle);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, restoreIntent);
        dismiss();
    }
}
