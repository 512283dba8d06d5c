/*
 * Dialog that lets the user choose metric or mile distance units and hands the choice to its
 * target fragment. Each choice has an icon button and a description text. All four views call
 * selectDistanceUnitsAndDismiss, which puts the Settings.DistanceUnits value in an Intent extra
 * and closes the dialog.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;

public class DistanceUnitsDialogFragment extends valnovex.phototracker.utils.BaseDialogFragment {

    /**
     * Extra key under which the chosen Settings.DistanceUnits value is returned; the receiver
     * reads it back as a Serializable.
     */
    public static final String DISTANCE_UNITS = "DistanceUnits";

    private ImageButton mMetricsButton;
    private TextView mMetricsTextView;
    private ImageButton mMilesButton;
    private TextView mMilesTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_distance_units, container, false);

        mMetricsButton = (ImageButton) v.findViewById(R.id.metrics_button);
        mMetricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.METRICS);
            }
        });

        // The description text takes clicks too, so a tap on either part of a choice selects it.
        mMetricsTextView = (TextView) v.findViewById(R.id.metrics_description_text_view);
        mMetricsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.METRICS);
            }
        });

        mMilesButton = (ImageButton) v.findViewById(R.id.miles_button);
        mMilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.MILES);
            }
        });

        mMilesTextView = (TextView) v.findViewById(R.id.miles_description_text_view);
        mMilesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.MILES);
            }
        });

        return v;
    }

    /**
     * Calls the target fragment's onActivityResult directly with RESULT_OK and the target request
     * code, so it expects a target fragment to be set before the dialog is shown. Nothing is
     * written to Settings here; storing the choice is left to the receiver.
     */
    private void selectDistanceUnitsAndDismiss(Settings.DistanceUnits selectedUnits) {
        Bundle result = new Bundle();
        result.putSerializable(DISTANCE_UNITS, selectedUnits);
        Intent intent = new Intent().putExtras(result);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

}
