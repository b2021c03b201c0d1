/*
 * Serves every path from one HTTP server on a free local port, through a single synchronized
 * handler that merges query and form fields, routes by path and answers JSON, or 400 with the
 * exception text when parsing fails. Posted records, trips and uploads land in public collections
 * that tests read; trips come back newest first, ten to a page, and uploads are named img1.jpg,
 * img2.jpg in turn. Unlike Google's Directions service, a route is the straight line from origin
 * to destination, with one step at the origin.
 */
package cn.calvadex.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (APIUtil), Google's Directions and Roads services and the
 * places look-up, on this machine. It keeps what it is sent (records, trips, images) and answers
 * from it; places are the ones added to it, and roads a grid. start() points the app's URL
 * settings at it.
 */
public class Backend {
    private static final int PAGE = 10;

    private static Backend running;

    public final List<JSONObject> records = new ArrayList<>();
    public final List<JSONObject> trips = new ArrayList<>();
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, double[]> places = new LinkedHashMap<>();
    private HttpServer server;

    /**
     * The backend of this run, emptied. It runs once per process: the app keeps the URLs it read
     * first.
     */
    public static synchronized Backend start() throws IOException {
        if (running == null) {
            running = new Backend();
            running.listen();
        }
        synchronized (running) {
            running.records.clear();
            running.trips.clear();
            running.images.clear();
            running.places.clear();
        }
        return running;
    }

