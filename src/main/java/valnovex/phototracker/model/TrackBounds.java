/*
 * Holds a map rectangle as two corners, southwest and northeast, each a latitude and longitude in
 * plain double fields, with a getter and setter per value. It is Serializable, so it can be passed
 * or stored whole, and nothing here checks that the southwest corner really lies south and west of
 * the northeast one.
 */
package valnovex.phototracker.model;

import java.io.Serializable;

public class TrackBounds implements Serializable {

    private double mSouthwest_latitude;
    private double mSouthwest_longitude;
    private double mNortheast_latitude;
    private double mNortheast_longitude;

    /**
     * Leaves all four coordinates at 0.0 until the setters fill them.
     */
    public TrackBounds() {
    }

    /**
     * Arguments run southwest latitude, southwest longitude, northeast latitude, northeast
     * longitude.
     */
    public TrackBounds(double southwestLatitude, double mSouthwestLongitude, double mNortheastLatitude, double mNortheastLongitude) {
        super();
        this.mSouthwest_latitude = southwestLatitude;
        this.mSouthwest_longitude = mSouthwestLongitude;
        this.mNortheast_latitude = mNortheastLatitude;
        this.mNortheast_longitude = mNortheastLongitude;
    }

    public double getSouthwest_latitude() {
        return mSouthwest_latitude;
    }
    public void setSouthwest_latitude(double southwest_latitude) {
        this.mSouthwest_latitude = southwest_latitude;
    }

    public double getSouthwest_longitude() {
        return mSouthwest_longitude;
    }
    public void setSouthwest_longitude(double southwest_longitude) {
        this.mSouthwest_longitude = southwest_longitude;
    }

    public double getNortheast_latitude() {
        return mNortheast_latitude;
    }
    public void setNortheast_latitude(double northeast_latitude) {
        this.mNortheast_latitude = northeast_latitude;
    }

    public double getNortheast_longitude() {
        return mNortheast_longitude;
    }
    public void setNortheast_longitude(double northeast_longitude) {
        this.mNortheast_longitude = northeast_longitude;
    }

}
