package valnovex.phototracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import valnovex.phototracker.backend.FriendOperationTask;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.service.SyncService;

/** Steps the tests share: finding views, touches, popup menus, dialogs, waits, the sync, a small JPEG. */
final class Screens {

    private Screens() {
    }

    /** The first text view (depth first) that shows the text, or null. */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first view (depth first) of the type, or null. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static ListView findList(View view) {
        return find(view, ListView.class);
    }

    /** Lays the screen out, so that lists and the drawer have their rows; returns its root view. */
    static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        layOut(root);
        return root;
    }

    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Clicks the view as a finger would: the nearest clickable view at or above it takes the tap. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the item with the given id in the popup menu shown last. */
    static void chooseFromPopup(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a popup menu is shown", popup != null && popup.isShowing());
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MenuItemImpl && ((MenuItemImpl) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The dialog shown last, after the main looper is idle. */
    static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Clicks the dialog's OK button. */
    static void clickPositive(Dialog dialog) {
        assertNotNull(dialog);
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to 10 s for the condition, idling the main looper. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, 400);
    }

    /** Waits up to the given steps of 25 ms for the condition, idling the main looper. */
    static void waitFor(String what, BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The sync as the start screen runs it: Sync uploads and starts SyncService, which downloads;
     * the started service is run here as Android would run it.
     */
    static void sync(Activity host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // drop services started earlier
        }
        new Sync(host, new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
            }

            @Override
            public void onTaskFailed(String responseMsg) {
            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {
            }
        }).run();
        Intent[] started = new Intent[1];
        waitFor("the sync service is started", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent() != null && SyncService.class.getName().equals(next.getComponent().getClassName()))
                    started[0] = next;
            }
            return started[0] != null;
        });
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started[0]).create().startCommand(0, 1);
        waitFor("the sync service ends", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** A small 8x6 JPEG. */
    static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Writes a small JPEG to the file; returns the file. */
    static File jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        return file;
    }

    static List<String> texts(List<Message> messages) {
        List<String> result = new ArrayList<>();
        for (Message message : messages) {
            result.add(message.getMessage());
        }
        return result;
    }

    /** Makes the two users friends as the users screen does: one asks, the other accepts. */
    static void befriend(User asking, User accepting) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurrentUser.get(app).saveCurrentUser(asking);
        friendOperation(accepting.getUUID(), FriendOperationTask.Modes.FRIEND_ADD);
        CurrentUser.get(app).saveCurrentUser(accepting);
        friendOperation(asking.getUUID(), FriendOperationTask.Modes.FRIEND_ACCEPT);
    }

    private static void friendOperation(UUID friendUUID, FriendOperationTask.Modes mode) throws Exception {
        String[] outcome = new String[1];
        new FriendOperationTask(friendUUID, mode, RuntimeEnvironment.getApplication(), new OnFriendOperationCompleted() {
            @Override
            public void onTaskCompleted() {
                outcome[0] = "";
            }

            @Override
            public void onTaskFailed(String message) {
                outcome[0] = "failed: " + message;
            }
        }).executeAsync();
        waitFor(mode + " ends", () -> outcome[0] != null, 200);
        assertEquals(mode.toString(), "", outcome[0]);
    }
}
