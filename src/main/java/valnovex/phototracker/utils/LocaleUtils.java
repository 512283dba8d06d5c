/*
 * Parses "language_COUNTRY_variant" strings into Locale objects and reports whether the default
 * locale lays text out right to left.
 */
package valnovex.phototracker.utils;

import android.util.LayoutDirection;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public class LocaleUtils {

    public static Locale getLocaleFromString(String strLocale) {
        if (strLocale == null)
            return Locale.getDefault();

        strLocale = strLocale.trim();

        // "default" in any letter case, after trimming, means the JVM default.
        if (strLocale.toLowerCase().equals("default"))
            return Locale.getDefault();

        String language;
        String country = "";
        String variant = "";

        int iPos = strLocale.indexOf('_');
        if (iPos == -1) {
            language = strLocale;
            return new Locale(language, country);
        }
        language = strLocale.substring(0, iPos);

        int iPrevPos = iPos + 1;
        // Example: "en_US_POSIX" yields language "en", country "US" and variant "POSIX";
        // everything after the second underscore becomes the variant.
        iPos = strLocale.indexOf('_', iPos + 1);
        if (iPos == -1) {
            country = strLocale.substring(iPrevPos);
            return new Locale(language, country);
        }
        country = strLocale.substring(iPrevPos, iPos);

        variant = strLocale.substring(iPos + 1);
        return new Locale(language, country, variant);
    }

    public static boolean isRtlLocale() {
        // Follows Locale.getDefault(), which LocaleHelper changes whenever it applies a language.
        return LayoutDirection.RTL == TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
    }

}
