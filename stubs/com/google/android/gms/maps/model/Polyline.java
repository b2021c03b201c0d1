// Stand-in for Google Play services maps: a line on the map; changes redraw the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final Runnable redraw;
    private List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private boolean visible;

    public Polyline(PolylineOptions options, Runnable redraw) {
        // Unlike the library, only visibility is taken from the options; points start empty.
        this.visible = options.visible;
        this.redraw = redraw;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        redraw.run();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }
}
