/*
 * Robolectric tests of the app's entry point. launch() asks the package manager for the launcher
 * intent, the way the system does, and drives that activity through its whole lifecycle. The tests
 * then check the start screen's fragments, the login request sent to a new user, and how POI links
 * with good and bad UUIDs are handled. startedActivities() drains the shadow's queue of started
 * intents, so each call sees only intents started since the previous call. Native graphics mode
 * lets saveScreen() draw real pixels into the PNG.
 */
package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.fragment.StartScreenFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;

/**
 * The start: the manifest's launcher, started as Android starts it, shows the start screen
 * with its map and drawer, and sends a new user to LoginActivity. The first screen is saved as
 * target/start-screen.png (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Class.forName returns Class<?>, so the launcher's class is cast to an Activity type
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This returns null when the manifest declares no launcher activity, which the assertion
        // turns into a clear failure.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher", launcher);
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible. Idling the main looper
        // afterwards runs work posted during those steps, such as fragment transactions, before
        // anything is checked.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launcher).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void launcherShowsStartScreenWithMapAndDrawerAndAsksNewUserToLogIn() throws Exception {
        Activity activity = launch().get();
        assertEquals(StartScreenActivity.class, activity.getClass());

        FragmentActivity host = (FragmentActivity) activity;
        StartScreenFragment start = (StartScreenFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNotNull(start);
        // The map fragment passes whether it was added under StartScreenFragment's child manager
        // or directly to the activity's manager.
        assertTrue(start.getChildFragmentManager().findFragmentById(R.id.map_container) instanceof MapOpenStreetSupportFragment
                || host.getSupportFragmentManager().findFragmentById(R.id.map_container) instanceof MapOpenStreetSupportFragment);
        assertNotNull(activity.findViewById(R.id.map_container));

        // Reading the started intents here empties the shadow's queue, so the later check sees
        // only a login started by the avatar click.
        assertTrue("a new user is asked to log in", startedActivities(activity).contains(LoginActivity.class.getName()));

        saveScreen(activity, new File("target/start-screen.png"));

        // a cancelled login can be started again from the drawer header's avatar
        shadowOf(activity).receiveResult(LoginActivity.newIntent(activity), Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.avatar_image_frame).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("login starts again", startedActivities(activity).contains(LoginActivity.class.getName()));
    }

    /** A POI link opens the POI's list; one whose poi_uuid is no UUID leaves the start screen up. */
    @Test
    public void poiLinkOpensThePOIAndAMalformedOneLeavesTheStartScreen() {
        // Both cases share this prefix and differ only in the poi_uuid value appended to it.
        String link = "https://www.backend-service.example/backend/map/pois/get?poi_uuid=";
        Activity malformed = Robolectric.buildActivity(StartScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link + "not-a-uuid"))).setup().get();
        ShadowLooper.idleMainLooper();
        // Not finishing means the activity stayed open after rejecting the malformed id.
        assertFalse(malformed.isFinishing());
        assertFalse(startedActivities(malformed).contains(POIListActivity.class.getName()));

        // A random UUID is well formed but names no stored POI; the test only checks that the POI
        // list is started.
        Activity valid = Robolectric.buildActivity(StartScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link + UUID.randomUUID()))).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(startedActivities(valid).contains(POIListActivity.class.getName()));
    }

    /** The class names of the activities the given one started, in order. */
    static java.util.List<String> startedActivities(Activity activity) {
        // Pops intents until the queue is empty. Intents with no explicit component name no class,
        // so they are skipped.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (next.getComponent() != null)
                names.add(next.getComponent().getClassName());
        return names;
    }

    static void saveScreen(Activity activity, File file) throws Exception {
        // The root view is measured and laid out at exactly 1080 by 1920 before drawing, so the
        // image size does not depend on Robolectric's default display.
        View root = activity.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder when it is absent. The path always has a parent here because
        // it includes a directory part.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
