/*
 * Callbacks for a map screen that holds a position: show its address, share a tapped point, and
 * fetch the final location.
 */
package com.elletia.util.listener;

import com.google.android.gms.maps.model.LatLng;

public interface CustomAddressListener {

    public LatLng getmLatLng();
    public boolean isManualPositionFixed();
    public void displayAddressInView();
    public void shareLocationOnTap(LatLng latLng);
    public void fetchFinalLocation();


}
