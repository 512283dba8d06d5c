/*
 * Resolves which UI language the app should use and lists the languages offered for selection. The
 * user's choice is stored under the "map_language" preference. isDefaultLanguage treats a missing,
 * blank, unsupported or "system language" value as meaning the device language, which
 * getAndroidSystemLanguage reads. attachCustomLanguage and forceRefreshLocale choose between those
 * two codes and pass the result to LocaleHelper, which stores and applies it. Display names come
 * from the R.array.locales codes and line up index by index with getLanguages.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;

import static valnovex.phototracker.utils.StringUtils.EMPTY_STRING;
import static valnovex.phototracker.utils.StringUtils.isNullOrBlank;
import static valnovex.phototracker.utils.Utils.isNull;

public class LanguageUtils {

    private static final String TAG = "LanguageUtils";

    public static String getAndroidSystemLanguage(Context context) {
        // Kept as the result if reading the system configuration throws.
        String result = Locale.getDefault().toString(); // default value
        try {
            // Resources.getSystem() reflects the device settings rather than any locale override
            // applied to this app's resources, so the result is the device's first preferred
            // locale.
            Configuration systemConfig = Resources.getSystem().getConfiguration();
            LocaleListCompat locales = ConfigurationCompat.getLocales(systemConfig);
            result = locales.get(0).toString();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return result;
    }

    public static Context attachCustomLanguage(Context context) {
        try {
            // In the default case the system code is stored first, so the following onAttach reads
            // it back from LocaleHelper's stored key.
            if (isDefaultLanguage(context)) {
                LocaleHelper.setLocale(context, getAndroidSystemLanguage(context));
                context = LocaleHelper.onAttach(context);
            } else
                context = LocaleHelper.onAttach(context, getLanguageSetting(context));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            // On failure, attaches whatever code was last stored, or the JVM default if none was.
            context = LocaleHelper.onAttach(context);
        }
        return context;
    }

    public static void forceRefreshLocale(Context context) {
        try {
            if (isDefaultLanguage(context)) {
                LocaleHelper.forceRefreshLocale(context, getAndroidSystemLanguage(context));
            } else
                LocaleHelper.forceRefreshLocale(context, getLanguageSetting(context));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    public static String[] getLanguages(Context context) {
        // Without resources the list is a single "en" entry, so index and display lookups still
        // have something to return.
        if (isNull(context) || isNull(context.getResources()))
            // safely stub
            return new String[]{"en"};
        return context.getResources().getStringArray(R.array.locales);
    }

    public static int getLanguageIndex(String languageCode, Context context) {
        int index = Arrays.asList(getLanguages(context)).indexOf(languageCode);
        // An unknown code maps to index 0, the first entry of the locales array, so callers never
        // see -1.
        return index == -1 ? 0 : index;
    }

    public static String getCurrentDisplayLanguage(Context context) {
        if (isNull(context))
            return EMPTY_STRING;
        String[] displayLanguages = getDisplayLanguages(context);
        String currentLanguage = getLanguageSetting(context);
        int currentLanguageIndex = getLanguageIndex(currentLanguage, context);
        // Because getLanguageIndex never returns -1, an unrecognised setting shows the first
        // display entry.
        if ((!isNull(displayLanguages)) && (currentLanguageIndex >= 0)
                && (currentLanguageIndex < displayLanguages.length))
            return displayLanguages[currentLanguageIndex];
        else
            return context.getString(R.string.system_language);
    }

    public static String[] getDisplayLanguages(Context context) {
        String[] languages = getLanguages(context);
        List<String> displayLanguages = new ArrayList<String>();
        for (String language : languages) {
            // The entry equal to the localized "system language" string is shown as that string
            // instead of being parsed as a locale code.
            if (language.equals(context.getString(R.string.system_language)))
                displayLanguages.add(context.getString(R.string.system_language));
            else
                displayLanguages.add(getDisplayLanguage(language));
        }
        return displayLanguages.toArray(new String[]{});
    }

    public static boolean isDefaultLanguage(Context context) {
        if (isNull(context))
            return true;
        String languageCode = getLanguageSetting(context);
        // Any one of these conditions selects the device language; a null code is not in the
        // array, so the equals call is reached only for non-null codes.
        return !isSupportingLanguage(languageCode, context) || isNullOrBlank(languageCode)
                || languageCode.equals(context.getString(R.string.system_language));
    }

    public static String getLanguageSetting(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference returns the "system language" string, which isDefaultLanguage
        // treats as default.
        return prefs.getString("map_language", context.getString(R.string.system_language));
    }

    private static String getDisplayLanguage(String languageCode) {
        Locale locale = LocaleHelper.getLocaleByCode(languageCode);
        // Builds "native language name, then an optional ' - native country name', then the
        // English language name in parentheses"; for "fr" the country part is dropped because that
        // locale has no country.
        return StringUtils.capitalize(locale.getDisplayLanguage(locale))
                + (isNullOrBlank(locale.getDisplayCountry(locale)) ? EMPTY_STRING
                : " - " + StringUtils.capitalize(locale.getDisplayCountry(locale)))
                + " (" + locale.getDisplayLanguage(Locale.ENGLISH) + ")";
    }

    private static boolean isSupportingLanguage(String languageCode, Context context) {
        // Exact string match against the locales array, so "en_US" does not match an "en" entry.
        return Arrays.asList(getLanguages(context)).indexOf(languageCode) != -1;
    }

}
