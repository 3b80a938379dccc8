// Stand-in for Google Maps (Google Play services is not on this machine): see README, "Stand-ins".
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the stand-in map: keeps its points, colour, width and visibility. */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private float width;
    private boolean visible = true;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
    }

    /** Not in the real API: tells whether the line is still on the map. */
    public boolean isRemoved() {
        return removed;
    }
}
