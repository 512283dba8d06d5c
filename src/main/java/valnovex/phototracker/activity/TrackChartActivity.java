/*
 * Opens a TrackChartFragment for one track. newIntent stores the track UUID as a serializable
 * extra, and createFragment reads it back under the same key, so the fragment gets null if the
 * extra was never set.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.TrackChartFragment;

public class TrackChartActivity extends SingleFragmentActivity {

    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    private static final String TAG = "PhotoTracker";

    public static Intent newIntent(Context packageContext, UUID trackId)
    {
        Intent intent = new Intent(packageContext, TrackChartActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID trackId = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        return TrackChartFragment.newInstance(trackId);
    }

}
