// Stand-in for RxTools' RxLocationTool (com.vondear.rxtools): location fixes from Android's
// location service, and its settings screen.
package com.vondear.rxtools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * Both methods share one GPS listener held in static fields: registerLocation removes any earlier
 * one, returns false without registering if GPS is off, reports the last known fix if any, then
 * forwards updates on the main looper until unRegisterLocation.
 */
@SuppressLint("MissingPermission")
public class RxLocationTool {

    public interface OnLocationChangeListener {
        void getLastKnownLocation(Location location);

        void onLocationChanged(Location location);

        void onStatusChanged(String provider, int status, Bundle extras);
    }

    private static LocationManager manager;
    private static android.location.LocationListener listener;

    /**
     * Fixes from GPS, at most every minTime ms and minDistance m, until unRegisterLocation. There
     * is one listener: a new registration takes the place of the one before.
     */
    public static boolean registerLocation(Context context, long minTime, long minDistance,
                                           final OnLocationChangeListener changeListener) {
        unRegisterLocation();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            changeListener.getLastKnownLocation(last);
        }
        listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                changeListener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                changeListener.onStatusChanged(provider, status, extras);
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener, Looper.getMainLooper());
        return true;
    }

    public static void unRegisterLocation() {
        if (manager != null && listener != null) {
            manager.removeUpdates(listener);
            listener = null;
        }
    }

    public static void openGpsSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
