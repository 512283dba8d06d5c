/*
 * Single-fragment screen that edits a POI's point on a map, passing the POI UUID from the intent
 * to POIEditPointMapFragment.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.POIEditPointMapFragment;

public class POIEditPointMapActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext, UUID pPOIUUID) {
        Intent intent = new Intent(packageContext, POIEditPointMapActivity.class);
        // This literal key must match the one read in createFragment, or the fragment gets a null
        // UUID.
        intent.putExtra("EXTRA_POI_UUID", pPOIUUID);

        return intent;
    }


    /////////////////////////////////////////////////////////////////////////////////


    @Override
    protected Fragment createFragment() {
        // The UUID comes back null when the intent was not built by newIntent.
        UUID poiUUID = (UUID)getIntent().getSerializableExtra("EXTRA_POI_UUID");

        return POIEditPointMapFragment.newInstance(poiUUID);
    }
}
