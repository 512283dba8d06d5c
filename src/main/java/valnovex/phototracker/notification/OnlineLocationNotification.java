/*
 * Defines the location-sharing notification that stays visible. The base class receives the
 * live-location descriptor, an empty title and text, the online-location icon and true. Tapping it
 * opens the start screen through the single intent from getIntents. The clear and finish hooks do
 * nothing.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;

public class OnlineLocationNotification extends BaseNotification {

    public OnlineLocationNotification(Context context) {
        super(context, NotificationDescriptor.GPS_CURRENT_LOCATION_SERVICE_LIVE,
                StringUtils.EMPTY_STRING,
                StringUtils.EMPTY_STRING,
                R.mipmap.ic_start_online_location, true);
    }

    @Override
    protected void onClear() {

    }

    @Override
    protected void onNotifyFinish() {

    }

    @Override
    protected List<Intent> getIntents() {
        // A fresh one-element list is built on each call, so each tap gets a newly created
        // start-screen intent.
        return ListUtils.createSingeObjectList(StartScreenActivity.newIntent(getContext()));
    }

    @Override
    protected boolean isNotificationVisible() { return true; }

}
