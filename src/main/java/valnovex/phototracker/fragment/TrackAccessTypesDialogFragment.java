/*
 * Shows a dialog that offers public or private access for a track and hands the choice back to the
 * fragment that opened it. Tapping either frame reads the save-as-default check box at that moment
 * and may store the choice through Settings. It then delivers the choice to the target fragment's
 * onActivityResult with RESULT_OK. The close button and the cancel frame only dismiss the dialog,
 * so no result is sent for them.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.Utils;

public class TrackAccessTypesDialogFragment extends BaseDialogFragment {
    /**
     * Bundle key under which the chosen AccessTypes value travels in the result intent; the
     * receiver reads it back with getSerializable.
     */
    public final static String ACCESS_TYPE = "AccessType";

    private ViewGroup public_access_frame;
    private ViewGroup private_access_frame;
    private CheckBox save_as_default_check_box;

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup container,
                              Bundle savedInstanceState ) {

        View dialogView = layoutInflater.inflate( R.layout.fragment_track_access_types, container, false );


        public_access_frame = dialogView.findViewById( R.id.public_access_frame );
        public_access_frame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The check box field is assigned further down in onCreateView, but it is read
                // only when a tap happens, and by then it is set.
                selectTrackTypeAndDismiss( AccessTypes.PUBLIC_TYPE, save_as_default_check_box.isChecked() );
            }
        } );

        private_access_frame = dialogView.findViewById( R.id.private_access_frame );
        private_access_frame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                selectTrackTypeAndDismiss( AccessTypes.PRIVATE_TYPE, save_as_default_check_box.isChecked() );
            }
        } );

        this.save_as_default_check_box = dialogView.findViewById( R.id.save_as_default_check_box );

        ImageButton closeButton = dialogView.findViewById( R.id.close_button );
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dismiss();
            }
        });

        ViewGroup cancelFrame = dialogView.findViewById( R.id.cancel_frame );
        cancelFrame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dismiss();
            }
        } );

        return dialogView;
    }

    /**
     * The default is stored before and apart from the target check, so it is kept even when no
     * fragment waits for the result. The dialog dismisses itself here only inside the target
     * branch.
     */
    private void selectTrackTypeAndDismiss( AccessTypes accessType, boolean saveAsDefault ) {
        if ( saveAsDefault ) {
            Settings.get( getContext() ).setTrackAccessTypeDefault( accessType );
        }
        if ( !( Utils.isNull( getTargetFragment() ) ) ) {
            Bundle bundle = new Bundle();
            bundle.putSerializable( TrackAccessTypesDialogFragment.ACCESS_TYPE, accessType );
            Intent intent = new Intent().putExtras( bundle );
            getTargetFragment().onActivityResult( getTargetRequestCode(), Activity.RESULT_OK, intent );

            dismiss();
        }
    }

}
