/*
 * Dialog offering the track types. Tapping one sends the chosen type to the target fragment's
 * onActivityResult with RESULT_OK and the type as a Serializable extra under TRACK_TYPE, then
 * closes. The close button and cancel frame only dismiss, so no result is delivered.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import valnovex.phototracker.R;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.Utils;

public class TrackTypesDialogFragment extends BaseDialogFragment {
    /**
     * Extra key the target fragment reads the selected Track.TrackTypes value from.
     */
    public static final String TRACK_TYPE = "TrackType";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_types, container, false);
        addOnClickListener(R.id.walk_frame, Track.TrackTypes.WALK_TRACK_TYPE, view);
        addOnClickListener(R.id.run_frame, Track.TrackTypes.RUN_TRACK_TYPE, view);
        addOnClickListener(R.id.bike_frame, Track.TrackTypes.BIKE_TRACK_TYPE, view);
        addOnClickListener(R.id.ski_frame, Track.TrackTypes.SKI_TRACK_TYPE, view);
        addOnClickListener(R.id.car_frame, Track.TrackTypes.CAR_TRACK_TYPE, view);
        addOnClickListener(R.id.train_frame, Track.TrackTypes.TRAIN_TRACK_TYPE, view);
        addOnClickListener(R.id.other_frame, Track.TrackTypes.OTHER_TRACK_TYPE, view);

        ImageButton close_button = view.findViewById(R.id.close_button);
        close_button.bringToFront();
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ViewGroup cancel_frame = view.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Binds the frame with the given id so a click on it reports that trackType; each listener
     * captures its own value.
     */
    private void addOnClickListener(int id, Track.TrackTypes trackType, View view){
        ViewGroup walk_frame = view.findViewById(id);
        walk_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTrackTypeAndDismiss(trackType);
            }
        });
    }

    private void selectTrackTypeAndDismiss(Track.TrackTypes trackType) {
        // Without a target fragment the tap does nothing and the dialog stays open.
        if(Utils.isNull(getTargetFragment())) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(TRACK_TYPE, trackType);
        Intent intent = new Intent().putExtras(bundle);

        // Calls the target's onActivityResult directly with the target request code given to this
        // dialog.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();
    }

}
