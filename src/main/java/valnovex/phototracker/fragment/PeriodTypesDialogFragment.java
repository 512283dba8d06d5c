/*
 * Shows a list of track period choices in a dialog and reports the picked
 * Settings.TrackPeriodTypes value. Each choice row builds a result Intent holding that enum under
 * PERIOD_TYPE, delivers it and dismisses the dialog, while close and cancel dismiss with no
 * result. Delivery goes to a target fragment through onActivityResult with the target request
 * code, and to a callback registered with setTargetActivity. When both are set, both receive the
 * same Intent.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.ActivityResultFinished;
import valnovex.phototracker.utils.Utils;

@Deprecated
public class PeriodTypesDialogFragment extends DialogFragment {

    /**
     * Extra key under which the chosen enum travels as a Serializable; receivers cast it back to
     * Settings.TrackPeriodTypes.
     */
    public static final String PERIOD_TYPE = "PeriodType";

    /**
     * Receiver and request code set by setTargetActivity; with no callback set, only the target
     * fragment, if any, gets the result.
     */
    private ActivityResultFinished mCallback;
    private int mRequestCode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_period_types, container, false);

        ImageButton mCloseButton = ((ImageButton)view.findViewById(R.id.close_button));

        ViewGroup mCancelFrame = ((ViewGroup)view.findViewById(R.id.cancel_frame));
        // Each frame maps to one enum value in its listener, for example calendar_31_3_frame sends
        // QUARTER and calendar_half_year_frame sends HALF_YEAR.
        ViewGroup mCalendarAllFrame = ((ViewGroup)view.findViewById(R.id.calendar_all_frame));
        ViewGroup mCalendarFavoritesFrame = ((ViewGroup)view.findViewById(R.id.calendar_favorite_frame));
        ViewGroup mCalendar7Frame = ((ViewGroup)view.findViewById(R.id.calendar_7_frame));
        ViewGroup mCalendar31Frame = ((ViewGroup)view.findViewById(R.id.calendar_31_frame));
        ViewGroup mCalendar31_3Frame = ((ViewGroup)view.findViewById(R.id.calendar_31_3_frame));
        ViewGroup mCalendarHalfYearFrame = ((ViewGroup)view.findViewById(R.id.calendar_half_year_frame));
        ViewGroup mCalendarYearFrame = ((ViewGroup)view.findViewById(R.id.calendar_year_frame));

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mCancelFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mCalendarAllFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.ALL);
            }
        });
        mCalendarFavoritesFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.FAVORITES);
            }
        });
        mCalendar7Frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.WEEK);
            }
        });
        mCalendar31Frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.MONTH);
            }
        });
        mCalendar31_3Frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.QUARTER);
            }
        });
        mCalendarHalfYearFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.HALF_YEAR);
            }
        });
        mCalendarYearFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.YEAR);
            }
        });

        return view;
    }

    /**
     * Both receivers get RESULT_OK and the identical Intent; dismiss runs last, after delivery.
     */
    private void selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes periodType) {
        Bundle args = new Bundle();
        args.putSerializable(PERIOD_TYPE, periodType);
        Intent i = new Intent().putExtras(args);

        if(!Utils.isNull(getTargetFragment())) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        }

        if(!Utils.isNull(mCallback)) {
            mCallback.onCompletedActivityResult(mRequestCode, Activity.RESULT_OK, i);
        }

        dismiss();
    }

    /**
     * The request code is stored as given and echoed back unchanged in onCompletedActivityResult,
     * so the caller can tell which request the result answers.
     */
    public void setTargetActivity(ActivityResultFinished context, int requestCode){
        mCallback = context;
        mRequestCode = requestCode;
    }

}
