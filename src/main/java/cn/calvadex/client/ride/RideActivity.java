/*
 * Runs a ride-tracking map screen. Once the map is ready, it places hidden start, end and position
 * markers and two hidden polylines. Once the Google API client connects, it builds the location
 * and map helpers and centres on the last known fix. Location updates move the start marker and
 * feed RideControl, which calls back through onRideChanged so the recorded path is snapped to
 * roads and redrawn. Typing in the search box fetches place predictions, and picking one marks the
 * place and draws a route from the current position. The status button starts a ride or, after
 * confirmation, snapshots the map, uploads the image, saves the ride and resets the overlays;
 * share, dashboard and the status button first need a stored token.
 */
package cn.calvadex.client.ride;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.calvadex.client.R;
import cn.calvadex.client.activity.LoginActivity;
import cn.calvadex.client.adapter.PredictionAdapter;
import cn.calvadex.client.map.GoogleMapManager;
import cn.calvadex.client.map.LocationManager;
import cn.calvadex.client.model.DirectionModel;
import cn.calvadex.client.util.APIUtil;
import cn.calvadex.client.util.SharedPreferencesUtil;
import cn.calvadex.client.widget.dialog.CalvaDexDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, text edits, list item clicks, location updates, map
 * readiness, client connection and ride changes, so every callback below runs on this one instance
 * and shares its fields.
 */
