/*
 * Opens the POI list in a given mode, optionally focused on one POI or linked to a notification.
 * The newIntent overloads write the mode plus at most one UUID, and createFragment reads all three
 * extras. A VIEW link carrying a poi_uuid query parameter is turned into CUSTOM_POI-mode extras in
 * onCreate before the base class runs. Up and Back both finish the screen.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class POIListActivity extends SingleFragmentActivity {

    private static final String TAG = "POIListActivity";

    /////////////////////////////////////////////////////////////////////////////////////

    public static Intent newIntent(POIListFragment.Modes pMode, Context packageContext) {
        Intent intent = new Intent(packageContext, POIListActivity.class);
        intent.putExtra("EXTRA_POI_LIST_MODE", pMode);
        return intent;
    }

    public static Intent newIntent(POIListFragment.Modes pMode, UUID pPOIUUID, Context packageContext) {
        // Delegates to the base factory; putting the mode again writes the same value under the
        // same key.
        Intent intent = newIntent(pMode, packageContext);
        intent.putExtra("EXTRA_POI_LIST_MODE", pMode);
        intent.putExtra("EXTRA_POI_UUID", pPOIUUID);
        return intent;
    }

    public static Intent newIntent(POIListFragment.Modes pMode, Notification pNotification, Context packageContext) {
        // A null notification yields a null intent instead of an exception, so callers must check
        // the result.
        if (Utils.isNull(pNotification))
            return null;
        Intent intent = newIntent(pMode, packageContext);
        intent.putExtra("EXTRA_POI_LIST_MODE", pMode);
        // Only the notification's UUID is passed, not the object.
        intent.putExtra("EXTRA_NOTIFICATION_UUID", pNotification.getUUID());
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        POIListFragment.Modes mode = (POIListFragment.Modes)getIntent().getSerializableExtra("EXTRA_POI_LIST_MODE");
        UUID poiUUID = (UUID)getIntent().getSerializableExtra("EXTRA_POI_UUID");
        UUID notificationUUID = (UUID)getIntent().getSerializableExtra("EXTRA_NOTIFICATION_UUID");
        return POIListFragment.newInstance(mode, poiUUID, notificationUUID);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The link is turned into extras before super.onCreate, so the extras are already present
        // when the base class builds the fragment during that call.
        processDeepLinkingIntent();
        super.onCreate(savedInstanceState);
    }

    private void processDeepLinkingIntent() {
        if (Utils.isNull(getIntent())) {
            return;
        }
        // a link with a poi_uuid query parameter opens that custom POI
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (!Utils.isNull(getIntent().getData())) {
                try {
                    // For a link such as ...?poi_uuid=<uuid>, getQueryParameter returns the
                    // decoded value; a missing or blank value leaves the intent unchanged.
                    String poiUUID = getIntent().getData().getQueryParameter("poi_uuid");
                    if (!StringUtils.isNullOrBlank(poiUUID)) {
                        // UUID.fromString throws on malformed text before either extra is written,
                        // so a bad link leaves both unset; the exception is logged below.
                        UUID uuid = UUID.fromString(poiUUID);
                        getIntent().putExtra("EXTRA_POI_LIST_MODE", POIListFragment.Modes.CUSTOM_POI);
                        getIntent().putExtra("EXTRA_POI_UUID", uuid);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Handling onOptionsItemSelected

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The Up button is handled like Back and consumed by returning true.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
