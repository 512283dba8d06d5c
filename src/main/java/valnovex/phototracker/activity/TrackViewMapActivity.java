/*
 * Shows one track on a full-screen map drawn by whichever engine the settings select:
 * OpenStreetMap, Google or Yandex. createFragment builds the matching map fragment in TRACK_VIEW
 * mode and gives it the track loaded from the database. onPostResume loads the track again and
 * hands it to the current fragment through MapSupport each time the screen comes back.
 * readTrackObject is the one place that turns the intent's track UUID into a Track.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapBaseRouteFragment;
import valnovex.phototracker.fragment.MapModes;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.Utils;

public class TrackViewMapActivity extends SingleFragmentActivity {

    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    private static final String EXTRA_READONLY_MODE = "phototracker.read_only";

    public static Intent newIntent(Context packageContext, UUID trackId, boolean readOnly)
    {
        Intent intent = new Intent(packageContext, TrackViewMapActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackId);
        intent.putExtra(EXTRA_READONLY_MODE, readOnly);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set after the base onCreate, which has already set the content
        // view and added the fragment.
        super.onCreate(savedInstanceState);

        // for full screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    protected void onPostResume() {
        // After the base resume, the track is read from the database again and passed to the
        // hosted fragment, so changes made while another screen was in front show up on the map.
        super.onPostResume();
        ((MapSupport)getCurrentFragment()).setTrack(readTrackObject());
    }

    @Override
    protected Fragment createFragment() {
        MapBaseRouteFragment mapFragment = null;
        UUID trackId = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        // If the extra is missing, the map opens read-only, because the default here is true.
        boolean readOnly = getIntent().getBooleanExtra(EXTRA_READONLY_MODE, true);
        // Each branch creates the fragment and calls setTrack on it before it is attached, casting
        // to the engine-specific type for that call.
        switch (Settings.get(this).getMapEngine()) {
            case OPEN_STREET_MAP:
                mapFragment = MapOpenStreetSupportFragment.newInstance(trackId, readOnly, MapModes.TRACK_VIEW);
                ((MapOpenStreetSupportFragment)mapFragment).setTrack(readTrackObject());
                break;
            case GOOGLE_MAP:
                mapFragment = MapGoogleSupportFragment.newInstance(trackId, readOnly, MapModes.TRACK_VIEW);
                ((MapGoogleSupportFragment)mapFragment).setTrack(readTrackObject());
                break;
            case YANDEX_MAP:
                mapFragment = MapYandexSupportFragment.newInstance(trackId, readOnly, MapModes.TRACK_VIEW);
                ((MapYandexSupportFragment)mapFragment).setTrack(readTrackObject());
                break;
        }
        return mapFragment;
    }

    private Track readTrackObject() {
        UUID trackId = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        // A missing UUID returns a null track without querying the database.
        if (!Utils.isNull(trackId)) {
            return TrackDbHelper.get(getApplicationContext()).getTrack(trackId);
        } else {
            return null;
        }
    }

}
