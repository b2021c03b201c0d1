/*
 * Combines the fused location provider of Play Services with the system GPS or network provider to
 * report updates to one listener. Construction picks a starting fix, preferring the fused last
 * location over the system one, registers both providers for updates every 1000 ms, and starts a
 * timer that marks a provider as timed out when its newest fix is too old. Fused updates are
 * always forwarded; system updates are forwarded only while the fused provider is marked timed
 * out, so the system provider acts as a fallback. destory stops the timer and the system updates.
 */
package cn.calvadex.client.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

public class LocationManager implements com.google.android.gms.location.LocationListener{

	private GoogleApiClient googleApiClient;
	private Location initLocation;

	private LocationListener mLocationListener;
	
	private Context context;
	
	public interface LocationListener{
		public void onLocationChanged(Location location);
	}
	
	/**
	 * Order matters: initGoogleLocation sets hasGoogleFirstLocation before initLocalLocation reads
	 * it, so a fused last fix wins over the system one.
	 */
	public LocationManager(Context context,GoogleApiClient googleApiClient,LocationListener mLocationListener){
		this.googleApiClient = googleApiClient;
		this.mLocationListener = mLocationListener;
		this.context = context;
		initGoogleLocation();
		initLocalLocation();
		startLocationValidationTask();
	}
	
	private void initGoogleLocation(){
		Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		// Asks for fused updates once per 1000 ms.
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,LocationRequest.create().setInterval(1000).setMaxWaitTime(1000).setFastestInterval(1000), this);
		// The starting fix is kept only when a listener was given; with a null listener
		// getLastLocation returns null.
		if(mLastLocation != null && mLocationListener != null){
			hasGoogleFirstLocation = true;
			initLocation = mLastLocation;
		}
	}
	
	private LocationListenerImp locationListener;

	private void initLocalLocation(){
		locationListener=new LocationListenerImp();
		Location mLastLocation = null;
		android.location.LocationManager mSystemLocationManager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Uses GPS when it is enabled and the network provider otherwise; the choice is made once,
		// at construction, with updates every 1000 ms and no minimum distance.
		if(mSystemLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			// GPS定位
			mLastLocation = mSystemLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
			mSystemLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		}else{
			//网络定位
			mLastLocation = mSystemLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			mSystemLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
		}
		if(mLastLocation != null && mLocationListener != null && !hasGoogleFirstLocation){
			initLocation = mLastLocation;
		}
	}
	
	private final int LOCATION_TIMEOUT = 5000;
	
	private Location lastGoogleLocation;
	private Location lastLocalLocation;
	
	private boolean isGoogleTimeout = false;
	private boolean isLocalTimeout = false;
	private boolean hasGoogleFirstLocation = false;
	
	@Override
	public void onLocationChanged(Location location) {
		// Any fused fix clears the timeout mark at once, so system updates stop being forwarded
		// until the timer sets the mark again.
		isGoogleTimeout = false;
		lastGoogleLocation = location;
		if(mLocationListener != null){
			mLocationListener.onLocationChanged(location);
		}
	}
	
	// System provider updates are only forwarded while the fused provider has timed out
	private class LocationListenerImp implements android.location.LocationListener{

		@Override
		public void onLocationChanged(Location location) {
			isLocalTimeout = false;
			lastLocalLocation = location;
			if(isGoogleTimeout && mLocationListener != null){
				mLocationListener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
	}
	
	/**
	 * Returns only the starting fix chosen at construction; later fixes do not change it.
	 */
	public Location getLastLocation(){
		return initLocation;
	}
	
	private Timer timer;
	
	private void startLocationValidationTask(){
		timer = new Timer();
		// Runs every 3000 ms from 3000 ms after construction. For example, a fix taken 6000 ms
		// before the check is past the 5000 ms limit, so its provider is marked timed out, as is a
		// fused provider with no fix yet. Only a new fix from that provider clears the mark.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				if(lastLocalLocation != null && currentTime - lastLocalLocation.getTime() > LOCATION_TIMEOUT){
					isLocalTimeout = true;
				}
				if(lastGoogleLocation == null || currentTime - lastGoogleLocation.getTime() > LOCATION_TIMEOUT){
					isGoogleTimeout = true;
				}
			}
		}, 3000, 3000);
	}
	
	/**
	 * Stops the validation timer and the system provider's updates. The fused updates end when
	 * the client disconnects.
	 */
	public void destory(){
		timer.cancel();
		((android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
	}
}
