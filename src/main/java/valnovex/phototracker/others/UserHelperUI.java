/*
 * Maps a user's photo cloud type to the icon and the title string resource used to show it. A null
 * user, or any type other than the four listed, maps to the "none" resources.
 */
package valnovex.phototracker.others;

import valnovex.phototracker.R;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.Utils;

public class UserHelperUI {

    /**
     * Returns an icon resource id. getPhotoCloudType must not return null for a non-null user,
     * since switching on a null enum throws NullPointerException.
     */
    public static int getPhotoCloudTypeImage(User user) {
        int result;
        if (Utils.isNull(user)) {
            result = R.mipmap.ic_cloud_none;
        } else {
            switch (user.getPhotoCloudType()) {
                case FLICKR: result = R.mipmap.ic_flickr_round; break;
                case MAIL_RU: result = R.mipmap.ic_mailru; break;
                case VK: result = R.mipmap.ic_vk; break;
                case GOOGLE_PHOTOS: result = R.mipmap.ic_google_photos; break;
                default: result = R.mipmap.ic_cloud_none; break;
            }
        }
        return result;
    }

    /**
     * Returns a title string resource id, using the same null user and default rules as the icon
     * lookup.
     */
    public static int getPhotoCloudTypeTitleResId(User user) {
        int result;
        if (Utils.isNull(user)) {
            result = R.string.photo_cloud_type_title_none;
        } else {
            switch (user.getPhotoCloudType()) {
                case FLICKR: result = R.string.photo_cloud_type_title_flickr; break;
                case MAIL_RU: result = R.string.photo_cloud_type_title_mailru; break;
                case VK: result = R.string.photo_cloud_type_title_vk; break;
                case GOOGLE_PHOTOS: result = R.string.photo_cloud_type_title_google_photos; break;
                default: result = R.string.photo_cloud_type_title_none; break;
            }
        }
        return result;
    }
}
