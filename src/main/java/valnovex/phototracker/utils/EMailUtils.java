/*
 * Builds the diagnostic text appended to feedback and log e-mails. Each field starts with a
 * newline, so the text itself begins with one. Device, OS and separator fields are always present;
 * app version, installer and locale fields appear only when a context is given.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.os.Build;

public class EMailUtils {

    public static String getEMailSuffix(Context context) {
        StringBuilder result = new StringBuilder();
        result.append("\n" +"Device: " + Build.DEVICE);
        result.append("\n" +"Device Model: " + Build.MODEL);
        result.append("\n" +"Device Manufacturer: " + Build.MANUFACTURER);
        result.append("\n" +"SDK: " + Build.VERSION.SDK_INT);
        result.append("\n" +"OS Version: " + Build.VERSION.RELEASE);
        if (!Utils.isNull(context)) {
            // A trailing "!" marks a build that is not a legal pro version.
            result.append("\n" +"App Version: " + EnvironmentUtils.getAppVersion(context) + (!ProtectUtils.isProLegalVersion(context) ? "!" : StringUtils.EMPTY_STRING));
            result.append("\n" +"Install Pkg: " + ProtectUtils.getInstallerPackageName(context));
            result.append("\n" +"OS Locale: " + LanguageUtils.getAndroidSystemLanguage(context));
            result.append("\n" +"App Locale: " + LanguageUtils.getCurrentDisplayLanguage(context) + " ("+ LanguageUtils.getLanguageSetting(context)+ ")");
        }
        result.append("\n" + "Decimal symbol: '" + DecimalUtils.getDecimalSeparatorSymbolDefault() + "'");
        result.append("\n" + "Grouping symbol: '" + DecimalUtils.getGroupingSeparatorSymbolDefault() + "'");

        return result.toString();
    }
}
