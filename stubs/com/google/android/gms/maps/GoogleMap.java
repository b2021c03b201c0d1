// Stand-in for Google Play services maps: the map, a plain renderer. It keeps markers, lines and the camera,
// and draws them (a Web Mercator projection around the camera) on its view and for snapshot.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws only a plain background, polylines and marker icons, with no map tiles, unlike Google
 * Maps.
 */
public final class GoogleMap {
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::postInvalidate);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, view::postInvalidate);
        polylines.add(line);
        view.postInvalidate();
        return line;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.postInvalidate();
    }

    /**
     * The listener is dropped, so info-window clicks never reach it, unlike Google Maps.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        // A view that is not yet laid out gives a null snapshot here.
        final Bitmap bitmap = view.getWidth() > 0 && view.getHeight() > 0
                ? Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888) : null;
        if (bitmap != null) {
            draw(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshotReady(bitmap));
    }

    private float[] toScreen(LatLng p, int width, int height) {
        double scale = 256 * Math.pow(2, zoom);
        double x = (p.longitude - target.longitude) / 360 * scale;
        double y = (mercator(target.latitude) - mercator(p.latitude)) / (2 * Math.PI) * scale;
        return new float[]{(float) (width / 2.0 + x), (float) (height / 2.0 + y)};
    }

    private static double mercator(double latitude) {
        double r = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + r / 2));
    }

    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(232, 238, 226));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : polylines) {
            List<LatLng> points = line.getPoints();
            if (!line.isVisible()) {
                continue;
            }
            paint.setColor(line.getColor());
            for (int i = 1; i < points.size(); i++) {
                float[] a = toScreen(points.get(i - 1), width, height);
                float[] b = toScreen(points.get(i), width, height);
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
        }
        for (Marker marker : markers) {
            // Markers without an icon are skipped here, where Google Maps draws its default pin.
            if (!marker.isVisible() || marker.getPosition() == null || marker.icon == null) {
                continue;
            }
            Bitmap icon = BitmapFactory.decodeResource(view.getResources(), marker.icon.resId);
            float[] at = toScreen(marker.getPosition(), width, height);
            if (icon != null) {
                canvas.drawBitmap(icon, at[0] - icon.getWidth() / 2f, at[1] - icon.getHeight() / 2f, null);
            }
        }
    }
}
