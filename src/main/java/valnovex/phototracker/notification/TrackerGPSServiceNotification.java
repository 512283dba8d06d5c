/*
 * Describes the GPS service notification. Its text is empty and its title is read from resources
 * once, when the object is constructed. It uses the launcher and steps icons. Unlike the live
 * variant, it supplies two intents in a fixed order: the start screen first, then the
 * running-track pager. It always reports itself visible and does nothing on finish or clear.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.utils.StringUtils;

public class TrackerGPSServiceNotification extends BaseNotification {
    public TrackerGPSServiceNotification(Context context) {
        super(context, NotificationDescriptor.GPS_SERVICE,
                StringUtils.EMPTY_STRING, context.getResources().getString(R.string.photo_tracker_process_title_text),
                R.mipmap.ic_launcher_notification,
                R.mipmap.ic_steps);
    }

    @Override
    protected List<Intent> getIntents() {
        List<Intent> out=new ArrayList<>();
        out.add(StartScreenActivity.newIntent(getContext()));
        out.add(TrackRunningPagerActivity.newIntent(getContext()));
        return out;
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void onNotifyFinish() {

    }

    @Override
    protected void onClear() {

    }
}
