/*
 * Copies latitude, longitude, altitude, speed and time out of an Android Location when built, so
 * later changes to that Location do not reach it; only latitude and longitude have getters.
 */
package cn.calvadex.client.model;

import android.location.Location;

/**
 * The values of one fix, as a ride's record sends them.
 */
public class LocationModel {
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private long time;

    public LocationModel(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        time = location.getTime();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
