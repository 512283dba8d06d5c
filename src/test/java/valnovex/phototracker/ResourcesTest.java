/*
 * Checks that the manifest and the XML resources match what the code expects. The launcher and
 * intent-filter tests query the PackageManager, restricted to this package. The settings tests
 * build SettingsActivity, take SettingsFragment from R.id.fragment_container and click its
 * preferences by key. One test reads SettingsFragment.java from disk, so it needs the source tree
 * under the basedir property or the working directory.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.fragment.SelectCameraAppDialogFragment;
import valnovex.phototracker.fragment.SettingsFragment;
import valnovex.phototracker.utils.ExceptionHelper;

/**
 * The manifest and resources the app rests on: the launcher, the settings screen's
 * preferences and the links and files the start screen accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Returns Robolectric's application for the current test.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void launcherResolvesToStartScreenActivity() {
        PackageManager pm = context().getPackageManager();
        // The package's launch intent must name StartScreenActivity.
        Intent launch = pm.getLaunchIntentForPackage(context().getPackageName());
        assertNotNull(launch);
        assertEquals(StartScreenActivity.class.getName(), launch.getComponent().getClassName());

        // The MAIN/LAUNCHER query is limited to this package, so a second launcher entry in the
        // manifest fails the size check while other apps' launchers do not count.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        List<ResolveInfo> launchers = pm.queryIntentActivities(main, 0);
        assertEquals("exactly one launcher", 1, launchers.size());
        assertEquals(StartScreenActivity.class.getName(), launchers.get(0).activityInfo.name);
    }

    /**
     * The keys are those of every findPreference("...") in SettingsFragment's source; each must be
     * found in the preference screen the fragment inflated in SettingsActivity.
     */
    @Test
    public void settingsScreenInflatesWithEveryKeyTheFragmentLooksUp() throws Exception {
        // setup drives the activity to resumed, and idling the looper lets the transaction that
        // adds SettingsFragment run before the fragment is looked up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.newIntent(context())).setup().get();
        ShadowLooper.idleMainLooper();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNotNull(fragment);
        assertNotNull("res/xml/preferences inflated", fragment.getPreferenceScreen());
        List<String> screenKeys = new ArrayList<>();
        // Collects keys from the whole tree, nested groups included, for comparison with the keys
        // the source looks up.
        collectKeys(fragment.getPreferenceScreen(), screenKeys);

        List<String> lookedUp = findPreferenceKeys();
        // Requiring more than 30 keys keeps the test from passing vacuously when the regex finds
        // few or none, for example after a change in how the fragment calls findPreference.
        assertTrue("SettingsFragment looks up its preferences", lookedUp.size() > 30);
        List<String> missing = new ArrayList<>();
        for (String key : lookedUp) {
            // A key counts as missing if it is absent from the collected tree or if findPreference
            // on the fragment returns null for it. A key looked up twice is checked twice and may
            // be reported twice.
            if (!screenKeys.contains(key) || fragment.findPreference(key) == null) missing.add(key);
        }
        assertTrue("keys missing from res/xml/preferences: " + missing, missing.isEmpty());
    }

    /**
     * "Last error" opens the error screen with the error the app stored, and "Send the error
     * log" offers an e-mail whose logcat.txt holds the app's own log lines.
     */
    @Test
    public void lastErrorOpensTheErrorScreenAndTheErrorLogCarriesTheAppsLog() throws Exception {
        // The error is stored before the screen is built, so the last_error_exception preference
        // has something to open.
        Settings.get(context()).setLastErrorException(ExceptionHelper.getBackendException("Sync failed", "no route to host"));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.newIntent(context())).setup().get();
        ShadowLooper.idleMainLooper();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        fragment.findPreference("last_error_exception").performClick();
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The description joins the two strings stored above with a newline.
        assertEquals("Sync failed\nno route to host", error.getStringExtra(ErrorActivity.EXTRA_ERROR_DESCRIPTION));

        fragment.findPreference("map_send_error_log").performClick();
        // The started activity is a chooser, and the send intent itself travels in its
        // EXTRA_INTENT extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String log;
        // Reads the attachment back through the content resolver and decodes it as UTF-8.
        try (java.io.InputStream in = context().getContentResolver().openInputStream(attachment)) {
            log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // a line of the app's own: ProtectUtils logs that no store installed the app
        assertTrue(log, log.contains("E/ProtectUtils: getInstallerPackageName"));
    }

    /** The default camera app chooser opened from the settings is shown again after a rotation. */
    @Test
    public void cameraAppChooserOfTheSettingsOutlivesARotation() {
        // Multi photo apps is turned off before the screen is built; the photo_default_app click
        // below is expected to open the chooser in that state.
        Settings.get(context()).setMultiPhotoApps(false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.newIntent(context())).setup();
        ShadowLooper.idleMainLooper();
        SettingsFragment fragment = (SettingsFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        fragment.findPreference("photo_default_app").performClick();
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity as a configuration change would. The dialog
        // fragment must come back, found by its tag, from the saved fragment state.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(SelectCameraAppDialogFragment.CAMERA_APP_PACKAGE_NAME));
    }

    @Test
    public void geoLinkAndSentGpxFileResolveToStartScreenActivity() throws Exception {
        PackageManager pm = context().getPackageManager();
        // A geo URI with a query part; resolution depends on the action, the scheme and the
        // manifest's filters.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=55.7558,37.6173"));
        assertResolvesToStartScreen(pm, geo);

        // A real file is written to the cache dir so the stream URI points at existing content;
        // only the MIME type set on the intent takes part in resolving.
        File gpx = new File(context().getCacheDir(), "walk.gpx");
        Files.write(gpx.toPath(), "<gpx version=\"1.1\"/>".getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gpx));
        assertResolvesToStartScreen(pm, send);

        // For a send of image/jpeg, StartScreenActivity must not be among the matches, although
        // other activities of the app may be.
        Intent sendImage = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setPackage(context().getPackageName());
        assertFalse("a photo is not taken as a track",
                names(pm.queryIntentActivities(sendImage, 0)).contains(StartScreenActivity.class.getName()));
    }

    /**
     * Sets the package on the caller's intent in place before querying. Exactly one match is
     * required, and the intent's text serves as the failure message.
     */
    private static void assertResolvesToStartScreen(PackageManager pm, Intent intent) {
        intent.setPackage(context().getPackageName());
        List<String> names = names(pm.queryIntentActivities(intent, 0));
        assertEquals(intent.toString(), 1, names.size());
        assertEquals(StartScreenActivity.class.getName(), names.get(0));
    }

    /**
     * Collects activity class names in the order PackageManager returned them.
     */
    private static List<String> names(List<ResolveInfo> infos) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : infos) names.add(info.activityInfo.name);
        return names;
    }

    /**
     * Walks the tree depth-first: a group's own key is added before its children's, and
     * preferences without a key are skipped.
     */
    private static void collectKeys(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.getKey() != null) keys.add(preference.getKey());
            if (preference instanceof PreferenceGroup) collectKeys((PreferenceGroup) preference, keys);
        }
    }

    /** Every literal key passed to findPreference in SettingsFragment.java. */
    private static List<String> findPreferenceKeys() throws Exception {
        // The path is relative to the basedir system property, falling back to the working
        // directory. If the file is missing, readAllBytes throws and the test fails.
        File source = new File(System.getProperty("basedir", "."),
                "src/main/java/valnovex/phototracker/fragment/SettingsFragment.java");
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        // Captures only a string literal that is the sole argument, with spaces allowed around it.
        // For example, findPreference( "photo_default_app" ) yields photo_default_app, while a
        // call with a constant or a concatenation is not found.
        Matcher matcher = Pattern.compile("findPreference\\(\\s*\"([^\"]+)\"\\s*\\)").matcher(text);
        List<String> keys = new ArrayList<>();
        while (matcher.find()) keys.add(matcher.group(1));
        return keys;
    }
}
