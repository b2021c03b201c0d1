/*
 * Records a ride from location samples and reports it to the server. start clears the samples and
 * begins accepting them. While running, putLocation keeps at most one sample per interval, adds
 * the distance between kept samples and notifies the listener. stop computes the average speed,
 * posts the ride and reports the result through the callback given to it.
 */
package cn.calvadex.client.ride;

import android.content.Context;
import android.location.Location;

import cn.calvadex.client.model.LocationModel;
import cn.calvadex.client.model.Response;
import cn.calvadex.client.util.APIUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RideControl {

    /**
     * Accepted samples in arrival order; the first is the start point and the last is the end
     * point.
     */
    private List<LocationModel> locations = new ArrayList<>();
    /**
     * Position of the previous accepted sample; the first sample adds no distance.
     */
    private LatLng lastLatLng;
    private boolean isStart = false;
    /**
     * Time of the last accepted sample, or of start(); it gates the interval and extends rideTime.
     */
    private long lastTime;
    private long intervalTime = 3000;// 3s
    /**
     * startTime and endTime are in whole seconds, unlike the millisecond clocks.
     */
    private long startTime;
    private long endTime;
    private float distance = 0.0f;
    private float speedAverage = 0.0f;
    /**
     * Total milliseconds between accepted samples, counted from start().
     */
    private long rideTime = 0;
    private String img;

    private Context context;
    private RideChangeListener rideChangeListener;
    private RideControl.RideResultCallback callback;

    public RideControl(Context context, RideChangeListener rideChangeListener) {
        this.context = context;
        this.rideChangeListener = rideChangeListener;
    }

    /**
     * put a location into ride
     */
    public void putLocation(Location location) {
        long currentTime = System.currentTimeMillis();
        // A sample is accepted once at least intervalTime ms have passed: with 3000, a gap of 2999
        // ms is rejected and a gap of 3000 ms is accepted.
        if (isStart && (currentTime - lastTime) > (intervalTime - 1)) {
            // For example, a start at 0 with samples at 3000 and 6500 gives a rideTime of 6500.
            rideTime += (currentTime - lastTime);
            locations.add(new LocationModel(location));
            lastTime = currentTime;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The first sample resets distance to 0 instead of adding to it.
            if (lastLatLng == null) {
                distance = 0;
            } else {
                distance += getDistance(latLng, lastLatLng);
            }
            lastLatLng = latLng;
            if (rideChangeListener != null) {
                // The listener runs after the sample is stored, so getViaPoint already includes
                // it.
                rideChangeListener.onRideChanged(location);
            }
        }

    }

    public void setInterval(long time) {
        this.intervalTime = time;
    }

    /**
     * start ride
     */
    public void start() {
        // Clears the samples and restarts the clock; a ride is needed before putLocation records
        // anything.
        locations.clear();
        lastTime = System.currentTimeMillis();
        startTime = lastTime / 1000;
        isStart = true;
    }

    /**
     * stop ride
     */
    public void stop(final RideControl.RideResultCallback callback) {
        // Kept so that finishRide's response, which arrives later, can reach the caller.
        this.callback = callback;
        isStart = false;
        endTime = System.currentTimeMillis() / 1000;
        // With no accepted samples, rideTime is 0. Replacing it with Long.MAX_VALUE makes the
        // average come out as 0 instead of dividing by zero. Metres per millisecond times 1000
        // gives m/s, times 3.6 km/h.
        rideTime = rideTime == 0 ? Long.MAX_VALUE : rideTime;
        // Example: 1500 m over 300000 ms gives 1500*1000/300000 = 5 m/s, times 3.6 = 18 km/h.
        speedAverage = distance * 1000 / (float) rideTime * 3.6f;
        finishRide();
    }

    public void setImg(String img) {
        this.img = img;
    }


    /**
     * finish ride
     */
    private void finishRide() {
        APIUtil apiUtil = APIUtil.getInstance(context);
        APIUtil.NameValuePair param = apiUtil.getNameValuePair();
        // Every value is sent as text; an unset img becomes "null" through concatenation, and the
        // samples are sent as Gson JSON.
        param.put("start_time", "" + startTime)
                .put("end_time", "" + endTime)
                .put("distance", "" + distance)
                .put("speed_average", "" + speedAverage)
                .put("img", "" + img)
                .put("record", new Gson().toJson(locations));
        apiUtil.post("trip/trip-save", param, new APIUtil.ResponseCallBack() {
            @Override
            public void success(JSONObject jsonObject) {
                Response response = new Response(jsonObject);
                // Response decides success; a failure passes its error message to the callback.
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.success();
                    }
                } else {
                    if (callback != null) {
                        callback.fail(response.getErrMsg());
                    }
                }
            }

            @Override
            public void fail(String error) {
                if (callback != null) {
                    callback.fail(error);
                }
            }
        });
    }

    /**
     * get start point from locations
     *
     * @return latlng
     */
    public LatLng getStartPoint() {
        // Null when there are no samples; markerPosition then leaves the marker alone.
        return locations.size() > 0 ?
                new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude()) : null;
    }

    /**
     * get end point from locations
     *
     * @return latlng
     */
    public LatLng getEndPoint() {
        return locations.size() > 0 ?
                new LatLng(locations.get(locations.size() - 1).getLatitude(), locations.get(locations.size() - 1).getLongitude()) : null;
    }

    /**
     * get via point from locations
     *
     * @return list latlng
     */
    public List<LatLng> getViaPoint() {
        // Returns null rather than an empty list when there are no samples.
        List<LatLng> points = null;
        if (locations.size() > 0) {
            points = new ArrayList<>();
            for (LocationModel location : locations) {
                points.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
        return points;
    }

    /**
     * get two point distance in metres
     */
    private double getDistance(LatLng p1, LatLng p2) {
        double lat1 = 0.017453292519943295 * p1.latitude;
        double lat2 = 0.017453292519943295 * p2.latitude;
        double lng1 = 0.017453292519943295 * p1.longitude;
        double lng2 = 0.017453292519943295 * p2.longitude;
        // The spherical law of cosines gives the central angle through acos; times this radius
        // gives kilometres, and times 1000 gives metres.
        double earthRadius = 6371.0;// km
        // rounding can push the cosine slightly above 1 for identical points
        double cos = Math.min(1.0, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1));
        double s = Math.acos(cos) * earthRadius;
        return s * 1000;
    }

    /**
     * Package-private, so only classes in this package can implement these callbacks.
     */
    interface RideChangeListener {

        void onRideChanged(Location location);
    }

    interface RideResultCallback {

        void success();

        void fail(String error);
    }
}
