// Stand-in for Google Play services places: the places of a look-up.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PlaceBuffer extends DataBuffer<Place> implements Result {
    private final Status status;

    public PlaceBuffer(List<Place> places, Status status) {
        super(places);
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
