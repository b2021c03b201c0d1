/*
 * Turns a Directions service JSON reply into a route line and a list of step points.
 * createDirection reads only the first route, and a reply with no route yields an empty model
 * rather than an error. The line comes from passing the route's overview polyline through decode,
 * and each step of every leg that has a start location adds one point with its instruction text.
 * Both lists are filled once here and handed out as they are by the getters.
 */
package cn.calvadex.client.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route of the Directions service: its line (the first route's overview polyline) and a point
 * for each step.
 */
public class DirectionModel {
    private final List<LatLng> polyLine = new ArrayList<>();
    private final List<ViaPoint> viaPointList = new ArrayList<>();

    public static class ViaPoint {
        private final LatLng point;
        private final String desc;

        ViaPoint(LatLng point, String desc) {
            this.point = point;
            this.desc = desc;
        }

        public LatLng getPoint() {
            return point;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static DirectionModel createDirection(JSONObject json) {
        DirectionModel model = new DirectionModel();
        JSONArray routes = json.optJSONArray("routes");
        JSONObject route = routes != null ? routes.optJSONObject(0) : null;
        if (route == null) {
            return model;
        }
        JSONObject overview = route.optJSONObject("overview_polyline");
        if (overview != null) {
            model.polyLine.addAll(decode(overview.optString("points")));
        }
        JSONArray legs = route.optJSONArray("legs");
        for (int i = 0; legs != null && i < legs.length(); i++) {
            JSONArray steps = legs.optJSONObject(i).optJSONArray("steps");
            for (int j = 0; steps != null && j < steps.length(); j++) {
                JSONObject step = steps.optJSONObject(j);
                JSONObject start = step.optJSONObject("start_location");
                if (start != null) {
                    // The instruction is HTML; the pattern drops every tag and keeps the text
                    // between them.
                    model.viaPointList.add(new ViaPoint(new LatLng(start.optDouble("lat"), start.optDouble("lng")),
                            step.optString("html_instructions").replaceAll("<[^>]*>", "")));
                }
            }
        }
        return model;
    }

    /** Google's encoded polyline: zig-zag varints of 5 bits, deltas in 1e-5 degrees. */
    static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character minus 63 holds five data bits; the bit 0x20 set means another
                    // chunk follows, and chunks join lowest bits first.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Undoes the zig-zag sign: an odd result is negative, so 3 becomes ~1 = -2, while
                // 4 becomes 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            // The values are deltas from the previous point, so these sums are absolute; for
            // example a total of 3850000 gives 38.5 degrees.
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    public List<LatLng> getPolyLine() {
        return polyLine;
    }

    public List<ViaPoint> getViaPointList() {
        return viaPointList;
    }
}
