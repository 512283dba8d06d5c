/*
 * Dialog listing seven OpenStreetMap tile layers. Tapping a frame sends the chosen
 * Settings.OpenStreetMapLayers value back to the target fragment's onActivityResult under
 * MAP_LAYER with RESULT_OK, then closes the dialog. The close button and cancel frame dismiss
 * without a result.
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

public class MapLayersOpenStreetDialogFragment extends BaseDialogFragment {
	public static final String MAP_LAYER = "MapLayer";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_open_street_layers, container, false);
		ImageButton closeButton = view.findViewById(R.id.close_button);
		closeButton.setOnClickListener((v -> dismiss()));
		addOnClickListener(R.id.openstreet_frame, Settings.OpenStreetMapLayers.DEFAULT, view);
		addOnClickListener(R.id.topo_frame, Settings.OpenStreetMapLayers.TOPO, view);
		addOnClickListener(R.id.wikimedia_frame, Settings.OpenStreetMapLayers.WIKIMEDIA, view);
		addOnClickListener(R.id.openstreet_offline_frame, Settings.OpenStreetMapLayers.OFFLINE, view);
		addOnClickListener(R.id.outdoors_frame, Settings.OpenStreetMapLayers.OUTDOORS, view);
		addOnClickListener(R.id.satellite_frame, Settings.OpenStreetMapLayers.SATELLITE, view);
		addOnClickListener(R.id.hikebike_frame, Settings.OpenStreetMapLayers.HIKEBIKEMAP, view);
		ViewGroup cancelFrame = view.findViewById(R.id.cancel_frame);
		cancelFrame.setOnClickListener((v -> dismiss()));
		return view;
	}

	/**
	 * Binds one layout frame to one layer; the inflated layout must contain a ViewGroup with that
	 * id.
	 */
	private void addOnClickListener(int id, Settings.OpenStreetMapLayers mapLayer, View view) {
		ViewGroup frame = view.findViewById(id);
		frame.setOnClickListener((v -> selectMapLayerAndDismiss(mapLayer)));
	}

	private void selectMapLayerAndDismiss(Settings.OpenStreetMapLayers mapLayer) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(MAP_LAYER, mapLayer);
		Intent intent = new Intent().putExtras(bundle);
		// Relies on the caller having set a target fragment and request code with
		// setTargetFragment before showing the dialog.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		dismiss();
	}
}
