/*
 * Opens the track list in one of the TrackListFragment modes, optionally focused on a
 * notification, a track, a user or a page item. The newIntent overloads write these values as
 * intent extras. createFragment reads all five back, leaving any absent one null, and hands them
 * to TrackListFragment.newInstance. A VIEW intent that carries a track_id query parameter is
 * rewritten into the same extras before the base onCreate builds the fragment, so deep links and
 * in-app launches take one path.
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

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackListActivity extends SingleFragmentActivity {

    private static final String TAG = "TrackListActivity";

    /**
     * The factories below and the deep-link rewrite share these keys. The mode and the UUIDs are
     * stored as Serializable extras.
     */
    public static final String EXTRA_NOTIFICATION_UUID = "EXTRA_NOTIFICATION_UUID";
    public static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    public static final String EXTRA_USER_UUID = "EXTRA_USER_UUID";
    public static final String EXTRA_PAGE_ITEM = "EXTRA_PAGE_ITEM";
    public static final String EXTRA_TRACK_LIST_MODE = "EXTRA_TRACK_LIST_MODE";

    /**
     * Base builder for the null-checked overloads. It sets only the mode, and each caller then
     * adds its one identifying extra.
     */
    private static Intent newIntent(TrackListFragment.Modes selectTab, Context packageContext)
    {
        Intent intent = new Intent(packageContext, TrackListActivity.class);
        intent.putExtra(EXTRA_TRACK_LIST_MODE, selectTab);
        return intent;
    }

    public static Intent newIntent(TrackListFragment.Modes selectTab, PageItemContent pageItemContent, Context packageContext)
    {
        Intent intent = new Intent(packageContext, TrackListActivity.class);
        intent.putExtra(EXTRA_TRACK_LIST_MODE, selectTab);
        intent.putExtra(EXTRA_PAGE_ITEM, pageItemContent);
        return intent;
    }

    public static Intent newIntent(TrackListFragment.Modes selectTab, Notification notification, Context packageContext)
    {
        // A null notification returns a null intent, so callers must check the result. The
        // trackUUID and user overloads follow the same rule.
        if (Utils.isNull(notification)) {
            return null;
        }
        Intent intent = newIntent(selectTab, packageContext);
        intent.putExtra(EXTRA_NOTIFICATION_UUID, notification.getUUID());
        return intent;
    }

    public static Intent newIntent(TrackListFragment.Modes selectTab, UUID trackUUID, Context packageContext)
    {
        if (Utils.isNull(trackUUID)) {
            return null;
        }
        Intent intent = newIntent(selectTab, packageContext);
        intent.putExtra(EXTRA_TRACK_UUID, trackUUID);
        return intent;
    }

    public static Intent newIntent(UUID trackUUID, Context packageContext)
    {
        if (Utils.isNull(trackUUID)) {
            return null;
        }
        // When no mode is given, a single track is shown in CUSTOM_TRACK mode.
        Intent intent = newIntent(TrackListFragment.Modes.CUSTOM_TRACK, packageContext);
        intent.putExtra(EXTRA_TRACK_UUID, trackUUID);
        return intent;
    }

    public static Intent newIntent(User user, Context packageContext)
    {
        if (Utils.isNull(user)) {
            return null;
        }
        // A user's tracks open in FEED mode, keyed by the user's UUID.
        Intent intent = newIntent(TrackListFragment.Modes.FEED, packageContext);
        intent.putExtra(EXTRA_USER_UUID, user.getUUID());
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        TrackListFragment.Modes trackListMode = (TrackListFragment.Modes) getIntent().getSerializableExtra(EXTRA_TRACK_LIST_MODE);
        UUID notificationUUID = (UUID) getIntent().getSerializableExtra(EXTRA_NOTIFICATION_UUID);
        UUID trackUUID = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        UUID userUUID = (UUID) getIntent().getSerializableExtra(EXTRA_USER_UUID);
        PageItemContent pageItem = (PageItemContent) getIntent().getSerializableExtra(EXTRA_PAGE_ITEM);
        return TrackListFragment.newInstance(trackListMode, notificationUUID, trackUUID, userUUID, pageItem);
    }

    @Override
    public void onBackPressed() {
        // finish runs even when the hosted fragment refused the press in the base handler, so back
        // always closes this screen.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This has to run before super.onCreate, because the base onCreate calls createFragment,
        // which reads the extras this step may overwrite.
        processDeepLinkingIntent();
        super.onCreate(savedInstanceState);
    }

    private void processDeepLinkingIntent() {
        if (Utils.isNull(getIntent())) {
            return;
        }
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && !Utils.isNull(getIntent().getData())) {
            try {
                // deep linking for track
                String trackID = getIntent().getData().getQueryParameter("track_id");
                // A missing or blank track_id leaves the intent unchanged, so the caller's own
                // extras decide the mode.
                if (StringUtils.isNullOrBlank(trackID)) {
                    return;
                }
                // NOTE: redefine two intent params for deep linking (override standard params with values from url)
                UUID trackUUID = UUID.fromString(trackID);
                getIntent().putExtra(EXTRA_TRACK_LIST_MODE, TrackListFragment.Modes.CUSTOM_TRACK);
                getIntent().putExtra(EXTRA_TRACK_UUID, trackUUID);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow goes through onBackPressed and so also finishes the activity.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
