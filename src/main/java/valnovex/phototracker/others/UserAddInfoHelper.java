/*
 * Builds a UserAddInfo from the empty template and fills in app install details: pro status,
 * installer package and whether required splits are missing.
 */
package valnovex.phototracker.others;

import android.content.Context;

import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.Utils;

public class UserAddInfoHelper {
	public static UserAddInfo getInitUserAddInfo(Context context) {
		UserAddInfo userAddInfo = new UserAddInfo(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE);
		updateApplicationInfo(userAddInfo, context);
		return userAddInfo;
	}

	/**
	 * Leaves the object unchanged when it or the context is null; otherwise it overwrites all
	 * three fields.
	 */
	public static void updateApplicationInfo(UserAddInfo userAddInfo, Context context) {
		if ((Utils.isNull(userAddInfo)) || (Utils.isNull(context))) {
			return;
		}
		userAddInfo.setProVersion(ProtectUtils.isProVersion());
		userAddInfo.setInstallerPackageName(ProtectUtils.getInstallerPackageName(context));
		userAddInfo.setIsMissingRequiredSplits(ProtectUtils.isMissingRequiredSplits(context));
	}

}
