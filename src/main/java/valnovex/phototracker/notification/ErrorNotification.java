/*
 * Shows the error notification, whose tap opens ErrorActivity with the stored title and
 * description. Callers get the one shared instance through get and then call notify. notify saves
 * the error in Settings every time, but posts only when the error push setting is on. The title
 * and description fields carry data from notify to getIntents, so they hold the latest error that
 * was shown.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.ListUtils;

@SuppressWarnings("unused")
public class ErrorNotification extends BaseNotification {
    /**
     * Created lazily on the first get call and kept from then on, so it holds the context passed
     * on that first call.
     */
    private static ErrorNotification mErrorNotification;

    private String mErrorDescription;
    private String mErrorTitle;

    public static ErrorNotification get(Context context)
    {
        if (mErrorNotification == null)
        {
            mErrorNotification = new ErrorNotification(context);
        }

        return mErrorNotification;
    }

    private ErrorNotification(Context context) {
        super(context,
                NotificationDescriptor.ERROR,
                R.string.app_name,
                R.string.backend_upload_title,
                R.mipmap.ic_launcher_notification,
                android.R.drawable.stat_sys_warning);

        getStubNotificationBuilder().setColor(Color.rgb(255, 0, 0));
    }

    @Override
    protected boolean isNotificationVisible() {
        return Settings.get(getContext()).isErrorPushNotification();
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected void onClear() {

    }

    @Override
    protected List<Intent> getIntents() {
        return ListUtils.createSingeObjectList(ErrorActivity.newIntent(getContext(),
                mErrorTitle,
                mErrorDescription));
    }

    @Override
    public void notify(String errorDescription) {
        // The one-argument form uses the download error string as the title, so callers that want
        // another title use the two-argument form.
        String errorTitle = getContext().getResources().getString(R.string.backend_download_error_title);
        notify(errorDescription, errorTitle);
    }

    public void notify(String errorDescription, String errorTitle) {
        // Runs before the visibility check, so the last error is saved even when error push
        // notifications are turned off.
        Settings.get(getContext()).setLastErrorException(ExceptionHelper.getBackendException(errorTitle, errorDescription));

        if (!isNotificationVisible())
            return;

        // Set before assignContentIntent, because getIntents builds the ErrorActivity intent from
        // these fields and must see this error, not the one before it.
        mErrorTitle = errorTitle;
        mErrorDescription = errorDescription;

        assignContentIntent();

        StringBuilder textBuilder = new StringBuilder();

        // The text is the finished-with-error string, then a space, then the description; for the
        // description "timeout" it reads as that string followed by " timeout".
        textBuilder.append(getContext().getResources().getString(R.string.backend_upload_process_error_finished))
                .append(" ")
                .append(errorDescription);

        setNotification(textBuilder.toString());
    }
}
