/*
 * Stand-in for Google Maps' Marker. It keeps its id, position, title, snippet, icon and
 * whether its info window was shown. A run delivers a drag by moving the marker with
 * setPosition between the calls to the map's OnMarkerDragListener.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final String title;
    private final boolean draggable;
    private LatLng position;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        title = options.getTitle();
        draggable = options.isDraggable();
        position = options.getPosition();
        icon = options.getIcon();
    }

    /** Unique among the markers of one map. */
    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
        // Stays true; Google Maps closes the window when another info window opens.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
