// Stand-in for Google Play services location: how often fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    private long fastestInterval = 0;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Ignored, as is max wait; Play services keeps both.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