    private void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("calvadex.api.url", base + "/client/1/");
        System.setProperty("calvadex.upload.url", base + "/upload");
        System.setProperty("calvadex.img.url", base + "/img/");
        System.setProperty("gms.directions.url", base + "/directions/json?");
        System.setProperty("gms.roads.url", base + "/roads/snapToRoads?");
        System.setProperty("gms.places.url", base + "/place/");
    }

    public synchronized void addPlace(String name, double lat, double lng) {
        places.put(name, new double[]{lat, lng});
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The content of the part with a file name in a multipart/form-data body. */
    private static byte[] filePart(String type, byte[] body) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("filename=")) {
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IllegalArgumentException("no file part");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = body(ex);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // the query and the form fields of a form body, in one map
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        try {
            byte[] file = type.startsWith("multipart/form-data") ? filePart(type, body) : null;
            if (path.startsWith("/img/")) {
                byte[] image = images.get(path.substring(5));
                send(ex, image != null ? 200 : 404, image != null ? image : new byte[0], "image/jpeg");
                return;
            }
            JSONObject reply;
            switch (path) {
                case "/client/1/record/save-list":
                    JSONArray list = new JSONArray(q.get("json"));
                    for (int i = 0; i < list.length(); i++) {
                        records.add(list.getJSONObject(i));
                    }
                    reply = ok(null);
                    break;
                case "/client/1/trip/trip-save":
                    JSONObject trip = new JSONObject();
                    for (String k : new String[]{"start_time", "end_time", "distance", "speed_average", "img"}) {
                        trip.put(k, q.get(k));
                    }
                    trip.put("record", new JSONArray(q.get("record")));
                    trips.add(trip);
                    reply = ok(null);
                    break;
                case "/client/1/trip/trip-list":
                    int page = Integer.parseInt(q.getOrDefault("page", "1"));
                    JSONArray out = new JSONArray();
                    for (int i = (page - 1) * PAGE; i < Math.min(trips.size(), page * PAGE); i++) {
                        JSONObject t = trips.get(trips.size() - 1 - i);
                        out.put(new JSONObject().put("start_time", Long.parseLong(t.getString("start_time")))
                                .put("end_time", Long.parseLong(t.getString("end_time")))
                                .put("distance", Double.parseDouble(t.getString("distance")))
                                .put("img", t.getString("img")));
                    }
                    reply = ok(new JSONObject().put("trip_list", out));
                    break;
                case "/client/1/user/login":
                    String account = q.getOrDefault("account", "");
                    if (account.isEmpty() || q.getOrDefault("password", "").isEmpty()) {
                        reply = new JSONObject().put("code", 1).put("message", "Account and password are needed");
                    } else {
                        reply = ok(new JSONObject().put("token", "token-" + account)
                                .put("user", new JSONObject().put("id", 1).put("name", account)));
                    }
                    break;
                case "/upload":
                    String name = "img" + (images.size() + 1) + ".jpg";
                    images.put(name, file);
                    reply = ok(new JSONObject().put("file", new JSONObject().put("name", name)));
                    break;
                case "/directions/json":
                    double[] from = latLng(q.get("origin"));
                    double[] to = latLng(q.get("destination"));
                    reply = new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject()
                            .put("overview_polyline", new JSONObject().put("points", encode(from, to)))
                            .put("legs", new JSONArray().put(new JSONObject().put("steps", new JSONArray().put(new JSONObject()
                                    .put("start_location", new JSONObject().put("lat", from[0]).put("lng", from[1]))
                                    .put("html_instructions", "Head to <b>the destination</b>")))))));
                    break;
                case "/roads/snapToRoads":
                    JSONArray snapped = new JSONArray();
                    for (String p : q.getOrDefault("path", "").split("\\|")) {
                        double[] at = snap(latLng(p));
                        // Google's Roads service also gives originalIndex and placeId for each
                        // point; here only the location.
                        snapped.put(new JSONObject().put("location", new JSONObject().put("latitude", at[0]).put("longitude", at[1])));
                    }
                    reply = new JSONObject().put("snappedPoints", snapped);
                    break;
                case "/place/autocomplete/json":
                    JSONArray predictions = new JSONArray();
                    for (Map.Entry<String, double[]> e : places.entrySet()) {
                        // Google ranks predictions and gives opaque place ids; here a place
                        // matches when its name contains the input, ignoring case, and the name
                        // itself is the place_id that details looks up.
                        if (e.getKey().toLowerCase().contains(q.getOrDefault("input", "").toLowerCase())) {
                            predictions.put(new JSONObject().put("place_id", e.getKey()).put("description", e.getKey())
                                    .put("structured_formatting", new JSONObject().put("main_text", e.getKey())
                                            .put("secondary_text", e.getValue()[0] + ", " + e.getValue()[1])));
                        }
                    }
                    reply = new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
                    break;
                case "/place/details/json":
                    double[] at = places.get(q.get("place_id"));
                    reply = at == null ? new JSONObject().put("status", "NOT_FOUND")
                            : new JSONObject().put("status", "OK").put("result", new JSONObject().put("geometry",
                            new JSONObject().put("location", new JSONObject().put("lat", at[0]).put("lng", at[1]))));
                    break;
                default:
                    send(ex, 404, new byte[0], "text/plain");
                    return;
            }
            StringBuilder fields = new StringBuilder();
            for (Map.Entry<String, String> e : q.entrySet()) {
                fields.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
            System.out.println("SERVER " + ex.getRequestMethod() + " " + path + fields
                    + (file != null ? " file=" + file.length + " bytes" : ""));
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject().put("code", 0);
        return data != null ? reply.put("data", data) : reply;
    }

    /** Roads run along every thousandth of a degree of latitude and longitude: the nearest one. */
    private static double[] snap(double[] p) {
        // Unlike real roads, a point moves along one axis to the nearer grid line: (31.2304,
        // 121.4737) is 0.0004 off latitude 31.230 but 0.0003 off longitude 121.474, so it becomes
        // (31.2304, 121.474).
        double lat = Math.round(p[0] * 1000) / 1000.0;
        double lng = Math.round(p[1] * 1000) / 1000.0;
        return Math.abs(p[0] - lat) < Math.abs(p[1] - lng) ? new double[]{lat, p[1]} : new double[]{p[0], lng};
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    /** Google's encoded polyline of the points. */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            for (long d : new long[]{lat - lastLat, lng - lastLng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
