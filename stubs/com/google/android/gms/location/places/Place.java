// Stand-in for Google Play services places: a place with its position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    LatLng getLatLng();
}
