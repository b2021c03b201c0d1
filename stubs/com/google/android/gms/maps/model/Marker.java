// Stand-in for Google Play services maps: a marker on the map; changes redraw the map.
package com.google.android.gms.maps.model;

public final class Marker {
    public final BitmapDescriptor icon;
    private final Runnable redraw;
    private LatLng position;
    private boolean visible;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Runnable redraw) {
        this.icon = options.icon;
        this.position = options.position;
        this.visible = options.visible;
        this.redraw = redraw;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * Only sets the flag; no info window is drawn here, unlike Google Maps.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }
}
