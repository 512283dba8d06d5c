package valnovex.phototracker.utils;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class PackageUtils {

    /**
     * The app's label for this entry; empty for a null entry or context.
     */
    public static CharSequence loadLabel(ResolveInfo resolveInfo, Context context) {
        if (Utils.isNull(resolveInfo) || Utils.isNull(context)) {
            return StringUtils.EMPTY_STRING;
        }
        return resolveInfo.loadLabel(context.getPackageManager());
    }

    /**
     * The app's icon for this entry; null for a null entry or context.
     */
    public static Drawable loadIcon(ResolveInfo resolveInfo, Context context) {
        if (Utils.isNull(resolveInfo) || Utils.isNull(context)) {
            return null;
        }
        return resolveInfo.loadIcon(context.getPackageManager());
    }
}
