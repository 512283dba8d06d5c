/*
 * Carries one user's position fix (longitude, latitude, altitude, local and server time, time
 * zone) plus a list of earlier track points. Every field is marked @Expose, so a Gson instance set
 * to honour that annotation serializes all of them. toTrackLocation turns the current fix into a
 * track point, and equals compares identity, server time and coordinates but ignores the history,
 * local time and time zone.
 */
package valnovex.phototracker.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.utils.Utils;

public class UserLocation implements Serializable {

    @Expose
    private UUID mUserUUID;
    @Expose
    private Date mTimeStamp;
    @Expose
    private String mTimeZone;
    @Expose
    private Long mServerTimeStamp;
    @Expose
    private double mLongitude;
    @Expose
    private double mLatitude;
    @Expose
    private double mAltitude;
    /**
     * Starts as an empty list, so getHistoryData returns null only after setHistoryData is given
     * null.
     */
    @Expose
    private List<TrackLocation> mHistoryData = new ArrayList<>();

    public UUID getUserUUID() {
        return mUserUUID;
    }
    public void setUserUUID(UUID userUUID) {
        mUserUUID = userUUID;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * On the first read with no zone set, this stores the device's default zone ID, so later reads
     * return that stored value even if the device zone changes afterwards.
     */
    public String getTimeZone() {
        if (Utils.isNull(mTimeZone))
            mTimeZone = TimeZone.getDefault().getID();

        return mTimeZone;
    }
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public Long getServerTimeStamp() { return mServerTimeStamp; }
    public void setServerTimeStamp(Long serverTimeStamp) { mServerTimeStamp = serverTimeStamp; }

    public double getLongitude() {
        return mLongitude;
    }
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getAltitude() {
        return mAltitude;
    }
    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public List<TrackLocation> getHistoryData() {
        return mHistoryData;
    }
    public void setHistoryData(List<TrackLocation> historyData) {
        mHistoryData = historyData;
    }

    public UserLocation() {
    }

    public UserLocation(UUID userUUID) {
        mUserUUID = userUUID;
    }

    /**
     * Only the local time stamp and the three coordinates are carried over; the user UUID, time
     * zone, server time and history are not.
     */
    public TrackLocation toTrackLocation() {
        TrackLocation trackLocation = new TrackLocation();
        trackLocation.setTimeStamp(this.getTimeStamp());
        trackLocation.setLongitude(this.getLongitude());
        trackLocation.setLatitude(this.getLatitude());
        trackLocation.setAltitude(this.getAltitude());
        return trackLocation;
    }

    /**
     * Equal means the UUIDs match (two nulls count as a match), the server times are equal and all
     * three coordinates are exactly equal as doubles. This object's server time must be non-null,
     * or a NullPointerException is thrown.
     */
    @Override
    public boolean equals(Object object){
        if (Utils.isNull(object))
            return false;
        if (object instanceof UserLocation) {
            UserLocation other = (UserLocation) object;
            return Objects.equals(this.getUserUUID(), other.getUserUUID()) &&
                    this.getServerTimeStamp().equals(other.getServerTimeStamp()) &&
                    this.getLatitude() == other.getLatitude() &&
                    this.getLongitude() == other.getLongitude() &&
                    this.getAltitude() == other.getAltitude();
        }
        else {
            // Object.equals compares references, so for an argument that is not a UserLocation
            // this always yields false.
            return super.equals(object);
        }
    }
}
