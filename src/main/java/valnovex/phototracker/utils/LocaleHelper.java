/*
 * Applies a language code to Android resources and remembers it. setLocale stores the code under
 * its own preference key, then rebuilds the resource configuration. On Android N and later it
 * returns a new configuration context; on older releases it updates the existing resources in
 * place. Both paths also change the process-wide Locale.getDefault(). onAttach reads the stored
 * code back, and the remaining helpers turn codes into Locale objects or load strings for a chosen
 * locale without changing the current one.
 */
package valnovex.phototracker.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

import static valnovex.phototracker.utils.StringUtils.EMPTY_STRING;
import static valnovex.phototracker.utils.StringUtils.isNullOrBlank;
import static valnovex.phototracker.utils.Utils.isNull;

public class LocaleHelper {

    /**
     * Preference key for the last applied code, separate from LanguageUtils' "map_language"
     * setting.
     */
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Context context) {
        // Falls back to the JVM default when nothing has been stored yet.
        String lang = getPersistedData(context, Locale.getDefault().toString());
        return setLocale(context, lang);
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        // defaultLanguage is used only if no code has been stored.
        String lang = getPersistedData(context, defaultLanguage);
        return setLocale(context, lang);
    }

    public static String getLanguage(Context context) {
        return getPersistedData(context, Locale.getDefault().toString());
    }

    public static Context setLocale(Context context, String language) {
        // Stored before applying, so a later onAttach reuses this code.
        persist(context, language);

        // updating the language for android nougat and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Callers must use the returned context; on this path the original context keeps its
            // old resources.
            return updateResources(context, language);
        }
        // for devices having lower version of android os
        else {
            return updateResourcesLegacy(context, language);
        }
    }

    /**
     * Updates resources in place without storing the code, unlike setLocale.
     */
    public static void forceRefreshLocale(Context context, String language) {
        if (isNull(context))
            return;
        Locale locale = getLocaleByCode(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        context.getResources().updateConfiguration(configuration,
                context.getResources().getDisplayMetrics());
    }

    public static Locale getLocaleByCode(String code) {
        if (isNullOrBlank(code))
            return Locale.getDefault();

        Locale locale = null;
        // "pt_BR" gives language "pt" and country "BR"; a code with two or more underscores is
        // passed whole as the language.
        String[] split = code.split("_");
        if (split.length == 1) { // 'langauge'
            locale = new Locale(split[0]);
        } else if (split.length == 2) { // 'language_COUNTRY'
            locale = new Locale(split[0], split[1]);
        } else {
            locale = new Locale(code);
        }
        return locale;
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = getLocaleByCode(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = getLocaleByCode(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // The legacy path changes the existing resources, so the same context is returned.
        return context;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void applyOverrideConfiguration(Configuration overrideConfiguration, Context activity) {
        if (isNull(overrideConfiguration) || isNull(activity))
            return;
        // Same choice as attachCustomLanguage: the device language when the setting is default,
        // otherwise the stored setting.
        String lang = LanguageUtils.isDefaultLanguage(activity) ? LanguageUtils.getAndroidSystemLanguage(activity) : LanguageUtils.getLanguageSetting(activity);
        Locale locale = getLocaleByCode(lang);
        // Modifies the passed configuration instead of returning a new one.
        overrideConfiguration.setLocale(locale);
        overrideConfiguration.setLayoutDirection(locale);
    }

    public static String getStringByLocale(int resourceId, Locale locale, Context context) {

        if (isNull(context))
            return EMPTY_STRING;
        Configuration configuration = getConfigurationByLocale(locale, context);
        if (isNull(configuration))
            return EMPTY_STRING;

        return getStringByConfiguration(resourceId, configuration, context);
    }

    public static String getStringByConfiguration(int resourceId, Configuration configuration, Context context) {

        if (isNull(context) || isNull(configuration))
            return EMPTY_STRING;

        // Creates a fresh configuration context on every call.
        return context.createConfigurationContext(configuration)
                .getResources().getString(resourceId);
    }

    public static Configuration getConfigurationByLocale(Locale locale, Context context) {
        if (isNull(context) || isNull(context.getResources()))
            return null;

        // Copies the current configuration so the context's own locale is left untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);

        return configuration;
    }

    public static String getCurrentLanguage(Context context) {
        return getCurrentLocale(context).getLanguage();
    }

    // note that it is independent from default locale
    public static Locale getCurrentLocale(Context context) {
        // Only a null context falls back to the default locale; otherwise this makes the same
        // device-or-setting choice as applyOverrideConfiguration.
        Locale result = Locale.getDefault();
        if (isNull(context))
            return result;
        return LanguageUtils.isDefaultLanguage(context) ?
                getLocaleByCode(LanguageUtils.getAndroidSystemLanguage(context)) :
                getLocaleByCode(LanguageUtils.getLanguageSetting(context));
    }

}
