// Stand-in for Google Play services maps: how a line is made.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    boolean visible = true;

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
