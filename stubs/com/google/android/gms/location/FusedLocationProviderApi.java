// Stand-in for Google Play services location: the fused provider, here Android's GPS provider.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Uses only Android's GPS provider, so the last location and updates come from GPS alone, unlike
 * the fused provider of Play services.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {
    private final Map<GoogleApiClient, List<android.location.LocationListener>> requests = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        android.location.LocationListener forward = listener::onLocationChanged;
        requests.computeIfAbsent(client, c -> new ArrayList<>()).add(forward);
        // Only the fastest interval sets the update rate here.
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0,
                forward, Looper.getMainLooper());
        return new PendingResult<>(() -> Status.SUCCESS, Status.ERROR);
    }

    /** The client's requests end when it disconnects. */
    public void removeAll(GoogleApiClient client) {
        List<android.location.LocationListener> forwards = requests.remove(client);
        if (forwards != null) {
            for (android.location.LocationListener forward : forwards) {
                manager(client).removeUpdates(forward);
            }
        }
    }
}
