/*
 * Builds the settings screen from R.xml.preferences, then looks up each preference by key in
 * onCreate, fills its title, icon or summary from the current Settings values and attaches a click
 * or change listener. Some choices are made in picker dialogs or message boxes whose callbacks
 * write straight to Settings and refresh the matching preference. Other choices open dialog
 * fragments or activities that report back through onActivityResult, keyed by the RESULT_ request
 * codes, which saves the value and refreshes the UI. Changes the host needs to react to are
 * signalled through setActivityResultOK, setActivityResultOKNeedRestart or
 * setActivityResultOKAndCloseNeedRestart, and several edits are gated behind
 * ProtectUtils.isProLegalVersion.
 */
package valnovex.phototracker.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.EMailTrackHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.activity.RestoreHideTracksListActivity;
import valnovex.phototracker.export.utilities.OAuth2Activity;
import valnovex.phototracker.maps.openstreet.OfflineMapsHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.BasePreferenceFragmentCompat;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.LanguageUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ThemeHelper;
import valnovex.phototracker.utils.TwoLinePreference;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class SettingsFragment extends BasePreferenceFragmentCompat {

    /**
     * Log tag used when the Runkeeper auth result cannot be parsed as JSON.
     */
    private static final String TAG = "SettingsFragment";

    /**
     * Argument key under which newInstance stores the preference key that onCreate scrolls to.
     */
    public static final String EXTRA_SCROLL_TO_PREFERENCE = "EXTRA_SCROLL_TO_PREFERENCE";

    /**
     * Seconds per minute; formatIntervalMinutesAndSeconds divides and takes the remainder by it to
     * split a timer value into minutes and seconds.
     */
    private static final long TIMER_INTERVAL_MULTIPLIER = 60;

    /**
     * Request codes matched by the switch in onActivityResult to tell which dialog or activity
     * produced a result; the dialog fragments receive theirs through setTargetFragment.
     */
    private static final int RESULT_CREATE_BACKUP = 10;
    private static final int RESULT_EXPORT_RUNKEEPER = 71;
    private static final int RESULT_MAP_ENGINE = 72;
    private static final int RESULT_DISTANCE_METRICS = 73;
    private static final int RESULT_MAP_LAYER = 74;
    private static final int RESULT_CAMERA_APP_PACKAGE_NAME = 75;
    private static final int RESULT_OPEN_MAPS = 80;

    private Preference mPrefLanguage;
    /**
     * Offline map preference; its title holds two lines, a fixed heading and the chosen map file
     * name or a not-configured text, and it is enabled only for the OpenStreetMap engine with the
     * OFFLINE layer.
     */
    private TwoLinePreference open_street_offline_current_map;

    private Preference mPrefMapEngine;
    private Preference mPrefDistanceUnits;

    private Preference mPrefOpenStreetMapLayerEngine;
    private Preference mPrefPictureCache;
    private Preference mPrefPhotoDefaultApp;
    /**
     * While this switch is on, the single default camera app preference is disabled.
     */
    private SwitchPreference mMultiPhotoAppsSwitch;
    private SwitchPreference mFlickrOriginalPhotoSize;

    private Preference mPrefClearBackupData;
    private Preference mRestoreHideTracks;
    private Preference mPrefFirstDayOfWeek;
    private Preference mPrefFirstDayOfMonth;
    private Preference KEY_MAP_SEND_ERROR_LOG;

    private Preference KEY_MAP_THEME_TYPE;
    private SwitchPreference mButtonTitleSwitch;
    private SwitchPreference mDistanceMarkersSwitch;
    private SwitchPreference mDistanceMarkersOptimizeSwitch;
    private SwitchPreference mTutorSwitch;

    private SeekBarPreference mOnlineUploadIntervalSeekBar;
    private SeekBarPreference mOnlineDownloadIntervalSeekBar;
    /**
     * Seek bars whose stored value is an index; Settings maps the index to the actual interval
     * shown in the summary.
     */
    private SeekBarPreference KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL;
    private SeekBarPreference KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL;
    /**
     * Per-activity timer seek bars, all sharing timerPreferenceChangeListener, with summaries
     * formatted as minutes and seconds.
     */
    private SeekBarPreference KEY_MAP_WALK_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_BIKE_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_RUN_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_SKI_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_CAR_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_TRAIN_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_OTHER_TIMER_INTERVAL;
    private SwitchPreference mFlickrStartScreenSwitch;
    private SwitchPreference mFlickrMyTracksFeedSwitch;
    private SwitchPreference mFlickrRecordingTrackSwitch;
    private SeekBarPreference mFlickrPercent;

    private Preference mPrefLastErrorException;

    /**
     * Colour pickers for the three kinds of other tracks; onCreate gives all three the same preset
     * palette.
     */
    private ColorPreferenceCompat mPrefMyTracksColor;
    private ColorPreferenceCompat mPrefMyPrivateTracksColor;
    private ColorPreferenceCompat mPrefFriendTracksColor;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Creates the fragment with a preference key to scroll to once onCreate has set up the screen;
     * the String is stored with putSerializable and read back with getString under the same key.
     */
    public static SettingsFragment newInstance(String SCROLL_TO_PREFERENCE_KEY) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SCROLL_TO_PREFERENCE, SCROLL_TO_PREFERENCE_KEY);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the whole preference hierarchy; every findPreference lookup in onCreate depends
        // on the keys defined in this resource.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    private void setTutorialShow(String title, boolean value) {
        // Writes one tutorial flag so the tutorial with that key is shown again, or not, the next
        // time its screen opens.
        Settings.get(getContext()).setTutorialShow(title, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a context, no preference is looked up or wired, so every field stays null; the
        // update helpers below check their field for null for this reason.
        if (Utils.isNull(getContext()))
            return;

        mPrefLanguage = findPreference("map_language");
        updateLanguageUI();
        // Opens a numeric picker over the language list; for example with five languages the range
        // is 0 to 4, starting at the index of the saved language.
        mPrefLanguage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (Utils.isNull(getContext()))
                    return false;

                MessageUtils.showPickerTextDialog(R.string.setting_language,
                        R.string.setting_language_message,
                        0,
                        LanguageUtils.getLanguages(getContext()).length - 1,
                        LanguageUtils.getLanguageIndex(Settings.get(getContext()).getLanguage(), getContext()),
                        LanguageUtils.getDisplayLanguages(getContext()),
                        R.mipmap.ic_language,
                        false,
                        getContext(),
                        new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onOKPressed(Integer index) {
                                // The picked index selects the language code from the same
                                // getLanguages array used for the picker range, so index and array
                                // stay in step.
                                Settings.get(getContext()).setLanguage(LanguageUtils.getLanguages(getContext())[index]);
                                updateLanguageUI();

                                // apply the selected language, or the system one when the default is selected
                                if (LanguageUtils.isDefaultLanguage(getContext())) {
                                    LocaleHelper.setLocale(getContext(), LanguageUtils.getAndroidSystemLanguage(getContext()));
                                }
                                else {
                                    LocaleHelper.setLocale(getContext(), Settings.get(getContext()).getLanguage());
                                }
                                // The locale change only takes full effect after a restart, so the
                                // host is told to close and restart.
                                setActivityResultOKAndCloseNeedRestart();
                            }
                            @Override
                            public void onCancelPressed() {
                            }
                        });

                return false;
            }
        });

        mPrefFirstDayOfWeek = findPreference("map_first_day_of_week");
        updateFirstDayOfWeekUI();
        mPrefFirstDayOfWeek.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The range 1 to 2 offers two possible first days, labelled by
                // DateUtils.getWeekdayTitlesForFirstDay; the stored value is the picked number
                // itself.
                MessageUtils.showPickerTextDialog(R.string.setting_first_day_of_week,
                        R.string.setting_first_day_of_week_hint,
                        1,
                        2,
                        Settings.get(getContext()).getFirstDayOfWeek(),
                        DateUtils.getWeekdayTitlesForFirstDay(),
                        R.drawable.ic_calendar_7,
                        false,
                        getContext(),
                        new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onOKPressed(Integer index) {
                                Settings.get(getContext()).setFirstDayOfWeek(index);

                                updateFirstDayOfWeekUI();
                                // Week boundaries shown elsewhere depend on this value, so the
                                // host is told a restart is needed.
                                setActivityResultOKNeedRestart();
                            }
                            @Override
                            public void onCancelPressed() {
                            }
                });

                return false;
            }
        });

        mPrefFirstDayOfMonth = findPreference("map_first_day_of_month");
        updateFirstDayOfMonthUI();
        mPrefFirstDayOfMonth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Days 1 to 28 are offered; with no title array the picker shows the plain
                // numbers, and the chosen number is stored directly as the first day of the month.
                MessageUtils.showPickerTextDialog(R.string.setting_first_day_of_month,
                        R.string.setting_first_day_of_month_hint,
                        1,
                        28,
                        Settings.get(getContext()).getFirstDayOfMonth(),
                        null,
                        R.drawable.ic_date,
                        true,
                        getContext(),
                        new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onOKPressed(Integer index) {
                                Settings.get(getContext()).setFirstDayOfMonth(index);

                                updateFirstDayOfMonthUI();
                                setActivityResultOKNeedRestart();
                            }
                            @Override
                            public void onCancelPressed() {
                            }
                        });

                return false;
            }
        });

        KEY_MAP_THEME_TYPE = findPreference("map_theme_type");
        updateThemeTypeUI();
        KEY_MAP_THEME_TYPE.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Theme selection is a pro-only feature; other versions get the upgrade dialog and
                // nothing changes.
                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }

                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // selectTheme needs an activity, so it runs through getAvailableActivity;
                        // once a theme is picked the application theme is reapplied and the host
                        // closes for a restart.
                        ThemeHelper.selectTheme(activity, new ThemeHelper.OnSelectTheme() {
                            @Override
                            public void onCompleted() {
                                ThemeHelper.updateApplicationTheme(getContext());
                                setActivityResultOKAndCloseNeedRestart();
                            }
                        });
                    }
                });

                return false;
            }
        });

        mButtonTitleSwitch = findPreference("map_button_title_switch");
        UIUtils.setOnPreferenceChangeListener(mButtonTitleSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Button titles are only rebuilt on restart, so the change is accepted and a
                // restart is requested.
                setActivityResultOKNeedRestart();

                return true;
            }
        });

        mDistanceMarkersSwitch = findPreference("map_distance_markers_switch");
        UIUtils.setOnPreferenceChangeListener(mDistanceMarkersSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener receives the value before it is stored, so newValue rather
                // than Settings decides whether the optimize switch is usable; the field is
                // assigned below, before any user change can fire.
                mDistanceMarkersOptimizeSwitch.setEnabled((boolean) newValue);

                return true;
            }
        });
        mDistanceMarkersOptimizeSwitch = findPreference("map_distance_markers_optimize_switch");
        // Initial enabled state comes from the stored distance-markers flag, matching what the
        // listener above sets on later changes.
        UIUtils.setEnabled(mDistanceMarkersOptimizeSwitch, Settings.get(getContext()).isMapDistanceMarkers());

        mTutorSwitch = findPreference("map_show_tutorial_switch");
        UIUtils.setOnPreferenceChangeListener(mTutorSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch off leaves every tutorial flag as it is; only switching on
                // resets them.
                if (!(boolean) newValue)
                    return true;

                // turning the switch on shows all tutorials again
                setTutorialShow("tutorial_main_menu", true);
                setTutorialShow("tutorial_start_record", true);
                setTutorialShow("tutorial_sync", true);
                setTutorialShow("tutorial_my_records", true);
                setTutorialShow("tutorial_feed", true);
                setTutorialShow("tutorial_notifications", true);
                setTutorialShow("tutorial_messages", true);
                setTutorialShow("tutorial_recording_map", true);
                setTutorialShow("tutorial_recording_photo", true);
                setTutorialShow("tutorial_recording_online", true);
                setTutorialShow("tutorial_recording_comment", true);
                setTutorialShow("tutorial_recording_pause", true);

                return true;
            }
        });

        mPrefDistanceUnits = findPreference("map_distance_units");
        // Icon and title reflect the stored unit, and any unit other than MILES gets the metric
        // icon and title.
        UIUtils.setIcon(mPrefDistanceUnits, getDistanceMetricsIconResId(Settings.get(getContext()).getDistanceUnits()));
        UIUtils.setTitle(mPrefDistanceUnits, getDistanceMetricsTitleResId(Settings.get(getContext()).getDistanceUnits()));
        // Captures this fragment so the anonymous listeners can pass it as target to the dialog
        // fragments, whose result then comes back to onActivityResult.
        final SettingsFragment forCallback = this;
        UIUtils.setOnPreferenceClickListener(mPrefDistanceUnits, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The chosen unit returns through onActivityResult with RESULT_DISTANCE_METRICS
                // under the extra DistanceUnits.
                DistanceUnitsDialogFragment fragment = new DistanceUnitsDialogFragment();
                fragment.setTargetFragment(forCallback, RESULT_DISTANCE_METRICS);
                fragment.show(getParentFragmentManager(), "DistanceUnits");

                return false;
            }
        });

        mPrefMapEngine = findPreference("map_engine");
        UIUtils.setIcon(mPrefMapEngine, getMapEngineIconResId(Settings.get(getContext()).getMapEngine()));
        UIUtils.setTitle(mPrefMapEngine, getMapEngineTitleResId(Settings.get(getContext()).getMapEngine()));
        UIUtils.setOnPreferenceClickListener(mPrefMapEngine, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The chosen engine returns through onActivityResult with RESULT_MAP_ENGINE under
                // the extra MapEngine.
                MapEnginesDialogFragment fragment = new MapEnginesDialogFragment();
                fragment.setTargetFragment(forCallback, RESULT_MAP_ENGINE);
                fragment.show(getParentFragmentManager(), "MapEngine");

                return false;
            }
        });

        mPrefOpenStreetMapLayerEngine = findPreference("open_street_map_layer");
        UIUtils.setIcon(mPrefOpenStreetMapLayerEngine, getOpenStreetMapLayerIconResId(Settings.get(getContext()).getOpenStreetMapLayer()));
        UIUtils.setTitle(mPrefOpenStreetMapLayerEngine, getOpenStreetMapLayerTitleResId(Settings.get(getContext()).getOpenStreetMapLayer()));
        // Layers only apply to the OpenStreetMap engine, so the layer preference starts enabled
        // only when that engine is stored; onActivityResult keeps this in step after an engine
        // change.
        UIUtils.setEnabled(mPrefOpenStreetMapLayerEngine, Settings.MapEngines.OPEN_STREET_MAP.equals(Settings.get(getContext()).getMapEngine()));
        UIUtils.setOnPreferenceClickListener(mPrefOpenStreetMapLayerEngine, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The chosen layer returns through onActivityResult with RESULT_MAP_LAYER under
                // the extra MapLayer.
                MapLayersOpenStreetDialogFragment fragment = new MapLayersOpenStreetDialogFragment();
                fragment.setTargetFragment(forCallback, RESULT_MAP_LAYER);
                fragment.show(getParentFragmentManager(), "MapLayer");

                return false;
            }
        });

        open_street_offline_current_map = findPreference("open_street_offline_current_map");
        // If no offline map is stored, or it is blank, the second title line shows the
        // not-configured text instead of a file name.
        UIUtils.setTitle(open_street_offline_current_map,
                getContext().getString(R.string.current_offline_map_title) + "\n" +
                        (!StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap()) ? Settings.get(getContext()).getOpenStreetOfflineCurrentMap() : getContext().getString(R.string.layer_offline_not_configured)));
        UIUtils.setEnabled(open_street_offline_current_map, Settings.MapEngines.OPEN_STREET_MAP.equals(Settings.get(getContext()).getMapEngine()) && Settings.OpenStreetMapLayers.OFFLINE.equals(Settings.get(getContext()).getOpenStreetMapLayer()));
        UIUtils.setOnPreferenceClickListener(open_street_offline_current_map, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        OfflineMapsHelper.showOfflineMapSelectDialog(getContext(), activity, new OfflineMapsHelper.OnCallback() {
                            @Override
                            public void OnCompleted(String currentFilename) {
                                // The selection callback can arrive after the fragment has lost
                                // its context, in which case the choice is dropped rather than
                                // saved.
                                if (Utils.isNull(getContext()))
                                    return;

                                Settings.get(getContext()).setOpenStreetOfflineCurrentMap(currentFilename);
                                // Rebuilds the same two-line title as in onCreate so the newly
                                // chosen file name shows at once.
                                UIUtils.setTitle(open_street_offline_current_map,
                                        getContext().getString(R.string.current_offline_map_title) + "\n" +
                                                (!StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap()) ? Settings.get(getContext()).getOpenStreetOfflineCurrentMap() : getContext().getString(R.string.layer_offline_not_configured)));
                            }
                        });
                    }
                });

                return false;
            }
        });

        mMultiPhotoAppsSwitch = findPreference("multi_photo_apps_switch");
        UIUtils.setOnPreferenceChangeListener(mMultiPhotoAppsSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Reads mPrefPhotoDefaultApp when the switch changes; the field is assigned just
                // below, before the user can toggle it. Multi-app mode on means no single default
                // app, so the default app preference is disabled.
                mPrefPhotoDefaultApp.setEnabled(!(boolean) newValue);

                return true;
            }
        });

        mPrefPhotoDefaultApp = findPreference("photo_default_app");
        UIUtils.setEnabled(mPrefPhotoDefaultApp, !Settings.get(getContext()).isMultiPhotoApps());
        UIUtils.setOnPreferenceClickListener(mPrefPhotoDefaultApp, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picked camera package returns through onActivityResult with
                // RESULT_CAMERA_APP_PACKAGE_NAME.
                SelectCameraAppDialogFragment fragment = new SelectCameraAppDialogFragment(false);
                fragment.setTargetFragment(forCallback, RESULT_CAMERA_APP_PACKAGE_NAME);
                fragment.show(getParentFragmentManager(), "CAMERA_APP_PACKAGE_NAME");

                return false;
            }
        });
        // Runs after the field is assigned, since updatePhotoDefaultAppUI returns early when
        // mPrefPhotoDefaultApp is null.
        updatePhotoDefaultAppUI();

        mPrefPictureCache = findPreference("picture_cache_directory");
        // The summary shows the current size of the cached photo directory, formatted into the
        // hint string.
        UIUtils.setSummary(mPrefPictureCache, getResources().getString(R.string.setting_picture_cache_directory_hint, FileUtils.getDirectorySize(FileUtils.getCachePhotoDirectory(getContext()))));
        UIUtils.setOnPreferenceClickListener(mPrefPictureCache, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.clear_picture_cache_title);
                builder.setMessage(getResources().getString(R.string.clear_picture_cache_message));
                builder.setPositiveButton(R.string.clear_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After clearing, the size is measured again so the summary reflects the
                        // emptied directory.
                        FileUtils.clearDirectory(FileUtils.getCachePhotoDirectory(getContext()));
                        mPrefPictureCache.setSummary(getResources().getString(R.string.setting_picture_cache_directory_hint, FileUtils.getDirectorySize(FileUtils.getCachePhotoDirectory(getContext()))));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                return false;
            }
        });

        mOnlineUploadIntervalSeekBar = findPreference("online_upload_interval");
        // The summary starts from the stored interval; the listener below recomputes it from the
        // new seek bar index.
        UIUtils.setSummary(mOnlineUploadIntervalSeekBar, formatInterval(Settings.get(getContext()).getUploadOnlineInterval()));
        UIUtils.setOnPreferenceChangeListener(mOnlineUploadIntervalSeekBar, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the new value, so a non-pro user cannot change the
                // upload interval and the summary keeps the old interval.
                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }

                // Formats the interval for the new index, since Settings still holds the old value
                // while the listener runs.
                UIUtils.setSummary(mOnlineUploadIntervalSeekBar, formatInterval(Settings.get(getContext()).getUploadOnlineIntervalByIndex((int) newValue)));

                return true;
            }
        });

        mOnlineDownloadIntervalSeekBar = findPreference("online_download_interval");
        UIUtils.setSummary(mOnlineDownloadIntervalSeekBar, formatInterval(Settings.get(getContext()).getDownloadOnlineInterval()));
        UIUtils.setOnPreferenceChangeListener(mOnlineDownloadIntervalSeekBar, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // No pro check here: the download interval can be changed by any user.
                UIUtils.setSummary(mOnlineDownloadIntervalSeekBar, formatInterval(Settings.get(getContext()).getDownloadOnlineIntervalByIndex((int) newValue)));

                return true;
            }
        });

        KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL = findPreference("online_user_location_upload_interval");
        UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL, formatInterval(Settings.get(getContext()).getOnlineUserLocationUploadInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same pro gate as the upload interval: without it the value is rejected and the
                // summary stays as it was.
                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }

                UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL, formatInterval(Settings.get(getContext()).getOnlineUserLocationUploadIntervalByIndex((int) newValue)));

                return true;
            }
        });

        KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL = findPreference("online_user_location_download_interval");
        UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL, formatInterval(Settings.get(getContext()).getOnlineUserLocationDownloadInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL, formatInterval(Settings.get(getContext()).getOnlineUserLocationDownloadIntervalByIndex((int) newValue)));

                return true;
            }
        });

        // One listener shared by all seven timer seek bars; it refreshes the summary of whichever
        // preference changed, passed in as preference.
        Preference.OnPreferenceChangeListener timerPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }

                // The new index maps to a timer value that is formatted as seconds, e.g. an index
                // mapping to 90 gives 1 minute and 30 seconds.
                UIUtils.setSummary(preference, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getTimerIntervalByIndex((int) newValue)));
                return true;
            }
        };

        KEY_MAP_WALK_TIMER_INTERVAL = findPreference("walk_timer_interval");
        UIUtils.setSummary(KEY_MAP_WALK_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getWalkTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_WALK_TIMER_INTERVAL, timerPreferenceChangeListener);

        KEY_MAP_BIKE_TIMER_INTERVAL = findPreference("bike_timer_interval");
        UIUtils.setSummary(KEY_MAP_BIKE_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getBikeTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_BIKE_TIMER_INTERVAL, timerPreferenceChangeListener);

        KEY_MAP_RUN_TIMER_INTERVAL = findPreference("run_timer_interval");
        UIUtils.setSummary(KEY_MAP_RUN_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getRunTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_RUN_TIMER_INTERVAL, timerPreferenceChangeListener);

        KEY_MAP_SKI_TIMER_INTERVAL = findPreference("ski_timer_interval");
        UIUtils.setSummary(KEY_MAP_SKI_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getSkiTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_SKI_TIMER_INTERVAL, timerPreferenceChangeListener);

        KEY_MAP_CAR_TIMER_INTERVAL = findPreference("car_timer_interval");
        UIUtils.setSummary(KEY_MAP_CAR_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getCarTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_CAR_TIMER_INTERVAL, timerPreferenceChangeListener);

        KEY_MAP_TRAIN_TIMER_INTERVAL = findPreference("train_timer_interval");
        UIUtils.setSummary(KEY_MAP_TRAIN_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getTrainTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_TRAIN_TIMER_INTERVAL, timerPreferenceChangeListener);

        KEY_MAP_OTHER_TIMER_INTERVAL = findPreference("other_timer_interval");
        UIUtils.setSummary(KEY_MAP_OTHER_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(Settings.get(getContext()).getOtherTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_OTHER_TIMER_INTERVAL, timerPreferenceChangeListener);

        mFlickrOriginalPhotoSize = findPreference("flickr_original_photo_size");
        // Original size and percentage only matter while at least one of the three photo switches
        // is on, so both start enabled only then.
        UIUtils.setEnabled(mFlickrOriginalPhotoSize, isFlickrSwitchSet());

        mFlickrPercent = findPreference("flickr_photos_percent");
        UIUtils.setEnabled(mFlickrPercent, isFlickrSwitchSet());

        mFlickrStartScreenSwitch = findPreference("flickr_start_screen_switch");
        UIUtils.setOnPreferenceChangeListener(mFlickrStartScreenSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The changed switch contributes newValue while the other two come from Settings;
                // for example turning this one off while the feed switch is on still leaves both
                // dependent preferences enabled.
                boolean isAll = (boolean) newValue || Settings.get(getContext()).isFlickrMyTracksFeedPhotos() || Settings.get(getContext()).isFlickrRecordingTrackPhotos();
                UIUtils.setEnabled(mFlickrOriginalPhotoSize, isAll);
                UIUtils.setEnabled(mFlickrPercent, isAll);

                return true;
            }
        });
        mFlickrMyTracksFeedSwitch = findPreference("flickr_mytracks_feed_switch");
        UIUtils.setOnPreferenceChangeListener(mFlickrMyTracksFeedSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same rule as above, with newValue standing in for the my-tracks feed flag not
                // yet stored.
                boolean isAll = Settings.get(getContext()).isFlickrStartScreenPhotos() || (boolean) newValue || Settings.get(getContext()).isFlickrRecordingTrackPhotos();
                UIUtils.setEnabled(mFlickrOriginalPhotoSize, isAll);
                UIUtils.setEnabled(mFlickrPercent, isAll);

                return true;
            }
        });
        mFlickrRecordingTrackSwitch = findPreference("flickr_recording_track_switch");
        UIUtils.setOnPreferenceChangeListener(mFlickrRecordingTrackSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same rule again, with newValue standing in for the recording track flag.
                boolean isAll = Settings.get(getContext()).isFlickrStartScreenPhotos() || Settings.get(getContext()).isFlickrMyTracksFeedPhotos() || (boolean) newValue;
                UIUtils.setEnabled(mFlickrOriginalPhotoSize, isAll);
                UIUtils.setEnabled(mFlickrPercent, isAll);

                return true;
            }
        });

        mPrefLastErrorException = findPreference("last_error_exception");
        UIUtils.setOnPreferenceClickListener(mPrefLastErrorException, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BackendException exception = Settings.get(getContext()).getLastErrorException();
                // Opens the error screen only when an exception has been stored; otherwise the
                // click does nothing.
                if (!Utils.isNull(exception)) {
                    Intent intent = ErrorActivity.newIntent(getContext(), exception, false);
                    startActivity(intent);
                }
                return false;
            }
        });

        mPrefClearBackupData = findPreference("map_clear_backup_data");
        UIUtils.setOnPreferenceClickListener(mPrefClearBackupData, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearBackupFiles();
                return false;
            }
        });

        mRestoreHideTracks = findPreference("restore_hide_tracks");
        UIUtils.setOnPreferenceClickListener(mRestoreHideTracks, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restoreHideTracks();
                return false;
            }
        });

        // Starts the OAuth2 flow; the token arrives in onActivityResult under
        // RESULT_EXPORT_RUNKEEPER.
        UIUtils.setOnPreferenceClickListener(findPreference("runkeeper_auth"), preference -> {
            runAuthRunkeeper();
            return false;
        });

        KEY_MAP_SEND_ERROR_LOG = findPreference("map_send_error_log");
        UIUtils.setOnPreferenceClickListener(KEY_MAP_SEND_ERROR_LOG, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EMailTrackHelper.sendLog(getContext());
                return false;
            }
        });


        mPrefMyTracksColor = findPreference("other_tracks_my_tracks_color");
        mPrefMyPrivateTracksColor = findPreference("other_tracks_my_private_tracks_color");
        mPrefFriendTracksColor = findPreference("other_tracks_my_friend_tracks_color");
        if (!Utils.isNull(getContext())) {
            // the app's own track colors go in front of the default presets
            int[] extraColors = new int[] { ContextCompat.getColor(getContext(), R.color.my_other_track_color),
                    ContextCompat.getColor(getContext(), R.color.my_other_private_track_color),
                    ContextCompat.getColor(getContext(), R.color.my_other_friend_track_color) };
            // The three app colours go first, followed by the presets of the my-tracks picker;
            // e.g. with 10 defaults the array holds 13 colours, and all three pickers receive this
            // same array.
            int[] allColors = ArrayUtils.addAll(extraColors, mPrefMyTracksColor.getPresets());
            UIUtils.setPresets(mPrefMyTracksColor, allColors);
            UIUtils.setPresets(mPrefMyPrivateTracksColor, allColors);
            UIUtils.setPresets(mPrefFriendTracksColor, allColors);
        }

        if (!Utils.isNull(getArguments())) {
            // Runs last so every preference above is already configured before the list scrolls to
            // the requested key.
            String scrollToPreferenceKey = getArguments().getString(EXTRA_SCROLL_TO_PREFERENCE);
            scrollToPreference(scrollToPreferenceKey);
        }

    }

    /**
     * Refreshes the default camera app preference's icon and title from the stored package name;
     * it does nothing until the preference is found and while there is a context.
     */
    private void updatePhotoDefaultAppUI() {
        if (Utils.isNull(mPrefPhotoDefaultApp))
            return;
        if (Utils.isNull(getContext()))
            return;

        mPrefPhotoDefaultApp.setIcon(getPhotoDefaultAppDrawable(Settings.get(getContext()).getPhotoDefaultApp()));
        mPrefPhotoDefaultApp.setTitle(getPhotoDefaultAppTitle(Settings.get(getContext()).getPhotoDefaultApp()));
    }

    private void updateLanguageUI() {
        if (Utils.isNull(mPrefLanguage))
            return;
        if (Utils.isNull(getContext()))
            return;

        // The title shows the display name of the language now in effect, as reported by
        // LanguageUtils.
        mPrefLanguage.setTitle(LanguageUtils.getCurrentDisplayLanguage(getContext()));
    }

    private void updateThemeTypeUI() {
        if (Utils.isNull(KEY_MAP_THEME_TYPE))
            return;
        if (Utils.isNull(getContext()))
            return;

        // Two-line title: fixed heading, then the display name of the current theme.
        KEY_MAP_THEME_TYPE.setTitle(getString(R.string.setting_theme_type_settings) + "\n" + ThemeHelper.getCurrentDisplayTheme(getContext()));
    }

    private void updateFirstDayOfWeekUI() {
        if (Utils.isNull(mPrefFirstDayOfWeek))
            return;

        // Appends the title for the stored first day of week as a second line.
        mPrefFirstDayOfWeek.setTitle(getString(R.string.setting_first_day_of_week) + String.format("\n%s", DateUtils.getWeekdayTitleByIndex(Settings.get(getContext()).getFirstDayOfWeek())));
    }

    private void updateFirstDayOfMonthUI() {
        if (Utils.isNull(mPrefFirstDayOfMonth))
            return;

        // Appends the stored day number as a second line, e.g. a stored 15 gives the heading
        // followed by a line reading 15.
        mPrefFirstDayOfMonth.setTitle(getString(R.string.setting_first_day_of_month) + String.format(Locale.getDefault(), "\n%d", Settings.get(getContext()).getFirstDayOfMonth()));
    }

    private void restoreHideTracks() {
        // The list activity is started from the host activity, obtained through
        // getAvailableActivity.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = RestoreHideTracksListActivity.newIntent(getContext());
                activity.startActivity(intent);
            }
        });
    }

    private void clearBackupFiles() {
        MessageUtils.showMessageBox(R.string.clear_backup_files_dialog_title,
                R.string.clear_backup_files_dialog_message,
                R.string.clear_backup_files_dialog_ok,
                android.R.string.cancel,
                R.mipmap.ic_clear_backups, getContext(), new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        // Empties the backup directory that BackupUtils resolves for the given
                        // name, then confirms with a long toast.
                        FileUtils.clearDirectory(BackupUtils.getBackupDirectory("Travel tracker", getContext()));
                        Toast.makeText(getContext(), getContext().getString(R.string.clear_backup_files_completed), Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    /**
     * Whole values drop the fraction, fractional ones keep it: 5.0 has remainder 0 and is shown as
     * 5 through interval_template, while 2.5 goes through interval_template_with_fractional as
     * 2.5.
     */
    private String formatInterval(double value) {
        if ((value % 1.0) == 0)
            return getString(R.string.interval_template, (long) value);
        else
            return getString(R.string.interval_template_with_fractional, value);

    }

    /**
     * Splits seconds into minutes and seconds: 90 gives 1 and 30 and the combined template; 120
     * gives 2 and 0 and interval_template with 2; 45 gives 0 and 45 and the seconds template, as
     * does 0 with 0 seconds.
     */
    private String formatIntervalMinutesAndSeconds(int value) {
        int minutes = value / (int)TIMER_INTERVAL_MULTIPLIER;
        int seconds = value % (int)TIMER_INTERVAL_MULTIPLIER;
        if (minutes > 0 && seconds > 0)
            return getString(R.string.interval_template_minutes_and_seconds, minutes, seconds);
        else if (minutes > 0 && seconds == 0)
            return getString(R.string.interval_template, minutes);
        else
            return getString(R.string.interval_template_seconds, seconds);
    }

    /**
     * The ternary applies to the whole or-expression, so the result is true when any of the three
     * Flickr photo switches is stored as on.
     */
    private boolean isFlickrSwitchSet() {
        return Settings.get(getContext()).isFlickrStartScreenPhotos() ||
               Settings.get(getContext()).isFlickrMyTracksFeedPhotos() ||
               Settings.get(getContext()).isFlickrRecordingTrackPhotos() ? true : false;
    }

    private void runAuthRunkeeper() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = OAuth2Activity.newIntent(activity);
                // Started from the fragment, not the activity, so the result is delivered to this
                // fragment's onActivityResult with RESULT_EXPORT_RUNKEEPER.
                startActivityForResult(intent, RESULT_EXPORT_RUNKEEPER);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar comes from the fragment's own layout and is installed as the host's action
        // bar with an up arrow and the settings title.
        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The cast requires the host activity to be an AppCompatActivity;
                // setSupportActionBar must come before getSupportActionBar is used.
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.setSupportActionBar(toolbar);
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                appCompatActivity.getSupportActionBar().setTitle(R.string.menu_settings);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The up arrow finishes the host activity instead of popping a back stack.
                        activity.finish();
                    }
                });
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every cancelled or failed result is dropped here, including those for request codes this
        // fragment does not handle, so super only ever receives OK results.
        if (resultCode != AppCompatActivity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case RESULT_EXPORT_RUNKEEPER:
                // The auth_config extra is a JSON string; only a non-blank access_token is stored,
                // and a parse failure is logged and leaves the stored token unchanged.
                String config = data.getStringExtra("auth_config");
                try {
                    JSONObject jsonObject = new JSONObject(config);
                    String token = jsonObject.getString("access_token");
                    if (!StringUtils.isNullOrBlank(token)) {
                        Settings.get(getContext()).setRunkeeperAccessToken(token);
                    }
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage());
                }
                break;
            case RESULT_MAP_ENGINE:
                if (!Utils.isNull(data) && !Utils.isNull(data.getExtras()))
                    if (data.getExtras().containsKey("MapEngine")) {
                        // The extra is cast to Settings.MapEngines after the key check; icon,
                        // title and both dependent preferences are then refreshed from the stored
                        // engine.
                        Settings.get(getContext()).setMapEngine((Settings.MapEngines) data.getExtras().getSerializable("MapEngine"));
                        mPrefMapEngine.setIcon(getMapEngineIconResId(Settings.get(getContext()).getMapEngine()));
                        mPrefMapEngine.setTitle(getMapEngineTitleResId(Settings.get(getContext()).getMapEngine()));
                        // The layer preference is usable only with OpenStreetMap, and the offline
                        // map preference additionally needs the OFFLINE layer.
                        mPrefOpenStreetMapLayerEngine.setEnabled(Settings.MapEngines.OPEN_STREET_MAP.equals(Settings.get(getContext()).getMapEngine()));
                        UIUtils.setEnabled(open_street_offline_current_map, Settings.MapEngines.OPEN_STREET_MAP.equals(Settings.get(getContext()).getMapEngine()) && Settings.OpenStreetMapLayers.OFFLINE.equals(Settings.get(getContext()).getOpenStreetMapLayer()));

                        // Changing the engine needs a restart of the map screen, which the host is
                        // told about.
                        setActivityResultOKNeedRestart();
                    }
                break;
            case RESULT_DISTANCE_METRICS:
                if (!Utils.isNull(data) && !Utils.isNull(data.getExtras()))
                    if (data.getExtras().containsKey("DistanceUnits")) {
                        // Distance units are saved and their icon and title refreshed; unlike the
                        // engine and layer, no restart is requested.
                        Settings.get(getContext()).setDistanceUnits((Settings.DistanceUnits) data.getExtras().getSerializable("DistanceUnits"));
                        mPrefDistanceUnits.setIcon(getDistanceMetricsIconResId(Settings.get(getContext()).getDistanceUnits()));
                        mPrefDistanceUnits.setTitle(getDistanceMetricsTitleResId(Settings.get(getContext()).getDistanceUnits()));
                    }
                break;
            case RESULT_MAP_LAYER:
                if (!Utils.isNull(data) && !Utils.isNull(data.getExtras()))
                    if (data.getExtras().containsKey("MapLayer")) {
                        // Saves the layer, refreshes icon and title, and re-evaluates whether the
                        // offline map preference can be chosen, which needs OpenStreetMap together
                        // with the OFFLINE layer.
                        Settings.get(getContext()).setOpenStreetMapLayer((Settings.OpenStreetMapLayers) data.getExtras().getSerializable("MapLayer"));
                        mPrefOpenStreetMapLayerEngine.setIcon(getOpenStreetMapLayerIconResId(Settings.get(getContext()).getOpenStreetMapLayer()));
                        mPrefOpenStreetMapLayerEngine.setTitle(getOpenStreetMapLayerTitleResId(Settings.get(getContext()).getOpenStreetMapLayer()));
                        UIUtils.setEnabled(open_street_offline_current_map, Settings.MapEngines.OPEN_STREET_MAP.equals(Settings.get(getContext()).getMapEngine()) && Settings.OpenStreetMapLayers.OFFLINE.equals(Settings.get(getContext()).getOpenStreetMapLayer()));
                        setActivityResultOKNeedRestart();
                    }
                break;
            case RESULT_CAMERA_APP_PACKAGE_NAME:
                if (!Utils.isNull(data) && !Utils.isNull(data.getExtras()))
                    if (data.getExtras().containsKey("CAMERA_APP_PACKAGE_NAME")) {
                        // Saves the package name, then rebuilds the icon and title from the
                        // installed camera apps before reporting an OK result to the host.
                        String appPackageName = data.getExtras().getString("CAMERA_APP_PACKAGE_NAME");
                        Settings.get(getContext()).setPhotoDefaultApp(appPackageName);
                        updatePhotoDefaultAppUI();
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                setActivityResultOK();
                            }
                        });

                    }
                break;
            case RESULT_OPEN_MAPS:
                // The map data is loaded once an activity is available, but the restart request
                // below is issued right away, independent of that load.
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        OfflineMapsHelper.loadOfflineMaps(getContext(), data, activity);
                    }
                });
                setActivityResultOKNeedRestart();
                break;
            case RESULT_CREATE_BACKUP:
                setActivityResultOK();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Maps the stored engine to its title resource; any value without its own case falls back to
     * the OpenStreetMap title.
     */
    private int getMapEngineTitleResId(Settings.MapEngines mapEngines) {
        switch (mapEngines) {
            case GOOGLE_MAP:
                return R.string.google_map_title;
            case OPEN_STREET_MAP:
                return R.string.openstreet_map_title;
            case YANDEX_MAP:
                return R.string.switch_to_yandex_map;
            default:
                return R.string.openstreet_map_title;
        }
    }

    /**
     * Maps the stored engine to its icon; any value without its own case falls back to the
     * OpenStreetMap icon.
     */
    private int getMapEngineIconResId(Settings.MapEngines mapEngines) {
        switch (mapEngines) {
            case GOOGLE_MAP:
                return R.mipmap.ic_google_map;
            case OPEN_STREET_MAP:
                return R.mipmap.ic_openstreet_map;
            case YANDEX_MAP:
                return R.mipmap.ic_yandex_map;
            default:
                return R.mipmap.ic_openstreet_map;
        }
    }

    /**
     * Maps the OpenStreetMap layer to its description text; unlisted layers get the default
     * description.
     */
    private int getOpenStreetMapLayerTitleResId(Settings.OpenStreetMapLayers openStreetMapLayers) {
        switch (openStreetMapLayers) {
            case WIKIMEDIA:
                return R.string.layer_wikimedia_comment;
            case SATELLITE:
                return R.string.layer_satellite_comment;
            case OUTDOORS:
                return R.string.layer_outdoors_comment;
            case HIKEBIKEMAP:
                return R.string.layer_hike_bike_comment;
            case TOPO:
                return R.string.layer_topo_comment;
            case OFFLINE:
                return R.string.layer_offline_comment;
            default:
                return R.string.layer_default_comment;
        }
    }

    /**
     * Maps the OpenStreetMap layer to its icon; unlisted layers get the default Mapnik icon.
     */
    private int getOpenStreetMapLayerIconResId(Settings.OpenStreetMapLayers openStreetMapLayers) {
        switch (openStreetMapLayers) {
            case WIKIMEDIA:
                return R.mipmap.ic_map_hikebike;
            case SATELLITE:
                return R.mipmap.ic_map_satellite;
            case OUTDOORS:
                return R.mipmap.ic_map_outdoors;
            case HIKEBIKEMAP:
                return R.mipmap.ic_map_hikebike;
            case TOPO:
                return R.drawable.ic_map_topo;
            case OFFLINE:
                return R.mipmap.ic_openstreet_mapnik_offline;
            default:
                return R.mipmap.ic_openstreet_mapnik;
        }
    }
    /**
     * Looks among the activities that handle ACTION_IMAGE_CAPTURE for the first whose package
     * matches; it returns null when none matches or there is no context.
     */
    private ResolveInfo getResolveInfoByPackageName(String packageName) {
        if (Utils.isNull(getContext()))
            return null;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        List<ResolveInfo> resolveList = getContext().getPackageManager().queryIntentActivities(cameraIntent, 0);

        for (ResolveInfo info : resolveList) {
            if (info.activityInfo.packageName.equals(packageName))
                return info;
        }

        return null;
    }

    private Drawable getPhotoDefaultAppDrawable(String packageName) {
        if (Utils.isNull(getContext()))
            return null;

        ResolveInfo info = getResolveInfoByPackageName(packageName);
        if (!Utils.isNull(info))
            return info.loadIcon(getContext().getPackageManager());

        // A package that no longer offers a camera activity, or an unset one, falls back to the
        // generic camera icon.
        return AppCompatResources.getDrawable(getContext(), R.mipmap.ic_camera);
    }

    private String getPhotoDefaultAppTitle(String packageName) {
        if (Utils.isNull(getContext()))
            return null;

        ResolveInfo info = getResolveInfoByPackageName(packageName);
        if (!Utils.isNull(info))
            return info.loadLabel(getContext().getPackageManager()).toString() + "\n" + packageName;

        // Without a matching camera app the generic default app title is used.
        return getContext().getString(R.string.setting_photo_default_app_title);
    }


    /**
     * Only MILES has its own title; every other unit uses the metric title.
     */
    private int getDistanceMetricsTitleResId(Settings.DistanceUnits distanceUnits) {
        switch (distanceUnits) {
            case MILES:
                return R.string.miles_title;
            default:
                return R.string.metrics_title;
        }
    }

    /**
     * Only MILES has its own icon; every other unit uses the notification icon.
     */
    private int getDistanceMetricsIconResId(Settings.DistanceUnits distanceUnits) {
        switch (distanceUnits) {
            case MILES:
                return R.mipmap.ic_miles;
            default:
                return R.mipmap.ic_launcher_notification;
        }
    }

}
