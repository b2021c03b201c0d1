/*
 * Wraps Google Play Services and Google web APIs for the map screens: it looks up a place by id,
 * fetches autocomplete predictions near a point, requests a driving route, and snaps a list of
 * points to roads. Each operation reports through a GoogleMapCallback with success or fail. Place
 * lookup uses the Places API result callback; autocomplete waits on a background thread and posts
 * its result through the handler; route and snap requests each use a new Volley queue, with the
 * API key read from the app's manifest meta-data.
 */
package cn.calvadex.client.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import cn.calvadex.client.model.DirectionModel;
import cn.calvadex.client.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleMapManager {

	/**
	 * Both base URLs can be replaced through system properties, read when the manager is created;
	 * each default ends in "?" so query parameters are appended directly.
	 */
	private final String directionUrl = System.getProperty("gms.directions.url", "https://maps.googleapis.com/maps/api/directions/json?");
	private final String roadsSnapUrl = System.getProperty("gms.roads.url", "https://roads.googleapis.com/v1/snapToRoads?");

	private GoogleApiClient googleApiClient;
	private Context context;

	/**
	 * Shared by every request here; success receives the parsed result, and fail carries no detail
	 * about the error.
	 */
	public interface GoogleMapCallback<T> {
		public void success(T t);

		public void fail();
	}

	public GoogleMapManager(Context context, GoogleApiClient googleApiClient) {
		this.context = context;
		this.googleApiClient = googleApiClient;
	}

	public void getPlaceDetailById(String placeId, final GoogleMapCallback<Place> callback) {
		Places.GeoDataApi.getPlaceById(googleApiClient, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
			@Override
			public void onResult(PlaceBuffer places) {
				// A successful status with no places still goes to fail; only the first place is
				// passed on, and the callback runs before the buffer is released.
				if (places.getStatus().isSuccess() && places.getCount() > 0) {
					final Place mPlace = places.get(0);
					callback.success(mPlace);
				}else{
					callback.fail();
				}
				places.release();
			}
		});
	}

	/**
	 * The search is biased to a box of plus or minus one degree around latLng, when there is one.
	 * For example, 30,120 gives 29..31 by 119..121.
	 */
	public void locationMatch(String location, LatLng latLng, final GoogleMapCallback<List<AutocompletePrediction>> callback) {
		final PendingResult<AutocompletePredictionBuffer> result = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, location,
				latLng == null ? null : new LatLngBounds(new LatLng(latLng.latitude - 1,latLng.longitude - 1), new LatLng(latLng.latitude + 1,latLng.longitude + 1)), null);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Blocks for up to 60 seconds, which is why this runs on a new thread rather than
				// the caller's.
				AutocompletePredictionBuffer autocompletePredictions = result.await(60, TimeUnit.SECONDS);
				Status status = autocompletePredictions.getStatus();
				Message msg = Message.obtain();
				// This Bundle is the nested holder class of this manager, carrying the callback,
				// the outcome and the data to the handler.
				Bundle bundle = new Bundle();
				bundle.callback = callback;
				if (status.isSuccess()) {
					bundle.status = true;
					// freezeAndClose copies the predictions into a plain list and closes the
					// buffer, so the list stays usable after this thread ends; the failure path
					// releases the buffer instead.
					bundle.data = DataBufferUtils.freezeAndClose(autocompletePredictions);
			    }else{
			    	bundle.status = false;
			    	autocompletePredictions.release();
			    }
				msg.obj = bundle;
				handler.sendMessage(msg);
			}
		}).start();
	}

	// Delivers autocomplete results back on the main thread
	private Handler handler = new Handler(){
		@SuppressWarnings( {"unchecked", "rawtypes"})
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Created without a looper argument, the handler delivers on the looper of the thread
			// that built this manager; the raw casts are needed because the holder stores callback
			// and data as Object.
			Bundle _bundle = (Bundle) msg.obj;
			if(_bundle.status){
				((GoogleMapCallback)_bundle.callback).success((List) _bundle.data);
			}else{
				((GoogleMapCallback)_bundle.callback).fail();
			}
		}
	};

	/**
	 * Requests a driving route. Success requires the response status to be exactly "OK", and
	 * anything else calls fail. Each call creates and starts its own request queue, stopped once
	 * it answers.
	 */
	public void directions(LatLng origin, LatLng destination, final GoogleMapCallback<DirectionModel> callback) {
		// The key is read first but appended only after the log call, so the logged URL ends in
		// "key=" without the key itself.
		final String key = getGoogleMapKey();
		String url = directionUrl + "origin=" + origin.latitude + "," + origin.longitude + "&destination=" + destination.latitude + "," + destination.longitude + "&mode=driving&key=";
		final RequestQueue mQueue = Volley.newRequestQueue(context.getApplicationContext());
		Log.d("AndGod", url);
		url = url + key;
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, "", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mQueue.stop();
				if (response.has("status") && response.opt("status").equals("OK")) {
					if (callback != null) {
						callback.success(DirectionModel.createDirection(response));
					}
				} else {
					callback.fail();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mQueue.stop();
				if (callback != null) {
					callback.fail();
				}
			}
		});
		mQueue.add(req);
		mQueue.start();
	}

	/**
	 * Sends the points as "lat,lng|lat,lng". For example, two points give "1.0,2.0|3.0,4.0",
	 * sent with the "|" encoded as "%7C". An empty list sends an empty path.
	 */
	public void snapToRoads(List<LatLng> latLngs, final GoogleMapCallback<List<LatLng>> callback) {
		final String key = getGoogleMapKey();
		StringBuffer latLngsStr = new StringBuffer();
		for (LatLng latLng : latLngs) {
			// Every point adds a trailing "|", and the last one is cut below; with no points
			// nothing is appended and nothing is cut.
			latLngsStr.append(latLng.latitude + "," + latLng.longitude+"|");
		}
		if (latLngsStr.length() > 0) {
			latLngsStr.delete(latLngsStr.length()-1, latLngsStr.length());
		}
		String url = roadsSnapUrl + "path=" + latLngsStr.toString().replace("|", "%7C") + "&key=" + key;
		final RequestQueue mQueue = Volley.newRequestQueue(context.getApplicationContext());
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, "", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mQueue.stop();
				// Snapped points keep the order the response lists them in, each read from its
				// location object; an answer without snappedPoints goes to fail.
				if (response.has("snappedPoints")) {
					JSONArray snappedPoints = response.optJSONArray("snappedPoints");
					List<LatLng> latLngList = new ArrayList<LatLng>();
					for(int i=0; i<snappedPoints.length(); i++) {
						JSONObject location = (JSONObject) ((JSONObject)snappedPoints.opt(i)).opt("location");
						LatLng latLng = new LatLng(location.optDouble("latitude"), location.optDouble("longitude"));
						latLngList.add(latLng);
					}
					callback.success(latLngList);
				}else{
					callback.fail();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mQueue.stop();
				callback.fail();
			}
		});
		mQueue.add(req);
		mQueue.start();
	}

	/**
	 * Reads the com.google.android.geo.API_KEY meta-data entry of this app's manifest, looked up
	 * again on every request.
	 */
	private String getGoogleMapKey() {
		ApplicationInfo appInfo = null;
		try {
			appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo.metaData.getString("com.google.android.geo.API_KEY");
	}
	
	/**
	 * Passed through Message.obj from the worker thread in locationMatch to the handler; status
	 * chooses between success and fail.
	 */
	class Bundle{
		public Object callback;
		public boolean status;
		public Object data;
	}
}
