/*
 * Shows the photo list of one track and can preselect a photo. newIntent packs the track UUID and
 * the photo identifier string, and createFragment unpacks both into TrackImagesListFragment. Both
 * the back button and the toolbar's home button end in finish.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.TrackImagesListFragment;

public class TrackImagesListActivity extends SingleFragmentActivity {

    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    private static final String EXTRA_PHOTO_TO_SELECT = "phototracker.photo_to_select";

    public static Intent newIntent(UUID trackId, String photoToSelect, Context packageContext)
    {
        Intent intent = new Intent(packageContext, TrackImagesListActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackId);
        intent.putExtra(EXTRA_PHOTO_TO_SELECT, photoToSelect);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID trackId = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        String photoToSelect = getIntent().getStringExtra(EXTRA_PHOTO_TO_SELECT);
        return TrackImagesListFragment.newInstance(trackId, photoToSelect);
    }

    @Override
    public void onBackPressed() {
        // The base class lets the fragment refuse the press, but finish runs afterwards in every
        // case, so the activity closes even when the fragment keeps the press.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar's up arrow arrives as android.R.id.home and is handled the same way
            // as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
