/*
 * Turns the current row of a UserLocations query cursor into a UserLocation for
 * UserLocationDbHelper.
 */
package valnovex.phototracker.database.user_locations;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.UserLocation;

public class UserLocationCursorWrapper extends BaseCursorWrapper {

    public UserLocationCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        // A malformed user_uuid value makes UUID.fromString throw and aborts reading this row.
        UserLocation userLocation = new UserLocation(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        userLocation.setTimeStamp(getDateNull("time_stamp"));
        userLocation.setTimeZone(getString(getColumnIndex("time_zone")));
        userLocation.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        // The default is null, so a missing coordinate stays null instead of becoming 0.0, which
        // would be a valid longitude, latitude or altitude.
        userLocation.setLongitude(getDoubleDefault("longitude", null));
        userLocation.setLatitude(getDoubleDefault("latitude", null));
        userLocation.setAltitude(getDoubleDefault("altitude", null));
        return userLocation;
    }

}
