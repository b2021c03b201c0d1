// Stand-in for Google Play services maps: a marker's image, by resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
