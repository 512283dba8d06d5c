/*
 * Reads and writes the stored theme choice and applies it as the app's night mode. ThemeModes
 * carries the integer kept in Settings and maps it back. selectTheme lets the user pick a new
 * value in a dialog and saves it, then notifies the listener. updateApplicationTheme turns the
 * saved mode into an AppCompatDelegate mode; saving in selectTheme does not apply the mode, which
 * takes that separate call.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;

public class ThemeHelper {

    public interface OnSelectTheme {

        void onCompleted();
    }

    public enum ThemeModes {

        /**
         * The integer values double as picker indexes in selectTheme, so the order of
         * R.array.themes has to match them.
         */
        SYSTEM_DEFAULT(0),
        LIGHT(1),
        DARK(2);

        private final int value;

        ThemeModes(int value) {

            this.value = value;
        }

        /**
         * Any value other than 0, 1 or 2 returns null.
         */
        public static ThemeModes fromInteger(Integer value) {

            switch (value) {
                case 0:
                    return SYSTEM_DEFAULT;
                case 1:
                    return LIGHT;
                case 2:
                    return DARK;
            }

            return null;
        }

        public static Integer getDisplayThemeTitleResId(final ThemeModes themeMode) {

            switch (themeMode) {

                case SYSTEM_DEFAULT: return R.string.theme_system_default;
                case LIGHT:   return R.string.theme_light;
                case DARK:    return R.string.theme_dark;
            }

            return R.string.theme_system_default;
        }

        public Integer getValue() {

            return value;
        }
    }


    public static void updateApplicationTheme(final Context context) {

        if (Utils.isNull(context)) return;

        // Starts at follow-system, so a mode not matched below keeps the system behavior.
        int uiMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        switch (Settings.get(context).getThemeType()) {

            case SYSTEM_DEFAULT: uiMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; break;
            case LIGHT: uiMode = AppCompatDelegate.MODE_NIGHT_NO; break;
            case DARK: uiMode = AppCompatDelegate.MODE_NIGHT_YES; break;
        }

        // Sets the default night mode for the whole app; AppCompat recreates started activities
        // when the mode changes.
        AppCompatDelegate.setDefaultNightMode(uiMode);
    }

    public static String getCurrentDisplayTheme(final Context context) {

        if (Utils.isNull(context)) return StringUtils.EMPTY_STRING;

        return context.getString(ThemeModes.getDisplayThemeTitleResId(Settings.get(context).getThemeType()));
    }

    public static String[] getThemeStrings(final Context context) {

        return context.getResources().getStringArray(R.array.themes);
    }


    public static void selectTheme(final Activity activity, ThemeHelper.OnSelectTheme listener) {

        // The picker runs from 0 to the last index of the themes array and starts on the saved
        // mode's integer value.
        MessageUtils.showPickerTextDialog(
                R.string.setting_theme_type_settings,
                R.string.setting_theme_type_message,
                0,
                getThemeStrings(activity).length - 1,
                Settings.get(activity).getThemeType().getValue(),
                getThemeStrings(activity),
                R.mipmap.ic_dark_theme,
                false,
                activity,
                new MessageUtils.onDialogPickerFinished() {

                    @Override
                    public void onOKPressed(Integer newValue) {

                        // The picked index is converted straight into a ThemeModes through
                        // fromInteger and saved before the listener runs.
                        Settings.get(activity).setThemeType(ThemeModes.fromInteger(newValue));

                        if (! Utils.isNull(listener)) {
                            listener.onCompleted();
                        }
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                }
        );
    }


    public static boolean isDarkThemeOn(final Context context) {

        if(Utils.isNull(context)){
            return false;
        }

        // Reads the night bits of the current configuration, so this reports what is shown, which
        // under SYSTEM_DEFAULT follows the device rather than the saved choice.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
    }

}
