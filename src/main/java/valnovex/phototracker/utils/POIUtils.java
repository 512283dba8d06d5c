/*
 * Helpers for POIs: two methods refresh badge counters kept in Settings from the POI database, one
 * shares a POI link through the system chooser, and one decides edit rights by comparing the
 * current user's UUID with the POI's owner UUID. Each method returns early on a null context.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;

public class POIUtils {

    private static final String TAG = "POIUtils";

    /**
     * Same rule as TrackUtils.updateTrackListCounterSetting: the stored badge value is replaced by
     * the current count of my POIs.
     */
    public static void updateMyPOIListCounterSetting(Context context) {
        if (Utils.isNull(context)) return;
        long currentMyPOIsBadgeCounter = Settings.get(context).getBadgeMyPOIsCounter();
        // The stored value is passed to the count query, and whatever that query returns is
        // written back.
        long updatedMyPOIsBadgeCounter = POIDbHelper.get(context).getMyPOIsCount(currentMyPOIsBadgeCounter);
        Settings.get(context).setBadgeMyPOIsCounter(updatedMyPOIsBadgeCounter);
    }

    public static void updateFriendPOIListCounterSetting(Context context) {
        if (Utils.isNull(context)) return;
        long currentFriendPOIsBadgeCounter = Settings.get(context).getBadgeFriendPOIsCounter();
        // The same flow for friends' POIs, with its own setting.
        long updatedFriendPOIsBadgeCounter = POIDbHelper.get(context).getFriendPOIsCount(currentFriendPOIsBadgeCounter);
        Settings.get(context).setBadgeFriendPOIsCounter(updatedFriendPOIsBadgeCounter);
    }

    /**
     * Shares a link to the POI's map page, "?poi_uuid=<uuid>", which the app itself also opens
     * (POIListActivity deep link). The description is the subject.
     */
    public static void sharePOI(POI poi, Context context) {
        // Without a UUID there is nothing to link to, so nothing is shared.
        if (Utils.isNull(poi) || Utils.isNull(poi.getUUID())) return;
        if (Utils.isNull(context)) return;
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, poi.getDescription());
            final String NAME_POI_UUID = "poi_uuid";
            // Uri.encode leaves a UUID's hex digits and hyphens unchanged, so the link ends in
            // "?poi_uuid=" followed by the plain UUID string.
            String shareMessage = PhotoTrackerBackend.URL_MAP_POI +
                    "?" + NAME_POI_UUID + "=" + Uri.encode(poi.getUUID().toString());
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            Intent chooser = Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_title));
            // Needed because starting an activity from a non-Activity context, such as the
            // application context, requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            // Any failure is only logged; the user sees no error.
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Only the POI's owner may edit it, decided by comparing user UUIDs.
     */
    public static boolean isCurrentUserCanEditPOI(POI poi, Context context) {
        if (Utils.isNull(poi) || Utils.isNull(context)) {
            return false;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        // Without a logged-in user that has a UUID, nothing is editable.
        if (Utils.isNull(currentUser) || Utils.isNull(currentUser.getUUID())) {
            return false;
        }
        // A POI with a null owner UUID is never editable, since equals(null) is false.
        return currentUser.getUUID().equals(poi.getUserUUID());
    }
}
