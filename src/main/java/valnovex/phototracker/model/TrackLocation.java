/*
 * Represents one recorded point of a track: longitude, latitude, altitude and time, plus a
 * database row id, the owning track's UUID and a saved flag left out of Gson output. Instances are
 * built from raw coordinates, an Android Location, an osmdroid GeoPoint or another TrackLocation,
 * and convert back to a GeoPoint or to a UserLocation for a given user.
 */
package valnovex.phototracker.model;

import android.location.Location;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.utils.MathUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackLocation implements Serializable {

	@Expose
	private double mLongitude;
	@Expose
	private double mLatitude;

	@Expose
	private double mAltitude;
	@Expose
	private Date mTimeStamp;

	// Fields below are not exposed for serialization
    private Long mRowId;
	private UUID mTrackUUID;

	private boolean mSaved;

    public TrackLocation() {
    }

	/**
	 * Copies every field, including row id, track UUID and saved flag; the Date reference is
	 * shared, so mutating it through one copy shows in the other.
	 */
	public TrackLocation(TrackLocation trackLocation) {
    	this.mLongitude = trackLocation.getLongitude();
    	this.mLatitude = trackLocation.getLatitude();
        this.mAltitude = trackLocation.getAltitude();
        this.mTimeStamp = trackLocation.getTimeStamp();
        this.mRowId = trackLocation.getRowId();
        this.mTrackUUID = trackLocation.getTrackUUID();
        this.mSaved = trackLocation.isSaved();
    }

    /**
     * Takes longitude before latitude, the reverse of GeoPoint's order; altitude starts at 0 and
     * the time stamp is the current time.
     */
    public TrackLocation(double longitude, double latitude) {
        this.mLongitude = longitude;
        this.mLatitude = latitude;
        this.mAltitude = 0;
        this.mTimeStamp = Calendar.getInstance().getTime();
    }

	public TrackLocation(double longitude, double latitude, double altitude) {
		this.mLongitude = longitude;
		this.mLatitude = latitude;
		this.mAltitude = altitude;
        this.mTimeStamp = Calendar.getInstance().getTime();
	}

    public TrackLocation(double longitude, double latitude, double altitude, Date timeStamp) {
        this.mLongitude = longitude;
        this.mLatitude = latitude;
        this.mAltitude = altitude;
        this.mTimeStamp = timeStamp;
    }

    /**
     * Uses the given time stamp rather than the Location's own time.
     */
    public TrackLocation(Location location, Date timeStamp) {
        this.mLongitude = location.getLongitude();
        this.mLatitude = location.getLatitude();
        this.mAltitude = location.getAltitude();
        this.mTimeStamp = timeStamp;
    }

    public TrackLocation(GeoPoint geoPoint) {
        this.mLongitude = geoPoint.getLongitude();
        this.mLatitude = geoPoint.getLatitude();
        this.mAltitude = geoPoint.getAltitude();
        this.mTimeStamp = Calendar.getInstance().getTime();
    }

    public GeoPoint getGeoPoint() {
        // Builds a new GeoPoint on each call, latitude first, so changes to it do not reach this
        // location.
        return new GeoPoint(mLatitude, mLongitude, mAltitude);
    }

	public Long getRowId() {
		return mRowId;
	}

	public void setRowId(Long rowId) {
		this.mRowId = rowId;
	}

    public UUID getTrackUUID() {
        return mTrackUUID;
    }

    public void setTrackUUID(UUID trackUUID) {
        mTrackUUID = trackUUID;
    }

    public boolean isSaved() {
		return mSaved;
	}

	public void setSaved(boolean mSaved) {
		this.mSaved = mSaved;
	}

	public double getLongitude() {return mLongitude;}

	public void setLongitude(double longitude) { this.mLongitude = longitude;}
	
	public double getLatitude() { return mLatitude; }

	public void setLatitude(double latitude) { this.mLatitude = latitude; }
	
	public Date getTimeStamp() { return mTimeStamp; }

	public void setTimeStamp(Date timeStamp) {this.mTimeStamp = timeStamp;}

	public double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(double altitude) {
		this.mAltitude = altitude;
	}

   	public String getLatitudeFormatted() {
		return StringUtils.getGEOFormatted(getLatitude());
	}

	public String getLongitudeFormatted() {
		return StringUtils.getGEOFormatted(getLongitude());
	}

	/**
	 * Compares doubles exactly and ignores time stamp, row id and track, so two fixes at the same
	 * spot at different times are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (Utils.isNull(obj)) return false;
		return  (obj instanceof TrackLocation) &&
				getLatitude() == ((TrackLocation) obj).getLatitude() &&
				getLongitude() == ((TrackLocation) obj).getLongitude() &&
				getAltitude() == ((TrackLocation) obj).getAltitude();
	}

	/**
	 * Flags a point when latitude or longitude, after MathUtils.round to 6 places, equals zero, so
	 * a point on the equator or the prime meridian is flagged as well.
	 */
	public boolean isErrorLocation() {
		return MathUtils.round(getLatitude(), 6) == 0 ||
				MathUtils.round(getLongitude(), 6) == 0;
	}

	/**
	 * The time zone is the device's default at the moment of conversion.
	 */
	public UserLocation toUserLocation(UUID userId) {
		UserLocation userLocation = new UserLocation(userId);
		userLocation.setTimeStamp(getTimeStamp());
		userLocation.setTimeZone(TimeZone.getDefault().getID());

		userLocation.setLongitude(getLongitude());
		userLocation.setLatitude(getLatitude());
		userLocation.setAltitude(getAltitude());
		return userLocation;
	}

	/**
	 * Copies only the time stamp and coordinates; row id, track UUID and saved flag stay at their
	 * defaults, unlike the copy constructor.
	 */
	@Override
	public TrackLocation clone() {
		TrackLocation clone = new TrackLocation();
		clone.setTimeStamp(getTimeStamp());
		clone.setLongitude(getLongitude());
		clone.setLatitude(getLatitude());
		clone.setAltitude(getAltitude());
		return clone;
	}

	/**
	 * Gives the same result as getGeoPoint: a fresh GeoPoint from latitude, longitude and
	 * altitude.
	 */
	public GeoPoint toGeoPoint() {
		return new GeoPoint(getLatitude(), getLongitude(), getAltitude());
	}

}
