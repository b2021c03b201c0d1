// Stand-in for Google Play services: a call's outcome.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(0);
    public static final Status ERROR = new Status(13);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Play services also counts negative codes as success.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
