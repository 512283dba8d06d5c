/*
 * Hosts a TrackEditMapFragment for the track whose UUID newIntent stores. createFragment reads
 * that UUID back when the host needs a new fragment.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.TrackEditMapFragment;

public class TrackEditMapActivity extends SingleFragmentActivity {

    /**
     * Only newIntent and createFragment of this class use this key, so its text just has to match
     * in both.
     */
    private static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";

    public static Intent newIntent(Context packageContext, UUID trackId, boolean readOnly)
    {
        Intent intent = new Intent(packageContext, TrackEditMapActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID trackId = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        return TrackEditMapFragment.newInstance(trackId);
    }

}
