// Stand-in for Google Play services places: place search and details, asked of the Places web service
// (the setting gms.places.url points it elsewhere, for example at a server on this machine).
package com.google.android.gms.location.places;

import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries the Places web service over HTTP, on the thread of each pending result, instead of going
 * through Play services, with the API key read from the app's manifest metadata.
 */
public class GeoDataApi {

    private static JSONObject get(GoogleApiClient client, String path) throws Exception {
        String key = client.getContext().getPackageManager().getApplicationInfo(client.getContext().getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.google.android.geo.API_KEY");
        String base = System.getProperty("gms.places.url", "https://maps.googleapis.com/maps/api/place/");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + "&key=" + key).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    private static boolean ok(JSONObject reply) {
        return "OK".equals(reply.optString("status"));
    }

    /**
     * Each place here carries only its id and position.
     */
    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(() -> {
            List<Place> places = new ArrayList<>();
            for (final String id : placeIds) {
                JSONObject reply = get(client, "details/json?place_id=" + URLEncoder.encode(id, "UTF-8"));
                // One failed id ends the look-up with an error status and the places found so far.
                if (!ok(reply)) {
                    return new PlaceBuffer(places, Status.ERROR);
                }
                JSONObject at = reply.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                final LatLng latLng = new LatLng(at.getDouble("lat"), at.getDouble("lng"));
                places.add(new Place() {
                    @Override
                    public String getId() {
                        return id;
                    }

                    @Override
                    public LatLng getLatLng() {
                        return latLng;
                    }
                });
            }
            return new PlaceBuffer(places, Status.SUCCESS);
        }, new PlaceBuffer(Collections.<Place>emptyList(), Status.ERROR));
    }

    /**
     * The filter is ignored here; the bounds only add their center as a location hint.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(() -> {
            LatLng center = bounds != null ? bounds.getCenter() : null;
            JSONObject reply = get(client, "autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8")
                    + (center != null ? "&location=" + center.latitude + "," + center.longitude : ""));
            List<AutocompletePrediction> out = new ArrayList<>();
            JSONArray predictions = reply.optJSONArray("predictions");
            for (int i = 0; predictions != null && i < predictions.length(); i++) {
                JSONObject p = predictions.getJSONObject(i);
                JSONObject text = p.optJSONObject("structured_formatting");
                final String primary = text != null ? text.optString("main_text") : p.optString("description");
                final String secondary = text != null ? text.optString("secondary_text") : "";
                final String placeId = p.optString("place_id");
                out.add(new AutocompletePrediction() {
                    @Override
                    public CharSequence getPrimaryText(android.text.style.CharacterStyle matchStyle) {
                        return primary;
                    }

                    @Override
                    public CharSequence getSecondaryText(android.text.style.CharacterStyle matchStyle) {
                        return secondary;
                    }

                    @Override
                    public String getPlaceId() {
                        return placeId;
                    }
                });
            }
            return new AutocompletePredictionBuffer(out, ok(reply) || "ZERO_RESULTS".equals(reply.optString("status"))
                    ? Status.SUCCESS : Status.ERROR);
        }, new AutocompletePredictionBuffer(Collections.<AutocompletePrediction>emptyList(), Status.ERROR));
    }
}
