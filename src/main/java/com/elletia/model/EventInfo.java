package com.elletia.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * A point to mark on a map, with the marker's label and the time it refers to. The point and the
 * date may be null until they are known.
 */
public class EventInfo {
    /**
     * Not final, unlike the others, so the point can be filled in once it becomes known.
     */
    private LatLng latLong;
    private final String label;
    private final Date date;

    public EventInfo(LatLng latLong, String label, Date date) {
        this.latLong = latLong;
        this.label = label;
        this.date = date;
    }

    public LatLng getLatLong() {
        return latLong;
    }

    /**
     * Replaces the point; the label and date never change after construction.
     */
    public void setLatLong(LatLng latLong) {
        this.latLong = latLong;
    }

    public String getLabel() {
        return label;
    }
}
