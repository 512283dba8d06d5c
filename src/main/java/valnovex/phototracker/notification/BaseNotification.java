/*
 * Base for the app's notifications. It holds the icons, text, title, ongoing flag and descriptor,
 * registers a channel on Android O and later, and prepares a NotificationCompat builder whose tap
 * and dismiss intents come from subclass hooks. notify posts the notification, or replaces it,
 * under the descriptor's ID with new text; notifyFinish and clear cancel it and then run their own
 * hooks. Some constructors call buildNotification themselves and others leave it to the subclass,
 * but a builder must exist before notify is called.
 */
package valnovex.phototracker.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public abstract class BaseNotification {

    private static final String LOG_TAG = "BaseNotification";

    /**
     * Always the application context. It is null only if null was passed, in which case building,
     * posting and cancelling all do nothing.
     */
    private Context mContext;
    private Bitmap mLargeIconBitmap; // can be null
    private Integer mSmallIconResourceId; // cannot be null
    private Boolean mAlwaysVisible;
    private String mContentTitle;
    private String mContentText;
    private NotificationDescriptor mNotificationDescriptor;
    /**
     * Created by each buildNotification call, then changed in place by every notify. Style and
     * text from one call therefore remain until the next call overwrites them.
     */
    private NotificationCompat.Builder mStubNotificationBuilder;
    /**
     * Null whenever building was skipped; otherwise this is the latest build, refreshed by each
     * posting.
     */
    private Notification mStubNotification;

    /**
     * Nothing happens if the subclass reports the notification as not visible. Null or blank text
     * falls back to the stored content text.
     */
    public void notify(String text) {
        if (!isNotificationVisible()) {
            return;
        }

        // Reapplied on each call so that a small icon changed through setSmallIconResourceId after
        // building still takes effect.
        mStubNotificationBuilder.setSmallIcon(mSmallIconResourceId);// update the icon

        setNotification(StringUtils.isNullOrBlank(text) ? mContentText : text);

        onAfterNotify();
    }

    /**
     * notifyFinish and clear differ only in the hook they run after cancelling.
     */
    public void notifyFinish() {
        clearNotification();
        onNotifyFinish();
    }

    public void clear() {
        clearNotification();
        onClear();
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Leaves the descriptor, texts and icons unset and does not build. A subclass using this
     * constructor must set them and then call buildNotification itself.
     */
    protected BaseNotification(Context context) {
        if (!Utils.isNull(context))
            mContext = context.getApplicationContext();
        mAlwaysVisible = false;
    }

    protected BaseNotification(Context context,
                            NotificationDescriptor notificationDescriptor,
                            Integer contentTextResource,
                            Integer contentTitleResource,
                            Integer largeIconResourceId,
                            Integer smallIconResourceId) {
        // Both resource IDs are resolved to strings, or to empty strings when the context or its
        // resources are null. When the resources exist, both IDs must be non-null, because
        // getString unboxes them.
        this(context, notificationDescriptor,
                (Utils.isNull(context) || Utils.isNull(context.getResources())) ? StringUtils.EMPTY_STRING : context.getResources().getString(contentTextResource),
                (Utils.isNull(context) || Utils.isNull(context.getResources())) ? StringUtils.EMPTY_STRING : context.getResources().getString(contentTitleResource),
                largeIconResourceId, smallIconResourceId);

    }

    protected BaseNotification(Context context,
                            NotificationDescriptor notificationDescriptor,
                            String contentText,
                            String contentTitle,
                            Integer largeIconResourceId,
                            Integer smallIconResourceId) {
        if (!Utils.isNull(context))
            mContext = context.getApplicationContext();
        mNotificationDescriptor = notificationDescriptor;
        setLargeIconResourceId(largeIconResourceId);
        mSmallIconResourceId = smallIconResourceId;
        mContentText = contentText;
        mContentTitle = contentTitle;
        mAlwaysVisible = false;
        buildNotification();
    }

    protected BaseNotification(Context context,
                               NotificationDescriptor notificationDescriptor,
                               String contentText,
                               String contentTitle,
                               Integer largeIconResourceId,
                               Integer smallIconResourceId,
                               Boolean alwaysVisible) {
        if (!Utils.isNull(context))
            mContext = context.getApplicationContext();
        mNotificationDescriptor = notificationDescriptor;
        setLargeIconResourceId(largeIconResourceId);
        mSmallIconResourceId = smallIconResourceId;
        mContentText = contentText;
        mContentTitle = contentTitle;
        mAlwaysVisible = alwaysVisible;
        buildNotification();
    }

    /**
     * Passing null clears the large icon bitmap, provided a context is present.
     */
    protected BaseNotification(Context context,
                               NotificationDescriptor notificationDescriptor,
                               String contentText,
                               String contentTitle,
                               Integer smallIconResourceId,
                               Boolean alwaysVisible) { // no bitmap is provided
        if (!Utils.isNull(context))
            mContext = context.getApplicationContext();
        mNotificationDescriptor = notificationDescriptor;
        setLargeIconResourceId(null);
        mSmallIconResourceId = smallIconResourceId;
        mContentText = contentText;
        mContentTitle = contentTitle;
        mAlwaysVisible = alwaysVisible;
        buildNotification();
    }

    /**
     * Rebuilds the notification on each call, so the expanded BigTextStyle view and the collapsed
     * line both show the message. Any exception is logged rather than thrown.
     */
    @SuppressWarnings("deprecation")
    protected void setNotification(String message) {
        try {
            if (Utils.isNull(mContext))
                return;

            mStubNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            mStubNotificationBuilder.setContentText(message);
            mStubNotification = mStubNotificationBuilder.build();

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Utils.isNull(notificationManager))
                return;

            // Reusing the descriptor's ID replaces an earlier notification instead of adding a
            // second one.
            notificationManager.notify(mNotificationDescriptor.getId(), mStubNotification);
        }
        catch (Exception error) {
            Log.e(LOG_TAG, error.getMessage() + "\n" + Debug.getStackTrace(error));
        }
    }

    /**
     * Any failure, such as a null descriptor, is swallowed silently. cancelNotification instead
     * lets such failures propagate.
     */
    private void clearNotification() {
        try {
            if (!Utils.isNull(mContext)) {
                NotificationManager notificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(mNotificationDescriptor.getId());
            }
        }
        catch (Exception ignored) {
        }
    }

    protected abstract List<Intent> getIntents();
    protected abstract boolean isNotificationVisible();
    protected abstract void onNotifyFinish();
    protected abstract void onClear();
    protected void onAfterNotify() {
        // empty
    }

    /**
     * Both fields are reset first, so a missing descriptor or context leaves them null. The
     * channel is registered before the builder that names it, and the subclass additions, content
     * intent and dismiss intent are applied in that order before the final build.
     */
    protected void buildNotification() {
        mStubNotificationBuilder = null;
        mStubNotification = null;

        if (Utils.isNull(mNotificationDescriptor) ||
            Utils.isNull(mContext)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    mNotificationDescriptor.getChannelId(),
                    mNotificationDescriptor.getChannelName(),
                    mNotificationDescriptor.getImportanceLevel()
            );
            // The channel description is the literal "BaseNotification".
            channel.setDescription(LOG_TAG);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!Utils.isNull(notificationManager))
                notificationManager.createNotificationChannel(channel);
        }

        // Instantiate a Builder object.
        mStubNotificationBuilder = new NotificationCompat.Builder(mContext, mNotificationDescriptor.getChannelId())
                .setTicker(mContext.getResources().getString(R.string.app_name))
                .setLargeIcon(mLargeIconBitmap)
                .setSmallIcon(mSmallIconResourceId)
                .setOngoing(mAlwaysVisible) // ongoing equals to presents "always visible" for user
                .setAutoCancel(false);
        // A blank title, such as the empty string used when no resources were available, is left
        // unset.
        if (!StringUtils.isNullOrBlank(mContentTitle))
            mStubNotificationBuilder.setContentTitle(mContentTitle);


        // The subclass may return a different builder; whatever it returns is the one that
        // receives the intents and is built.
        mStubNotificationBuilder = appendBuilder(mStubNotificationBuilder);

        assignContentIntent();

        assignDismissIntent();

        mStubNotification = mStubNotificationBuilder.build();
    }

    protected NotificationCompat.Builder appendBuilder(NotificationCompat.Builder builder) {
        return builder;
    }

    protected void assignDismissIntent() {
        PendingIntent pendingIntent = getDismissPendingIntent();
        if (!Utils.isNull(pendingIntent))
            mStubNotificationBuilder.setDeleteIntent(pendingIntent);
    }

    protected PendingIntent getDismissPendingIntent() {
        return null;
    }

    protected void assignContentIntent() {
        // Notification on click open this activity
        PendingIntent pendingIntent = getPendingIntent();
        if (!Utils.isNull(pendingIntent))
            mStubNotificationBuilder.setContentIntent(pendingIntent);
        // Auto-cancel is switched on even when there is no pending intent, overriding the false
        // set in buildNotification.
        mStubNotificationBuilder.setAutoCancel(true);// remove the notification from bar when user clicks on it.
    }

    /**
     * Any exception from getIntents or the helper is stored in Settings as the last error, and
     * null is returned, so the notification is built with no tap action.
     */
    protected PendingIntent getPendingIntent() {
        PendingIntent pendingIntent = null;
        try {
            List<Intent> intents = getIntents();
            pendingIntent = NotificationHelper.getPendingIntentByIntents(intents, mNotificationDescriptor.getId(),
                    getContext());
        } catch (Exception e) {
            Settings settings = Settings.get(mContext);
            settings.setLastErrorException(
                    ExceptionHelper.getBackendException("BaseNotification.getContentPendingIntent:", e));
        }

        return pendingIntent;
    }

    /**
     * If there is no context, the bitmap is left as it was; a null ID clears it. Like setLargeIcon
     * and setContentTitle, this takes effect only at the next buildNotification.
     */
    protected void setLargeIconResourceId(Integer largeIconResourceId) {
        if (!Utils.isNull(mContext)) {
            mLargeIconBitmap = !Utils.isNull(largeIconResourceId) ? BitmapFactory.decodeResource(mContext.getResources(), largeIconResourceId) : null;
        }
    }

    protected void setLargeIcon(Bitmap largeIconBitmap) {
        mLargeIconBitmap = largeIconBitmap;
    }

    /**
     * Takes effect at the next notify, which reapplies the small icon to the existing builder.
     */
    protected void setSmallIconResourceId(Integer smallIconResourceId) {
        mSmallIconResourceId = smallIconResourceId;
    }

    protected void setContentTitle(String contentTitle) {
        mContentTitle = contentTitle;
    }

    /**
     * notify reads this directly as its fallback text, so the change applies without rebuilding.
     */
    protected void setContentText(String contentText) {
        mContentText = contentText;
    }

    protected NotificationCompat.Builder getStubNotificationBuilder() {
        return mStubNotificationBuilder;
    }

    /**
     * Null until a successful build.
     */
    public Notification getStubNotification() {
        return mStubNotification;
    }

    public NotificationDescriptor getNotificationDescriptor() {
        return mNotificationDescriptor;
    }
    public void setNotificationDescriptor(NotificationDescriptor notificationDescriptor) {
        mNotificationDescriptor = notificationDescriptor;
    }

    /**
     * Cancels like clearNotification but runs no hook and catches nothing, so a null descriptor
     * throws here.
     */
    public void cancelNotification() {
        if (!Utils.isNull(mContext)) {
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(mNotificationDescriptor.getId());
        }
    }
}
