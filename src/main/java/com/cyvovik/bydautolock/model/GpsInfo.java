/*
 * One GPS fix of the car as the cloud reports it: position in degrees, speed in km/h and the time
 * of the fix in epoch milliseconds.
 */
package com.cyvovik.bydautolock.model;

public class GpsInfo {
    private final double latitude;
    private final double longitude;
    private final double speed;
    private final long timestamp;

    public GpsInfo(double latitude, double longitude, double speed, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getSpeed() { return speed; }
    public long getTimestamp() { return timestamp; }
}
