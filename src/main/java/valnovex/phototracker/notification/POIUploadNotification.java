/*
 * Holds one shared notification for POI uploads. get creates it on the first call and returns that
 * same object on every later call. The base class receives the UPLOAD_POI descriptor, POI upload
 * text, track upload title, the notification icon and the system upload icon. getIntents returns
 * null, and the clear and finish hooks do nothing.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.Utils;

public class POIUploadNotification extends BaseNotification {

    private static POIUploadNotification mPOIUploadNotification;

    /**
     * The instance keeps the context from its first creation; contexts passed on later calls are
     * ignored.
     */
    public static POIUploadNotification get(Context context) {
        if (Utils.isNull(mPOIUploadNotification)) {
            mPOIUploadNotification = new POIUploadNotification(context);
        }
        return mPOIUploadNotification;
    }

    private POIUploadNotification(Context context) {
        super(context, NotificationDescriptor.UPLOAD_POI, R.string.backend_poi_upload_process,
                R.string.backend_track_upload_process_title,
                R.mipmap.ic_launcher_notification, android.R.drawable.stat_sys_upload);
    }

    @Override
    protected void onClear() {

    }

    @Override
    protected void onNotifyFinish() {

    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() { return true; }

}
