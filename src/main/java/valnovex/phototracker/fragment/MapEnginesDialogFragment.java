/*
 * Dialog that lets the user pick one of three map engines and sends the choice back to the target
 * fragment's onActivityResult, with the Settings.MapEngines value under the MAP_ENGINE extra and
 * RESULT_OK. The close button and cancel frame dismiss without sending anything.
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
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MapEnginesDialogFragment extends BaseDialogFragment {
	/**
	 * Key of the serialized Settings.MapEngines extra the target fragment reads.
	 */
	public static final String MAP_ENGINE = "MapEngine";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_engines, container, false);
		ImageButton closeButton = view.findViewById(R.id.close_button);
		closeButton.setOnClickListener((v -> dismiss()));
		// Each engine frame leads to the same select-and-dismiss path, with its own enum value.
		UIUtils.setOnClickListener(view.findViewById(R.id.openstreet_frame), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTrackTypeAndDismiss(Settings.MapEngines.OPEN_STREET_MAP);
			}
		});
		UIUtils.setOnClickListener(view.findViewById(R.id.google_frame), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTrackTypeAndDismiss(Settings.MapEngines.GOOGLE_MAP);
			}
		});
		UIUtils.setOnClickListener(view.findViewById(R.id.yandex_frame), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTrackTypeAndDismiss(Settings.MapEngines.YANDEX_MAP);
			}
		});
		ViewGroup cancelFrame = view.findViewById(R.id.cancel_frame);
		cancelFrame.setOnClickListener((v -> dismiss()));
		return view;
	}

	private void selectTrackTypeAndDismiss(Settings.MapEngines mapEngine) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(MAP_ENGINE, mapEngine);
		Intent intent = new Intent().putExtras(bundle);
		// If no target fragment is set, the choice is not delivered and the dialog just closes.
		if (!Utils.isNull(getTargetFragment()))
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		dismiss();
	}
}
