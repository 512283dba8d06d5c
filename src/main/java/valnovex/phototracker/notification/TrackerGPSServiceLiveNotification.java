/*
 * Describes the notification shown while the GPS service is live: empty text and title, the
 * online-start icon, and a true flag passed to the base constructor. Its single intent opens the
 * running-track pager, wrapped in a one-element list. It always reports itself visible and does
 * nothing on finish or clear.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;

public class TrackerGPSServiceLiveNotification extends BaseNotification {
    public TrackerGPSServiceLiveNotification(Context context) {
        super(context, NotificationDescriptor.GPS_SERVICE_LIVE, StringUtils.EMPTY_STRING, StringUtils.EMPTY_STRING,
                R.mipmap.ic_start_online, true);
    }

    @Override
    protected List<Intent> getIntents() {
        return ListUtils.createSingeObjectList(TrackRunningPagerActivity.newIntent(getContext()));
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
