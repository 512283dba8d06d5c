/*
 * Static UI helpers: one opens the store page for the Pro version, choosing the link by which
 * store build is running, and one fills an ImageView with the current user's avatar or a default
 * image.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.Utils;

public class TravelTrackerHelper {

    /**
     * Public constants for the file-provider authority suffix and the package names of the free
     * and Pro builds.
     */
    public static final String URI_FILE_PROVIDER_SUFFIX = ".valnovex.phototracker.provider";
    public static final String PACKAGE_NAME_FREE = "valnovex.phototracker";
    public static final String PACKAGE_NAME_PRO = "valnovex.phototracker.pro";


    //////////////////////////////////////////////////////////////////////////////////////

    public static void goToProVersion(Activity context) {
        if (Utils.isNull(context)) {
            return;
        }
        // The Huawei, RuStore, NashStore and Amazon builds all open the link in
        // app_huawei_pro_link; every other build opens the Play Market Pro link.
        if (ProtectUtils.isHuaweiVersion(context) || ProtectUtils.isRUStoreVersion(context) ||
                ProtectUtils.isNashStoreVersion(context)  || ProtectUtils.isAmazonVersion(context)) {
            ProtectUtils.startWebLinkNoException(context.getString(R.string.app_huawei_pro_link), context);
        } else {
            ProtectUtils.startWebLinkNoException(context.getString(R.string.app_play_market_link_pro), context);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public static void updateCurrentUserAvatar(ImageView imageView, Context context) {

        // If either the view or the context is null, the method returns and leaves the image
        // unchanged.
        if (Utils.isNull(imageView)) {
            return;
        }
        if (Utils.isNull(context)) {
            return;
        }
        Bitmap bitmap = CurrentUser.get(context).getCurrentUserAvatarBitmap();

        // When the current user has no avatar bitmap, the ic_avatar mipmap is shown instead.
        if (!Utils.isNull(bitmap)) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.mipmap.ic_avatar);
        }

    }

}