public class RideActivity extends Activity implements View.OnClickListener, TextWatcher, LocationManager.LocationListener,
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        AdapterView.OnItemClickListener, RideControl.RideChangeListener {

    private LinearLayout ll_back;
    private LinearLayout ll_share;
    private LinearLayout ll_dashboard;
    private ImageView iv_status;
    private ImageView iv_close;
    private ImageView iv_location;
    private EditText et_search;
    private ListView lv_prediction;
    private RelativeLayout rl_search;
    private MapFragment mMapFragment;
    /**
     * Null until onMapReady runs; the markers and polylines can only be created after that.
     */
    private GoogleMap googleMap;

    private LocationManager locationManager;
    private SharePop sharePop;
    private GoogleApiClient mGoogleApiClient;
    private CalvaDexDialog bfLoginDialog;
    private CalvaDexDialog bfRideDialog;

    /**
     * Latest known position, taken from the last fix in onConnected or from each location update.
     * It biases predictions, is the route origin and is the target of the recentre button, and it
     * stays null until a fix arrives.
     */
    private LatLng mCurrentLatLng;
    private Location mLastLocation;

    private PredictionAdapter adapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<AutocompletePrediction> mAutocompletePredictions = new ArrayList<>();

    /**
     * Created only in onConnected, so searching, routing and road snapping wait for the client to
     * connect.
     */
    private GoogleMapManager googleMapManager;

    /**
     * startMarker, endMarker and positionMarker are created hidden at (0,0) in initMarker and only
     * appear once markerPosition gives them a real position.
     */
    private Marker startMarker;
    private Marker endMarker;
    private Marker positionMarker;

    private Polyline naviPolyLine;
    private Polyline ridePolyLine;

    /**
     * Via-point markers added by drawPointDetail; the info-window listener walks this list to
     * close any window that is open.
     */
    private List<Marker> markers = new ArrayList<>();

    /**
     * Replaced by a fresh instance after each save attempt in init, so samples and totals never
     * carry into the next ride.
     */
    private RideControl rideControl;

    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride);
        // The token passed in is both stored and kept here. isLogin() reads the stored copy again,
        // so a later sign-in counts.
        token = getIntent().getStringExtra("token");
        SharedPreferencesUtil.addToken(getApplicationContext(), token);
        rideControl = new RideControl(getApplicationContext(),this);
        initView();
        registerListener();
        initMap();
        initGoogleServices();
    }

    private void initGoogleServices() {
        // The guard keeps a single client; onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .build();
        }
    }

    private void initMarker() {
        startMarker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_start))
                .position(new LatLng(0, 0))
                .anchor(0.5f, 0.5f)
                .flat(true)
                .visible(false));

        endMarker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_end))
                .position(new LatLng(0, 0))
                .anchor(0.5f, 0.5f)
                .flat(true)
                .visible(false));

        positionMarker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_position))
                .position(new LatLng(0, 0))
                .anchor(0.5f, 0.5f)
                .flat(true)
                .visible(false));
    }

    private void initPolyLine() {
        // Both lines start empty and hidden; drawPolyLine later replaces their points and shows
        // them.
        naviPolyLine = googleMap.addPolyline(new PolylineOptions().visible(false));
        naviPolyLine.setColor(0xffec681f);

        ridePolyLine = googleMap.addPolyline(new PolylineOptions().visible(false));
        ridePolyLine.setColor(0xffec681f);
    }

    private void initMap() {
        mMapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map, mMapFragment);
        fragmentTransaction.commit();
        // The map arrives later in onMapReady, and nothing that touches googleMap can run before
        // it.
        mMapFragment.getMapAsync(this);
    }

    private void initView() {
        ll_back = findViewById(R.id.ll_back);
        ll_share = findViewById(R.id.ll_share);
        ll_dashboard = findViewById(R.id.ll_dashboard);
        rl_search = findViewById(R.id.rl_search);
        iv_close = findViewById(R.id.iv_close);
        iv_status = findViewById(R.id.iv_status);
        // The tag holds the ride state: true means no ride is running and the next tap starts one.
        iv_status.setTag(true);
        iv_location = findViewById(R.id.iv_location);
        et_search = findViewById(R.id.et_search);
        lv_prediction = findViewById(R.id.lv_prediction);
        adapter = new PredictionAdapter(this, mAutocompletePredictions);
        lv_prediction.setAdapter(adapter);
        sharePop = new SharePop(this);
        initRideEndDialog();
        initLoginDialog();
    }

    private void registerListener() {
        ll_back.setOnClickListener(this);
        ll_share.setOnClickListener(this);
        ll_dashboard.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        iv_status.setOnClickListener(this);
        iv_location.setOnClickListener(this);
        et_search.addTextChangedListener(this);
        lv_prediction.setOnItemClickListener(this);
    }


    private void addStartMark() {
        // The map and the first fix arrive separately and in either order, so this runs from both
        // onMapReady and onConnected and acts only once both are present.
        if (googleMap != null && mLastLocation != null) {
            mCurrentLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            markerPosition(startMarker, mCurrentLatLng);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 13f));
        }
    }

    private void resetCamera() {
        // Does nothing until a position is known, so a tap before the first fix leaves the camera
        // where it is.
        if (mCurrentLatLng != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 13f));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_share:
                if (!isLogin()) {
                    bfLoginDialog.show();
                } else {
                    sharePop.show();
                }
                break;
            case R.id.iv_close:
                et_search.setText("");
                break;
            case R.id.ll_dashboard:
                if (!isLogin()) {
                    bfLoginDialog.show();
                } else {
                    Intent intent = new Intent(this, RideListActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_location:
                resetCamera();
                break;
            case R.id.iv_status:
                if (!isLogin()) {
                    bfLoginDialog.show();
                } else {
                    // Tag true switches the icon to stop, flips the tag and starts recording. Tag
                    // false asks for confirmation, and the dialog's OK button does the stopping.
                    if ((boolean) iv_status.getTag()) {
                        iv_status.setBackgroundResource(R.drawable.icon_stop);
                        iv_status.setTag(false);
                        rideControl.start();
                    } else {
                        bfRideDialog.show();
                    }
                }
                break;
        }
    }

    /**
     * check is login
     */
    private boolean isLogin() {
        // This also overwrites the token field with the stored value each time it is checked.
        token = SharedPreferencesUtil.getToken(this);
        // A token counts as missing when it is null, empty or the literal text "null".
        return !(token == null || token.isEmpty() || token.equals("null"));
    }

    /**
     * init login dialog
     */
    private void initLoginDialog() {
        CalvaDexDialog.Builder builder = new CalvaDexDialog.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.login);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        // OK closes the prompt and opens the login screen; cancel only closes it.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        });
        bfLoginDialog = builder.create();
    }

    /**
     * init ride end dialog
     */
    private void initRideEndDialog() {
        CalvaDexDialog.Builder builder = new CalvaDexDialog.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.stop_ride);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        // Confirming restores the start icon and tag before capture runs, so the button is ready
        // for a new ride while the upload and save are still pending.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            iv_status.setBackgroundResource(R.drawable.icon_start);
            iv_status.setTag(true);
            capture();
        });
        bfRideDialog = builder.create();
    }

    @Override
    protected void onStart() {
        // Connecting leads to onConnected, which creates locationManager and googleMapManager.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        // locationManager exists only after a successful connection, hence the null check; the
        // next onConnected creates a new one.
        if (locationManager != null) {
            locationManager.destory();
        }
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Markers and polylines must be created before addStartMark moves startMarker.
        this.googleMap = googleMap;
        setMapOnClickListener();
        initMarker();
        initPolyLine();
        addStartMark();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        locationManager = new LocationManager(this, mGoogleApiClient, this);
        googleMapManager = new GoogleMapManager(this, mGoogleApiClient);
        // May be null when no fix is cached; the start mark then waits for the first location
        // update.
        mLastLocation = locationManager.getLastLocation();
        if (mLastLocation != null) {
            addStartMark();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // startMarker is null until the map is ready, so updates that arrive earlier are dropped
        // whole, including the sample for RideControl.
        if (startMarker != null) {
            mCurrentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            markerPosition(startMarker, mCurrentLatLng);
            // RideControl keeps the sample only while a ride is running, and at most one per
            // interval.
            rideControl.putLocation(location);
        }
    }

    /**************** Place autocomplete *******************/
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A true tag marks text set by onItemClick. The tag is reset to false, and that one change
        // starts no search.
        if (et_search.getTag() != null && (boolean) et_search.getTag()) {
            et_search.setTag(false);
        } else {
            // Clearing the box hides the list without a request.
            if (TextUtils.isEmpty(s.toString())) {
                lv_prediction.setVisibility(View.GONE);
            } else if (googleMapManager != null) {
                // Results are biased by the current position, which may still be null.
                googleMapManager.locationMatch(s.toString(), mCurrentLatLng, new GoogleMapManager.GoogleMapCallback<List<AutocompletePrediction>>() {
                    @Override
                    public void success(List<AutocompletePrediction> autocompletePredictions) {
                        // An empty result leaves the previous list and its visibility as they
                        // were.
                        if (autocompletePredictions.size() != 0) {
                            adapter.setSearchText(s.toString());
                            lv_prediction.setVisibility(View.VISIBLE);
                            mAutocompletePredictions.clear();
                            mAutocompletePredictions.addAll(autocompletePredictions);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void fail() {
                        lv_prediction.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AutocompletePrediction autocompletePrediction = mAutocompletePredictions.get(position);
        // Set before setText so that afterTextChanged skips this change and does not search for
        // the chosen place's own name.
        et_search.setTag(true);
        et_search.setText(autocompletePrediction.getPrimaryText(null));
        lv_prediction.setVisibility(View.GONE);
        hideSoftInput();
        // The place is looked up first, then marked and centred. A route from the current position
        // is asked for only when that position is known, and it is drawn on naviPolyLine.
        googleMapManager.getPlaceDetailById(autocompletePrediction.getPlaceId(), new GoogleMapManager.GoogleMapCallback<Place>() {
            @Override
            public void success(Place place) {
                LatLng latLng = place.getLatLng();
                markerPosition(positionMarker, latLng);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f));
                if (mCurrentLatLng == null) {
                    Toast.makeText(getApplicationContext(), "UnKnow Current Location Please Wait", Toast.LENGTH_LONG).show();
                } else {
                    googleMapManager.directions(mCurrentLatLng, latLng, new GoogleMapManager.GoogleMapCallback<DirectionModel>() {
                        @Override
                        public void success(DirectionModel directionModel) {
                            drawPolyLine(naviPolyLine, directionModel.getPolyLine());
                        }

                        @Override
                        public void fail() {
                            Toast.makeText(getApplicationContext(), "NETWORK ERROR", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void fail() {
                Toast.makeText(RideActivity.this, "Place not found", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * marker position
     */
    private void markerPosition(Marker marker, LatLng latLng) {
        // A null position leaves the marker untouched; for example, getStartPoint returns null
        // when a ride has no samples.
        if (latLng != null) {
            marker.setPosition(latLng);
            marker.setVisible(true);
        }
    }

    /**
     * change polyline points
     */
    private void drawPolyLine(Polyline polyline, List<LatLng> latLngs) {
        // A null list, as getViaPoint returns for a ride without samples, leaves the polyline as
        // it was.
        if (latLngs != null) {
            polyline.setPoints(latLngs);
            polyline.setVisible(true);
        }
    }

    /**
     * draw point detail on the map
     */
    private void drawPointDetail(DirectionModel directionModel) {
        // Adds one titled marker per via point and tags it with that point so the info-window
        // listener recognises it; the markers pile up in the markers list.
        List<DirectionModel.ViaPoint> points = directionModel.getViaPointList();
        for (int i = 0; i < points.size(); i++) {
            DirectionModel.ViaPoint point = points.get(i);
            LatLng latLng = point.getPoint();
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_position))
                    .position(latLng)
                    .anchor(0.5f, 0.5f)
                    .flat(true)
                    .title(point.getDesc()));
            marker.setTag(point);
            markers.add(marker);
        }
    }

    @Override
    public void onRideChanged(Location location) {
        if (googleMapManager != null) {
            // The sample has already been stored before this callback, so the list holds at least
            // one point.
            final List<LatLng> latLngList = rideControl.getViaPoint();
            googleMapManager.snapToRoads(latLngList, new GoogleMapManager.GoogleMapCallback<List<LatLng>>() {
                @Override
                public void success(List<LatLng> latLngs) {
                    if (latLngs.size() > 0) {
                        // The last snapped point becomes the start marker, so that marker follows
                        // the rider.
                        markerPosition(startMarker, latLngs.get(latLngs.size() - 1));
                    }
                    drawPolyLine(ridePolyLine, latLngs);
                }

                @Override
                public void fail() {
                    // If snapping fails, the raw recorded points are drawn instead.
                    if (latLngList.size() > 0) {
                        markerPosition(startMarker, latLngList.get(latLngList.size() - 1));
                    }
                    drawPolyLine(ridePolyLine, latLngList);
                }
            });

        }
    }

    private void capture() {
        // Start, end and the full path are put on the map before the snapshot, so the uploaded
        // image shows the whole ride.
        markerPosition(startMarker, rideControl.getStartPoint());
        markerPosition(endMarker, rideControl.getEndPoint());
        drawPolyLine(ridePolyLine, rideControl.getViaPoint());
        googleMap.snapshot(bitmap -> {
            // A null bitmap only shows an error and never reaches stopRide.
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.save_trip_err, Toast.LENGTH_LONG).show();
            } else {
                APIUtil apiUtil = APIUtil.getInstance(getApplicationContext());
                apiUtil.uploadImg(bitmap, new APIUtil.ResponseCallBack() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.has("code") && jsonObject.optInt("code") == 0) {
                            // Reads the uploaded file name from data.file.name and hands it to
                            // RideControl for the save request.
                            String img = ((JSONObject) ((JSONObject) jsonObject.opt("data")).opt("file")).optString("name");
                            rideControl.setImg(img);
                            stopRide();
                        } else {
                            // When the upload reports failure, the ride is still saved, with img
                            // left unset.
                            Toast.makeText(getApplicationContext(), R.string.save_trip_err, Toast.LENGTH_LONG).show();
                            stopRide();
                        }
                    }

                    @Override
                    public void fail(String volleyError) {
                        Toast.makeText(getApplicationContext(), R.string.save_trip_err, Toast.LENGTH_LONG).show();
                        stopRide();
                    }
                });
            }
        });
    }

    /**
     * set MapOnClickListener
     */
    private void setMapOnClickListener() {
        googleMap.setOnInfoWindowClickListener(marker -> {
            // Only via-point markers react; the start, end and position markers carry no tag.
            if (marker.getTag() == null || !(marker.getTag() instanceof DirectionModel.ViaPoint)) {
                return;
            }

            // Closes any open via-point window before showing the tapped one, so at most one stays
            // open.
            for (int i = 0; i < markers.size(); i++) {
                Marker _marker = markers.get(i);
                if (_marker.isInfoWindowShown()) {
                    _marker.hideInfoWindow();
                }
            }
            marker.showInfoWindow();
        });
    }

    private void stopRide() {
        // Both outcomes reset the screen through init, so the recorded ride is discarded even when
        // the save fails.
        rideControl.stop(new RideControl.RideResultCallback() {
            @Override
            public void success() {
                init();
                Toast.makeText(getApplicationContext(), "Save Ride Success", Toast.LENGTH_LONG).show();
            }

            @Override
            public void fail(String error) {
                init();
                Toast.makeText(getApplicationContext(), R.string.save_trip_err, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void init() {
        // The new RideControl drops the samples, distance and image. startMarker stays visible
        // because it shows the current position.
        rideControl = new RideControl(getApplicationContext(),this);
        endMarker.setVisible(false);
        positionMarker.setVisible(false);
        naviPolyLine.setVisible(false);
        ridePolyLine.setVisible(false);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
