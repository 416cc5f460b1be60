/*
 * Stand-in for the Places API's Place (play-services-places is not served): a place picked in
 * the autocomplete fragment, with the members the app reads.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();

    CharSequence getName();
}
