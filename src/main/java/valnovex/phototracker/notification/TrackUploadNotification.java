/*
 * Defines the track-upload notification as one shared instance: get builds it on the first call,
 * with the upload text, title, launcher icon and system upload icon, and returns that same object
 * after that. It supplies no intents, always reports itself visible, and does nothing on finish or
 * clear.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;

public class TrackUploadNotification extends BaseNotification {
    private static TrackUploadNotification mTrackUploadNotification;

    private TrackUploadNotification(Context context){
        super(context, NotificationDescriptor.UPLOAD_TRACK,
                R.string.backend_track_upload_process,
                R.string.backend_track_upload_process_title,
                R.mipmap.ic_launcher_notification,
                android.R.drawable.stat_sys_upload);
    }

    /**
     * The context from the first call is the one kept, because later calls find the instance
     * already built and ignore their own context argument.
     */
    public static TrackUploadNotification get(Context context){
        if(mTrackUploadNotification==null){
            mTrackUploadNotification=new TrackUploadNotification(context);
        }
        return mTrackUploadNotification;
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void onNotifyFinish() {
        // do nothing
    }

    @Override
    protected void onClear() {
        // do nothing
    }

}
